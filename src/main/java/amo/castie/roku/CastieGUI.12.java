package amo.castie.roku;
import amo.utils.PlaylistItem;
import amo.utils.Utils;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.androidquery.AQuery;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManagerListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener {

    protected AQuery aq2;
    public ConnectableDevice mDevice;
    public ArrayList<HashMap<String, String>> LIST;
    public TextView deviceselect;
    public boolean castiePaused = false;
    public boolean needsInterS = false;
    SharedPreferences prefs;
    public WebView mScrape;
    public Timer mediaInfoTimer;
    public long lastIShow = 0;
    private boolean pendingFlag = false;
    private String subtitleLang = "";
    public DeviceAdapter adapter;
    public boolean stAuto = true;
    public String pslRun = "";
    private String timeDisplayMode = "dur";
    public int wvTop = 0;
    public String webHome = "";
    public boolean disableADs = true;
    public String wvTitle = "", wvArtUrl = "";
    CapabilityFilter capabilityFilter = new CapabilityFilter("MediaPlayer.Play.Video", "MediaControl.Any", "VolumeControl.UpDown");
    public TextView wvUrlText;
    public String curWVURL = "";
    public String curDID = "";
    public String lastDID = "";
    public String lastToast = "";
    public boolean isTablet = false;
    public Boolean isPlaying = false;
    public Boolean isPaused = false;
    public Boolean autoRestart = true;
    public boolean tryPos = false;
    private ArrayAdapter<DeviceDisplay> deviceDisplayAdapter;
    public static String lastreadyToPlayFile = "";
    public boolean isImage = false;
    public boolean allowRoaming = false;
    FAHelper faHelper;
    public static String TAG = "CastieGUI";
    Handler posHandler = new Handler();

    Handler handler2 = new Handler();

    private int counter = 0;

    public static Boolean webLoading = false;
    public static String webLoadUrl = "";
    public static boolean isPaid = false;
    public static boolean orTryPos = false;
    public static boolean launchFolder = false;
    public static String aDirectory = "";
    public static CastieBookmark bml = null;
    public static boolean clearWVCache = false;
    public static List<PlaylistItem> playList = new ArrayList<PlaylistItem>();
    public static String readyToPlayFile = "";
    public static String readyToPlayTitle = "";
    public static String searchE = "";
    public static int timeJump = 30;
    public boolean isDebug = false;

    @Override
    protected void onResume() {
        super.onResume();
        mScrape.onResume();
        mScrape.resumeTimers();
        castiePaused = false;
        if (Constants.isDebug) {
            Log.i(TAG, "OnResume");
        }

        updateBlockCount();
        reReadPrefs();

        doStatusCheck();

        checkTabletAndPortrait();

        try {
            wvTop = getViewTop(mScrape);
        } catch (Exception e) {
        }

        flushCookies();

        checkReconnect();

        try {
            CastieLoader.restartIfNeeded();

        } catch (Exception e) {
            if (isDebug) {
                e.printStackTrace();
            }
        }

        // Only when the device selector text starts with "Castie" is a pending local file sent;
        // otherwise readyToPlayFile stays set and is retried on a later resume.
        if ((!readyToPlayFile.equals("")) && (deviceselect.getText().toString().startsWith("Castie"))) {
            // The external storage root is stripped so the path passed on is relative to that
            // root, e.g. "/storage/emulated/0/Movies/a.mp4" becomes "/Movies/a.mp4".
            OnPlaybackURI(readyToPlayFile.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), ""), readyToPlayTitle, "", "", "");
            // The path is remembered in lastreadyToPlayFile before readyToPlayFile is cleared, so
            // this resume does not send it a second time.
            lastreadyToPlayFile = readyToPlayFile;
            readyToPlayFile = "";
        }

        // bml is a one-shot hand-off: it is loaded into the WebView and then set to null so the
        // same bookmark is not reopened on the next resume.
        if (bml != null) {
            resetWVItems();
            showHideFragment(false);
            String curUrl = bml.getUrl();
            doLoadUrl(curUrl);
            wvTitle = bml.getTitle();

            // A null art URL leaves the previous wvArtUrl in place rather than clearing it.
            if (bml.getArtUrl() != null) {
                wvArtUrl = bml.getArtUrl();
            }

            if ((isDebug) && (wvTitle != null)) {
                Log.i(TAG, "S wvt: " + wvTitle);
            }
            bml = null;
        }

        // webLoading is cleared even when webLoadUrl is empty, so the request is dropped rather
        // than kept for later.
        if (webLoading) {
            if (!webLoadUrl.equals("")) {
                OnPathChanged("BrowserSupport");
            }
            webLoading = false;
        }

        // After a resume during playback, position polling restarts 750 ms later with tryPos reset
        // and orTryPos set.
        if ((mDevice != null) && ((isPlaying) || (isPaused))) {
            tryPos = false;
            orTryPos = true;
            posHandler.postDelayed(posRunnable, 750);
        }

        if (clearWVCache) {
            try {
                // The flag is cleared before clearCache, so a failing clearCache is not retried on
                // every resume.
                clearWVCache = false;
                mScrape.clearCache(true);
            } catch (Exception e) {
            }
        }

        try {
            // The device adapter is refreshed only when LIST holds entries; an empty or null LIST
            // leaves the adapter as it is.
            if ((LIST != null) && (LIST.size() > 0)) {
                adapter.refresh(LIST);
            }
        } catch (Exception e) {

        }

        if ((isPlaying) || (isPaused)) {
            if (faHelper != null) {
                faHelper.trackPageView("/PlaybackIP");
            }
        }

        if (!Utils.isWiFi(CastieGUI.this)) {
            showPopup(getResources().getString(R.string.pbWIFI), getResources().getString(R.string.pop_wifi), "wifi");
        }


        // launchFolder is cleared before browsing, so a failed browseTo is not repeated; the
        // lookup needs the media fragment under tag "4".
        if (launchFolder) {

            Log.i(TAG, "Launching: " + aDirectory);

            launchFolder = false;
            showHideFragment(true);

            MediaFragment mf = (MediaFragment) getFragmentManager().findFragmentByTag("4");

            if (mf != null) {
                try {
                    mf.browseTo(aDirectory);
                } catch (Exception e) {
                    if (isDebug) {
                        e.printStackTrace();
                    }
                }
            }
        }

        doCastieCheck();

        if (!isPaid) {
            mayDLSet();
        }


        // needsInterS forces the interstitial; otherwise unpaid users see it once more than 600000
        // ms (10 minutes) have passed since lastIShow.
        if (needsInterS) {
            triggerInter();
        } else {

            if (!isPaid) {
                if (System.currentTimeMillis() - lastIShow > 600000) {
                    triggerInter();
                }
            }

        }
    }

    public void reReadPrefs() {
        try {
            this.allowRoaming = this.prefs.getBoolean("roaming", true);
            this.disableADs = this.prefs.getBoolean("adBlocker", true);
            this.subtitleLang = this.prefs.getString("subtitleLang", "en");
            this.stAuto = this.prefs.getBoolean("subtitleAD", true);
            searchE = this.prefs.getString("searchEngine", "Bing");
            this.webHome = this.prefs.getString("webHome", "http://home.example/start/main.html");
            this.timeDisplayMode = this.prefs.getString("timeDisplay", "dur");

            if ((!this.webHome.toLowerCase().startsWith("http")) || (!this.webHome.contains("."))) {
                if (this.webHome.startsWith("www.")) {
                    this.webHome = "http://" + this.webHome;
                } else {
                    this.webHome = "http://home.example/start/main.html";
                }
                SharedPreferences.Editor editor = this.prefs.edit();
                editor.putString("webHome", this.webHome);
                editor.commit();
            }

            // timeJump is a string pref, so it is parsed here; a non-numeric value resets timeJump
            // to 30.
            String newTime = this.prefs.getString("timeJump", "30");

            try {
                int currentsec = Integer.parseInt(newTime);

                // A new jump length takes effect only while playing or paused, where the seek
                // images are swapped to match; otherwise timeJump keeps its old value.
                if (timeJump != currentsec) {
                    if ((isPlaying) || (isPaused)) {
                        timeJump = Integer.parseInt(newTime);
                        swapTimeImages();
                    }
                }

            } catch (Exception e) {
                timeJump = 30;
            }

            this.autoRestart = this.prefs.getBoolean("autoRestart", true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The filter rejects every record, so loggers using it publish nothing; the rejected message
     * still goes to standard output.
     */
    public class MyFilter implements Filter {
        @Override
        public boolean isLoggable(LogRecord rec) {
            System.out.println("NOPE:" + rec.getMessage());
            return false;
        }
    }

    /**
     * Walks every registered java.util.logging logger, switching off the Amazon and jmdns ones
     * together with their parents, and muting the HTTP, global and root loggers.
     */
    public void disableLogs() {
        com.amazon.whisperlink.util.Log.turnOffDebugLogs();
        com.amazon.whisperlink.util.Log.debugLogsEnabled = false;

        LogManager.getLogManager();
        Enumeration<String> e = LogManager.getLogManager().getLoggerNames();

        while (e.hasMoreElements()) {
            String loggerName = e.nextElement();

            Logger lg = Logger.getLogger(loggerName);

            // silence the discovery libraries' loggers
            if ((loggerName.startsWith("com.amazon.")) || (loggerName.contains("jmdns."))) {
                lg.setLevel(Level.OFF);

                // lgb is dereferenced by config and setUseParentHandlers before its null checks,
                // so a logger without a parent throws here.
                Logger lgb = lg.getParent();

                lgb.config("");

                java.util.logging.Handler[] handlers = lg.getHandlers();
                for (int i = 0; i < handlers.length; i++) {
                    lg.removeHandler(handlers[i]);
                    if (isDebug) {
                        Log.i(TAG, "removing handlers manually: " + loggerName);
                    }
                }


                if (lgb != null) {
                    java.util.logging.Handler[] handlersb = lgb.getHandlers();
                    for (int i = 0; i < handlersb.length; i++) {
                        if (isDebug) {
                            Log.i(TAG, "removing handlers manually: " + loggerName);
                        }
                    }
                }

                if (isDebug) {
                    Log.i(TAG, "LN set to PH: " + lg.getUseParentHandlers());
                }

                // Turning off parent handlers keeps records from reaching the root logger's
                // handlers even if a level check passes.
                lg.setUseParentHandlers(false);
                lgb.setUseParentHandlers(false);
                if (lgb != null) {
                    if (isDebug) {
                        Log.i(TAG, "Was set to: " + lgb.getLevel().toString());
                    }
                }

                if (lgb != null) {
                    lgb.setLevel(Level.OFF);
                }

                if (isDebug) {
                    Log.i(TAG, "LN set to OFF: " + loggerName);
                }

                if (isDebug) {
                    Log.i(TAG, "LN set to: " + lg.getLevel().toString());
                }
            }


            // HTTPLog is kept at SEVERE instead of OFF, but the filter and the removed handlers
            // still stop its output.
            if (loggerName.equals("HTTPLog")) {

                if (isDebug) {
                    Log.i(TAG, "Level: " + lg.getLevel().getLocalizedName());
                }

                lg.setLevel(Level.SEVERE);
                lg.setFilter(new MyFilter());

                java.util.logging.Handler[] handlers = lg.getHandlers();
                for (int i = 0; i < handlers.length; i++) {
                    lg.removeHandler(handlers[i]);
                    if (isDebug) {
                        Log.i(TAG, "removing handlers manually: " + loggerName);
                    }
                }
            }

            if (loggerName.equals("ApacheHTTPLog")) {

                lg.setLevel(Level.OFF);
                lg.setFilter(new MyFilter());
            }

            if (loggerName.equals("global")) {
                lg.setLevel(Level.OFF);
                lg.setFilter(new MyFilter());
            }

            // The empty name is the root logger in java.util.logging.
            if (loggerName.equals("")) {
                lg.setLevel(Level.OFF);
                lg.setFilter(new MyFilter());
            }

            if (isDebug) {
                Log.i(TAG, "LN: " + loggerName);
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        mScrape.onPause();
        mScrape.pauseTimers();
        castiePaused = true;

        if (isDebug) {
            Log.i(TAG, "Castie paused");
        }
    }

    public void checkReconnect() {
        // reconnect
        String curText = deviceselect.getText().toString();

        // The selector still showing its default "select device" text, the phone or tablet string
        // depending on isTablet, means playback state survived but the device connection did not.
        boolean showDefault = curText.equals(getResources().getString(R.string.selectdevice));

        if (isTablet) {
            showDefault = curText.equals(getResources().getString(R.string.selectdevicet));
        }

        if (((isPlaying) || (isPaused)) && (showDefault)) {
            // The device is looked up by id (mode 1) using curDID.
            DeviceDisplay dd = findDeviceBy(curDID, 1);

            if (dd != null) {
                if (isDebug) {
                    Log.i(TAG, "RC: " + dd.device.getId());
                }
                setPlaybackDevice(dd);
                pslRun = "checkRC";
                // Position polling starts 5000 ms after reconnect and the pslRunnable 100 ms
                // later, so position is requested before the playlist step runs; pslRun records
                // which path scheduled it.
                posHandler.postDelayed(posRunnable, 5000);
                handler2.postDelayed(pslRunnable, 5100);
            }
        }
    }

    public void doRate() {
        try {
            // Without a market handler the exception path shows a toast; lastToast is cleared
            // first so the same message is not suppressed.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=amo.castie.roku")));
            hideRating();
        } catch (Exception e) {
            lastToast = "";
            showToast(getResources().getString(R.string.stGPSW), 0);
        }
    }

    public void doReconnect(ConnectableDevice mD) {
        try {
            if (isDebug) {
                Log.i(TAG, "RCF: " + mD.getFriendlyName() + " " + mD.getId() + " :" + lastDID);
            }

            DeviceDisplay dd = null;

            // Castie receivers are matched by friendly name (mode 0); other devices by the last
            // known device id (mode 1).
            if (mD.getFriendlyName().startsWith("Castie-")) {
                dd = findDeviceBy(mD.getFriendlyName(), 0);
            } else {
                dd = findDeviceBy(lastDID, 1);
            }

            if (dd != null) {
                tryPos = false;

                if (isDebug) {
                    Log.i(TAG, "doingRC: " + dd.device.getId());
                }
                setPlaybackDevice(dd);
                pslRun = "DoRC";
                posHandler.postDelayed(posRunnable, 5000);
                handler2.postDelayed(pslRunnable, 5100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void doStatusCheck() {
        try {
            if (iabHelper != null) {
                iabHelper.queryInventoryAsync(inventoryListener);
            }
        } catch (Exception e) {
        }
    }

    IabHelper iabHelper;

    // mode 0 matches the title, 1 the device id, 2 the display id
    public DeviceDisplay findDeviceBy(String curDev, int mode) {
        if (curDev.equals("")) {
            return null;
        }

        try {
            DeviceDisplay found = null;

            for (int i = 0; i < deviceDisplayAdapter.getCount(); i++) {
                DeviceDisplay dd = deviceDisplayAdapter.getItem(i);

                if (mode == 0) {
                    if (dd.title.equals(curDev)) {

                        found = dd;

                        if (isDebug) {
                            Log.i(TAG, "Found: " + curDev);
                        }

                        break;
                    }
                } else if (mode == 1) {
                    if (dd.device.getId().equals(curDev)) {

                        found = dd;

                        if (isDebug) {
                            Log.i(TAG, "Found: " + curDev + " " + dd.device.getFriendlyName());
                        }

                        break;
                    }
                } else if (mode == 2) {
                    if (dd.id.equals(curDev)) {

                        found = dd;

                        if (isDebug) {
                            Log.i(TAG, "Found: " + curDev);
                        }

                        break;
                    }
                }
            }


            if (found != null) {
                return found;
            } else {
                return null;
            }

        } catch (Exception e) {
            ;
        }

        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.aq2 != null) {
            this.aq2.dismiss();
        }

        flushCookies();

        if (faHelper != null) {
            faHelper.destroy();
        }

        try {
            if (posHandler != null) {
                // Pending position and playlist callbacks are removed so they cannot run against
                // the destroyed activity.
                posHandler.removeCallbacks(posRunnable);
            }
            if (handler2 != null) {
                handler2.removeCallbacks(pslRunnable);
            }
            if (mediaInfoTimer != null) {
                mediaInfoTimer.cancel();
            }
        } catch (Exception e) {
            ;
        }

        try {
            if (isDebug) {
                Log.i(TAG, "ODmD");
            }

            // For unpaid users, leaving the app stops playback on the connected device and, unless
            // an image was shown, puts up the welcome screen there.
            if ((this.mDevice != null) && (!isPaid)) {

                this.mDevice.getMediaControl().stop(null);

                if (!isImage) {

                    showWelcomeScreen(1);
                }

            }


        } catch (Exception e) {
            ;
        }

        try {
            if (iabHelper != null) {
                iabHelper.dispose();
            }
        } catch (Exception e) {
            ;
        }

        try {
            CastieNotificationService.cancelAllNow();

        } catch (Exception e) {
            ;
        }


        if (faHelper != null) {
            faHelper.trackPageView("/CastieClose");
        }

        try {
            // Child views are removed before destroy, and the field is nulled so later calls fail
            // into their catch blocks instead of using a destroyed WebView.
            mScrape.removeAllViews();
            mScrape.destroy();
            mScrape = null;
        } catch (Exception e) {
        }

        Log.i(TAG, "onDestroy()");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // The media menu belongs only to the URL text view and is skipped while the WebView is
        // hidden.
        if (v.equals(wvUrlText)) {
            if (this.mScrape.getVisibility() == View.GONE) {
                return;
            }

            menu.setHeaderTitle(getResources().getString(R.string.media_options));

            if (!curWVURL.equals("")) {
                menu.add(0, v.getId(), 0, getResources().getString(R.string.media_options_add));
            }

            if ((playList != null) && (playList.size() > 0)) {
                menu.add(0, v.getId(), 0, getResources().getString(R.string.media_options_play));
            }

            boolean isVideo = false;

            if (!curWVURL.equals("")) {
                String mType = Utils.getMime(curWVURL);

                if (mType.startsWith("video")) {
                    isVideo = true;
                }
            }

            // The subtitle entry needs a video MIME type and a device reporting SRT or WebVTT
            // support; with no device connected the exception is swallowed and the entry is left
            // out.
            if (isVideo) {
                try {
                    if ((mDevice.hasCapability("MediaPlayer.Subtitle.SRT")) || (mDevice.hasCapability("MediaPlayer.Subtitle.WebVTT"))) {
                        menu.add(0, v.getId(), 0, getResources().getString(R.string.media_options_sub));
                    }
                } catch (Exception e) {
                    ;
                }
            }
            if (!curWVURL.equals("")) {
                // Playlists (".m3u") and non-HTTP URLs get no download entry.
                if ((curWVURL.toLowerCase().startsWith("http")) && (!curWVURL.toLowerCase().contains(".m3u"))) {
                    menu.add(0, v.getId(), 0, getResources().getString(R.string.media_options_download));
                }

                menu.add(0, v.getId(), 0, getResources().getString(R.string.media_options_bookmark_media));
                menu.add(0, v.getId(), 0, getResources().getString(R.string.media_options_bookmark_url));
            } else {
                menu.add(0, v.getId(), 0, getResources().getString(R.string.media_options_bookmark_url));
            }


            try {

                if (this.mScrape.canGoForward()) {
                    menu.add(0, v.getId(), 0, getResources().getString(R.string.stGF));
                }

            } catch (Exception e) {
            }

            if (!curWVURL.equals("")) {
                menu.add(0, v.getId(), 0, getResources().getString(R.string.media_options_moreinfo));
            }

            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

}
