package amo.castie.roku;
import amo.utils.PlaylistItem;
import amo.utils.Utils;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import org.apache.http.cookie.Cookie;

public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener,
        PlaylistResultFragment.OnChangedListener, DiscoveryManagerListener,
        android.widget.AdapterView.OnItemClickListener
{
    public static String TAG = "CastieGUI";
    private ArrayAdapter<DeviceDisplay> deviceDisplayAdapter;
    FAHelper faHelper;
    public static String curTitle;
    public static String curDesc;
    public static String curImageUrl;
    public static String curShareUrl;
    public static String curMime;

    public static boolean isPaid = false;
    public ConnectableDevice mDevice;

    IabHelper iabHelper;
    public static String readyToPlayFile = "";
    public static String readyToPlayTitle = "";

    public static int wvi;
    public WifiManager.WifiLock wifil;
    public PowerManager.WakeLock wl;

    public WebView mScrape;

    public static List<PlaylistItem> playList = new ArrayList<PlaylistItem>();
    public static int plPos = 0;
    public static boolean isPlaylist = false;
    public static String lastPlay = "";
    public static String savePL = "";
    public static String infoPlayUrl = "";
    public Timer mediaInfoTimer;
    public ServiceSubscription<MediaControl.PlayStateListener> ssPSL;
    List<Cookie> cookies;
    public static Boolean mayDL = false;
    public static String liStreams = "LiveInternetStreams";

    public ConnectableDevice cDevice;
    public RelativeLayout playbackLayout;
    CapabilityFilter capabilityFilter = new CapabilityFilter("MediaPlayer.Play.Video", "MediaControl.Any","VolumeControl.UpDown");
    SharedPreferences prefs;
    public ListView listview;
    public PowerManager pm;
    public Button stop;
    public Button play;

    public String curAWUrl = "";
    public String curDevice = "";
    public String expDevice = "";
    public String lastDID = "";
    public String lastToast = "";
    public boolean isTablet = false;
    public Boolean isPlaying = false;
    public Boolean isPaused = false;
    public Boolean isStopped = false;
    public String clientWANIP = "";
    public boolean tryPos = false;
    public boolean isImage = false;
    public boolean ccSelected = false;
    public boolean isPortrait = false;
    public boolean doStopNow = false;
    Handler posHandler = new Handler();
    Handler handler2 = new Handler();
    private Handler endCheckHandler = new Handler();
    private boolean backKeyNeeded = false;
    private int retryCount = 0;
    public boolean isDebug = false;

    public void setPlaybackDevice(DeviceDisplay st) {
        if (isDebug) {
            Log.i(TAG, "DD: " + st.device.getFriendlyName());
        }

        expDevice = st.device.getFriendlyName();
        if (mDevice != null) {
            try {
                // The current device is torn down only when a different device is chosen. Picking
                // the same device again keeps its connection and just re-posts cdRunnable.
                if (st.device != mDevice) tdmDevice(true, false, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cDevice = st.device;
        try {
            // The 200 ms delay lets the teardown above run before cdRunnable uses cDevice. cDevice
            // is assigned first, so the runnable sees the new selection.
            handler2.postDelayed(cdRunnable, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> arg0, View arg1, int pos, long arg3)
    {

        // Device selection is allowed only when nothing is playing or paused. Otherwise a tap
        // either tears down a playback whose controls are hidden, or only shows a toast.
        if (!isPlaying && !isPaused) {
            DeviceDisplay st = null;
            try {
                st = deviceDisplayAdapter.getItem(pos);
                if (isDebug) {
                    Log.i(TAG, "DS: " + st.modelName + " " + st.title);
                }

                if (st.id.equals("helpid")) {
                    String descText = getResources().getString(amo.castie.roku.R.string.pbNDD);
                    if (isDebug) {
                        Log.i(TAG, "SDRD");
                    }
                    showPopup(getResources().getString(amo.castie.roku.R.string.pbND), descText, "ndd");
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (st == null) {
                return;
            }
            boolean dOnly = false;
            try {
                List<DeviceService> svcs;
                Boolean dial = false;
                Boolean other = false;
                svcs = st.device.getServices();
                for (DeviceService svc : svcs) {
                    if (isDebug) {
                        Log.i(TAG, "DT: " + svc.getServiceName() + " : " + svc.getServiceDescription().getServiceID());
                    }
                    if (svc.getServiceName().equals("DIAL")) {
                        dial = true;
                    } else {
                        other = true;
                    }
                }
                // Any service other than DIAL clears the DIAL flag, so a device counts as
                // DIAL-only just when every service it lists is named "DIAL". With no services at
                // all, both flags stay false and the device is treated as playable.
                if (other) dial = false;
                if (isDebug) {
                    if (dial) {
                        Log.i(TAG, st.device.getFriendlyName() + " Dial Only...");
                    }
                }
                dOnly = dial;
            } catch (Exception e) {
            }

            if (dOnly) {
                String send = "";
                send = st.title + getResources().getString(amo.castie.roku.R.string.pbDNRD);

                if (isDebug) {
                    Log.i(TAG, "SDRD");
                }
                showPopup(getResources().getString(amo.castie.roku.R.string.pbDNR), send, "ndd");
            } else {
                setPlaybackDevice(st);
            }
        } else {
            if (isPlaying && playbackLayout.getVisibility() == View.GONE) {
                try {
                    if (mDevice != null) tdmDevice(true, false, true);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                isPlaying = false;
            } else {
                try {
                    DeviceDisplay st = deviceDisplayAdapter.getItem(pos);
                    // curDevice holds the section title, a space, then the friendly name. The
                    // prefix is stripped so the name can be compared with the tapped device's
                    // friendly name.
                    String tmp = curDevice.replace(getResources().getString(amo.castie.roku.R.string.title_section1) + " ", "");


                    if (!st.device.getFriendlyName().equals(tmp)) {
                        // lastToast is cleared before each forced toast here and elsewhere. This
                        // suggests showToast suppresses a message equal to lastToast, so clearing
                        // it lets the same text show again.
                        lastToast = "";
                        showToast(getResources().getString(amo.castie.roku.R.string.stPSCPI), 0);
                    } else {
                        showToast(getResources().getString(amo.castie.roku.R.string.stAC), 0);
                    }
                } catch (Exception e) {
                    lastToast = "";
                    showToast(getResources().getString(amo.castie.roku.R.string.stPSCPI), 0);
                }
            }
        }
    }

    public void setPlayback() {
        if (isDebug) Log.i(TAG, "Setting playback");
        isPBEnding = false;
        // An image is not counted as playing, so image display keeps isPlaying false and the
        // controls treat it as idle.
        if (!isImage) isPlaying = true;
        isPaused = false;
        isStopped = false;
        tryPos = false;

        try {
            // Each call builds new lock objects and overwrites wl and wifil. A lock held from an
            // earlier call is no longer reachable through these fields.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Castie:pwakelock");
            // WIFI_MODE_FULL_HIGH_PERF exists only from API 12 (HONEYCOMB_MR1). Older releases
            // fall back to WIFI_MODE_FULL.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
                wifil = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Castiewifilock");
            } else {
                wifil = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Castiewifilock");
            }
            if (isDebug) Log.i(TAG, "Locks set");
        } catch (Exception e) {
            if (isDebug) Log.i(TAG, "Locks set err");
        }

        // play may be set from a listener thread, so the icon change is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                play.setBackgroundResource(amo.castie.roku.R.drawable.ic_action_pause);
            }
        });

    }

    public MediaControl.PlayStateListener psl = new MediaControl.PlayStateListener() {

        @Override
        public void onSuccess(final MediaControl.PlayStateStatus playStateStatus) {
            final String curPS = playStateStatus.name();

            if (isDebug) {
                Log.i(TAG, "PS: " + curPS + " : " + tryPos);
            }

            // A "Playing" report while isPlaying is false runs setPlayback first, which takes
            // fresh locks. The "Playing" branch below then sets the flags again, which is
            // harmless.
            if (!isPlaying && curPS.contains("Playing")) {
                setPlayback();
            }
            // The !isPaused guard keeps repeated Paused or Buffering reports from re-posting the
            // icon change. Buffering is treated the same as a pause.
            if ((curPS.contains("Paused") || curPS.contains("Buffering")) && !isPaused) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isPlaying) {
                            try {
                                play.setBackgroundResource(amo.castie.roku.R.drawable.ic_action_play);
                            } catch (NullPointerException e) {
                            }
                        }
                    }
                });

                isPaused = true;
                isPlaying = false;
                tryPos = false;
            } else if (curPS.contains("Playing")) {
                isPlaying = true;
                isPaused = false;
                isStopped = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            play.setBackgroundResource(amo.castie.roku.R.drawable.ic_action_pause);
                        } catch (NullPointerException e) {
                        }
                    }
                });
            } else if (curPS.contains("Finished")) {
                isPlaying = false;
                isPaused = false;
                isStopped = true;
                tryPos = false;

            } else if (curPS.contains("Idle")) {
                isPlaying = false;
                isPaused = false;
                isStopped = true;
                tryPos = false;
            } else if (curPS.equals("Unknown") && retryCount < 20) {
                retryCount++;
                try {
                    // doStopNow stops the re-query loop once a stop has been requested, so a
                    // stopped session does not keep polling.
                    if (!doStopNow) {
                        if (mDevice != null) mDevice.getMediaControl().getPlayState(this);
                    }
                } catch (NullPointerException e) {

                }
            } else {
                isPlaying = false;
            }

        }

        @Override
        public void onError(ServiceCommandError error) {
            isPlaying = false;
            isPaused = false;
            tryPos = false;
        }
    };

    @Override
    public boolean OnCheckPermissions() {
        return checkPermissions();
    }

    public boolean isPBEnding = false;
    private boolean pendingFlag = false;
    public int pLoads = 0;


    public long wvBlocks = 0;
    public long cMediaP = 0;

    public void checkPageLoads(int pl) {
        // This runs every fifth page load. pl is the caller's load count, and pLoads is reset so
        // the count starts again. On other loads, an interstitial fires whenever wvBlocks is a
        // multiple of 50, including 0. The increment moves it off that multiple, so it fires once
        // per crossing.
        if (pl % 5 == 0) {
            pLoads = 0;

            updateBlockCount();
        } else {

            if (wvBlocks % 50 == 0) {

                wvBlocks++;
                triggerInter();
            }
        }
    }

    @Override
    public void OnPathChanged(String data) {
        if (isDebug) Log.i(TAG, "OPC: " + data);
        if (data.equals("Browser") || data.equals("BrowserFeatured") || data.equals("BrowserSupport")) {
            backKeyNeeded = false;
            showHideFragment(false);


            if (data.equals("BrowserFeatured")) {
                String redir = "http://streamhub.example/app/featured.html" + generateCQS();
                doLoadUrl(redir);
            } else if (data.equals("BrowserSupport")) {
                String redir = "http://streamhub.example/app/support.html" + generateCQS();
                doLoadUrl(redir);
            } else {
                try {
                    if (!mScrape.canGoBack()) doLoadUrl(getWebHome());
                } catch (Exception e) {
                }
            }
        }
    }

    public void doLoadUrl(String url) {
        if (url == null || url.equals("")) url = getWebHome();
        try {
            mScrape.loadUrl(url);
        } catch (Exception e) {

        }
    }

    @Override
    public void OnPLRYouTubeURI(String URI) {
        savePL = URI;
        if (URI.equals("Home")) {
            if (isDebug) Log.i(TAG, "Going home, going home...we're going home...");
            loadMediaFragment();
            backKeyNeeded = false;
        } else {
            URI.contains(liStreams);
        }


    }

    @Override
    public void setMetaData(String title, String desc, String awURL) {
        if (isDebug) Log.i(TAG, "setMetaData called...");
        curTitle = title;
        curDesc = desc;
        curImageUrl = awURL;
        curAWUrl = awURL;
    }

    public void updateBlockCount() {
        if (isDebug) Log.i(TAG, "Updating BC: " + wvBlocks);
        // A zero count is never written, so a stored value is never overwritten with 0. The same
        // applies to cMediaP below.
        if (wvBlocks == 0) return;
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("adsBlocked", wvBlocks);
            editor.commit();
        } catch (Exception e) {
        }
        try {
            if (faHelper != null) faHelper.trackPageView("/CastieBrowseW");
        } catch (Exception e) {
        }
    }

    public void updateMediaCount() {
        if (isDebug) Log.i(TAG, "Updating MC: " + cMediaP);
        if (cMediaP == 0) return;
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("castiePlayed", cMediaP);
            editor.commit();
        } catch (Exception e) {
        }

    }

    public void updateWVI() {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("wvi", wvi);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public void updateDID() {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("castieDID", lastDID);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public void storeMeta() {
        try {

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("curTitle", curTitle);
            editor.putString("curDesc", curDesc);
            editor.putString("curImageUrl", curImageUrl);
            editor.putString("curShareUrl", curShareUrl);

            editor.putString("infoPlayUrl", infoPlayUrl);
            editor.putString("lastPlay", lastPlay);
            editor.commit();
            if (isDebug) Log.i(TAG, "Meta Stored");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void storeLP(String url) {
        try {
            // Writing is skipped when the URL equals the stored lastPlay. A null url throws, is
            // caught, and is only logged.
            if (url.equals(lastPlay)) return;
            SharedPreferences.Editor editor = prefs.edit();
            lastPlay = url;
            editor.putString("lastPlay", url);

            editor.commit();

            if (isDebug) Log.i(TAG, "Meta Stored");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSearchSelected(String val) {
        if (isDebug) Log.i(TAG, "IN: " + val);
    }

    @Override
    public void OnShareURI(String shareURI) {
        if (shareURI.startsWith("http")) {
            // LAN addresses in the 192.168 and 10. ranges are prefixed with the WAN IP and LAN
            // port, as are relative paths. Note that the whole original URL, scheme included, ends
            // up appended after the port.
            if (shareURI.contains("//192.168") || shareURI.contains("//10.")) {
                shareURI = "http://" + clientWANIP + ":" + Utils.getLANPort() + shareURI;
            }
        } else {
            shareURI = "http://" + clientWANIP + ":" + Utils.getLANPort() + shareURI;
        }
        try {
            if (faHelper != null) faHelper.trackPageView("/ShareTask");
            new ShareTask().execute(shareURI);
        } catch (Exception e) {

        }
    }

    @Override
    public void OnSubtitleSearch(MediaObject curFile) {
        doSubtitleSearch(curFile);
    }

    @Override
    public void OnPlaylistAddItem(MediaObject curFile) {
        addToPlaylist(curFile);
    }

    @Override
    public void OnPlaylistAdd(List<MediaObject> curFiles) {
        // The playlist is replaced, not appended to. A null list skips the clear but then throws
        // in the loop below.
        if (curFiles != null) playList.clear();
        boolean gotOne = false;

        // Items whose construction throws are skipped one by one. The toast appears only if at
        // least one item was added.
        for (MediaObject curFile : curFiles) {
            PlaylistItem newItem = null;
            try {
                newItem = new PlaylistItem(curFile.getTitle(), curFile.getDesc(), curFile.getItemURL(), curFile.getItemURL(), curFile.isCoverLocation(), "");

                playList.add(newItem);
                gotOne = true;
            } catch (Exception e) {

            }
        }
        if (gotOne) {
            lastToast = "";
            showToast(getResources().getString(amo.castie.roku.R.string.stPLIA), 0);
        }
    }

    @Override
    public void OnPlaylistPlay(MediaObject playNow) {
        startPlaylist(0);
    }

    public void stopPlaylistAndClear() {
        isPlaylist = false;
        playList.clear();
        // plPos -1 marks a cleared list, while stopPlaylist leaves 0 so the list can restart from
        // the top.
        plPos = -1;
        showPlaybackControls(false);
    }

    public void stopPlaylist() {
        isPlaylist = false;
        plPos = 0;
    }

    public void startPlaylist(int plPosp) {
        try {
            // Running past the end ends the playlist: playback stops, the end-of-list toast shows,
            // and plPos resets to 0. An index below 0 is not caught here and fails in get, which
            // lands in the catch below.
            if (plPosp >= playList.size()) {
                showToast(getResources().getString(amo.castie.roku.R.string.stPLE), 1);
                isPlaylist = false;
                doStopNow = true;
                cancelMediaInfo("End");
                endPlaybackVisuals();
                plPos = 0;
                return;
            }
            try {
                CastieNotificationService.getInstance().removeAllNotifications();
            } catch (Exception e) {

            }
            final PlaylistItem cPL = playList.get(plPosp);
            if (isDebug) Log.i(TAG, "Starting PL: " + plPosp + " " + cPL.getTitle());

            // A single-item list plays without setting isPlaylist, so it is not treated as a
            // playlist.
            if (playList.size() > 1) {
                isPlaylist = true;
            }
            plPos = plPosp;
            try {
                // The current media is stopped first, and the next item is sent 1 s later so the
                // stop reaches the device before the new URI.
                if (mDevice != null) mDevice.getMediaControl().stop(null);
            } catch (Exception e) {
            }
            endCheckHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    OnPlaybackURI(cPL.getItemUrl(),cPL.getTitle(),cPL.getDescription(),cPL.getImageUrl(),cPL.getSubtitle());
                }
            }, 1000);

        } catch (Exception e) {
            dialogShow(false);
            e.printStackTrace();
            isPlaylist = false;
        }
    }

    public static void getReadyToPlay(String f, String t) {
        readyToPlayFile = f;
        readyToPlayTitle = t;
    }

    @Override
    public void OnDownloadURI(MediaObject curFile) {
        if (curFile.getItemURL() != null && mayDL) {

            if (curFile.getItemURL().startsWith("http")) {

                runDownloadTask(curFile.getItemURL(), curFile.getTitle());
            } else {
                showToast(getResources().getString(amo.castie.roku.R.string.stNS), 0);
            }
        } else {

            if (curFile.getItemURL() != null && !isPaid) {
                showPopup(getResources().getString((amo.castie.roku.R.string.pbPremium)), getResources().getString((amo.castie.roku.R.string.pbDownload)), "upgrade");
            } else {
                showToast(getResources().getString(amo.castie.roku.R.string.stNS), 0);
            }
        }
    }

    @Override
    public void OnPlaybackURI(String URI, MediaObject curFile) {
        curAWUrl = curFile.isCoverLocation();
        curImageUrl = curFile.isCoverLocation();
        curTitle = curFile.getTitle();
        curMime = Utils.getMime(URI);
        curDesc = curFile.getDesc();
        curShareUrl = URI;
        infoPlayUrl = URI;

        // If curDevice no longer matches a known device, the closed-caption selection is dropped.
        if (findDeviceBy(curDevice, 0) == null) ccSelected = false;

        if (mDevice == null) {
            showPleaseSelect(null);
        } else {

            // SMB streams and the generated castie.m3u8 are served by the local server and need
            // the Wi-Fi PIN as a query parameter. For m3u8 the URI is rebuilt from the local IP
            // and LAN port. Other URIs are only tracked here.
            if (URI.contains("stream.smb")) {
                if (isDebug) Log.i(TAG, URI);
                if (faHelper != null) faHelper.trackPageView("/PlaybackSMB");
                playContent(URI + "?pin=" + Utils.getWifiPIN(), mDevice, curFile.getTitle(), curFile.getDesc(), curFile.isCoverLocation(), curFile.getSubinfo());
            } else if (URI.contains("castie.m3u8")) {
                if (faHelper != null) faHelper.trackPageView("/PlayAll");
                playContent("http://" + Utils.getLocalIpAddress() + ":" + Integer.toString(Utils.getLANPort()) + "/castie.m3u8?pin=" + Utils.getWifiPIN(), mDevice, curFile.getTitle(), curFile.getDesc(), curFile.isCoverLocation(), curFile.getSubinfo());
            } else {
                if (faHelper != null) faHelper.trackPageView("/Playback");
            }
        }
    }

    public void showPleaseSelect(String execContinue) {
        // The device list is shown if it is hidden, and always on a tablet in landscape.
        if (listview.getVisibility() == View.GONE || (isTablet && !isPortrait)) swapVisibilityLV(1);
        lastToast = "";
        if (execContinue != null) {
            showToast(getResources().getString(amo.castie.roku.R.string.stSPS), 1);
        } else {
            showToast(getResources().getString(amo.castie.roku.R.string.stSPSO), 0);
        }
    }

    public void showWelcomeScreen(final int sType) {

        if (mDevice != null) {
            try {
                List<DeviceService> svcs = mDevice.getServices();
                boolean canPlay = false;
                for (DeviceService svc : svcs) {
                    // Devices offering Chromecast, FireTV or Roku skip the welcome image entirely.
                    if (svc.getServiceName().equals("Chromecast") || svc.getServiceName().equals("FireTV") ||  svc.getServiceName().equals("Roku")) {
                        canPlay = true;
                    }
                }
                if (canPlay) return;
            } catch (Exception e) {

            }
        }

        showPlaybackControls(false);
        try {
            // Position polling, play-state polling and the media-info timer are stopped before the
            // welcome image replaces the current media.
            if (posHandler != null) posHandler.removeCallbacks(posRunnable);
            if (handler2 != null) handler2.removeCallbacks(pslRunnable);
            if (mediaInfoTimer != null) mediaInfoTimer.cancel();

        } catch (Exception e) {

        }
        try {
            if (isDebug) Log.i(TAG, "Prep SWS");
            String curAWUrl = "http://" + Utils.getLocalIpAddress() + ":" + Integer.toString(Utils.getLANPort()) + "/castie/welcome.jpg?pin=" + Utils.getWifiPIN();
            // sType 1 uses the remote welcome image. Any other value uses the image from the local
            // server, protected by the PIN.
            if (sType == 1) curAWUrl = "http://streamhub.example/app/welcome.jpg";
            // The play-state listener is detached so the image display does not report as a
            // playback state change.
            if (ssPSL != null) ssPSL.removeListener(psl);
            mDevice.getMediaPlayer().displayImage(new MediaInfo.Builder(curAWUrl, "image/jpg").build(), null);
            isPlaying = false;
            isImage = true;
            isPaused = false;
            if (isDebug) Log.i(TAG, "SWS");
        } catch (Exception e) {

        }
        // The controls are hidden again after the display attempt, whether or not it succeeded.
        showPlaybackControls(false);
    }

}
