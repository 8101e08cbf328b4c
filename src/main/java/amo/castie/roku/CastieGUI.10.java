package amo.castie.roku;

import amo.utils.Utils;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.androidquery.AQuery;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManagerListener;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CastieGUI extends AppCompatActivity
		implements MediaFragment.OnPathChangedListener,
		PlaylistResultFragment.OnChangedListener,
		AdapterView.OnItemClickListener, DiscoveryManagerListener {
	FAHelper faHelper;
	IabHelper iabHelper;

	// Debug tag, used to log information
	public static String TAG = "CastieGUI";
	public static String curTitle, curDesc, curMime, curShareUrl, curImageUrl;
	public static MediaInfo lastMI;
	public static String lastPathURI = "";
	public static String lastPlay = "";
	public static boolean isTorrentStream;
	public static String curRating = "", curRuntime = "", infoPlayUrl = "";
	TransparentPanel transparentPanel;
	private TextView infoTitle;
	private TextView descLabel;
	private ImageView imageViewH;
	private Animation animation;
	protected AQuery aq2;

	public ConnectableDevice mDevice;

	public Button stop;

	public TextView txtCur, txtMax;

	public boolean isHLS = false;
	private boolean stateFlag = false;
	private String subtitleLang = "";
	public String lastPopup = "";
	int retryCount = 0;
	public int tpips = 0;
	CapabilityFilter capabilityFilter = new CapabilityFilter("MediaPlayer.Play.Video", "MediaControl.Any",
			"VolumeControl.UpDown");
	public String curAWUrl = "";
	public String curDevice = "";
	public String lastToast = "";
	public String ytTitle = "";
	public long curTime = 0;
	public long curDur = 0;
	public long curDurM = 0;
	public long curPos = 0;
	public long curPosM = 0;
	public int ccErrC = 0;
	public boolean isImage = false;
	public boolean ccSelected = false;
	public boolean upgradeCancel = false;
	public boolean repeatAll = false;
	public boolean isStream = true;
	public boolean infoPlay = false;
	Handler handler2 = new Handler();
	private int stateCounter = 0;
	public boolean isDebug = false;
	public boolean seekTrack = false;

	/**
	 * Resets per-item playback state, then builds and sends the media after a 1500 ms delay on
	 * handler2. Empty or null uri only logs; a uri not starting with "http" shows the playback
	 * error toast and hides the controls without contacting the device.
	 */
	public void playContent(String uri, ConnectableDevice display, final String title, final String desc, final String imageUrl,
							final String subUrl) {
		ccErrC = 0;
		if (uri == null || uri.equals("")) {
			if (isDebug)
				Log.i(TAG, "Sending to play: null?");
		} else {

			if (isDebug)
				Log.i(TAG, "Sending to play: " + uri);

			if (!uri.startsWith("http")) {
				if (isDebug)
					Log.i(TAG, uri);
				lastToast = "";
				showToast(getResources().getString(R.string.stPBED), 1);
				showPlaybackControls(false);
				dialogShow(false);

			} else {
				dialogShow(true);
				try {
					// Stops whatever is already playing before the new item is queued; any
					// failure, including a null mDevice, is only printed so the reset below still
					// runs.
					mDevice.getMediaControl().stop(null);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				txtCur.setText("00:00:00");
				txtMax.setText("00:00:00");
				seekTrack = false;
				retryCount = 0;
				curPos = 0;
				curPosM = 0;
				curDur = 0;
				curDurM = 0;
				curTime = 0;
				tpips = 0;
				curRating = "";
				curRuntime = "";
				upgradeCancel = false;
				lastToast = "";
				isImage = false;
				isHLS = false;
				lastPathURI = uri;
				lastPopup = "";
				final String song = uri;
				// The delayed runnable reads mDevice, subtitleLang and repeatAll when it runs, not
				// when it is posted, so changes made during the 1500 ms wait apply to this item.
				handler2.postDelayed(new Runnable() {
					public void run() {
						Utils.getDLNAFlags(song);
						String lowerUri = Utils.doDecode(song.toLowerCase());
						String uriStr = Utils.doDecode(song);
						String mimeType = Utils.getMime(lowerUri);
						String curExt = Utils.getMimeExt(lowerUri);
						// On a device whose model name is exactly "Xbox 360", mkv and m3u8 content
						// is refused with a help popup instead of being sent.
						if (mDevice != null && mDevice.getModelName() != null && mDevice.getModelName().equals("Xbox 360")
								&& (mimeType.contains("mkv") || curExt.contains("m3u8"))) {
							dialogShow(false);
							String menuMessage = "";
							try {
								menuMessage = getResources().getString(R.string.help_video);
								// Fills the help text: %s becomes the model name and %z the mime
								// type without "video/", with "application/x-mpegURL" shown as
								// "m3u8".
								menuMessage = menuMessage.replace("%s", mDevice.getModelName())
										.replace("%z", mimeType.replace("video/", "")
												.replace("application/x-mpegURL", "m3u8"));
							} catch (Exception ignored) {

							}
							showPopup("Playback Error", menuMessage, "pbError");
							return;
						}
						String titleStr = Utils.getFileNameFromUri(uriStr);
						// A non-empty caller title wins over the file name taken from the decoded
						// uri.
						if (!title.equals(""))
							titleStr = title;
						final MediaInfo.Builder mediaB;
						if (subUrl != null && !subUrl.equals("")) {
							mediaB = new MediaInfo.Builder(song, mimeType);
							mediaB.setTitle(titleStr);
							mediaB.setDescription(desc);
							mediaB.setIcon(imageUrl);
							mediaB.setArtUrl(imageUrl);
							mediaB.setDeviceID(mDevice.getId());
							
							if (subUrl.startsWith("http")) {
								SubtitleInfo.Builder subBuilder = new SubtitleInfo.Builder(subUrl);
								// subtitleLang starts as "", so unless it is set elsewhere the
								// language comes from an empty Locale.
								subBuilder.setLanguage(new Locale(subtitleLang).getISO3Language());
								subBuilder.setLabel(title);
								// The subtitle mime type is picked from the first extension found
								// in the lowercased url, checked in the order vtt, srt, ttml, then
								// text/plain.
								if (subUrl.toLowerCase().contains(".vtt"))
									subBuilder.setMimeType("text/vtt");
								else if (subUrl.toLowerCase().contains(".srt"))
									subBuilder.setMimeType("text/srt");
								else if (subUrl.toLowerCase().contains(".ttml"))
									subBuilder.setMimeType("text/ttml");
								else
									subBuilder.setMimeType("text/plain");

								mediaB.setSubtitleInfo(subBuilder.build());
								lastToast = "";
								showToast(getResources().getString(R.string.stSUB), 0);
							}
						} else {
							mediaB = new MediaInfo.Builder(song, mimeType);
							mediaB.setTitle(titleStr);
							mediaB.setDescription(desc);
							mediaB.setIcon(imageUrl);
							mediaB.setArtUrl(imageUrl);
							mediaB.setDeviceID(mDevice.getId());
						}

						final MediaInfo yourMedia = mediaB.build();
						lastMI = yourMedia;

						// Classification runs in order and later checks override earlier ones: an
						// image extension or image/ mime marks an image, video/ or audio/ turns it
						// back into a stream, and x-mpeg also sets isHLS.
						String testUrl = song.toLowerCase();
						if (testUrl.contains(".png") || testUrl.contains(".gif") || testUrl.contains(".jpg")
								|| testUrl.contains(".bmp") || testUrl.contains(".jpeg")
								|| mimeType.contains("image/")) {
							curAWUrl = "";
							isStream = false;
							isImage = true;
						}
						if (mimeType.contains("video/") || mimeType.contains("audio/")) {
							isStream = true;
							isImage = false;
						}
						if (mimeType.contains("x-mpeg")) {
							isStream = true;
							isImage = false;
							isHLS = true;
							if (isDebug)
								Log.i(TAG, "HLS imcoming..." + yourMedia.getUrl());
						}
						try {
							if (isDebug)
								Log.i(TAG, "mime: " + mimeType);
							// Images go through displayImage; everything else goes through
							// playMedia, with repeatAll passed as the loop flag.
							if (isImage) {
								mDevice.getMediaPlayer().displayImage(yourMedia, launchL);
							} else {
								mDevice.getMediaPlayer().playMedia(yourMedia, repeatAll, launchL);
							}
							setPlayback();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

				}, 1500);

			}
		}
	}

	@Override
	public void OnPlaybackURI(final String url, final String title, final String desc, final String imageUrl,
							  final String subUrl) {
		final String mTitle = title == null ? "" : title;
		final String mDesc = desc == null ? "" : desc;
		final String mImage = imageUrl == null ? "" : imageUrl;
		final String mSub = subUrl == null ? "" : subUrl;
		curAWUrl = mImage;
		CastieGUI.curImageUrl = mImage;
		curTitle = mTitle;
		curMime = Utils.getMime(url);
		curDesc = mDesc;
		curShareUrl = url;
		infoPlayUrl = url;
		try {
			lastPlay = mDevice.getFriendlyName();
		} catch (Exception ign) {
		}
		;
		storeMeta();
		// curDevice may carry the title_section1 string plus a space as a prefix; it is removed
		// before the lookup.
		findDeviceBy(curDevice.replace(getResources().getString(R.string.title_section1) + " ", ""), 0);
		if (mDevice == null) {
			showPleaseSelect(null);
			return;
		}
		if (url.contains("stream.smb")) {
			if (isDebug)
				Log.i(TAG, url);
			if (faHelper != null) faHelper.trackPageView("/PlaybackSMB");
			isTorrentStream = false;
			// SMB stream urls get the Wi-Fi pin appended as a query parameter.
			playContent(url + "?pin=" + Utils.getWifiPIN(), mDevice, mTitle, mDesc, mImage, mSub);

		} else if (url.contains("castie.m3u8")) {

			if (faHelper != null) faHelper.trackPageView("/PlayAll");
			playContent("http://" + Utils.getLocalIpAddress() + ":" + Integer.toString(Utils.getLANPort())
					+ "/castie.m3u8?pin=" + Utils.getWifiPIN(), mDevice, mTitle, mDesc, mImage, mSub);

		} else {
			if (faHelper != null) faHelper.trackPageView("/Playback");
			if (url.startsWith("http")) {
				isTorrentStream = false;
				playContent(url, mDevice, mTitle, mDesc, mImage, mSub);
			} else
				playContent("http://" + Utils.getLocalIpAddress() + ":" + Integer.toString(Utils.getLANPort())
						+ Utils.doEncodeUnwise(url) + "?pin=" + Utils.getWifiPIN(), mDevice, mTitle, mDesc, mImage, mSub);
		}
	}

	@Override
	public void OnPlaybackURI(final String url, final String title, final String imageUrl) {
		final String mTitle = title == null ? "" : title;
		final String mImage = imageUrl == null ? "" : imageUrl;
		this.curAWUrl = mImage;
		CastieGUI.curImageUrl = mImage;
		curTitle = mTitle;
		curMime = Utils.getMime(url);
		curDesc = "";
		curShareUrl = url;
		infoPlayUrl = url;
		// ccSelected is cleared when no device matches curDevice, so the select prompt appears
		// only when there is neither a device nor a selection.
		if (findDeviceBy(curDevice, 0) == null)
			ccSelected = false;
		if (mDevice == null && !ccSelected) {
			showPleaseSelect(null);
			return;
		}
		if (url.contains("stream.smb")) {
			if (isDebug)
				Log.i(TAG, url);
			if (faHelper != null) faHelper.trackPageView("/PlaybackSMB");

		} else if (url.contains("castie.m3u8")) {
			if (faHelper != null) faHelper.trackPageView("/PlayAll");
		} else if (faHelper != null) faHelper.trackPageView("/Playback");
	}

	@Override
	public void OnBackupURI(String uri) {
		if (faHelper != null) faHelper.trackPageView("/Archiving");
		final CastieGUI b = this;
		final String uriStr = uri;
		Util.runInBackground(new Runnable() {
			@Override
			public void run() {
				Utils.AddToArchiveQueue("", uriStr, b);
			}
		}, true);
	}

	/**
	 * Builds a layout animation in which each child slides down from one full height above its
	 * place over 800 ms. Each child starts at 0.25 of that duration after the previous one.
	 */
	public void setLayoutAnim_slidedown(ViewGroup panel, Context ctx) {
		AnimationSet set = new AnimationSet(true);
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(800);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {

			}

		});
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.25f);
		panel.setLayoutAnimation(controller);

	}

	@Override
	public void showMoreInfo(String title, String desc, String image, String url) {
		Log.i(TAG, "SMI: " + title + " " + desc);

		// infoPlay stays set only while the panel shows the item that is currently playing.
		if (!url.equals(infoPlayUrl))
			infoPlay = false;
		String keepUrl = url;
		if (desc == null) {
			desc = "";
		}
		if (title == null) {
			title = "";
		}
		// Dots in file-style titles become spaces, for example "Some.Movie.2010" becomes "Some
		// Movie 2010".
		if (title != null && !title.equals(""))
			title = title.replace(".", " ");
		String curExt = "";

		try {
			if (url != null && !url.equals("")) {
				curExt = Utils.getMime(url);
				if (isDebug)
					Log.i(TAG, "SMI: " + curExt);
			}
			ImageView ratingIV = (ImageView) findViewById(R.id.rating_iv);
			ratingIV.setVisibility(View.GONE);
			TextView runtimeLbl = (TextView) findViewById(R.id.runtimeLbl);
			TextView runtimeTxt = (TextView) findViewById(R.id.runtime);
			runtimeLbl.setVisibility(View.GONE);
			runtimeTxt.setVisibility(View.GONE);

			transparentPanel.setVisibility(View.VISIBLE);
			transparentPanel.startAnimation(animation);
			infoTitle.setText(title);
			descLabel.setText(desc);
			ViewGroup.LayoutParams params = imageViewH.getLayoutParams();

			float density = this.getResources().getDisplayMetrics().density;
			// Convert the dps to pixels, based on density scale
			int hMax = (int) (density * 192 + 0.5f);
			int wMax = (int) (density * 128 + 0.5f);
			// Video and image artwork uses a 128x192 dp portrait frame; other content uses a 128
			// dp square.
			if (curExt.contains("video/") || curExt.contains("image/")) {
				params.width = wMax;
				params.height = hMax;
				imageViewH.setLayoutParams(params);

				aq2.id(R.id.imgInfo).progress(R.id.pbar).image(image, true, true, 128,
						R.drawable.placeholder_result, null, -2,
						0.0f);
			} else {
				params.width = wMax;
				params.height = wMax;
				imageViewH.setLayoutParams(params);
				aq2.id(R.id.imgInfo).progress(R.id.pbar).image(image, true, true, 128,
						R.drawable.placeholder_result, null, -2,
						0.0f);
			}
			if (ytTitle.equals(title)) {
				curShareUrl = keepUrl;
				// yt!
			} else {
				curShareUrl = keepUrl;
			}
		} catch (Exception ignored) {
		}
		title = Utils.stripTitle(title);
		Log.i(TAG, "SMI: " + title);
		// These exact description values are dropped so the IMDb search below can run.
		if (desc.equals("DiVX") || desc.equals("EVO") || desc.equals("ERTG")) {
			desc = "";
		}
		try {
			// The first four-digit run is removed from the title before the search, for example
			// "Some Movie 2010" becomes "Some Movie".
			Pattern r = Pattern.compile("(\\d{4})");
			if (curExt.contains("video/")) {
				if (desc.startsWith("http") || desc.equals("")) {
					Matcher m = r.matcher(title);
					if (m.find()) {
						String toRem = m.group(1);
						title = title.replace(toRem, "").trim();
					}
					workIMDB("https://www.imdb.com/search/title?title=%sq"
							.replace("%sq", URLEncoder.encode(title, "UTF-8")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The rating and runtime alert appears only when both values are known and the panel shows
		// the playing item.
		if (!curRating.equals("") && !curRuntime.equals("") && infoPlay)
			showAlert(curRating, curRuntime.trim());

	}
}
