package amo.castie.roku;

import amo.smb.SambaServers;
import amo.utils.PlaylistItem;
import amo.utils.VideoWV;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.LaunchSession;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.apache.http.cookie.Cookie;

/**
 * Activity that discovers cast devices, connects to one, and tracks its playback state through
 * device, play-state and timer callbacks. Most state is held in public fields read and written
 * from several callbacks, so changing one flag affects the runnables below.
 */
public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener {

    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 0x2FF5;
    private static boolean checkFlag = false;
    public static String curTitle;
    public static String curDesc;
    public static String curImageUrl;
    public static String curShareUrl;
    public static String curYTShareUrl;
    public static String curMime;
    public static MediaInfo lastMI = null;
    private static boolean busy = false;
    public static Boolean bmLoading = false;
    public static Boolean webLoading = false;
    public static String webLoadUrl = "";
    public static boolean isPaid = false;
    public static List<PlaylistItem> playList = new ArrayList<>();
    public static int plPos = 0;
    public static boolean isPlaylist = false;
    public static boolean isFFRW = false;
    public static String searchE = "";
    public static String aDirectory = "";
    public static ActionBar actB;
    public static String lastPathURI = "";
    public static String lastPlay = "";
    public static int timeJump = 30;
    public static boolean showPU = false;
    public static String curRating = "";
    public static String curRuntime = "";
    public static String infoPlayUrl = "";
    public static String moreInfoUrl = "";
    public static boolean isCastieUWP = false;
    public static boolean castieInstall = false;
    public static Boolean mayPlay = false;
    public static Boolean mayDL = false;
    public static String liStreams = "LiveInternetStreams";
    public static CastieBookmark bml;
    public static String regionCode;
    public static String regionLang;
    public static boolean isTorrentStream = false;
    public static String viewFile = "";
    public static String viewTitle = "";
    public static String viewTag;
    public static boolean isRokuInstalled = false;
    public static boolean isAFTVInstalled = false;
    public static boolean aftvInstall = false;
    public static boolean rokuInstall = false;
    public static String torrentSel = "";
    public static boolean clearWVCache = false;
    public static boolean orTryPos = false;
    public static String rokuIP = "";
    public static String rokuPO = "";
    public static String readyToPlayFile = "";
    public static String readyToPlayTitle = "";
    public static String lastreadyToPlayFile = "";
    public static boolean launchFolder = false;
    public static boolean hasSTSupport = false;
    public static String TAG = "CastieGUI";
    public static String TAG_DL = "CastieDL";
    public static String TAG_YTH = "CastieYTH";
    public static int wvi = 0;
    public static int versionCode;
    public static String versionName;
    public static int lastSTS;
    public static int dls;

    public static String savePL = "";

    private boolean updateFlag = false;

    public AlertDialog pairingCodeDialog;
    public AlertDialog pairingAlertDialog;
    public View footerView;
    public int dpPadding90;
    public List<SambaServers> ss;
    public FrameLayout fragLayout;
    public String ytTitle = "";
    public long curTime = 0L;
    public Button ffBtn;
    private AdView adView;
    public Button rwdBtn;
    public RelativeLayout playbackLayout;
    public ImageView btnInfo;
    public ProgressDialog spinDialog;
    public TimerTask curTTask;
    public Timer mediaInfoTimer;
    public Intent servers = null;
    public boolean isValid = false;
    public Toolbar tBar;
    public ConnectableDevice cDevice;
    public boolean isImage = false;
    public String webHome = "";
    public TextView wvUrlText;
    public RelativeLayout wvRelLayout;
    public Context tContext;
    FAHelper faHelper;

    public int pLoads = 0;
    public int mRedirectCount = 0;
    public String lastUrl = "";
    public String loadingUrl = "";
    public TextView deviceselect;
    public int devicePosition;
    public boolean isReloading = false;
    public boolean safeReload = false;
    public int wvWidth = 0;
    public int wvMul = 0;
    public String jsCode;
    public String htmlCode;
    public String lastC = "";
    public String creds = "";
    public ProgressBar wvPBar;
    public ListView listview;
    public long cMediaP = 0L;
    public SwipeRefreshLayout mySwipeRefreshLayout;
    public boolean tryPos = false;
    public boolean retrySeek = false;
    public Map<String, ConnectableDevice> allDevices;
    public Timer getMediaInfoTimer;
    public String castie_id;
    public boolean checkPlay = false;
    public boolean doStopNow = false;
    public boolean setBuff = false;
    SharedPreferences prefs;
    public boolean isStream = true;
    public boolean infoPlay = false;
    public PowerManager pm;
    public SeekBar sb;
    public TextView txtCur;
    public TextView txtMax;
    public long lastPBErr = 0L;
    public PowerManager.WakeLock wl;
    public WebView mScrape;
    public Button play;
    public Button pause;
    public Button stop;
    public ImageView btnRepeat;
    public boolean isDebug = false;
    /**
     * Listener attached to the device chosen for connection. Connectable device callbacks may
     * arrive off the UI thread, so view updates inside it are posted with runOnUiThread.
     */
    public ConnectableDeviceListener deviceListener = new ConnectableDeviceListener() {
        @Override
        public void onDeviceReady(ConnectableDevice device) {
            // mDevice is replaced on every ready event, so later runnables act on the most
            // recently connected device.
            mDevice = device;

            // Subtitle support is recomputed per device; if the capability query throws,
            // hasSTSupport keeps the value from the previous device.
            try {
                if (mDevice.hasCapability("MediaPlayer.Subtitle.SRT") || mDevice.hasCapability("MediaPlayer.Subtitle.WebVTT"))
                    hasSTSupport = true;
                else hasSTSupport = false;
            } catch (Exception e) {
            }

            // A device without MediaControl leaves mMediaControl as it was; pslRunnable retries
            // the lookup later.
            try {
                mMediaControl = mDevice.getCapability(MediaControl.class).getMediaControl();
            } catch (Exception e) {
            }
            // The comparison is by reference, not content, so an equal but distinct empty string
            // still counts as set. Either branch clears expDevice, so the expected name is applied
            // at most once per connection.
            if (expDevice != ""
                    && mDevice.getFriendlyName().equals(expDevice)) {
                expDevice = "";
            } else {
                Log.i(TAG, "exp mismatch, fixing...");
                // On a mismatch the device is renamed to the expected name, even when that name is
                // empty.
                mDevice.setFriendlyName(expDevice);
                expDevice = "";
            }
            if (isDebug)
                Log.i(TAG, "ODR: " + mDevice.getFriendlyName());
            // curDevice carries the localized section prefix; posRunnable strips that prefix again
            // before comparing with lastPlay.
            curDevice = getResources().getString(R.string.title_section1) + " " + mDevice.getFriendlyName();
            try {
                // Only services named exactly "Roku" or "FireTV" are inspected; other services are
                // ignored. Any exception ends the loop silently.
                for (DeviceService service : device.getServices()) {
                    if (service.getServiceName().equals("Roku")) {
                        if (service.getServiceDescription() != null) {
                            rokuIP = service.getServiceDescription().getIpAddress();
                            rokuPO = Integer.toString(service.getServiceDescription().getPort());
                            // The install check runs only while rokuInstall is false, so it is
                            // skipped once that flag is set.
                            if (!rokuInstall) checkRokuInstall(rokuIP);
                        }
                    } else if (service.getServiceName().equals("FireTV")) {
                        if (service.getServiceDescription() != null)
                            service.getServiceDescription().getCastie();
                    }
                }
            } catch (Exception e) {
            }
            // lastDID is kept equal to the newly ready device id.
            curDID = mDevice.getId();
            lastDID = curDID;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceselect.setText(curDevice);
                    updateDID();
                    try {
                        // Either dialog may be uninitialized or hidden; the catch covers the
                        // uninitialized case so that closing an unused dialog never breaks the
                        // ready handling.
                        if (pairingAlertDialog.isShowing()) pairingAlertDialog.dismiss();
                        if (pairingCodeDialog.isShowing()) pairingCodeDialog.dismiss();
                    } catch (Exception ee) {
                    }
                }
            });
            // Any pending play-state resubscription is cancelled before the info runnable is
            // scheduled 250 ms later. The position check follows 6000 ms later, giving the device
            // time to report state.
            handler2.removeCallbacks(pslRunnable);
            handler2.postDelayed(infoRunnable, 250);
            setupVolumeListener();
            // Records who triggered the next play-state subscription; it appears only in the debug
            // log.
            pslRun = "ODR";
            posHandler.postDelayed(posRunnable, 6000);
            // The friendly name is stored; posRunnable compares it with lastPlay to decide whether
            // to resume position polling.
            storeLP(mDevice.getFriendlyName());
        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {
            if (isDebug)
                Log.i(TAG, "ODD: " + device.getFriendlyName());
            // Wait to remove device if playing
            if (!isPlaying && !isPaused)
                connectEnded(device);
        }

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
            try {
                // FIRST_SCREEN needs confirmation on the TV, while PIN_CODE and MIXED need a code
                // entered. NONE shows nothing. A show failure is only printed in debug mode.
                switch (pairingType) {
                    case FIRST_SCREEN:
                        pairingAlertDialog.show();
                        break;
                    case PIN_CODE:
                    case MIXED:
                        pairingCodeDialog.show();
                        break;
                    case NONE:
                    default:
                        break;
                }
            } catch (Exception e) {
                if (isDebug)
                    e.printStackTrace();
            }
        }

        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            if (isDebug)
                Log.e(TAG, ServiceCommandError.getError(0).getMessage());
            connectFailed(device);
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
        }
    };
    public ServiceSubscription<MediaControl.PlayStateListener> ssPSL;
    public String pslRun = "";
    public MediaControl mMediaControl;
    public String detectedDeviceNow = "";
    /**
     * Fire-and-forget request callback; the result is only logged in debug mode.
     */
    AjaxCallback<String> gsvCallback = new AjaxCallback<String>() {
        @Override
        public void callback(String url, String result, AjaxStatus status) {
            if (isDebug)
                Log.i(TAG, "gsv: " + status.getMessage());
        }
    };
    public ArrayList<HashMap<String, String>> LIST;
    public DeviceAdapter adapter;
    private Animation animation;
    public String castie_sessionId;

    List<Cookie> cookies;
    public PrintStream ps = System.out;
    public String curAWUrl = "";
    public boolean upnp = false;
    public ConnectableDevice mDevice;
    public String castie_itemId;
    public LaunchSession mLaunchSession;
    public ProgressDialog dialog;
    public String curDevice = "";
    public String expDevice = "";
    public String curDID = "";
    public String lastDID = "";
    public String lastToast = "";
    private String savedValue = "";
    protected AQuery aq;
    protected AQuery aq2;
    public String wvTitle = "";
    public String wvDesc = "";
    public String wvArtUrl = "";
    public int tYDown = 0;
    public DiscoveryManager mDiscoveryManager;
    public LinearLayout llHide;
    List<siteList> siteLists = new ArrayList<>();
    List<VideoWV> videoViews = new ArrayList<>();
    public long lastTPos = 0L;
    public long lastTPosR = 0L;
    public long wvBlocks = 0L;
    public WifiManager.WifiLock wifil;
    public String currentIP = "";
    public String clientWANIP = "";
    public int wvLeft = 0;
    public TextView tablet;
    public boolean tabletLV = true;
    public int curD = 0;
    public boolean mPP = false;
    public boolean mPPU = false;
    /**
     * End-check runnable. When the last reported state is "Finished" or starts with "Error", it
     * tears down the media info timer and notifications and shows the playback error popup.
     */
    public Runnable ecRunnable = new Runnable() {
        @Override
        public void run() {
            CastieGUI.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mDevice != null) {
                            if (lastPState.equals("Finished") || lastPState.startsWith("Error")) {
                                // Rate limit: at most one error popup per 5000 ms, even when the
                                // runnable fires repeatedly for the same finished state.
                                if (System.currentTimeMillis() - lastPBErr > 5000) {
                                    lastPBErr = System.currentTimeMillis();
                                    if (isDebug)
                                        Log.i(TAG, "eCheck: " + setBuff + " : " + curTime);
                                    setBuff = false;
                                    lastPStop = System.currentTimeMillis();
                                    cancelMediaInfo("End");
                                    try {
                                        CastieNotificationService.getInstance().removeAllNotifications();
                                    } catch (Exception r) {
                                    }
                                    showPopup("Playback error", getResources().getString(R.string.pbError),
                                            "pbError");
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    public boolean noCount = false;
    public int ccErrC = 0;
    public String ytSig = "";
    public boolean ccSelected = false;
    public boolean upgradeCancel = false;
    public boolean ccStatusError = false;
    public boolean repeatAll = false;
    public boolean runningCancel = false;
    public boolean isPortrait = false;
    public boolean lastYTA = false;
    public boolean allowRoaming = false;
    public String curWVURL = "";
    public String lastYTUrl = "";
    public String castie_QS = "";
    public Boolean isPlaying = false;
    public Boolean isPaused = false;
    public Boolean isStopped = false;
    public Boolean autoStart = false;
    public Boolean onLoaded = false;
    public boolean showSuccess = false;
    public Boolean isMuted = false;
    public Boolean autoRestart = true;
    public Boolean forceNWV = false;
    public Boolean pbCounted = false;
    public int ucpause = 0;
    public int ucstop = 0;
    public boolean castiePaused = false;
    public boolean isPBEnding = false;
    public boolean needsInterS = false;
    public boolean isitShowing = false;
    public long lastIShow = 0L;
    public int cDownloads = 0;
    /**
     * Play-state subscriber. It matches states by string prefix of toString(), so the device
     * service's text form decides which branch runs.
     */
    public MediaControl.PlayStateListener psl = new MediaControl.PlayStateListener() {
        @Override
        public void onSuccess(MediaControl.PlayStateStatus object) {
            setBuff = false;
            // A stop requested while the subscription was active is carried out on the next state
            // report. The subscription is dropped first, so no further states arrive for this
            // session.
            if (doStopNow) {
                ssPSL.unsubscribe();
                doStopNow = false;
                if (object.toString().startsWith("playing")) {
                    mMediaControl.stop(null);
                    pbCounted = false;
                    try {
                        CastieNotificationService.getInstance().removeAllNotifications();
                    } catch (Exception e) {
                    }
                }
            }
            try {
                // The transition flags flip only on change (the !isPlaying and !isPaused guards),
                // so repeated identical reports cause no extra work.
                if (object.toString().startsWith("playing") && !isPlaying) {
                    if (isDebug)
                        Log.i(TAG, "PS: " + object.toString());
                    isPlaying = true;
                    isPaused = false;
                    isPBEnding = false;
                    isFFRW = false;
                    isStopped = false;
                    playbackEnding = false;
                } else if (object.toString().startsWith("idle")) {
                    try {
                        CastieNotificationService.getInstance().removeAllNotifications();
                    } catch (Exception e) {
                    }
                }
                if (object.toString().startsWith("paused") && !isPaused) {
                    if (isDebug)
                        Log.i(TAG, "PS: " + object.toString());
                    isPlaying = false;
                    isPaused = true;
                    isFFRW = false;
                } else if (object.toString().startsWith("stopped") && !isPaused && !isPlaying) {
                    if (isDebug)
                        Log.i(TAG, "PS: " + object.toString());
                    if (!isStopped) {
                        isPlaying = false;
                        isPaused = false;
                        isStopped = true;
                    }
                }
            } catch (Exception e) {
            }
            // Unlike the prefix checks above, this is an exact, case-insensitive match on
            // "playing".
            if (object.toString().equalsIgnoreCase("playing")) {
                onLoaded = true;
                autoStart = true;
                needsInterS = true;
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
            if (isDebug)
                Log.e(TAG, "PS Error:" + error.toString());
            cancelMediaInfo("End");
        }
    };
    private InterstitialAd interstitialAd;
    public String lastPState = "";
    private boolean pendingFlag = false;
    public int tXDown = 0;
    private ImageView iconView;
    private TextView tvErrorMsg;
    private TextView tvInfoMsg;
    public long lastPStop = 0L;
    public long lastPSRes = 0L;
    private ImageView artView;
    private ImageView thumbView;
    private List<String> firstStrings = null;
    private List<String> secondStrings = null;
    public int lastLANPort = 0;
    public int lastSMBPort = 0;
    public int llHideW = 0;

    public long lastCCheck = 0L;
    public boolean playbackEnding = false;
    public long lastRS = 0L;
    public long curRS = 0L;
    public long posCT = 0L;
    private String lastText = "";
    public boolean stAuto = true;
    public boolean portMapSet = false;
    public boolean saUPNP = true;
    public int lastUrlIN = 0;
    public int lastUrlMax = 4;
    public int lastUrlC = 0;
    public boolean openDialogOnce = true;
    public boolean openAppPSettings = false;
    public long lastPSLRun = 0L;
    public String lastPopup = "";
    public int tBrowseMF = 0;
    public Float mVolume = 1.0f;
    public Float sVolume = 1.0f;
    public boolean volChange = false;
    int displayIndex = 0;
    private String timeDisplayMode = "dur";
    /**
     * Position poll. It runs at most once per 1000 ms and, because tryPos latches true, only once
     * per connection unless orTryPos forces another run.
     */
    public Runnable posRunnable = new Runnable() {
        @Override
        public void run() {
            CastieGUI.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (System.currentTimeMillis() - lastTPos >= 1000) {
                        lastTPos = System.currentTimeMillis();
                        if (isDebug)
                            Log.i(TAG, "TPos: " + tryPos);
                        if (isDebug)
                            Log.i(TAG, "LP: " + lastPlay + "\r\n" + curDevice);
                        // Example: with a section prefix of "Device:", curDevice "Device: Living
                        // Room" becomes "Living Room" and is compared with lastPlay.
                        if ((lastPlay.equals(curDevice.replace(getResources().getString(R.string.title_section1) + " ", "")) && !tryPos) || orTryPos) {
                            tryPos = true;
                            orTryPos = false;
                            tryDurationInfo();
                            tryPositionInfo();
                        }
                    }
                }
            });
        }
    };
    public int tpips = 0;
    public int wvTop = 0;
    public boolean disableADs = true;
    public boolean procOnce = false;
    public boolean userRated = false;
    public boolean dontask = false;
    public boolean isSVMChecking = false;
    CapabilityFilter capabilityFilter = new CapabilityFilter("MediaPlayer.Play.Video",
            "MediaControl.Any",
            "VolumeControl.UpDown");
    CapabilityFilter displayImageFilter = new CapabilityFilter("MediaPlayer.Display.Image");
    /**
     * Re-subscribes to play state at most once per 1000 ms. Removing the old listener first keeps
     * psl from being registered twice.
     */
    public Runnable pslRunnable = new Runnable() {
        @Override
        public void run() {
            CastieGUI.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (System.currentTimeMillis() - lastPSLRun > 1000) {
                        if (isDebug)
                            Log.i(TAG, "PSL Run..." + pslRun);
                        try {
                            lastPSLRun = System.currentTimeMillis();
                            try {
                                if (ssPSL != null)
                                    ssPSL.removeListener(psl);
                            } catch (Exception e) {
                            }
                            if (mMediaControl != null) {
                                // Images have no play state, so no subscription is made while
                                // isImage is set.
                                if (!isImage)
                                    ssPSL = mMediaControl.subscribePlayState(psl);
                            } else {
                                // If media control was not available when the device became ready,
                                // it is looked up again here. A missing capability throws and is
                                // swallowed.
                                mMediaControl = mDevice.getCapability(MediaControl.class).getMediaControl();
                                if (!isImage)
                                    ssPSL = mMediaControl.subscribePlayState(psl);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    };
    public boolean wvVideoFound = false;

    /**
     * Connects cDevice on the UI thread. The listener is added before connect() so that the ready
     * and pairing callbacks are not missed.
     */
    public Runnable cdRunnable = new Runnable() {
        @Override
        public void run() {
            CastieGUI.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        cDevice.addListener(deviceListener);
                        // Clearing the pairing type lets the device service choose its own pairing
                        // method.
                        cDevice.setPairingType(null);
                        cDevice.connect();
                        Log.i(TAG, "Attempting connect..." + cDevice.getFriendlyName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    public AlertDialog dlg = null;
    public boolean openYTLocal = false;
    /**
     * Restarts discovery on the UI thread; it does nothing if discovery was never set up.
     */
    public Runnable rsRunnable = new Runnable() {
        @Override
        public void run() {
            CastieGUI.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mDiscoveryManager != null) mDiscoveryManager.reStart();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    public boolean isHLS = false;
    public String scrapeURL = "";
    public long lastSCheck = 0L;
    public String wifiPIN = "";
    public int fMI = 0;
    public long lastcurTime = 0L;
    public long curTimeM = 0L;
    public long curDur = 0L;
    public long curDurM = 0L;
    public long curPos = 0L;
    public long lastPos = 0L;
    public long curPosM = 0L;
    public long curSeek = 0L;
    public long curSeekM = 0L;
    public long jumpSeek;
    private Menu optionsMenu;
    public boolean isTablet = false;
    public boolean isCastie = false;

    private boolean handlerFlag = false;
    private int browseMark = 0;
    private int loadCount = 0;
    private int tapCount = 0;
    private int scrollCount = 0;

    Animation popupHideAnim;
    TransparentPanel transparentPanel;

    IabHelper iabHelper;

    public boolean shYT = false;

    private ArrayAdapter<DeviceDisplay> deviceDisplayAdapter;
    /**
     * These Handlers use the looper of the thread that creates the activity, normally the main
     * thread, so their runnables run there.
     */
    final Handler mainHandler = new Handler();
    Handler updateHandler = new Handler();
    Handler posHandler = new Handler();
    Handler handler2 = new Handler();
    private Handler endCheckHandler = new Handler();
    public boolean seekTrack = false;

}
