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
import amo.utils.Utils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import amo.utils.flipperCrypto;
import android.preference.PreferenceManager;
import amo.utils.Base642;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import com.androidquery.callback.BitmapAjaxCallback;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import android.view.Window;
import android.view.WindowManager;
import androidx.core.content.ContextCompat;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import java.net.URL;
import android.text.Html;
import android.webkit.MimeTypeMap;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import amo.utils.yth.ExtractorException;
import amo.utils.yth.YoutubeStreamExtractor;
import amo.utils.yth.model.YTMedia;
import amo.utils.yth.model.YoutubeMeta;
import com.connectsdk.core.Util;
import com.connectsdk.etc.helper.HttpConnection;
import java.net.URI;
import java.util.Collection;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import com.connectsdk.core.SubtitleInfo;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import amo.castie.torrents.CastieTorrentFS;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import com.amazon.whisperplay.install.RemoteInstallService;
import com.connectsdk.service.config.ServiceDescription;
import java.util.concurrent.ConcurrentHashMap;
import android.os.Environment;
import android.view.ContextMenu;
import java.util.Enumeration;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import amo.utils.BookmarkUtil;
import android.content.res.Configuration;
import android.view.MenuItem;
import android.util.DisplayMetrics;
import android.app.FragmentTransaction;
import android.view.LayoutInflater;
import androidx.core.content.FileProvider;
import com.androidquery.util.AQUtility;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import android.Manifest;
import android.app.Dialog;
import androidx.core.app.ActivityCompat;
import amo.utils.DownloadFileTask;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.PorterDuff;
import android.widget.RemoteViews;
import androidx.core.app.NotificationCompat;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import amo.utils.subtitles.AsyncSubtitles;
import amo.utils.subtitles.ORequest;
import amo.utils.subtitles.OSubtitle;
import android.webkit.CookieManager;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import org.apache.http.util.ByteArrayBuffer;
import amo.utils.ServerSecurity;
import android.graphics.drawable.Drawable;
import com.connectsdk.service.FireTVService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import android.app.Activity;
import android.webkit.JavascriptInterface;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Activity that lists discovered cast devices (receiving discovery events as a
 * DiscoveryManagerListener), connects to one, drives playback controls and a volume dialog, and
 * handles media-path, playlist and list-item callbacks. It pulls direct video links out of fetched
 * pages before handing them to setWVMediaItem. Playback state is kept in the
 * isPlaying/isPaused/isStopped flags and updated from the asynchronous device, play-state and
 * timer callbacks declared below. Most state is held in public fields read and written from
 * several callbacks, so changing one flag affects the runnables below.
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
    public static CastieBookmark bml = null;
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
    public static int lastSTS = 0;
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
            // at most once per connection; with no expected name the device keeps its own.
            if (expDevice != ""
                    && mDevice.getFriendlyName().equals(expDevice)) {
                expDevice = "";
            } else if (!expDevice.equals("")) {
                Log.i(TAG, "exp mismatch, fixing...");
                // On a mismatch the device is renamed to the expected name.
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
     * Maps device play-state reports onto the local flags. Any error stops playback and alerts the
     * user.
     */
    public MediaControl.PlayStateListener psl = new MediaControl.PlayStateListener() {
        @Override
        public void onError(ServiceCommandError error) {
            if (isDebug) Log.i(TAG, "onError: " + error.getMessage());
            runOnUiThread(new Runnable() {
                public void run() {
                    doStop();
                    showToast(getResources().getString(R.string.stPBE), Toast.LENGTH_LONG);
                    showPopup("Playback error", getResources().getString(R.string.pbError),
                            "pbError");
                }
            });
        }

        @Override
        public void onSuccess(MediaControl.PlayStateStatus playState) {
            if (isDebug) Log.i(TAG, "Playstate: " + playState.toString() + "_" + isPlaying);
            if (isDebug) {
                if (playState == MediaControl.PlayStateStatus.Playing)
                    Log.i(TAG, "Playing..");
                if (playState == MediaControl.PlayStateStatus.Buffering)
                    Log.i(TAG, "Buffering");
            }
            if (playState == MediaControl.PlayStateStatus.Finished) {
                if (isDebug) Log.i(TAG, "Finished..");
                // Some receivers report Finished spuriously right after a cast starts. A stop is
                // forced only on these named devices, and only once 30000 ms have passed since
                // MediaFragment.lastCastTime.
                if (mDevice != null && (mDevice.getFriendlyName().contains("Fire TV") ||
                        mDevice.getFriendlyName().contains("Chromecast") ||
                        mDevice.getFriendlyName().toLowerCase().matches(".*boxee.*") ||
                        mDevice.getFriendlyName().toLowerCase().matches(".*yamaha.*")) &&
                        System.currentTimeMillis() - MediaFragment.lastCastTime > 30000) {
                    if (isDebug) Log.i(TAG, "Forced a stop");
                    doStop();
                }
            }
            if (playState == MediaControl.PlayStateStatus.Playing) {
                if (isPaid || !isImage && !isStream) {
                    if (isDebug) Log.i(TAG, "Trigger Inter.");
                    if (mDevice == null || mVolume == 0f)
                        triggerInter();

                }
                dialogShow(false);
                // Playing arrived while the flags still said stopped or paused and not playing, so
                // play is issued again to resynchronise the device.
                if (isStopped || isPaused)
                    if (!isPlaying) {
                        doPlay();
                    }
                isPlaying = true;
                isPaused = false;
                isStopped = false;
                // The item a next/previous press started is playing: its end may start the next
                isFFRW = false;
                if (mDevice != null && mDevice.hasCapability(MediaControl.Seek)) {
                    // If Buffering came just before Playing on a seekable device, play is reissued
                    // on the UI thread. setBuff is then cleared so this happens only once per
                    // buffering episode.
                    if (setBuff) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                doPlay();
                            }
                        });
                    }
                }
                setBuff = false;
            } else if (playState == MediaControl.PlayStateStatus.Paused) {
                isPaused = true;
                isPlaying = false;
                isStopped = false;
                setBuff = false;
                if (upgradeCancel) {
                    if (isDebug) Log.i(TAG, "UpgradeC: " + lastPBErr);
                    // After an upgrade is cancelled, a Paused report within 5 s of a playback
                    // error is treated as recoverable. tryPos lets the next Buffering report
                    // reissue play.
                    if (lastPBErr > 0 && System.currentTimeMillis() - lastPBErr < 5000) {
                        tryPos = true;
                        lastPBErr = 0;
                        if (isDebug) Log.i(TAG, "TP Set from upgrade");
                        if (MediaFragment.instance != null && MediaFragment.instance.mayPlayNow()) {
                            if (isDebug) Log.i(TAG, "Resuming..");
                            doPlay();
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    public void run() {

                    }
                });
            } else if (playState == MediaControl.PlayStateStatus.Buffering) {
                // setBuff is read by the next Playing report and cleared by Playing, Paused, a
                // play success or a seek success.
                setBuff = true;
                if (tryPos) {
                    tryPos = false;
                    doPlay();
                }
            } else if (playState == MediaControl.PlayStateStatus.Unknown) {
                if (isDebug) Log.i(TAG, "Unknown..");
            } else if (playState == MediaControl.PlayStateStatus.Idle) {
                if (isDebug) Log.i(TAG, "Idle..");
                // Idle means the media ended only on devices that report duration, or for streams
                // and images. On other devices, Idle after a successful launch is treated as a
                // stall, and play is retried if MediaFragment allows it.
                if (mDevice != null && (mDevice.hasCapability(MediaControl.Duration) ||
                        isStream || isImage)) {
                    isPlaying = false;
                    isPaused = false;
                    isStopped = true;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            updateViews(1);
                        }
                    });
                    // The stop toast and the pack decrement apply only to a user-visible launch
                    // that is not an auto-start. pbCounted guards against decrementing the pack
                    // count twice for one playback.
                    if (!autoStart && showSuccess) {
                        lastPStop = System.currentTimeMillis();
                        if (pbCounted) {
                            Utils.decrementPBPCS();
                            pbCounted = false;
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                isStopped = true;
                                showToast(getResources().getString(R.string.stStop), Toast.LENGTH_LONG);
                                updateViews(1);
                            }
                        });
                    }
                    try {
                        // Each stop condition sits in its own try block, so an exception in one
                        // check does not skip the later ones. doStop can therefore be called more
                        // than once for a single Idle report.
                        if (mVolume <= 0f && MediaFragment.adShowing) {
                            if (isDebug) Log.i(TAG, "Playstate Stop A");
                            doStop();
                        }
                    } catch (Exception e) {
                        if (isDebug) e.printStackTrace();
                    }
                    try {
                        if (MediaFragment.adShowing) {
                            if (isDebug) Log.i(TAG, "Playstate Stop B");
                            doStop();
                        }
                    } catch (Exception e) {
                        if (isDebug) e.printStackTrace();
                    }
                    try {
                        if (MediaFragment.firstTry) {
                            if (isDebug) Log.i(TAG, "Playstate Stop C");
                            doStop();
                        }
                    } catch (Exception e) {
                        if (isDebug) e.printStackTrace();
                    }
                } else if (showSuccess) {
                    if (MediaFragment.instance != null && MediaFragment.instance.mayPlayNow()) {
                        try {
                            doPlay();
                        } catch (Exception e) {
                            if (isDebug) e.printStackTrace();
                        }
                    }
                }
            }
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
    // Credits play and download packs for the consumed SKU
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public final void onConsumeFinished(Purchase purchase, IabResult iabResult) {
            if (iabResult != null && purchase != null) {
                if (iabResult.isSuccess()) {
                    try {
                        // Defaults for an unrecognised SKU are zero play packs and zero download
                        // packs, because the final else branch also clears pd. The initial value
                        // of 3 is always overwritten.
                        int pu = 0;
                        int pd = 3;
                        if (purchase.getSku().equals("castie_pandudp")) {
                            pu = 5;
                            pd = 3;
                        } else if (purchase.getSku().equals("castie_ppbp")) {
                            pu = 3;
                            pd = 0;
                        } else if (purchase.getSku().equals("castie_pdlp")) {
                            pu = 0;
                            pd = 5;
                        } else {
                            pd = 0;
                        }
                        // Any exception from the SKU lookup is swallowed, so a purchase with a
                        // null SKU credits nothing. The may-play and may-download state is still
                        // refreshed afterwards.
                        Utils.setPBPacks(pu, pd);
                    } catch (Exception e) {
                    }
                }
                // These calls run whenever both arguments are non-null, even when consumption
                // failed, so the UI reflects the current pack counts either way.
                mayPlaySet();
                mayDLSet();
            }
        }
    };
    private int stateCode = 0;
    /**
     * Polls the device for media info on the UI thread. Devices without MediaInfo_Get are skipped,
     * and any exception from the call is swallowed so one failed poll cannot crash the activity.
     */
    public Runnable infoRunnable = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (isDebug) Log.i(TAG, "Info Run...");
                    try {
                        if (mDevice != null && mDevice.hasCapability(MediaPlayer.MediaInfo_Get)) {
                            mDevice.getMediaPlayer().getMediaInfo(infoL);
                        } else {
                            if (CastieGUI.this.isDebug) Log.i(TAG, "Info not supported on device.");
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    };
    public Runnable ccSRunnable = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        }
    };
    /**
     * Handles the result of starting playback on the device.
     */
    MediaPlayer.LaunchListener launchL = new MediaPlayer.LaunchListener() {
        @Override
        public void onError(ServiceCommandError error) {
            String reason = error.getMessage();
            // A "Not connected" error from the cast client only closes the dialog. It is not
            // recorded as a playback error, so no toast or popup appears.
            if (reason != null && reason.contains("Not connected") && reason.contains("CastClient")) {
                dialogShow(false);
                return;
            } else
                dialogShow(false);
            if (reason != null)
                if (isDebug) Log.i(TAG, "Display failure: " + reason);
            // lastPBErr is read by the Paused branch of psl, which resumes only if the error was
            // under 5000 ms ago.
            lastPBErr = System.currentTimeMillis();
            lastToast = "";
            isPlaying = false;
            showPlaybackControls(false);
            showToast(getResources().getString(R.string.stPBE), Toast.LENGTH_LONG);
            showPopup("Playback error", getResources().getString(R.string.pbError),
                    "pbError");
        }

        @Override
        public void onSuccess(MediaPlayer.MediaLaunchObject object) {
            // The launch session and media control are kept so that later play, pause and stop
            // calls target this launch.
            mLaunchSession = object.launchSession;
            mMediaControl = object.mediaControl;
            dialogShow(false);
            if (CastieGUI.this.isDebug) Log.i(TAG, "Play Success");
            CastieGUI.this.setupNewPlayback();
            showSuccess = true;
            pbCounted = false;
            // Devices that cannot report duration give no later progress signal, so success is
            // announced right away.
            if (mDevice != null && !mDevice.hasCapability(MediaControl.Duration)) {
                showSuccessPrompt();
            }
            if (isStream) {
                if (isImage) return;
                // Media served from this phone's own LAN address and port, or through the SMB
                // stream, needs the app to keep running. If background restrictions are still
                // active, the user is prompted about battery settings. Images skip this check.
                if ((CastieGUI.lastPathURI.contains(Utils.getLocalIpAddress() + ":" + Integer.toString(Utils.getLANPort())) ||
                        CastieGUI.lastPathURI.contains("stream.smb")) && !Utils.detectBO(CastieGUI.this)) {
                    showPopup("Allow Background Use", getResources().getString(R.string.pop_batt),
                            "batt");
                }
            }
        }
    };
    public MediaControl.DurationListener durL = new MediaControl.DurationListener() {
        @Override
        public void onSuccess(Long duration) {
            // The values 400, 300 and 100 are handled as special codes, not real durations. Only
            // 300, 100 and ordinary non-negative durations refresh lastTPosR.
            if (duration == 400) {
            } else if (duration == 300) {
                lastTPosR = System.currentTimeMillis();
            } else if (duration == 100) {
                lastTPosR = System.currentTimeMillis();
            } else {
                if (duration.intValue() >= 0) {
                    if (isDebug) Log.i(TAG, "Duration: " + duration.toString());
                    lastTPosR = System.currentTimeMillis();
                }
                // The device reports milliseconds; curDur and the seek bar count seconds, as curTime does
                Long d = duration / 1000;
			if(d != null)
			{
				// A duration of 30 s or less clears curD, so the seek bar is not rescaled;
				// flipBoolBuffD gets false in that case.
				if(d > 30)
				{
					if(isDebug) Log.i(TAG, "durS: " + d);
					curDur = d;
					curD = d.intValue();
					// The seek bar is changed through post so the update runs on the UI thread
					// rather than the listener's callback thread.
					txtMax.post(new Runnable() 
					{
				          public void run() 
				          {
				        	  sb.setMax(curD);
				        	  sb.setProgress(0);
				          }
					});
					flipBoolBuffD(true , "OSDur");
				}
				else
				{
					if(isDebug) Log.i(TAG, "durS-noCount: " + d);
					curDur = d;
					curD = 0;
					flipBoolBuffD(false , "OSDurNoCount");
				}
			}
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
			 if(isDebug) Log.i(TAG, "Can not get Duration");
            if (error != null && error.getMessage() != null) {
                if (error.getMessage().contains("Cannot get player status")) {
                    // On LG devices with MediaFragment.getNetType() equal to 2, the "Cannot get
                    // player status" error is ignored for 25000 ms after a cast, and playback is
                    // assumed to be running.
                    if (mDevice != null && mDevice.getFriendlyName().contains("LG") &&
                            MediaFragment.getNetType() == 2 &&
                            System.currentTimeMillis() - MediaFragment.lastCastTime < 25000) {
                        isPaused = false;
                        isPlaying = true;
                        return;
                    }
                    lastPBErr = System.currentTimeMillis();
                    isPlaying = false;
                    isPaused = false;
                    isStopped = true;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showToast(getResources().getString(R.string.stPBED), Toast.LENGTH_LONG);
                            updateViews(0);
                        }
                    });
                    try {
                        if (mVolume <= 0f && MediaFragment.adShowing) {
                            if (isDebug) Log.i(TAG, "Duration Stop D");
                            doStop();
                        }
                    } catch (Exception e) {
                        if (isDebug) e.printStackTrace();
                    }
                    try {
                        if (MediaFragment.adShowing) {
                            if (isDebug) Log.i(TAG, "Duration Stop E");
                            doStop();
                        }
                    } catch (Exception e) {
                        if (isDebug) e.printStackTrace();
                    }
                    // Boxee devices get one replay attempt within 25 s of a cast. retrySeek blocks
                    // further attempts and is cleared in seekL on success.
                    if (mDevice != null && mDevice.getFriendlyName().toLowerCase().matches(".*boxee.*")) {
                        lastPStop = System.currentTimeMillis();
                        if (System.currentTimeMillis() - MediaFragment.lastCastTime < 25000 && !retrySeek) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    retrySeek = true;
                                    try {
                                        doPlay();
                                    } catch (Exception e) {
                                        if (isDebug) e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } else if (error.getMessage().contains("Timeout awaiting response from device")) {
                    checkPSL();
                }
            }
        }
    };
    public MediaControl.PositionListener posL = new MediaControl.PositionListener() {
        @Override
        public void onSuccess(Long position) {
            if (isDebug) Log.i(TAG, "Pos: " + position.toString());
            upgradeCancel = false;
            try {
                // The player reports milliseconds. curPos holds whole seconds, for example 125400
                // ms becomes 125.
                curPosM = position.longValue();
                curPos = curPosM / 1000;
                lastTPosR = System.currentTimeMillis();
                // Position advances while not marked as playing: nudge the player with pause/play
                if (curPos > lastPos && !isPlaying && !isPaused) {
                    try {
                        if (System.currentTimeMillis() - lastPStop >= 5000) {
                            if (isDebug) Log.i(TAG, "exp onPlay w PB");
                            if (mDevice != null && mMediaControl != null) {
                                if (isDebug) Log.i(TAG, "exp onPause");
                                mMediaControl.pause(null);
                            }
                            if (mDevice != null && mMediaControl != null) {
                                if (isDebug) Log.i(TAG, "exp onPlay");
                                mMediaControl.play(null);
                                mMediaControl.play(null);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // lastPos is updated after the comparison so that the next report measures
                // progress against this one.
                lastPos = curPos;
                curTime = curPos;
            } catch (Exception ignored) {
            }
            checkPSL();

        }

        @Override
        public void onError(ServiceCommandError error) {
            if (error != null && error.getMessage() != null) if (isDebug)
                Log.i(TAG, "PositionErr: " + error.getMessage());
        }
    };
    /**
     * A play command that fails is treated as fatal: the user is notified and playback is stopped.
     */
    public ResponseListener playL = new ResponseListener() {
        @Override
        public void onError(ServiceCommandError error) {
            if (error != null && error.getMessage() != null) if (isDebug)
                Log.i(TAG, "PlayErr: " + error.getMessage());
            CastieGUI.this.showToast(getResources().getString(R.string.stPBED), Toast.LENGTH_LONG);
            doStop();
        }

        @Override
        public void onSuccess(Object object) {
            if (isDebug) Log.i(TAG, "Success doPlay()");
            CastieGUI.this.runOnUiThread(new Runnable() {
                public void run() {
                    tryPos = false;
                    isPaused = false;
                    isStopped = false;
                    setBuff = false;
                    showPlaybackControls(true);
                    // The media-info timer is restarted on every successful play, so title and URL
                    // polling resumes after a pause, seek or retry.
                    runMediaInfoTimer();
                    if (!isPlaying)
                        if (isDebug) Log.i(TAG, "SetPB From TPI");
                }
            });
        }
    };
    public ResponseListener pauseL = new ResponseListener() {
        @Override
        public void onError(ServiceCommandError error) {
            if (error != null && error.getMessage() != null) if (isDebug)
                Log.i(TAG, "PauseErr: " + error.getMessage());
        }

        @Override
        public void onSuccess(Object object) {
            if (isDebug) Log.i(TAG, " Pause Success: " + curDevice);
            isPlaying = false;
            isPaused = true;
            isStopped = false;
            setBuff = false;
            runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        }
    };
    public ResponseListener ffwdL = new ResponseListener() {
        @Override
        public void onError(ServiceCommandError error) {
            if (error != null && error.getMessage() != null) if (isDebug)
                Log.i(TAG, "FFwdErr: " + error.getMessage());
        }

        @Override
        public void onSuccess(Object object) {
        }
    };
    public ResponseListener rwdL = new ResponseListener() {
        @Override
        public void onError(ServiceCommandError error) {
            if (error != null && error.getMessage() != null) if (isDebug)
                Log.i(TAG, "RwdErr: " + error.getMessage());
        }

        @Override
        public void onSuccess(Object object) {
        }
    };
    public ResponseListener stopL = new ResponseListener() {
        @Override
        public void onError(ServiceCommandError error) {
            if (error != null && error.getMessage() != null) if (isDebug)
                Log.i(TAG, "StopErr: " + error.getMessage());
        }

        @Override
        public void onSuccess(Object object) {
            try {
                if (CastieGUI.this.isDebug)
                    Log.i(TAG, " Stop Success: " + CastieGUI.this.mDevice.getFriendlyName());
            } catch (Exception e) {
                if (CastieGUI.this.isDebug) e.printStackTrace();
            }
            isStopped = true;
            isPaused = false;
            isPlaying = false;
            // An auto-start stop is used to restart playback unless an immediate stop was
            // requested. In every other case, media-info polling is cancelled.
            if (autoStart) {
                if (!doStopNow) {
                    autoStart = false;
                    doPlay();
                } else cancelMediaInfo("End");
            } else cancelMediaInfo("End");
            if (doStopNow) {
                // For unpaid users who were not showing an image, an immediate stop returns to the
                // welcome screen. doStopNow is consumed here.
                if (!isPaid && !isImage) showWelcomeScreen(0);
                doStopNow = false;
            }
            triggerInter();
        }
    };
    public ResponseListener seekL = new ResponseListener() {
        @Override
        public void onError(ServiceCommandError error) {
            if (error != null && error.getMessage() != null) if (isDebug)
                Log.i(TAG, "SeekErr: " + error.getMessage());
        }

        @Override
        public void onSuccess(Object object) {
            try {
                if (CastieGUI.this.isDebug) Log.i(TAG, "Seek complete");
            } catch (Exception ignored) {
            }
            setBuff = false;
            isStopped = false;
            isPaused = false;
            isPlaying = true;
            // Seek targets are tracked in milliseconds and mirrored in seconds. curSeek is reset
            // to 0 once the seek has been applied.
            curTimeM = curSeekM;
            curTime = curTimeM / 1000;
            curSeek = curSeekM / 1000;
            lastcurTime = curTime;
            curSeek = 0;
            if (retrySeek) {
                retrySeek = false;
            }
        }
    };
    public MediaPlayer.MediaInfoListener infoL = new MediaPlayer.MediaInfoListener() {
        @Override
        public void onError(ServiceCommandError error) {
            if (mDevice != null && mDevice.getFriendlyName().contains("PS4")) checkPS4();
            if (mDevice != null && mDevice.getFriendlyName().contains("FlatPanel")) checkFPanel();
            if (mDevice != null && mDevice.getFriendlyName().contains("HD Player")) checkHDP(true);
            if (error != null && error.getMessage() != null) if (isDebug)
                MediaFragment.appendLog("InfoOErr: " + error.getMessage());
        }

        @Override
        public void onSuccess(final MediaPlayer.MediaInfo object) {
            if (mDevice != null && mDevice.getFriendlyName().contains("PS4")) checkPS4();
            if (mDevice != null && mDevice.getFriendlyName().contains("FlatPanel")) checkFPanel();
            if (mDevice != null && mDevice.getFriendlyName().contains("HD Player")) checkHDP(false);
            runOnUiThread(new Runnable() {
                public void run() {
                    if (isDebug) Log.i(TAG, " M Info: " + object.getTitle() + " " + object.getUrl());
                    try {
                        // Media info is trusted only from devices whose name contains neither
                        // YouTube nor LG. Empty URLs and the literal "none" never overwrite
                        // lastPathURI.
                        if (mDevice != null && !mDevice.getFriendlyName().matches(".*YouTube.*") &&
                                !mDevice.getFriendlyName().contains("LG") && object != null &&
                                object.getUrl() != null && !"".equals(object.getUrl().trim())) {
                            if (object.getUrl() != null && !object.getUrl().trim().equals("") &&
                                    !object.getUrl().trim().equals("none")) {
                                lastPathURI = object.getUrl();
                                if (isDebug) Log.i(TAG, "URI: " + lastPathURI);
                            }

                            String title;
                            if (object.getTitle() != null && !object.getTitle().trim().equals("")) {
                                title = object.getTitle();
                                if (isDebug) Log.i(TAG, "Title: " + title);
                            } else {
                                title = "Media";
                            }
                            // The "now playing" toast appears only when the device is not muted,
                            // or when there is no device. It is shown once per launch because
                            // showSuccess is cleared here.
                            if (mVolume > 0 || mDevice == null) {
                                if (showSuccess && !isImage)
                                    showToast(
                                            String.format(
                                                    getResources().getString(R.string.stAF12),
                                                    new Object[]{title, curDevice}), Toast.LENGTH_LONG
                                    );
                                showSuccess = false;
                            }
                        }
                        // YouTube receivers stop media-info polling after the first successful
                        // response.
                        if (mDevice != null && mDevice.getFriendlyName().matches(".*YouTube.*"))
                            cancelMediaInfo("Youtube");
                        if (mDevice != null && mDevice.getFriendlyName().contains("LG")
                                && getNetType() == 2)
                            triggerInter();

                        if (isDebug && object != null) {
                            Log.i(TAG, object.getTitle() + " " + object.getUrl());
                            if (object.getMimeType() != null) {
                                Log.i(TAG, object.getMimeType());
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    };
    public ResponseListener volSL = new ResponseListener() {

        @Override
        public void onSuccess(Object object) {
            // sVolume is the requested level. mVolume changes only after the device confirms it,
            // so a failed set leaves the last known volume in place.
            mVolume = sVolume;
            if (isDebug) Log.i(TAG, "Volume from set: " + mVolume);
        }

        @Override
        public void onError(ServiceCommandError error) {
            if (error != null && error.getMessage() != null) if (isDebug)
                Log.i(TAG, "VolumeErr: " + error.getMessage());
        }
    };
    public VolumeControl.VolumeListener volGL = new VolumeControl.VolumeListener() {

        @Override
        public void onSuccess(Float object) {
            mVolume = object.floatValue();
            if (isDebug) Log.i(TAG, "Volume from get: " + mVolume);
        }

        @Override
        public void onError(ServiceCommandError error) {
            if (error != null && error.getMessage() != null) if (isDebug)
                Log.i(TAG, "VolumeGetErr: " + error.getMessage());
        }
    };
    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            try {
                Boolean y1 = false;
                Boolean show = false;
                Boolean x1 = false;
                Boolean x2 = false;
                String result = "";

                int SWIPE_THRESHOLD = 50;

                // Horizontal and vertical movement are tested separately against a 50-pixel
                // threshold, so a diagonal fling can count on both axes.
                if (e1.getX() - e2.getX() > SWIPE_THRESHOLD) {
                    result += "Swipe Left" + "\n";
                    x1 = true;
                } else if (e2.getX() - e1.getX() > SWIPE_THRESHOLD) {
                    result += "Swipe Right" + "\n";
                    x2 = true;
                } else {
                    result += "\n";
                }
                if (e1.getY() - e2.getY() > SWIPE_THRESHOLD) {
                    result += "Swipe Up" + "\n";
                    y1 = true;
                } else if (e2.getY() - e1.getY() > SWIPE_THRESHOLD) {
                    result += "Swipe Down" + "\n";
                    show = true;
                } else {
                    result += "\n";
                }
                if (y1) swapVisibilityLV(0);
                else if (show) {
                    swapVisibilityLV(0);
                }
                if (x1 || x2) {
                    // Horizontal swipes toggle the list only on tablets. Up or down swipes toggle
                    // it on every device.
                    if (isTablet) swapVisibilityLV(0);
                }
            } catch (Exception ignored) {

            }
            // The fling is passed to the default handler, which reports it as unconsumed.
            return super.onFling(e1, e2, velocityX, velocityY);

        }
    };
    GestureDetector gestureDetector = new GestureDetector(gestureListener);
    int retryCount = 0;
    private int stepCount = 0;
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            // A failed or empty query returns early, so mPP, mPPU and isPaid keep their previous
            // values.
            if (result == null || inventory == null || result.isFailure()) {
                return;
            }
            // The helper may already be gone by the time this callback runs; nothing below is safe
            // to call without it.
            if (CastieGUI.this.iabHelper == null) {
                return;
            }
            // Holds isPaid as it was before this query; it is compared at the end to decide
            // whether the UI must reload.
            boolean mStateChanged = CastieGUI.isPaid;
            Purchase pSM = inventory.getPurchase("castie_license");
            Purchase pFD = inventory.getPurchase("castie_pandudp");
            Purchase pPD = inventory.getPurchase("castie_pdlp");
            Purchase pPM = inventory.getPurchase("castie_ppbp");
            // A missing license or any purchase state other than 0 clears mPP without checking
            // validity.
            if (pSM == null || pSM.getPurchaseState() != 0) {
                CastieGUI.this.mPP = false;
            } else {
                CastieGUI castieGUI = CastieGUI.this;
                boolean z = false;
                if (pSM != null && Utils.isValidPurchase(pSM)) {
                    z = true;
                }
                castieGUI.mPP = z;
            }
            // mPPU is only recomputed when at least one of the three other products is in the
            // inventory; otherwise it keeps its earlier value.
            if (!(pFD == null && pPD == null && pPM == null)) {
                // One present purchase with a non-zero state is enough to force mPPU false, even
                // if another is valid.
                if ((pFD != null && pFD.getPurchaseState() != 0) || ((pPM != null && pPM.getPurchaseState() != 0) || (pPD != null && pPD.getPurchaseState() != 0))) {
                    CastieGUI.this.mPPU = false;
                } else {
                    boolean z2 = (pFD != null && Utils.isValidPurchase(pFD)) || (pPM != null && Utils.isValidPurchase(pPM));
                    CastieGUI castieGUI2 = CastieGUI.this;
                    if (!z2) {
                        z2 = pPD != null && Utils.isValidPurchase(pPD);
                    }
                    castieGUI2.mPPU = z2;
                }
            }
            if (isDebug)
                Log.d(TAG, "X " + (CastieGUI.this.mPP ? "Y" : "Z"));

            if (isDebug)
                Log.d(TAG, "X " + (CastieGUI.this.mPPU ? "Y" : "None"));


            final SharedPreferences amoPaid = PreferenceManager.getDefaultSharedPreferences(CastieGUI.this.getBaseContext());
            // "Invalid" is both the default and the cleared marker, so a missing key and a revoked
            // one are treated alike.
            String sPaidAMZ = amoPaid.getString("amoPaid", "Invalid");
            // isPaid is only changed when the license purchase exists; without it the stored flag
            // and isPaid stay untouched.
            if (pSM != null) {
                if (!CastieGUI.this.mPP) {
                    CastieGUI.isPaid = false;
                    try {
                        if (!sPaidAMZ.equals("Invalid")) {
                            SharedPreferences.Editor Ed = amoPaid.edit();
                            Ed.putString("amoPaid", "Invalid");
                            Ed.commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        CastieGUI.isPaid = false;
                    }
                } else {
                    // The encrypted tag is written only once; later valid queries leave the stored
                    // value as is.
                    if (sPaidAMZ.equals("Invalid")) {
                        try {
                            String sPaidTag = flipperCrypto.encrypt("isValid", CastieGUI.this.creds);
                            SharedPreferences.Editor Ed = amoPaid.edit();
                            Ed.putString("amoPaid", sPaidTag);
                            Ed.commit();

                            if(isDebug)
                                Log.i(TAG, "STFt");

                            CastieGUI.isPaid = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Covers a valid license whose tag is already stored, so isPaid still becomes
                    // true.
                    if (!mStateChanged) {
                        CastieGUI.isPaid = true;
                    }
                }
            }
            // Reload only when the license exists and isPaid differs from its value at the start
            // of the callback.
            if (!(pSM == null || mStateChanged == CastieGUI.isPaid)) {
                // WebView calls must run on the UI thread, while this listener may not.
                CastieGUI.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CastieGUI.this.mScrape.clearHistory();
                        } catch (Exception e) {
                        }
                        CastieGUI castieGUI = CastieGUI.this;
                        castieGUI.doLoadUrl(castieGUI.getWebHome());
                        CastieGUI.this.setupADs();
                    }
                });
            }
            // When several are present, the later checks win: pPM over pPD over pFD, so only one
            // is consumed per query.
            if (!((pFD == null && pPM == null && pPD == null) || !CastieGUI.this.mPPU)) {
                Purchase x = null;
                if (pFD != null) {
                    x = pFD;
                }
                if (pPD != null) {
                    x = pPD;
                }
                if (pPM != null) {
                    x = pPM;
                }
                if (x != null) {
                    CastieGUI.this.iabHelper.consumeAsync(x, CastieGUI.this.consumeListener);
                }
            } else if ((pFD != null || pPM != null || pPD != null) && !CastieGUI.this.mPPU) {
                Utils.revokePAND();
            }
            // Runs last so both setters see the flags updated above.
            CastieGUI.this.mayPlaySet();
            CastieGUI.this.mayDLSet();
        }

    };
    private ImageView hidePopupButton;
    private ImageView shareButton;
    private boolean flagged = false;
    private String subtitleLang = "";
    List<VideoWV> videoList = new ArrayList<>();

    CapabilityFilter videoFilter = new CapabilityFilter("MediaPlayer.Play.Video", "MediaControl.Any", "VolumeControl.UpDown");

    Handler handler  = new Handler();

    private int counter = 0;
    private ImageView infoImage;
    private TextView infoTitle;
    private TextView descLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // If inflating the layout fails with a message about WebView, the user is sent to the
        // WebView store page. Any inflate failure finishes the activity and ends setup here.
        try {
            setContentView(R.layout.castie_gui);
        } catch (Exception pe) {
            if (pe.getMessage()!=null) {
                //Likely WebView.
                if (pe.getMessage().toLowerCase().contains("webview")) {
                    Utils.sendToast(this, "Android missing WebView, or updating, please try again in a minute.", Toast.LENGTH_LONG);
                    try {
                        startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.google.android.webview")));
                    } catch (Exception e) {
                        //No market, huh?
                    }
                }
            }
            finish();
            return;
        }
        tContext = this;

        isDebug = Constants.isDebug;

        castie_id = getString(R.string.castie_cid);

        aq = new AQuery(this);
        aq2 = new AQuery(this);

        aq.hardwareAccelerated11();

        BitmapAjaxCallback.clearCache();
        // These bitmap limits are overwritten further down. The later values (20, 80 and the
        // 4000000 pixel cap) are the ones in force.
        BitmapAjaxCallback.setCacheLimit(55);
        BitmapAjaxCallback.setIconCacheLimit(55);
        BitmapAjaxCallback.setNetworkLimit(12);

        tBar = (Toolbar) findViewById(R.id.toolbar);
        tBar.setTitle("Castie");
        tBar.setBackgroundColor(getResources().getColor(R.color.subtitle_lite));
        tBar.setTitleTextColor(getResources().getColor(R.color.awhite));

        tBar.setOverflowIcon(getResources().getDrawable(R.drawable.castie_expand_48_w));
        tBar.setLogo(R.drawable.castie_72);

        setSupportActionBar(tBar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // permitAll lets network and disk calls run on the main thread. Several of the Utils calls
        // below depend on it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // The locale list API exists only from API 24. Older devices read the single deprecated
        // locale field.
        if (Build.VERSION.SDK_INT >= 24){
            // For Android versions 24+.
            regionCode = getResources().getConfiguration().getLocales().get(0).getCountry();
            regionLang = Resources.getSystem().getConfiguration().getLocales().get(0).getISO3Language();
        }else{
            regionCode = getResources().getConfiguration().locale.getCountry();
            regionLang = Resources.getSystem().getConfiguration().locale.getISO3Language();
        }
        // deviceDisplayAdapter holds the same rows as LIST; a long click on a row it holds is
        // consumed, and one past its items makes getItem throw and returns false.
        deviceDisplayAdapter = new ArrayAdapter<>(this, R.layout.listitem_test);
        listview = (ListView) findViewById(R.id.listview);

        LIST = new ArrayList<>();
        adapter = new DeviceAdapter(this, LIST, R.layout.layout_devices,
                new String[]{"title", "icon"}, new int[]{R.id.label, R.id.icon});
        listview.setAdapter(adapter);
        listview.invalidateViews();
        listview.setPadding(0, 0, 0, 0);

        sb = (SeekBar)findViewById(R.id.seekBar1);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;
            boolean wide = false;
            boolean narrow = false;
            String pad = "";

            /**
             * Notification that the progress level has changed. Clients can use the fromUser parameter
             * to distinguish user-initiated changes from those that occurred programmatically.
             *
             * @param seekBar  The SeekBar whose progress has changed
             * @param progress The current progress level. This will be in the range 0..max where max
             *                 was set by {@link ProgressBar#setMax(int)}. (The default value for max is 100.)
             * @param fromUser True if the progress change was initiated by the user.
             */
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, final boolean fromUser) {
                this.progress = progress;
                if (seekTrack) {
                    try {
                        // progress is whole seconds; times 1000 gives the epoch millis that the
                        // UTC formatter renders as elapsed time, e.g. 3725 becomes 3725000 ms,
                        // shown as 01:02:05. The product is an int, so it overflows above about
                        // 2147483 seconds.
                        long time = progress * 1000;
                        // Formatting in UTC keeps the local zone offset out of an elapsed time, so
                        // 0 seconds always shows as 00:00:00.
                        TimeZone tz = TimeZone.getTimeZone("UTC");
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                        sdf.setTimeZone(tz);
                        String myTime  = sdf.format(new Date(time));
                        // Drops a zero hour so short clips show as mm:ss, e.g. 00:04:10 becomes
                        // 04:10.
                        if (myTime.startsWith("00:"))
                            myTime = myTime.substring(3);

                        // For one or two hours only the leading zero is dropped, e.g. 01:02:05
                        // becomes 1:02:05 (7 characters). Hours from 03 upward keep the zero.
                        if (myTime.startsWith("01:") || myTime.startsWith("02:") )
                            myTime = myTime.substring(1);

                        // wide and narrow are fields of the listener and are never reset, so once
                        // set they stay set for every later move of this seek bar.
                        if (myTime.length()==7)
                            wide = true;

                        if (myTime.length()==4)
                            narrow = true;

                        // Left-pads to 8 characters with the e_str resource so the label keeps the
                        // same width as the time shrinks, e.g. "04:10" gets three copies.
                        pad = "";
                        if (myTime.length()<8) {
                            for (int i = myTime.length(); i < 8; i++)
                                pad = pad + getString(R.string.e_str);
                            myTime = pad + myTime;

                        }
                        // A 7-character time (h:mm:ss) gets one pad and then loses its first
                        // character, so it ends up as 7 characters with no padding.
                        if (wide) {
                            myTime = myTime.substring(1);
                        }else if (narrow) {
                            myTime = " " + myTime;
                        }

                        txtMax.setText(myTime);
                    }catch (Exception e) {

                    }
                }
            }

            /**
             * Notification that the user has started a touch gesture. Clients may want to use this
             * to disable advancing the seekbar.
             *
             * @param seekBar The SeekBar in which the touch gesture began
             */
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekTrack = true;
            }

            /**
             * Notification that the user has finished a touch gesture. Clients may want to use this to
             * re-enable advancing the seekbar.
             *
             * @param seekBar The SeekBar in which the touch gesture began
             */
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTrack = false;
                // Seeks go out only while something is playing. A drag while paused or stopped
                // just moves the bar.
                if (isPlaying) {
                    // Seconds become milliseconds for doSeekTo, e.g. progress 90 seeks to 90000
                    // ms. curSeekM holds the raw seconds.
                    long time = progress*1000;
                    curSeekM = progress;
                    if (!ccSelected) {
                        TimeZone tz = TimeZone.getTimeZone("UTC");
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                        sdf.setTimeZone(tz);
                        // The formatted string is thrown away, so this branch has no effect on the
                        // seek.
                        sdf.format(new Date(time));
                    }

                    doSeekTo(time);
                }
            }
        });
        listview.setOnItemClickListener(this);
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                try {
                    deviceDisplayAdapter.getItem(index);
                    return true;
                }catch (Exception e) {
                    return false;
                }
            }
        });
        playbackLayout = (RelativeLayout) findViewById(R.id.BottomLayout);
        fragLayout = (FrameLayout) findViewById(R.id.fragmentHolder);
        deviceselect = (TextView) findViewById(R.id.deviceselect);
        play = (Button)findViewById(R.id.play);
        pause= (Button)findViewById(R.id.pause);
        stop= (Button)findViewById(R.id.stop);
        rwdBtn = (Button)findViewById(R.id.prev);
        ffBtn = (Button)findViewById(R.id.next);
        btnRepeat = (ImageView)findViewById(R.id.btnRepeat);
        btnInfo = (ImageView)findViewById(R.id.btnInfo);
        txtCur = (TextView)findViewById(R.id.txtCur);
        txtMax = (TextView)findViewById(R.id.txtMax);
        shareButton = (ImageView) findViewById(R.id.imgShare);
        mScrape = (WebView) findViewById(R.id.mScrape);
        wvPBar = (ProgressBar) findViewById(R.id.wvPBar);
        wvRelLayout = (RelativeLayout) findViewById(R.id.wvUrlLayout);
        wvUrlText = (TextView) findViewById(R.id.wvUrlText);
        wvUrlText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!curWVURL.equals("") && mDevice!=null) {
                    OnPlaybackURI(curWVURL, wvTitle, wvDesc, wvArtUrl, "");
                }else {
                    if (mDevice==null) {
                        showPleaseSelect(null);
                    }else {
                        lastToast = "";
                        showToast(getResources().getString(R.string.stNMF),Toast.LENGTH_LONG);
                        if (playbackLayout.getVisibility()==View.GONE) {
                            handler2.postDelayed(infoRunnable, 1250);
                        }
                    }
                }
            }
        });

        txtMax.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the max label flips between "rem" and "dur". It only redraws on the
                // switch to "dur", and only when a duration is known: curDur above 5 and curDurM
                // above 0.
                if (timeDisplayMode.equals("rem") && curDur>5 && curDurM > 0) {
                    timeDisplayMode = "dur";
                    String myTime = "";
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                    sdf.setTimeZone(tz);
                    // curDurM is taken as milliseconds and formatted in UTC, so 754000 gives
                    // 00:12:34 and then shows as 12:34.
                    myTime = sdf.format(new Date(curDurM));
                    try {
                        // Each part is parsed only so a malformed time throws and the catch leaves
                        // the label as it is. The parsed values are not used.
                        String[] units = myTime.split(":"); //will break the string up into an array
                        int[] times = new int[units.length];
                        for (int i = 0; i < units.length; i++) {
                            times[i] = Integer.parseInt(units[i]);
                        }
                        if (myTime.startsWith("00:")) {
                            myTime = myTime.substring(3);
                        }
                        // Strips one more leading zero, e.g. 05:30 becomes 5:30 and 03:10:00
                        // becomes 3:10:00.
                        if (myTime.startsWith("0")) {
                            myTime = myTime.substring(1);
                        }
                        String pad = "";
                        if (myTime.length() < 8) {
                            for (int i = myTime.length(); i < 8; i++)
                                pad = pad + getString(R.string.e_str);
                            myTime = pad + myTime;
                        }

                        txtMax.setText(myTime);
                    }catch (Exception e) {
                    }
                }else {
                    timeDisplayMode = "rem";
                }
            }
        });

        deviceselect.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Swipe gestures on the device label count only in portrait or on tablets.
                // Otherwise the touch is passed on to the click handler.
                if (isPortrait || isTablet) {
                    return gestureDetector.onTouchEvent(event);
                }else {
                    return false;
                }
            }
        });
        deviceselect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mDevice != null && !curDevice.equals("")) {
                    try {
                        List<String> capabilities = mDevice.getCapabilities();
                        boolean volControl = false;
                        // The volume options dialog opens only if the connected device reports
                        // VolumeControl.Set. Other devices get a toast instead.
                        for (int i = 0; i < capabilities.size(); i++) {
                            String c = capabilities.get(i).toString();
                            if (c.equals("VolumeControl.Set")) {
                                volControl = true;
                                break;
                            }
                        }
                        if (volControl) {
                            showDeviceOptions();
                        }else {
                            lastToast = "";
                            showToast(getResources().getString(R.string.stNVC),Toast.LENGTH_LONG);
                        }
                    }catch (Exception e) {
                        if (Constants.isDebug)
                            e.printStackTrace();
                    }
                }else {
                    showPleaseSelect(null);
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isDebug) {
                    Log.i(TAG, "Share clicked: " + curShareUrl);
                }
                if (isDebug) {
                    Log.i(TAG, "Share clicked: " + infoPlayUrl);
                }
                if (infoPlay) {
                    if (isDebug) {
                        Log.i(TAG, "INFOPLAY");
                    }
                    // Links that start with the plain-http YouTube prefix are not shared. The
                    // check is a string prefix, so https or other hosts still go through.
                    if (!infoPlayUrl.startsWith("http://www.youtube.com")) {
                        OnShareURI(infoPlayUrl);
                    }
                }else {
                    if (!curShareUrl.startsWith("http://www.youtube.com")) {
                        OnShareURI(curShareUrl);
                    }
                }
                triggerInter();
            }
        });
        btnRepeat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!repeatAll) {
                    repeatAll = true;
                    btnRepeat.setImageResource(R.drawable.btn_repeat_all_off_pressed);
                }else {
                    repeatAll = false;
                    btnRepeat.setImageResource(R.drawable.btn_repeat_all_off_normal);
                }
            }
        });
        btnInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (transparentPanel.getVisibility() == View.VISIBLE) {
                    transparentPanel.startAnimation(popupHideAnim);
                    transparentPanel.setVisibility(View.GONE);
                    infoPlay = false;
                }else {
                    infoPlay = true;
                    showMoreInfo(curTitle,curDesc,curImageUrl,infoPlayUrl);
                }
            }
        });
        if (repeatAll) {
            btnRepeat.setImageResource(R.drawable.btn_repeat_all_off_pressed);
        }
        rwdBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (isDebug) {
                    Log.i(TAG, "OnRWD: " + setBuff + " " + isPlaying + " " + isPaused);
                }
                handleRWD();
            }
        });


        ffBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (isDebug) {
                    Log.i(TAG, "OnFWD: " + setBuff + " " + isPlaying + " " + isPaused);
                }
                handleFWD();
            }
        });
        play.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (isDebug)
                    Log.i(TAG, "OnPlay: " + setBuff + " " + isPlaying + " " + isPaused);
                if (isPlaying) {
                    // While ccSelected is set, play, pause and stop send no transport commands.
                    if (!ccSelected) {
                        doPause();
                        ucpause++;
                        // Every third pause from the play button calls triggerInter and resets the
                        // count. Every second stop does the same below.
                        if (ucpause % 3 == 0) {
                            triggerInter();
                            ucpause = 0;
                        }
                    }
                }else if (isPaused) {
                    if (!ccSelected) {
                        doPlay();

                    }
                }
            }});

        pause.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (isDebug)
                    Log.i(TAG, "OnPause: " + ccSelected);
                if (isPlaying) {
                    if (!ccSelected)
                        doPause();
                }else if (isPaused) {
                    if (!ccSelected) {
                        doPlay();

                    }
                }
            }});

        stop.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (isDebug)
                    Log.i(TAG, "OnStop: " + ccSelected);
                doStopNow = true;
                if (!ccSelected) {
                    stopPlaylistAndClear();
                    doStop();
                    ucstop++;
                    if (ucstop % 2 == 0) {
                        triggerInter();
                        ucstop = 0;
                    }
                }
                isTorrentStream = false;
                // Clears ecRunnable from the main-thread handler so nothing pending runs after a
                // user stop.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        handler.removeCallbacks(ecRunnable);
                    }

                });
            }});

        showPU = false;
        transparentPanel = (TransparentPanel) findViewById(R.id.popup_window);
        transparentPanel.setVisibility(View.GONE);
        animation = AnimationUtils.loadAnimation(this, R.anim.popup_show);
        popupHideAnim = AnimationUtils.loadAnimation(this, R.anim.popup_hide);

        hidePopupButton = (ImageView) findViewById(R.id.hide_popup_button);
        hidePopupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                transparentPanel.startAnimation(popupHideAnim);
                transparentPanel.setVisibility(View.GONE);
            }
        });
        infoTitle = (TextView) findViewById(R.id.location_name);
        infoTitle.setTextColor(Color.parseColor("#FFA000"));
        descLabel = (TextView) findViewById(R.id.location_description);
        infoImage = (ImageView) findViewById(R.id.imgInfo);

        transparentPanel.setVisibility(View.GONE);

        checkTabletAndPortrait();

        // Phones without an extra-large screen are locked to portrait. checkTabletAndPortrait must
        // run first so isTablet is set.
        if (!isXLargeScreen(getApplicationContext()) && !isTablet) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        faHelper = new FAHelper("CastieGUI",this);
        if (faHelper!=null) {
            faHelper.trackPageView("/CastieLoad" + Constants.castieVer);
        }

        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        AjaxCallback.setNetworkLimit(8);

        versionName = "";

        String device = Utils.getDeviceName();
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            Log.i(TAG, device + " " + versionName + " vc:" + versionCode);
            Log.i(TAG, "Region: " + regionCode + " Lang: " + regionLang);


        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String agent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:61.0) Gecko/20100101 Firefox/61.0";

        AjaxCallback.setAgent(agent);
        AjaxCallback.setTimeout(2000);

        BitmapAjaxCallback.setIconCacheLimit(20);
        BitmapAjaxCallback.setCacheLimit(80);
        BitmapAjaxCallback.setMaxPixelLimit(4000000);

        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        SharedPreferences.Editor editor = prefs.edit();

        String invalid = "Invalid";
        String c = prefs.getString("amoPaid", invalid);

        String it = prefs.getString("installToken", "");

        // The first run has no install token. A generated key, Base64-encoded, is stored as the
        // token, and commit writes it at once so the paid check below sees it.
        if (it.equals("")) {
            //No install token, create
            //First run
            try {
                byte[] key = Utils.generateKey().getEncoded();
                it = Base642.encode(key);
                if (isDebug)
                    Log.i(TAG, "Set IT");
                editor.putString("installToken", it);
                editor.commit();
                if (faHelper!=null)
                    faHelper.trackPageView("/CastieNewInstall" + Constants.castieVer);
            } catch (Exception e) {
                if (isDebug)
                    Log.i(TAG, "Error grabbing token");
            }
        }
        creds = Utils.getCredentials();
        // The paid-status key is the credentials plus the install token. Clearing the token, and
        // so making a new one, means the stored amoPaid value no longer decrypts to "isValid".
        creds = creds + it;
        try {
            // isPaid is set only when the stored value decrypts to exactly "isValid". A missing
            // value, a mismatch or any exception leaves it false.
            if (!c.equals(invalid)) {
                String s = flipperCrypto.decrypt(c, creds);
                if (s.equals("isValid")) {
                    isPaid = true;
                    lastC = c;
                }else {
                    if (isDebug)
                        Log.i(TAG, "STF_OL1");
                    isPaid = false;
                }
            }else {
                if (isDebug)
                    Log.i(TAG, "STF_OL2");
                isPaid = false;
            }
        }catch (Exception e) {
            e.printStackTrace();
            isPaid = false;
        }
        // These two run after isPaid is settled, since they read it.
        mayPlaySet();
        mayDLSet();

        if (isDebug) {
            Log.d(TAG,"Starting setup.");
        }

        iabHelper = new IabHelper(this, Constants.kp1+Constants.kp2+Constants.kp3+Constants.kp4+
                Constants.kp6+Constants.kp7+Constants.kp8);
        // Billing setup is asynchronous. doStatusCheck runs only after a successful setup, and on
        // failure the local isPaid result stands.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (isDebug)
                    Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    if (isDebug)
                        Log.d(TAG,"Billing error / unavailable.");
                    return;
                }

                doStatusCheck();

                if (iabHelper == null){
                }
            }
        });
        repeatAll = prefs.getBoolean("repeatAll", false);
        allowRoaming = prefs.getBoolean("roaming", true);
        disableADs = prefs.getBoolean("adBlocker", true);
        userRated = prefs.getBoolean("rated", false);

        lastPlay = prefs.getString("lastPlay", "");
        lastPathURI = prefs.getString("lastPath", "");
        curTitle = prefs.getString("curTitle", "");
        curDesc = prefs.getString("curDesc", "");
        curShareUrl = prefs.getString("curShareUrl", "");
        infoPlayUrl = prefs.getString("infoPlayUrl", "");

        curImageUrl = prefs.getString("curImageUrl", "");
        curAWUrl = curImageUrl;
        castie_itemId = prefs.getString("lastItemId", "");
        castie_sessionId = prefs.getString("lastSessionId", "");
        clientWANIP = prefs.getString("userWAN", "");

        wvBlocks = prefs.getLong("adsBlocked", 0);
        cMediaP = prefs.getLong("castiePlayed", 0);
        webHome = prefs.getString("webHome", "http://media-home.example/start/main.html");
        searchE = prefs.getString("searchEngine", "Bing");

        subtitleLang = prefs.getString("subtitleLang", "en");
        stAuto = prefs.getBoolean("subtitleAD", true);

        dls = prefs.getInt("downloads", 0);
        cDownloads = prefs.getInt("curd", 0);
        wvi = prefs.getInt("wvi", 0);
        // The saved "timeDisplay" value overrides the "dur" field default and defaults to "rem"
        // itself.
        timeDisplayMode = prefs.getString("timeDisplay", "rem");

        // timeJump is stored as a string preference. Anything that does not parse falls back to
        // 30.
        String tj = prefs.getString("timeJump", "30");
        try {
            timeJump = Integer.parseInt(tj);
        }catch (Exception e) {
            timeJump = 30;
        }
        autoRestart = prefs.getBoolean("autoRestart", true);

        lastDID = prefs.getString("castieDID", "");

        if (isDebug) {
            Log.i(TAG, "Last play info: " + curTitle);
            Log.i(TAG, "Desc: " + curDesc);
            Log.i(TAG, "LPD: " + lastPlay);
            Log.i(TAG, "Art: " + curImageUrl);
            Log.i(TAG, "DID: " + lastDID);
        }

        checkPlay = true;

        wifiPIN = Utils.getWifiPIN();

        int rand = Utils.getWifiRandom(4);

        if (isDebug)
            Log.i(TAG, "Random: " +rand);

        if (isDebug)
            Log.i(TAG, "wifi PIN set");

        String userLAN = Utils.getLocalIpAddress();

        if (isDebug)
            Log.i(TAG, "UserLAN: " + userLAN);


        currentIP = userLAN;

        // Cleanup runs before the media fragment loads, and the ports are read before discovery
        // starts.
        tidyUpIfNeeded();
        loadMediaFragment();

        lastSMBPort = Utils.getSMBPort();
        lastLANPort = Utils.getLANPort();

        initDiscovery();

        setupStatusBar();
        setupSaveMeCookies();
        Utils.removeExpiredSS();

        // The launch intent is handled last, once the devices, cookies and views above are ready.
        handleViewIntent(getIntent());

        registerForContextMenu(wvUrlText);

        setupADs();

        getWindow().setBackgroundDrawableResource(R.drawable.castie_main_bg);

    }

	public void checkTabletAndPortrait()
	{
		if (getResources().getBoolean(R.bool.portrait_only)) {
			isPortrait = true;
		} else {
			isPortrait = false;
		}

		if (getResources().getBoolean(R.bool.isTabletA)) {
			isTablet = true;
		} else {
			isTablet = false;
		}
	}

	public void setupStatusBar()
	{
		// Status bar colouring needs API 21; failures are swallowed so a styling error cannot stop
		// the screen.
		if (Build.VERSION.SDK_INT >= 21) {
			try {
				Window window = getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(ContextCompat.getColor(this, R.color.holocyan2));
			} catch (Exception e) {
			}
		}
	}

	public void initDiscovery()
	{
		try {
			// The null check keeps repeated calls from adding this listener twice or restarting
			// discovery; the setup calls below still run every time.
			if (mDiscoveryManager == null) {
				mDiscoveryManager = DiscoveryManager.getInstance();
				mDiscoveryManager.addListener(this);
				mDiscoveryManager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
				mDiscoveryManager.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		setupWebView();
		setupPairing();
		addSupportedSV();
		showDeviceHelp();
	}

	public void rescanDM()
	{
		try {
			// Does nothing until initDiscovery has created the manager.
			if (mDiscoveryManager != null) {
				mDiscoveryManager.reStart();
			}
		} catch (Exception e) {
		}
	}
    private int retries = 0;

    public void setupWebView() {
        mScrape.getSettings().setJavaScriptEnabled(true);
        mScrape.getSettings().setPluginState(WebSettings.PluginState.ON);
        mScrape.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        mScrape.setVerticalScrollBarEnabled(true);

        mScrape.getSettings().setDomStorageEnabled(true);

        mScrape.getSettings().setDefaultTextEncodingName("utf-8");

        mScrape.getSettings().setSupportMultipleWindows(true);
        if(mySwipeRefreshLayout==null) mySwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        mySwipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.swipeRefreshColors));
        mySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                procOnce = false;
                safeReload = true;
                isReloading = true;
                mScrape.reload();
                mySwipeRefreshLayout.setRefreshing(false);
            }
        });
        mScrape.addJavascriptInterface(new HtmlBridge(this), "amoHTML");

        mScrape.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Log.i(TAG,"OCW: "+resultMsg.toString());

                // Hand a throwaway WebView to the new window request so that popups never open
                try {
                    WebView wv = new WebView(view.getContext());
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(wv);
                    resultMsg.sendToTarget();
                    wv.destroy();
                }
                catch (Exception err) { Log.i(TAG, "OCWErr"); }

                if (isDialog) {
                    if(isDebug) Log.i("CastieJS", "Blocked alertOCW: " + resultMsg.toString());
                    wvBlocks++;
                    return true;
                } else {
                    wvBlocks++;
                    return true;
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                if(isDebug) Log.i("CastieJS", "Blocked alert: " + message);
                result.cancel();
                wvBlocks++;
                return true;
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                if(isDebug) Log.i("CastieJS", "Blocked alertBU: " + message);
                result.cancel();
                mScrape.goBackOrForward(-2);
                wvBlocks++;
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                if(isDebug) Log.i("CastieJS", "Blocked confirm: " + message);
                result.cancel();
                wvBlocks++;
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                if(isDebug) Log.i("CastieJS", "Blocked prompt: " + message);

                result.cancel();
                wvBlocks++;
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                return true;
            }

            // Set progress bar visibility
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progress < 100 && wvPBar.getVisibility() == ProgressBar.GONE) {
                    if(isDebug) Log.i(TAG,"WV reset OPC");
                    procOnce = false;
                    mRedirectCount = 0;
                    lastUrl = "";
                    if(!bmLoading) resetWVItems();
                    wvPBar.setVisibility(ProgressBar.VISIBLE);
                }
                wvPBar.setProgress(progress);
                if (progress == 100) {
                    mySwipeRefreshLayout.setRefreshing(false);
                    wvPBar.setVisibility(ProgressBar.GONE);

                    if(!procOnce) {
                        Log.i("amoHTMLF", "Custom Scrape...");

                        procOnce = true;
                        mScrape.loadUrl("javascript:window.amoHTML.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                    }
                }
            }

        });

        mScrape.setWebViewClient(new WebViewClient() {
            boolean idle = true;
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                loadingUrl = url;
                idle = false;
                if(url!=null) {
                    try {
                        if(mScrape.getUrl()!=null) {
                            if (url.equals(mScrape.getUrl()) && !bmLoading) {
                                resetWVItems();
                            }
                        }
                    }catch (Exception err){
                    }
                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                wvVideoFound = false;


                if(idle) mRedirectCount = 0;
                procOnce = false;
                if(isDebug) Log.i(TAG, "R: "+url);
                if(isDebug) Log.i(TAG,"rC: "+mRedirectCount);

                if(url.equals(lastUrl) && !isReloading) { if(isDebug) Log.i(TAG,"RLB: "+url); return true; }
                if(url.startsWith("data")) { return true; }
                if(!url.startsWith("http") || !url.startsWith("www")) {
                    if (url.startsWith("market") || url.equals("about:blank")) {
                        if(url.contains("=amo.castie")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                                return true;
                            } catch (Exception err) {
                                lastToast = "";
                                showToast(getResources().getString(R.string.stPMNF), Toast.LENGTH_SHORT);
                                return true;
                            }
                        }
                        return true;
                    } else if(url.startsWith("whatsapp://")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception err) {
                            lastToast = "";
                            showToast("whatsApp not found.", Toast.LENGTH_SHORT);
                        }
                        return true;
                    } else if(url.startsWith("castie://") && url.contains("rokuremote") ) {
                        mScrape.loadUrl("file:///android_asset/castie_rr.html?ip=" + rokuIP + "&lip=" + Utils.getLocalIpAddress() + "&p=" + Utils.getLANPort() + "&rp=" + rokuPO);
                        return true;
                    } else if(url.startsWith("magnet:?") || url.endsWith(".torrent")) {
                        handleTorrent(url);
                        return true;
                    } else if(url.startsWith("mailto:")) {
                        try {

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);

                        } catch(Exception err) {
                            lastToast = "";
                            showToast("Email application not found.", Toast.LENGTH_SHORT);
                        }
                        return true;
                    } else if(url.startsWith("upgrade://castie")) {
                        if(Constants.castieVer.contains("ultimate") || url.endsWith("/version")) {
                            try {
                                Intent intent = new Intent(getApplicationContext(), amoUpgrade.class);
                                startActivity(intent);
                            } catch (Exception err) {
                            }
                        } else {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.parse("market://details?id=amo.castie.app"));
                                startActivity(intent);
                            } catch (Exception err) {
                                lastToast = "";
                                showToast(getResources().getString(R.string.stPMNF), Toast.LENGTH_SHORT);
                            }
                        }
                        return true;
                    } else if(url.startsWith("https://twitter.com")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            final PackageManager pm = getPackageManager();
                            final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);

                            for (final ResolveInfo info : matches) {
                                if (url.startsWith("https://twitter.com")) {
                                    if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                                        intent.setPackage(info.activityInfo.packageName);
                                        getApplication().startActivity(intent);
                                        return true;
                                    }
                                } else if (url.startsWith("https://facebook.com")) {
                                    if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                                        intent.setPackage(info.activityInfo.packageName);
                                        getApplication().startActivity(intent);
                                        return true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if(url.startsWith("https://facebook.com")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="+getPackageName());
                            final PackageManager pm = getPackageManager();
                            final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);

                            for (final ResolveInfo info : matches) {
                                if (url.startsWith("https://facebook.com")) {
                                    if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                                        intent.setPackage(info.activityInfo.packageName);
                                        getApplication().startActivity(intent);
                                        return true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
                detectSSFromUrl(url);
                if (url.contains("youtube.com") && !lastUrl.equals(url)) showHideADS(false);
                else if (lastUrl.contains("youtube.com") && !url.equals(lastUrl)) showHideADS(true);

                if (url.contains("youtube.com/watch?v=")) {
                    grabGetInfo(url);
                } else if (url.contains("dailymotion.com")) {
                    return false;
                }

                isReloading = false;
                if(disableADs) {
                    boolean isAd = AdBlocker.isAd(url);
                    if (isAd) {
                        wvBlocks++;
                        if(isDebug)Log.i(TAG, "LB: " + url);
                    }
                    return isAd;
                }

                return false;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onLoadResource(WebView view, String url)
            {
                Log.i(TAG, "on load res: " + url);


                if(url.contains("redirector?")) handleRedirector(url);

                if(url.contains("youtube") && ((url.startsWith("https://www.youtube.com/get_video_info?") || url.startsWith("https://m.youtube.com/get_video_info?") || url.contains("youtube-nocookie.com/get_video_info?") || url.contains("/watch?v=") || url.contains("/embed/")))) {
                    ytSig = "";

                        if(mScrape.getOriginalUrl()!=null && (mScrape.getOriginalUrl().contains("youtube") || mScrape.getOriginalUrl().contains("bing"))) {
                            if(!wvVideoFound) grabGetInfo(url);
                        } else {
                            if(!wvVideoFound && url.contains("youtube-nocookie")) grabGetInfo(url);
                        }

                }

                if(!wvVideoFound || curWVURL.contains(".m3u8")) {
                    detectSSFromUrl(url);
                }
                super.onLoadResource(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
                boolean inList = false;
                if(disableADs) inList = AdBlocker.isAd(url);
                if(url.contains("googlechrome:")) inList = true;
                if( disableADs && !inList ? !AdBlocker.isOddUrl(url).booleanValue() : !inList ) {

                    findMimeTypesFromUrl(url);

                    return super.shouldInterceptRequest(view, url);
                }
                wvBlocks++;
                if(isDebug && url.length()>15) {
                    if(url.contains("google")) Log.i(TAG, "RE: Google");
                    else Log.i(TAG, "RE: "+url);
                }
                return AdBlocker.createEmptyResource();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mySwipeRefreshLayout.setRefreshing(false);
                // -15: too many requests during this load
                if(errorCode != -15) showLoadError(view, errorCode, failingUrl, description);
            }

            private void showLoadError(WebView view, int errorCode, String failingUrl, String description) {

                if(!failingUrl.contains("google") && !failingUrl.contains("favicon")) Log.e(TAG, "Failed to load: "+errorCode+" "+failingUrl);
                if(Utils.validateMimeWV(failingUrl) && !curWVURL.equals(failingUrl)) {
                    setWVMediaItem(failingUrl);
                } else {
                    if(failingUrl.equals(loadingUrl) && !failingUrl.contains("favicon")) {
                        if(view != null) view.stopLoading();
                        try {
                            String myHost = new URL(failingUrl).getHost();
                            // Escape page-controlled text before writing it into the JS string and the page
                            String safeHost = TextUtils.htmlEncode(String.valueOf(myHost)).replace("\\", "&#92;");
                            String safeDescription = TextUtils.htmlEncode(String.valueOf(description)).replace("\\", "&#92;");
                            String html = "<html><body><div align=\"center\"><img src=\"http://app-home.example/images/logo_96.png\"><br><br>The website <b>" + safeHost + "</b> was unable to load: " + errorCode + "<br><br>Error: "+safeDescription+"</div></body>";
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                view.evaluateJavascript("javascript:document.open();document.write('" + html + "');document.close();", null);
                            } else {
                                view.loadUrl("javascript:document.open();document.write('" + html + "');document.close();");
                            }
                        } catch (Exception err) {

                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.sendToast(CastieGUI.this, "The website was unable to load.\r\nError: "+description, Toast.LENGTH_LONG);
                            }
                        });
                    }

                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                showLoadError(view, errorResponse.getStatusCode(), request.getUrl().toString(), errorResponse.getReasonPhrase());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @Override
            public boolean onRenderProcessGone(final WebView view, RenderProcessGoneDetail detail) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return false;
                }
                super.onRenderProcessGone(view, detail);
                final int visibility = view.getVisibility();
                final boolean killedBySystem;
                killedBySystem = !detail.didCrash();
                if(killedBySystem) Log.e(TAG, "System killed WV, Castie restoring...");
                if(!killedBySystem) Log.e(TAG, "WV Crashed, Castie restoring...");

                if(view != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                    try {
                        view.destroy();
                    } catch(Exception err) {

                    }

                } else {
                    Log.e(TAG, "WV Crashed, null...");
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        wvi++;
                        updateWVI();
                        recreateWV(visibility);
                    }
                }, 500);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, final String url) {

                // Make links with target="_blank" open in the same view
                if(view!=null) {
                    try {
                        view.loadUrl("javascript: var allLinks = document.getElementsByTagName('a'); if (allLinks) {var i;for (i=0; i<allLinks.length; i++) {var link = allLinks[i];var target = link.getAttribute('target'); if (target && target == '_blank') {link.setAttribute('target','_self');}}}");
                    } catch (Exception err) {}
                }

                if(isDebug) Log.i(TAG,"rC: "+mRedirectCount);
                idle = true;
                pLoads++;
                checkPageLoads(pLoads);

                mySwipeRefreshLayout.setRefreshing(false);
                if(!wvVideoFound) detectSSFromUrl(url);

                if(url!=null && !procOnce) {
                    Log.i("amoHTMLF", "Custom Scrape...");

                    procOnce = true;
                    try {
                        mScrape.loadUrl("javascript:window.amoHTML.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                    } catch (Exception err) {}
                }


            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                if (view == null) {
                    return;
                }

                if(url!=null && !url.equals(lastUrl) && !idle) {

                    lastUrl = url;
                    bmLoading = false;
                    if(!url.contains("app-home.example") && isDebug) Log.i(TAG,"rC++: "+url);
                    mRedirectCount++;

                }  else {
                    if (!isReload && mRedirectCount > 1) {
                        mRedirectCount--;
                    }
                }

            }
        });

        mScrape.loadUrl(getWebHome());

    }

    private boolean isMediaFile = false;

    /**
     * This loads the site once so AQuery holds its cookies before genSaveVideo posts to it.
     */
    public void setupSaveMeCookies () {
        String url = "http://savevideo.me/";
        if(isDebug) Log.i(TAG, "Setting gsv");
        aq.ajax(url, String.class, new AjaxCallback<String>() {
            @Override
            public void callback(String url, String html, AjaxStatus status) {
                if(isDebug) Log.i(TAG, "gsv: " + status.getMessage());
            }
        });
    }

    public void genSaveVideo (String fullURL) {
        if(isDebug) Log.d(TAG, "gsvR: " + fullURL);
        try {
            Map<String, Object> params = new HashMap<>();
            List<BasicNameValuePair> urlParameters = new ArrayList<>();
            urlParameters.add(new BasicNameValuePair("form", "Download"));
            urlParameters.add(new BasicNameValuePair("url", fullURL));

            UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(urlParameters, "UTF-8");
            // The "%entity" key makes AQuery post this form entity as the request body instead of
            // encoding the map.
            params.put("%entity", postEntity);
            aq.ajax("http://savevideo.me/get/", params, String.class, debugCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    AjaxCallback<String> debugCallback = new AjaxCallback<String>() {
        @Override
        public void callback(String url, String html, AjaxStatus status) {
            if(isDebug) Log.i(TAG, "gsv: " + status.getMessage());

        }
    };

    /**
     * The extensions listed here get fixed types before MimeTypeMap is asked. Unknown extensions
     * return null.
     */
    public String getMimeTypeWV(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            if(extension.equals("js")) {
                return "text/javascript";
            }
            else if (extension.equals("woff")) {
                return "application/font-woff";
            }
            else if (extension.equals("woff2")) {
                return "application/font-woff2";
            }
            else if (extension.equals("ttf")) {
                return "application/x-font-ttf";
            }
            else if (extension.equals("eot")) {
                return "application/vnd.ms-fontobject";
            }
            else if (extension.equals("svg")) {
                return "image/svg+xml";
            }
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public void findMimeTypesFromUrl(String html) {
        // Once a video is found, later URLs are ignored unless the current one is an m3u8
        // playlist, which a direct file may still replace.
        if (wvVideoFound && !curWVURL.contains(".m3u8")) return;
        boolean ytc = false;
        // URLs with itag=22 or itag=37 pass this gate even when validateMimeWV rejects them.
        if (html.contains("itag=22") || html.contains("itag=37")) ytc = true;

        if (html.toLowerCase().startsWith("http") && Utils.validateMimeWV(html) || ytc) {
            if(isDebug) Log.i(TAG, "ytc: " + ytc + " url: " + html);
            if (!html.contains("dailymotion") && !html.endsWith(".torrent")) {
                if (!html.startsWith("magnet") && !html.contains("videogoodput") && !html.contains("o.com/videoplayback?")) {
                    Log.i(TAG, "VMime: " + Utils.validateMimeWVS(html));
                    setWVMediaItem(html);
                }
            }
            // The duration is read from the query as the text between "dur=" and the next "&". For
            // example, "...&dur=125.3&..." gives 125.3, which is over 60 seconds and is accepted.
            // Shorter clips are dropped.
            if (html.contains("o.com/videoplayback?") && html.contains("&dur=")) {
                int i = html.indexOf("dur=");
                if (i >= 0) {
                    String s2 = html.substring(i + 4);
                    i = s2.indexOf("&");
                    if (i >= 0) {
                        String dur = s2.substring(0, i);
                        try {
                            double ddur = Double.parseDouble(dur);
                            if (ddur > 60.00) {
                                Log.i(TAG, "YTC allowed, dur is: " + ddur);
                                setWVMediaItem(html);
                            }
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public void findMimeTypesFromHtml(String html) {
        if(wvVideoFound) return;

        // Single-quoted attributes are rewritten to double quotes so the splits and quote searches
        // below work on both styles.
        html = html.replace("='", "=\"");

        String[] splits = html.split("href=\"");
        String[] linkSplits = html.split("src=\"");

        for(String split : splits) {
            int i = split.indexOf("\"");
            // i > 0 skips empty attribute values and chunks with no closing quote.
            if (i > 0) {
                String url = split.substring(0, i);
                if (url.toLowerCase().startsWith("http") && Utils.validateMimeWV(url)) {
                    if (!url.contains("share") && !url.endsWith(".torrent") && !url.startsWith("magnet")) {
                        if(isDebug) Log.i(TAG, " urlh: " + url);
                        // Only the first acceptable href is used. A mediafire link ending in
                        // "file" goes to the redirector instead of being treated as media.
                        if (url.contains("mediafire.com") && url.endsWith("file")) {
                            handleRedirector(url);
                            return;
                        } else {
                            setWVMediaItem(url);
                            return;
                        }
                    }
                }
            }
        }
        // src attributes are tried only when no href matched, since every href match returns.
        for(String split : linkSplits) {
            int i = split.indexOf("\"");
            if (i > 0) {
                String url = split.substring(0, i);
                if (url.toLowerCase().startsWith("http") && Utils.validateMimeWV(url)) {
                    if (!url.endsWith(".torrent") && !url.startsWith("magnet")) {
                        if(isDebug) Log.i(TAG, " urls: " + url);
                        setWVMediaItem(url);
                        return;
                    }
                }
            }
        }
    }

    public void findMediaInfoFromUrl(String html) {
        String desc = "";

        html = html.replace("='", "=\"");

        // These offsets are the lengths of the matched markers. 'property="og:description"
        // content="' is 35 characters, the name="description" marker is 28, the og:title and
        // og:image markers are 29, and "<title>" is 7. Each substring therefore starts at the
        // attribute value.
        int ogDescPos = html.indexOf("property=\"og:description\" content=\"");
        int descPos = html.indexOf("name=\"description\" content=\"");
        int ogTitlePos = html.indexOf("property=\"og:title\" content=\"");
        int titlePos = html.indexOf("<title>");
        int ogImagePos = html.indexOf("property=\"og:image\" content=\"");

        // The "> 0" tests also reject a marker found at index 0. The og description takes priority
        // over the plain meta description.
        if (ogDescPos > 0) {
            String xx = html.substring(ogDescPos + 35);
            int j = xx.indexOf("\"");
            if (j > 0) {
                desc = xx.substring(0, j);
                desc = Html.fromHtml(desc).toString();
                if(isDebug) Log.i(TAG, "Desc: " + desc);
                wvDesc = desc;
            }
        } else {
            if (descPos > 0) {
                String xx = html.substring(descPos + 28);
                int j = xx.indexOf("\"");
                if (j > 0) {
                    desc = xx.substring(0, j);
                    desc = Html.fromHtml(desc).toString();
                    if(isDebug) Log.i(TAG, "Desc: " + desc);
                    wvDesc = desc;
                }
            }
        }
        if (ogImagePos > 0) {
            String xx = html.substring(ogImagePos + 29);
            int j = xx.indexOf("\"");
            if (j > 0) {
                desc = xx.substring(0, j);
                if(isDebug) Log.i(TAG, "ArtUrl: " + desc);
                wvArtUrl = desc;

                // For an art URL like ".../vi/abc123/hqdefault.jpg" the id is "abc123". It is
                // looked up only while no video has been found yet.
                if (!wvVideoFound && desc.contains("ytimg.com/vi")) {
                    int i = desc.indexOf("/vi/");
                    if(i >= 0) {
                        String videoId = desc.substring(i+4);
                        int j2 = videoId.indexOf("/");
                        if(j2 >= 0) {
                            videoId = videoId.substring(0, j2);
                            Log.i(TAG, "Sending...");
                            String urlToCheck = "https://www.youtube.com/watch?v=" + videoId;
                            grabGetInfo(urlToCheck);
                        }
                    }
                }
            }
        }

        // <title> is applied before og:title, and wvTitle is set only while empty, so the page
        // title wins when both exist. A title set earlier in the same page visit is kept.
        if (titlePos > 0) {
            String xx = html.substring(titlePos + 7);
            int j = xx.indexOf("</");
            if (j > 0) {
                desc = xx.substring(0, j);
                desc = Html.fromHtml(desc).toString();
                if(isDebug) Log.i(TAG, "Title: " + desc);
                // The title runs up to the first "</", so a title with nested tags is cut at the
                // first closing tag.
                if(wvTitle.equals("")) wvTitle = desc;
            }
        }
        if (ogTitlePos > 0) {
            String xx = html.substring(ogTitlePos + 29);
            int j = xx.indexOf("\"");
            if (j > 0) {
                desc = xx.substring(0, j);
                if(isDebug) Log.i(TAG, "Title: " + desc);
                if(wvTitle.equals("")) wvTitle = desc;
            }
        }
    }

    public void detectSSFromUrl(String url) {
        // Site supported keys
        String site = url.replace("https://", "");
        site = site.replace("http://", "");
        site = site.replace("www.", "");

        // Lets handle dailymotion first
        if (site.contains("dailymotion.com") && site.contains("/video/")) {
            if(isDebug) Log.i(TAG, site);
            site = site.replace("/cdn/manifest/video", "/embed/video");

            if (site.contains(".m3u8")) {
                int j = site.indexOf(".m3u8");
                if (j >= 0) site = site.substring(0, j);
                if (url.contains("auth=") && !url.contains("&")) url.replace(".m3u8", ".mp4").replace("/cdn/manifest/video/", "/cdn/H264-848x480/video/");
                if (url.contains("/sec") && url.contains("mp4_h264_aac_hq") && isDebug) Log.i(TAG, "m3u8 sc: " + url);
            }
            if (site.contains(".daily")) {
                int j = site.indexOf(".dail");
                site = site.substring(j+1);
                url = "https://www." + site;
            }
            if (url.contains("/embed/")) {
                try {

                    workDM(url + "?autoplay=1");

                } catch (Exception e) {

                }
            } else if (url.contains("/metadata/video/") && !url.contains("/null")) {
                try {

                    workDM(url);

                } catch (Exception e) {

                }
            }
        }
        // k > 0 means a URL with no path after the host is never checked against the supported
        // sites.
        int k = site.indexOf("/");
        if (k > 0) {
            site = site.substring(0, k);
            if (isSiteSupported(site, url)) {
                if(isDebug) Log.i(TAG, "Ready to launch: " + url);
                // Dailymotion is handled by workDM above, so it never reaches the GSV request.
                if(url.contains("dailymotion.com")) return;
                // The flag allows only one GSV request until it is cleared elsewhere.
                if(!isSVMChecking) {
                    isSVMChecking = true;
                    if(isDebug) Log.i(TAG, "Calling GSV TASK");
                    new doGSVRequest().execute(url);
                }
            }
        }
    }

    /**
     * A site is supported when it passes the host rules for facebook, twitter or vimeo, or when a
     * list entry starts with the host and the full URL contains that entry's path.
     */
    public boolean isSiteSupported(String site, String url) {
        boolean isSupported = false;
        if(siteLists == null) return false;
        if(siteLists.contains(site)) {

            if (url.contains("facebook.com")) {
                if(url.contains("/videos/")) {
                    if(isDebug) Log.i(TAG, "RTL1: "+url);
                    return true;
                }
            }
            if (url.contains("twitter.com")) {
                if(url.contains("/status/")) {
                    if(isDebug) Log.i(TAG, "RTL2: "+url);
                    return true;
                }
            }
            if (url.contains("vimeo.com")) {
                if(url.endsWith("staffpicks")) return false;
                if(url.contains("fatal_attraction")) return false;
                // A vimeo page counts only when the URL ends in a digit, such as a numeric video
                // id. Channel and other pages are rejected.
                char lastChar = url.charAt(url.length() - 1);
                if(Character.isDigit(lastChar)) {
                    if(isDebug) Log.i(TAG, "RTL3: "+url);
                    return true;
                }
                return false;
            }
        }
        // The loop below breaks at the first entry matching the host, and the vimeo rules break
        // whether or not they matched.
        if (!isSupported) {
            for(siteList siteL : siteLists) {
                if (siteL.siteUrl.startsWith(site)) {
                    if (url.contains("facebook.com")) {
                        if(url.contains("/videos/")) {
                            if(isDebug) Log.i(TAG, "RTL1: "+url);
                            isSupported = true;
                            break;
                        }
                    }
                    if (url.contains("twitter.com")) {
                        if(url.contains("/status/")) {
                            if(isDebug) Log.i(TAG, "RTL2: "+url);
                            isSupported = true;
                            break;
                        }
                    }
                    if (url.contains("vimeo.com")) {
                        if(url.endsWith("staffpicks")) break;
                        if(url.contains("fatal_attraction")) break;
                        char lastChar = url.charAt(url.length() - 1);
                        if(Character.isDigit(lastChar)) {
                            if(isDebug) Log.i(TAG, "RTL3: "+url);
                            isSupported = true;
                            break;
                        }
                        break;
                    }
                }
                // Entries flagged ignoreLoop (facebook, twitter and vimeo) can only be accepted by
                // the site-specific rules above, not by a plain path match.
                if (siteL.siteUrl.startsWith(site) && url.contains(siteL.siteUrl)) {
                    if(!siteL.ignoreLoop) {
                        if(isDebug) Log.i(TAG, "RTL4: "+url);
                        isSupported = true;
                        break;
                    }
                }
            }
        }
        return isSupported;
    }

    /**
     * The URL is filtered in order: ad check, verystream special case, media-type check on the
     * path only, then the exclusion list. The state and label are updated on the UI thread.
     */
    public void setWVMediaItem(final String url) {
        // Block Ads here!
        if (AdBlocker.isAd(url)) return;

        if(url.contains("verystream.com")) {
            doVerySCheck(url);
            return;
        }

        String site = "";
        Log.i(TAG, "SMI Attempt...");
        site = AdBlocker.getHost(url.toLowerCase());
        // The host and scheme are removed so that only the path and query are tested for a media
        // type. Host names that look like extensions cannot match.
        String ext = url.toLowerCase().replace(site, "");
        ext = ext.replace("https://", "");
        ext = ext.replace("http://", "");

        if (Utils.validateMimeWV(ext) || site.contains("googlevideo.com")) {
            // Addresses starting 185. or 85., some embed hosts and HTML/PHP pages are never taken
            // as media. As above, a found video is replaced only while the current URL is m3u8.
            if (!url.contains("//185.") && !url.contains("//85.") && !url.contains("oload.download") && !url.contains("openload.co/embed")
                    && !url.toLowerCase().endsWith(".html") && !url.toLowerCase().endsWith(".htm") && !url.toLowerCase().endsWith(".php")
                    && (!wvVideoFound || curWVURL.contains("m3u8"))) {
                // wvVideoFound and curWVURL are set inside the UI runnable, so they change only
                // after it runs, not when this method returns.
                runOnUiThread(new Runnable() {
                    public void run() {
                        wvVideoFound = true;
                        curWVURL = url;
                        String ext = Utils.getMimeExt(curWVURL);
                        if (ext != null) {
                            try {
                                if (ext.toLowerCase().startsWith("m3u")) {
                                    if(isDebug && url.length() > 20) Log.i(TAG, "M3U handling: " + url.substring(0, 20));
                                    int z = url.indexOf("http", 5);
                                    int y = url.indexOf("=http", 5);
                                    if (z >= 0 && y == -1) {
                                        String newURL = url.substring(z);
                                        if(isDebug) Log.i(TAG, "Modified m3u: " + newURL);
                                        if (newURL.startsWith("http:") || newURL.startsWith("https:"))
                                            curWVURL = newURL;
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        String s = "\u25ba   Tap here to play: %s   \u25ba";
                        // The label shows the first 10 characters of the URL plus the extension,
                        // which needs curWVURL to be at least 10 characters long.
                        s = s.replace("%s", curWVURL.substring(0, 10) + "..." + ext);
                        wvUrlText.setText(s);
                        if(isDebug && curWVURL.length() > 25) Log.i(TAG, "Breaking on: " + curWVURL.substring(0, 25) + " " + Utils.getMimeExt(url));
                    }
                });
            }
        }
    }

    /**
     * This clears all page-derived state, so the next page can set a title and video again. The
     * title is otherwise only ever set while it is empty.
     */
    public void resetWVItems() {
        curWVURL = "";
        wvArtUrl = "";
        wvDesc = "";
        wvTitle = "";

        if(videoViews != null) videoViews.clear();
        wvVideoFound = false;

        runOnUiThread(new Runnable() {
            public void run() {
                wvUrlText.setText(getResources().getString(R.string.stWMDT));
            }
        });
    }

    /**
     * Each entry is a host-and-path prefix matched with contains(). The boolean is ignoreLoop:
     * true means the entry only matches through the site-specific rules in isSiteSupported.
     */
    public void addSupportedSV () {
        siteLists.add(new siteList("aol.com/video/view", false));
        siteLists.add(new siteList("collegehumor.com/video/", false));
        siteLists.add(new siteList("dailymotion.com/video/", false));
        siteLists.add(new siteList("break.com/video/", false));
        siteLists.add(new siteList("facebook.com", true));
        siteLists.add(new siteList("flickr.com/photos/", false));
        siteLists.add(new siteList("focus.de/immobilien/", false));
        siteLists.add(new siteList("gmx.net/magazine/unterhaltung", false));
        siteLists.add(new siteList("web.de/magazine/unterhaltung", false));
        siteLists.add(new siteList("howcast.com/videos/", false));
        siteLists.add(new siteList("liveleak.com/view?", false));
        siteLists.add(new siteList("magisto.com/album/video/", false));
        siteLists.add(new siteList("metacafe.com/galleries/", false));
        siteLists.add(new siteList("metacafe.com/watch/", false));
        siteLists.add(new siteList("mgoon.com/ch/", false));
        siteLists.add(new siteList("rumble.com/v", false));
        siteLists.add(new siteList("rutube.ru/video/", false));
        siteLists.add(new siteList("videos.sapo.pt", false));
        siteLists.add(new siteList("streamable.com/video/", false));
        siteLists.add(new siteList("twitter.com", true));
        siteLists.add(new siteList("veoh.com/watch/v", false));
        siteLists.add(new siteList("vidmax.com/video/", false));
        siteLists.add(new siteList("vimeo.com", true));
        siteLists.add(new siteList("worldstarhiphop.com/videos/video.php?", false));
    }

    public void grabYTInfo(final String videoUrl) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                YoutubeStreamExtractor youtubeStreamExtractor = new YoutubeStreamExtractor(getBaseContext(), new YoutubeStreamExtractor.ExtractorListner() {

                    private ArrayList<String> streamUrls;

                    @Override
                    public void onExtractionGoesWrong(ExtractorException e) {
                        e.printStackTrace();
                        if (isDebug) {
                            Log.i(TAG + "YTE", e.getMessage());
                        }
                        // lastYTUrl stops a second fallback for the same URL, so a failing video
                        // cannot loop between extraction and fallback.
                        if (!lastYTUrl.equals(videoUrl)) {
                            lastYTUrl = videoUrl;
                            handleYoutubeBCK(videoUrl);
                        }
                    }

                    @Override
                    public void onExtractionDone(final List<YTMedia> adativeStream, final List<YTMedia> muxedStream, final YoutubeMeta meta) {
                        this.streamUrls = new ArrayList<String>();
                        boolean muxedUrlSet = false;
                        boolean adativeUrlSet = false;

                        try {
                            // A length that is missing or not numeric throws and is swallowed, so
                            // such results skip the short-video check and go on to stream
                            // selection.
                            int lengthSeconds = Integer.parseInt(meta.getLengthSeconds());
                            if (lengthSeconds < 30) {
                                // Short results are looked up again once through the plain watch
                                // URL; the second result goes on to stream selection.
                                if (!lastYTUrl.equals(videoUrl)) {
                                    lastYTUrl = videoUrl;
                                    handler2.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            grabGetInfo(videoUrl);
                                        }
                                    }, lengthSeconds - 1000);
                                    return;
                                }
                            }
                        } catch (Exception e) {
                        }

                        String adativeUrl = "";
                        String muxedUrl = "";
                        // itags 18, 59 and 78 share this slot
                        String url_i18 = "";
                        String url_i22 = "";
                        // itags 37 and 38 share this slot
                        String url_i37 = "";

                        String url_i94 = "";
                        String url_i95 = "";
                        String url_i96 = "";

                        for (YTMedia m : muxedStream) {
                            // Get muxed url
                            int itag = m.getItag();
                            String url_ = m.getUrl();
                            if (itag==18 || itag==22 || itag==37 || itag==38 || itag==59 || itag==78) {
                                muxedUrlSet = true;
                                if (isDebug) {
                                    Log.i(TAG + "YTE", "v: " + itag + " m: " + meta.getTitle());
                                }
                            }
                            if (itag == 18 || itag == 59 || itag == 78) {
                                url_i18 = url_;
                            } else if (itag == 22) {
                                url_i22 = url_;
                            } else if (itag == 37 || itag == 38) {
                                url_i37 = url_;
                            } else if (itag == 94) {
                                url_i94 = url_;
                                adativeUrlSet = true;
                            } else if (itag == 95) {
                                url_i95 = url_;
                                adativeUrlSet = true;
                            } else if (itag == 96) {
                                url_i96 = url_;
                                adativeUrlSet = true;
                            }

                            streamUrls.add(m.getUrl());
                            // Any muxed entry with itag 94 to 96 overwrites adativeUrl, so the
                            // last such entry is kept until the HLS choice below replaces it.
                            if (itag > 93 && itag < 97) {
                                adativeUrl = m.getUrl();
                            }
                        }

                        for (YTMedia m : adativeStream) {
                            // Get adaptive url
                            int itag = m.getItag();
                            if (itag == 22 || itag == 37 || itag == 38) {
                                muxedUrlSet = true;
                                if (isDebug) {
                                    Log.i(TAG + "YTE", "v: " + itag + " a: " + meta.getTitle());
                                }
                            }
                            streamUrls.add(m.getUrl());
                            adativeUrlSet = true;
                        }

                        // Only progressive itags 18, 22, 37, 38, 59 and 78 or HLS itags 94 to 96
                        // lead to a cast; other itags collect URLs but send nothing.
                        if (adativeUrlSet || muxedUrlSet) {
                            // isHlsSet: a progressive MP4 stream is sent, isHls: an HLS stream is sent
                            boolean isHls = false;
                            boolean isHlsSet = true;

                            // Progressive order of preference is 37/38, then 22, then 18/59/78;
                            // HLS is tried only when none of these is present.
                            if (!url_i37.equals("")) {
                                muxedUrl = url_i37;
                            } else if (!url_i22.equals("")) {
                                muxedUrl = url_i22;
                            } else if (!url_i18.equals("")) {
                                muxedUrl = url_i18;
                            } else {
                                isHlsSet = false;
                                // HLS order of preference is 96, then 95, then 94, highest first;
                                // if all three are empty neither flag is set and nothing is sent.
                                if (!url_i96.equals("")) {
                                    adativeUrl = url_i96;
                                    isHls = true;
                                } else if (!url_i95.equals("")) {
                                    adativeUrl = url_i95;
                                    isHls = true;
                                } else if (!url_i94.equals("")) {
                                    adativeUrl = url_i94;
                                    isHls = true;
                                }
                            }

                            String videoThumb = "";
                            YoutubeMeta.Thumbnail thumb = meta.getThumbnail();
                            if (thumb != null) {
                                // Only the first thumbnail entry is used; an empty thumbnail list
                                // throws here and ends the callback.
                                videoThumb = thumb.getThumbnails().get(0).getUrl();
                            }
                            String videoTitle = meta.getTitle();

                            Log.i(TAG_YTH, videoTitle + " : " + meta.getVideoId());
                            Log.i(TAG_YTH, videoThumb);
                            Log.i(TAG_YTH, "Dur: " + meta.getLengthSeconds());

                            // Title and art are written both before and after setWVMediaItem, so
                            // they are in place while it runs and stay set once it returns.
                            if (isHlsSet) {
                                wvArtUrl = videoThumb;
                                wvTitle = videoTitle;
                                setWVMediaItem(muxedUrl);
                                wvArtUrl = videoThumb;
                                wvTitle = videoTitle;
                                Log.i(TAG_YTH, "SMI MP4");
                            } else if (isHls) {
                                // HLS is sent only when the connected device type is one of the
                                // four listed; any other type, or "null", sends nothing.
                                String casStatus = getDeviceType();
                                if (!casStatus.equals("null")) {
                                    if (casStatus.equals("roku") || casStatus.equals("castie") || casStatus.equals("chromecast") || casStatus.equals("firetv")) {
                                        wvArtUrl = videoThumb;
                                        wvTitle = videoTitle;
                                        setWVMediaItem(adativeUrl);
                                        wvArtUrl = videoThumb;
                                        wvTitle = videoTitle;
                                        Log.i(TAG_YTH, "SMI HLS");
                                    }
                                }
                            }
                        }
                        if (adativeStream.isEmpty()) {
                            // Both stream lists must be non-empty from here on; the first entry of
                            // each is read without a size check.
                            return;
                        }

                        if (muxedStream.isEmpty()) {
                            return;
                        }

                        final List<YTMedia> videoStreams = adativeStream;
                        final List<YTMedia> audioStreams = muxedStream;
                        final String hVideo = audioStreams.get(0).getUrl();
                        final String hAudio = videoStreams.get(0).getUrl();
                        Log.i(TAG + "YTE", "M: " + hVideo);
                        Log.i(TAG + "YTE", "A: " + hAudio);
                        // Records the URL even on success, so a later error for the same URL does
                        // not start the fallback.
                        lastYTUrl = videoUrl;
                    }
                });
                youtubeStreamExtractor.useDefaultLogin().Extract(videoUrl);
            }
        });
    }

    /**
     * Pulls the video id from a "video_id=", "/watch?v=" or "/embed/" URL and re-runs extraction
     * on the plain watch URL.
     */
    public void grabGetInfo(String url) {
        int vidPos = url.indexOf("video_id=");
        String vidID = "";

        // indexOf must be greater than 0, not -1, so a marker at the very start of the string is
        // treated as absent.
        if (vidPos > 0) {
            vidID = url.substring(vidPos + 9);
            vidPos = vidID.indexOf("&");
            // When no "&" follows, the id runs to the end of the string. For "...watch?v=abc&t=5"
            // the id is "abc".
            if (vidPos > 0) {
                vidID = vidID.substring(0, vidPos);
                if (isDebug) {
                    Log.i(TAG, "Url: " + url);
                }
                if (isDebug) {
                    Log.i(TAG, "YTID: " + vidID);
                }
            }
        } else
        {
            vidPos = url.indexOf("/watch?v=");
            if (vidPos > 0) {
                vidID = url.substring(vidPos + 9);
                vidPos = vidID.indexOf("&");
                if (vidPos > 0) {
                    vidID = vidID.substring(0, vidPos);
                    if (isDebug) {
                        Log.i(TAG, "Url: " + url);
                    }
                    if (isDebug) {
                        Log.i(TAG, "YTID: " + vidID);
                    }
                }
            } else
            {
                vidPos = url.indexOf("/embed/");
                if (vidPos > 0) {
                    vidID = url.substring(vidPos + 7);
                    vidPos = vidID.indexOf("?");
                    if (vidPos > 0) {
                        vidID = vidID.substring(0, vidPos);
                        if (isDebug) {
                            Log.i(TAG, "Url: " + url);
                        }
                        if (isDebug) {
                            Log.i(TAG, "YTID: " + vidID);
                        }
                    }
                }
            }
        }
        String ytUrl = "https://www.youtube.com/watch?v=" + vidID;
        // With no recognised marker the id stays empty and only the bare watch URL is extracted.
        grabYTInfo(ytUrl);
    }

    /**
     * Runs in the background. It takes the link after ">Preparing" in the page body when there is
     * one, otherwise the Location header, and casts it only if Utils.validateMimeWV accepts it.
     */
    public void handleRedirector(final String redirectUrl) {
        if (isDebug) {
            Log.i(TAG + "RH", "Running Redirect check...");
        }
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpConnection connection = HttpConnection.newInstance(URI.create(redirectUrl));
                    connection.setMethod(HttpConnection.Method.GET);
                    connection.execute();

                    // The response code is read but not checked; the body and headers are used
                    // whatever the status.
                    connection.getResponseCode();
                    String output = connection.getResponseString();
                    String location = connection.getResponseHeader("Location");
                    String preparingLink = "";

                    if (output.contains(">Preparing")) {
                        int fstpos = output.indexOf(">Preparing");
                        if (fstpos >= 0) {
                            output = output.substring(fstpos);
                            fstpos = output.indexOf("href=\"");
                            if (fstpos >= 0) {
                                output = output.substring(fstpos + 6);
                                fstpos = output.indexOf("\"");
                                if (fstpos >= 0) {
                                    preparingLink = output.substring(0, fstpos);
                                }
                            }
                        }
                    }

                    if (!preparingLink.equals("")) {
                        location = preparingLink;
                    }

                    if (Utils.validateMimeWV(location)) {
                        final String mediaUrl = location;
                        // setWVMediaItem is posted back to the UI thread because this block runs
                        // on a background thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setWVMediaItem(mediaUrl);
                            }
                        });
                    }
                }
                catch (Exception e) {
                }
            }
        },true);
    }

    /**
     * Fallback path: fetches the page and casts the first redirector videoplayback source whose
     * URL contains itag 22 or 37.
     */
    public void handleYoutubeBCK(final String pageUrl) {
        if (isDebug) {
            Log.i(TAG_YTH, "Running bck YTH.");
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                aq.ajax(pageUrl, String.class, -1, new AjaxCallback<String>() {
                    @Override
                    public void callback(String url, String html, AjaxStatus status) {
                        if (isDebug) {
                            Log.i(TAG, "Status: " + status.getMessage());
                        }
                        try {
                            int urlPos = 0;
                            if (html != null) {
                                // The match must be past index 0, so a match right at the start of
                                // the page ends the loop.
                                while (html.indexOf("src=\"https://redirector.googlevideo.com/videoplayback") > 0) {
                                    urlPos = html.indexOf("src=\"https://redirector.googlevideo.com/videoplayback");
                                    if (urlPos > 0) {
                                        String rest = html.substring(urlPos + 5);
                                        int quotePos = rest.indexOf("\"");

                                        if (quotePos > 0) {
                                            String videoUrl = rest.substring(0, quotePos);
                                            if ((videoUrl.indexOf("itag=22") > 0) || (videoUrl.indexOf("itag=37") > 0))
                                            {
                                                setWVMediaItem(videoUrl);
                                                return;
                                            }
                                        }
                                        // Cuts the page to start at the closing quote of this src,
                                        // so the next search finds the following src.
                                        html = html.substring(urlPos + quotePos);
                                    }
                                }
                            }
                        } catch (Exception e) {}
                    }
                });
            }
        });
    }

    public void handleRWD() {

        long curSeekTo;

        try {
            // A path containing ".m3u89" steps through the device playlist instead of seeking;
            // rewind calls next here too.
            if (lastPathURI.contains(".m3u89")) {
                if (mDevice!=null) {
                    mDevice.getPlaylistControl().next(ffwdL);
                }
            } else {
                if (isPlaylist) {
                    isFFRW = true;
                    if (isDebug) {
                        Log.i(TAG, "PLRWD");
                    }

                    // Position 0 is the first item, so stepping back from it only shows a toast.
                    if ((plPos - 1) < 0) {
                        showToast(getResources().getString(R.string.stPLUR), Toast.LENGTH_LONG);
                        return;
                    }

                    startPlaylist(plPos - 1);
                } else {

                    // curTime and timeJump are seconds and the seek takes milliseconds; for
                    // example, curTime 100 with timeJump 30 seeks to 70000.
                    curSeekTo = curTime - timeJump;
                    curSeekTo = curSeekTo * 1000;

                    // Clamped at zero, so rewinding within the first timeJump seconds seeks to the
                    // start.
                    if (curSeekTo < 0) {
                        curSeekTo = 0;
                    }

                    curSeekM = curSeekTo;

                    if (isDebug) {
                        Log.i(TAG, "Seeking to: " + curSeekM);
                    }

                    if (mMediaControl!=null) {
                        mMediaControl.seek(curSeekTo, seekL);
                    }
                }
            }
        } catch (Exception e) {
    }
    }

    public void handleFWD () {

        long curSeekTo;

        try {

            if (lastPathURI.contains(".m3u89")) {
                if (mDevice!=null) {
                    mDevice.getPlaylistControl().next(ffwdL);
                }
            } else {
                if (isPlaylist) {
                    isFFRW = true;
                    if (isDebug) {
                        Log.i(TAG, "PLFWD");
                    }

                    if ((plPos + 1) >= playList.size()) {
                        showToast(getResources().getString(R.string.stPLUF), Toast.LENGTH_LONG);
                        return;
                    }

                    startPlaylist(plPos + 1);
                } else
                {
                    // Torrent streams cannot be fast-forwarded, so a toast is shown instead.
                    if (!isTorrentStream) {

                        // For example, curTime 100 gives 130000 ms; a forward seek past curDurM is
                        // dropped instead of clamped.
                        curSeekTo = curTime + timeJump;
                        curSeekTo = curSeekTo * 1000;

                        if (curSeekTo > curDurM) {
                            return;
                        }

                        curSeekM = curSeekTo;

                        if (isDebug) {
                            Log.i(TAG, "Seeking to: " + curSeekM);
                        }

                        if (mMediaControl != null) {
                            mMediaControl.seek(curSeekTo, seekL);
                        }
                    } else {
                        showToast(getResources().getString(R.string.stTSFF), Toast.LENGTH_LONG);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public void doPlay() {
        if (isDebug) {
            Log.i(TAG, "Calling doPlay");
        }

        try {
            tryPos = false;
            fMI = 0;
            noCount = false;

            // The progress bar resets only for a fresh start; resuming from pause keeps the
            // current position.
            if (!isPaused) {
                sb.setProgress(0);
            }
            if (mMediaControl!=null) {
                mMediaControl.play(playL);
            }
            else if (mDevice!=null) {
                mDevice.getMediaControl().play(playL);
            }
            play.setBackgroundResource(R.drawable.ic_action_pause);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void doPause() {
        if (isDebug) {
            Log.i(TAG, "Calling Pause");
        }

        try {
            if (mMediaControl!=null) {
              mMediaControl.pause(pauseL);
            }
            else if (mDevice!=null) {
                mDevice.getMediaControl().pause(pauseL);
            }
            play.setBackgroundResource(R.drawable.ic_action_play);
        } catch (Exception e) {
            e.printStackTrace();
            }
        }

    public void doStop() {
        if (isDebug) {
            Log.i(TAG, "Calling Stop");
        }

        // All position, duration and state counters are reset before the stop command, so the UI
        // shows a stopped state even if the stop call fails.
        String zeroTime = "00:00:00";
        txtMax.setText(zeroTime);
        txtCur.setText(zeroTime);

        seekTrack = false;

        lastPopup = "";
        curTime = 0;
        curDur = 0;
        curDurM = 0;
        curD = 0;
        lastcurTime = 0;
        curRS = 0;
        lastRS = 0;
        posCT = 0;

        isPlaying = false;
        isPaused = false;

        setBuff = false;
        tryPos = false;
        try {
            if (mMediaControl!=null) {
                mMediaControl.stop(stopL);
            } else {
                // With no cached control, one is fetched from the device and cached for later
                // calls; a null device throws and is only logged.
                mMediaControl = mDevice.getCapability(MediaControl.class).getMediaControl();
                mMediaControl.stop(stopL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The media info timer is cancelled even when stopping the device failed.
        cancelMediaInfo("End");
    }

    public void endPlaybackVisuals() {
        // isPBEnding is set before the controls are hidden and the timer is cancelled.
        isPBEnding = true;

        if (isDebug) {
            Log.i(TAG,"EndPlaybackV");
        }
        showPlaybackControls(false);
        try {
            CastieNotificationService.getInstance().removeAllNotifications();
        } catch (Exception e) {
        }

        try {
         // The timer may never have been created; the catch absorbs that case.
         mediaInfoTimer.cancel();
        } catch (Exception e) {
        }
    }


    public void doSeek(String time) {
        if (isDebug) {
         Log.i(TAG, "Calling seekTo: ");
        }
    }

    public void doSeekTo(long seekTo) {
        if (isDebug) {
         Log.i(TAG, "Calling seekTo: " + seekTo);
        }

        try {
            curSeekM = seekTo;
            if (mMediaControl!=null) {
                mMediaControl.seek(seekTo, seekL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when any service on the device reports the service name "Chromecast".
     */
    public boolean isCCDevice(ConnectableDevice mTV) {
        Collection<DeviceService> services = mTV.getServices();
        for (DeviceService service : services) {
            if (service.getServiceName().equals("Chromecast")) {
                return true;
            }
        }
        return false;
    }
    private boolean backKeyNeeded = false;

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
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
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
                    String descText = getResources().getString(R.string.pbNDD);
                    if (isDebug) {
                        Log.i(TAG, "SDRD");
                    }
                    showPopup(getResources().getString(R.string.pbND), descText, "ndd");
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
                String send = st.title + getResources().getString(R.string.pbDNRD);

                if (isDebug) {
                    Log.i(TAG, "SDRD");
                }
                showPopup(getResources().getString(R.string.pbDNR), send, "ndd");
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
                    String curName = curDevice.replace(getResources().getString(R.string.title_section1) + " ", "");


                    if (!st.device.getFriendlyName().equals(curName)) {
                        // lastToast is cleared before each forced toast here and elsewhere.
                        // showToast skips a text that lastToast ends with, so clearing it lets
                        // the same text show again.
                        lastToast = "";
                        showToast(getResources().getString(R.string.stPSCPI), Toast.LENGTH_SHORT);
                    } else {
                        showToast(getResources().getString(R.string.stAC), Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    lastToast = "";
                    showToast(getResources().getString(R.string.stPSCPI), Toast.LENGTH_SHORT);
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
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
                play.setBackgroundResource(R.drawable.ic_action_pause);
            }
        });

    }

    @Override
    public boolean OnCheckPermissions() {
        return checkPermissions();
    }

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
            // LAN (and loopback) addresses in the 192.168, 10. and 127. ranges become the LAN server's
            // "/dlna/host:port/..." relay on the WAN IP and LAN port; relative paths just get "http://WAN:LANport".
            if (shareURI.contains("//192.168") || shareURI.contains("//10.") || shareURI.contains("//127.")) {
                shareURI = "http://" + clientWANIP + ":" + Utils.getLANPort() + shareURI.replace("http://", "/dlna/");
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
                newItem = new PlaylistItem(curFile.getTitle(), curFile.getDesc(), curFile.getItemURL(), curFile.getItemURL(), curFile.getCoverLocation(), "");

                playList.add(newItem);
                gotOne = true;
            } catch (Exception e) {

            }
        }
        if (gotOne) {
            lastToast = "";
            showToast(getResources().getString(R.string.stPLIA), Toast.LENGTH_SHORT);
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
                showToast(getResources().getString(R.string.stPLE), Toast.LENGTH_LONG);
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
                showToast(getResources().getString(R.string.stNS), Toast.LENGTH_SHORT);
            }
        } else {

            if (curFile.getItemURL() != null && !isPaid) {
                showPopup(getResources().getString(R.string.pbPremium), getResources().getString(R.string.pbDownload), "upgrade");
            } else {
                showToast(getResources().getString(R.string.stNS), Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void OnPlaybackURI(String URI, MediaObject curFile) {
        curAWUrl = curFile.getCoverLocation();
        curImageUrl = curFile.getCoverLocation();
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
                playContent(URI + "?pin=" + Utils.getWifiPIN(), mDevice, curFile.getTitle(), curFile.getDesc(), curFile.getCoverLocation(), curFile.getSubinfo());
            } else if (URI.contains("castie.m3u8")) {
                if (faHelper != null) faHelper.trackPageView("/PlayAll");
                playContent("http://" + Utils.getLocalIpAddress() + ":" + Integer.toString(Utils.getLANPort()) + "/castie.m3u8?pin=" + Utils.getWifiPIN(), mDevice, curFile.getTitle(), curFile.getDesc(), curFile.getCoverLocation(), curFile.getSubinfo());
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
            showToast(getResources().getString(R.string.stSPS), Toast.LENGTH_LONG);
        } else {
            showToast(getResources().getString(R.string.stSPSO), Toast.LENGTH_SHORT);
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
	private ImageView imageViewH;
	private boolean stateFlag = false;
	private int stateCounter = 0;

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
				showToast(getResources().getString(R.string.stPBED), Toast.LENGTH_LONG);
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
								// subtitleLang is read from the "subtitleLang" preference ("en" by
								// default); an empty value gives an empty Locale.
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
								showToast(getResources().getString(R.string.stSUB), Toast.LENGTH_SHORT);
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
							MediaFragment.lastCastTime = System.currentTimeMillis();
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
			isTorrentStream = false;
			playContent(url + "?pin=" + Utils.getWifiPIN(), mDevice, mTitle, "", mImage, "");

		} else if (url.contains("castie.m3u8")) {
			if (faHelper != null) faHelper.trackPageView("/PlayAll");
			playContent("http://" + Utils.getLocalIpAddress() + ":" + Integer.toString(Utils.getLANPort())
					+ "/castie.m3u8?pin=" + Utils.getWifiPIN(), mDevice, mTitle, "", mImage, "");
		} else {
			if (faHelper != null) faHelper.trackPageView("/Playback");
			if (url.startsWith("http")) {
				isTorrentStream = false;
				playContent(url, mDevice, mTitle, "", mImage, "");
			} else
				playContent("http://" + Utils.getLocalIpAddress() + ":" + Integer.toString(Utils.getLANPort())
						+ Utils.doEncodeUnwise(url) + "?pin=" + Utils.getWifiPIN(), mDevice, mTitle, "", mImage, "");
		}
	}

	@Override
	public void OnBackupURI(String uri) {
		if (faHelper != null) faHelper.trackPageView("/Archiving");
		Util.runInBackground(new Runnable() {
			@Override
			public void run() {
				Utils.AddToArchiveQueue("", uri, CastieGUI.this);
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
						R.drawable.placeholder_result, null, AQuery.FADE_IN_NETWORK,
						0.0f);
			} else {
				params.width = wMax;
				params.height = wMax;
				imageViewH.setLayoutParams(params);
				aq2.id(R.id.imgInfo).progress(R.id.pbar).image(image, true, true, 128,
						R.drawable.placeholder_result, null, AQuery.FADE_IN_NETWORK,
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
							showToast(getResources().getString(R.string.stNS), Toast.LENGTH_LONG);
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
							// lastToast is cleared just before the toast so that an identical
							// earlier message still shows.
							lastToast = "";
							showToast(getResources().getString(R.string.stDLSS), Toast.LENGTH_LONG);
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
									showToast(getResources().getString(R.string.stURL), Toast.LENGTH_SHORT);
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
											showToast(getResources().getString(R.string.stSUB), Toast.LENGTH_SHORT);
											OnPlaybackURI(curWVURL, wvTitle, wvDesc, wvArtUrl, ou);
										}
									} else {
										showToast(getResources().getString(R.string.stURL), Toast.LENGTH_SHORT);
									}

								} else {
									showToast(getResources().getString(R.string.stURL), Toast.LENGTH_SHORT);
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

                // A new jump length takes effect at once; the seek images are swapped to match only
                // while playing or paused, and otherwise when the next playback starts.
                if (timeJump != currentsec) {
                    timeJump = Integer.parseInt(newTime);
                    if ((isPlaying) || (isPaused)) {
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
                // later, so position is requested before play state is subscribed; pslRun records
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
            showToast(getResources().getString(R.string.stGPSW), Toast.LENGTH_SHORT);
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

        if (mDiscoveryManager != null) {
            mDiscoveryManager.removeListener(this);
        }

        try {
            if (posHandler != null) {
                // Pending position and play-state callbacks are removed so they cannot run against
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
    /** Animation used when showing the info panel */
    private Animation infoAnimation;

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // While the browser view is hidden, no context action runs and the menu is not consumed.
        if (mScrape.getVisibility()==View.GONE)
            return false;
        if (isDebug) Log.i(TAG,"OCIS: "+aItem.getItemId());
        // Items are matched by title text, not id, so each title must stay different from the
        // others in the current locale. More than one block could run if two titles were ever
        // equal.
        if (aItem.getTitle().equals(getResources().getString(R.string.media_options_add))) {
            //adds item to PlayList
            addToPlaylist();
        }

        if (aItem.getTitle().equals(getResources().getString(R.string.media_options_play))) {
            //plays PlayList
            startPlaylist(0);
        }
        if (aItem.getTitle().equals(getResources().getString(R.string.media_options_moreinfo))) {
            if (isDebug) Log.i(TAG,"PopShowWV");
            showPU = false;
            ((ImageView) findViewById(R.id.rating_iv)).setVisibility(View.GONE);
            TextView runtimeTxt = (TextView) findViewById(R.id.runtimeLbl);
            TextView runtime = (TextView) findViewById(R.id.runtime);
            runtimeTxt.setVisibility(View.GONE);
            runtime.setVisibility(View.GONE);

            transparentPanel.setVisibility(View.VISIBLE);
            transparentPanel.startAnimation(infoAnimation);

            infoTitle.setText(wvTitle);
            descLabel.setText(wvDesc);

            //Keep the image from the search result when the titles match
            if (ytTitle.equals(curTitle))
                aq2.id(R.id.imgInfo).progress(R.id.pbar).image(curImageUrl
                        ,true
                        ,true
                        ,128
                        ,R.drawable.placeholder_result
                        ,null
                        ,AQuery.FADE_IN
                        ,0
                );
            else
                aq2.id(R.id.imgInfo).progress(R.id.pbar).image(wvArtUrl
                        ,true
                        ,true
                        ,128
                        ,R.drawable.placeholder_result
                        ,null
                        ,AQuery.FADE_IN
                        ,0
                );
        }
        if (aItem.getTitle().equals(getResources().getString(R.string.media_options_sub))) {
            MediaObject object = new MediaObject(curWVURL, false, false, false, 7);
            object.setCoverLocation(curAWUrl);
            object.setDesc(wvDesc);
            object.setTitle(wvTitle);
            OnSubtitleSearch(object);
        }
        if (aItem.getTitle().equals(getResources().getString(R.string.media_options_download))) {
            if (mayDL) {
                //YouTube URLs are not downloaded
                if ((curWVURL.contains("googlevideo.com")) || (curWVURL.contains("youtube.com")))
                    showPopup(getResources().getString(R.string.pbYTNA), getResources().getString(R.string.pbYTNAD), "");
                else
                    runDownloadTask(curWVURL, wvTitle);
            } else
                showPopup(getResources().getString(R.string.pbPremium), getResources().getString(R.string.pbDownload), "upgrade");
        }

        if (aItem.getTitle().toString().equals(getResources().getString(R.string.media_options_bookmark_url))
                || aItem.getTitle().toString().equals(getResources().getString(R.string.media_options_bookmark_media))) {
            String pageTitle = mScrape.getTitle();
            if (null == pageTitle) pageTitle = "";
            if (null == wvTitle) wvTitle = "";
            // Title fallback order is the existing wvTitle, then the page title without quotes,
            // then the host of curWVURL or the current page URL, then "Unknown" when the URL
            // cannot be parsed.
            if (wvTitle.equals("") && !pageTitle.equals(""))
                wvTitle = pageTitle.replace("\"", "");
            else if (wvTitle.equals("") && pageTitle.equals(""))
                try {
                    if (!curWVURL.equals(""))
                        wvTitle = new URL(curWVURL).getHost();
                    else
                        wvTitle = new URL(mScrape.getUrl()).getHost();
                } catch (Exception ex) {
                    wvTitle = "Unknown";
                }
            //Strip quotes from the title
            try {
                wvTitle = wvTitle.replace("\"", "");
            } catch (Exception ex) {
                wvTitle = "Unknown";
            }

            boolean bMarked = false;
            int showTrialWarning = 0;
            // The URL bookmark stores the browser page address; the media bookmark stores the
            // found video URL. In both cases only paid users get the bookmark saved.
            if (aItem.getTitle().toString().equals(getResources().getString(R.string.media_options_bookmark_url))) {
                CastieBookmark bm = new CastieBookmark(wvTitle, mScrape.getUrl(), curAWUrl, new Date().toLocaleString());
                //if trial version, tell user that bookmarks only supported in full version
                if (!isPaid) {
                    showTrialWarning = 1;
                } else
                    bMarked = BookmarkUtil.addBookMark(bm);

            } else {
                CastieBookmark bm = new CastieBookmark(wvTitle, curWVURL, curAWUrl, new Date().toLocaleString());
                //if trial version, tell user that bookmarks only supported in full version
                if (!isPaid) {
                    showTrialWarning = 1;
                } else
                    bMarked = BookmarkUtil.addBookMark(bm);
            }
            // Clearing lastToast lets the following toast show even if it matches the last one.
            lastToast = "";
            if (bMarked)
                showToast(getResources().getString(R.string.stBA), Toast.LENGTH_SHORT);
            else {
                // bMarked false with no trial warning means a paid user's add failed; otherwise
                // the upgrade popup is shown.
                if (showTrialWarning == 0)
                    showToast(getResources().getString(R.string.stBE), Toast.LENGTH_SHORT);
                else if (showTrialWarning != 0)
                    showPopup(getResources().getString(R.string.pbPremium), getResources().getString(R.string.pbBookmark), "upgrade");
            }
        }
        if (aItem.getTitle().equals(getResources().getString(R.string.stGF)))
            try {
                mScrape.goForward();
            } catch (Exception ex) {
            }
        return true;
    }

    /** Add a media item to the playlist */
    public void addToPlaylist(MediaObject rItem) {
        //Reset so the next toast is shown
        lastToast = "";
        //Check that item not already in list.  If it already is, toast and return;
        boolean contains = inPlaylist(rItem.getItemURL());
        if (contains) {
            showToast(getResources().getString(R.string.stPLAA), Toast.LENGTH_SHORT);
            return;
        }
        // The item URL is passed as both the item and the playlist URL, so inPlaylist matches it
        // either way.
        PlaylistItem pli = new PlaylistItem(rItem.getTitle(), rItem.getDesc(), rItem.getItemURL(), rItem.getItemURL(), rItem.getCoverLocation(), "");
        playList.add(pli);
        showToast(getResources().getString(R.string.stPLIA), Toast.LENGTH_SHORT);
    }

    /** Add the current web video to the playlist - Called from Context Menu */
    public void addToPlaylist() {
        String t;
        //Reset so the next toast is shown
        lastToast = "";
        // Without a detected video nothing is added and the user gets a toast.
        if (wvVideoFound) {
            //Check that item not already in list.  If it already is, toast and return;
            boolean contains = inPlaylist(curWVURL);

            if (contains) {
                showToast(getResources().getString(R.string.stPLAA), Toast.LENGTH_SHORT);
                return;
            }
        } else {
            showToast(getResources().getString(R.string.stNTA), Toast.LENGTH_SHORT);
            return;
        }
        // t takes curWVURL inside the argument list, so the same URL is used for both URL fields.
        PlaylistItem pli = new PlaylistItem(wvTitle, wvDesc, t = curWVURL, t, wvArtUrl, "");
        playList.add(pli);
        showToast(getResources().getString(R.string.stPLIA), Toast.LENGTH_SHORT);
    }

    /** Searches playList for matching entry by URL to avoid duplicate adds. */
    public boolean inPlaylist(String rItem) {
        for (PlaylistItem pli : playList)
            if ((pli.getItemUrl().equals(rItem))
                    || (pli.getPlaylistUrl().equals(rItem)))
                return true;
        return false;
    }

    /** Return size of the current playlist, or -1 if there is none. */
    public static int getPlaylistSize() {
        // playList is created on declaration, so -1 only happens if something later sets it to
        // null.
        if (null == playList) return -1;
        else return playList.size();
    }

    /**
     * Add options
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The numbered items onOptionsItemSelected compares by id: 1 and 6 SambaWizard, 2 SambaConfig, 4 Help.
        menu.add(0, 1, 0, "Samba wizard");
        menu.add(0, 2, 0, "Samba servers");
        menu.add(0, 4, 0, "Help");
        menu.add(0, 6, 0, "Find network shares");
        try {
            optionsMenu.findItem(R.id.action_frag).setVisible(false);
            optionsMenu.findItem(R.id.action_volm).setVisible(false);
            optionsMenu.findItem(R.id.action_refresh).setVisible(false);
            optionsMenu.findItem(R.id.action_home).setVisible(false);
            optionsMenu.findItem(R.id.action_eurl).setVisible(false);
            // The rate item is hidden only once the user has rated. Any missing item throws and
            // skips the hiding of the items after it.
            if (userRated)
            optionsMenu.findItem(R.id.action_rate).setVisible(false);

        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return true;
    }

    /**
     * Event Handler for when user selects an option from menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        if (isDebug) Log.i(TAG, "ItemS: "+aItem.getItemId());
        try {
            // Ids 1, 2, 4 and 6 are compared as plain numbers, not R.id constants, so they only
            // match menu items added with those exact ids.
            if ((aItem.getItemId() == 1) || (aItem.getItemId() == 6))
                startActivity(new Intent(this, SambaWizard.class));

            if (aItem.getItemId() == 2) {
                startActivity(new Intent(this, SambaConfig.class));
            }
            if (aItem.getItemId() == 4)
                startActivity(new Intent(this, Help.class));

            if (aItem.getItemId() == R.id.action_bm) {
                startActivity(new Intent(this, CastieBookmarks.class));
            }

            if (aItem.getItemId() == R.id.action_dl)
                startActivity(new Intent(this, file_activity.class));
            if (aItem.getItemId() == R.id.action_frag)
                showHideFragment(true);
            if (aItem.getItemId() == R.id.action_refresh) {
                // procOnce is reset and the reload flags are set before loading starts, so code
                // that checks them sees the reload from the first load event.
                procOnce = false;
                mScrape.stopLoading();
                isReloading = true;
                safeReload = true;
                String rurl = mScrape.getUrl();
                // Pages under /castie/ are not reloaded as is; they are loaded again with a fresh
                // generateCQS() query string, picked by whether the URL names main, support or
                // neither. Any other page is simply reloaded.
                if (rurl.contains("/castie/")) {
                    try {
                        if (mScrape.canGoBack()) mScrape.goBackOrForward(-1);
                    } catch (Exception ignored) {
                    }
                    if (rurl.contains("main"))
                        doLoadUrl(getWebHome());
                    else if (rurl.contains("support"))
                        doLoadUrl("http://app-home.example/castie/support.html" + generateCQS());
                    else
                        doLoadUrl("http://app-home.example/castie/featured.html" + generateCQS());
                } else
                    mScrape.reload();
            }
            if (aItem.getItemId() != R.id.action_cq) {
                if (aItem.getItemId() == R.id.action_rate) {
                    showPopup(getResources().getString(R.string.pbHow), getResources().getString(R.string.pbRateQ), "rateQ");
                }
                if (aItem.getItemId() == R.id.action_faq) {
                    try {
                        OnPathChanged("BrowserSupport");
                    } catch (Exception ex) {
                    }
                }
                if (aItem.getItemId() == R.id.action_eurl)
                    showInput("Web-Browser Url", "", "WB");

                if (aItem.getItemId() == R.id.action_volm) {
                    showDeviceOptions();
                }
                if (aItem.getItemId() == R.id.action_rescan) {
                    rescanDM();
                }
                if (aItem.getItemId() == R.id.action_home) {
                    try {
                        //Go back to the first page of the history
                        boolean canMBack = true;
                        int jj = -1;
                        // Steps jj back one page at a time until canGoBackOrForward fails, then
                        // undoes the last step, so jj ends at the oldest entry. With three pages
                        // behind the current one, -1, -2 and -3 succeed, -4 fails, and
                        // goBackOrForward(-3) is called.
                        while (canMBack) {
                            if (mScrape.canGoBackOrForward(jj))
                                jj--;
                            else {
                                jj++;
                                mScrape.goBackOrForward(jj);
                                canMBack = false;
                            }
                        }
                        // History is cleared only after moving to the first entry, then the page
                        // is blanked and the home page is loaded, so the home page becomes the
                        // only history entry.
                        mScrape.stopLoading();
                        mScrape.clearHistory();
                    } catch (Exception ex) {
                    }
                    try {
                        //Clear the page contents
                        mScrape.loadUrl("javascript:document.open();document.close();");
                    } catch (Exception ignored) {
                    }
                    doLoadUrl(getWebHome());
                }
                if (aItem.getItemId() == R.id.action_settings) {
                    // User chose the "Settings" item, show the app settings UI...
                    startActivity(new Intent(this, EditSettings.class));
                }
            }

            // On phones action_cq is consumed here so nothing else handles it; on tablets it falls
            // through to the final return of false.
            if (!isTablet && aItem.getItemId() == R.id.action_cq)
                return true;
        } catch (Exception ex) {
            if (isDebug) ex.printStackTrace();
        }
        // Every branch, including a caught exception, ends here with false, so the caller's normal
        // menu handling still runs; only action_cq on a non-tablet returns true above.
        return false;
    }

    /**
     * Event Handler for when screen orientation (or configuration) changes
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View view = findViewById(android.R.id.content).getRootView();
        String width = Integer.toString(newConfig.screenWidthDp);
        if (isTablet) {
            if (isDebug) Log.i(TAG,"ITNC "+width+"dp");
        } else if (isDebug) Log.i(TAG,"ITNCIP "+width+"dp");

        if (isDebug) Log.i(TAG,"Screen mode: " + getScreenOrientation());
        // Only screens that are not extra large change layout on rotation; tablets keep their
        // layout.
        if (!isXLargeScreen(getApplicationContext())) {
            //phones only
            if (isDebug) Log.i(TAG,"setting phone");
            doUIConfigChange(newConfig.screenWidthDp);
        }
    }

    public void setupDeviceListeners() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Requests the current volume from the connected device
     */
    public void setupVolumeListener() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The volume is only requested when the device reports VolumeControl.Set; the
                    // result goes to volGL.
                    if (mDevice.hasCapability("VolumeControl.Set"))
                        mDevice.getVolumeControl().getVolume(volGL);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Event Handler for when device endpoint is disconnected from application
     */
    public void connectEnded(ConnectableDevice device) {
        try {
            // If either pairing dialog is null, the exception skips the steps after it, including
            // listener removal. resetDeviceDisplay still runs after the catch.
            if (pairingAlertDialog.isShowing()) pairingAlertDialog.dismiss();
            if (pairingCodeDialog.isShowing()) pairingCodeDialog.dismiss();
            if (mDevice != null) {
                mDevice.removeListener(deviceListener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        resetDeviceDisplay();
    }

    /**
     * Event Handler for when device connection fails
     */
    public void connectFailed(ConnectableDevice device) {
        try {
            if (isDebug) Log.i(TAG,"CFailed: " + device.getFriendlyName());
            // A failed connect tears down the device fully: disconnect, deselect and remove
            // listeners.
            if (mDevice != null)
                tdmDevice(true, true, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        resetDeviceDisplay();
    }

    /**
     * Tear down the specified device
     */
    public void tdmDevice(final boolean bDisconnect, final boolean bDeselectDevice, final boolean bRemoveListeners) {
        try {
            // With no device selected nothing is torn down, even when only the listener cleanup
            // was asked for.
            if (mDevice == null) return;
            if (bDisconnect) {
                try {
                    // DLNA subscriptions are dropped and every listener is removed before
                    // disconnect, so no callbacks reach this activity while the connection closes.
                    // A failure here is logged and disconnect still runs.
                    for (DeviceService service : mDevice.getServices())
                        if (service.getServiceDescription().getServiceID().equals("DLNA"))
                            service.unsubscribe(null);
                    for (ConnectableDeviceListener cdl : mDevice.getListeners())
                        mDevice.removeListener(cdl);
                } catch (Exception ex) {
                    if (ex.getMessage() != null)
                        Log.i(TAG, "TD Err: " + ex.getMessage());
                }
                mDevice.disconnect();    //Disconnect from device
            }
            // The device is cleared after disconnect, because disconnect needs the reference.
            if (bDeselectDevice)
                mDevice = null;           //Clear mDevice
            if (bRemoveListeners && (ssPSL != null))
                ssPSL.removeListener(psl);   //Remove listeners
        } catch (Exception ex) {
        }
    }


    /******************************************************************************************************************************************
     *                                                                                                                                         *
     *                                         User Interface - Help + Results                                                                 *
     *                                                                                                                                         *
     ******************************************************************************************************************************************/

    /**
     * Resets UI elements
     */
    public void resetDeviceDisplay() {
        // ensure UI updates occur on the main thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDeviceHelp();
                curDevice = "";
                String t = getResources().getString(R.string.selectdevice);
                if (isTablet)
                    t = getResources().getString(R.string.selectdevicet);
                deviceselect.setText(t);
            }
        });
    }

    /**
     * Displays the device help item when there are no devices found
     */
    public void showDeviceHelp() {
        // Does nothing if the help row is already there or the adapter holds any device, so there
        // is at most one help row and it never sits beside a real device.
        DeviceDisplay fd = findDeviceBy("helpid", 2);
        if (fd != null) return;   //already there
        try {
            if (deviceDisplayAdapter.getCount() > 0) return; //already a device

            DeviceDisplay d = new DeviceDisplay("No devices detected yet.", "helpid");
            d.id = "helpid";
            deviceDisplayAdapter.add(d);

            HashMap<String, String> map = new HashMap<String, String>();
            // Uses the same "title:::id" format as real devices so the list code can parse it; the
            // id "helpid" is how findDeviceBy and remDeviceHelp find it again.
            map.put("title", "No devices detected yet." + ":::" + "helpid");
            map.put("icon", "9");
            LIST.add(map);
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            if (isDebug) ex.printStackTrace();
        }
    }

    /**
     * Removes the "no device" item when a device is discovered
     */
    public void remDeviceHelp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the UI thread because discovery callbacks call this from other
                    // threads, and both adapters must only be changed on the main thread.
                    DeviceDisplay helpId = findDeviceBy("helpid", 2);
                    if (helpId == null) return;
                    deviceDisplayAdapter.remove(helpId);
                    removeFromLIST(helpId);
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    if (isDebug) ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Event Handler for when a device is discovered
     */
    @Override
    public void onDeviceAdded(DiscoveryManager discoveryManager, final ConnectableDevice connectableDevice) {
        if (isDebug) Log.i(TAG,connectableDevice.getFriendlyName() + " added..." + connectableDevice.getId());
        Boolean dialOnly = false;
        Boolean real = false;
        // A device is treated as DIAL only when every service it has is named DIAL; any other
        // service marks it as real. A device with no services stays false for both and is not DIAL
        // only.
        for (DeviceService svc : connectableDevice.getServices()) {
            if (svc.getServiceName().equals("DIAL"))
                dialOnly = true;
            else
                real = true;
        }
        //A device with any service besides DIAL is not DIAL only
        if (real)
            dialOnly = false;

        if ((isDebug) && (dialOnly)) Log.i(TAG,connectableDevice.getFriendlyName() + " Dial Only...");
        // Copied into a final variable because the Runnable below reads it later on the UI thread.
        final Boolean bDoNotConsiderConnecting = dialOnly;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeviceDisplay d = new DeviceDisplay(connectableDevice);
                String title = d.device.getFriendlyName();
                String type = d.device.getConnectedServiceNames();
                String make = d.device.getModelName();
                String model = make + " " + type;
                String id = d.device.getId();
                HashMap<String, String> map = new HashMap<String, String>();
                String icon = getListIcon(title, model);
                // The adapter entry and the LIST row are added together so the two lists keep the
                // same order and count.
                deviceDisplayAdapter.add(d);
                // Each LIST title holds the display name and the device id joined by ":::".
                // removeFromLIST and updateLISTIcon are given the DeviceDisplay and find the row
                // that way.
                map.put("title", title + ":::" + d.id);
                map.put("icon", icon);
                LIST.add(map);
                adapter.notifyDataSetChanged();
                Log.i(TAG, "LDID: " + lastDID);
                // Reconnects only when auto restart is on, the id matches the last device id, and
                // the device is not DIAL only. The 500 ms delay lets the list update and help-item
                // removal run before reconnecting.
                if ((autoRestart) && (lastDID.equals(id)) && (! bDoNotConsiderConnecting))
                    handler2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doReconnect(connectableDevice);
                        }
                    }, 500);
                // Called last, after the real device is in the adapter, so the "no devices" row is
                // removed only once something replaces it.
                remDeviceHelp();
            }
        });
    }

    /**
     * Event Handler for when a device is updated
     */
    @Override
    public void onDeviceUpdated(DiscoveryManager discoveryManager, final ConnectableDevice connectableDevice) {
        if (isDebug) Log.i(TAG,connectableDevice.getFriendlyName() + " updated...");
        Boolean dialOnly = false;
        Boolean other = false;
        for (DeviceService svc : connectableDevice.getServices()) {
            if (svc.getServiceName().equals("DIAL"))
                dialOnly = true;
            else
                other = true;
        }
        //A device with any service besides DIAL is not DIAL only
        if (other)
            dialOnly = false;
        final Boolean bDoNotConsiderConnecting = dialOnly;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeviceDisplay d = new DeviceDisplay(connectableDevice);
                String id = d.device.getId();
                updateLISTIcon(d);
                // Unlike onDeviceAdded, the reconnect runs at once with no delay, so every update
                // of the last device can start a reconnect.
                if ((autoRestart) && (lastDID.equals(id)) && (! bDoNotConsiderConnecting))
                    doReconnect(connectableDevice);
                return;
            }
        });


    }
	
	
	@Override
	public void onDeviceRemoved(DiscoveryManager manager, final ConnectableDevice device) 
 	{	
		runOnUiThread(new Runnable() 
		{ 
			@Override
			public void run() 
			{ 			
				try  
				{	
					if(isDebug) Log.i(TAG, device.getFriendlyName() + " removed...");
					DeviceDisplay dd = new DeviceDisplay(device);
					if(isDebug) Log.i(TAG, "Removed: " + dd.device.getFriendlyName());
					deviceDisplayAdapter.remove(dd);
					removeFromLIST(dd);
					adapter.notifyDataSetChanged();
					showDeviceHelp();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
 	
 	/**
 	 * This method removes the first LIST entry whose title equals the device's title and id joined
 	 * by ":::". When nothing matches, LIST is left unchanged.
 	 */
 	public void removeFromLIST(DeviceDisplay dd)
 	{
 		int i = 0;
 		boolean found = false;
 		
 		try
 		{
 			for(i = 0; i < LIST.size(); i++)
 			{
 				if(LIST.get(i).get("title").equals(dd.title + ":::" + dd.id))
 				{
 					found = true;
 					break;
 				}
 			}
 			if(found)
 			{
 				LIST.remove(i);
 			}
 		}
 		catch (Exception e) 
 		{
			if(isDebug) e.printStackTrace();
		}	
 	}
 	
 	public void updateLISTIcon(DeviceDisplay dd)
 	{
 		int i = 0;
 		boolean found = false;
 		String icon = "";
 		
 		try
 		{
 			for(i = 0; i < LIST.size(); i++)
 			{
 				if(LIST.get(i).get("title").equals(dd.title + ":::" + dd.id))
 				{
 					icon = getListIcon(dd.device.getFriendlyName(), dd.device.getModelName() + " " + dd.device.getConnectedServiceNames());
 					// Only an entry whose icon differs from the computed one is updated. An empty
 					// icon is never written.
 					if(!icon.equals(LIST.get(i).get("icon")))
 					{
 						found = true;
 						break;
 					}
 				}
 			}
 			if(found && !icon.equals(""))
 			{
 				if(isDebug) Log.i(TAG, "Updating icon for: " + i + " to: " + icon);
 				LIST.get(i).put("icon", icon);
 				adapter.refresh(LIST);
 			}
 		}
 		catch (Exception e) 
 		{
			e.printStackTrace();
		}	
 	}

	@Override
	public void onDiscoveryFailed(DiscoveryManager manager, final ServiceCommandError error) 
	{
		if(isDebug) Log.i(TAG, error.getMessage() + " error...");
	}
	
	// Picks the list icon id for a device from its friendly name and its model/service string
	public String getListIcon(String name, String model)
	{
		String devString = "9";
		String lcModel = model.toLowerCase(), lcName = name.toLowerCase();

		// The checks run in order and the first match wins. A "castie-" name prefix comes first,
		// and "9" is returned when nothing matches.
		if(lcName.startsWith("castie-"))
			devString = "43";
		else if(lcModel.contains("windows") || lcName.contains("windows"))
			devString = "0";
		else if(lcModel.contains("apple") || lcModel.contains("mac") || lcModel.contains("airplay"))
			devString = "1";
		else if(lcModel.contains("google") || lcModel.contains("playpoint") || lcModel.contains("packetvideo") || lcModel.contains("nsz-gs"))
			devString = "6";
		else if(lcModel.contains("chromecast"))
			devString = "21";
		else if(lcModel.contains("xbox"))
			devString = "2";
		else if(lcModel.contains("playstation"))
			devString = "3";
		else if(lcModel.contains("roku"))
			devString = "5";
		else if(lcModel.contains("firetv"))
			devString = "12";
		else if(lcName.contains("samsung") || lcName.contains("tv") ||  lcName.contains("tcl") ||  lcName.contains("lg") ||  lcName.contains("sony"))
			devString = "4";
		else if(lcModel.contains("xbmc"))
			devString = "8";
		else if(lcModel.contains("sonos"))
			devString = "10";
		else if(lcModel.contains("dlna"))
			devString = "11";

		return devString;
	}
	
	// Returns ORIENTATION_PORTRAIT when the screen is taller than wide, else ORIENTATION_LANDSCAPE
	private int getScreenOrientation()
	{
	    this.getWindowManager().getDefaultDisplay().getRotation();
	    DisplayMetrics dm = new DisplayMetrics();
	    this.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int width = dm.widthPixels;
	    int height = dm.heightPixels;
	    // A square screen counts as landscape.
	    return width < height ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
	}
	
	public static boolean isXLargeScreen(Context context) {
	    // This masks out the size bits of screenLayout and compares them with the xlarge size
	    // class.
	    return (context.getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK)
	            >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
    final Handler 					mediaInfoHandler = new Handler();
    private int						mediaInfoN = 0;
    private int						counterT = 0;
    // Retries of a duration under 5 s (DurationHandler)
    public int durRetries = 0;
    
          
    public void tryDurationInfo()
	{
        boolean hasDuration = false;
        
        try
        {
	        if (mDevice.hasCapability(MediaControl.Duration))
	        {
	            hasDuration = true;
	            if(isDebug) Log.i(TAG, "hasDuration");
	        }
	        else
	            if(isDebug) Log.i(TAG, "noDuration");
	
	        if (hasDuration) 
	        {
	            if(isDebug) Log.i(TAG, "Trying dur");
				if(mMediaControl != null)
					mMediaControl.getDuration(new DurationHandler(this));
				else
				{
					mMediaControl = mDevice.getCapability(MediaControl.class).getMediaControl();
					mMediaControl.getDuration(new DurationHandler(this));
				}
	        }
        }
        catch (Exception e) 
        {
			if (isDebug) e.printStackTrace();
		}	
	}
	
	public void tryPositionInfo()
	{
        boolean hasPosition = false;
        
        try
        {
	        if (mDevice.hasCapability(MediaControl.Position))
	        {
	            hasPosition = true;
	            if(isDebug) Log.i(TAG, "hasPosition");
	        }
	        else
	            if(isDebug) Log.i(TAG, "noPosition");
	
	        if (hasPosition) 
	        {
	            if(isDebug) Log.i(TAG, "Trying pos");
				if(mMediaControl != null)
					mMediaControl.getPosition(posL);
				else
				{
					mMediaControl = mDevice.getCapability(MediaControl.class).getMediaControl();
					mMediaControl.getPosition(posL);
				}
	        }
        }
        catch (Exception e) 
        {
			if (isDebug) e.printStackTrace();
		}	
	}
    
    public void runMediaInfoTimer()
    {
    	TimerTask mediaInfoTask = new TimerTask() 
    	{
    		@Override
    		public void run() 
    		{
    			// Pending messages are dropped before posting, so tick work does not pile up on
    			// the handler when the UI thread is slow.
    			mediaInfoHandler.removeMessages(0);
    			mediaInfoHandler.post(new Runnable()
    			{
    				public void run()
    				{
    					try
    					{
							counterT++;

							// The timer ticks once a second, so the device is polled for media
							// info every fifth tick.
							if(counterT%5 == 0)
							{
								pollMediaInfo();
								if(isDebug) Log.i(TAG, "RMIT: cTime: " + curTime + " cDur: " + curDur + " sb: " + setBuff + " nc: " + noCount);
							}
							if(curTime > 30 && !noCount)
							{
								// Position and duration are re-read from the device every 30
								// elapsed seconds. The lastcurTime check stops a repeat request
								// while curTime has not advanced, as when playback is paused or
								// buffering.
								if(curTime%30 == 0 && curTime != lastcurTime)
								{
									tryPos = false;
									tryPositionInfo();
									if(curDur < 5) tryDurationInfo();
								}
							
								// Every 600 elapsed seconds, which is ten minutes, the playing
								// page view is tracked and triggerInter runs.
								if(curTime%600 == 0 && curTime != lastcurTime)
								{	
									if(faHelper != null) faHelper.trackPageView("/IsPlaying");
									triggerInter();
								}
							}
							boolean bStream = false;
							if(lastMI != null)
								bStream = lastMI.getMimeType().contains("x-mpeg");
							// The local clock advances one second per tick only while playing and
							// not buffering; it is estimated here and corrected by the periodic
							// position reads.
							if(isPlaying && !setBuff)
			                {
			                    lastcurTime = curTime;
								curTime++;
								checkPBLimit();

								// Once playback passes 90% of the duration, the play is counted a
								// single time per item, guarded by pbCounted. For an unpaid user a
								// playback credit is then subtracted.
								if(!pbCounted && curDur > 0 && curTime > 0)
								{
									double c = curTime;
									double d = curDur;
									double per = c/d*100;
									
									if(per > 90)
									{
										String stPer = Double.toString(per);
										pbCounted = true;
										if(isDebug && stPer.length() > 4) Log.i(TAG, "CDP: " + stPer.substring(0, 4) + "%");
										if(!isPaid) Utils.subtractAndSavePB();
									}
								}
			                }
			                    
			                // Reaching the duration ends the item. This check is skipped for
			                // x-mpeg streams, whose duration is not a real end. Both values must
			                // exceed 6, so early or unknown durations never count as an end.
			                if(curTime > 6 && curDur > 6 && (curTime == curDur || curTime > curDur) && !bStream)
				            {
								if(isDebug) Log.i(TAG, "End cTime: " + curTime + " cDur: " + curDur + " :" + bStream);
								if(!isPlaylist)
								{
									cancelMediaInfo("End");
								}
								else
								{
									if(!isFFRW) startPlaylist(plPos+1);
								}
								// curTime resets here, so the end branch runs once and does not
								// fire again on the next tick.
								curTime = 0;
				            }
				            else if(curTime > 0)
					        {
					            // Elapsed seconds become milliseconds and are formatted in UTC, so
					            // the Date acts as a plain duration rather than a wall-clock time;
					            // e.g. 3725 s gives "01:02:05".
					            int p = (int) (curTime*1000);
					            	
					            TimeZone tz = TimeZone.getTimeZone("UTC");
					            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
					            df.setTimeZone(tz);
					            	
					            String posStr = df.format(new Date(p));
					            	
					            // A leading zero hour is dropped, so 125 s shows "02:05" rather
					            // than "00:02:05".
					            if(posStr.startsWith("00:"))
					            	posStr = posStr.substring(3);
					            	
					            // One or two hours keep a single hour digit, so 3725 s shows
					            // "1:02:05"; three hours and more keep both digits.
					            if(posStr.startsWith("01:") || posStr.startsWith("02:"))
					            	posStr = posStr.substring(1);
					            	
					            boolean removeFirst = false; 
					            boolean addSpace = false;
					            	
					            // A 7-character string is an h:mm:ss value; it loses one character
					            // after padding, so its width matches the padded minute form.
					            if(posStr.length() == 7)
					            	removeFirst = true;
					            	
					            // A 4-character string comes from a value that lost its zero hour
					            // but formatted shorter than mm:ss; it gets a trailing space after
					            // padding.
					            if(posStr.length() == 4)
					            	addSpace = true;
					            	
					            if(!setBuff && !noCount)
					            {	
					            	// The label is padded on the right to 8 characters with the
					            	// e_str resource, so it keeps a steady width as the digits
					            	// change.
					            	if(posStr.length() < 8)
					            	{
					            		String tmp = "";
					            		for(int w = posStr.length(); w < 8; w++)
					            			tmp += getString(R.string.e_str);
					            			
					            		posStr = posStr + tmp;
					            	}
					            		
					            	if(removeFirst)
					            		posStr = posStr.substring(0, posStr.length()-1);
					            	else if(addSpace)
					            		posStr = posStr + " ";	
					            		
					            	txtCur.setText(posStr);
					            	sb.setProgress((int)curTime);
					            }
					            else if(noCount && curTime > 5 && isPaused)
					            {
					            	if(txtCur.getText().equals("buffering"))
					            	{			
					            		txtCur.setText(posStr);
					            		sb.setProgress((int)curTime);
					            	}
					            }
					            // An x-mpeg stream with a duration of 600 s or less is shown as
					            // live instead of a total or remaining time.
					            if(bStream && curDur <= 600)
				            	{
				            		String str = getString(R.string.e_str) + getString(R.string.e_str) + "live" + getString(R.string.e_str);
				            		if(!seekTrack)
				            			txtMax.setText(str);
				            		sb.setProgress((int)curTime);
				            	}
				            	else if(timeDisplayMode.equals("rem") && curDur > 5)
				            	{
				            		// The remaining time is duration minus elapsed, in
				            		// milliseconds; when elapsed reaches or passes the duration,
				            		// diff is zero or negative and the label is left as it is.
				            		int diff = (int) ((curDur - curTime) * 1000);
				            			
				            		if(diff > 0)
				            		{
					            		TimeZone tz1 = TimeZone.getTimeZone("UTC");
							            SimpleDateFormat df1 = new SimpleDateFormat("HH:mm:ss");
							            df1.setTimeZone(tz1);
							            	
							            String posStrM = df1.format(new Date(diff));
							            	
							            if(posStrM.startsWith("00:"))
							            	posStrM = posStrM.substring(3);
							            	
							            // Unlike the elapsed label, any single leading zero is
							            // dropped here, so the remaining time shows "2:05" rather
							            // than "02:05".
							            if(posStrM.startsWith("0"))
							            	posStrM = posStrM.substring(1);
							            	
							            boolean removeFirstM = false; 
							            boolean addSpaceM = false;
							            	
							            if(posStrM.length() == 7)
							            {
							            	removeFirstM = true;
							            }
							            	
							            if(posStrM.length() == 4)
							            {
							            	addSpaceM = true;
							            }
							            	
							            if(!setBuff && !noCount)
							            {	
								            if(posStrM.length() < 8)
								            {
								            	String tmp = "";
								            	for(int w = posStrM.length(); w < 8; w++)
								            	{
								            		tmp += getString(R.string.e_str);
								            	}
								            	// The remaining-time label is padded on the left, so
								            	// its digits stay right-aligned against the end of
								            	// the seek bar.
								            	posStrM = tmp + posStrM;
								            }
								            	
								            if(removeFirstM)
								            	posStrM = posStrM.substring(1);
								            else if(addSpaceM)
								            	posStrM = " " + posStrM;
								            	
								            if(!seekTrack)
								            	txtMax.setText(posStrM);
							            }		            	
				            		}
				            			
				            	}
					        }
						}
						catch(Exception e)
						{
							if(isDebug) e.printStackTrace();
						}
						
    				}
    			});
    		}
    	};
    	try
    	{
    		// An earlier timer is cancelled before a new one starts, so two timers never advance
    		// curTime together.
    		if(mediaInfoTimer != null)
    			mediaInfoTimer.cancel();
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    		
    	if(isDebug) Log.i(TAG, "setting rmi");
    	mediaInfoTimer = new Timer();
    	// The first tick comes after 1 s and then every 1 s; each tick counts as one second of
    	// playback.
    	mediaInfoTimer.schedule(mediaInfoTask, 1000, 1000);
    	if(isDebug) Log.i(TAG, "rmi set");
    }
    
    public void cancelMediaInfo(final String reason)
    {
    	runOnUiThread(new Runnable() 
    	{ 
    		@Override
    		public void run() 
    		{
		    	if(isDebug) Log.i(TAG, "Canceling MIT: " + reason);
    			try
		    	{
                    if(wl != null)
                        wl.release();
                    if(isDebug) Log.i(TAG, "L1: O");

                    if(wifil != null)
                        wifil.release();
                    if(isDebug) Log.i(TAG, "Locks open");
                }
                catch(Exception ee){}

				try
		    	{
		    		mediaInfoTimer.cancel();
                }
                catch(Exception ee){}
		    	// The reason "null" only restarts the timer and keeps all playback state. Every
		    	// other reason resets the state.
		    	if(reason.equals("null"))
		    	{
		    		if(isDebug) Log.i(TAG, "Retrying MIT");
		    		runMediaInfoTimer();
		    	}
		    	else
		    	{
			    	isPlaying = false;
			    	isPaused = false;
			    	isStopped = false;
			    	curTime = 0;
			    	curDur = 0;
			    	curDurM = 0;
			    	curD = 0;
			    	resetMediaInfo();
			    	curSeek = 0;
			    	lastcurTime = 0;
					if(reason.equals("upgrade"))
					{
						upgradeCancel = true;
						lastToast = "";
						doStop();
						showToast(getResources().getString(R.string.stPBL), Toast.LENGTH_LONG);
						if(faHelper != null) faHelper.trackPageView("/PlaybackLimit");
					}

			    	// Unless an upgrade cancel happened, posRunnable is queued to run 6 s later
			    	// when no position read was pending.
			    	if(!tryPos && !upgradeCancel)
			    	{
			    		if(isDebug) Log.i(TAG, "Trying tPosOnCancel");
			    		posHandler.postDelayed(posRunnable, 6000);
			    	}
			    	tryPos = false;
		        	txtCur.setText("00:00:00");
		        	txtMax.setText("00:00:00");
		        	seekTrack = false;
		        	sb.setProgress(0);
		        	if(!isPlaylist && !repeatAll)
		        	{
		        		playbackLayout.setVisibility(View.GONE);
		        		listview.setPadding(0, 0, 0, 0);
                  		fragLayout.setPadding(0, 0, 0, 0);
		        	}
		        	
		        	// On a natural end, the last media is replayed when repeatAll is set, and
		        	// doStopNow blocks the replay. A playlist moves to the next item unless it is
		        	// repeating.
		        	if(reason.equals("End"))
		        	{	
		        		if(repeatAll && !doStopNow)
		        		{
		        			SubtitleInfo subInfo = lastMI.getSubtitleInfo();
		        			if(subInfo != null)
		        				playContent(lastMI.getUrl(), mDevice, lastMI.getTitle(), lastMI.getDescription(), lastMI.getArtUrl(), subInfo.getUrl());
		        			else
		        				playContent(lastMI.getUrl(), mDevice, lastMI.getTitle(), lastMI.getDescription(), lastMI.getArtUrl(), "");
		        			if(isDebug) Log.i(TAG, "Attempting replay..." + lastMI.getTitle());
		        		}
		        			
		        		if(isPlaylist && !isFFRW)
		        		{	
				        	if(!repeatAll)
		        				startPlaylist(plPos+1);
		        		}
		        		else
		        		{
		        			if(!doStopNow)
		        			{
		        				// triggerInter runs on a non-playlist end only when at least
		        				// 600000 ms, ten minutes, have passed since lastIShow.
		        				if(System.currentTimeMillis() - lastIShow > 600000)
		        					triggerInter();
		        			}
		        			
		        			endPlaybackVisuals();
		        		}
		        	}
		        	else if(!reason.equals("") && !upgradeCancel)
		        		showToast("Playback failed for: " + curDevice + "\r\nServer not responding.", Toast.LENGTH_LONG);
		        	
		        	runningCancel = false;
		    	}
    		}
    	});
    }

    // Asks the device for its media info (infoL) from the timer; mediaInfoN counts the polls.
    public void pollMediaInfo() {
        mediaInfoN++;
        if (isDebug) Log.i(TAG, "MI poll " + mediaInfoN);
        handler2.post(infoRunnable);
    }

    // Restarts the poll count and the timer's tick count for the next playback.
    public void resetMediaInfo() {
        mediaInfoN = 0;
        counterT = 0;
    }

    // A usable duration (on) ends buffering and lets the time labels count; a short one stops
    // the counting. from names the caller in the log.
    public void flipBoolBuffD(boolean on, String from) {
        if (isDebug) Log.i(TAG, "BuffD " + from + ": " + on);
        noCount = !on;
        if (on) setBuff = false;
    }
    private int lastBrowseMark = 0;
    public void tidyUpIfNeeded(){
        try {
            if (isDebug) {
                Log.i(TAG, "Cache cleanup...");
            }
            // The two 300000L arguments are handed to AQUtility's cache cleanup unchanged. The
            // work runs asynchronously, so this returns before the cleanup finishes.
            AQUtility.cleanCacheAsync(this, 300000L, 300000L);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory(){
        if (isDebug) {
            Log.i(TAG, "OLM Proc");
        }
        BitmapAjaxCallback.clearCache();
        mScrape.freeMemory();
    }
    public void showToast(String text, int length) {
        // A text is skipped when it equals, or is a suffix of, the last toast shown. Repeated
        // identical messages therefore show only once until some other text is toasted. lastToast
        // is updated only after a successful send.
        if (!lastToast.endsWith(text)) {
            try {
                Utils.sendToast(CastieGUI.this, text, length);
                lastToast = text;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isDebug) {
            Log.i(TAG, "BS: " + backKeyNeeded);
        }
        // Check if the key event was the Back button and if there's history
        boolean canGoBack = false;
        try {
            // canGoBack is guarded separately, so a failing WebView call falls through to the
            // other Back branches instead of aborting the key handling.
            canGoBack = mScrape.canGoBack();
        } catch (Exception ignore) {
        }
        // Back is handled in three tiers. WebView history is used first, and only while the
        // WebView is showing. Next comes the media browser's directory level while backKeyNeeded
        // is set. Last comes the exit prompt. Back never reaches the default handler, so the
        // activity is never closed directly.
        if ((mScrape.getVisibility()==View.VISIBLE) && (keyCode == KeyEvent.KEYCODE_BACK) && canGoBack) {
            mScrape.stopLoading();
            if (mRedirectCount > 1) {
                if (isDebug) {
                    Log.i(TAG, "GB: " + mRedirectCount);
                }
                // Going back by the stored redirect count and then one page more skips pages that
                // only redirected, so Back does not land on a page that forwards again. The
                // counter is reset after the jump, so the next Back press starts fresh.
                mScrape.goBackOrForward(-mRedirectCount);
                mScrape.goBack();
                mRedirectCount = 0;
            } else {
                mRedirectCount = 0;
                mScrape.goBack();
            }
            // The ads are hidden only while the page being shown came from youtube.com. Every
            // other page brings them back.
            if (mScrape.getOriginalUrl() != null && mScrape.getOriginalUrl().contains("youtube.com")) {
                showHideADS(false);
            } else {
                showHideADS(true);
            }
            // Return true, indicate that we've consumed the event
            return true;
        } else if (backKeyNeeded && (keyCode == KeyEvent.KEYCODE_BACK)) {
            tBrowseMF += 1;
            // browse dir up
            MediaFragment f = (MediaFragment) getFragmentManager().findFragmentByTag("4");
            try {
                if (f != null) {
                    f.upOneLevel();
                } else {
                    if (isDebug) {
                        Log.i(TAG, "Not MF: " + getFragmentManager().getBackStackEntryCount());
                    }
                    // With no back-stack entries left, a fresh MediaFragment is put in the holder
                    // under tag "0" rather than "4". After that, the tag "4" lookup above fails on
                    // later Back presses, and backKeyNeeded is cleared so the next Back reaches
                    // the exit prompt.
                    if (getFragmentManager().getBackStackEntryCount() == 0) {
                        if (isDebug) {
                            Log.i(TAG, "Clearing BS");
                        }
                        //clean up
                        getFragmentManager().popBackStackImmediate();

                        MediaFragment mf = MediaFragment.newInstance(null);
                        FragmentTransaction ft2 = getFragmentManager().beginTransaction();
                        ft2.replace(R.id.fragmentHolder, mf, "0");
                        ft2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        // commitAllowingStateLoss lets this run even after the state has been
                        // saved. The cost is that this transaction can be lost on restore.
                        ft2.commitAllowingStateLoss();
                        backKeyNeeded = false;
                    }
                }
            } catch (Exception ignore) {
            }
            // The page view is tracked once per five directory-up presses. For example, on the
            // 5th, 10th and 15th press the counter is reset to 0 and the view is sent.
            if (tBrowseMF % 5 == 0) {
                tBrowseMF = 0;
                try {
                    if (faHelper != null) {
                        faHelper.trackPageView("/CastieBrowseMF");
                    }
                } catch (Exception ignore) {
                }
            }
            lastBrowseMark = browseMark;
            // Return true, indicate that we've consumed the event
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            showPopup(getResources().getString(R.string.pbEC),
                    getResources().getString(R.string.pbECD), "exit");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    public String doShare(String link) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = "Your friend is sharing via Castie!\r\nGet the app here: https://play.google.com/apps/amo.castie.roku\r\n\r\n" + link;
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            CastieGUI.this.startActivity(Intent.createChooser(sharingIntent, "Castie share via"));
            // The result is returned as the strings "true" or "false" rather than a boolean.
            // Callers compare text.
            return "true";
        } catch (Exception e) {
        }
        return "false";
    }
    public String doShare(File f, String mime) {
        try {
            // The authority string has to match the FileProvider declared for the app, otherwise
            // getUriForFile throws and the method returns "false".
            Uri uri = FileProvider.getUriForFile(this, "amo.castie.roku.provider", f);

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType(mime);

            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets the receiving app open the content URI. Without it, the shared
            // stream would not be readable.
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Castie Share");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "Your friend is sharing via Castie!\r\nGet the app here: https://play.google.com/apps/amo.castie.roku\r\n\r\n" + f.getName());
            CastieGUI.this.startActivity(Intent.createChooser(sharingIntent, "Castie share via"));
            return "true";
        } catch (Exception e) {
            if (isDebug) {
                e.printStackTrace();
            }
        }
        return "false";
    }

    public boolean copyFile(File src, String dst) {
        if (isDebug) {
            Log.i(TAG, "Copying: " + dst);
        }
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        FileChannel inChannel;
        FileChannel outChannel;
        boolean val = false;
        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dst);
            inChannel = inStream.getChannel();
            outChannel = outStream.getChannel();
            // A single transferTo call copies from offset 0 for the source's full size. The result
            // is true once that call returns without an exception, even if fewer bytes were
            // written.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            val = true;
            if (isDebug) {
                Log.i(TAG, "Copied: " + dst);
            }
        } catch (Exception e) {
        }
        try {
            // If either stream failed to open, the variable here is still null. The resulting
            // exception is swallowed, and when the input is null the output stream is not closed
            // by this block.
            inStream.close();
            outStream.close();
        } catch (Exception ignore) {
        }
        return val;
    }

    public void loadMediaFragment() {
        // Only the top back-stack entry is popped before the holder is replaced. The new
        // MediaFragment is tagged "4", which is the tag that onKeyDown and showHideFragment look
        // up.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate();
        }
        MediaFragment fb = MediaFragment.newInstance(null);
        FragmentTransaction ft2 = getFragmentManager().beginTransaction();
        ft2.replace(R.id.fragmentHolder, fb, "4");
        ft2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft2.commit();
    }
    public void showHideFragment(boolean val) {
        try {
            FragmentTransaction ft3 = getFragmentManager().beginTransaction();
            // If no fragment carries tag "4", show or hide throws. The catch below then skips the
            // visibility and menu changes as well.
            MediaFragment mf = (MediaFragment) getFragmentManager().findFragmentByTag("4");
            if (val) {
                ft3.show(mf);
                if (mScrape.getVisibility() == View.VISIBLE) {
                    mScrape.setVisibility(View.GONE);
                    wvRelLayout.setVisibility(View.GONE);
                    try {
                        // The WebView is paused and its timers are stopped while it is hidden.
                        // pauseTimers acts on all WebViews in the process, so resumeTimers must
                        // follow when it is shown again.
                        mScrape.onPause();
                        mScrape.pauseTimers();
                    } catch (Exception e) {
                        if (isDebug) {
                            e.printStackTrace();
                        }
                    }
                    showHideADS(true);
                    optionsMenu.findItem(R.id.action_frag).setVisible(false);
                    optionsMenu.findItem(R.id.action_refresh).setVisible(false);
                    optionsMenu.findItem(R.id.action_home).setVisible(false);
                    optionsMenu.findItem(R.id.action_eurl).setVisible(false);
                    getSupportActionBar().setDisplayShowTitleEnabled(true);
                }
            } else {
                ft3.hide(mf);
                mScrape.setVisibility(View.VISIBLE);
                wvRelLayout.setVisibility(View.VISIBLE);
                if (mScrape.getOriginalUrl() != null && mScrape.getOriginalUrl().contains("youtube.com")) {
                    showHideADS(false);
                }
                try {
                    mScrape.onResume();
                    mScrape.resumeTimers();
                } catch (Exception e) {
                    if (isDebug) {
                        e.printStackTrace();
                    }
                }
                optionsMenu.findItem(R.id.action_frag).setVisible(true);
                optionsMenu.findItem(R.id.action_refresh).setVisible(true);
                optionsMenu.findItem(R.id.action_home).setVisible(true);
                optionsMenu.findItem(R.id.action_eurl).setVisible(true);
                // The title is kept on tablets only, to leave room for the four browser actions on
                // smaller screens.
                if (!isTablet) {
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                }
            }
            ft3.commit();
        } catch (Exception e) {
            if (isDebug) {
                e.printStackTrace();
            }
        }
    }

    public void addFV() {
        // inflate the playback footer view
        footerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.playback_ll, null, false);
        if (isDebug) {
            Log.i(TAG, "Added LV");
        }
    }

    public void removeFV() {
        try {
            if (isDebug) {
                Log.i(TAG, "Removed LV");
            }
        } catch (Exception e) {
            if (isDebug) {
                Log.i(TAG, e.getMessage());
            }
        }
    }

    public void setupPairing(){
        pairingAlertDialog = new AlertDialog.Builder(CastieGUI.this)
                .setTitle("Pairing with Device")
                .setMessage("Please confirm the connection on your device.")
                .setPositiveButton("OK", null)
                .setNegativeButton(getResources().getString(R.string.stCANCEL), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .create();

        final EditText codeInput = new EditText(CastieGUI.this);
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT);
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        pairingCodeDialog = new AlertDialog.Builder(CastieGUI.this)
                .setTitle("Enter Pairing Code on Device")
                .setView(codeInput)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The pairing key is sent only while a device is set. With no device, OK
                        // just closes the dialog and the keyboard stays open.
                        if (mDevice != null)
                        {
                            String value = codeInput.getText().toString().trim();
                            mDevice.sendPairingKey(value);
                            try {
                                imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
                            }
                            catch (Exception ignore)
                            {
                                if (isDebug) {
                                    ignore.printStackTrace();
                                }
                            }
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.stCANCEL), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
                    }
                })
                .create();
    }

    public void showPlaybackControls(boolean val) {
        if (isDebug) {
            Log.i(TAG, "SPB: " + val + " : " + isImage);
        }
        // For images, both pending polling runnables are cancelled first, because images have no
        // position to track.
        if (isImage) {
            try {
                handler2.removeCallbacks(pslRunnable);
                posHandler.removeCallbacks(posRunnable);
            } catch (Exception ignore) {
            }
        }
        if (val) {
            try {
                // The seek bar and time labels appear only when the device reports duration
                // support and the media is not an image.
                if ((mDevice.hasCapability("MediaControl.Duration")) && (!isImage)) {
                    txtCur.setVisibility(View.VISIBLE);
                    txtMax.setVisibility(View.VISIBLE);
                    sb.setVisibility(View.VISIBLE);
                } else {
                    txtCur.setVisibility(View.GONE);
                    txtMax.setVisibility(View.GONE);
                    sb.setVisibility(View.GONE);
                    if (isImage) {
                        play.setVisibility(View.GONE);
                    }
                }
                // Playlist content swaps the jump buttons for next and previous icons. Otherwise
                // the icons reflect timeJump.
                if (lastPathURI.contains(".m3u89") || isPlaylist) {
                    ffBtn.setBackgroundResource(R.drawable.ic_action_next);
                    rwdBtn.setBackgroundResource(R.drawable.ic_action_previous);
                } else {
                    swapTimeImages();
                }
                if (!isImage) {
                    ffBtn.setVisibility(View.VISIBLE);
                    rwdBtn.setVisibility(View.VISIBLE);
                    play.setVisibility(View.VISIBLE);
                } else if (isImage && isPlaylist) {
                    ffBtn.setVisibility(View.VISIBLE);
                    rwdBtn.setVisibility(View.VISIBLE);
                }
                // Any path containing ".m3u8" forces the max-time label visible, even when the
                // duration check above hid it.
                if (lastPathURI.contains(".m3u8")) {
                    txtMax.setVisibility(View.VISIBLE);
                }
                if (mDevice.hasCapability("VolumeControl.Set")) {
                    optionsMenu.findItem(R.id.action_volm).setVisible(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            playbackLayout.setVisibility(View.VISIBLE);

            play.setBackgroundResource(R.drawable.ic_action_pause);

            final float scale = getResources().getDisplayMetrics().density;
            // This converts 90dp to pixels, rounding to the nearest value. For example, a density
            // of 2.0 gives (int)(180 + 0.5) = 180px.
            dpPadding90 = (int) (scale * 90 + 0.5f);
            int visibility = listview.getVisibility();

            if (isTablet && getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                if (isDebug) {
                    Log.i(TAG, "Tablet SO2");
                }
                if (wvRelLayout.getVisibility() == View.VISIBLE) {
                    fragLayout.setPadding(0, 0, 0, dpPadding90 + 20);
                } else {
                    fragLayout.setPadding(0, 0, 0, dpPadding90 + 20);
                }
            } else if (isTablet && getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                if (isDebug) {
                    Log.i(TAG, "Tablet SO1");
                }
                fragLayout.setPadding(0, 0, 0, dpPadding90);
            } else if (visibility == View.VISIBLE) {
                fragLayout.setPadding(0, 0, 0, 0);
            }
            if (listview.getVisibility() == View.VISIBLE) {
                Log.i(TAG, "Hiding");
                // tYDown is set to 5000 before the list view is swapped to a compact state. Mode 0
                // is used in portrait and mode 2 on tablets when tabletLV is set.
                tYDown = 5000;
                if (isPortrait) {
                    swapVisibilityLV(0);
                } else if (isTablet && tabletLV) {
                    swapVisibilityLV(2);
                }
            }
        } else {
            try {
                // Closing the controls resets the retry count, the time labels, the seek bar and
                // the paddings. This lets the next playback start from a clean layout.
                retryCount = 0;
                playbackLayout.setVisibility(View.GONE);
                txtCur.setText("00:00:00");
                txtMax.setText("00:00:00");
                seekTrack = false;
                txtCur.setVisibility(View.VISIBLE);
                txtMax.setVisibility(View.VISIBLE);
                sb.setVisibility(View.VISIBLE);

                optionsMenu.findItem(R.id.action_volm).setVisible(false);
                sb.setProgress(0);
                listview.setPadding(0, 0, 0, 0);
                fragLayout.setPadding(0, 0, 0, 0);
            } catch (Exception ignore) {
            }
        }
    }

    public void swapTimeImages() {
        // Only 10, 30 and 60 have icons. Any other timeJump value leaves the previous images in
        // place.
        switch (timeJump) {
            case 60:
                ffBtn.setBackgroundResource(R.drawable.time_jump_right_60);
                rwdBtn.setBackgroundResource(R.drawable.time_jump_left_60);
                break;
            case 30:
                ffBtn.setBackgroundResource(R.drawable.time_jump_right_30);
                rwdBtn.setBackgroundResource(R.drawable.time_jump_left_30);
                break;
            case 10:
                ffBtn.setBackgroundResource(R.drawable.time_jump_right_10);
                rwdBtn.setBackgroundResource(R.drawable.time_jump_left_10);
                break;
        }
    }
    public void sendNewNotification() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isDebug) {
                        Log.i(TAG, "Title: " + curTitle);
                    }
                    if (isDebug) {
                        Log.i(TAG, "Desc: " + curDesc);
                    }
                    if (isDebug) {
                        Log.i(TAG, "Mime: " + curMime);
                    }
                    if (isDebug) {
                        Log.i(TAG, "Art: " + curImageUrl);
                    }
                    if (isDebug) {
                        Log.i(TAG, "DID: " + mDevice.getId());
                    }
                    // The builder gets empty URL and mime values. It carries only the device and
                    // display metadata needed for the notification.
                    MediaInfo.Builder b = new MediaInfo.Builder("", "");
                    b.setDeviceID(mDevice.getId());
                    b.setArtUrl(curImageUrl);
                    b.setIcon(curImageUrl);
                    b.setDescription(curDesc);
                    b.setTitle(curTitle);
                    // lastMI is set only once, the first time, and later calls do not refresh it.
                    if (lastMI == null) {
                        lastMI = b.build();
                    }

                    // Images get no notification. lastMI can still be set from an image's
                    // metadata.
                    if (!isImage) {
                        CastieNotificationService.getInstance().createNotification(b.build());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    public void showSuccessPrompt() {
        // showSuccess acts as a one-shot flag. The count is raised and the prompt is considered
        // once per successful start, and then the flag is cleared.
        if (showSuccess) {
            //increment success number
            cMediaP += 1;
            //every 5th give PM for upgrade
            if (cMediaP % 5 == 0 && !mayDL) {
                String pbThanks = getResources().getString(R.string.pbThanks);
                // The count is formatted with grouping separators for the current locale. For
                // example, 1000 becomes "1,000" before it replaces "%x".
                pbThanks = pbThanks.replace("%x", String.format("%,d", cMediaP));
                showPopup(getResources().getString(R.string.pbSupportTitle),
                        pbThanks, "upgrade");
                //every 7 til rated
            } else if (cMediaP % 7 == 0 && !(userRated && dontask)) {
                // dontask is set even when no rating popup appears, which lets the support branch
                // be reached later.
                dontask = true;
                Log.i(TAG, "UR: " + userRated);
                if (!userRated) {
                    showPopup(getResources().getString(R.string.pbHow),
                            getResources().getString(R.string.pbRateQ), "rateQ");
                }
                //every 9 ask for support if not paid
            } else if (cMediaP % 9 == 0 && !(userRated && dontask) && !isPaid) {
                showPopup(getResources().getString(R.string.pbSupportTitle),
                        getResources().getString(R.string.pbSupport), "support");
            }
            updateMediaCount();
            showSuccess = false;
        }
    }

    public void hideRating() {
        try {
            optionsMenu.findItem(R.id.action_rate).setVisible(false);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("rated", true);
            editor.commit();
            userRated = true;
        } catch (Exception ignore) {
        }
    }
    public void resetRate() {
        try {
            optionsMenu.findItem(R.id.action_rate).setVisible(true);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("rated", false);
            editor.commit();
            // The rated preference is stored as false while userRated is set to true, so the
            // in-memory flag and the stored flag disagree after this call.
            userRated = true;
        } catch (Exception ignore) {
        }
    }

    public void setupNewPlayback() {
        //trigger new PSL and Device button change
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDebug) {
                    Log.i(TAG, "SNPlay");
                }
                // Images are counted here because the success prompt path does not run for them.
                if (isImage) {
                    cMediaP += 1;
                    updateMediaCount();
                }
                isPlaying = true;
                isPaused = false;
                isStopped = false;
                try {
                    lastPlay = mDevice.getFriendlyName();
                } catch (Exception ignore) {
                }
                if (!isImage) {
                    // Position polling starts 6 seconds after playback begins. The playback-state
                    // check starts after 250ms.
                    posHandler.postDelayed(posRunnable, 6000);
                }
                pslRun = "SNPB";
                if (!isImage) {
                    handler2.postDelayed(pslRunnable, 250);
                }
                // curMime must be set before this runs, otherwise contains throws inside the UI
                // runnable.
                if (!curMime.contains("image/")) {
                    showPlaybackControls(true);
                    sendNewNotification();
                    curTime = 0;
                    runMediaInfoTimer();
                }
            }
        });
    }

    public void checkPSL() {
        if (!isPlaying && !isPaused) {
            pslRun = "cPSL";
            // A new check is scheduled only when more than 10 seconds have passed since
            // lastPSLRun, and only while nothing is playing or paused.
            if (System.currentTimeMillis() - lastPSLRun > 10000) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler2.postDelayed(pslRunnable, 1000); //check again after 1 second
                    }
                });
            }
        }
    }

    // The PS4 sends no play-state events: each media-info reply asks for the state, so psl runs.
    public void checkPS4() {
        try {
            if (isImage || !mDevice.hasCapability("MediaControl.PlayState")) return;
            if (mMediaControl == null)
                mMediaControl = mDevice.getCapability(MediaControl.class).getMediaControl();
            mMediaControl.getPlayState(psl);
        } catch (Exception e) {
            if (isDebug) e.printStackTrace();
        }
    }

    // FlatPanel TVs send no position events: each media-info reply reads the position (posL).
    public void checkFPanel() {
        if (!isImage) tryPositionInfo();
    }

    // The HD Player answers media-info requests while it holds media: a reply reads the
    // position; a failed one asks for the play state, and psl decides whether it has stopped.
    public void checkHDP(boolean failed) {
        if (failed) checkPS4();
        else checkFPanel();
    }

    // Shows a stopped device: play icon, zero time and seek bar. 1 = Idle, the controls stay;
    // 0 = the device cannot report its state, the controls close.
    public void updateViews(int state) {
        play.setBackgroundResource(R.drawable.ic_action_play);
        txtCur.setText("00:00:00");
        sb.setProgress(0);
        if (state == 0) showPlaybackControls(false);
    }

    // Connection type as CastieUpnpRouterService reports it: 0 none, 1 WiFi, 2 mobile.
    public int getNetType() {
        return CastieUpnpRouterService.getConnectivityStatus(this);
    }
	
	/**
	 * Enforces the playback limit while mayPlay is false. The bound is checked in both signs, so a
	 * curTime of 600 or -600 trips it.
	 */
	public void checkPBLimit() {
		if(!mayPlay) {
			if(curTime >= 600 || curTime <= -600) {
				tryPos = false;
				isPlaying = true;
				if(isDebug) Log.i(TAG, "PBTL Reached.");
				// upgradeCancel makes the upgrade popup appear once. Later hits still stop repeat,
				// cancel media info and reset the screen, but they do not show the popup again.
				if(!upgradeCancel) {
					upgradeCancel = true;
					showPopup("Playback limit reached", getResources().getString(R.string.pbLimit),"upgrade");
				}
				repeatAll = false;
				cancelMediaInfo("upgrade");
				if(!isImage) showWelcomeScreen(0);
				
			}
		}
	}
	
	/**
	 * Posts to the UI thread so it can be called from device or network callbacks. The button
	 * shows pause while playing and play otherwise.
	 */
	public void togglePlayback(final boolean on) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (on) {
					play.setBackgroundResource(R.drawable.ic_action_pause);
				} else {
					play.setBackgroundResource(R.drawable.ic_action_play);
				}
			}
		});
	}
	
	/**
	 * Volume is a fraction from 0.0 to 1.0. Any exception from the device call, including a null
	 * mDevice, is caught and only printed.
	 */
	public void setVolume(final float volume) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					mDevice.getVolumeControl().setVolume(volume, volSL);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Builds the per-device dialog with a 0–100 seek bar for volume and a stop button. It returns
	 * at once if the activity is finishing.
	 */
	public void showDeviceOptions() {
		  try {
		    
		  if(isFinishing()) return;
		  // custom dialog
		  final Dialog dialog = new Dialog(this);
		  LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  View view = inflater.inflate(R.layout.volume, (ViewGroup) findViewById(R.id.volLayout));
		  dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		  dialog.setContentView(view);
		 
		  TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
		  txtTitle.setText(curDevice);
		  final TextView volumeText = (TextView) view.findViewById(R.id.txtVolume);
		  Button dialogButton = (Button) view.findViewById(R.id.btnOk);
		  Button stopButton   = (Button) view.findViewById(R.id.btnStop);
		  final SeekBar mSeekBar   = (SeekBar) view.findViewById(R.id.volSB);
		  mSeekBar.setMax(100);
		  if(isDebug) Log.i(TAG, "mVol is: " + mVolume);
		  // mVolume is a fraction, so 0.35 shows as 35 here. The cast truncates, so 0.359 also
		  // shows 35.
		  int cVol = (int)(mVolume * 100);
		  if(isDebug) Log.i(TAG, "mVol is: " + String.valueOf(cVol));
		  mSeekBar.setProgress(cVol);
		  volumeText.setText("Adjust Volume - currently: " + cVol + "%");
		  dialog.setCancelable(true);
		  // Reset so that pressing OK without moving the bar sends no volume command.
		  volChange = false;
		  mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		   @Override
		   public void onStopTrackingTouch(SeekBar arg0) {
			   int nVol = arg0.getProgress();		
			   volumeText.setText("Adjust Volume - currently: " + nVol + "%");
			   float nVolume =  ((float)nVol / 100);
			   if(isDebug) Log.i(TAG, "New Volume is: " + Float.toString(nVolume) + "%");
			   volChange = true;
		   }

		   @Override
		   public void onStartTrackingTouch(SeekBar seekBar) {

		   }

		   @Override
		   public void onProgressChanged(SeekBar seekBar, int progress,
		    boolean fromUser) {
			   volChange = true;
		   }
		  }); 
		  // if button is clicked, close the custom dialog
		  dialogButton.setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			   int nVol = mSeekBar.getProgress();		
			   if(isDebug) Log.i(TAG, "New Volume is: " + Integer.toString(nVol) + "%");
			   // Maps slider position to a fraction; for example, 42 becomes 0.42.
			   float nVolume =  ((float)nVol / 100);
			   sVolume = nVolume;
			   if(isDebug) Log.i(TAG, "New Volume is: " + Float.toString(nVolume) + "%");
			   if(volChange) setVolume(sVolume);
			   dialog.cancel();
		   }
		  });
		  // disconnect the device, then close the custom dialog
		  stopButton.setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			   try {
				   if (mDevice != null) { 
						// The explicit media stop is sent only when isPaid is false; otherwise the
						// device is only disconnected.
						if(!isPaid) {
							mDevice.getMediaControl().stop(null);
						}
						mDevice.disconnect();
					}
				   
				   resetDeviceDisplay();
		    	   showPlaybackControls(false);
			      } catch(Exception ex) {
			    	  ex.printStackTrace();
			      }
			      
			   dialog.cancel();
		   }
		  });
		  dialog.show();
		    
		    
		  } catch(Exception ex) {
			  ex.printStackTrace();
		  }

		 }
	
	/**
	 * Returns true when storage write permission is already held or the check throws. Otherwise it
	 * starts the request and returns false, and the answer arrives in onRequestPermissionsResult.
	 */
	private boolean checkPermissions() {
	    try {
		    	Log.i(TAG, "ORP");
		        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		        List<String> listPermissionsNeeded = new ArrayList<>();
		        if (writePermission != PackageManager.PERMISSION_GRANTED) {
		            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		        }
        		if (!listPermissionsNeeded.isEmpty()) {
        			// This request code must match the case in onRequestPermissionsResult.
        			ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
        			return false;
        		} 
	    } catch (Exception ex) {};
        return true;
	}

	private int permissionCode = 0;  
	private void showPermissionDialog() {
		AlertDialog.Builder builder;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
		}else{
			builder = new AlertDialog.Builder(this);
		}
		
		String msg = getResources().getString(R.string.help_permissions);
		builder.setTitle("Please enable Permission")
		.setIcon(R.drawable.castie_96)
		.setMessage(
				msg)
				
				.setNegativeButton("I'M SURE", new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton("RE-TRY", new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Once openAppPSettings is set, retrying sends the user to the app's
						// system settings page instead of asking again.
						if(openAppPSettings) {
							try {
				            Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				                    Uri.fromParts("package", getPackageName(), null));
				            myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				            startActivity(myAppSettings);
							} catch(Exception ex) {}
						} else {
							checkPermissions();
						}
					}
				});
		builder.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults){
	  super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
	  Log.i(TAG, "ORPR");
	  switch(permsRequestCode){
	      case REQUEST_ID_MULTIPLE_PERMISSIONS:
	          boolean checkPermissions = true;
	          for (int res : grantResults) {
	              // True only if every requested permission was granted. An empty result array
	              // counts as granted.
	              checkPermissions = checkPermissions && (res == PackageManager.PERMISSION_GRANTED);
	          }
	          if (!checkPermissions) {
	        	  for (String perms : permissions) {
	        		  if (ActivityCompat.shouldShowRequestPermissionRationale(this, perms)) {
	        			    showPermissionDialog();
	        			} else if (ActivityCompat.checkSelfPermission(this,perms) != PackageManager.PERMISSION_GRANTED) {
	        				openAppPSettings = true;
        			        showPermissionDialog();
	        			}
	        	  }
	          }
	          break;
	  }
	}

	
	/**
	 * Shows or hides the device list. force of 2 always takes the hide branch; below 2 the current
	 * visibility decides.
	 */
	public void swapVisibilityLV(final int force) {
		if(isDebug)Log.i(TAG, "SV: " + String.valueOf(isTablet)+ " " + String.valueOf(isPortrait) + " :" + force);
		
		if(isTablet && !isPortrait) {
			// added delay to prevent double hit...
			long curTime = System.currentTimeMillis();
			// Swipes that arrive within 500 ms of the last accepted one are dropped, so one
			// gesture does not toggle twice.
			if((curTime-lastSCheck)<500) {
				if(isDebug)Log.i(TAG, "Ignoring swipe, too fast...");
			} else {
				if(isDebug)Log.i(TAG, "swipe ok...");
				lastSCheck = curTime;
				try {
		    		DisplayMetrics metrics = new DisplayMetrics();
		    		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    		int pH, pW, pHW;
		    		pH = metrics.heightPixels;
		            pW = metrics.widthPixels;
		            pHW = pW / 2;
		        	llHide = (LinearLayout)findViewById(R.id.hide_ll);
		        	ViewGroup.LayoutParams params = llHide.getLayoutParams();  
		        	final float scale = getResources().getDisplayMetrics().density;
		        	// Converts dp to pixels with rounding; at density 2.0, 350 dp becomes 700 px.
		        	int lPixels = (int) (350 * scale + 0.5f);
		        	int sPixels = (int) (300 * scale + 0.5f);
		        	// In a tall window with at least 600 px per half width, the expanded width
		        	// becomes a quarter of the screen width in dp.
		        	if(pW < pH && pHW >= 600) {
						if(isDebug)Log.i(TAG, "AdjustingT: " + String.valueOf(tabletLV) + " " + pW);
						lPixels = (int) ((pHW/2) * scale + 0.5f);
						sPixels = lPixels;
					}
		        	int cPixels = (int) (110 * scale + 0.5f);
		        	// A narrow current width with force below 2 expands the list with labels.
		        	// Anything else collapses it to the 110 dp icon strip.
		        	if(params.width<350 && force<2) {
		        		params.width = lPixels;
		        		if(pW < 720 ) {
		        			params.width = sPixels;
		        		}
		        		adapter.showLabels(true);
		        		tabletLV = true;
		        	} else {
		        		params.width = cPixels;
		        		adapter.showLabels(false);
		        		tabletLV = false;
		        	}
		            if(isDebug)Log.i(TAG, "Exiting swapVisT: " + String.valueOf(tabletLV) + " " + pW);
	        } catch(Exception ex) {
	        	ex.printStackTrace();
	        }  
				
			}
			return;
		} else if(isTablet && isPortrait) {
			try {
	        	llHide = (LinearLayout)findViewById(R.id.hide_ll);
	        	ViewGroup.LayoutParams params = llHide.getLayoutParams();  
	        	final float scale = getResources().getDisplayMetrics().density;
	        	if(isDebug)Log.i(TAG, "T&P: " + String.valueOf(tabletLV));
			}finally {};
		
		}
		
		
		// On phones the toggle is skipped during a refresh, or when the touch began above the
		// device selector, so it does not fight the pull-to-refresh.
		if(!isTablet && (mySwipeRefreshLayout.isRefreshing() || deviceselect.getTop()>tYDown)) {
			if(isDebug)Log.i(TAG, "SRL: " + String.valueOf(mySwipeRefreshLayout.isRefreshing()));
			if(isDebug)Log.i(TAG, "dsGT: " + String.valueOf(deviceselect.getTop()) + " tyd: " + String.valueOf(tYDown));
		} else {
		runOnUiThread(new Runnable() {
		public void run() {
			View view = listview;
			int vis = view.getVisibility();
			int vis2 = playbackLayout.getVisibility();
			if(vis== View.VISIBLE || force==2) {
				Animation anim = new TranslateAnimation(
				        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				        Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
				anim.setDuration(750);
				anim.setFillAfter(true);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
				    public void onAnimationRepeat(Animation animation) {
				      
				    }

				    @Override
				    public void onAnimationEnd(Animation animation) {
				    	listview.setVisibility(View.GONE);
				    }
				});
				// On tablets in landscape the list is not hidden at once; the animation end
				// listener handles that.
				if(!isTablet || getScreenOrientation()==Configuration.ORIENTATION_PORTRAIT) {
					view.setVisibility(View.GONE);
				}
			} else if(vis == View.GONE || force<2) {
				view.setVisibility(View.VISIBLE);
				deviceselect.setVisibility(View.VISIBLE);
				if(vis2==View.VISIBLE || force==2) {
					fragLayout.setPadding(0, 0, 0, 0);
					mScrape.setPadding(0, 0, 0, 0);
				} else {
					listview.setPadding(0, 0, 0, 0);
				}
			}
		}});
		
	}}
	
	// Sums the top offsets of the view and its parents up to the root view.
	private int sumViewTops(View vx) {
	    if (vx.getParent() == vx.getRootView()) {
	        return vx.getTop();
	    }
	    // Recurses up the parent chain. This assumes every ancestor below the root is a View.
	    return vx.getTop() + sumViewTops((View) vx.getParent());
	}

	// Top of the view on screen, as sumViewTops sums it
	public int getViewTop(View v) {
	    return sumViewTops(v);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event){

	    // Each new touch records where it started and decides whether pull-to-refresh may begin.
	    // Touches below the computed boundary turn it off, unless a refresh is already running.
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    	tYDown = (int) event.getRawY();
	    	tXDown = (int) event.getRawX();
	    	try {
	    		wvTop = sumViewTops(fragLayout);
	    		int cMb;
	    		if(!isTablet) {
	    			cMb = wvTop * 2 + deviceselect.getTop()/4;
	    		} else {
	    			cMb = 400 + wvTop * 2;
	    		}
	    		
	    		if(event.getRawY()+wvTop > cMb) {
	    			if(!mySwipeRefreshLayout.isRefreshing()) {
	    				mySwipeRefreshLayout.setEnabled(false);
	    				mySwipeRefreshLayout.setRefreshing(false);
	    			}
	    		} else {
	    			mySwipeRefreshLayout.setEnabled(true);
	    		}
	    	} catch(Exception ex) {ex.printStackTrace();}
        }
	    return super.dispatchTouchEvent(event);
	    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A GestureDetector built without an explicit Handler must be created on a thread with a
		// Looper, which holds for field initialisation in an Activity.
		return gestureDetector.onTouchEvent(event);
	}
	
	public void workDM(final String url) throws Exception {
		// The AQuery callback is found by method name, so getDMEmbed must stay public and keep the
		// (String, String, AjaxStatus) signature. A -1 expire disables caching.
		aq.ajax(url, String.class, -1, this, "getDMEmbed");
	}
	

	public void getDMEmbed(String url, String response, AjaxStatus status) {
		String foundLink= "";
		if(isDebug) Log.i(TAG, String.valueOf(status.getCode()));
		if(response!=null) {

				// Each "url" entry is cut at its first quote. http links containing .mp4 are
				// sorted by the resolution text in them.
				String[] ytqlist = response.split("\"url\":\"");
				String th , s = "", s384 = "", s480 = "", s720 = "", s1080=""; 
				String sString = "stream_chromecast_url\":\"";
				if(response.contains(sString)) {
					int x = response.indexOf(sString);
					if(x>=0) {
						int sint = sString.length();
						int y = x + sint;
						th = response.substring(y);
						s = th;
						int z = th.indexOf("\"");
						if(z>=0) {
							s = th.substring(0,z).replace("\\", "");
						}
					}
				}
				for (String thumb : ytqlist) {
					  	String th1 = thumb;
					  	th1 = th1.replace("\\", "");
					  	int loc = th1.indexOf("\"");
					  	if(loc>=0) {
					  		th1 = th1.substring(0, loc);
						  	if(th1.startsWith("http")) {
							    	 if(th1.contains(".mp4")) {
							    		 if(th1.contains("1920") || th1.contains("1080")) s1080 = th1; else if(th1.contains("720")) s720 = th1; else if(th1.contains("480")) s480 = th1; else if(th1.contains("384")) s384 = th1;
							    	 } 
								  }
					  	
						  }
					};
					// The highest resolution found replaces the chromecast stream, which is only
					// kept when no mp4 entry matched.
					if(!s1080.equals("")) s = s1080;
					else  if(!s720.equals("")) s = s720;
					else  if(!s480.equals("")) s = s480;
					else  if(!s384.equals("")) s = s384;
					
				// Only links naming .mp4 or .m3u8 are played; anything else is dropped without a
				// message.
				if(!s.equals("") && (s.contains(".mp4") || s.contains(".m3u8"))) {
					foundLink = s;
					if(isDebug) Log.i(TAG, "FoundDM: " + String.valueOf(foundLink));
					wvVideoFound = false;
					setWVMediaItem(foundLink);
					
				}
		}
	}
		
	
	public void doVerySCheck(final String url) {
		try {
			workVeryGetVLink(url);
		} catch	(Exception ex) {
		}
	}
	public void workVeryGetVLink(final String url) throws Exception {
		aq.ajax(url, String.class, -1, this, "getVeryVLink");
	}

	public void getVeryVLink(String url, String response, AjaxStatus status) {
		if(isDebug) Log.i(TAG, "VeryStream: " + String.valueOf(status.getCode()));
		if(response!=null) {
			if(response.contains("\"videolink\"")) {
				int s = response.indexOf("\"videolink\"");
				if(s>=0) {
					// skip the marker and the character that follows it
					int a = "\"videolink\"".length() + 1;
					s = s + a;
					String t = response.substring(s);
					int y = t.indexOf("</p");
					if(y>=0) {
						String vl = t.substring(0,y);
						Log.i(TAG, "VS: " + String.valueOf(vl));
						String vl1 = "https://verystream.com/gettoken/" + vl + "?mime=true";
						getVeryVideo(vl1);
					}
				}
			}
		}
	}
	
	public void getVeryVideo(final String link) {
		Util.runInBackground(new Runnable() {
		    
		    public void run() {
		    	String a = "";
		    	try {
			            HttpConnection connection;
			            int rCode = 0;
			            connection = HttpConnection.newInstance(URI.create(link));
			            connection.setMethod(HttpConnection.Method.GET);
			            connection.execute();
			            rCode = connection.getResponseCode();
			            // The redirect target comes from the Location header whatever the status
			            // code is. A null or empty value means nothing is played.
			            a = connection.getResponseHeader("Location");
			            if(isDebug) Log.d("", "RESP " + String.valueOf(rCode));
			            if(rCode==200 || rCode ==201) {
			            	Log.i(TAG, "GVV: " + String.valueOf(rCode) + " " + a);
			            } else {
			            	Log.i(TAG, "GVV: " + String.valueOf(rCode) + " " + a);
			            }
			    } catch (Exception ex) {
			    	if(ex.getMessage()!=null) Log.i(TAG, ex.getMessage());
			    	ex.printStackTrace();
			    }
		    	Log.i(TAG, "GVV Done.");
		    	// The != comparison checks identity, not content, so it only rejects the literal
		    	// "" instance. setWVMediaItem is posted to the UI thread.
		    	if(a!=null && a!="") {
		    		final String b = a;
		    		runOnUiThread(new Runnable() {
		                public void run() {
		                	setWVMediaItem(b);
		                }});
		    		
		    	}
		    }
		});
	}
	
	public void doVerySVLink(final String url) {
		try {
			workVeryGetVideo(url);
		} catch	(Exception ex) {
		}
	}
	public void workVeryGetVideo(final String url) throws Exception {
		aq2.ajax(url, String.class, -1, this, "getVeryVideo");
	}
	/**
	 * This is the AQuery callback named in workVeryGetVideo; it only logs the redirect and the
	 * status.
	 */
	public void getVeryVideo(String url, String response, AjaxStatus status) {
		if(isDebug) Log.i(TAG, "VeryStream: " + status.getRedirect());
		if(isDebug) Log.i(TAG, "VeryStream: " + String.valueOf(status.getCode()));
	}
	public void doCastieCheck() {
		if(isCastie) return;
		long curTime = System.currentTimeMillis();
		try{
		        // The update check runs at most once every 600000 ms, which is 10 minutes. It is
		        // skipped entirely when isCastie is true.
		        if(curTime-lastCCheck >= 600000) { 
		        	if(isDebug)Log.i(TAG, "Castie Check...");
		        	lastCCheck = curTime;
				    workCastie("https://updates.example/app/appVer.txt");
		        } else {
		        	if(isDebug) Log.i(TAG, "CC Delay..." + String.valueOf(curTime)+ ":" + String.valueOf(lastCCheck));
		        }
			}catch(Exception ex) {
				if(isDebug) ex.printStackTrace();
			}
	}
	
	public void workCastie(String url) throws Exception {
		aq.ajax(url, String.class, -1, this, "getCastieKS");
	}

    /**
     * Handles the response of the version check. ks is a CRLF-separated list; only lines
     * containing this package name count. Nothing happens on a null body, so a failed request
     * leaves isCastie false.
     */
    public void getCastieKS(String url, String ks, AjaxStatus status) {
        if (isDebug) {
            Log.i(TAG, "Castie Check: " + status.getCode());
        }
        if (ks != null) {
            String[] values = ks.split("\r\n");
            // The market prefix is stripped, so this is just the package name used for matching.
            String checkpkg = "market://details?id=amo.castie.roku".replace("market://details?id=", "");
            String checkmanual = checkpkg + ":" + versionName;
            boolean updReq = false;

            try {
                for (String val : values) {
                    if (!val.contains(checkpkg)) {
                        continue;
                    }

                    try {
                        // The value after the first colon is the minimum versionCode. Only
                        // two-character values are compared: "amo.castie.roku:42" with versionCode
                        // 41 requires an update. Values of any other length are ignored.
                        String updval = val.split(":")[1];
                        if (updval.length() == 2) {
                            int newVersion = Integer.parseInt(updval);
                            if (versionCode < newVersion) {
                                Log.i(TAG, "Not supported since: " + newVersion + ":" + versionCode);
                                updReq = true;
                                break;
                            }
                        }
                    } catch (Exception ee1) {
                        ee1.printStackTrace();
                    }
                }
            } catch (Exception ee2) {
                ee2.printStackTrace();
            }

            // Either a minimum above this build, or an exact "package:versionName" entry anywhere
            // in the body, blocks the app with the update popup. Only when neither matches is
            // isCastie set.
            if (ks.contains(checkmanual) || updReq) {
                showPopup(getResources().getString(R.string.pbCNU),
                        getResources().getString(R.string.pbCNUD), "update");
            } else {
                isCastie = true;
            }
        }
    }

    /**
     * Opens the store page, or shows a toast if no store app can handle it. The process then
     * always exits with status 2, whether or not the store opened.
     */
    public void closeAndShowPS() {
        CastieGUI.this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=amo.castie.roku"));
                    startActivity(marketIntent);
                } catch (Exception errMark) {
                    lastToast = "";
                    showToast(getResources().getString(R.string.stGPSW), Toast.LENGTH_SHORT);
                }
                System.exit(2);
            }
        });
    }

    /**
     * Load the IMDB search page and continue with getIMDBTitle
     */
    public void workIMDB(String url) throws Exception {
        // Results are delivered by reflection to the method named here, so renaming getIMDBTitle
        // breaks the chain. The same applies to getIMDBDesc below.
        aq.ajax(url, String.class, -1L, this, "getIMDBTitle");
    }

    public void getIMDBTitle(String url, String html, AjaxStatus status) {
        if (isDebug) {
            Log.i(TAG, String.valueOf(status.getCode()));
        }
        if (html == null) {
            return;
        }

        // Takes the title id from the first result's id attribute, up to the '|'. For example,
        // id="tt0111161|..." yields tt0111161, which is turned into a mobile title page URL. Each
        // step requires its marker at index > 0, so a marker at the very start of the text is
        // treated as not found.
        int idxSt = html.indexOf("class=\"rating rating-list\"");
        if (idxSt > 0) {
            String rt = html.substring(idxSt + 25);
            int idxId = rt.indexOf("id=\"");
            if (idxId > 0) {
                rt = rt.substring(idxId + 4);
                int idxSI = rt.indexOf("\"");
                if (idxSI > 0) {
                    rt = rt.substring(0, idxSI);
                    int sub = rt.indexOf("|");
                    if (sub > 0) {
                        rt = rt.substring(0, sub);
                        String numID = String.format("http://m.imdb.com/title/%s/", rt);
                        try {
                            workIMDBFull(numID);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Load IMDB and get info
     */
    public void workIMDBFull(String url) throws Exception {
        aq.ajax(url, String.class, -1L, this, "getIMDBDesc");
    }

    /**
     * Scrapes the title page by fixed markers. Each offset is the marker's length, so a marker
     * text change must update its number too. For example, 28 is the length of name="description"
     * content=".
     */
    public void getIMDBDesc(String url, String html, AjaxStatus status) {
        if (isDebug) {
            Log.i(TAG, String.valueOf(status.getCode()));
        }
        if (html == null) {
            return;
        }

        String genre = "";
        if (html.indexOf("genre\">") >= 0) {
            // 7 skips the length of genre">.
            int stg = html.indexOf("genre\">") + 7;
            int edg = html.indexOf("</span", stg);
            genre = html.substring(stg, edg);
            if (isDebug) {
                Log.i(TAG, "Genre: " + genre);
            }
        }

        String runTime = "";
        int idxSt = html.indexOf("<time datetime=\"");
        if (idxSt > 0) {
            String rt = html.substring(idxSt + 1);
            int idxSI = rt.indexOf(">") + 1;
            if (idxSI > 0) {
                rt = rt.substring(idxSI);
                int idxSI2 = rt.indexOf("</time");
                if (idxSI2 > 0) {
                    runTime = rt.substring(0, idxSI2);
                    if (isDebug) {
                        Log.i(TAG, "RT: " + runTime.trim());
                    }
                }
            }
        }

        String shContentRating = "";

        // 11 stops one short of "<span>Rated ", so the text keeps a leading space that trim()
        // removes. The rating is the text before "for".
        idxSt = html.indexOf("<span>Rated ");
        if (idxSt > 0) {
            if (isDebug) {
                Log.i(TAG, "Found rated");
            }
            String rt = html.substring(idxSt + 11);
            int eB = rt.indexOf("for");
            if (eB > 0) {
                shContentRating = rt.substring(0, eB).trim();
                if (isDebug) {
                    Log.i(TAG, shContentRating.trim());
                }
            }
        }

        idxSt = html.indexOf("\"contentRating\": \"");
        // The JSON contentRating is only a fallback when the "Rated" span gave nothing. The later
        // itemprop check likewise only fills an empty rating.
        if (idxSt > 0 && shContentRating.equals("")) {
            if (isDebug) {
                Log.i(TAG, "Found rated");
            }

            String rt = html.substring(idxSt + 18);
            int eB = rt.indexOf("\"");
            if (eB > 0) {
                shContentRating = rt.substring(0, eB).trim();
                if (isDebug) {
                    Log.i(TAG, shContentRating.trim());
                }
            }
        }

        String desc = "";
        idxSt = html.indexOf("name=\"description\" content=\"");
        if (idxSt > 0) {
            String rt = html.substring(idxSt + 28);
            int eB = rt.indexOf("\"");
            if (eB > 0) {
                desc = rt.substring(0, eB);
            }
        }

        // get runtime and rating from the item properties if still missing
        idxSt = html.indexOf("itemprop=\"duration\"");
        // The duration item property is only used if the time tag produced no runtime. If no
        // closing '<' follows, the runtime is reset to empty.
        if (idxSt >= 0 && runTime.equals("")) {
            runTime = html.substring(idxSt + 19);
            int idxSI = runTime.indexOf(">");
            if (idxSI >= 0) {
                String rt = runTime.substring(idxSI + 1);
                int idxSI2 = rt.indexOf("<");
                if (idxSI2 >= 0) {
                    runTime = rt.substring(0, idxSI2).trim().replace("\n", "");
                    if (isDebug) {
                        Log.i(TAG, "RT: " + runTime.trim());
                    }
                } else {
                    runTime = "";
                }
            }
        }

        idxSt = html.indexOf("itemprop=\"contentRating\" content=\"");
        if (idxSt >= 0 && shContentRating.equals("")) {
            String rt = html.substring(idxSt + 34);
            int idxSI = rt.indexOf("\"");
            if (idxSI >= 0) {
                shContentRating = rt.substring(0, idxSI);
                if (isDebug) {
                    Log.i(TAG, shContentRating.trim());
                }
            }
        }

        idxSt = html.indexOf("<link rel='image_src' href=\"");
        if (idxSt > 0) {
            String rt = html.substring(idxSt + 28);
            int eB = rt.indexOf("\"");
            if (eB > 0) {
                rt = rt.substring(0, eB);
                // Only absolute http(s) image URLs are loaded. They are stored as current artwork
                // only while infoPlay is set.
                if (rt.startsWith("http")) {
                    if (infoPlay) {
                        curAWUrl = rt;
                        curImageUrl = rt;
                    }
                    aq2.id(R.id.imgInfo).progress(R.id.pbar).image(rt, true, true, 128,
                            R.drawable.placeholder_result, null,
                            AQuery.FADE_IN_NETWORK, 0.0F);
                }
            }
        }

        // The description, rating and runtime are published only when both genre and description
        // were found. A partial scrape still shows the image but changes nothing else.
        if (genre.equals("") || desc.equals("")) {
            return;
        }

        desc = "Genre: " + genre + "\n" + desc;
        // The static current-media fields change only in infoPlay mode. Otherwise the result is
        // just displayed.
        if (infoPlay) {
            curDesc = desc;
            curRating = shContentRating;
            curRuntime = runTime;
        }
        descLabel.setText(desc);
        showAlert(shContentRating, runTime.trim());
    }

    private void showAlert(String rating, String rt) {
        ImageView iV = findViewById(R.id.rating_iv);
        TextView runtimeLbl = findViewById(R.id.runtimeLbl);
        TextView runtime = findViewById(R.id.runtime);
        boolean needShow = false;
        String ratingLowerCase = rating.toLowerCase();
        // Order matters because matching is by substring. "tv-y7" must come before "tv-y", "pg-13"
        // and "tv-pg" before "pg", and the single-letter "r" and "g" checks come last as
        // catch-alls. Moving a broader pattern up would capture the more specific ratings.
        if (ratingLowerCase.indexOf("tv-y7") >= 0) {
            aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_y7);
            needShow = true;
        } else if (ratingLowerCase.indexOf("pg-13") >= 0) {
            aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.mpaa_rating_pg13);
            needShow = true;
        } else if (ratingLowerCase.indexOf("nc-17") >= 0) {
            aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.mpaa_rating_nc17);
            needShow = true;
        } else if (ratingLowerCase.indexOf("tv-y") >= 0) {
            aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_y);
            needShow = true;
        } else if (ratingLowerCase.indexOf("tv-14") >= 0) {
            aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_14);
            needShow = true;
        } else if (ratingLowerCase.indexOf("tv-ma") >= 0) {
            aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_ma);
            needShow = true;
        } else if (ratingLowerCase.indexOf("tv-g") >= 0) {
            aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_g);
            needShow = true;
        } else if (ratingLowerCase.indexOf("tv-pg") >= 0) {
            aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_pg);
            needShow = true;
        } else if (ratingLowerCase.indexOf("pg") >= 0) {
            aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.mpaa_rating_pg);
            needShow = true;
        } else if (ratingLowerCase.indexOf("r") >= 0) {
            aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.mpaa_rating_r);
            needShow = true;
        } else if (ratingLowerCase.indexOf("g") >= 0) {
            aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_g);
            needShow = true;
        }

        // The rating icon and both runtime views are shown or hidden together. A rating with no
        // match hides the runtime even when one was found.
        if (needShow) {
            iV.setVisibility(View.VISIBLE);
            runtime.setVisibility(View.VISIBLE);
            runtimeLbl.setVisibility(View.VISIBLE);
        } else {
            iV.setVisibility(View.GONE);
            runtime.setVisibility(View.GONE);
            runtimeLbl.setVisibility(View.GONE);
        }

        // An empty runtime leaves the previous text in place rather than clearing it.
        if (!rt.equals("")) {
            runtime.setText(rt);
        }
    }

    /**
     * Sends an install request to the device's port 8060 on a background thread. The response code
     * is only logged, and any failure is silently dropped.
     */
    public void installOnRoku(final ConnectableDevice device) {
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpConnection conn = HttpConnection.newInstance(URI.create("http://" + device.getIpAddress() + ":8060/install/"));
                    conn.setMethod(HttpConnection.Method.POST);
                    conn.execute();
                    int rsp = conn.getResponseCode();
                    if (isDebug) {
                        Log.d("", "RESP " + rsp);
                    }
                } catch (Exception e) {
                    // ignore...
                }
            }
        });
    }

    /**
     * All failures are swallowed. This includes dismissing before any dialog was shown, and
     * showing while the activity is finishing.
     */
    public void dialogShow(boolean show) {
        try {
            if (show) {
                if (isFinishing()) {
                    return;
                }
                dialog = ProgressDialog.show(CastieGUI.this, "",
                        "Loading, please wait...", true);
                dialog.setCancelable(true);
                dialog.setIndeterminate(true);
                // A throwaway ProgressBar supplies an indeterminate drawable tinted with the app
                // colour.
                ProgressBar pBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
                pBar.getIndeterminateDrawable()
                        .setColorFilter(ContextCompat.getColor(this, R.color.holocyan2),
                                PorterDuff.Mode.MULTIPLY);
                dialog.setIndeterminateDrawable(pBar.getIndeterminateDrawable());
                dialog.show();
            } else {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // ignore...
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is stored first so later getIntent() calls see it rather than the launch
        // intent.
        setIntent(intent);
        handleViewIntent(intent);
    }

    private void handleViewIntent(Intent intent) {
        if (isDebug) {
            Log.i(TAG, "OVIGA: " + intent.getAction());
        }

        String actionA = intent.getAction();
        if (Intent.ACTION_VIEW.equals(actionA)) {
            try {
                String url = intent.getDataString();
                String fName = Utils.getFileNameFromUri(url);
                if (isDebug) {
                    Log.i(TAG, "OVI: " + url);
                }
                if (isDebug) {
                    Log.i(TAG, "OVF: " + fName);
                }

                // Magnet links have no usable file name, so the title comes from the link itself.
                if (fName.startsWith("magnet")) {
                    fName = Utils.getMagnetTitle(url);
                }

                boolean directCast = true;

                // With type 1, a non-torrent file under Castie/Downloads/ is cast straight away
                // and the method returns. Without a type extra, magnet and .torrent URLs go to
                // torrent handling. With any type extra they stay on the direct path.
                if (intent.hasExtra("type")) {
                    int t = intent.getExtras().getInt("type");
                    if (t == 1) {
                        if (isDebug) {
                            Log.i(TAG, "HIC: 1");
                        }
                        if (!url.startsWith("magnet") && !url.contains(".torrent")) {
                            if (url.contains("Castie/Downloads/")) {
                                if (isDebug) {
                                    Log.i(TAG, "HIC: DirLaunch...loading");
                                }
                                if (mDevice != null) {
                                    isTorrentStream = true;
                                    OnPlaybackURI(url, fName, "", "", "");
                                } else {
                                    showPleaseSelect("");
                                }
                                return;
                            }
                        }
                    }
                } else if (url.startsWith("magnet") || url.contains(".torrent")) {
                    directCast = false;
                }

                if (directCast) {
                    // Remote http media asks for confirmation through a popup and stashes the URL
                    // and title in statics. Local media casts at once if a device is selected.
                    boolean isHW = url.startsWith("http");
                    if (Utils.validateMime(url)) {
                        if (isHW) {
                            viewFile = url;
                            viewTitle = fName;
                            showPopup(getResources().getString(R.string.pbPOD),
                                    getResources().getString(R.string.pbPODT), "view");
                        } else {
                            if (mDevice != null) {
                                OnPlaybackURI(url.startsWith("file:") ? Uri.parse(url).getPath() : url, fName, "", "", "");
                            } else {
                                showPleaseSelect("");
                            }
                        }
                    } else if (url.contains("media-app.example/aldl")) {
                        FirebaseDynamicLinks.getInstance().getDynamicLink(intent).addOnSuccessListener(this,
                                new OnSuccessListener<PendingDynamicLinkData>() {
                                    @Override
                                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                                        // Both an "upgrade" deep link and one ending in "aldl"
                                        // lead to the upgrade flow. Other links and a null result
                                        // do nothing.
                                        if (pendingDynamicLinkData != null) {
                                            Uri deepLink = pendingDynamicLinkData.getLink();
                                            String deepURL = deepLink.toString();
                                            Log.i(TAG, "ALDL: " + deepURL);
                                            if (deepURL.contains("upgrade")) {
                                                loadUpgrade();
                                            } else if (deepURL.endsWith("aldl")) {
                                                loadUpgrade();
                                            }
                                        }
                                    }
                                });
                    } else {
                        lastToast = "";
                        showToast(getResources().getString(R.string.stFNS), Toast.LENGTH_SHORT);
                    }
                } else {
                    handleTorrent(url);
                }
            } catch (Exception handleViewEx) {
                // ignore...
            }
        }
    }

    public void runDownloadTask(String urlToDownload, String title) {
        if (isDebug) {
            Log.i(TAG, "Starting DL for: " + title);
        }
        if (!checkPermissions()) {
            return;
        }

        // For unpaid users with mayDL set, the download count is checked first. A count of 0
        // clears mayDL and skips the download entirely.
        if (!isPaid && mayDL) {
            cDownloads = Utils.curDownloads(true, true, false, false);
            if (cDownloads == 0) {
                mayDL = false;
                return;
            }
        }

        try {
            if (faHelper != null) {
                faHelper.trackPageView("/CastieDL");
            }
        } catch (Exception runDownloadTaskEx) {
            // ignore...
        }
        DownloadFileTask download = new DownloadFileTask(this);
        // From Honeycomb on, execute() runs tasks one at a time. The thread pool lets several
        // downloads run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlToDownload, title);
        } else {
            download.execute(urlToDownload, title);
        }
        lastToast = "";
        showToast(getResources().getString(R.string.stDLSS), Toast.LENGTH_LONG);
    }

    public void testNotification() {
        try {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "castie_media_pb_channel");
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_pbarnote);
            contentView.setProgressBar(R.id.progressBar, 100, 0, false);
            contentView.setTextViewText(R.id.totals, "test");
            contentView.setTextViewText(R.id.dlTitle, "test");
            mBuilder.setCustomContentView(contentView);
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            mBuilder.setLights(0xFF00FFFF, 1000, 1000);
            mBuilder.setSmallIcon(R.drawable.castie_device_48_w);
            mBuilder.setContentTitle("Castie");
            mBuilder.setColor(ContextCompat.getColor(this, R.color.holocyan2));
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            // The fixed id 525 means repeated calls replace the same notification instead of
            // stacking.
            mNotifyMgr.notify(525, notification);
        } catch (Exception testPB) {
            // ignore...
        }
    }

    /**
     * Only stores the bookmark and raises the flag. Loading happens wherever bmLoading is checked
     * later.
     */
    public static void loadBookmark(CastieBookmark bm) {
        bmLoading = true;
        bml = bm;
    }

    /**
     * Same pattern as loadBookmark: the URL waits until webLoading is acted on.
     */
    public static void loadWebUrl(String url) {
        webLoading = true;
        webLoadUrl = url;
    }

    public static boolean hasSubtitles() {
        return hasSTSupport;
    }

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
			String pattern = "S(\\d+)E(\\d+)";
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
		AsyncTask<Object, Void, String> checkTask = new AsyncTask<Object, Void, String>() {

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
					String response = connection.getResponseString();
					// Only a 200 response is checked for "Castie"; any other status counts as
					// installed, while an exception leaves it uninstalled and shows the install
					// popup.
					if (statusCode == 200) {
						if (response.contains("Castie")) {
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
			checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			checkTask.execute();
	}

	public void checkCastieUWPInstall(final String ip) {

		final AsyncTask<Object, Void, String> checkTask = new AsyncTask<Object, Void, String>() {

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
					String response = connection.getResponseString();
					// Same rule as the Roku check: a non-200 reply counts as present, and only a
					// 200 reply without "Castie" or an exception shows the popup.
					if (statusCode == 200) {
						if (response.contains("Castie")) {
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
			checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			checkTask.execute();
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

									OnPlaybackURI(mo.getLocation(), mo.getTitle(), mo.getDesc(), mo.getCoverLocation(), aURL);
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
					progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(CastieGUI.this, R.color.holocyan2), PorterDuff.Mode.MULTIPLY);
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

 	IabHelper mHelper;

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
				WebView mswv = new WebView(CastieGUI.this);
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
        } catch (Exception e) { }
    }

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


    public enum PlaybackLocation {
        LOCAL, REMOTE
    }

    public enum PlaybackState {
        PLAYING, PAUSED, BUFFERING, IDLE
    }

    final class HtmlBridge {
        Context context;

        HtmlBridge(Context c) {
            context = c;
        }

        @JavascriptInterface
        public final void showHTML(String html) {

            if (html == null) {
                return;
            }

            Log.i("amoHTMLF", "HTML IN: " + html.length());

            // Each callback with the same HTML length as the last one counts as a repeat; a
            // different length restarts the count at zero.
            if (lastUrlIN != html.length()) {
                lastUrlIN = html.length();
                lastUrlC = 0;
            } else {
                lastUrlC += 1;
                // After lastUrlMax (4) identical lengths in a row the page is treated as looping
                // and the WebView is backed out, unless the URL is the app's own media page, a
                // local file, a magnet link or a .torrent, or safeReload is set.
                if (lastUrlC >= lastUrlMax && !lastUrl.contains("/media-app.example/") && !lastUrl.startsWith("file") && !lastUrl.startsWith("magnet") && !lastUrl.endsWith(".torrent") && !safeReload) {

                    if (isDebug) Log.i(TAG, "Detected misbehaving URL.  Aborting...");

                    // The abort runs one second later on handler2, which was created with the
                    // activity's looper; the WebView is driven from there rather than from the
                    // JavaScript bridge thread that calls showHTML.
                    handler2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (isDebug) Log.i(TAG, "Aborting...1");
                                mScrape.stopLoading();
                                if (isDebug) Log.i(TAG, "Aborting...2");
                                // This steps four entries back, then one more. A failure in any
                                // step only resets the counter, and the toast is still shown.
                                mScrape.goBackOrForward(-4);
                                mScrape.goBack();
                                if (isDebug) Log.i(TAG, "Aborting...3");
                                lastUrlC = 0;
                            } catch (Exception cx) {
                                lastUrlC = 0;
                            }
                            // lastToast is cleared before the call so that showToast gets no match
                            // on the previous message.
                            lastToast = "";
                            showToast(getResources().getString(R.string.stWMB), Toast.LENGTH_LONG);
                        }
                    }, 1000);
                    // An aborted page is not scanned for media.
                    return;
                }
            }

            // Pages under 1000 characters are not scanned. procOnce is cleared so that a later,
            // fuller page is processed again.
            if (html.length() < 1000) {
                procOnce = false;
                return;
            }

            findMimeTypesFromHtml(html);
            findMediaInfoFromUrl(html);
            // safeReload covers only one scan; it is cleared once a page has been parsed.
            safeReload = false;

        }
    }

    public class DevicesAdapter extends ArrayAdapter<DeviceDisplay> {

        Context context;
        int layoutId;
        DeviceDisplay[] displays = null;

        public DevicesAdapter(Context context, int layoutId, DeviceDisplay[] displays) {
            super(context, layoutId, displays);
            this.layoutId = layoutId;
            this.context = context;
            this.displays = displays;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            ViewHolder holder = null;

            if (row == null) {
                LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
                row = inflater.inflate(this.layoutId, parent, false);

                holder = new ViewHolder();
                holder.titleView = (TextView) row.findViewById(R.id.label);
                holder.iconView = (ImageView) row.findViewById(R.id.icon);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // Rows are indexed by the array passed to the constructor, so the adapter's list and
            // this array must stay the same.
            DeviceDisplay display = this.displays[position];

            holder.titleView.setText(display.title);
            holder.iconView.setImageResource(display.icon);

            return row;
        }

        private final class ViewHolder {
            TextView titleView;
            ImageView iconView;
        }
    }

    protected class DeviceDisplay {

        ConnectableDevice device;
        Collection<DeviceService> services;
        public String title;
        public int icon;
        public String id = "";
        public String modelName = "";
        public int position;

        public DeviceDisplay(ConnectableDevice device) {
            this.device = device;

            title = device.getFriendlyName();
            icon = 0;
            id = device.getId();
            modelName = device.getModelName();
            services = device.getServices();
        }

        /**
         * Devices built from a name and id have no ConnectableDevice, and modelName stays "".
         * equals then compares them by title and id.
         */
        public DeviceDisplay(String name, String id) {
            this.title = name;
            this.icon = 9;
            this.id = id;
        }

        public String getDetailsMessage() {

            StringBuilder builder = new StringBuilder();

            if (this.device == null) {
                builder.append(this.title + " - " + modelName + "\n\nID: " + this.id);
            } else {
                builder.append(this.title + " - " + modelName + "\n\nID: " + this.id);
            }

            return builder.toString();
        }

        /**
         * Without a device, the comparison casts o with no type or null check. With a device,
         * equality follows ConnectableDevice.equals. hashCode is not overridden, so hash-based
         * collections will not match equal displays.
         */
        @Override
        public boolean equals(Object o) {
            if (this.device == null) {

                DeviceDisplay d2 = (DeviceDisplay) o;

                return (d2.title.equals(this.title) && d2.id.equals(this.id));

            } else {

                if (this == o)
                    return true;

                if (o == null || getClass() != o.getClass())
                    return false;

                DeviceDisplay d2 = (DeviceDisplay) o;

                return (this.device.equals(d2.device));

            }
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public int getPosition() {
            return this.position;
        }
    }

    /**
     * doInBackground returns a media URL, "true" when nothing was found, or "err" on any
     * exception. onPostExecute only acts on results that start with "http".
     */
    public class doGSVRequest extends AsyncTask<String, Void, String> {

        public doGSVRequest() {
        }

        @Override
        protected String doInBackground(String... strings) {

            String mstrUrlToSaveVideoQ = "";

            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("form", "Download"));
            params.add(new BasicNameValuePair("url", strings[0]));

            String allCookies = "";
            try {
                // cookies may be null or unset; the resulting exception is caught here and leaves
                // allCookies empty.
                for (Cookie cookie : cookies) {
                    allCookies += cookie.getName() + "=" + cookie.getValue() + "; ";
                }
                allCookies = allCookies.trim();
            } catch (Exception ce) {
                ce.printStackTrace();
                if (isDebug) Log.i(TAG, "GSVT, CE");
            }

            if (isDebug) Log.i(TAG, "in GSV TASK");

            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://savevideo.me/get/");

                if (isDebug) Log.i(TAG, "Cookie length: " + allCookies.length());
                httppost.addHeader("Accept", "text/html,application/xhtml+xm\u2026plication/xml;q=0.9,*/*;q=0.8");
                httppost.addHeader("Accept-Language", "en-US,en;q=0.5");
                httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
                httppost.addHeader("Cookie", allCookies);
                httppost.addHeader("Host", "savevideo.me");
                httppost.addHeader("Referer", "https://savevideo.me/");
                httppost.addHeader("Upgrade-Insecure-Requests", "1");
                httppost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:61.0) Gecko/20100101 Firefox/61.0");

                httppost.setEntity(new UrlEncodedFormEntity(params));
                // Execute HTTP Post Request

                HttpResponse response = httpclient.execute(httppost);
                mstrUrlToSaveVideoQ = EntityUtils.toString(response.getEntity());

                // This is indexOf > 0, not >= 0, so ".mp4" at position 0 is ignored. Each href="
                // chunk is cut at its next quote.
                if (mstrUrlToSaveVideoQ.indexOf(".mp4") > 0) {
                    String[] dots = mstrUrlToSaveVideoQ.split("href=");
                    for (String chunk : dots) {
                        if (chunk.startsWith("\"")) {
                            String t = chunk.substring(1);
                            // A second leading quote is dropped as well. For example, chunk
                            // "\"\"a.mp4\"x" gives t = "a.mp4\"x", tp = 5, and the result is
                            // "a.mp4".
                            if (t.startsWith("\"")) t = t.substring(1);

                            int tp = t.indexOf("\"");

                            // A video already found from an .m3u8 page is allowed to be replaced
                            // by the first direct link here.
                            if (wvVideoFound && curWVURL.contains(".m3u8")) {
                                wvVideoFound = false;
                            }

                            // wvVideoFound acts as a one-shot latch: only the first usable link is
                            // returned until something clears it.
                            if (tp > 0 && wvVideoFound == false) {
                                chunk = t.substring(0, tp);

                                wvVideoFound = true;

                                return chunk;
                            }
                        }
                    }
                }

                // FOR DAILYMOTION
                if (mstrUrlToSaveVideoQ.indexOf("/embed/") >= 0) {
                    String[] dots = mstrUrlToSaveVideoQ.split("href=");
                    for (String chunk : dots) {
                        if (chunk.startsWith("\"")) {
                            String t = chunk.substring(1);
                            if (t.startsWith("\"")) t = t.substring(1);

                            int tp = t.indexOf("\"");

                            if (tp > 0) {
                                chunk = t.substring(0, tp);

                                if (chunk.contains("embed/")) {

                                    HttpClient dmClient = new DefaultHttpClient();
                                    // The embed page redirects back and forth, so circular
                                    // redirects are allowed on this client.
                                    dmClient.getParams().setParameter("http.protocol.allow-circular-redirects", true);
                                    HttpGet dmRequest = new HttpGet(chunk);
                                    dmRequest.addHeader("Accept", "text/html,application/xhtml+xm\u2026plication/xml;q=0.9,*/*;q=0.8");
                                    dmRequest.addHeader("Accept-Language", "en-US,en;q=0.5");
                                    dmRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
                                    dmRequest.addHeader("Host", "dailymotion.com");
                                    dmRequest.addHeader("Referer", "https://www.dailymotion.com/us");
                                    dmRequest.addHeader("Upgrade-Insecure-Requests", "1");
                                    dmRequest.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:61.0) Gecko/20100101 Firefox/61.0");

                                    HttpResponse dmResponse = dmClient.execute(dmRequest);
                                    String mstrUrlTodm = EntityUtils.toString(dmResponse.getEntity());

                                    // In each chunk after "url":" the first quote ends the URL.
                                    String[] dmDots = mstrUrlTodm.split("\"url\":\"");

                                    for (String ea : dmDots) {
                                        String et = ea;
                                        int fQ = et.indexOf("\"");
                                        if (fQ >= 0) {
                                            String dmURL = et.substring(0, fQ);
                                            if (dmURL.startsWith("http")) {

                                                boolean mfound = false;

                                                // A URL is accepted only if its chunk mentions one
                                                // of these heights or widths.
                                                if (ea.contains("\"1920\"") || ea.contains("\"1080\"") || ea.contains("\"720\"") || ea.contains("\"480\"")) {
                                                    mfound = true;
                                                }

                                                if (mfound && wvVideoFound == false) {
                                                    if (isDebug) Log.i(TAG, "YTFound: " + dmURL);
                                                    wvVideoFound = true;
                                                    return dmURL;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                return ("true");

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("HTTP", "Error in http connection " + e.toString());

                return "err";

            }
        }

        @Override
        protected void onPostExecute(String instanceUrl) {
            // This is cleared even when no link was found, so another check may start.
            isSVMChecking = false;

            if (instanceUrl.startsWith("http")) {
                curWVURL = instanceUrl;

                String txtURLText = "\u25ba   Tap here to play: %s   \u25ba";
                // Only the first 10 characters of the URL are shown, so a result shorter than 10
                // characters would throw here. The "...mp4" suffix is added regardless of the
                // actual type.
                txtURLText = txtURLText.replace("%s", curWVURL.substring(0, 10) + "...mp4");
                wvUrlText.setText(txtURLText);

                if (isDebug) Log.i(TAG, curWVURL);
            }
        }
    }
}
