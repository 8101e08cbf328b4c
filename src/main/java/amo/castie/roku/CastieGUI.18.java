package amo.castie.roku;
import amo.utils.Utils;
import amo.utils.subtitles.AsyncSubtitles;
import amo.utils.subtitles.ORequest;
import amo.utils.subtitles.OSubtitle;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.config.ServiceDescription;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.http.cookie.Cookie;
import org.apache.http.util.ByteArrayBuffer;

public class CastieGUI extends AppCompatActivity implements
		MediaFragment.OnPathChangedListener,
		PlaylistResultFragment.OnChangedListener,
		android.widget.AdapterView.OnItemClickListener,
		DiscoveryManagerListener {
	public static String TAG = "CastieGUI";
	public static String rokuIP = "";
	public static String rokuPO = "";
	public static String versionName;
	public static boolean isPaid = false;
	public static String searchE = "";
	public static String regionCode;
	public static String regionLang;
	public static boolean isRokuInstalled = false;
	public static boolean isCastieUWP = false;
	public static boolean rokuInstall = false;
	public static boolean castieInstall = false;
	public static Boolean mayDL = Boolean.FALSE;
	public static boolean clearWVCache = false;
	public int cDownloads = 0;
	private String subtitleLang = "";
	public String webHome = "";
	public ProgressDialog dialog;
	FAHelper faHelper;
	public ConnectableDevice mDevice;
	CapabilityFilter capabilityFilter = new CapabilityFilter("MediaPlayer.Play.Video", "MediaControl.Any", "VolumeControl.UpDown");
	public String lastToast = "";
	private int counter = 0;
	public boolean isDebug = false;
	public static int lastSTS = 0;
	public static String torrentSel = "";

	public void doSubtitleSearch(MediaObject mo) {
		try {
			showDialog("Searching for Subtitles, please wait...");

			AsyncSubtitles asyncSubtitles = new AsyncSubtitles(this,
					new AsyncSubtitles.SubtitlesInterface() {
						@Override
						public void onSubtitlesListFound(List<OSubtitle> subtitleList) {
							cancelDialog();
							// This logs size() before the null check below, so a null list throws
							// here.
							if (isDebug) Log.i(TAG, "OSF: " + subtitleList.size());
							// Stop at the first SRT subtitle
							OSubtitle subF = null;
							if (subtitleList != null) {
								for (OSubtitle subTitle : subtitleList) {
									subF = subTitle;
									if (isDebug)
										Log.i(TAG, "SFN: " + subTitle.getSubFileName() + " - " + subTitle.getSubLanguageID()
												+ " " + subTitle.getISO639() + " STF: " + subTitle.getSubFormat() +
												" STL: " + subTitle.getSubDownloadLink());
									// subF ends as the first "srt" entry, or the last entry if
									// none is SRT; it only serves as a non-empty check, and the
									// dialog below lists up to the first 10 results in their given
									// order.
									if (subTitle.getSubFormat().equals("srt"))
										break;
								}
							}
							if (subF != null) {

								final List<OSubtitle> subTitles = new ArrayList<OSubtitle>();
								final List<String> subNames = new ArrayList<String>();
								int idx = 0;
								for (OSubtitle subTitle : subtitleList) {
									if (idx >= 10) break;
									subTitles.add(subTitle);
									subNames.add(subTitle.getMovieName() + " - " + subTitle.getLanguageName());
									idx++;
								}

								final CharSequence[] items = subNames.toArray(new CharSequence[subNames.size()]);

								// Reset so each dialog opens with the first item checked; OK uses
								// whatever index was last tapped.
								lastSTS = 0;
								AlertDialog.Builder builder;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									builder = new AlertDialog.Builder(CastieGUI.this, android.R.style.Theme_Material_Dialog_Alert);
								} else {
									builder = new AlertDialog.Builder(CastieGUI.this);
								}

								builder.setIcon(R.drawable.castie_96);
								builder.setTitle("Select a Subtitle?");
								builder.setSingleChoiceItems(items, lastSTS, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int newVal) {
										if (isDebug)
											Log.i(TAG, "OSS: " + subTitles.get(newVal).getSubFileName());
										lastSTS = newVal;
									}
								});
								builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										if (isDebug)
											Log.i(TAG, "OSS: " + subTitles.get(lastSTS).getSubFileName());
										downloadAndCheckSRT(subTitles.get(lastSTS).getSubFileName(), subTitles.get(lastSTS), mo);
									}
								});
								builder.setNegativeButton(getResources().getString(R.string.stCANCEL), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										return;
									}
								});
								AlertDialog alert = builder.create();
								alert.show();
								return;
							}
						}

						@Override
						public void onSubtitleDownload(boolean downloaded) {
						}

						@Override
						public void onOSError(int erCode) {
							if (isDebug) Log.i(TAG, "OSTError: " + String.valueOf(erCode));
							cancelDialog();
							if (erCode == -1) {
								lastToast = "";
								showToast(getResources().getString(R.string.stNRF), Toast.LENGTH_SHORT);
							}
						}
					});

			String movieTitle = mo.getTitle();
			String mTitle = movieTitle.toLowerCase();
			// Titles containing these words are treated as page titles, so the last path segment
			// of the location, without any query, is tried instead and kept only if stripping
			// leaves at least 10 characters.
			if (mTitle.contains("free") || mTitle.contains("watch") || mTitle.contains("online")) {
				if ((mo.getLocation() != null) && (mo.getLocation().contains("."))) {
					int pEX = mo.getLocation().lastIndexOf("/");
					if (pEX > 0) {
						String movieLocation = mo.getLocation().substring(pEX + 1);
						pEX = movieLocation.indexOf("?");
						if (pEX > 0) {
							movieLocation = movieLocation.substring(0, pEX);
							String nt = Utils.stripTitle(movieLocation);
							if (nt.length() >= 10) {
								movieTitle = nt;
							}
							if (isDebug) Log.i(TAG, "Using instead: " + nt);
						} else {
							String nt = Utils.stripTitle(movieLocation);
							if (nt.length() >= 10) {
								movieTitle = nt;
							}
							if (isDebug) Log.i(TAG, "Using instead: " + nt);
						}
					}
				}
			}

			// Turns "S02E05" into " season 02 episode 05" appended to the title. Matching runs on
			// the upper-cased title but replace() runs on movieTitle, so a lower-case "s02e05"
			// stays in place.
			String pattern = "S(\\d*)E(\\d*)";
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(movieTitle.toUpperCase());
			while (m.find()) {
				String SE = "S" + String.valueOf(m.group(1)) + "E" + String.valueOf(m.group(2));
				movieTitle = movieTitle.replace(SE, "") + " season " + m.group(1) + " episode " + m.group(2);
			}

			// subtitleLang is turned into its three-letter ISO 639-2 code for the search;
			// getISO3Language() throws if no such code exists, which the outer catch swallows.
			Locale mLocale = new Locale(subtitleLang);
			String threeLetterCode = mLocale.getISO3Language();
			String[] tmpLang = new String[]{threeLetterCode};
			asyncSubtitles.setLanguagesArray(tmpLang);

			if (isDebug) Log.i(TAG, "Searching..." + subtitleLang + ":" + threeLetterCode +
					" - " + movieTitle);

			asyncSubtitles.setNeededParamsToSearch(new ORequest("", movieTitle, "", new String[]{threeLetterCode}));
			asyncSubtitles.getPossibleSubtitle();

			// get path
			String path = Environment.getExternalStorageDirectory() + "/Castie";

			// folder
			File dir = new File(path);

			String path2 = Environment.getExternalStorageDirectory() + "/Castie/Subtitles";

			// folder
			File dir2 = new File(path2);

			// The parent folder must exist before mkdir() on Subtitles, since mkdir() creates only
			// one level.
			if (!dir.exists()) {
				dir.mkdir();
			}
			if (!dir2.exists()) {
				dir2.mkdir();
				if (isDebug) Log.i(TAG, "Created: " + path2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void checkRokuInstall(final String ip) {
		AsyncTask<Object, Void, String> ParseResult = new AsyncTask<Object, Void, String>() {

			@Override
			protected String doInBackground(Object... params) {
				// rokuInstall stays true while the check runs and after a failed check, and is
				// cleared only once the app is found.
				rokuInstall = true;
				isRokuInstalled = false;

				try {
					String port;
					ServiceDescription serviceDescription = mDevice.getServiceDescription();
					if (serviceDescription != null) {
						// Uses the port the device was discovered on, falling back to 8060 when
						// there is no service description.
						port = ":" + serviceDescription.getPort();
					} else {
						port = ":8060";
					}
					HttpConnection connection = HttpConnection
							.newInstance(URI.create("http://" + ip + port + "/query/apps"));
					connection.setMethod(HttpConnection.Method.GET);
					connection.execute();

					int statusCode = connection.getResponseCode();
					String responseStringBuilder = connection.getResponseString();
					// Only a 200 response is checked for "Castie"; any other status counts as
					// installed, while an exception leaves it uninstalled and shows the install
					// popup.
					if (statusCode == 200) {
						if (responseStringBuilder.contains("Castie")) {
							isRokuInstalled = true;
						}
					} else {
						isRokuInstalled = true;
					}
				} catch (Exception ignored) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(String aVoid) {
				if (!isRokuInstalled) {
					showPopup(getResources().getString(R.string.pbCFR), getResources().getString(R.string.pbCFRD), "roku");
				} else {
					rokuInstall = false;
				}
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			ParseResult.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			ParseResult.execute();
	}

	public void checkCastieUWPInstall(final String ip) {

		final AsyncTask<Object, Void, String> ParseResult = new AsyncTask<Object, Void, String>() {

			@Override
			protected String doInBackground(Object... params) {
				castieInstall = true;
				isCastieUWP = false;
				try {

					String csLocalIP = "&ip=" + Utils.getLocalIpAddress();
					String csLocalPort = "&ipp=" + Integer.toString(Utils.getLANPort());
					HttpConnection connection = HttpConnection
							.newInstance(URI.create("http://" + ip + ":26145/castie?castie_request=alive" + csLocalIP + csLocalPort));
					connection.setMethod(HttpConnection.Method.GET);
					connection.execute();

					int statusCode = connection.getResponseCode();
					String responseStringBuilder = connection.getResponseString();
					// Same rule as the Roku check: a non-200 reply counts as present, and only a
					// 200 reply without "Castie" or an exception shows the popup.
					if (statusCode == 200) {
						if (responseStringBuilder.contains("Castie")) {
							isCastieUWP = true;
						}
					} else {
						isCastieUWP = true;
					}
				} catch (Exception ignored) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(String aVoid) {
				if (!isCastieUWP) {
					showPopup(getResources().getString(R.string.pbCFW), getResources().getString(R.string.pbCFWD), "xboxinstall");
				} else {
					castieInstall = false;
				}
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			ParseResult.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			ParseResult.execute();
	}

	public void downloadAndCheckSRT(final String fileName, final OSubtitle sub, final MediaObject mo) {

		showDialog("Downloading: " + sub.getSubFileName());

		Runnable r = new Runnable() {
			public void run() {
				try {
					String subURL = sub.getSubDownloadLink();
					// The listed link points at a ".gz" file; swapping the extension to match the
					// file name asks for the uncompressed form instead.
					if (fileName.toLowerCase().endsWith(".srt")) {
						subURL = subURL.replace(".gz", ".srt");
					} else if (fileName.toLowerCase().endsWith(".vtt")) {
						subURL = subURL.replace(".gz", ".vtt");
					} else if (fileName.toLowerCase().endsWith(".ttml")) {
						subURL = subURL.replace(".gz", ".ttml");
					}

					String sCompOutput = "";
					URL url = new URL(subURL);
					URLConnection conn = url.openConnection();
					final String user_agent = "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0";
					conn.setRequestProperty("User-Agent", user_agent);

					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);

					if (isDebug) Log.i(TAG, "OSDL Connecting... ");
					conn.connect();

					int response = ((HttpURLConnection) conn).getResponseCode();
					if (isDebug) Log.i(TAG, "OSDLRC: " + String.valueOf(response));
					if (response == 200) {
						// Download the file
						InputStream is = conn.getInputStream();
						BufferedInputStream bis = new BufferedInputStream(is);
						ByteArrayBuffer baf = new ByteArrayBuffer(8192);
						int current;
						while ((current = bis.read()) != -1) {
							baf.append((byte) current);
						}
						sCompOutput = new String(baf.toByteArray(), "UTF-8");

						// attempt to update SRT -> VTT
						// Pattern to match both srt and vtt and swap
						Pattern pF = Pattern.compile("(\\d\\d:\\d\\d:\\d\\d(?:[,.]\\d\\d\\d)?) --> (\\d\\d:\\d\\d:\\d\\d(?:[,.]\\d\\d\\d)?)");

						BufferedReader reader = new BufferedReader(new StringReader(sCompOutput));

						StringBuilder sb = new StringBuilder();
						String lineSeparator = System.getProperty("line.separator");
						// The WEBVTT header and a blank line must come first for the output to be
						// read as WebVTT.
						sb.append("WEBVTT" + lineSeparator + lineSeparator);

						// The VTT name only swaps ".srt"; a name without that suffix gives the
						// same name as the raw file, so the second write below overwrites the
						// first.
						final String newSubName = sub.getSubFileName().replace(".srt", ".vtt");
						String string;
						while ((string = reader.readLine()) != null) {
							try {
								Matcher matcher = pF.matcher(string);
								if (matcher.matches()) {
									String oText = string;
									try {
										String newTime = String.valueOf(matcher.group(1)).replace(",", ".") +
												" --> " + String.valueOf(matcher.group(2)).replace(",", ".");
										sb.append(newTime + lineSeparator);
									} catch (Exception e) {
										// Just in case
										sb.append(oText + lineSeparator);
									}
								} else {
									sb.append(string + lineSeparator);
								}
							} catch (Exception e) {
								sb.append(string + lineSeparator);
							}
						}

						String newSubPath = Environment.getExternalStorageDirectory() + "/Castie/Subtitles/";
						// SRT First
						boolean srtFail = false;
						boolean vttFail = false;
						try {
							File f1 = fileInFolder(new File(newSubPath), sub.getSubFileName());
							FileOutputStream fos = new FileOutputStream(f1);
							fos.write(sCompOutput.getBytes());
							fos.close();
						} catch (Exception e) {
							// Both flags are set either way; a message containing "denied" is the
							// permission case that leads to checkPermissions() below. getMessage()
							// may be null, which throws out to the outer catch.
							if (e.getMessage().toLowerCase().contains("denied"))
								vttFail = true;
							srtFail = true;
						}
						// VTT next
						try {
							File f2 = fileInFolder(new File(newSubPath), newSubName);
							FileOutputStream fos = new FileOutputStream(f2);
							fos.write(sb.toString().getBytes());
							fos.close();
						} catch (Exception e) {
							if (e.getMessage().toLowerCase().contains("denied"))
								vttFail = true;
							srtFail = true;
						}

						if (srtFail || vttFail) {
							cancelDialog();
							lastToast = "";
							showToast(getResources().getString(R.string.stSERR), Toast.LENGTH_LONG);
							checkPermissions();
							return;
						}

						if (isDebug) Log.i(TAG, "Created SRT & VTT: " + newSubName);

						cancelDialog();

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									String aURL;
									// SRT is preferred when the device takes both; with neither,
									// an empty subtitle URL is passed and playback starts without
									// subtitles.
									if (mDevice.hasCapability("MediaPlayer.Subtitle.SRT")) {
										aURL = "http://" + Utils.getLocalIpAddress() + ":" + Integer.toString(Utils.getLANPort()) + "/Castie/Subtitles/" + sub.getSubFileName() +
												"?pin=" + Utils.getWifiPIN();
									} else if (mDevice.hasCapability("MediaPlayer.Subtitle.WebVTT")) {
										aURL = "http://" + Utils.getLocalIpAddress() + ":" + Integer.toString(Utils.getLANPort()) + "/Castie/Subtitles/" + sub.getSubFileName().replace(".srt", ".vtt") +
												"?pin=" + Utils.getWifiPIN();
									} else {
										aURL = "";
									}

									OnPlaybackURI(mo.getLocation(), mo.getTitle(), mo.getDesc(), mo.isCoverLocation(), aURL);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} else {
						cancelDialog();
						lastToast = "";
						showToast("Error downloading file.\nError #: " + String.valueOf(response), Toast.LENGTH_LONG);
					}
				} catch (Exception error) {
					error.printStackTrace();
					showToast("Error downloading file.\nError: " + error.getMessage(), Toast.LENGTH_LONG);
					cancelDialog();
				}
			}
		};
		// run() is called directly, so all of this runs on the calling thread, not a new one; the
		// UI work is posted through runOnUiThread.
		r.run();
	}

	/**
	 * Resolves name under base and rejects it unless its canonical path stays inside base, so a
	 * subtitle file name with "../" or an absolute path cannot write outside the folder. The
	 * trailing separator keeps a sibling like "Subtitles2" from passing the prefix check.
	 */
	private static File fileInFolder(File base, String name) throws IOException {
		File f = new File(base, name);
		String basePath = base.getCanonicalPath() + File.separator;
		if (!f.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid subtitle file name: " + name);
		}
		return f;
	}

	public void showDialog(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The activity may be finishing by the time this posts; showing a dialog then
				// would throw.
				try {
					if (isFinishing())
						return;

					dialog = new ProgressDialog(CastieGUI.this);
					dialog.setMessage(message);
					dialog.setIndeterminate(true);
					dialog.setCancelable(false);
					// Change the indeterminate progress bar color
					ProgressBar progressBar = new ProgressBar(CastieGUI.this, null, android.R.attr.progressBarStyle);
					progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(CastieGUI.this, R.color.holocyan2), android.graphics.PorterDuff.Mode.MULTIPLY);
					dialog.setIndeterminateDrawable(progressBar.getIndeterminateDrawable());
					// show it
					dialog.show();
				} catch (Exception ignored) {
				}
			}
		});
	}

	public void updateDialog(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (dialog != null) {
						dialog.setMessage(message);
					}
				} catch (Exception ignored) {
				}
			}
		});
	}

	public void cancelDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (dialog != null) {
						dialog.dismiss();
					}
				} catch (Exception ignored) {
				}
			}
		});
	}

	/**
	 * Builds the query string for the web home page; paid builds drop the "f-" prefix from the
	 * version and send "t=p" rather than "t=f-a".
	 */
	public String generateCQS() {
		String dType = getDeviceType();

		String rokuIPS = "";
		if (dType.equals("roku")) {
			rokuIPS = "&rr=" + rokuIP;
		}
		if (isPaid) {
			return "?e=" + Constants.castieVer.replace("f-", "") + "&v=" + versionName + "&r=" + regionCode +
					"&l=" + regionLang + "&t=p&s=" + searchE + "&dt=" + dType + rokuIPS;
		} else {
			return "?e=" + Constants.castieVer + "&v=" + versionName + "&r=" + regionCode +
					"&l=" + regionLang + "&t=f-a&s=" + searchE + "&dt=" + dType + rokuIPS;
		}
	}

	/**
	 * Takes the ID of the last service whose ID does not contain "dial", lower-cased; returns the
	 * string "null" when there is no device or no such service.
	 */
	public String getDeviceType() {
		String dType = "null";
		if (mDevice != null) {
			try {
				for (DeviceService mds : mDevice.getServices()) {
					if (mds.getServiceDescription() != null) {
						if (mds.getServiceDescription().getServiceID() != null) {
							if (!mds.getServiceDescription().getServiceID().toLowerCase().contains("dial")) {
								dType = mds.getServiceDescription().getServiceID().toLowerCase();
							}
						}
					}
				}
			} catch (Exception ignored) {
			}
		}
		return dType;
	}

	/**
	 * A stored default home URL is always rebuilt so its query reflects the current device and
	 * settings; any other saved URL is returned as is.
	 */
	public String getWebHome() {
		if (webHome.startsWith("http://media-portal.example/castie/main.html")) {
			return "http://media-portal.example/castie/main.html" + generateCQS();
		}
		if (webHome == null || webHome.equals(""))
			webHome = "http://media-portal.example/castie/main.html" + generateCQS();
		return webHome;
	}

	public static void setClearWVCache(boolean value) {
		clearWVCache = value;
	}

	public static String getRokuIPP() {
		return rokuIP + ":" + rokuPO;
	}

	List<Cookie> cookies;
	private boolean pendingFlag = false;

	public void handleTorrent(String magnetLoc) {

		if (!checkPermissions()) {
			return;
		}

		torrentSel = magnetLoc;
		String tTitle;
		if (magnetLoc.contains("&dn=")) {
			tTitle = Utils.getMagnetTitle(magnetLoc);
		} else {
			tTitle = Utils.getTorrentTitle(magnetLoc);
		}

		// For free users with downloads allowed, the count is refreshed; a count of 0 turns
		// further downloads off and returns without any popup.
		if (!isPaid && mayDL) {
			int bcd = cDownloads;
			cDownloads = Utils.curDownloads(true, true, false, false);
			if (isDebug) Log.i(TAG, "HT: " + bcd + ":" + cDownloads);
			if (cDownloads == 0) {
				mayDL = Boolean.FALSE;
				return;
			}
		}

		if (!mayDL) {
			showPopup(getResources().getString(R.string.pbTorrents), getResources().getString(R.string.pbTorDL), "upgrade");
		} else {
			showPopup(getResources().getString(R.string.pbTorrents), tTitle + getResources().getString(R.string.pbTorOpt), "torrent");
		}
	}

	public void flushCookies() {
		Util.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					// flush() exists only from Lollipop on, so older versions skip it.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						CookieManager.getInstance().flush();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, true);
	}
}
