/*
 * Shows a grid of media sources and lets the user browse local storage folders, Samba shares and
 * DLNA servers, then hands playable items, playlists, shares, downloads and backups to the host
 * activity through OnPathChangedListener. All views read the mediaObjects list, which backs the
 * adapter, while browseState decides how onItemClick treats a tapped row. positionStack saves grid
 * positions on the way down so they can be reselected on the way up, and the static surf list
 * stacks the DLNA levels visited. Network listings run in AsyncTasks (browseDLNA, SambaNavTask and
 * the two playlist tasks) behind a progress dialog, and results reach the grid on the UI thread.
 * The host must implement the listener before onActivityCreated runs, which onAttach enforces.
 * Kind-6 rows with no cover start a web image search whose HTML is scanned for a cover URL.
 */
package amo.castie.roku;

import amo.smb.SambaServers;
import amo.utils.Utils;
import amo.utils.flipperCrypto;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.connectsdk.core.upnp.ssdp.ContentDirectory;
import com.connectsdk.core.upnp.ssdp.ContentFiles;
import com.connectsdk.core.upnp.ssdp.DLNAParser;
import com.connectsdk.core.upnp.ssdp.DLNAXML;
import com.connectsdk.discovery.DiscoveryManager;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Clicks on grid rows arrive in onItemClick, and long presses arrive in the context menu methods
 * near the end of the class.
 */
public class MediaFragment extends Fragment implements AdapterView.OnItemClickListener {
	static String spareCipher = "WGfwSqmXCcNQFw78bTEWnEQ6oCymHxSGljXYQNXgeBygCmZBavCajRa140LjAzBBytdfAI/eu3X++sH1hZR7FnfRzU6YE5m2BHOwBE3qCayL/W61F5Cv8JRBpmauSC+AjTl4dqPucWjWPjeCTZhVsw==";
	static String spareCipherLong = "WGfwSqmXCcNQFw78bTEWnGXLIx0MhDS5caTuCGRyjISytaU5JVfwyrHa8mLcpDTmyAlJo62gjBKbxnIOTbScUUJzEA1TuCT+z4QWG+ZnmdP075yudHY2rNyQCE3RpmRD20tJ+b+wjqJTE4JldUEFp4w1yJNa6Cd+evB71ZqdE+3365c3WlC85YX5WqAd4vAR9p6JH/ZGiy/GTGuHoKquMIaKcLGc2S/nW0QchTD9wdRJEyxqmk0TZ2ktp0wN04pB+La39f2akl/uPEJVb1uzaA==";
	/**
	 * fetchCoverImages decrypts this and uses the result as its search URL template.
	 */
	static String cipherE = "Nvr2XM8c5KTAxJSXXuVSOifGC5aYvymlXPhAcRCID8z7IzdPz0+MGHDU4DTwkLrqVqGQx5x9vj+7LzR+E7poPw==";
	String logTag = "CastieMedia";
	/**
	 * Set in onAttach. It receives the path shown as title, back-key state, playback URLs and
	 * playlist requests.
	 */
	OnPathChangedListener pathListener;
	GridView gridView;
	/**
	 * The rows the adapter shows. The ArrayAdapter keeps a reference to this list object, so
	 * SambaNavTask, which swaps the field for a worker list, puts the original back in
	 * onPostExecute.
	 */
	List<MediaObject> mediaObjects = new ArrayList<MediaObject>();
	ArrayAdapter<MediaObject> adapter;
	/**
	 * The local folder now listed. upOneLevel lists its parent, and a null parent means the
	 * listing is at the root.
	 */
	private File currentDir = new File("/");
	/**
	 * Start folders of the downloads, camera, screenshots and music shortcuts. upOneLevel compares
	 * the current folder against them to know when to return home.
	 */
	private String cameraPath = "", screenshotPath = "", downloadsPath = "", musicPath = "";
	/**
	 * Fixed at LOCAL, so every switch on it in this class takes the LOCAL branch.
	 */
	private final int browseMode = BrowseMode.LOCAL;
	/**
	 * What the grid shows, as set in onItemClick: 0 home, 1 local, 2 Samba, 3 downloads, 4 camera,
	 * 5 screenshots, 6 music, 15 DLNA. onItemClick and upOneLevel dispatch on it.
	 */
	private Integer browseState = 0;
	private int selectedPosition = 0;
	/**
	 * parentID of the last DLNA entry parsed. browseDLNA copies it onto the ".." row.
	 */
	private String lastParentId = "-1";
	protected AQuery ajaxQuery;
	private String startPath;
	private ProgressDialog progressDialog;
	/**
	 * Server base URL and control path of the DLNA level last browsed. The SOAP endpoint is their
	 * concatenation.
	 */
	private String baseUrl = "", controlUrl = "";
	/**
	 * Static stack of visited DLNA levels. browseDLNA pushes one entry per forward browse,
	 * upOneLevel pops, and resetToHome and loadDlnaServers clear it.
	 */
	public static List<ContentFiles> surf = new ArrayList<ContentFiles>();
	private int dlnaMode = 0;
	private String sambaHost = "";
	/**
	 * Bound to the looper of the thread that builds the fragment. Background code posts grid
	 * updates through it.
	 */
	public Handler pHandler = new Handler();
	/**
	 * Grid positions saved before each descent. populateFileList pops the last one when goingUp is
	 * set, and entry 0 is the home row that resetToHome reselects.
	 */
	List<Integer> positionStack = new ArrayList<Integer>();
	/**
	 * Samba folder last listed by browseSmbFolder. Its parent is the target of the ".." row and of
	 * upOneLevel.
	 */
	SmbFile currentSmbFile;
	/**
	 * Filled by loadSambaServers. SambaNavTask and PlaylistPathTask look up credentials here by
	 * host.
	 */
	private List<SambaServers> sambaServers;
	/**
	 * Rebuilt for each Samba navigation: credentials for the host being opened, or null to connect
	 * without them.
	 */
	private NtlmPasswordAuthentication sambaAuth;
	/**
	 * Set before going up so populateFileList reselects the saved position instead of a default
	 * one. populateFileList clears it again.
	 */
	boolean goingUp = false;
	/**
	 * Read from settings. When false, subtitle locations are not passed on with playback or
	 * attached to DLNA rows.
	 */
	private boolean subtitleAuto = true;
	/**
	 * Stays null if loading the placeholder runs out of memory.
	 */
	private Bitmap placeholderBitmap = null;
	private MediaObject selectedObject;
	// The fragment in use, for CastieGUI's play checks; null when none is
	public static MediaFragment instance;
	// While set, CastieGUI stops a playback that goes idle or loses its status
	public static boolean adShowing = false, firstTry = false;
	// When CastieGUI last sent media to a device (ms)
	public static long lastCastTime = 0;
	
