/*
 * Lists the saved bookmarks from BookmarkUtil, showing each as a label, a creation date and an
 * icon. Tapping a row opens that bookmark through CastieGUI. A long press deletes it after the
 * user confirms. The bookmarks field is reversed in place before display, so row positions index
 * that reversed list. A delete removes by position, reverses the list back, saves it, then
 * rebuilds the rows, which reverses it again.
 */
package amo.castie.roku;

import amo.castie.toast.ToastCompat;
import amo.utils.BookmarkUtil;
import amo.utils.Utils;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CastieBookmarks extends ListActivity {
	private static final String DLName = "dlname";
	private static final String DLDate = "dldate";
	private static final String IMGKEY = "iconfromraw";
	/**
	 * Row maps for the SimpleAdapter, keyed by DLName, DLDate and IMGKEY; a new list is built on
	 * every fillBookmarks call.
	 */
	private ArrayList<HashMap<String, Object>> bookmarkRows;
	/**
	 * This same list object is what fillBookmarks reverses, so between refreshes it is in display
	 * order, which the click and long-press handlers rely on.
	 */
	private List<CastieBookmark> bookmarks = new ArrayList<CastieBookmark>();
	private Handler handler = new Handler();
	/**
	 * Last message passed to showToast; the comparison there is by reference, so only the very
	 * same String object is suppressed.
	 */
	private String lastToast = "";

	/**
	 * Initialize the activity.
	 * 
	 * @param savedInstanceState
	 *            A Bundle containing activity saved state information.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarks);


		// Replaces the initial empty list and may be null; fillBookmarks and the info button both
		// check for that.
		bookmarks = BookmarkUtil.getCastieBookmarks();
		getListView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						return onLongListItemClick(view, position, id);
					}
				});

		ImageView infoBtn = (ImageView) findViewById(R.id.show_info_button);
		infoBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView tv = (TextView) findViewById(R.id.tvtxt);
				if (bookmarks == null || bookmarks.size() <= 0)
					tv.setText(getResources().getString(R.string.bm_info_none));
				else
					tv.setText(getResources().getString(R.string.bm_info));
				// Each tap flips the help text between shown and hidden, after picking its wording
				// by whether any bookmarks exist.
				if (tv.getVisibility() == View.VISIBLE)
					tv.setVisibility(View.GONE);
				else
					tv.setVisibility(View.VISIBLE);
			}
		});
		fillBookmarks(bookmarks);
	}

	private void fillBookmarks(List<CastieBookmark> bms) {
		TextView tvBMS = (TextView) findViewById(R.id.bms);
		if (bms != null)
			tvBMS.setText("Total Bookmarks: " + bms.size());
		else
			tvBMS.setText("Total Bookmarks: 0");

		bookmarkRows = new ArrayList<HashMap<String, Object>>();
		if (bms != null) {
			// Reverses the caller's list itself, not a copy, so the field used by the click
			// handlers changes order too.
			Collections.reverse(bms);
			for (int i = 0; i < bms.size(); i++) {
				String n = "";
				String u;
				HashMap<String, Object> item = new HashMap<String, Object>();
				// A failure while building one row drops only that row, and the loop goes on to
				// the next bookmark.
				try {
					u = "";
					if (bms.get(i).getUrl() != null
							&& !bms.get(i).equals("")) {

						u = Utils.getMimeExt(bms.get(i).getUrl());

					}

					// Fallback label, up to 10 characters of the address; it stays when the address
					// has no host to show, so every bookmark keeps its row.
					String address = bms.get(i).getUrl() == null ? "" : bms.get(i).getUrl();
					n = bms.get(i).getTitle() + " - " + address.substring(0, Math.min(10, address.length())) + "..." + u;
					try {
						URL url = new URL(address);
						String domain = url.getHost().replace("www.", "");
						n = bms.get(i).getTitle() + " - " + domain + "..." + u;
					} catch (Exception e) {
					}
					item.put(DLName, n);

					item.put(DLDate, bms.get(i).getCreated());

					// An empty extension result picks the bookmark icon; any other result picks
					// the playback icon.
					if (u.equals(""))
						item.put(IMGKEY, R.drawable.fav_96_96);
					else
						item.put(IMGKEY, R.drawable.playback);
					bookmarkRows.add(item);
				} catch (Exception e) {
				}
			}

			// Hides the help text once at least one bookmark exists.
			if (bms.size() > 0) {
				TextView tv = (TextView) findViewById(R.id.tvtxt);
				tv.setVisibility(View.GONE);
			}
		}

		// The three row keys map, in the same order, onto the text, date and image views of
		// bm_rows.
		SimpleAdapter rowAdapter = new SimpleAdapter(this, bookmarkRows,
				R.layout.bm_rows, new String[] { DLName, DLDate, IMGKEY },
				new int[] { R.id.rowtext, R.id.rowdate, R.id.img });
		setListAdapter(rowAdapter);
	}

	/**
	 * position indexes the reversed bookmarks list that fillBookmarks left in place; returning
	 * true consumes the long press.
	 */
	protected boolean onLongListItemClick(View listView, final int position,
			long id) {
		AlertDialog.Builder adb;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			adb = new AlertDialog.Builder(this,
					android.R.style.Theme_Material_Dialog_Alert);
		else
			adb = new AlertDialog.Builder(this);
		adb.setTitle("Are you sure you want to delete this Bookmark?");
		adb.setIcon(R.drawable.castie_96);
		final String title = bookmarks.get(position).getTitle();
		adb.setMessage("Delete? *** " + title);
		adb.setPositiveButton("Yes",
				new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.i("amoDELF", "Delete Pending");
						try {
							// Removes in display order, then reverses back before saving, so the
							// saved list keeps its stored order; a failure is only printed and the
							// refresh still runs.
							bookmarks.remove(position);
							Collections.reverse(bookmarks);
							BookmarkUtil.setCastieBookMarks(bookmarks);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Runs on the activity's handler; fillBookmarks reverses the list again,
						// restoring display order for later clicks.
						handler.post(new Runnable() {
							public void run() {
								fillBookmarks(bookmarks);
								showToast("Deleted Successfully: "
										+ title, Toast.LENGTH_SHORT);
							}
						});
					}
				});
		adb.setNegativeButton("No",
				new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		adb.show();

		Log.i("amoCB", "id=" + id);

		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Hands the bookmark at the tapped row to CastieGUI and closes this screen.
		CastieGUI.loadBookmark(bookmarks.get(position));
		finish();
	}

	public void showToast(String msg, int duration) {
		if (msg != lastToast) {
			ToastCompat.makeText(
					this.getApplicationContext(), msg, duration).show();
			lastToast = msg;
		}
	}
}
