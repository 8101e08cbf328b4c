package amo.castie.roku;
import amo.smb.SambaServers;
import amo.utils.ServerSecurity;
import amo.utils.Utils;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amazon.whisperplay.install.RemoteInstallService;
import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.FireTVService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import org.apache.http.cookie.Cookie;

public class CastieGUI extends AppCompatActivity implements
        MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener {

	public static String versionName;
	public FrameLayout fragLayout;

    public static String TAG = "CastieGUI";
    Handler handler = new Handler();

    public static boolean isPaid = false;
    public static int wvi = 0;

 	public static boolean launchFolder = false;
 	public static String aDirectory = "";

 	public static String lastPlay = "";

 	IabHelper mHelper;

	// for shareing
	public String clientWANIP = "";

	public boolean isDebug = false;

	public WebView mScrape;
	public RelativeLayout wvRelLayout;
	public SwipeRefreshLayout mySwipeRefreshLayout;

    /* Web view */
    List<Cookie> cookies;

    public static boolean aftvInstall = false;
    public static boolean isAFTVInstalled = false;
    CapabilityFilter capabilityFilter = new CapabilityFilter("MediaPlayer.Play.Video", "MediaControl.Any", "VolumeControl.UpDown");

	public static Boolean mayPlay = Boolean.FALSE;
    public static Boolean mayDL   = Boolean.FALSE;

    private int counter = 0;

    /**
     * Rebuilds the scraping WebView and its SwipeRefreshLayout on the UI thread. The old WebView
     * is detached from its parent before destroy(). A failure there is ignored so that the layout
     * can still be rebuilt.
     */
    public void recreateWV(final int visible) {
		Util.runOnUI(new Runnable() { public void run() {
			try {
				if (isDebug) Log.i(TAG, "RWV: Proc: " + CastieGUI.wvi);
				SwipeRefreshLayout osr = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
				try {
					if (mScrape != null ) {
						( (ViewGroup) mScrape.getParent() ).removeView(mScrape);
						mScrape.destroy();
						mScrape = null;
					}
				} catch (Exception ee) { }
				fragLayout.removeView(osr);
				osr = null;
				mySwipeRefreshLayout = null;
				if (isDebug) Log.i(TAG, "RWV: Cleared");
				android.webkit.WebView mswv = new WebView(CastieGUI.this);
	            FrameLayout.LayoutParams mWebLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	            FrameLayout.LayoutParams rSV = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	            if (!isTablet) {
	                mswv.setLayoutParams(mWebLP);
	                rSV.setMargins(0, 0, 0, 0);
	            } else {
	            	mswv.setLayoutParams(mWebLP);
	                // On tablets the refresh layout is pushed down by the current height of
	                // wvRelLayout, so it sits below that bar. This uses the height as measured at
	                // call time.
	                rSV.setMargins(0, wvRelLayout.getHeight(), 0, 0);
	            }
	            SwipeRefreshLayout srv = new SwipeRefreshLayout(CastieGUI.this);
	            srv.setLayoutParams(rSV);
	            mswv.setId(R.id.mScrape);
				srv.setId(R.id.swipeRefresh);
				addScrollThumb(mswv);
				if (visible == View.VISIBLE) {
				    mswv.setVisibility(View.VISIBLE);
				} else {
				    mswv.setVisibility(View.GONE);
				}
				if (isDebug) Log.i(TAG, "RWV: RBR");
				if (visible == View.VISIBLE) {
					if (isDebug) Log.i(TAG, "RWV: Visible");
				 	mswv.setVisibility(WebView.VISIBLE);
				} else {
					if (isDebug) Log.i(TAG, "RWV: Hidden");
					mswv.setVisibility(WebView.GONE);
				}

				srv.addView(mswv, 0);
                // Phones insert at index 0, below every other child. Tablets insert two positions
                // from the top of the child list, which assumes fragLayout holds at least two
                // children.
                if (!isTablet) {
				    fragLayout.addView(srv, 0);
				} else {
                    fragLayout.addView(srv, fragLayout.getChildCount() - 2);
                }
				// The fields are updated only after the views are attached, and setupWebView runs
				// last because it configures mScrape.
				mScrape = mswv;
				mySwipeRefreshLayout = srv;
				if (isDebug) Log.i(TAG, "RWV: Proc SWV");
				setupWebView();
				if (isDebug) Log.i(TAG, "RWV: Done");
			} catch (Exception e) { e.printStackTrace(); }
	    }});
	}

	/**
	 * Replaces the vertical scrollbar thumb through private View fields via reflection. On
	 * platforms where these fields differ, the exception is only printed and the default thumb
	 * stays.
	 */
	public void addScrollThumb(View view) {
	    try {
	    	if (isDebug) Log.i(TAG, "AST: Proc");
	    	// swap the vertical scroll bar thumb through the view's hidden scroll cache
		    Field f = View.class.getDeclaredField("mScrollCache");
	    	f.setAccessible(true);
	    	Object scrollabilityCache = f.get(view);
			f = scrollabilityCache.getClass().getDeclaredField("scrollBar");
			f.setAccessible(true);
			Object scrollBarDrawable = f.get(scrollabilityCache);
			Method sbDraw = scrollBarDrawable.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
			sbDraw.setAccessible(true);
			sbDraw.invoke(scrollBarDrawable, getResources().getDrawable(R.drawable.gvsb_thumb));
			if (isDebug) Log.i(TAG, "AST: Done");
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Only records the folder; the launch itself happens elsewhere, when launchFolder is checked.
	 */
	public static void browseTo(String dir) {
	    launchFolder = true;
	    aDirectory = dir;
	}


	/**
	 * Paid users never see the upgrade screen; a failure to start it is ignored.
	 */
	public void loadUpgrade() {
		if (isDebug) Log.i(TAG, "ALDL: Upgrade");
	    if ( isPaid ) return;
	    try {
	        Intent myIntent = new Intent(getApplicationContext(), amoUpgrade.class);
	        this.startActivity(myIntent);
	    } catch (Exception e) { }
	}

	/**
	 * Argument 1 asks about downloading, and 0 asks about playing, as these two setters show.
	 */
	public void mayDLSet() {
	    mayDL = amo.utils.Utils.canPlayOrDownload(isPaid, 1);
	}

	public void mayPlaySet() {
	    mayPlay = amo.utils.Utils.canPlayOrDownload(isPaid, 0);
	}

    public boolean isTablet = false;

    private AdView adView;
    private InterstitialAd interstitialAd;
    public boolean castiePaused = false;
    public boolean needsInterS  = false;
    public boolean isitShowing  = false;
    public long	   lastIShow    = 0;

    /**
     * Paid users never get ad objects; only the banner container is hidden. The interstitial
     * listener reloads a new ad on close so that the next triggerInter has one ready.
     */
    public void setupADs() {
        if (!isPaid) {
            if (isDebug) Log.i(TAG, "Setup ADS");
			MobileAds.initialize(this, Constants.castie_pubid);
            // AD BANNER
			adView = (AdView) findViewById(R.id.adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                }
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                }
                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }
                @Override
                public void onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                }
                @Override
                public void onAdClosed() {
                    // Code to be executed when when the user is about to
                    // return to the app after tapping on an ad.
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            // INTERSTITIAL AD
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(Constants.castie_adidi);
            interstitialAd.loadAd(new AdRequest.Builder().build());
            interstitialAd.setAdListener( new AdListener() {
                @Override
                public void onAdClosed() {
                	if (isDebug) Log.i(TAG, "int Closed");
					interstitialAd.loadAd(new AdRequest.Builder().build());
                    isitShowing = false;
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    isitShowing = false;
                    if (isDebug) Log.i(TAG, "CIS failed.");
                }

                @Override
                public void onAdOpened() {
                }
            });
            // lastIShow starts at setup time, so any interval check starts from here rather than
            // from zero.
            lastIShow = System.currentTimeMillis();
            Utils.curDownloads(false, false, false, true);
        } else {
            RelativeLayout dsAdv = (RelativeLayout) findViewById(R.id.dsAdView);
            dsAdv.setVisibility(View.GONE);
        }
    }

    public boolean shYT = false;

    /**
     * shYT is the inverse of banner visibility: hiding the banner also stops interstitials in
     * triggerInter.
     */
    public void showHideADS(final boolean show) {
        if (isPaid) return;
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    RelativeLayout dsAdv = (RelativeLayout) findViewById(R.id.dsAdView);
                    if ( show ) {
                        shYT = false;
                        dsAdv.setVisibility(View.VISIBLE);
                    } else {
                        shYT = true;
                        dsAdv.setVisibility(View.GONE);
                    }
                } catch (Exception e) { }
            }
        });
    }

    /**
     * Shows the interstitial only for unpaid users and only when the YouTube flag shYT is off.
     * shYT is reset once the WebView is hidden. While paused, the show is deferred by setting
     * needsInterS. If a show is already flagged, the flag is cleared instead. An ad that is not
     * loaded is re-requested unless a load is already in progress.
     */
    public void triggerInter() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if ((shYT) && (mScrape.getVisibility() == View.GONE)) {
                        shYT = false;
                    }
                    if ((!isPaid) && (!shYT)) {
                        if (isDebug) Log.i(TAG, "ISITS: " + isitShowing);
                        if (interstitialAd != null) {
                            Log.i(TAG, "ISIT: show:" + isitShowing + ":load:" + interstitialAd.isLoaded() + ":pause:" + castiePaused + ":need:" + needsInterS);
                            if (interstitialAd.isLoaded()) {
                                if (!isitShowing) {
                                    if (!castiePaused) {
                                        isitShowing = true;
                                        needsInterS = false;
                                        interstitialAd.show();
                                        lastIShow = System.currentTimeMillis();
                                    } else {
                                        needsInterS = true;
                                    }
                                } else {
                                    isitShowing = false;
                                }
                            } else {
                                isitShowing = false;
                                if (isDebug) Log.i(TAG, "iStit not loaded.");
                                if (!interstitialAd.isLoading()) {
                                    interstitialAd.loadAd(new AdRequest.Builder().build());
                                    if (isDebug) Log.i(TAG, "iStit reloading.");
                                }
                            }

                        }
                    }
                } catch (Exception e) { }
                return;
            }
        });
    }

    FAHelper faHelper;

    public void emailUs() {
        try {
            // For a valid paid licence, the version suffix "f-a" is reported as "p" in the subject
            // line.
            final boolean paid = amo.utils.Utils.checkIsValid();
            String castieID = "";
            if (faHelper != null) castieID = FAHelper.getFBInstanceID();
            Intent gU = new Intent(Intent.ACTION_SEND);
            gU.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
            String cVer = "Castie " + versionName + " ";
            if (paid) {
                cVer += Constants.castieVer.replace("f-a", "p");
            } else {
                cVer += Constants.castieVer;
            }
            final String cAND = "Android: " + Build.VERSION.RELEASE + " - " + "v: " + Build.VERSION.SDK_INT + "\r\n";
            final String cDev = Utils.getDeviceName();
            gU.putExtra(Intent.EXTRA_SUBJECT, cVer);
            gU.setType("plain/text");

            gU.putExtra(Intent.EXTRA_TEXT, "\r\nWhat may we help you with?:\r\n\r\n\r\n\r\nNeeded by the Castie Support Team->\r\n"+ getResources().getString(R.string.title_section1)+" "+ CastieGUI.lastPlay+"\r\n" + cAND + "Device:  "+cDev+"\r\nID: "+castieID+"\r\n");
            startActivity(gU);
        } catch (Exception ae) { }
    }

    /**
     * Waits 5000 ms, then asks a Fire TV device whether Castie is installed. aftvInstall stays
     * true while the answer is pending. Success marks the app as installed; an error shows the
     * install popup on the UI thread.
     */
    public void checkCastieFTV(final ServiceDescription service, String id) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // tell the service to detect if castie is installed, if supported.
                if (service != null && service.getDevice() instanceof FireTVService) {
                    ResponseListener<Object> listener = new ResponseListener<Object>() {
                        @Override
                        public void onSuccess(Object response) {
                            CastieGUI.aftvInstall = false;
                            CastieGUI.isAFTVInstalled = true;
                        }
                        @Override
                        public void onError(ServiceCommandError error) {
                            CastieGUI.aftvInstall = false;
                            runOnUiThread(new Runnable() { public void run() {
                                showPopup(getResources().getString(R.string.pbCFFTV), getResources().getString(R.string.pbCFFTVD), "firetv");
                            }});
                        }
                    };
                    try {
                        CastieGUI.aftvInstall = true;
                        CastieGUI.isAFTVInstalled = false;
                        ((FireTVService) service.getDevice()).detectCastie(listener);
                    } catch(Exception ee) { ee.printStackTrace(); }
                }
            }
        }, 5000);
    }

    /**
     * Failures are only logged. A null service logs and does nothing else.
     */
    public void doFireTVInstall(RemoteInstallService ris) {
        try {
            Log.i(TAG, "Sent Castie install to FireTV");
            if (ris != null) {
                // Start the install process and use the FutureListener to see if the request was successful
                ris.installByASIN("B0128SSCMO").getAsync(new RemoteInstallService.FutureListener<Void>() {
                    public void futureIsNow(Future<Void> result) {
                        try {
                            result.get();
                            Log.i(TAG, "RIS called and answered...");
                        } catch (InterruptedException e) {
                            Log.e(TAG, "InterruptedException", e);
                        } catch (ExecutionException e) {
                            Log.e(TAG, "ExecutionException", e);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception", e);
                        }
                    }
                });
            } else {
                Log.i(TAG, "RIS is null, fallback...");
            }
        } catch (java.lang.Exception e) { }
    }

    public String lastToast = "";

    private boolean pendingFlag = false;

    public List<SambaServers> ss;

    public void CastieUWPCheck() {
    }

    @Override
    public void OpenLocalYouTubeURI(String uri, String title) {
    }

    @Override
    public void OpenPLRYouTubeURI(String uri, String title, String extra1, String extra2) {
    }

    public void doUIConfigChange(int config) {
    }

    public int getVideoID(String url) {
        return -1;
    }

    public void handleWVHistory() {
    }

    public void hasCastieOnRoku(ConnectableDevice device) {
    }

    @Override
    public void onShareYT(String url) {
    }

    public void sendNotificationUpdate(int count) {
    }

    private final class ShareTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
        	return buildShareUrl(params);
        }

        @Override
        protected void onPostExecute(String result) {
        	// Any result other than the exact string "true" counts as failure. lastToast is
        	// cleared first so this message is not treated as a repeat of the previous toast.
        	if (!result.equals("true")) {
        		lastToast = "";
        		showToast("Unable to access file.", Toast.LENGTH_SHORT);
			}
        }

        /**
         * Builds the link that is handed to doShare. Only the last entry in params is used, so
         * callers pass a single URL. Returns "true" or "false" from doShare, or "false" when a
         * local file cannot be shared.
         */
        private String buildShareUrl(String... params) {
			String path = "", cururl = "";
			Boolean isdlna = false, isSMB = false;
			for (String url : params) {
				cururl = url;
			}
			// Both ports are compared as plain text prefixes below, so they must be the same
			// string form used when the stream URLs were built.
			String lanPort = Integer.toString(Utils.getLANPort()), smbPort = Integer.toString(Utils.getSMBPort());
			// The stored WAN address is tried first; a live lookup is made only when it is empty,
			// and a non-empty result is saved for later shares.
			if (clientWANIP.equals("")) clientWANIP = Utils.getWAN();
			if (clientWANIP.equals("")) {
				clientWANIP = Utils.grabWANNow();
				if (!clientWANIP.equals("")) Utils.setWAN(clientWANIP);
			}
			// A fresh random UUID serves both as the access token registered with ServerSecurity
			// and as the replacement folder name in the shared path.
			UUID uuid = UUID.randomUUID();
			String rstr = uuid.toString();
			if (isDebug) Log.i(TAG, "UUID: " + rstr);
			if (isDebug) Log.i(TAG, "CWAN: " + clientWANIP);
			String oFile = cururl;
			if (cururl.contains("smb://")) {
				isSMB = true;
				// Turns an SMB stream URL into the SMB port's "/stream.smb/" form so the share
				// name can be cut out further down.
				cururl = cururl.replace(lanPort + "smb://", smbPort + "/stream.smb/");
			}
			path = cururl.replace("http://" + clientWANIP + ":" + lanPort, "").replace("http://" + clientWANIP + ":" + smbPort, "").replace("http://:" + lanPort, "").replace("http://:" + smbPort, "");
			try {
				if (path.startsWith("/dlna/")) {
					isdlna = true;
					if (oFile.startsWith("/dlna/:")) {
						oFile = oFile.replace("/dlna/:"+lanPort, "");
					}
				} else if (cururl.contains(":" + lanPort + "/")) {
					String pathtoFile = Environment.getExternalStorageDirectory().getAbsolutePath() + path;
					File tmpFile = new File(pathtoFile);
					if (!tmpFile.exists()) tmpFile = new File(path);
					File fi = tmpFile;
					String sMime = Utils.getMime(path);
					if (isDebug) Log.i(TAG, "sMime: " + sMime + " : " + path);
					if ( (!sMime.equals("")) && ((fi.isFile()) && (fi.length() < 35000000)) ) {
						return doShare(fi, sMime);
					}
					return "false";
				}
			} catch (Exception e) { }
			ServerSecurity newSE = null;
			// For SMB, the first path segment after "/stream.smb/" is the share name. That segment
			// is replaced by the token, so "/stream.smb/Movies/a.mkv" becomes "/<uuid>/a.mkv". If
			// no further "/" follows, path and cururl are left unchanged.
			if (isSMB) {
				String share = path.replace("/stream.smb/", "");
				int sIDX = share.indexOf("/");
				if (sIDX >= 0) {
					share = share.substring(0, sIDX);
					path = path.replace("/stream.smb/" + share + "/", "/" + rstr + "/");
					cururl = "http://" + clientWANIP + ":" + smbPort + path.replace(" ", "%20");
				}
				newSE = new ServerSecurity(rstr, path, null, null, new Date(), 0, share);
			} else if (isdlna) {
				String share = path.replace("/dlna/", "");
				int sIDX = share.indexOf("/");
				if (sIDX >= 0) {
					share = share.substring(0, sIDX);
					path = path.replace("/dlna/" + share + "/", "/" + rstr + "/");
					cururl = "http://" + clientWANIP + ":" + lanPort + path.replace(" ", "%20");
				}
				String nOrig = oFile.replace("http://", "/dlna/");
				if (isDebug) Log.i(TAG, "nOrig: " + nOrig);
				if (isDebug) Log.i(TAG, "nVer: " + path);
				if (isDebug) Log.i(TAG, "veri: " + cururl);
				newSE = new ServerSecurity(rstr, path, null, null, new Date(), 0, share, nOrig);
			} else {
				if (oFile.startsWith("http")) {
					// Addresses in the 192.168 and 10. private ranges are reached through a
					// registered token. Any other http URL is shared exactly as given, with no
					// token.
					if ((oFile.contains("//192.168")) || (oFile.contains("//10."))) {
						newSE = new ServerSecurity(rstr, path, null, null, new Date(), 0);
					} else {
						return doShare(oFile);
					}
				} else {
					newSE = new ServerSecurity(rstr, path, null, null, new Date(), 0);
				}
			}
			// The token must be registered before the link goes out, or the server has nothing to
			// match the "sec" parameter against.
			Utils.addServerSecurity(newSE);
			// Uses "&" when the URL already has a query string, so the "sec" value is never a
			// second "?".
			if (cururl.contains("?")) {
				return doShare(cururl + "&sec=" + rstr);
			} else {
				return doShare(cururl + "?sec=" + rstr);
			}
		}
    }

}
