/*
 * Shows an Android media notification for content cast to a Connect SDK device, and turns its
 * rewind, play/pause and forward buttons into MediaControl commands. createNotification looks the
 * device up by id through DiscoveryManager and posts the notification through build, which picks a
 * random id and stores it in lastUID. It then starts an AQuery artwork download and, four seconds
 * later, subscribes psl to the device's play state. Button taps go as broadcasts to
 * CastieIntentReceiver; updateNotification takes such an action and either seeks via a position
 * query or toggles play and pause according to lastPS. Play-state reports, command results and
 * artwork all come back through changeNotification, which edits the saved builder and reposts it
 * under lastUID. Most state is static and shared, and cancelAllNow sets cancelledAll so that later
 * reposts are dropped until the next createNotification.
 */
package amo.castie.roku;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.amazon.whisperlink.devicepicker.android.Util;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class CastieNotificationService extends Service {

    public static String TAG = "CastieNS";

    private static final long SKIP_SHORT_MS = TimeUnit.SECONDS.toMillis(10);
    private static final long SKIP_LONG_MS = TimeUnit.SECONDS.toMillis(30);
    public static final String ACTION_PLAY_PREV = "castie.media.action.playprev";
    public static final String ACTION_PLAY_NEXT = "castie.media.action.playnext";
    public static final String ACTION_REWIND = "castie.media.action.rewind";
    public static final String ACTION_FORWARD = "castie.media.action.forward";
    public static final String ACTION_STOP = "castie.media.action.stop";

    public static final String ACTION_VISIBILITY = "castie.media.notificationvisibility";

    public static final String NOTIFICATION_VISIBILITY = "visible";

    protected static final int NOTIFICATION_ID = 1;
    public static final String ACTION_TOGGLE_PLAYBACK = "castie.media.action.toggleplayback";
    public static final String ACTION_BITMAP = "castie.media.bitmap";
    public static final String EXTRA_FORWARD_STEP_MS = "ccl_extra_forward_step_ms";

    public static NotificationManager mNotificationManager;
    /**
     * Set by cancelAllNow and cleared by createNotification. While it is true, changeNotification
     * still edits the builder but does not post it.
     */
    public static boolean cancelledAll = false;
    /**
     * MediaControl of the device last handled by updateNotification; posL issues its seeks through
     * it.
     */
    public static MediaControl mc = null;
    /**
     * Builder of the posted notification, kept so changeNotification can swap the toggle icon or
     * large icon and post it again.
     */
    public static NotificationCompat.Builder mBuilder = null;
    public static ConnectableDevice mDevice = null;
    public static MediaInfo lastMI = null;
    protected Notification mNotification;
    public Handler mHandler;
    /**
     * 1 means forward and 0 means rewind. Any other value, including the initial 3, makes posL
     * ignore the position it receives. updateNotification sets it just before asking for the
     * position.
     */
    public static int seekDirection = 3;
    public static String friendlyName = "";
    public static DiscoveryManager mDiscoveryManager = null;
    protected static AQuery aq;
    public static Map<String,ConnectableDevice> cDevices = null;
    public static CastieNotificationService serviceInstance=null;
    /**
     * Id of the notification posted by build, in the range 0 to 59999. changeNotification skips
     * uid 0, and onDestroy only removes a non-zero id.
     */
    public static int  lastUID=0;
    public static int  curUID=0;
    /**
     * Notification-side state code: 2 shows the pause icon (playing), 3 shows the play icon
     * (paused), 4 means buffering and 0 means no known state. This numbering differs from the
     * PlayStateStatus order listed in psl.
     */
    public static int  lastPS=0;
    public static long lastDur=0;
    public static long lastPos=0;
    public static String lastDID = "";
    /**
     * Subscription made by registerPSL. Removing psl from it stops play-state callbacks before a
     * new cycle starts or notifications are cleared.
     */
    public static ServiceSubscription<MediaControl.PlayStateListener> ssPSL=null;
    /**
     * Device id psl was last subscribed for; updateNotification subscribes again only when the
     * incoming device id differs.
     */
    public static String lastPSL_DID = "";


    /**
     * Starts at -1 so the first status passed to onRemoteMediaPlayerStatusUpdated is never treated
     * as a repeat.
     */
    private int lastPlayerStatus = -1;
    private boolean remoteMediaPlaying;
    private boolean notificationVisible;
    /**
     * Set by psl from play-state reports; checkRemove stops playback only when one of them is
     * true.
     */
    private boolean playing = false;
    private boolean paused = false;
    /**
     * Seconds per rewind or forward step. It is reloaded from the "timeJump" preference on every
     * updateNotification.
     */
    public int timeJump = 30;

    private Bitmap artworkBitmap;

    /**
     * Returns the instance saved in onCreate, or null before the service has been created.
     */
    public static CastieNotificationService getInstance() {
        return serviceInstance;
    }

    /**
     * Maps each play-state report onto the playing and paused flags and a lastPS code, and reposts
     * the notification only when that code changes.
     */
    public MediaControl.PlayStateListener psl = new MediaControl.PlayStateListener() {

        // 0 Unknown
        // 1 Idle
        // 2 Buffering
        // 3 Playing
        // 4 Paused
        // 5 Finished

        @Override
        public void onSuccess(MediaControl.PlayStateStatus playStateStatus) {
            // the subscription has been successful, and play state will be passed in using this block
            Log.i(TAG, "PSLNS: "+ playStateStatus.toString());

            // If the status text contains a colon, only the trimmed text after the first colon is
            // matched; for example, "State: Paused" becomes "Paused".
            String ps = playStateStatus.toString();
            int eLoc = ps.indexOf(":");
            if (eLoc >= 0) {
                ps = ps.substring(eLoc + 1).trim();
            }

            int iState = -1;
            // playState stays 0 for Unknown, Idle, Finished and any unrecognised text. Those cases
            // set lastPS to 0, and changeNotification keeps the current icon for 0.
            int playState = 0;

            switch (ps) {

                case "Unknown": {
                    iState = 0;
                    break;
                }
                case "Idle": {
                    iState = 1;
                    break;
                }
                case "Buffering": {
                    iState = 2;
                    break;
                }
                case "Playing": {
                    iState = 3;
                    break;
                }
                case "Paused": {
                    iState = 4;
                    break;
                }
                case "Finished": {
                    iState = 5;
                    break;
                }

                default: {
                    iState = -1;
                }
            }

            // Translates to the notification codes: Buffering becomes 4, Playing becomes 2 and
            // Paused becomes 3. Buffering sets playing but leaves paused as it was.
            switch (iState) {
                case 0:
                case 1:{
                    playing = false;
                    paused = false;
                    break;
                }
                case 2:{
                    playing = true;
                    playState = 4;
                    break;
                }
                case 3:{
                    paused = false;
                    playing = true;
                    playState = 2;
                    break;
                }
                case 4:{
                    paused = true;
                    playing = false;
                    playState = 3;
                    break;
                }
                case 5:{
                    paused = false;
                    playing = false;
                    break;
                }
            }


            // Example: a Paused report after Playing changes lastPS from 2 to 3, so the play icon
            // is swapped in. A second Paused report changes nothing and posts nothing.
            if (playState != lastPS) {
                lastPS = playState;
                changeNotification(ACTION_TOGGLE_PLAYBACK, lastUID);
            }

        }


        @Override
        public void onError(ServiceCommandError error) {
            // if some error has occured while using this subscription, this block will be called

            if (Constants.isDebug) {
                Log.i(TAG, "PLSErr: " + error.getMessage());

            }
        }
    };

    /**
     * Only logs the duration; no state in this class reads it.
     */
    public MediaControl.DurationListener durL = new MediaControl.DurationListener() {
        @Override
        public void onSuccess(Long aLong) {
            if (Constants.isDebug) {
                Log.i(TAG, "Dur: " + aLong.toString());
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
            if (Constants.isDebug) {
                Log.i(TAG, "DurErr: " + error.getMessage());
            }
        }
    };

    /**
     * Second half of the seek begun in updateNotification: the current position arrives here, and
     * the seek target is computed relative to it.
     */
    public MediaControl.PositionListener posL = new MediaControl.PositionListener() {
        @Override
        public void onSuccess(Long aLong) {
            if (Constants.isDebug) {
                Log.i(TAG, "Pos: " + aLong.toString());
            }

            if (aLong != null) {

                try {
                    // Example: at position 95000 ms with timeJump 30, forward is 125000 and
                    // backward is 65000. Rewinding from under 30 seconds gives a negative target.
                    long forw = aLong + timeJump * 1000;
                    long bwrd = aLong - timeJump * 1000;

                    // 1 = forward, 0 = rewind
                    if (seekDirection == 1) {
                        mc.seek(forw, seekL);
                    } else if (seekDirection == 0)
                        mc.seek(bwrd, seekL);

                }
                catch (Exception e){
                    if (Constants.isDebug) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
            if (Constants.isDebug) {
                Log.i(TAG, "PosErr: " + error.getMessage());
            }
        }
    };

    /**
     * On success, records code 2 (playing) so that changeNotification shows the pause icon.
     */
    public ResponseListener playL = new ResponseListener() {
        @Override
        public void onSuccess(Object object) {
            Log.i(TAG, "Play");
            lastPS = 2;
            changeNotification(ACTION_TOGGLE_PLAYBACK, lastUID);
        }

        @Override
        public void onError(ServiceCommandError error) {
            if (Constants.isDebug) {
                Log.i(TAG, "PlayErr: " + error.getMessage());
            }
        }
    };

    /**
     * On success, records code 3 (paused) so that changeNotification shows the play icon.
     */
    public ResponseListener pauseL = new ResponseListener() {
        @Override
        public void onSuccess(Object object) {
            Log.i(TAG, "Pause");
            lastPS = 3;
            changeNotification(ACTION_TOGGLE_PLAYBACK, lastUID);
        }

        @Override
        public void onError(ServiceCommandError error) {
            if (Constants.isDebug) {
                Log.i(TAG, "PauseErr: " + error.getMessage());
            }
        }
    };

    public ResponseListener ffwdL = new ResponseListener() {
        @Override
        public void onSuccess(Object object) {

        }

        @Override
        public void onError(ServiceCommandError error) {

        }
    };

    public ResponseListener rwdL = new ResponseListener() {
        @Override
        public void onSuccess(Object object) {

        }

        @Override
        public void onError(ServiceCommandError error) {

        }
    };

    public ResponseListener stopL = new ResponseListener() {
        @Override
        public void onSuccess(Object object) {

        }

        @Override
        public void onError(ServiceCommandError error) {

        }
    };

    /**
     * Passed with each seek from posL; both outcomes are discarded, so a failed seek leaves the
     * notification unchanged.
     */
    public ResponseListener seekL = new ResponseListener() {
        @Override
        public void onSuccess(Object object) {

        }

        @Override
        public void onError(ServiceCommandError error) {

        }
    };


    /**
     * Subscribes psl to the device's play state through Util.runOnUIThread and records the device
     * in mDevice. Any exception is printed and leaves ssPSL and mDevice unchanged.
     */
    protected void registerPSL(final ConnectableDevice device) {
        Util.runOnUIThread(new Runnable() {
            @Override
            public void run() {

                if (Constants.isDebug) {
                    Log.i(TAG, "Calling PSL_NS");
                }

                try {
                    ssPSL = device.getCapability(MediaControl.class).getMediaControl().subscribePlayState(psl);

                    CastieNotificationService.mDevice = device;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Drops psl from the current subscription, then subscribes again for the same mDevice.
     */
    protected void reRegisterPSL() {
        Util.runOnUIThread(new Runnable() {
            @Override
            public void run() {

                if (mDevice != null) {
                    if (ssPSL!=null) {
                        try {
                            ssPSL.removeListener(psl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (mDevice != null) {
                    registerPSL(mDevice);
                }

            }
        });
    }

    /**
     * Posted two seconds after removeAllNotifications, so the clear-out happens after a delay
     * rather than at once.
     */
    public Runnable cnRunnable = new Runnable() {
        @Override
        public void run() {
            cancelAllNow();
        }
    };

    /**
     * Posted four seconds after createNotification; it subscribes for whichever device mDevice
     * holds when it runs.
     */
    public Runnable cnPlaystate = new Runnable() {
        @Override
        public void run() {
            if (mDevice!=null){
                registerPSL(mDevice);
            }
        }
    };

    /**
     * Refreshes DiscoveryManager with errors caught, then delegates to the string overload using
     * the fields of MI.
     */
    protected void createNotification(MediaInfo MI) {
        try {
            mDiscoveryManager = DiscoveryManager.getInstance();
        }catch(Exception e){
            e.printStackTrace();
        }
        createNotification(MI.getTitle(),MI.getDescription(),MI.getArtUrl(),MI.getDeviceID());

    }

    /**
     * Begins a new notification cycle by cancelling all current notifications and unsubscribing
     * psl. If the device id is found, it also rebuilds lastMI, posts through build, starts the
     * artwork fetch and schedules the subscription. If the id is not found, only the clearing and
     * the reset of cancelledAll take effect.
     */
    protected void createNotification(String Title, String Desc, String artUrl, String lastDevice) {
        artworkBitmap = null;

        mDiscoveryManager = DiscoveryManager.getInstance();
        Log.i(TAG, "Creating Notification for: " + Title);


        // build always places the pause icon on the middle button, so the state code starts as
        // playing.
        lastPS = 2;
        if (mNotificationManager != null) {
            mNotificationManager.cancelAll();
        }

        if (mDevice != null) {
            if (ssPSL!=null) {
                try {
                    ssPSL.removeListener(psl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        // Lets changeNotification post again after an earlier cancelAllNow.
        cancelledAll = false;
        ConnectableDevice d = findDevice(lastDevice);
        if (d!=null) {

            mDevice = d;
            lastDID = lastDevice;

            friendlyName = getResources().getString(R.string.title_section1) + " " + d.getFriendlyName();
            Bitmap ic = null;
            try{
                ic = BitmapFactory.decodeResource(this.getResources(), R.drawable.playback);
            }
            catch(Exception ex){

            }


            // build reads only the title and description of lastMI.
            MediaInfo.Builder MIBuilder = new MediaInfo.Builder("testurl", "");

            if (Desc != null) {
                MIBuilder = MIBuilder.setDescription(Desc);
            }

            if (Title != null)
                MIBuilder = MIBuilder.setTitle(Title);
            else
                MIBuilder = MIBuilder.setTitle("Unknown");


            if (artUrl != null && !artUrl.equals("")) {
                MIBuilder.setArtUrl(artUrl);
                // The download finishes later in setBitmap, which reposts under lastUID with the
                // image as the large icon.
                workBitmap(artUrl);
            }

            MIBuilder = MIBuilder.setDeviceID(lastDevice);

            lastMI = MIBuilder.build();


            // ic is the bundled playback drawable, or null if decoding failed, and is shown until
            // the artwork arrives.
            build(lastMI, ic, true, lastDevice);


            // Delayed Register
            mHandler.postDelayed(cnPlaystate, 4000);

            lastPSL_DID = lastDevice;
        }
    }


    /**
     * Searches DiscoveryManager's device map linearly for a device whose getId equals the given
     * id, and stores the map in cDevices. It returns null when nothing matches, when the map is
     * empty, or when any exception occurs, for example when mDiscoveryManager is null.
     */
    protected ConnectableDevice findDevice(String lastDevice) {
        // Get all devices
        try {
            cDevices = mDiscoveryManager.getAllDevices();

            if (cDevices.size() > 0) {
                for (Map.Entry<String, ConnectableDevice> entry : cDevices.entrySet() ) {
                    ConnectableDevice cd = entry.getValue();

                    if (cd.getId().equals(lastDevice)) {
                        return cd;

                    }
                }

            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Handles one notification button action. It reloads timeJump, records lastDID, lastUID and
     * lastMI, finds the device, subscribes if the device changed, and then dispatches the action.
     * artUrl must not be null, because it is compared outside any try block. If the device is not
     * found, only the bookkeeping happens.
     */
    protected void updateNotification(String Title, String Desc, String artUrl, String lastDevice, int curUID, String action) {
        try {
            mDiscoveryManager = DiscoveryManager.getInstance();
        }catch(Exception e){
            e.printStackTrace();
        }

        // Without discovery no device can be looked up, so nothing further is done.
        if (mDiscoveryManager==null)
            return;

        // Update Time jump

        String ts = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("timeJump","30");
        try{
            // Example: the preference "10" gives ten-second jumps, while "abc" or an empty value
            // falls back to 30.
            timeJump = Integer.parseInt(ts);
        }
        catch(Exception e){
            timeJump = 30;
        }


        Log.i(TAG, "Receiver accessing CNS");

        lastDID = lastDevice;
        lastUID = curUID;
        MediaInfo.Builder MIBuilder = new MediaInfo.Builder("testurl", "");

        MIBuilder = MIBuilder.setDescription(Desc);
        MIBuilder = MIBuilder.setTitle(Title);
        if (!artUrl.equals("")) {
            MIBuilder.setArtUrl(artUrl);
        }

        MIBuilder.setDeviceID(lastDevice);

        lastMI = MIBuilder.build();

        // Get all devices
        ConnectableDevice d = findDevice(lastDevice);

        if (d != null) {

            if (!lastPSL_DID.equals(lastDevice)){
                registerPSL(d);
                lastPSL_DID = lastDevice;
            }

            try {

                mc = d.getCapability(MediaControl.class).getMediaControl();
                Log.i(TAG, "Update: " + lastPS + " -" + action);

                // Rewind and forward do not seek directly. They set seekDirection and request the
                // position, and posL then completes the seek.
                switch (action) {
                    case ACTION_REWIND: {
                        seekDirection = 0;
                        mc.getPosition(posL);
                        break;
                    }
                    case ACTION_FORWARD: {
                        seekDirection = 1;
                        mc.getPosition(posL);
                        break;
                    }
                    case ACTION_TOGGLE_PLAYBACK: {
                        // Chooses by lastPS. 0 means no known state, so it subscribes again. 2
                        // (playing) or 4 (buffering) pauses and shows the play icon at once. 3
                        // (paused) requests play, and the pause icon appears only when playL
                        // reports success, because lastPS is still 3 when the first repost
                        // happens. 1 does nothing.
                        switch (lastPS) {
                            case 0:{
                                registerPSL(d);
                                break;
                            }
                            case 1: {

                                break;
                            }
                            case 2:
                            case 4: {

                                lastPS = 3;
                                mc.pause(pauseL);

                                changeNotification(ACTION_TOGGLE_PLAYBACK, lastUID);

                                break;
                            }
                            case 3: {
                                mc.play(playL);

                                changeNotification(ACTION_TOGGLE_PLAYBACK, lastUID);

                                break;
                            }

                        }
                        break;
                    }

                    case ACTION_PLAY_NEXT: {

                        break;
                    }
                    case ACTION_PLAY_PREV: {

                        break;
                    }
                    case ACTION_STOP: {

                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Edits the saved builder and reposts it under uid, and does nothing when no builder exists or
     * uid is 0. Index 1 is the toggle button added by build. The new action reuses the old
     * actionIntent, so taps still carry the same extras. For a toggle, lastPS 2 gives the pause
     * icon, 3 gives the play icon, and any other code keeps the icon but still reposts.
     */
    protected void changeNotification( String a, int uid){

        try {
            Log.i(TAG, "CN: " + uid);
            if (mBuilder!=null && uid!=0) {
                if (a.equals(ACTION_TOGGLE_PLAYBACK)) {
                    if (lastPS == 2) {
                        Log.i(TAG, "Updating icon pause");
                        mBuilder.mActions.set(1, new NotificationCompat.Action(R.drawable.pause, "", mBuilder.mActions.get(1).actionIntent));
                    } else if (lastPS == 3) {
                        Log.i(TAG, "Updating icon play");
                        mBuilder.mActions.set(1, new NotificationCompat.Action(R.drawable.play, "", mBuilder.mActions.get(1).actionIntent));
                    } else if(lastPS==0) {
                        Log.i(TAG, "Updating icon finished");
                    }
                }
                else if (a.equals(ACTION_BITMAP)) {
                    if (artworkBitmap != null) {
                        Log.i(TAG, "Updating bitmap");
                        mBuilder.setLargeIcon(artworkBitmap);
                    } else {
                        Log.i(TAG, "tmpBMP null");
                    }
                }

                // After cancelAllNow, updates are built but not posted, so late callbacks cannot
                // bring back a dismissed notification.
                if (cancelledAll==false) {
                    mNotificationManager.notify(uid, mBuilder.build());
                }else {
                    Log.i(TAG, "Ignoring, was canceled.");
                }
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * AQuery calls setBitmap on this object by name when the download finishes, so that method's
     * name and parameters must stay as they are.
     */
    public void workBitmap(String artUrl){

        aq.ajax(artUrl, Bitmap.class, -1, this, "setBitmap");
    }

    /**
     * A failed download gives a null bitmap and is ignored; status is not read.
     */
    public void setBitmap(String url, Bitmap bmp, AjaxStatus status)
    {
        if (bmp!=null) {
            artworkBitmap = bmp;
            changeNotification(ACTION_BITMAP, lastUID);
        }
    }

    public static Bitmap grabArtworkLazy(String artUrl)
    {
        return null;
    }

    protected void grabArtwork(String artUrl) {

        aq.ajax(artUrl, Bitmap.class, new AjaxCallback<Bitmap>(){
        });
    }

    public CastieNotificationService() {

    }

    /**
     * aq and mHandler are created here and must exist before createNotification, workBitmap or
     * removeAllNotifications use them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreated");
        serviceInstance=this;

        aq = new AQuery(this);
        mHandler = new Handler();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Every start, whatever its action, ends in removeAllNotifications, which clears everything
     * two seconds later. ACTION_VISIBILITY only records its extra. START_STICKY asks the system to
     * restart the service after it is killed.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");

        if (intent != null) {
            final String action = intent.getAction();
            Log.i(TAG, "Intent: " + action);

            if (ACTION_VISIBILITY.equals(action)) {
                notificationVisible = intent.getBooleanExtra(NOTIFICATION_VISIBILITY, false);

                Log.i(TAG, "onStartCommand(): Action: ACTION_VISIBILITY " + notificationVisible);
            }

        }

        removeAllNotifications();

        return START_STICKY;
    }

    protected void setUpNotification(MediaInfo mi) {
        if (mi==null)
            return;

        createNotification(mi.getTitle(), mi.getDescription(), mi.getArtUrl(), mi.getDeviceID());

    }

    /**
     * Builds a broadcast to CastieIntentReceiver carrying nid, title, desc and did. The request
     * code is always 0 and extras do not make PendingIntents distinct, so the differing actions
     * are what give each button its own intent. FLAG_UPDATE_CURRENT overwrites the extras with the
     * latest values.
     */
    protected PendingIntent getPendingIntent(String action, String t, String d, int uid, String deviceID, int flags) {
        Intent intent = new Intent(getApplicationContext(), CastieIntentReceiver.class);
        intent.setAction(action);
        intent.putExtra("nid", uid);
        intent.putExtra("title", t);
        intent.putExtra("desc", d);
        intent.putExtra("did", deviceID);
        return PendingIntent.getBroadcast(getApplicationContext(), 0, intent, flags);
    }


    protected void removeNotification(int nid) {
        try {

            NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(nid);

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Unsubscribes psl and schedules cnRunnable for two seconds later. A missing handler before
     * onCreate is silently ignored.
     */
    protected void removeAllNotifications() {

        try {
            if (ssPSL!=null) {
                ssPSL.removeListener(psl);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mHandler.postDelayed(cnRunnable, 2000);
        }
        catch(Exception e){

        }


    }

    /**
     * Static so it can run without an instance; it uses CastieLoader.tContext for the system
     * service. cancelledAll is set first, so later reposts stay blocked even if cancelAll throws.
     */
    public static void cancelAllNow(){
        try {
            cancelledAll = true;
            if (Constants.isDebug) {
                Log.i(TAG, "Canceling notifications");
            }
            ((NotificationManager) CastieLoader.tContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
        catch (Exception e){
            if (e.getMessage()!=null){
                Log.i(TAG, e.getMessage());
            }

            e.printStackTrace();
        }
    }

    /**
     * Records whether status 2 (playing) or status 0, 1, 3 or 4 (not playing) was received. A
     * repeated status is skipped, and other values only update lastPlayerStatus.
     */
    protected void onRemoteMediaPlayerStatusUpdated(int status) {
        if (lastPlayerStatus == status) {
            return;
        }

        lastPlayerStatus = status;

        Log.i(TAG, "onRemoteMediaPlayerStatusUpdated() reached with status: " + status);

        switch (status) {
            case 2:
                try {
                    remoteMediaPlaying = true;
                }
                catch (Exception e) {
                    Log.i(TAG, "Failed to update the playback status due to network issues");
                }
                break;
            case 0:
            case 1:
            case 3:
            case 4:
                try {

                    remoteMediaPlaying = false;
                }
                catch (Exception e) {
                    Log.i(TAG, "Failed to update the playback status due to network issues");
                }
                break;
            default:
                break;
        }
    }

    /**
     * When the app's task is removed, checkRemove may stop playback on the device.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
        Log.i(TAG, "onTaskRemoved()");
        checkRemove();
    }

    /**
     * Removes only the notification with the latest id.
     */
    @Override
    public void onDestroy() {
        if (lastUID!=0) {
            removeNotification(lastUID);
        }
    }


    /**
     * Acts only when the "amoPaid" preference is absent or equals "Invalid", a last device id is
     * known and found, and psl has marked the media as playing or paused. It then shows the
     * welcome image and stops playback with no listener. All exceptions are swallowed.
     */
    public void checkRemove(){
        try {
            if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("amoPaid", "Invalid").equals("Invalid")) {

                if (!lastDID.equals("")) {

                    ConnectableDevice d = findDevice(lastDID);
                    if (d != null) {
                        if (paused || playing) {
                            MediaControl mc = d.getCapability(MediaControl.class).getMediaControl();
                            if (mc != null) {

                                showWelcomeScreen(d);
                                mc.stop(null);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){

        }
        Log.i(TAG,"checkRemove()");
    }

    /**
     * Sends a fixed JPEG image to the device's MediaPlayer with no listener; failures are ignored.
     */
    public void showWelcomeScreen(ConnectableDevice device){
        try{
            MediaPlayer mediaPlayer = device.getMediaPlayer();

            MediaInfo mediaInfo = new MediaInfo.Builder("http://tvapp.example/app/welcome.jpg", "image/jpg").build();

            mediaPlayer.displayImage(mediaInfo, null);

        }
        catch(Exception e){

        }

    }

    /**
     * Creates and posts the notification. It picks a random id stored as lastUID, builds pending
     * intents for tap, rewind, toggle, forward and dismiss, and saves the media-style builder in
     * mBuilder for changeNotification. It returns silently when the MediaInfo is null.
     */
    protected void build(MediaInfo mMediaInfo, Bitmap mImage, boolean mAction, String lastDevice ) {
        if (mMediaInfo == null) {
            return;
        }

        try {
            String mMediaTitle = mMediaInfo.getTitle();
            // An empty title is shown as "Unknown".
            if (mMediaTitle.equals(""))
                mMediaTitle = "Unknown";
            String mMediaDesc = mMediaInfo.getDescription();

            Context mContext = getApplicationContext();


            if (mNotificationManager == null) {
                mNotificationManager =
                        (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            }

            // Random id for this notification
            Random rand = new Random();

            // Example: if n is 4217, lastUID becomes 4217 and every button intent carries nid
            // 4217. A fresh id is drawn for each post, so the previous notification is cleared by
            // createNotification beforehand.
            int n = rand.nextInt(60000);
            lastUID = n;
            // Tapping the notification opens the player screen.
            PendingIntent pResume = PendingIntent.getActivity(mContext, 0, new Intent(mContext, CastieGUI.class), PendingIntent.FLAG_UPDATE_CURRENT);

            PendingIntent piRewind = getPendingIntent(ACTION_REWIND,mMediaTitle,mMediaDesc,n,lastDevice,PendingIntent.FLAG_UPDATE_CURRENT);

            PendingIntent piTP = getPendingIntent(ACTION_TOGGLE_PLAYBACK,mMediaTitle,mMediaDesc,n,lastDevice,PendingIntent.FLAG_UPDATE_CURRENT);

            PendingIntent piFwd = getPendingIntent(ACTION_FORWARD,mMediaTitle,mMediaDesc,n,lastDevice,PendingIntent.FLAG_UPDATE_CURRENT);

            // The cancel button sends ACTION_VISIBILITY to CastieIntentReceiver. This
            // PendingIntent is recreated rather than updated each time.
            PendingIntent piCancel = getPendingIntent(ACTION_VISIBILITY,mMediaTitle,mMediaDesc,n,lastDevice,  PendingIntent.FLAG_CANCEL_CURRENT);

            int iconColor = ContextCompat.getColor(this, R.color.holocyan2);
            // The action order fixes index 1 as the toggle button, which changeNotification
            // replaces and the compact view shows.
            mBuilder = new NotificationCompat.Builder(this, Constants.CHANNEL_ID)
                    .setSmallIcon(R.drawable.castie_device_48_w)
                    .setColor(iconColor)
                    .setContentTitle(mMediaTitle)
                    .setContentText(friendlyName)
                    .setContentIntent(pResume)
                    .setLargeIcon(mImage)
                    .addAction(  R.drawable.rewind, "", piRewind)
                    .addAction(  R.drawable.pause, "", piTP)
                    .addAction(  R.drawable.fast_forward, "", piFwd)
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(1 /* #1: pause button */)
                            .setShowCancelButton(true)
                            .setCancelButtonIntent(piCancel)
                    )
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setShowWhen(false)
                    .setOnlyAlertOnce(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            mNotificationManager.notify(n, mBuilder.build());

            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
