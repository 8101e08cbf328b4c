/*
 * Binds MediaObject rows of a MediaFragment's list to the media_item layout, filling in a title, a
 * trimmed duration and a thumbnail. The thumbnail source depends on the item's URL. Image files
 * load through a local HTTP address for Samba paths, directly for items with a URIP, or from the
 * local file otherwise. Other items show their cover or a placeholder picked by kind. It reads the
 * fragment's AQuery instance, local IP, ports and wifi PIN, and writes the built image address
 * back into the item as its cover location.
 */
package amo.castie.roku;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.io.File;
import java.util.List;

final class MediaItemAdapter extends ArrayAdapter<MediaObject> {


	/**
	 * Source of the inflater, the shared AQuery instance, and the IP, ports and PIN used to build
	 * image addresses.
	 */
	final MediaFragment fragment;


	MediaItemAdapter(MediaFragment fragment, Context context, List<MediaObject> objects) {
		super(context, R.layout.media_item, objects);
		this.fragment = fragment;
	}

    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent) {

    	// Reuses the recycled row when one is given, so every branch below sets the title and
    	// duration visibility itself and no state from a previous item lingers.
    	View rowView;
    	if (convertView == null) {
    		rowView = fragment.getActivity().getLayoutInflater().inflate(R.layout.media_item, parent, false);
    	} else {
    		rowView = convertView;
    	}

		final MediaObject item;
    	// A position outside the list returns the row unchanged instead of throwing.
    	try {
			item = getItem(position);
	    } catch (IndexOutOfBoundsException e) {
	    	return rowView;
	    } catch (Exception e) {
	    	return rowView;
	    }

		// Rebinds the shared AQuery instance to this row so the ids below resolve inside it.
		final AQuery aq = fragment.ajaxQuery.recycle(rowView);

		TextView titleTxt = (TextView) rowView.findViewById(R.id.title);
		final TextView durTxt = (TextView) rowView.findViewById(R.id.dur);

		titleTxt.setText(item.getReadableTitle());
		
		
    	int kind = item.getKind();
		final String mediaURL = item.getLocation();
		String URLtoLoad = "";
		// The item URL, when present, takes precedence over the location when choosing the
		// thumbnail.
		if (item.getItemURL() != null) {
			URLtoLoad = item.getItemURL(); 
		} else {
			URLtoLoad = mediaURL;
		}
		if (item.getDuration() != null) {
			// Drops a leading zero hour and then a leading zero digit, so "00:03:25" becomes
			// "03:25" and then "3:25". An empty result hides the label.
			String dur = item.getDuration();
			if (dur.startsWith("00:")) {
				dur = dur.substring(3);
			}
			if (dur.startsWith("0")) {
				dur = dur.substring(1);
			}
			if (dur.startsWith(":")) {
				dur = dur.substring(1);
			}
			if (!dur.equals("")) {
				durTxt.setText(" " + dur + " ");
				durTxt.setVisibility(View.VISIBLE);
			} else {
				durTxt.setVisibility(View.GONE);
			}
		} else {
			durTxt.setVisibility(View.GONE);
		}
		if (URLtoLoad.toLowerCase().endsWith(".png") ||
			URLtoLoad.toLowerCase().endsWith(".jpeg") ||
			URLtoLoad.toLowerCase().endsWith(".jpg") ||
			URLtoLoad.toLowerCase().endsWith(".gif")) {
			boolean remote = URLtoLoad.startsWith("smb://");
			boolean hasURIP = false;
			if (item.getURIP() != null) {
				hasURIP = true;
			}

			String httpUrl = "";
			// Samba images are served through the local HTTP stream endpoint
			if (remote) {
				httpUrl = "http://"+fragment.localIp + ":" + Integer.toString(fragment.smbPort) + 
						"/stream.smb/" + URLtoLoad.replace("smb://", "") + "?pin="+fragment.wifiPin;
		    }

			// A local absolute path is served on the LAN port with the external storage prefix
			// removed: with storage at "/sdcard", the path "/sdcard/Pictures/a.jpg" becomes
			// "/Pictures/a.jpg" on that port, with the PIN as the query.
			if (!remote && !hasURIP && URLtoLoad.startsWith("/")) {
				httpUrl = "http://"+fragment.localIp + ":" + Integer.toString(fragment.lanPort) + 
						URLtoLoad.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "") + "?pin="+fragment.wifiPin;
			}

			// Image rows hide the title in all three branches. The Samba and URIP branches load
			// over HTTP with a progress bar, memory and file caching, and a width of 150. The
			// local branch decodes the file at width 128. A local path not starting with "/"
			// leaves the recorded cover location empty.
			if (remote) {
				
				item.setCoverLocation(httpUrl);
				aq.id(R.id.tb).progress(R.id.pbar).image(httpUrl, true, true, 150, R.drawable.placeholder_result,
						 null, -2, 0);
				titleTxt.setVisibility(View.GONE);
			} else if (hasURIP) {

				aq.id(R.id.tb).progress(R.id.pbar).image(URLtoLoad, true, true, 150, R.drawable.placeholder_result,
													 null, -2, 0);
				titleTxt.setVisibility(View.GONE);
			} else {

				File image = new File(URLtoLoad);
				aq.id(R.id.tb).image(image, 128);
				item.setCoverLocation(httpUrl);
            	titleTxt.setVisibility(View.GONE);
			}

		} else {
			if (item.isHasCover()) {
				titleTxt.setVisibility(View.VISIBLE);
				String cc = item.getCoverLocation();
	    		// A cover path starting with "/" is relative to the item's URIP, which is prefixed
	    		// to make it loadable.
	    		if (cc.startsWith("/") && item.getURIP() != null) {
	    			cc = item.getURIP() + cc;
	    		}
				aq.id(R.id.tb).progress(R.id.pbar).image(cc, true, true, 150, R.drawable.placeholder_result, null, -2, 0);
			} else if ((URLtoLoad.toLowerCase().endsWith(".mp345"))) {
				aq.id(R.id.tb).image(fragment.ajaxQuery.getCachedImage(R.drawable.placeholder_music), 0);
				titleTxt.setVisibility(View.VISIBLE);
			} else {
				
				titleTxt.setVisibility(View.VISIBLE);
				// Picks a placeholder icon by kind, and kinds not listed fall back to the folder
				// icon. Kind 7 also replaces the readable title with the raw title.
				switch(kind) {
				case 1:
							aq.id(R.id.tb).image(fragment.ajaxQuery.getCachedImage(R.drawable.placeholder_home), 0);
							break;
				case 2: 
							aq.id(R.id.tb).image(fragment.ajaxQuery.getCachedImage(R.drawable.placeholder_local), 0);
							break;

				case 3: 
							aq.id(R.id.tb).image(fragment.ajaxQuery.getCachedImage(R.drawable.placeholder_samba), 0);
							break;
				case 4:
					aq.id(R.id.tb).image(fragment.ajaxQuery.getCachedImage(R.drawable.placeholder_gallery), 0);
					break;
				case 5:
							aq.id(R.id.tb).image(fragment.ajaxQuery.getCachedImage(R.drawable.placeholder_up), 0);
							break;
				case 6:		
							aq.id(R.id.tb).image(fragment.ajaxQuery.getCachedImage(R.drawable.placeholder_result), 0);
							break;
				case 7:
							aq.id(R.id.tb).image(fragment.ajaxQuery.getCachedImage(R.drawable.placeholder_folder), 0);
							
							titleTxt.setText(item.getTitle());
							break;
				case 8:
					aq.id(R.id.tb).image(fragment.ajaxQuery.getCachedImage(R.drawable.placeholder_gallery), 0);
					break;
				case 9:
							aq.id(R.id.tb).image(fragment.ajaxQuery.getCachedImage(R.drawable.placeholder_camera), 0);
							break;
				case 10:
							aq.id(R.id.tb).image(fragment.ajaxQuery.getCachedImage(R.drawable.placeholder_folder), 0);
							break;
		
				case 11:
							aq.id(R.id.tb).image(fragment.ajaxQuery.getCachedImage(R.drawable.placeholder_music), 0);
							break;
				case 15:
							aq.id(R.id.tb).image(fragment.ajaxQuery.getCachedImage(R.drawable.placeholder_dlna), 0);
							break;
				case 17:
							aq.id(R.id.tb).image(fragment.ajaxQuery.getCachedImage(R.drawable.placeholder_globe), 0);
							break;
	
				case 19:
							aq.id(R.id.tb).image(fragment.ajaxQuery.getCachedImage(R.drawable.amo_featured), 0);
							break;
				default: 
							aq.id(R.id.tb).image(fragment.ajaxQuery.getCachedImage(R.drawable.placeholder_folder), 0);
	
						   break;
				}
			}
		}

        return rowView;
    }
}
