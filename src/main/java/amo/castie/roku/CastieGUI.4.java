package amo.castie.roku;
import amo.smb.SambaServers;
import amo.utils.Base642;
import amo.utils.Utils;
import amo.utils.VideoWV;
import amo.utils.flipperCrypto;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManagerListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import org.apache.http.cookie.Cookie;

public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener,
        PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener {

    public static String   TAG = "CastieGUI";

    public static boolean isPaid = false;
    public static String  regionCode, regionLang;
    public TextView deviceselect;
    public static int versionCode;
    public static String versionName;

    public static int wvi;
    public static boolean isTorrentStream;
    private ArrayAdapter<DeviceDisplay> deviceDisplayAdapter;

    public static int dls;

    public static String searchE = "";

    public static String lastPathURI = "";

    public static String lastPlay = "";

    public static int timeJump = 30;

    public static boolean showPU = false;

    public static String curTitle;
    public static String curDesc;
    public static String curImageUrl;
    public static String curShareUrl;
    public static String infoPlayUrl = "";

    public WebView mScrape;
    public TextView wvUrlText;

    public ProgressBar wvPBar;
    public RelativeLayout wvRelLayout;

    public Toolbar tBar;

    public Context tContext;
    public FrameLayout fragLayout;
    public ListView listview;
    public RelativeLayout playbackLayout;

    protected AQuery aq;
    protected AQuery aq2;

    IabHelper iabHelper;
    List<Cookie> cookies;
    SharedPreferences prefs;
    public List<SambaServers> ss;

    public String castie_sessionId;
    public String castie_itemId;

    public String castie_id;
    private ImageView hidePopupButton;

    public DeviceAdapter adapter;
    public ArrayList<HashMap<String, String>> LIST;

    public Button play, pause, stop, rwdBtn, ffBtn;
    public ConnectableDevice mDevice;
    public SeekBar sb;
    public ImageView btnRepeat;
    public ImageView btnInfo;
    public TextView txtCur, txtMax;
    private ImageView shareButton;

    public int ucpause = 0;
    public int ucstop = 0;
    public int cDownloads = 0;
    private boolean flagged = false;
    private String subtitleLang = "";
    public boolean stAuto = true;
    private String timeDisplayMode = "dur";
    public String lastC = "";
    public String creds = "";
    public long wvBlocks = 0L;
    public long cMediaP = 0L;
    public String webHome = "";
    List<siteList> siteLists = new ArrayList<>();
    List<VideoWV> videoList = new ArrayList<>();
    public boolean disableADs = true;
    public boolean userRated = false;

    public String wvTitle = "";
    public String wvDesc = "";
    public String wvArtUrl ="";

    CapabilityFilter videoFilter = new CapabilityFilter("MediaPlayer.Play.Video", "MediaControl.Any", "VolumeControl.UpDown");

    public String curAWUrl = "";

    public String currentIP = "";
    public String curWVURL ="";

    public String curDevice = "";
    public String lastDID =  "";
    public String lastToast = "";
    TransparentPanel transparentPanel;

    public String wifiPIN = "";

    public long curDur = 0L;
    public long curDurM = 0L;
    public long curSeekM = 0L;

    public PowerManager pm;
    public boolean isTablet = false;

    public Boolean isPlaying = false;
    public Boolean isPaused = false;
    public Boolean autoRestart = Boolean.TRUE;
    public String clientWANIP = "";

    public int lastSMBPort = 0;
    public int lastLANPort = 0;

    public boolean ccSelected = false;
    public boolean repeatAll = false;
    private Animation animation;
    FAHelper faHelper;

    public boolean isPortrait = false;
    public boolean doStopNow = false;
    public boolean checkPlay = false;

    public boolean infoPlay = false;
    public boolean allowRoaming = false;
    public boolean setBuff = false;

    Handler handler  = new Handler();
    Handler handler2 = new Handler();

    private int counter = 0;

    public boolean isDebug = false;

    public boolean seekTrack = false;

    GestureDetector gestureDetector = new GestureDetector(gestureListener);

    Animation popupHideAnim;
    private ImageView infoImage;
    private TextView infoTitle;
    private TextView descLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // If inflating the layout fails with a message about WebView, the user is sent to the
        // WebView store page and the activity finishes. Any other inflate failure is swallowed and
        // setup carries on.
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
                    finish();
                }
            }
        }
        // When that WebView failure calls finish(), setup still runs below, because finish only
        // ends the activity after onCreate returns.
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
        if (android.os.Build.VERSION.SDK_INT >= 24){
            // For Android versions 24+.
            regionCode = getResources().getConfiguration().getLocales().get(0).getCountry();
            regionLang = Resources.getSystem().getConfiguration().getLocales().get(0).getISO3Language();
        }else{
            regionCode = getResources().getConfiguration().locale.getCountry();
            regionLang = Resources.getSystem().getConfiguration().locale.getISO3Language();
        }
        // Items are never added to deviceDisplayAdapter in this file, so the long-click getItem
        // below throws and returns false unless the list is filled elsewhere.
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

        ((TextView) findViewById(R.id.txtMax)).setOnClickListener(new View.OnClickListener() {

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
                    if (isDebug)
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
                doStopNow = true;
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
}