	/**
	 * With a null path no argument is stored, so onActivityCreated reads null and builds the home
	 * rows.
	 */
	public static MediaFragment newInstance(String path) {
		MediaFragment fragment = new MediaFragment();

		Bundle args = new Bundle();
		if (path != null) {
			args.putString("path", path);
		}
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {

		return inflater.inflate(R.layout.search_result, container, false);
	}

	/**
	 * Combines a 250 ms fade-in with a 150 ms slide down from one view height above. The
	 * controller starts each child a quarter of the animation duration after the one before it.
	 */
	public static void setLayoutAnim_slidedownfromtop(ViewGroup panel,
			Context ctx) {

		// true makes the children share the set's interpolator.
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(250);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(150);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.25f);
		panel.setLayoutAnimation(controller);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onDestroy clears this only while it still points at this fragment.
		instance = this;
		ajaxQuery = new AQuery(getView());
		ajaxQuery.hardwareAccelerated11();
		// AQuery sends this agent on its ajax requests, including the cover searches.
		AjaxCallback.setAgent("Internet Browser (Castie v0.9.71)");

		getView().findViewById(R.id.searchprogress).setVisibility(View.GONE);
		gridView = ((GridView) this.getView().findViewById(R.id.list));

		// Only a null path runs the block below that builds the home rows, the adapter and the
		// click and menu wiring.
		startPath = getArguments().getString("path", null);
		// An OutOfMemoryError is swallowed here, leaving the placeholder null, so the fragment
		// still starts.
		try {
			placeholderBitmap = ajaxQuery
			.getCachedImage(R.drawable.placeholder_result);
		} catch (OutOfMemoryError e) {
			//Nothing
		}
		
		smbPort = Utils.getSMBPort();
		lanPort = Utils.getLANPort();
		subtitleAuto = Utils.getSubtitleAuto();

		String path = startPath;

		// Cached settings used to build stream URLs and to switch the list animation.
		// browseSmbFolder reads them again.
		wifiPin = Utils.getWifiPIN();
		localIp = Utils.getLocalIpAddress();
		smbPort = Utils.getSMBPort();
		lanPort = Utils.getLANPort();
		animationEnabled = Utils.getAnimation();
		
		// The home rows. Their order must match the position checks in onItemClick's default
		// branch and the copy in resetToHome. The last number passed becomes the kind that getView
		// switches on for the icon.
		if (path == null) {
			mediaObjects
			.add(new MediaObject(getActivity().getResources().getStringArray(
					R.array.media_sources)[0], false, true, true,
					17)); // DLNA
			mediaObjects
			.add(new MediaObject(getActivity().getResources().getStringArray(
					R.array.media_sources)[1], false, true, true,
					15)); // DLNA
			mediaObjects
			.add(new MediaObject(getActivity().getResources().getStringArray(
					R.array.media_sources)[2], false, true, true,
					2)); // Local

			// A configured Samba host replaces the generic Samba title on the fourth row.
			if (sambaHost != "") {
				mediaObjects.add(new MediaObject(sambaHost, true, false, true,
						3)); // SAMBA
			} else {
				mediaObjects
				.add(new MediaObject(getActivity().getResources()
						.getStringArray(R.array.media_sources)[3], true,
						false, true, 3)); // SAMBA
			}

			mediaObjects
			.add(new MediaObject(getActivity().getResources().getStringArray(
					R.array.media_sources)[4], false, false, true,
					8)); // Download
			mediaObjects
			.add(new MediaObject(getActivity().getResources().getStringArray(
					R.array.media_sources)[5], false, false, true,
					9)); // Camera
			mediaObjects
			.add(new MediaObject(getActivity().getResources().getStringArray(
					R.array.media_sources)[6], false, false, true,
					10)); // Screenshots
			mediaObjects
			.add(new MediaObject(getActivity().getResources().getStringArray(
					R.array.media_sources)[7], false, false, true,
					11)); // Music

			// Empty title with kind 19, which getView draws as the banner instead of an icon.
			mediaObjects.add(new MediaObject("", false, false, true,
					19)); // Featured

			// The layout id is 0 because getView inflates its own row layout and never uses the
			// adapter's.
			adapter = new ArrayAdapter<MediaObject>(getActivity(), 0,
					mediaObjects) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					LayoutInflater vi = (LayoutInflater) getContext()
							.getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);

					// A recycled row is reused. Otherwise the row is inflated without a parent,
					// since the grid attaches it itself.
					if (convertView == null) {
						convertView = vi.inflate(R.layout.result_row, null);
					}

					if (convertView == null) {
						return null;
					}
					final View rowView = convertView;

					String title = "";
					String cover = "";
					final ImageView resImage;
					final MediaObject item = getItem(position);
					// A null item yields no view.
					if (item == null) {
						return null;
					}
					title = item.getTitle();

					((TextView) convertView.findViewById(R.id.titleTextView))
					.setText(title);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					// Browseable rows center their title and show "-" for size and date. Other
					// rows pin the title to the top.
					if (item.isBrowseable()) {
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						params.addRule(RelativeLayout.CENTER_VERTICAL);
						convertView.findViewById(R.id.titleLayout)
						.setLayoutParams(params);

						((TextView) convertView
								.findViewById(R.id.fileSizeTextView))
								.setVisibility(View.VISIBLE);
						((TextView) convertView
								.findViewById(R.id.dateTextView))
								.setVisibility(View.VISIBLE);
						((TextView) convertView
								.findViewById(R.id.fileSizeTextView))
								.setText("-");
						((TextView) convertView
								.findViewById(R.id.dateTextView)).setText("-");
					} else {
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						convertView.findViewById(R.id.titleLayout)
								.setLayoutParams(params);
					}

					resImage = ((ImageView) convertView
							.findViewById(R.id.videoImageView));
					// Kinds 8 to 11 get fixed shortcut icons and kind 19 gets the banner. Every
					// other kind goes to the default branch, which picks an icon or cover by kind.
					switch (item.getKind()) {
					case 9: // Camera
						convertView.findViewById(R.id.videoImageView).setVisibility(View.VISIBLE);
						convertView.findViewById(R.id.bannerLayout).setVisibility(View.GONE);
						convertView.findViewById(R.id.smallImage)
						.setVisibility(View.GONE);
						((ImageView) convertView
								.findViewById(R.id.videoImageView))
								.setImageResource(R.drawable.media_camera);
						ajaxQuery.id(R.id.videoImageView)
						.image("");
						break;
					case 10: // Screenshots
						convertView.findViewById(R.id.videoImageView).setVisibility(View.VISIBLE);
						convertView.findViewById(R.id.bannerLayout).setVisibility(View.GONE);
						convertView.findViewById(R.id.smallImage)
						.setVisibility(View.GONE);
						((ImageView) convertView
								.findViewById(R.id.videoImageView))
								.setImageResource(R.drawable.media_screenshot);
						ajaxQuery.id(R.id.videoImageView)
						.image("");
						break;
					case 8: // Downloads
						convertView.findViewById(R.id.videoImageView).setVisibility(View.VISIBLE);
						convertView.findViewById(R.id.bannerLayout).setVisibility(View.GONE);
						convertView.findViewById(R.id.smallImage)
						.setVisibility(View.GONE);
						((ImageView) convertView
								.findViewById(R.id.videoImageView))
								.setImageResource(R.drawable.media_downloads);
						ajaxQuery.id(R.id.videoImageView)
						.image("");
						break;
					case 11: // Music
						convertView.findViewById(R.id.videoImageView).setVisibility(View.VISIBLE);
						convertView.findViewById(R.id.bannerLayout).setVisibility(View.GONE);
						convertView.findViewById(R.id.smallImage)
						.setVisibility(View.GONE);
						((ImageView) convertView
								.findViewById(R.id.videoImageView))
								.setImageResource(R.drawable.media_music);
						ajaxQuery.id(R.id.videoImageView)
						.image("");
						break;
					case 19: // Featured banner
						convertView.findViewById(R.id.bannerLayout).setVisibility(View.VISIBLE);
						convertView.findViewById(R.id.videoImageView).setVisibility(View.GONE);
						break;

					default:
						// The image is cleared first so a recycled row does not keep a previous
						// row's bitmap while its own loads.
						cover = item.getCoverLocation();
						convertView.findViewById(R.id.videoImageView).setVisibility(View.VISIBLE);
						convertView.findViewById(R.id.bannerLayout).setVisibility(View.GONE);
						((ImageView) convertView
								.findViewById(R.id.videoImageView))
								.setImageBitmap(null);
						if (item.getKind() == 2
								|| item.getKind() == 9
								|| item.getKind() == 11) {

							// A cover shorter than 5 characters counts as none. An image file then
							// serves as its own thumbnail and falls back to the folder icon when
							// loading fails.
							if (cover == null || cover == ""
									|| cover.length() < 5) {
								if (isImageFile(item.getLocation())) {
									ajaxQuery
											.id(R.id.videoImageView)
											.image(item.getLocation(), false,
													true, 0, 0,
													new BitmapAjaxCallback() {
														@Override
														public void callback(
																String url,
																ImageView iv,
																Bitmap bm,
																AjaxStatus status) {
															if (bm == null) {
																iv.setImageResource(R.drawable.media_localfolder);
															} else {
																try {
																	adapter.notifyDataSetChanged();
																	resImage.setImageBitmap(bm);
																	resImage.invalidate();
																} catch (Exception e) {
																	e.printStackTrace();
																}
															}
														}
													});
								} else if (item.getTitle().contains(".mp4")
										|| item.getTitle().contains(".avi")
										|| item.getTitle().contains(".mkv")
										|| item.getTitle().contains(".m4v")) {
									// For video titles the file location itself is requested as an
									// image. If that fails, the cleared image stays.
									ajaxQuery
											.id(R.id.videoImageView)
											.image(item.getLocation(), false,
													true, 0, 0,
													new BitmapAjaxCallback() {
														@Override
														public void callback(
																String url,
																ImageView iv,
																Bitmap bm,
																AjaxStatus status) {
															if (bm != null) {
																try {
																	adapter.notifyDataSetChanged();
																	resImage.setImageBitmap(bm);
																	resImage.invalidate();
																} catch (Exception e) {
																	e.printStackTrace();
																}
															}
														}
													});
								} else {
									((ImageView) convertView
											.findViewById(R.id.videoImageView))
											.setImageResource(R.drawable.media_localfile);
								}
							} else {
								// A real cover is loaded, and a failed load shows the music icon.
								ajaxQuery.id(R.id.videoImageView)
								.image(cover, false, true, 0, 0,
										new BitmapAjaxCallback() {
									@Override
									public void callback(
											String url,
											ImageView iv,
											Bitmap bm,
											AjaxStatus status) {
										if (bm == null) {
											((ImageView) rowView
													.findViewById(R.id.videoImageView))
													.setImageResource(R.drawable.media_music);
										} else {
											try {
												adapter.notifyDataSetChanged();
												resImage.setImageBitmap(bm);
												resImage.invalidate();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								});
							}
						} else if (item.getKind() == 17) {
							// DLNA rows without a usable cover, or whose cover fails, show the
							// DLNA folder icon.
							if (cover == null || cover == ""
									|| cover.length() < 5) {
								((ImageView) convertView
										.findViewById(R.id.videoImageView))
										.setImageResource(R.drawable.media_dlnafolder);
							} else {
								ajaxQuery.id(R.id.videoImageView)
								.image(cover, false, true, 0, 0,
										new BitmapAjaxCallback() {
									@Override
									public void callback(
											String url,
											ImageView iv,
											Bitmap bm,
											AjaxStatus status) {
										if (bm == null) {
											((ImageView) rowView
													.findViewById(R.id.videoImageView))
													.setImageResource(R.drawable.media_dlnafolder);
										} else {
											try {
												adapter.notifyDataSetChanged();
												resImage.setImageBitmap(bm);
												resImage.invalidate();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								});
							}

						} else if (item.getKind() == 3) {
							// Samba rows use the Samba icon in the same way.
							if (cover == null || cover == ""
									|| cover.length() < 5) {
								((ImageView) convertView
										.findViewById(R.id.videoImageView))
										.setImageResource(R.drawable.media_samba);
							} else {

								ajaxQuery.id(R.id.videoImageView)
								.image(cover, false, true, 0, 0,
										new BitmapAjaxCallback() {
									@Override
									public void callback(
											String url,
											ImageView iv,
											Bitmap bm,
											AjaxStatus status) {
										if (bm == null) {
											((ImageView) rowView
													.findViewById(R.id.videoImageView))
													.setImageResource(R.drawable.media_samba);
										} else {
											try {
												adapter.notifyDataSetChanged();
												resImage.setImageBitmap(bm);
												resImage.invalidate();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								});
							}

						} else if (item.getKind() == 19) {
							if (cover == null || cover == ""
									|| cover.length() < 5) {
								((ImageView) convertView
										.findViewById(R.id.videoImageView))
										.setImageResource(R.drawable.media_samba);
							} else {

								ajaxQuery.id(R.id.bannerImage)
								.image(cover, false, true, 0, 0,
										new BitmapAjaxCallback() {
									@Override
									public void callback(
											String url,
											ImageView iv,
											Bitmap bm,
											AjaxStatus status) {
										if (bm != null) {
											try {
												adapter.notifyDataSetChanged();
												resImage.setImageBitmap(bm);
												resImage.invalidate();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								});
							}

						} else {

							if (item.isHasCover()) {
								if (item.getLocation().contains(".mp4")) {
									cover = item.getLocation();
								}
								if (item.getLocation().contains(".avi")) {
									cover = item.getLocation();
								}
								if (item.getLocation().contains(".mkv")) {
									cover = item.getLocation();
								}
								if (item.getLocation().contains(".vob")) {
									cover = item.getLocation();
								}
								if (item.getLocation().contains(".mpg")) {
									cover = item.getLocation();
								}
							}
							// Remote media, not local
							if (cover == null || cover == ""
									|| cover.length() < 5) {
								// The downloads icon is the fallback for failed loads and for rows
								// without the cover flag.
								if (item.isHasCover()) {
									ajaxQuery
											.id(R.id.videoImageView)
											.image(cover, false, true, 0, 0,
													new BitmapAjaxCallback() {
														@Override
														public void callback(
																String url,
																ImageView iv,
																Bitmap bm,
																AjaxStatus status) {
															if (bm == null) {
																iv.setImageResource(R.drawable.media_downloads);
															} else {
																try {
																	adapter.notifyDataSetChanged();
																	resImage.setImageBitmap(bm);
																	resImage.invalidate();
																} catch (Exception e) {
																	e.printStackTrace();
																}
															}
														}
													});
								} else {
									((ImageView) convertView
											.findViewById(R.id.videoImageView))
											.setImageResource(R.drawable.media_downloads);
								}
							} else {
								ajaxQuery.id(R.id.videoImageView)
								.image(cover, false, true, 0, 0,
										new BitmapAjaxCallback() {
									@Override
									public void callback(
											String url,
											ImageView iv,
											Bitmap bm,
											AjaxStatus status) {
										if (bm == null) {
											((ImageView) rowView
													.findViewById(R.id.videoImageView))
													.setImageResource(R.drawable.media_downloads);
										} else {
											try {
												adapter.notifyDataSetChanged();
												resImage.setImageBitmap(bm);
												resImage.invalidate();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								});
							}
						}
						break;
					}

					return convertView;
				}
			};

			// AQuery sets the adapter on the grid found by id in the fragment view.
			ajaxQuery.id(R.id.list).adapter(adapter);
			gridView.requestFocus();
			// Runs after layout: selects the Local row (position 2), then scrolls back to the top.
			gridView.post(new Runnable() {
				@Override
				public void run() {
					gridView.setSelection(2);
					gridView.scrollTo(0, 0);
					if (Constants.isDebug) {
						Log.i(logTag, "Best Fit Entered...");
					}
				}
			});

			// Starts cover searches for any kind-6 row without a cover.
			fetchCoverImages();
			gridView.setOnItemClickListener(this);
			// Long presses on the grid then reach onCreateContextMenu and onContextItemSelected.
			registerForContextMenu(gridView);
		}

		if (animationEnabled) {
			setLayoutAnim_slidedownfromtop(gridView, getActivity());
		}
	}

	String wifiPin = "";
	String localIp = "";
	/**
	 * Defaults for the Samba stream port and LAN server port. onActivityCreated replaces them with
	 * the settings.
	 */
	int smbPort = 8099;
	int lanPort = 8090;
	boolean animationEnabled = true;
	@Override
	public void onResume() {
		super.onResume();

		if (gridView != null) {
			gridView.requestFocus();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (ajaxQuery != null) {
			ajaxQuery.dismiss();
		}
		// A newer fragment that already registered itself in instance keeps its registration.
		if (instance == this) instance = null;
	}

	// Whether the play credit lets CastieGUI start or resume playback now
	public boolean mayPlayNow() {
		return Utils.canPlayOrDownload(CastieGUI.isPaid, 0);
	}

	// Connection type as CastieUpnpRouterService reports it: 0 none, 1 WiFi, 2 mobile
	public static int getNetType() {
		return CastieUpnpRouterService.getConnectivityStatus(CastieLoader.mAppContext);
	}

	public static void appendLog(String text) {
		Log.i("CastieMedia", text);
	}

	// After a refresh: tells the user when the list holds only the "." and ".." rows
	void updateNoFilesMessage() {
		for (MediaObject mo : mediaObjects)
			if (!".".equals(mo.getLocation()) && !"..".equals(mo.getLocation())) return;
		showToast(getResources().getString(R.string.media_nofiles), Toast.LENGTH_LONG);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onItemClick(AdapterView<?> av, View view, final int position,
			long id) {
		// A location longer than 5 characters with a valid mime is played whatever browseState is.
		// Anything else is navigation and is dispatched on browseState.
		selectedPosition = position;
		selectedObject = mediaObjects.get(position);
		String mediaUri = mediaObjects.get(position).getLocation();

		if (mediaUri.length() > 5 && Utils.validateMime(mediaUri)) {
			pathListener.OnBackKeyNeeded(true);
			// The external storage prefix is removed, so the listener gets a storage-relative
			// path. For example, "/storage/emulated/0/Movies/a.mp4" becomes "/Movies/a.mp4" when
			// that is the storage root.
			if (!mediaUri.startsWith("smb://")) {
				String cover = mediaObjects.get(position).getCoverLocation();
				String title = mediaObjects.get(position).getTitle();
				String desc = mediaObjects.get(position).getDesc();
				String subInfo = mediaObjects.get(position).getSubinfo();
				
				if (!subtitleAuto) {
					subInfo = "";
				}
				pathListener
						.OnPlaybackURI(
								mediaUri.replace(Environment
										.getExternalStorageDirectory()
										.getAbsolutePath(), ""), title, desc, cover, subInfo);
			} else {
				// Samba files are not played directly but through the local HTTP stream built by
				// playSmbStream.
				playSmbStream(mediaUri, position);
			}
		} else {

			// The local-folder cases (1, 3, 4, 5, 6) behave alike. "." returns home, ".." goes up,
			// and any other row is opened as a folder after its grid position is pushed.
			switch (browseState) {
			case 1: // local
				String fileStream = mediaObjects.get(position).getLocation();
				if (!fileStream.equals(".")) {
					if (!fileStream.equals("..")) {
						goingUp = false;
						File lFile = null;
						// Both modes build a java.io.File, so Samba paths are never opened here.
						switch (browseMode) {
						case BrowseMode.LOCAL:
							lFile = (new File(fileStream));
							break;
						case BrowseMode.SMB:
							lFile = (new File(fileStream));
							break;
						}
						if (lFile != null) {
							// Pushed so that a later upOneLevel can reselect this row.
							positionStack.add(gridView.getSelectedItemPosition());
							browseFolder(lFile);
						}
						return;
					} else // from LOCAL UP one level
					{
						upOneLevel();
					}
					return;
				} else {
					// Reset mode, back to home
					browseState = 0;
					pathListener.OnBackKeyNeeded(false);
					resetToHome();
					return;
				}

			case 2: // samba
				String smbSelection = mediaObjects.get(position).getLocation();
				int smbSelectionType = mediaObjects.get(position).getKind();
				// Kind 6 marks a playable file. Any other row is a folder or server to list
				// through SambaNavTask.
				if (smbSelectionType == 6) {
					playSmbStream(smbSelection, position);
					return;
				} else {
					// The list is cleared before the background task starts. SambaNavTask then
					// collects the rows on its worker thread and hands them over in onPostExecute.
					mediaObjects.clear();
					adapter.notifyDataSetChanged();
					SambaNavTask sambaTask = new SambaNavTask();

					if (!smbSelection.equals(".")) {
						if (!smbSelection.equals("..")) {
							goingUp = false;
							positionStack.add(gridView
									.getSelectedItemPosition());

							try {
								sambaTask.execute(new String[] { smbSelection });
							} catch (Exception e) {
								e.printStackTrace();
							}
							return;
						} else // from SAMBA UP one level
						{
							// Going up lists the parent of the current Samba folder. If building
							// the task or reading the parent throws, the exception is printed and
							// the cleared grid stays empty.
							goingUp = true;
							try {
								sambaTask.execute(new String[] { currentSmbFile
										.getParent() });
							} catch (Exception e) {
								e.printStackTrace();
							}
							return;
						}
					} else {

						// Reset mode, back to home
						browseState = 0;
						pathListener.OnBackKeyNeeded(false);
						resetToHome();
						return;
					}
				}

			case 4: // camera
				String cFileStream = mediaObjects.get(position).getLocation();
				if (!cFileStream.equals(".")) {
					if (!cFileStream.equals("..")) {
						goingUp = false;
						File lFile = null;
						switch (browseMode) {
						case BrowseMode.LOCAL:
							lFile = (new File(cFileStream));
							break;
						case BrowseMode.SMB:
							lFile = (new File(cFileStream));
							break;
						}
						if (lFile != null) {
							positionStack.add(gridView.getSelectedItemPosition());
							browseFolder(lFile);
						}
						return;
					} else {
						// LOCAL UP one level
						upOneLevel();
					}
					return;
				} else {
					// Reset mode, back to home
					browseState = 0;
					pathListener.OnBackKeyNeeded(false);
					resetToHome();
					return;
				}

			case 15: // DLNA
				String dFileStream = mediaObjects.get(position).getLocation();
				if (!dFileStream.equals(".")) {
					if (!dFileStream.equals("..")) {
						if (!dFileStream.equals("DLNA Servers")) {
							MediaObject dlnaItem = mediaObjects.get(position);
							// A row with a server base URL is a server or container. It is browsed
							// with its base URL, control URL, object ID and cover, while other
							// rows reload the server list.
							if (dlnaItem.getURIP() != null) {
								// DLNA server
								goingUp = false;
								mediaObjects.clear();
								adapter.notifyDataSetChanged();
								browseDLNA browseDLNA = new browseDLNA();
								browseDLNA.execute(new String[] {
										dlnaItem.getURIP(), dlnaItem.getControlURL(),
										dlnaItem.getObjectID(),
										dlnaItem.getCoverLocation() });
								return;
							} else {
								loadDlnaServers();
								return;
							}
						} else {
							loadDlnaServers();
							return;
						}
					} else {
						// UP one level
						upOneLevel();
					}
					return;
				} else {
					// Reset mode, back to home
					browseState = 0;
					pathListener.OnBackKeyNeeded(false);
					resetToHome();
					return;
				}

			case 17:
				pathListener.OnPathChanged("Browser");
				return;

			case 19:
				pathListener.OnPathChanged("BrowserFeatured");
				return;

			case 5: // screenshots
				String sFileStream = mediaObjects.get(position).getLocation();
				if (!sFileStream.equals(".")) {
					if (!sFileStream.equals("..")) {
						goingUp = false;
						File lFile = null;
						switch (browseMode) {
						case BrowseMode.LOCAL:
							lFile = (new File(sFileStream));
							break;
						case BrowseMode.SMB:
							lFile = (new File(sFileStream));
							break;
						}
						if (lFile != null) {
							positionStack.add(gridView.getSelectedItemPosition());
							browseFolder(lFile);
						}
						return;
					} else {
						// LOCAL UP one level
						upOneLevel();
					}
					return;
				} else {
					// Reset mode, back to home
					browseState = 0;
					pathListener.OnBackKeyNeeded(false);
					resetToHome();
					return;
				}

			case 6: // music
				String uFileStream = mediaObjects.get(position).getLocation();
				if (!uFileStream.equals(".")) {
					if (!uFileStream.equals("..")) {
						goingUp = false;
						File lFile = null;
						switch (browseMode) {
						case BrowseMode.LOCAL:
							lFile = (new File(uFileStream));
							break;
						case BrowseMode.SMB:
							lFile = (new File(uFileStream));
							break;
						}
						if (lFile != null) {
							positionStack.add(gridView.getSelectedItemPosition());
							browseFolder(lFile);
						}
						return;
					} else {
						// LOCAL UP one level
						upOneLevel();
					}
					return;
				} else {
					// Reset mode, back to home
					browseState = 0;
					pathListener.OnBackKeyNeeded(false);
					resetToHome();
					return;
				}
			case 3: // downloads
				String FileStream = mediaObjects.get(position).getLocation();
				if (!FileStream.equals(".")) {
					if (!FileStream.equals("..")) {
						goingUp = false;
						File lFile = null;
						switch (browseMode) {
						case BrowseMode.LOCAL:
							lFile = (new File(FileStream));
							break;
						case BrowseMode.SMB:
							lFile = (new File(FileStream));
							break;
						}
						if (lFile != null) {
							positionStack.add(gridView.getSelectedItemPosition());
							browseFolder(lFile);
						}
						return;
					} else {
						// LOCAL UP one level
						upOneLevel();
					}
					return;
				} else {
					// Reset mode, back to home
					browseState = 0;
					pathListener.OnBackKeyNeeded(false);
					resetToHome();
					// Unreachable for "." and "..", since those return earlier in each case.
					return;
				}

			default:
				goingUp = false;

				// Positions 2 and 4 to 7 read device storage, so the listener must grant
				// permission first. A refusal returns home.
				if (position == 2 || position == 4 || position == 5
						|| position == 6 || position == 7) {
					if (!pathListener.OnCheckPermissions()) {
						resetToHome();
						return;
					}
				}

				// Opens the host's Browser screen instead of listing anything here.
				if (position == 0) {
					// DLNA mode
					pathListener.OnPathChanged("Browser");
					return;
				}

				// Switches to DLNA state and lists the servers found by discovery.
				if (position == 1) {
					// DLNA servers
					browseState = 15;
					positionStack.add(1);
					pathListener.OnBackKeyNeeded(true);
					loadDlnaServers();
					return;
				}

				if (position == 2) {
					// local mode
					positionStack.add(2);
					pathListener.OnBackKeyNeeded(true);
					browseState = 1;
					File localPath;
					boolean isDCIM = false;
					try {
						// Browsing starts at "/" when it can be listed. A null listing or an
						// exception moves the start to the external storage root.
						if (new File("/").listFiles() != null) {
							isDCIM = false;
						} else {
							isDCIM = true;
						}
					} catch (Exception fo) {
						isDCIM = true;
					}
					if (isDCIM) {
						localPath = (new File(Environment
								.getExternalStorageDirectory().getAbsolutePath()));
						browseFolder(localPath);
					} else {
						localPath = (new File("/"));
						browseFolder(localPath);
					}

					return;
				}

				if (position == 3) {
					// SAMBA mode
					positionStack.add(3);
					// The server list is shown only when no host is configured. With a host set,
					// the click only pushes the position.
					if (sambaHost == "") {
						pathListener.OnBackKeyNeeded(true);
						browseState = 2;
						loadSambaServers();
						return;
					}
					return;
				}

				if (position == 4) {
					// Downloads
					positionStack.add(4);
					pathListener.OnBackKeyNeeded(true);
					browseState = 3;
					// downloadsPath is kept so that upOneLevel can tell when the user climbs above the
					// start folder of this shortcut.
					downloadsPath = Environment.DIRECTORY_DOWNLOADS;
					downloadsPath = Environment.getExternalStorageDirectory()
							+ "/" + downloadsPath;
					File localPath = (new File(Environment
							.getExternalStorageDirectory()
							+ "/"
							+ Environment.DIRECTORY_DOWNLOADS));
					browseFolder(localPath);
					return;

				}
				if (position == 5) {
					// Camera
					positionStack.add(5);
					pathListener.OnBackKeyNeeded(true);
					// Tries DCIM/Camera first, then the public Pictures folder. cameraPath records
					// the one opened, and when neither exists nothing is listed.
					browseState = 4;
					try {
						File localPath = (new File(
								Environment.getExternalStorageDirectory() + "/"
										+ Environment.DIRECTORY_DCIM
										+ "/Camera"));
						File localPath2 = (new File(
								Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
										+ ""));
						if (localPath.isDirectory()) {
							cameraPath = localPath.getAbsolutePath();
							browseFolder(localPath);
						} else {
							if (localPath2.isDirectory()) {
								cameraPath = localPath2.getAbsolutePath();
								browseFolder(localPath2);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}

				if (position == 6) {
					// screenshots
					positionStack.add(6);
					pathListener.OnBackKeyNeeded(true);
					browseState = 5;
					try {
						File f = new File(
								Environment.getExternalStorageDirectory()
										+ "/" + Environment.DIRECTORY_DCIM
										+ "/Screenshots");
						File f2 = new File(Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
								+ "/Screenshots");
						File f3 = new File(
								Environment.getExternalStorageDirectory()
										+ "/Screenshots");
						File f4 = new File(
								Environment.getExternalStorageDirectory()
										+ "/Pictures/Screenshots");

						// The first existing candidate wins, in the order DCIM, public Pictures,
						// storage root and Pictures. If none exists, screenshotPath keeps its
						// earlier value.
						if (f.isDirectory()) {
							screenshotPath = f.getAbsolutePath();
						} else {

							if (f2.isDirectory()) {
								screenshotPath = f2.getAbsolutePath();
							} else {

								if (f3.isDirectory()) {
									screenshotPath = f3.getAbsolutePath();
								} else {

									if (f4.isDirectory()) {
										screenshotPath = f4.getAbsolutePath();
									} else {

										if (Constants.isDebug) {
											Log.i(logTag, "Not Found.");
										}
									}
								}
							}
						}

						// browseTo sets state 5 again before listing.
						browseTo(screenshotPath);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
				if (position == 7) {
					// Music
					positionStack.add(7);
					pathListener.OnBackKeyNeeded(true);
					browseState = 6;

					// Kept so upOneLevel can tell when the user climbs above the music start
					// folder.
					musicPath = Environment.DIRECTORY_MUSIC;
					musicPath = Environment.getExternalStorageDirectory() + "/"
							+ musicPath;
					File localPath = (new File(Environment
							.getExternalStorageDirectory()
							+ "/"
							+ Environment.DIRECTORY_MUSIC));
					browseFolder(localPath);
					return;

				}

				if (position == 8) {
					// Featured
					pathListener.OnPathChanged("BrowserFeatured");
					return;
				}

				// A position past the home rows pushes five positions and lists /mnt/media in
				// downloads state.
				positionStack.add(2);
				positionStack.add(0);
				positionStack.add(1);
				positionStack.add(4);
				positionStack.add(3);
				pathListener.OnBackKeyNeeded(true);
				browseState = 3;
				browseFolder(new File("/mnt/media"));
				return;
			}

		}
	}

	/**
	 * Keeps only the first saved position, the home row the user came from. An empty stack makes
	 * get throw, and the stack becomes [0].
	 */
	private void trimPositionStack() {
		try {
			int startStack = positionStack.get(0);
			positionStack.clear();
			positionStack.add(startStack);
		} catch (Exception e) {
			positionStack.clear();
			positionStack.add(0);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that does not implement the listener fails at attach time, naming the
			// activity in the message.
			pathListener = (OnPathChangedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnPathChangedListener");
		}
	}

	/**
	 * Rebuilds the nine home rows in the same order as onActivityCreated. It then reselects the
	 * home row the user left from and clears the stack. For example, coming back from Music
	 * (pushed 7) trims the stack to [7] and selects row 7.
	 */
	private void resetToHome() {
		trimPositionStack();
		// DLNA history is dropped, so the next DLNA visit starts with an empty stack.
		surf.clear();
		browseState = 0;
		pathListener.OnPathChanged(getResources().getString(R.string.media));
		mediaObjects.clear();
		mediaObjects
		.add(new MediaObject(getActivity().getResources().getStringArray(
				R.array.media_sources)[0], false, true, true,
				17)); // DLNA
		mediaObjects
		.add(new MediaObject(getActivity().getResources().getStringArray(
				R.array.media_sources)[1], false, true, true,
				15)); // DLNA
		mediaObjects
		.add(new MediaObject(getActivity().getResources().getStringArray(
				R.array.media_sources)[2], false, true, true,
				2)); // Local

		if (sambaHost != "") {

			mediaObjects.add(new MediaObject(sambaHost, true, false, true,
					3)); // SAMBA
		} else {
			mediaObjects
			.add(new MediaObject(getActivity().getResources()
					.getStringArray(R.array.media_sources)[3], true,
					false, true, 3)); // SAMBA
		}

		mediaObjects.add(new MediaObject(getActivity().getResources()
				.getStringArray(R.array.media_sources)[4], false, false, true,
				8)); // Downloads
		mediaObjects.add(new MediaObject(getActivity().getResources()
				.getStringArray(R.array.media_sources)[5], false, false, true,
				9)); // Camera
		mediaObjects.add(new MediaObject(getActivity().getResources()
				.getStringArray(R.array.media_sources)[6], false, false, true,
				10)); // Screenshots
		mediaObjects.add(new MediaObject(getActivity().getResources()
				.getStringArray(R.array.media_sources)[7], false, false, true,
				11)); // Music

		mediaObjects.add(new MediaObject("", false, false, true,
				19)); // Featured
		adapter.notifyDataSetChanged();
		if (!positionStack.isEmpty()) {
			gridView.setSelection(positionStack.get(0));
		} else {
			gridView.setSelection(0);

		}
		positionStack.clear();
	}

	private void loadSambaServers() {
		Utils.getSambaUsername();
		Utils.getSambaPassword();
		mediaObjects.clear();
		sambaServers = new ArrayList<SambaServers>();
		mediaObjects.add(new MediaObject(".", false, false, 1, getResources()
				.getString(R.string.media_home)));
		sambaServers = Utils.getSambaServers();
		for (SambaServers server : sambaServers) {
			final MediaObject item = new MediaObject("smb://"
					+ server.getSourceIP() + "/", false, false,
					3, server.getName());
			mediaObjects.add(item);
		}

		// With no saved server, upOneLevel sees state 2 and no current Samba folder, so it returns
		// home. The wizard then opens to add a server.
		if (sambaServers.isEmpty()) {

			upOneLevel();

			Intent fIntent = new Intent(getActivity(), SambaWizard.class);
			startActivity(fIntent);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Three routes: DLNA state pops the surf stack, Samba state lists the parent share folder, and
	 * other states list the parent local folder or return home at a shortcut's start folder.
	 */
	public void upOneLevel() {
		goingUp = true;

		if (browseState.equals(2)
				|| browseState.equals(15)) {
			System.out.println("IN ELSE");
			if (browseState.equals(15)) {
				// The top of surf is the current level. For example, with [root, A, B], A is
				// browsed again and surf becomes [root, A]. The "uponelevel" marker keeps
				// browseDLNA from pushing A a second time.
				if (surf.size() > 1) {
					try {
						ContentFiles nextItem = null;
						// Go back to the previous DLNA level and drop the current one
						nextItem = surf.get(surf.size() - 2);
						surf.remove(surf.size() - 1);
						mediaObjects.clear();
						adapter.notifyDataSetChanged();
						browseDLNA browseDLNA = new browseDLNA();
						browseDLNA.execute(new String[] { nextItem.URI_P,
								nextItem.controlURL, nextItem.objectID,
								"uponelevel" });
						System.out.println("ctlu: " + nextItem.controlURL);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				} else {
					// At the first level, the history is dropped and control falls through to
					// resetToHome.
					surf.clear();

					pathListener.OnBackKeyNeeded(false);
				}
			} else {
				if (currentSmbFile != null
						&& !currentSmbFile.getParent().equalsIgnoreCase(
								"smb://")) {
					System.out.println("UP folder");
					mediaObjects.clear();
					adapter.notifyDataSetChanged();
					SambaNavTask sambaTask = new SambaNavTask();
					sambaTask.execute(new String[] { currentSmbFile.getParent() });
					return;
				} else {
					System.out.println("Finish up");
					pathListener.OnBackKeyNeeded(false);
					browseState = 0;
					if (!positionStack.isEmpty()) {
						int startStack = positionStack.get(0);
						positionStack.clear();
						positionStack.add(startStack);
					}
				}
			}

			resetToHome();
		} else {
			// The root folder has no parent, so going up from it returns home.
			if (currentDir.getParent() != null) {
				if (Constants.isDebug) {
					Log.i(logTag, "UOL: currdirparent");
				}
				boolean isHome = false;
				if (browseState.intValue() == 3
						|| browseState.intValue() == 4
						|| browseState.intValue() == 5
						|| browseState.intValue() == 6) {
					// The start path beginning with the current folder means the user is at or
					// above the shortcut's start folder. For example, with downloadsPath
					// "/sdcard/Download", the current folders "/sdcard/Download" and "/sdcard" both match.
					if (browseState.intValue() == 3
							&& downloadsPath.startsWith(currentDir.getAbsolutePath())) {
						isHome = true;
						pathListener.OnBackKeyNeeded(false);
						resetToHome();
					}
					if (browseState.intValue() == 4
							&& cameraPath.startsWith(currentDir.getAbsolutePath())) {
						isHome = true;
						pathListener.OnBackKeyNeeded(false);
						resetToHome();
					}
					if (browseState.intValue() == 5
							&& screenshotPath.startsWith(currentDir
									.getAbsolutePath())) {
						isHome = true;
						pathListener.OnBackKeyNeeded(false);
						resetToHome();
					}
					if (browseState.intValue() == 6
							&& musicPath.startsWith(currentDir.getAbsolutePath())) {
						isHome = true;
						pathListener.OnBackKeyNeeded(false);
						resetToHome();
					}

				}

				// Below the start folder, the parent is listed. Because goingUp is set,
				// populateFileList reselects the position saved on the way down.
				if (!isHome) {
					browseFolder(currentDir.getParentFile());
				} else {
					browseState = 0;
					if (!positionStack.isEmpty()) {
						int startStack = positionStack.get(0);
						positionStack.clear();
						positionStack.add(startStack);
					}
				}

			} else {
				pathListener.OnBackKeyNeeded(false);
				browseState = 0;
				if (!positionStack.isEmpty()) {
					int startStack = positionStack.get(0);
					positionStack.clear();
					positionStack.add(startStack);
				}
				pathListener.OnBackKeyNeeded(false);
				resetToHome();
			}
		}
	}

	/**
	 * Always sets state 5, so upOneLevel then applies the screenshots start-folder rule to
	 * whatever path is passed.
	 */
	public void browseTo(String whereTo) {
		Log.i(logTag, "MF: " + whereTo);
		browseState = 5;
		browseFolder(new File(whereTo));
	}

	/**
	 * A missing path resets state to home and shows a toast, while the grid keeps its rows. A path
	 * that exists but is not a folder changes nothing.
	 */
	private void browseFolder(File newDir) {
		if (newDir.exists()) {
			if (newDir.isDirectory()) {
				currentDir = newDir;
				pathListener.OnPathChanged(newDir.getPath());
				// listFiles returns null for an unreadable folder, and populateFileList handles
				// that with a toast.
				populateFileList(newDir.listFiles());
			}
		} else {
			browseState = 0;
			showToast("Unable to locate\r\n" + newDir.getAbsolutePath(), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Orders by extension only, ignoring case. Names without a dot come first, compared by whole
	 * name, and names with one are compared by the text after the last dot. For example, "Music"
	 * sorts before "a.avi", which sorts before "b.mp4". Equal extensions tie, so the sort keeps
	 * their listing order.
	 */
	private final static Comparator<File> fileExtComparator = new Comparator<File>() {
		@Override
		public int compare(final File lhs, final File rhs) {
			final String lhsName = lhs.getName().toLowerCase();
			final String rhsName = rhs.getName().toLowerCase();

			final int dotPositionLhs = lhsName.lastIndexOf('.');
			final int dotPositionRhs = rhsName.lastIndexOf('.');

			final boolean lhsNoExtension = dotPositionLhs == -1;
			final boolean rhsNoExtension = dotPositionRhs == -1;

			if (lhsNoExtension == rhsNoExtension) {
				return lhsName.substring(dotPositionLhs + 1).compareTo(
						rhsName.substring(dotPositionRhs + 1));
			}

			return lhsNoExtension ? -1 : 1;
		}
	};
	/**
	 * Same rule for Samba entries, compared on their jcifs names.
	 */
	private final static Comparator<SmbFile> smbExtComparator = new Comparator<SmbFile>() {
		@Override
		public int compare(final SmbFile lhs, final SmbFile rhs) {
			final String lhsName = lhs.getName().toLowerCase();
			final String rhsName = rhs.getName().toLowerCase();

			final int dotPositionLhs = lhsName.lastIndexOf('.');
			final int dotPositionRhs = rhsName.lastIndexOf('.');

			final boolean lhsNoExtension = dotPositionLhs == -1;
			final boolean rhsNoExtension = dotPositionRhs == -1;

			if (lhsNoExtension == rhsNoExtension) {
				return lhsName.substring(dotPositionLhs + 1).compareTo(
						rhsName.substring(dotPositionRhs + 1));
			}

			return lhsNoExtension ? -1 : 1;
		}
	};

	/**
	 * Clears the grid, then adds a home row, an up row when the folder has a parent, non-hidden
	 * subfolders and then recognized media files, in comparator order.
	 */
	private void populateFileList(File[] files) {
		if (files != null) {
			Arrays.sort(files, fileExtComparator);
		}
		mediaObjects.clear();
		adapter.notifyDataSetChanged();
		
		mediaObjects.add(new MediaObject(".", false, false, 1, getResources()
				.getString(R.string.media_home)));
		if (currentDir.getParent() != null) {
			pathListener.OnBackKeyNeeded(true);
			mediaObjects.add(new MediaObject("..", false, false,
					5, getResources().getString(
							R.string.media_up)));
		}

		switch (browseMode) {
		case BrowseMode.LOCAL: {
			// Rows keep the full path (opening, playing and playlists read it); the title is its
			// last part.
			if (files != null) {
				for (final File f : files) {
					// Folders whose name starts with a dot are hidden. They get kind 7 and a full
					// path as location.
					if (f.isDirectory()
							&& f.getName().toString().charAt(0) != '.') {
						mediaObjects.add(new MediaObject(f.getAbsolutePath(),
								false, true, false, 7));
					}

					if (f.isFile()) {
						addPlayableFile(f.getAbsolutePath());
					}
				}
			} else {
				showToast(
						getResources().getString(R.string.media_nofiles), Toast.LENGTH_LONG);
			}
		}
			break;

		case BrowseMode.SMB:
			if (files != null) {
				for (final File f : files) {
					if (f.isDirectory()
							&& f.getName().toString().charAt(0) != '.') {
						mediaObjects.add(new MediaObject(f.getPath(), false,
								true, false, 7));
					}

					if (f.isFile()) {
						addPlayableFile(f.getPath());
					}
				}
			} else {
				showToast(
						getResources().getString(R.string.media_nofiles), Toast.LENGTH_LONG);
			}
			break;
		}

		adapter.notifyDataSetChanged();

		gridView.requestFocus();

		if (animationEnabled) {
			setLayoutAnim_slidedownfromtop(gridView, getActivity());
		}

		// On the way up, the last saved position is selected and popped. Otherwise a first
		// selection is set and the posted runnable then moves to row 0 and the top once the grid
		// lays out.
		if (goingUp && !positionStack.isEmpty()) {
			gridView.setSelection(positionStack
					.get(positionStack.size() - 1));
			positionStack.remove(positionStack.size() - 1);
			System.out.println("HERE1");
			System.out.println(positionStack.toString());
		} else {
			if (mediaObjects.size() >= 3 && currentDir.getPath() != "/") {
				gridView.setSelection(2);
			} else {
				if (mediaObjects.size() >= 2) {
					gridView.setSelection(1);
				} else {
					// Only 1 item, list is empty
					gridView.setSelection(0);
				}
			}
			gridView.post(new Runnable() {
				@Override
				public void run() {
					gridView.setSelection(0);
					gridView.scrollTo(0, 0);
				}
			});
			// Cover searches start only for a fresh listing, not when returning to a folder.
			fetchCoverImages();
		}

		// Cleared so the next listing counts as a descent unless a caller sets it again.
		goingUp = false;
	}

	/**
	 * Matches by lowercased suffix, so ".SRT" also counts.
	 */
	private static boolean isSubtitleFile(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".srt")) {
			return true;
		} else if (lower.endsWith(".vtt")) {
			return true;
		} else if (lower.endsWith(".ttml")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Adds a kind-6 row for each recognized video, image or audio suffix and ignores other files.
	 * .mkv, .avi and .mp4 are skipped when "sample" appears anywhere in the lowercased path,
	 * folders included, so "/Movies/Sample/x.mkv" is left out. albumart.jpg, folder.jpg and
	 * cover.jpg are also left out.
	 */
	private void addPlayableFile(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".mkv") && !lower.contains("sample")) {
			mediaObjects.add(new MediaObject(name, false, false, false,
					6));
		} else if (lower.endsWith(".avi") && !lower.contains("sample")) {
			mediaObjects.add(new MediaObject(name, false, false, false,
					6));
		} else if (lower.endsWith(".vob")) {
			mediaObjects.add(new MediaObject(name, false, false, false,
					6));
		} else if (lower.endsWith(".mpg")) {
			mediaObjects.add(new MediaObject(name, false, false, false,
					6));
		} else if (lower.endsWith(".mp4") && !lower.contains("sample")) {
			mediaObjects.add(new MediaObject(name, false, false, false,
					6));
		} else if (lower.endsWith(".m4v")) {
			mediaObjects.add(new MediaObject(name, false, false, false,
					6));
		} else if (lower.endsWith(".ts")) {
			mediaObjects.add(new MediaObject(name, false, false, false,
					6));
		} else if (lower.endsWith(".mpts")) {
			mediaObjects.add(new MediaObject(name, false, false, false,
					6));
		} else if (lower.endsWith(".m2ts")) {
			mediaObjects.add(new MediaObject(name, false, false, false,
					6));
		} else if (lower.endsWith(".mov")) {
			mediaObjects.add(new MediaObject(name, false, false, false,
					6));
		} else if (lower.endsWith(".jpg") && !lower.endsWith("albumart.jpg")
				&& !lower.endsWith("folder.jpg") && !lower.endsWith("cover.jpg")) {
			mediaObjects.add(new MediaObject(name, false, false, false,
					6));
		} else if (lower.endsWith(".jpeg")) {
			mediaObjects.add(new MediaObject(name, false, false, false,
					6));
		} else if (lower.endsWith(".png")) {
			mediaObjects.add(new MediaObject(name, false, false, false,
					6));
		} else if (lower.endsWith(".gif")) {
			mediaObjects.add(new MediaObject(name, false, false, false,
					6));
		} else if (lower.endsWith(".mp3")) {
			mediaObjects.add(new MediaObject(name, false, false, false,
					6));
		} else if (lower.endsWith(".flac")) {
			mediaObjects.add(new MediaObject(name, false, false, false,
					6));
		} else if (lower.endsWith(".ogg")) {
			mediaObjects.add(new MediaObject(name, false, false, false,
					6));
		} else if (lower.endsWith(".wma")) {
			mediaObjects.add(new MediaObject(name, false, false, false,
					6));
		} else if (lower.endsWith(".wav")) {
			mediaObjects.add(new MediaObject(name, false, false, false,
					6));
		}
	}

	/**
	 * Lowercased suffix check for .jpg, .jpeg, .png and .gif.
	 */
	private static boolean isImageFile(String src) {
		String lower = src.toLowerCase();
		if (lower.endsWith(".jpg")) {
			return true;
		} else if (lower.endsWith(".jpeg")) {
			return true;
		} else if (lower.endsWith(".png")) {
			return true;
		} else if (lower.endsWith(".gif")) {
			return true;
		}
		return false;
	}

	/**
	 * Any earlier dialog is dismissed first, and a null dialog just throws into the ignored catch.
	 * A new spinner tinted with the theme color is shown unless the activity is finishing, and it
	 * cannot be cancelled.
	 */
	public void showDialog() {
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
			// Ignore
		}

		try {
			if (!getActivity().isFinishing()) {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getResources().getString(
						R.string.details_description_loading));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				ProgressBar progressBar = new ProgressBar(getActivity(), null,
						android.R.attr.progressBarStyle);
				progressBar
						.getIndeterminateDrawable()
						.setColorFilter(
								ContextCompat.getColor(getActivity(),
										R.color.holocyan2),
								PorterDuff.Mode.MULTIPLY);
				progressDialog.setIndeterminateDrawable(progressBar
						.getIndeterminateDrawable());
				progressDialog.show();
			}
		} catch (Exception e) {
			// Ignore
		}
	}

	/**
	 * Lists the content directories that DiscoveryManager has found. Each becomes a kind-7 row
	 * holding its control URL, base URL, icon and object ID "0", the root container in UPnP
	 * ContentDirectory.
	 */
	private void loadDlnaServers() {
		dlnaMode = 15;
		if (Constants.isDebug) {
			Log.i(logTag, "DLNA");
		}
		try {
			List cds = DiscoveryManager.getInstance().getAllCDs();
			if (cds != null && cds.size() != 0) {
				if (Constants.isDebug) {
					Log.i(logTag, "DLNA: " + cds.size());
				}
				surf.clear();
				mediaObjects.clear();
				mediaObjects.add(new MediaObject(".", false, false, 1,
						getResources().getString(R.string.media_home)));
				for (ContentDirectory cd : (List<ContentDirectory>) cds) {
					MediaObject newDlna = new MediaObject(cd.friendlyName,
							false, true, true, 7);
					newDlna.setControlURL(cd.controlURL);
					newDlna.setCoverLocation(cd.iconUrl);
					// Only a non-empty icon URL marks the row as having a cover.
					if (!cd.iconUrl.equals("")) {
						newDlna.setHasCover(true);
					}
					newDlna.setURIP(cd.URI_P);
					newDlna.setObjectID("0");
					newDlna.setKind(7);
					mediaObjects.add(newDlna);
				}
				adapter.notifyDataSetChanged();
				return;
			}
			// With no server found, the grid keeps its rows and state returns to 0, so the next
			// tap is dispatched by home row position.
			showToast(getResources().getString(R.string.stNODLNA), Toast.LENGTH_LONG);
			browseState = 0;
		} catch (Exception e) {
			e.printStackTrace();
			adapter.notifyDataSetChanged();
		}
	}

	private void playSmbStream(String smbUri, int position) {
		String hostAndPath = smbUri.replace("smb://", "");
		int firstSlash = hostAndPath.indexOf("/");
		if (firstSlash >= 0) {
			String smbHost = hostAndPath.substring(0, firstSlash);
			String smbPath = hostAndPath.substring(firstSlash);
			String cover = mediaObjects.get(position).getCoverLocation();
			String title = mediaObjects.get(position).getTitle();
			String subInfo = mediaObjects.get(position).getSubinfo();
			// The subtitle takes its path from the subtitle location but its host from the video,
			// and only the subtitle URL gets the ?pin= query.
			if (subInfo != null && !subInfo.equals("") && subtitleAuto) {
				String subHostAndPath = subInfo.replace("smb://", "");
				int subSlash = subHostAndPath.indexOf("/");
				if (subSlash >= 0) {
					String subPath = subHostAndPath.substring(subSlash);
					String subUrl = "http://" + Utils.getLocalIpAddress() + ":"
							+ Integer.toString(smbPort) + "/stream.smb/" + smbHost
							+ subPath.replace(" ", "%20") + "?pin=" + Utils.getWifiPIN();
					pathListener.OnPlaybackURI("http://" + Utils.getLocalIpAddress()
							+ ":" + Integer.toString(smbPort) + "/stream.smb/"
							+ smbHost + smbPath.replace(" ", "%20"), title, "",
							cover, subUrl);
					return;
				}
			} else {
				pathListener.OnPlaybackURI("http://" + Utils.getLocalIpAddress()
						+ ":" + Integer.toString(smbPort) + "/stream.smb/"
						+ smbHost + smbPath.replace(" ", "%20"), title, "",
						cover, "");
			}
		}
	}

	/**
	 * Parameters are base URL, control URL, object ID and either a cover or "uponelevel". The task
	 * sends a UPnP Browse request, turns the parsed entries into rows and passes them to
	 * populateDlnaResults. It returns "true" when entries came back, "" when none did or a
	 * parameter check failed, and "err" on any exception.
	 */
	public class browseDLNA extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			try {
				List<MediaObject> localFiles = new ArrayList<MediaObject>();
				if (!params[0].equals(null) && !params[1].equals(null)
						&& !params[2].equals(null) && !params[3].equals(null)) {
					// A forward browse records this level in surf for upOneLevel. On the way up,
					// the marker is blanked so it is not used as a cover.
					if (!params[3].equals("uponelevel")) {
						surf.add(new ContentFiles("", "", "", "", params[2],
								params[2], "", params[1], params[0], "", "", ""));
					} else {
						params[3] = "";
					}
					controlUrl = params[1];
					baseUrl = params[0];
					String coverParam = params[3];

					List<ContentFiles> contentFiles = null;
					MediaObject upOne = new MediaObject(
							"..",
							false,
							false,
							5,
							getResources().getString(R.string.media_up));

					String soapUrl = baseUrl + controlUrl;
					HttpPost post = new HttpPost(soapUrl);
					// The object ID replaces the objID token in the Browse body template.
					String soapBody = DLNAXML.BROWSE.replace("objID", params[2]);
					StringEntity entity;

					entity = new StringEntity(soapBody, "UTF-8");

					entity.setContentType("text/xml");

					post.setHeader("Content-Type", "text/xml; charset=UTF-8");
					post.setHeader("SOAPAction",
							"urn:schemas-upnp-org:service:ContentDirectory:1#Browse");

					post.setEntity(entity);

					BasicHttpParams httpParameters = new BasicHttpParams();
					// Connection timeout in milliseconds
					int timeoutConnection = 5000;
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeoutConnection);
					// Socket timeout in milliseconds while waiting for data
					int timeoutSocket = 15000;
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutSocket);

					DefaultHttpClient client = new DefaultHttpClient(httpParameters);

					// A blocking network call, which is why it runs in doInBackground.
					String browseXml = EntityUtils.toString(client.execute(post)
							.getEntity());

					contentFiles = DLNAParser.getBrowseFiles(browseXml,
							controlUrl, soapUrl, coverParam, baseUrl,
							params[2]);

					for (ContentFiles content : contentFiles) {
						// Entries without an item URL are containers and become kind-7 folder
						// rows.
						boolean isFolder = content.itemUrl.equals("");

						final MediaObject item = new MediaObject(
								content.dcTitle, false, isFolder, true,
								15);
						item.setURIP(content.URI_P);
						item.setCoverLocation(content.dcAlbumArt);
						if (!content.dcAlbumArt.equals("")) {
							item.setHasCover(true);
						}

						item.setControlURL(content.controlURL);
						item.setObjectID(content.objectID);
						item.setParentID(content.parentID);
						item.setItemUrl(content.itemUrl);
						item.setLocation(content.itemUrl);
						item.setDesc(content.dcDesc);
						if (isFolder) {
							item.setKind(7);
							localFiles.add(item);
						} else {
							// The mime of the item URL sets the kind: audio 11, video 6 (with the
							// subtitle URL when subtitleAuto is on) and image 6. Other types keep
							// 15, and only URLs that pass validateMime become rows.
							String validMime = Utils.getMime(content.itemUrl);
							if (content.duration != null){
								item.setDuration(content.duration);
							}
							if (validMime.contains("audio")) {
								item.setKind(11);
							} else {
								if (validMime.contains("video")) {

									item.setKind(6);
									if (!content.subUrl.equals("")) {
										if (subtitleAuto) {
											item.setSubinfo(content.subUrl);
										}
									}
								} else {
									if (validMime.contains("image")) {
										item.setKind(6);
									}
								}
							}
							if (Utils.validateMime(content.itemUrl)) {
								localFiles.add(item);
							} else {
								if (Constants.isDebug) {
									Log.i(logTag, "Skipping: "
											+ content.itemUrl);
								}
							}
						}

						lastParentId = content.parentID;
					}

					// Non-empty results get home and up rows at indexes 0 and 1. An empty
					// container gets only the home row.
					if (contentFiles.size() > 0) {
						upOne.setParentID(lastParentId);
						upOne.setControlURL(controlUrl);
						upOne.setObjectID(params[2]);
						upOne.setURIP(baseUrl);
						localFiles.add(0,
								new MediaObject(".", false, false, 1,
								getResources().getString(R.string.media_home)));
						localFiles.add(1, upOne);
						populateDlnaResults(localFiles);
						return "true";
					} else {
						localFiles.add(0,
								new MediaObject(".", false, false, 1,
								getResources().getString(R.string.media_home)));
						populateDlnaResults(localFiles);
					}

				}
				return "";
			} catch (Exception e) {
				e.printStackTrace();
				return "err";
			}
		}

		@Override
		protected void onPreExecute() {
			showDialog();
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				progressDialog.dismiss();
			} catch (Exception e2) {
				// Ignore
			}
			if (Constants.isDebug) {
				Log.i(logTag, "RESULT: " + result);
			}
			// After a failure a home row is added so the user can still leave the emptied grid.
			if (result.equals("err")) {
				mediaObjects.add(new MediaObject(".", false, false, 1,
						getResources().getString(R.string.media_home)));
				adapter.notifyDataSetChanged();
			} else {
				if (result.equals("")) {
					adapter.notifyDataSetChanged();
				} else {
					if (result.equals("true")) {
						pHandler.post(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
				}
			}
		}
	}

	public class SambaNavTask extends AsyncTask<String, Void, String> {
		// The worker collects the rows in a list of its own; onPostExecute hands them to the grid's list.
		private final List<MediaObject> gridList = mediaObjects;

		@Override
		protected String doInBackground(String... params) {
			// browseSmbFolder adds to the field, so the worker points it at a fresh list until
			// onPostExecute puts the grid's list back.
			mediaObjects = new ArrayList<MediaObject>();
			String browseDir = "";
			String username = "";
			String password = "";
			if (params.length > 0) {
				browseDir = params[0];
				if (browseDir != "") {
					String smbHost = browseDir.replace("smb://", "");
					int firstSlash = smbHost.indexOf("/");
					if (firstSlash >= 0) {
						smbHost = smbHost.substring(0, firstSlash);
					}

					for (SambaServers sambaServerAuth : sambaServers) {
						if (sambaServerAuth.getSourceIP().equals(smbHost)) {
							if (!sambaServerAuth.getUsername().equals("")
									&& !sambaServerAuth.getPassword().equals("")) {
								username = sambaServerAuth.getUsername();
								password = sambaServerAuth.getPassword();

								Log.i(logTag, "Using auth for " + username);
								break;
							}
						}
					}
					
					// Credentials are used only when host, username and password are all set.
					// Otherwise sambaAuth is null and the share is opened without them.
					if (smbHost != "" && username != "" && password != "") {
						sambaAuth = new NtlmPasswordAuthentication(smbHost, username, password);
					} else {
						sambaAuth = null;
					}

					SmbFile samBase = null;
					try {
						samBase = new SmbFile(browseDir, sambaAuth);
						browseSmbFolder(samBase);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (Exception e) {
						// Any failure other than a malformed URL empties the result, so
						// onPostExecute adds a home row when no rows were collected.
						browseDir = "";
					}
				} else {
					SmbFile samBase = null;
					try {
						// An empty path lists the root of the configured Samba host.
						samBase = new SmbFile("smb://" + sambaHost + "/", sambaAuth);
						browseSmbFolder(samBase);
					} catch (MalformedURLException e) {
						// Ignore
					}
				}
				return browseDir;
			} else {
				return "";
			}
		}

		@Override
		protected void onPreExecute() {
			showDialog();
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				progressDialog.dismiss();
			} catch (Exception e2) {
				// Ignore
			}
			// The grid's list was cleared before the task started, so after this append it holds
			// only the new folder's rows.
			gridList.addAll(mediaObjects);
			mediaObjects = gridList;
			adapter.notifyDataSetChanged();
			// An empty result means a failed or empty request, and a lone home row keeps a way
			// out.
			if (result.equals("")) {
				if (mediaObjects.size() <= 0) {
					mediaObjects.add(new MediaObject(".", false, false, 1,
							getResources().getString(R.string.media_home)));
				}
				adapter.notifyDataSetChanged();
			}
			Log.i("amoSamba", "Completed: " + result);
		}
	}

	/**
	 * Folder listing modes. values returns a copy so callers cannot change VALUES.
	 */
	static final class BrowseMode {
		static public final int LOCAL = 1;
		static public final int SMB = 2;
		private static final int[] VALUES = new int[] { LOCAL, SMB };

		public static int[] values() {
			return VALUES.clone();
		}

		protected BrowseMode() {
		}
	}

	/**
	 * Contract the host activity must implement. The fragment reports path titles, back-key needs
	 * and playback, playlist, share, download, backup, info and subtitle actions through it.
	 */
	public interface OnPathChangedListener {
		public void OnPathChanged(String mediaPath);

		public void OnPlaybackURI(String mediaUri, MediaObject media);

		public void setMetaData(String mediaPath, String mediaDesc,
				String mediaType);

		public void OnPlaybackURI(String mediaUri, String mediaPath,
				String desc);

		public boolean OnCheckPermissions();

		public void OnBackKeyNeeded(boolean checkonBack);

		public void OnDownloadURI(MediaObject media);

		public void OnShareURI(String path);

		public void OnPlaylistAddItem(MediaObject item);

		public void OnPlaylistAdd(List<MediaObject> items);

		public void OnBackupURI(String path);

		public void showMoreInfo(String title, String plot, String cover,
				String path);

		public void OnPlaylistPlay(MediaObject media);

		public void OnSubtitleSearch(MediaObject item);

		public void OnPlaybackURI(String mediaUri, String mediaPath,
				String desc, String cover, String subtitle);

	}

	/**
	 * Folder rows (kind 7) get folder play, plus an archive option for Samba or a backup option
	 * for local paths. Playable rows (kinds 6 and 11) get play, add, playlist play when the
	 * playlist is not empty, and more info. Download appears only with an item URL, subtitle
	 * search for non-images when CastieGUI reports subtitles, share always, and backup and delete
	 * only without an item URL. Other kinds get no options.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		int pos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		int mType = mediaObjects.get(pos).getKind();
		String itemLocation = mediaObjects.get(pos).getLocation();
		if (mType == 7) {
			// Folder
			menu.setHeaderTitle("Folder Options");
			menu.add(0, v.getId(), 0,
					getResources().getString(R.string.media_options_folderplay));
			if (mediaObjects.get(pos).getLocation().startsWith("smb://")) {
				menu.add(0, v.getId(), 0, "Set this folder as Archive folder");
			} else {
				if (mediaObjects.get(pos).getLocation().startsWith("/")) {
					menu.add(0, v.getId(), 0, getResources().getString(R.string.media_options_folderbackup));
				}
			}
		} else {
			if (mType == 6 || mType == 11) {
				// Playable file
				menu.setHeaderTitle(getResources().getString(R.string.media_options_fileoptions));
				menu.add(0, v.getId(), 0,
						getResources().getString(R.string.media_options_fileplay));
				menu.add(0, v.getId(), 0,
						getResources().getString(R.string.media_options_add));
				if (CastieGUI.getPlaylistSize() > 0) {
					if (Constants.isDebug) {
						Log.i(logTag, "PLS: " + CastieGUI.getPlaylistSize());
					}
					menu.add(0, v.getId(), 0,
							getResources().getString(R.string.media_options_play));
				}
				
				menu.add(0, v.getId(), 0,
						getResources().getString(R.string.media_options_moreinfo));

				if (mediaObjects.get(pos).getItemURL() != null) {
					// Allow downloading of DLNA items
					menu.add(0, v.getId(), 0,
							getResources().getString(R.string.media_options_download));
				}
				
				if (CastieGUI.hasSubtitles()) {
					if (!isImageFile(itemLocation)) {
						menu.add(0, v.getId(), 0,
								getResources().getString(R.string.media_options_sub));
					}
				}
				menu.add(0, v.getId(), 0,
						getResources().getString(R.string.media_options_fileshare));
				if (mediaObjects.get(pos).getItemURL() == null) {
					menu.add(0, v.getId(), 0,
							getResources().getString(R.string.media_options_filebackup));
					menu.add(0, v.getId(), 0,
							getResources().getString(R.string.media_options_filedel));
				}
			}
		}
	}

	/**
	 * Chooses the action by the selected item's title, matched against the same strings
	 * onCreateContextMenu used, so labels must change in both places together.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.i(logTag, "OCIS: " + item.getItemId());
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		if (item.getTitle().equals("Open file here")) {
			String mUrl = mediaObjects.get(info.position).getLocation();
			String iUrl = mediaObjects.get(info.position).getItemURL();
			Log.i(logTag, "Open file: " + mUrl);
			// Samba files are opened through the local stream server with an encoded path and the
			// PIN. Other rows use their item URL, falling back to the location.
			if (mUrl.startsWith("smb://")) {
				iUrl = "http://" + Utils.getLocalIpAddress() + ":" + smbPort +
						"/stream.smb/" + Utils.doEncode(mUrl.replace("smb://", "")) + "?pin=" +	Utils.getWifiPIN();
			} else {
				if (iUrl == null) {
					Log.i(logTag, mUrl);

					iUrl = mUrl;
				}
			}

			String mime = getMime(iUrl);
			Uri videoUri = Uri.parse(iUrl);
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				File f = new File(mUrl);
				f.exists();
				// Paths starting with "//" are exposed through the app's FileProvider with a read
				// grant. Other locations are handed to the viewer as parsed URIs.
				if (mUrl.startsWith("//")) {
					Uri contentUri =
							FileProvider.getUriForFile(
									CastieLoader.mAppContext,
									"amo.castie.roku.provider",
									f);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setDataAndType(contentUri, mime);
				} else {
					intent.setDataAndType(videoUri, mime);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				showToast("Please download a player for mime type: " + mime, Toast.LENGTH_LONG);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (item.getTitle() == getResources().getString(
					R.string.media_options_folderplay)) {
				selectedObject = mediaObjects.get(info.position);
				// DLNA folders, which have an item URL, are browsed again to build the playlist.
				// Other folders pass their path to PlaylistPathTask.
				if (selectedObject.getItemURL() != null) {
					DlnaPlaylistTask dlnaPlaylistTask = new DlnaPlaylistTask();
					dlnaPlaylistTask.execute(new String[] {
							selectedObject.getURIP(),
							selectedObject.getControlURL(),
							selectedObject.getObjectID(),
							selectedObject.getCoverLocation() });
					return true;
				} else {
					PlaylistPathTask playlistTask = new PlaylistPathTask();
					playlistTask.execute(new String[] { mediaObjects.get(
							info.position).getLocation() });
				}

			} else {
				if (item.getTitle() == getResources().getString(
						R.string.media_options_foldecover)) {
					Log.i(logTag, "Folder covers fetching");
				} else {
					if (item.getTitle() == getResources().getString(
							R.string.media_options_filecover)) {
						Log.i(logTag, "File covers fetching");
					} else {
						if (item.getTitle() == getResources().getString(
								R.string.media_options_download)) {
							pathListener.OnDownloadURI(mediaObjects
									.get(info.position));
						}
						else {
							if (item.getTitle() == getResources().getString(R.string.media_options_fileshare)) {
								if (mediaObjects.get(info.position).getItemURL() != null) {
									pathListener.OnShareURI(mediaObjects
											.get(info.position).getItemURL().replace("http://", "/dlna/"));
								} else {
									pathListener.OnShareURI(mediaObjects
											.get(info.position).getLocation().replace(Environment
													.getExternalStorageDirectory()
													.getAbsolutePath(), ""));
								}
							}
							else
							{
								
								if (item.getTitle() == getResources().getString(R.string.media_options_sub)) {
									pathListener.OnSubtitleSearch(mediaObjects
											.get(info.position));
								}
								
								else {
									if (item.getTitle() == getResources().getString(
											R.string.media_options_filebackup)
											|| item.getTitle() == getResources()
													.getString(
															R.string.media_options_folderbackup)) {
										 pathListener.OnBackupURI(mediaObjects
										 .get(info.position)
										 .getLocation());
									} else {
										if (item.getTitle() == getResources()
												.getString(
														R.string.media_options_moreinfo)) {
											String vLocation = mediaObjects
													.get(info.position)
													.getLocation();
											
											MediaObject mob = mediaObjects
													.get(info.position);
											String itemDesc = "";
											String shortFileName = vLocation;
											if (vLocation.startsWith("smb://")) {
												
												int sChar = vLocation.lastIndexOf("/");
												if (sChar >= 0) {
													shortFileName = vLocation.substring(sChar);
												}
												itemDesc = shortFileName;
											}
											else {
												itemDesc = vLocation;
											}
											
											if (mob.getDesc()!=null && !mob.getDesc().equals("")) {
												itemDesc = mob.getDesc();
											}
											pathListener.showMoreInfo(
													mob.getTitle(),
													itemDesc,
													mob.getCoverLocation(),
													mob.getLocation().replace(Environment
															.getExternalStorageDirectory()
															.getAbsolutePath(), ""));
										} else {
											if (item.getTitle() == getResources()
													.getString(
															R.string.media_options_filedel)) {
												try {
													String filePath = mediaObjects
															.get(info.position)
															.getLocation();
													 // Only local paths are deleted. Samba files get a
													 // toast asking the user to delete them on the
													 // server.
													 if
													 (filePath.startsWith("smb://"))
													 {
														 showToast("Please delete this file from your remote server.",
																 Toast.LENGTH_LONG);
													 } else {
													 File yourFile = new
													 File(filePath);
													 yourFile.delete();
													 showToast("Deleting...\r\n"+filePath,
													 Toast.LENGTH_LONG);
													 }
												} catch (Exception e) {
													showToast("Deletion failed, sorry...",
															Toast.LENGTH_LONG);
												}
											} else {
												if (item.getTitle() == "Set this folder as Archive folder") {
													Utils.setSAMBA(mediaObjects
															.get(info.position)
															.getLocation()
															.replace("smb://",
																	""));
												} else {
													if (item.getTitle()
															.equals(getResources()
																	.getString(
																			R.string.media_options_add))) {
														String mUrl = mediaObjects
																.get(info.position)
																.getLocation();
														String iUrl = mediaObjects
																.get(info.position)
																.getItemURL();
														// Builds a URL the playback device can fetch, the
														// same way as the open-file branch for Samba.
														if (mUrl
																.startsWith("smb://")) {
															iUrl = "http://" + Utils.getLocalIpAddress() + ":" + smbPort +
																	"/stream.smb/" + Utils.doEncode(mUrl.replace("smb://", "")) + "?pin=" +	Utils.getWifiPIN();
														} else {
															if (iUrl == null) {
																// Local files are added through the LAN server on
																// lanPort, using the storage-relative path encoded
																// as a URI with its slashes kept.
																iUrl = "http://" + Utils.getLocalIpAddress() + ":" + lanPort +
																		Uri.encode(mUrl.replace(Environment
																		.getExternalStorageDirectory()
																		.getAbsolutePath(), ""), "/") + "?pin=" +	Utils.getWifiPIN();
																// Log without the PIN
																Log.i(logTag, iUrl.substring(0, iUrl.lastIndexOf("?pin=")));
															}
														}

														MediaObject mob = mediaObjects
																.get(info.position);
														// The row keeps this URL afterwards, so its next
														// context menu treats it like a DLNA item: download
														// appears, and backup and delete no longer do.
														mob.setItemUrl(iUrl);
														pathListener
																.OnPlaylistAddItem(mob);
													} else {
														if (item.getTitle()
																.equals(getResources()
																		.getString(
																				R.string.media_options_play))) {
															pathListener
																	.OnPlaylistPlay(null);
														} else {

															// An unmatched title reports the selection as not
															// handled.
															return false;
														}
													}
												}
											}
										}
									}
								}
			          }
						}
					}
				}
			}
		}
		return true;
	}

	public String getMime(String surl) {
		String lowerUrl = surl.toLowerCase();
		{
			try {
				String ext = lowerUrl.substring(lowerUrl.lastIndexOf("."));
				if (ext.contains("?")) {
					ext = ext.substring(0, ext.indexOf("?"));
				} else {
					// Without a "?", a URL containing "&" is matched on everything before its
					// first "&" instead of on the extension.
					if (surl.contains("&")) {
						ext = surl.substring(0, surl.indexOf("&"));
					}
				}
				if (surl.contains("googlevideo")) {
					return "video/flv";
				}
				Log.i("amoGetMIME", ext);
				if (ext.contains(".flv")) {
					return "video/flv";
				}
				if (surl.contains("&type=flv&") || surl.contains("bitgravity.com")) {
					return "video/x-flv";
				}
				if (ext.contains(".mp4")) {
					return "video/mp4";
				}
				if (ext.contains(".avi")) {
					return "video/avi";
				}
				if (ext.contains(".mkv")) {
					return "video/mkv";
				}
				if (ext.contains(".mov")) {
					return "video/quicktime";
				}
				if (ext.contains(".wmv")) {
					return "video/x-ms-wmv";
				}
				if (ext.contains(".wma")) {
					return "audio/x-ms-wma";
				}
				if (ext.contains(".3gp")) {
					return "video/3gpp";
				}
				if (ext.contains("mms://") || ext.contains("mmsh://")) {
					return "video/x-ms-asf";
				}
				if (ext.contains(".swf")) {
					return "application/x-shockwave-flash";
				}
				if (ext.contains(".mp3")) {
					return "audio/mpeg";
				}
				if (ext.contains(".pls")) {
					return "audio/x-scpls";
				}
				if (ext.contains(".m3u8")) {
					return "application/vnd.apple.mpegurl";
				}
				if (ext.contains(".m3u")) {
					return "audio/x-mpegurl";
				}
				if (ext.contains(".jpg")) {
					return "image/jpeg";
				}
				if (ext.contains(".jpeg")) {
					return "image/jpeg";
				}
				if (ext.contains(".png")) {
					return "image/png";
				}
				if (ext.contains(".bmp")) {
					return "image/bmp";
				}
				if (ext.contains(".gif")) {
					return "image/gif";
				}
				if (ext.contains(".vob")) {
					return "video/dvd";
				}
				if (ext.contains(".ts")) {
					return "video/MP2T";
				}
				if (ext.contains(".m2ts")) {
					return "video/MP2T";
				}
				if (ext.contains(".mts")) {
					return "video/MP2T";
				}
			} catch (Exception err) {
			}
			return "";
		}
	}

	/**
	 * Errors are swallowed, for example when the fragment has no activity.
	 */
	public void showToast(String msg, int len) {
		try {
			Utils.sendToast(getActivity(), msg, len);
		} catch (Exception e) {
		}
	}

	/**
	 * Lists the playable files of one folder as a playlist, hands it to the listener, and starts
	 * playback when that succeeded.
	 */
	private final class PlaylistPathTask extends AsyncTask {
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), "",
					"Preparing Playlist, please wait...", true);
			progressDialog.setCancelable(true);
		}

		@Override
		protected Object doInBackground(Object[] params) {

			// execute is called with a String[], so the varargs array is that String[] and the
			// cast holds.
			return buildPlaylistFromPaths((String[]) params);
		}

		private String buildPlaylistFromPaths(String... params) {
			String username = "";
			String password = "";

			// Each branch returns on its first path, except a malformed smb URL, which moves on to
			// the next path.
			for (String mUrl : params) {
				if (mUrl.contains("smb://")) {
					// Need to create SmbFile with proper credentials
					String smbHost = mUrl.replace("smb://", "");
					int firstSlash = smbHost.indexOf("/");
					if (firstSlash >= 0) {
						smbHost = smbHost.substring(0, firstSlash);
					}

					// Same credential lookup as SambaNavTask, and it replaces the shared sambaAuth
					// too.
					for (SambaServers sambaServerAuth : sambaServers) {
						if (sambaServerAuth.getSourceIP().equals(smbHost)) {
							if (!sambaServerAuth.getUsername().equals("")
									&& !sambaServerAuth.getPassword().equals("")) {
								username = sambaServerAuth.getUsername();
								password = sambaServerAuth.getPassword();

								Log.i(logTag, "Using auth for " + username);
								break;
							}
						}
					}
					
					if (smbHost != "" && username != "" && password != "") {
						sambaAuth = new NtlmPasswordAuthentication(smbHost, username, password);
					} else {
						sambaAuth = null;
					}
					SmbFile lFile = null;
					try {
						lFile = new SmbFile(mUrl, sambaAuth);
						List<MediaObject> newPlaylist = Utils
								.generatePlayList(lFile);
						if (newPlaylist != null) {
							pathListener.OnPlaylistAdd(newPlaylist);
							return "SUCCESS";
						} else {
							return "";
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}

				} else {
					List<MediaObject> newPlaylist = Utils
							.generatePlayList(new File(mUrl));
					if (newPlaylist != null) {
						pathListener.OnPlaylistAdd(newPlaylist);
						return "SUCCESS";
					} else {
						return "";
					}
				}
			}

			return "";
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				progressDialog.dismiss();
			} catch (Exception e2) {
				// Ignore
			}

			// "SUCCESS" starts the playlist, while "" shows nothing more than the log line.
			if (!result.equals("")) {
				pathListener.OnPlaylistPlay(null);
			}

			Log.i("amoCastie", "Completed: " + result);
		}
	}

	/**
	 * Repeats the UPnP Browse request for one container, builds a playlist from the parsed entries
	 * and plays it.
	 */
	private final class DlnaPlaylistTask extends AsyncTask {
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), "",
					"Preparing Playlist, please wait...", true);
			progressDialog.setCancelable(true);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return buildDlnaPlaylist((String[]) params);
		}

		private String buildDlnaPlaylist(String... params) {
			if (!params[0].equals(null) && !params[1].equals(null)
					&& !params[2].equals(null) && !params[3].equals(null)) {
				String dlnaControlUrl = params[1];
				String dlnaBaseUrl = params[0];
				String cover = params[3];
				List<ContentFiles> contentFiles = null;
				String soapUrl = dlnaBaseUrl + dlnaControlUrl;
				try {
					HttpPost post = new HttpPost(soapUrl);
					String soapBody = DLNAXML.BROWSE.replace("objID", params[2]);

					StringEntity entity;

					entity = new StringEntity(soapBody, "UTF-8");

					entity.setContentType("text/xml");

					post.setHeader("Content-Type", "text/xml; charset=UTF-8");
					post.setHeader("SOAPAction",
							"urn:schemas-upnp-org:service:ContentDirectory:1#Browse");

					post.setEntity(entity);

					// Unlike browseDLNA, this client sets no timeouts.
					DefaultHttpClient client = new DefaultHttpClient();
					BasicHttpResponse response;
					response = (BasicHttpResponse) client.execute(post);
					String browseXml = EntityUtils.toString(response.getEntity());

					contentFiles = DLNAParser.getBrowseFiles(browseXml, dlnaControlUrl, soapUrl, cover, dlnaBaseUrl, params[2]);

					List<MediaObject> newPlaylist = Utils.generatePlayList(contentFiles);
					if (newPlaylist != null) {
						pathListener.OnPlaylistAdd(newPlaylist);
					} else {
						return "";
					}

					return "true";
				} catch (Exception e) {
				}
			}
			return "";
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				progressDialog.dismiss();
			} catch (Exception e2) {
				// Ignore
			}

			if (!result.equals("")) {
				pathListener.OnPlaylistPlay(null);
			}

			Log.i("Castiem3u8", "Completed: " + result);
		}
	}

	private void browseSmbFolder(SmbFile sambaFolder) {
		SmbFile contents[];
		try {
			sambaFolder.getPath();
			if (sambaFolder.isDirectory()) {
				currentSmbFile = sambaFolder;
				contents = sambaFolder.listFiles();
				
				// Settings are read again so stream URLs built later use current values.
				wifiPin = Utils.getWifiPIN();
				localIp = Utils.getLocalIpAddress();
				smbPort = Utils.getSMBPort();
				lanPort = Utils.getLANPort();
				animationEnabled = Utils.getAnimation();
				if (contents != null) {
					Arrays.sort(contents, smbExtComparator);
				}
				boolean hasSubtitle = false;
				String inSubtitle = "";
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				mediaObjects.add(new MediaObject(".", false, false, 1,
						getResources().getString(R.string.media_home)));
				if (currentSmbFile.getParent() != null) {
					pathListener.OnBackKeyNeeded(true);
					mediaObjects.add(new MediaObject("..", false, false,
							5, getResources().getString(
									R.string.media_up)));
				}

				try {
					switch (BrowseMode.SMB) { // Samba rows keep their full smb:// paths
					case BrowseMode.LOCAL:
						final int homeLen = currentSmbFile.getName().length();
						if (contents != null) {
							for (final SmbFile f : contents) {
								// Skip administrative shares
								if (!f.getPath().contains("$/")) {
									if (f.isDirectory()
											&& f.getName().toString()
													.charAt(0) != '.') {
										mediaObjects.add(new MediaObject(f
												.getPath().substring(homeLen),
												true, true, false,
												7));
									}

									if (f.isFile()) {
										addPlayableFile(f.getName()
												.substring(homeLen));
										if (isSubtitleFile(f.getName().substring(
												homeLen))) {
											hasSubtitle = true;
											inSubtitle = f.getName().substring(
													homeLen);
										}
									}
								}
							}
						} else {
							showToast(
									getResources().getString(
											R.string.media_nofiles), Toast.LENGTH_LONG);
						}
						break;

					case BrowseMode.SMB:
						if (contents != null) {
							for (final SmbFile f : contents) {
								if (!f.getPath().contains("$/")) {
								if (f.isDirectory()
										&& f.getName().toString().charAt(0) != '.') {
									mediaObjects.add(new MediaObject(f
											.getPath(), true, true, false,
											7));
								}

									if (f.isFile()) {
										addPlayableFile(f.getPath());
										// When several subtitle files exist, the last one in
										// sorted order is kept.
										if (isSubtitleFile(f.getPath())) {
											hasSubtitle = true;
											inSubtitle = f.getPath();
										}
									}
								}
							}
						} else {
							showToast(
									getResources().getString(
											R.string.media_nofiles), Toast.LENGTH_LONG);
						}
						break;
					}
					
						// The subtitle found is attached to every video row in the folder. For
						// example, with a.mkv, b.mkv and a.srt, both videos get a.srt.
						if (hasSubtitle) {
							for (MediaObject check : mediaObjects) {
								if (Utils.getMime(check.getLocation()).contains("video")) {
									if (Constants.isDebug) {
										Log.i(logTag, "Adding ST: "+inSubtitle);
									}
									check.setSubinfo(inSubtitle);
								}
							}
					}
				} catch (SmbException e) {
					showToast(
							getResources().getString(R.string.media_nofiles), Toast.LENGTH_LONG);
					e.printStackTrace();
				}

				pHandler.post(new Runnable() {
					@Override
					public void run() {

						gridView.setSelection(0);
						adapter.notifyDataSetChanged();
					}
				});

			}
		} catch (SmbException e) {

			// An access-denied message points the user to the authentication settings. Other
			// errors show the no-files toast.
			if (e.getMessage().contains("Denied")) {
				showToast(
						"Access Denied.  Please provide Authentication from Settings.",
						Toast.LENGTH_LONG);
			} else {
				showToast(getResources().getString(R.string.media_nofiles), Toast.LENGTH_LONG);
			}
			mediaObjects.clear();
			mediaObjects.add(new MediaObject(".", false, false, 1,
					getResources().getString(R.string.media_home)));
			adapter.notifyDataSetChanged();
			e.printStackTrace();
			Log.i(logTag, "SMBE");
		}
	}

	/**
	 * Called from browseDLNA's worker. The rows are appended to the grid's list inside a runnable
	 * posted to the UI thread, so they land after the list was cleared for this browse.
	 */
	private void populateDlnaResults(final List<MediaObject> objects) {
		pHandler.post(new Runnable() {
			@Override
			public void run() {
				gridView.setSelection(0);
				adapter.notifyDataSetChanged();
			}
		});
		
		// For small listings, attach a found subtitle to the videos
		if (objects.size()<10) {
			boolean hasSubtitle = false;
			String subtitleSrc = "";
			for (MediaObject check : objects) {
				if (check.getLocation().contains(".srt") || check.getLocation().contains(".vtt")
						|| check.getLocation().contains("ttml")) {
					if (Constants.isDebug) {
						Log.i(logTag, "Found ST: "+check.getLocation());
					}
					hasSubtitle = true;
					subtitleSrc = check.getLocation();
				}
			}
			
			if (hasSubtitle) {
				for (MediaObject check : objects) {
					if (Utils.getMime(check.getLocation()).contains("video")) {
						if (Constants.isDebug) {
							Log.i(logTag, "Adding ST: "+subtitleSrc);
						}
						check.setSubinfo(subtitleSrc);
					}
				}
			}
		}

		pHandler.post(new Runnable() {
			@Override
			public void run() {
				// hand the rows to the grid's list on the UI thread and refresh the adapter
				mediaObjects.addAll(objects);
				adapter.notifyDataSetChanged();

				gridView.setSelection(0);

				gridView.smoothScrollToPosition(0);
			}
		});
	}

	/**
	 * Each kind-6 row that is not an image and has no cover gets its trimmed, encoded title put
	 * into the decrypted template: %s takes the title and %page is removed. The resulting URL is
	 * stored on the row so parseHTMLForImage can match the reply back to it.
	 */
	final void fetchCoverImages() {
		if (Constants.isDebug) {
			Log.i(logTag, "DetectSet: " + mediaObjects.size());
		}
		// Search a cover image for playable items that have none yet
		for (int idx = 0; idx < mediaObjects.size(); idx++) {
			MediaObject vo = mediaObjects.get(idx);

			String movieTitle = vo.getLocation();

			boolean isImage = isImageFile(movieTitle);
			int type = vo.getKind();
			if (!vo.isHasCover() && type == 6 && !isImage) {
				movieTitle = vo.getReadableTitle().trim();
				String source = "";
				String encodedSearch = Utils.doEncode(movieTitle);
				try {
					// If decryption throws, source keeps its initial value and the request is made
					// with that.
					source = flipperCrypto
							.decrypt(
									cipherE,
									"DECRYPTION_KEY_PLACEHOLDER");
				} catch (Exception ignore) {
				}
				String source2 = source.replace("%s", encodedSearch);
				String searchURL = source2.replace("%page", "");
				vo.setSearch(searchURL);
				ajaxQuery.ajax(searchURL, String.class, -1,
					new AjaxCallback<String>() {
						@Override
						public void callback(String url, String html,
								AjaxStatus status) {

							try {
								parseHTMLForImage(html, url);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			}
		}
	}

	protected void parseHTMLForImage(String html, String url) throws Exception {
		if (html == null) {
			return;
		}

		String coverStream = "";

		int serEnd = html.indexOf("&imgurl=");
		int serEnd2 = html.indexOf("<img src='");
		int serEnd3 = html.indexOf("<img data-src=\"");
		int serEnd4 = html.indexOf("<img data-src='");

		// Only the &imgurl= value is used as cover
		if (serEnd >= 0) {
			coverStream = html.substring(serEnd + 8);
			serEnd = coverStream.indexOf("&");
			if (serEnd >= 0) {
				coverStream = coverStream.substring(0, serEnd);
				coverStream = Utils.doDecode(coverStream);
				if (!coverStream.startsWith("http://")) {
					coverStream = "http://" + coverStream;
				}
			}
		}
		if (serEnd2 >= 0) {
			String imageSource = html.substring(serEnd2 + 10);
			serEnd = imageSource.indexOf("'");
			if (serEnd >= 0) {
				imageSource = imageSource.substring(0, serEnd);
			}
		} else {
			if (serEnd3 >= 0) {
				String imageSource = html.substring(serEnd3 + 15);
				serEnd = imageSource.indexOf("\"");
				if (serEnd >= 0) {
					imageSource = imageSource.substring(0, serEnd);
				}
			}

			else {
				if (serEnd4 >= 0) {
					String imageSource = html.substring(serEnd4 + 15);
					serEnd = imageSource.indexOf("'");
					if (serEnd >= 0) {
						imageSource = imageSource.substring(0, serEnd);
					}
				}
			}
		}

		// The first row whose stored search value is the callback's url gets the cover and its
		// flag, so getView loads it on the next refresh.
		if (coverStream != "") {
			for (MediaObject vob : mediaObjects) {
				if (vob.getSearch() == url) {
					vob.setHasCover(true);
					vob.setCoverLocation(coverStream);
					break;
				}
			}
		}
		// The grid refreshes even when no cover was found.
		adapter.notifyDataSetChanged();
	}

}
