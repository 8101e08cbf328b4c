package amo.castie.roku;

import amo.castie.torrents.CastieTorrentFS;
import amo.utils.Utils;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.amazon.whisperplay.install.RemoteInstallService;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.config.ServiceDescription;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.http.cookie.Cookie;

public class CastieGUI extends AppCompatActivity
		implements MediaFragment.OnPathChangedListener,
		PlaylistResultFragment.OnChangedListener,
		AdapterView.OnItemClickListener,

		DiscoveryManagerListener {
	private static boolean busy = false;

	public static String TAG = "CastieGUI";


	public static String rokuIP = "";

	public static Boolean mayDL = false;
	public static String viewFile = "";
	public static String viewTitle = "";
	public static String torrentSel = "";
	public static boolean rokuInstall = false;

	public static boolean isPaid = false;
	private FAHelper faHelper;
	public ConnectableDevice mDevice;
	public int cDownloads = 0;
	public String lastPopup = "";

	private IabHelper iabHelper;
	public int lastUrlC = 0;
	public String wvTitle = "";
	public String wvDesc = "";
	public String wvArtUrl = "";
	public AlertDialog dlg = null;
	public WebView mScrape;

	CapabilityFilter capabilityFilter =
			new CapabilityFilter("MediaPlayer.Play.Video", "MediaControl.Any", "VolumeControl.UpDown");
	public String curWVURL = "";
	public String lastToast = "";
	private boolean backKeyNeeded = false;
	private int retryCount = 0;
	List<Cookie> cookies;
	public boolean isDebug = false;

	public void showPopup(String title, String msg, String mode) {
		if (isDebug) {
			Log.i(TAG, "SP: " + mode + " : " + lastPopup);
		}
		// A popup is shown again with the same title only when that title has no "WIFI" or "error"
		// in it. lastPopup is updated before the dialog is built, so a failed show still
		// suppresses the next repeat.
		if (!lastPopup.equals(title)) {
			lastPopup = title;
		} else {
			if (lastPopup.contains("WIFI") || lastPopup.contains("error")) {
				return; // don't repeat the same WIFI or error popup
			}
		}
		try {
			AlertDialog.Builder alert;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				alert = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
			} else {
				alert = new AlertDialog.Builder(this);
			}

			String bPos = "OK";
			String showMSG = msg;

			// The mode decides the positive button label here and again in the click handler and
			// negative button setup below. A new mode must be added to all three chains, or it
			// falls back to a plain "OK" that does nothing.
			if (mode.equals("upgrade") || mode.equals("support")) {
				bPos = "UPGRADE";
			} else if (mode.equals("rate") || mode.equals("rateQ")) {
				bPos = "LOVE IT!";
			} else if (mode.equals("exit")) {
				bPos = "EXIT";
			} else if (mode.equals("view")) {
				bPos = "PLAY WITH CASTIE";
				// The file path is shown only in "view" mode, where the positive button plays
				// viewFile with viewTitle.
				showMSG = msg + "\nFile: " + viewFile;
			} else if (mode.equals("roku") || mode.equals("xboxinstall") || mode.equals("firetv")) {
				bPos = "INSTALL";
			} else if (mode.equals("torrent")) {
				bPos = "PLAY WITH CASTIE";
			} else if (mode.equals("wifi")) {
			} else if (mode.equals("batt")) {
			}

			alert.setTitle(title)
					.setMessage(showMSG)
					.setPositiveButton(bPos, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {

								if (mode.equals("upgrade") || mode.equals("support")) {
									Intent intent = new Intent(getApplicationContext(), amoUpgrade.class);
									startActivity(intent);
								} else if (mode.equals("update")) {
									closeAndShowPS();
								} else if (mode.equals("rate")) {
									// rate us
									doRate();
								} else if (mode.equals("rateQ")) {
									// rate us
									doRate();
								} else if (mode.equals("exit")) {
									finish();
								} else if (mode.equals("view")) {
									// we still have a session, so play directly

									if (mDevice == null) {
										showPleaseSelect("");
									} else {
										OnPlaybackURI(viewFile, viewTitle, "", "", "");
									}
								} else if (mode.equals("xboxinstall")) {
									try {
										Intent intent = new Intent("android.intent.action.VIEW");
										intent.setData(Uri.parse("https://www.microsoft.com/en-us/p/audiobooks-from-audible/9wzdncrfj1cr"));
										startActivity(intent);
									} catch (Exception ignored) {
									}
								} else if (mode.equals("firetv")) {
									try {
										if (mDevice != null) {
											RemoteInstallService ris = null;
											List<DeviceService> alDS = mDevice.getServices();
											// Every FireTV service on the device is checked. When
											// its description has no install service, the install
											// service the DiscoveryManager holds under the
											// device's friendly name is used and stored back on
											// the description, so later lookups find it directly.
											for (final DeviceService ds : alDS) {
												if (ds.getServiceDescription() != null) {
													if (ds.getServiceName().equals("FireTV")) {
														if (ds.getServiceDescription() != null && ds.getServiceDescription().getInstall() != null && ds.getServiceDescription().getInstall() instanceof RemoteInstallService) {
															Log.i(TAG, "Install Service: " + ds.getServiceDescription().getInstall().toString());
															ris = (RemoteInstallService) ds.getServiceDescription().getInstall();
														} else if (ds.getServiceDescription().getInstall() == null) {
															Log.i(TAG, "RIS Null, checking DM");
															ConcurrentHashMap<String,RemoteInstallService> chm = DiscoveryManager.getInstance().getAFTVIS();
															if (chm != null) {
																Log.i(TAG, "Size: " + chm.size());
																RemoteInstallService aftvis2 = chm.get(mDevice.getFriendlyName());
																if (aftvis2 != null) {
																	Log.i(TAG, "Found in DM");
																	ds.getServiceDescription().setInstall(aftvis2);
																	ris = aftvis2;
																} else {
																	Log.i(TAG, "Not Found in DM");
																}
															}
														}


													}

													// ris is declared outside the loop and is never
													// reset, so once found it can start the install
													// again for each later service that has a
													// description.
													if (ris != null) {
														CastieGUI.this.doFireTVInstall(ris);
														showPopup(CastieGUI.this.getResources().getString(R.string.pbCFFTV_), CastieGUI.this.getResources().getString(R.string.pbCFFTVD_), "firetvok");
													}

												}
											}

										}


									} catch (Exception ignored) {
									}


								} else if (mode.equals("roku")) {
									// The install request is sent only once a Roku address is
									// known. It runs off the UI thread because it is a blocking
									// HTTP POST.
									if (!rokuIP.equals("")) {
										AsyncTask<Object, Void, String> at = new AsyncTask<Object, Void, String>() {
											protected String doInBackground(Object... arg0) {
												String path = "/install";
												try {
													// 8060 is used when the device has no service
													// description. Otherwise the port comes from the
													// description, for example ":8060" or ":" plus
													// whatever port was discovered.
													String p = ":8060";
													ServiceDescription sd = mDevice.getServiceDescription();
													if (sd != null) {
														p = ":" + sd.getPort();
													}
													// ask the device to install the channel
													URI uri = URI.create("http://" + rokuIP + p + path + "/260058");
													HttpConnection con = HttpConnection.newInstance(uri);
													con.setMethod(HttpConnection.Method.POST);
													con.execute();
													// The response code and body are read but not used.
													// Reading them drives the request to completion
													// before rokuInstall is cleared.
													con.getResponseCode();
													con.getResponseString();
												} catch (Exception e) {
													if (isDebug) {
														e.printStackTrace();
													}
												}
												// rokuInstall is cleared whether or not the request
												// succeeded.
												rokuInstall = false;
												return null;
											}
										};
										// The thread pool is requested explicitly on Honeycomb and
										// later, so this request does not queue behind other
										// AsyncTasks on the serial executor.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
											at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										} else {
											at.execute();
										}

									}
								} else if (mode.equals("torrent")) {
									if (mDevice == null) {
										showPleaseSelect("");
									} else {
										// For free users the current download count is refreshed
										// before streaming starts.
										if (!isPaid) {
											cDownloads = Utils.curDownloads(false, false, true, false);
										}
										Intent intent = new Intent(getBaseContext(),
												CastieTorrentFS.class);
										intent.setDataAndType(Uri.parse(torrentSel), "application/bittorrent");
										// type 1 asks the torrent service to stream. The download
										// button below sends type 0.
										intent.putExtra("type", 1);
										// From Android O a service started while the app may be in
										// the background has to be started as a foreground
										// service.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
											startForegroundService(intent);
										} else {
											startService(intent);
										}

										try {
											if (faHelper != null) {
												faHelper.trackPageView("/CastieTorStream");
											}
										} catch (Exception ignored) {
										}
										showPopup(getResources().getString(R.string.pbTS), getResources().getString(R.string.pbTSD), "");
									}

								} else if (mode.equals("batt")) {
									Utils.askBatteryPermission(CastieGUI.this);

								}


							} catch (Exception ignored) {
							}

						}
					})
					.setIcon(R.drawable.castie_96);
			// Only these modes get a dismiss-only negative button. Other modes get their own
			// negative action below, or none.
			if (mode.equals("upgrade") || mode.equals("rate") || mode.equals("batt")) {
				alert.setNegativeButton(getResources().getString(R.string.stML), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
			} else if (mode.equals("rateQ")) {
				alert.setNegativeButton(getResources().getString(R.string.stRAP), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						emailUs();
					}
				});
			} else if (mode.equals("support")) {
				alert.setNegativeButton(getResources().getString(R.string.stFR), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						emailUs();
					}
				});
			} else if (mode.equals("exit")) {
				alert.setNegativeButton(getResources().getString(R.string.stCANCEL), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
			} else if (mode.equals("update")) {
				// Cancelling the update dialog has the same effect as confirming it.
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						closeAndShowPS();
					}
				});
			} else if (mode.equals("ndd") || mode.equals("pbError")) {
				alert.setNegativeButton(getResources().getString(R.string.stVH), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showHideFragment(false);
						swapVisibilityLV(2);
						doLoadUrl("http://helpdesk.example/castie/support.html"+generateCQS());
					}
				});
			} else if (mode.equals("view")) {
				String dl = getResources().getString(R.string.details_btn_download).toUpperCase();
				// Only http sources can be downloaded, so other files get a plain cancel label.
				// Their click still reaches the handler below and shows a toast.
				if (!viewFile.startsWith("http")) {
					dl = getResources().getString(R.string.stCANCEL);
				}
				alert.setNegativeButton(dl, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The download runs when mayDL is set. Free users without download rights
						// are offered the upgrade instead.
						if (viewFile.startsWith("http") && mayDL) {
							runDownloadTask(viewFile, viewTitle);
							return;
						} else if (viewFile.startsWith("http") && !isPaid) {
							showPopup(getResources().getString(R.string.pbPremium), getResources().getString(R.string.pbDownload), "upgrade");
							return;
						} else {
							showToast(getResources().getString(R.string.stNS), 1);
							return;
						}
					}
				});
			} else if (mode.equals("torrent")) {
				String dl = getResources().getString(R.string.details_btn_download).toUpperCase();

				if (!torrentSel.startsWith("magnet")) {
					if (!torrentSel.contains(".torrent")) {
					}
				}
				// Dismissing the torrent dialog also refreshes the free-user download count, as
				// starting a stream does.
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (!isPaid) {
							cDownloads = Utils.curDownloads(false, false, true, false);
						}
					}
				});

				alert.setNegativeButton(dl, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (isDebug) {
							Log.i(TAG, "Downloading: " + torrentSel);
						}
						// Only magnet links and .torrent URLs are handed to the torrent service.
						// Anything else leads to the upgrade popup.
						if (torrentSel.startsWith("magnet") || torrentSel.contains(".torrent")) {
							Intent intent = new Intent(getBaseContext(),
									CastieTorrentFS.class);
							intent.setDataAndType(Uri.parse(torrentSel), "application/bittorrent");
							intent.putExtra("type", 0);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								startForegroundService(intent);
							} else {
								startService(intent);
							}
							lastToast = "";

							try {
								if (faHelper != null) {
									faHelper.trackPageView("/CastieTorDL");
								}
							} catch (Exception ignored) {
							}
							// lastToast is cleared just before the toast, presumably so that an
							// identical earlier message still shows.
							lastToast = "";
							showToast(getResources().getString(R.string.stDLSS), 1);
							return;
						} else {
							showPopup(getResources().getString(R.string.pbPremium), getResources().getString(R.string.pbDownload), "upgrade");
							return;
						}
					}
				});
			}
			alert.show();
		} catch (Exception ex) {
			if (Constants.isDebug) {
				ex.printStackTrace();
			}
		}
	}

	public void showInput(String title, String hint, final String mode) {
		try {
			AlertDialog.Builder alert;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				alert = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
			} else {
				alert = new AlertDialog.Builder(this);
			}

			// "ST" mode asks for a subtitle URL. Every other mode asks for a page or media URL and
			// prefills it from the WebView.
			final boolean isSubtitle = mode.equals("ST");

			final EditText input = new EditText(this);
			final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

			input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

			input.setSingleLine();
			input.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only the first press of Enter or D-pad center submits the dialog, so holding
					// the key does not resubmit. The key is consumed even when the field is empty,
					// and nothing happens in that case.
					if (((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getRepeatCount() == 0)) || ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && (event.getRepeatCount() == 0))) {
						String tVal = input.getText().toString();

						Log.i(TAG, "OKV: " + tVal);
						if (!tVal.equals("")) {
							// The positive button of the dialog built below is clicked, so
							// keyboard submit and the OK button share one code path. dlg is
							// assigned after this listener is created.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
									} catch (Exception ignored) {
									}
								}
							});

						}
						return true;
					}
					return false;

				}

			});
			input.setTextColor(ContextCompat.getColor(CastieGUI.this, R.color.solid_white));

			if (!isSubtitle) {
				String def = "";
				// The app's own pages and bundled assets are not offered as a default URL. Only
				// external pages prefill the field.
				if ((mScrape.getUrl().contains("/castie/")) || (mScrape.getUrl().contains("android_asset"))) {

				} else {
					def = mScrape.getUrl();
					input.setText(def);
				}
				input.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent ev) {
						if (ev.getAction() == MotionEvent.ACTION_UP) {

							input.setFocusable(true);
							input.requestFocus();
							input.selectAll();

							return false;
						}
						return false;
					}

				});
				input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(final View v, boolean hasFocus) {
						try {
							input.post(new Runnable() {
								public void run() {
									try {
										imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
									} catch (Exception ignored) {
									}
									Log.i(TAG, "Trying show_i");
								}
							});
						} catch (Exception ex) {
						}

						if (hasFocus) {
							Log.i(TAG, "sall hf");
							((EditText) v).selectAll();
							v.requestFocus();
						} else {
							Log.i(TAG, "sall");
							((EditText) v).selectAll();
							v.requestFocus();
							Log.i(TAG, "rf");
						}

					}
				});
			} else {

				String stText = "";
				// mDevice must be non-null in subtitle mode. SRT is preferred over WebVTT when the
				// device supports both.
				if (mDevice.hasCapability("MediaPlayer.Subtitle.SRT")) {
					stText = getResources().getString(R.string.stSRT);
				} else if (mDevice.hasCapability("MediaPlayer.Subtitle.WebVTT")) {
					stText = getResources().getString(R.string.stVTT);
				}
				alert.setMessage(stText);
			}

			alert.setView(input);
			alert.setCancelable(true)
					.setTitle(title)
					.setIcon(R.drawable.castie_96)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String text = input.getText().toString().trim();
							if (!isSubtitle) {
								String cOU = "";

								if (mScrape.getOriginalUrl()!=null){
									cOU = mScrape.getOriginalUrl();
								}

								// Submitting the page already loaded, or an empty string, shows a
								// toast instead of reloading.
								if (text != null && !text.equals(cOU) && !text.equals("")) {

									lastUrlC = 0;
									if (Utils.validateMimeWV(text)) {
										if (isDebug) {
											Log.i(TAG, "Sending to play via WVI: " + text);
										}
										curWVURL = text;
										OnPlaybackURI(curWVURL, "Unknown - " + text, "", "", "");
									} else {
										String ou = text;
										if (!ou.startsWith("http")) {
											ou = "http://" + ou;
										}

										doLoadUrl(ou);

									}

								} else {
									showToast(getResources().getString(R.string.stURL), 0);
								}
							} else {
								if (text != null && !text.equals("")) {
									if (text.startsWith("http")) {
										String ou = text;
										String lu = ou.toLowerCase();
										// The subtitle is applied by replaying the current WebView
										// media with the extra subtitle URL. An http URL without
										// .srt or .vtt is silently ignored.
										if ((lu.contains(".srt")) || (lu.contains(".vtt"))) {
											lastToast = "";
											showToast(getResources().getString(R.string.stSUB), 0);
											OnPlaybackURI(curWVURL, wvTitle, wvDesc, wvArtUrl, ou);
										}
									} else {
										showToast(getResources().getString(R.string.stURL), 0);
									}

								} else {
									showToast(getResources().getString(R.string.stURL), 0);
								}
							}

							// hide keyboard
							imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
						}
					})
					.setNegativeButton(getResources().getString(R.string.stCANCEL), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// hide keyboard
							imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
							return;
						}
					});

			dlg = alert.create();
			// The soft input mode is set before show and again after, so the keyboard is requested
			// both when the window is created and once it is visible.
			dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dlg.show();

			dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			// The cursor is placed at the end of any prefilled URL.
			input.setSelection(input.getText().length());
			input.requestFocus();
		} catch (Exception ignored) {
		}
	}

	@Override
	public void OnBackKeyNeeded(boolean isNeeded) {
		if (isNeeded) {
			this.backKeyNeeded = true;
		} else {
			this.backKeyNeeded = false;
		}
	}

}
