/*
 * Keeps a single local HTTP proxy (LocalProxy) running inside a sticky Android service and passes
 * playback reports, given as strings, to Connect SDK listeners. All state is static, so callers
 * share it without holding a reference to the service. onStartCommand or startServer builds the
 * proxy on a background thread. A failed build posts a retry 30 s later on the shared handler, and
 * setRunning or restartIfNeeded queue a restart when a stream ends or no proxy is up. The send
 * methods parse seconds or state words and post the results to whichever listeners are registered;
 * dumpListenersAndXML clears most of them.
 */
package amo.castie.http;

import amo.castie.torrents.Torrent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.Util;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LocalProxyService extends Service {

    public final static String TAG = "CastieLPS";
    /**
     * Set in onCreate and null until then; the worker threads write static fields through it.
     */
    private static LocalProxyService instance;
    /**
     * True while a stream is being served. While it is true, startServer and reStart leave the
     * proxy alone, and its change from true to false in setRunning queues a restart.
     */
    private static boolean running;
    private static boolean castie;
    /**
     * Set true by a worker thread once a LocalProxy has been constructed. Set false by stopServer,
     * onDestroy, reStart and failed starts.
     */
    private static boolean serverRunning;
    /**
     * True from onStartCommand until its worker thread ends; while it is true, setRunning queues
     * no restart.
     */
    private static boolean startPending;
    /**
     * False, so only the log calls outside an if(debug) guard print anything.
     */
    private static Boolean debug = false;
    /**
     * Bound to the Looper of the thread that loads the class. Every 30 s timer goes here, and
     * removeCallbacksAndMessages(null) cancels all of them at once.
     */
    private static Handler handler = new Handler();
    private static Torrent torrent;
    /**
     * An empty string means no media XML is stored.
     */
    private static String mediaXML = "";
    /**
     * Written only by the worker threads started in startServer and onStartCommand.
     */
    private static LocalProxy proxy;
    private static Thread serverThread;
    //Listeners
    private static MediaPlayer.MediaInfoListener mediaInfoListener;
    /**
     * The only listener kind that can hold several entries; sendPlayState posts to each one in
     * turn.
     */
    private static List<MediaControl.PlayStateListener> playStateListeners = new ArrayList<>();
    private static MediaControl.PositionListener positionListener;
    private static MediaControl.DurationListener durationListener;
    private static ResponseListener seekListener;
    private static ResponseListener playListener;
    private static ResponseListener pauseListener;
    private Context context;

    public static LocalProxyService getInstance() {
        return instance;
    }

    public static boolean getCastie() {
        return castie;
    }

    public static void setCastie(boolean b) {
        castie = b;
    }

    public static boolean getRunning() {
        return running;
    }

    /**
     * Only the true-to-false change queues a restart; any other call just stores the value.
     * Clearing the handler first stops an earlier timer, such as a queued startServer retry, from
     * also firing.
     */
    public static void setRunning(boolean nowRunning) {
        // A stream just ended: schedule a restart of the proxy
        if(running && !nowRunning && !startPending) {
            handler.removeCallbacksAndMessages(null);
            if(debug) Log.i(TAG, "Setting restart in 30 (!running)");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Does nothing if running has become true again within the 30 s.
                    reStart();
                }}, 30000);
        }
        running = nowRunning;
    }

    public static void setTorrent(Torrent torrent) {
        // The torrent must be non-null, because this log line dereferences it before it is stored.
        Log.i(TAG, "SetTorrent: " + torrent.getVideoFile().getName());
        LocalProxyService.torrent = torrent;
    }

    public static Torrent getTorrent() {
        return LocalProxyService.torrent;
    }

    public static void storeMediaXML(String s) {
        mediaXML = s;
    }

    public static String getMediaXML() {
        return mediaXML;
    }

    public static void setPlayListener(ResponseListener rl) {
        playListener = rl;
    }

    public static void setPauseListener(ResponseListener rl) {
        pauseListener = rl;
    }

    public static void setMediaInfoListener(MediaPlayer.MediaInfoListener mi) {
        mediaInfoListener = mi;
    }

    public static void setDurationListener(MediaControl.DurationListener dl) {
        durationListener = dl;
    }

    public static void setPositionListener(MediaControl.PositionListener pl) {
        positionListener = pl;
    }

    public static void setPlayStateListener(MediaControl.PlayStateListener psl) {
        // contains compares with equals, so registering the same listener twice does not deliver
        // each state twice.
        if(playStateListeners.contains(psl)) return;
        playStateListeners.add(psl);
    }

    public static void setSeekListener(ResponseListener rl) {
        seekListener = rl;
    }

    public static void dumpListenersAndXML() {
        mediaInfoListener = null;
        durationListener = null;
        positionListener = null;
        // After this, sendPlayState has no listener to call until one is set again.
        playStateListeners.clear();
        mediaXML = "";
    }


    public static void sendPosition(String response) {
        try {
            if(debug) Log.i(TAG, "RSP: " + response);
            // The response is whole seconds in decimal text, for example "42" becomes 42000 ms.
            // Text such as "42.5", or null, throws and is reported as notSupported.
            long pos = Long.parseLong(response) * 1000;
            if(debug) Log.i(TAG, "Sending pos upstream: " + pos);
            if (positionListener != null) {
                Util.postSuccess(positionListener, pos);
            }
        } catch (Exception e) {
            if(debug) e.printStackTrace();
            if (positionListener != null) {
                Util.postError(positionListener, ServiceCommandError.notSupported());
            }
        }
    }

    public static void sendDuration(String response) {
        try {
            if(debug) Log.i(TAG, "RSD: " + response);
            // Same seconds-to-milliseconds conversion as sendPosition; for example "90" becomes
            // 90000.
            long dur = Long.parseLong(response) * 1000;
            if(debug) Log.i(TAG, "Sending dur upstream: " + dur);
            if (durationListener != null) {
                Util.postSuccess(durationListener, dur);
            }
        } catch (Exception e) {
            if(debug) e.printStackTrace();
            if (durationListener != null) {
                Util.postError(durationListener, ServiceCommandError.notSupported());
            }
        }
    }


    public static void sendSeek(String response) {
        try {
            if(debug) Log.i(TAG, "RSS: " + response);
            // Same conversion, for example "15" becomes 15000; a parse failure goes to the error
            // path.
            long seekPos = Long.parseLong(response) * 1000;

            if(debug) Log.i(TAG, "Sending seek upstream: " + seekPos);

            if (seekListener != null) {
                Util.postSuccess(seekListener, seekPos);
            }
        } catch (Exception e) {
            if(debug) e.printStackTrace();
            if (seekListener != null) {
                Util.postError(seekListener, ServiceCommandError.notSupported());
            }
        }
    }

    public static void sendPlayState(String response) {
        try {
            if(debug) Log.i(TAG, "Sending PS upstream: " + response);

            // Any word not matched below stays Unknown and is still posted.
            MediaControl.PlayStateStatus state = MediaControl.PlayStateStatus.Unknown;
            boolean shouldSend = false;
            if (response.equals("playing")) {
                state = MediaControl.PlayStateStatus.Playing;
            } else if (response.equals("paused")) {
                state = MediaControl.PlayStateStatus.Paused;
            } else if (response.equals("buffering")) {
                state = MediaControl.PlayStateStatus.Buffering;
            } else if (response.equals("idle") || response.equals("none")) {
                state = MediaControl.PlayStateStatus.Idle;
            } else if (response.equals("finished")) {
                state = MediaControl.PlayStateStatus.Finished;
            } else if (response.equals("stopped")) {
                // "stopped" is reported the same way as "finished".
                state = MediaControl.PlayStateStatus.Finished;
            } else if (response.equals("errorroku")) {
                state = MediaControl.PlayStateStatus.ErrorRoku;
                // shouldSend only adds a log line; both branches post the same state to every
                // listener.
                shouldSend = true;
            } else if (response.equals("erroruwp")) {
                state = MediaControl.PlayStateStatus.ErrorUWP;
                shouldSend = true;
            }
            if (playStateListeners != null) {
                if(!shouldSend) {
                    for (MediaControl.PlayStateListener psl : playStateListeners) {
                        Util.postSuccess(psl, state);
                    }
                }
                else {
                    Log.i(TAG, "sending ErrResp");
                    for (MediaControl.PlayStateListener psl : playStateListeners) {
                        Util.postSuccess(psl, state);
                    }
                }
            }
            else {
                Log.i(TAG, "PSL NULL");
            }
        } catch (Exception e) {
            if(debug) e.printStackTrace();
            if (playStateListeners != null) {
                for (MediaControl.PlayStateListener psl : playStateListeners) {
                    Util.postError(psl, ServiceCommandError.notSupported());
                }
            }
        }
    }

    public static void sendMediaInfo(MediaInfo mi) {
        try {
            // A null mi throws here and is reported through the error path.
            if(debug) Log.i(TAG, "Sending MI upstream: " + mi.getTitle());

            if (mediaInfoListener != null) {
                Util.postSuccess(mediaInfoListener, mi);
            }
        } catch (Exception e) {
            if(debug) e.printStackTrace();
            if (mediaInfoListener != null) {
                Util.postError(mediaInfoListener, ServiceCommandError.notSupported());
            }
        }
    }

    /**
     * Reads welcome.jpg from the app assets and returns null if it cannot be opened. The caller
     * must close the stream. This is an instance method, so it needs the service to exist.
     */
    public InputStream getWelcomeScreen() {
        try {
            return getApplicationContext().getAssets().open("welcome.jpg");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Does nothing if no proxy was ever built. The field still holds the stopped proxy, so a
     * second call stops it again.
     */
    public static void stopServer() {
        if(proxy != null) {
            proxy.stop();
            serverRunning = false;
        }
    }

    /**
     * Handles three cases. If both flags are set, it returns. If only running is set, it marks
     * serverRunning without building anything. Otherwise it builds a new proxy on a new thread. In
     * that last case it returns before the proxy exists, and serverRunning changes later from the
     * thread.
     */
    public static void startServer() {
        Log.d(TAG, "onRestart");
        if(serverRunning && running) {
            return;
        }
        // A stream is active: keep the current proxy
        if(running) {
            serverRunning = true;
            return;
        }
        try {
            // A restart replaces the proxy: the old one must give up the port first.
            stopServer();
            if (debug) Log.i(TAG, "Starting thread");
            serverThread = new Thread() {
                @Override
                public void run() {
                    // This local shadows the static field. The result is published to the static
                    // fields below (instance.proxy is a static access, so instance may be null).
                    LocalProxy proxy = null;
                    boolean started = false;
                    try {
                        proxy = new LocalProxy();
                        if(debug) Log.i(TAG, "new LP");
                        // started is set only after the constructor returns, so any exception
                        // takes the retry branch below.
                        started = true;
                    } catch (IOException ioe) {
                        if(debug) ioe.printStackTrace();
                    } catch (Exception e) {
                        if(debug) e.printStackTrace();
                    }
                    if (started) {
                        instance.proxy = proxy;
                        instance.serverRunning = true;
                    }
                    else {
                        if (debug) Log.i(TAG, "Setting restart in 30: " + startPending + " : " + running);
                        instance.serverRunning = false;
                        // This retry is cancelled only by a later removeCallbacksAndMessages on
                        // the handler.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startServer();
                            }
                        }, 30000);
                    }
                }
            };
            // The thread name reuses TAG, which makes it easy to find in thread dumps.
            serverThread.setName(TAG);
            serverThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before any start can run, because the worker threads write through it.
        instance = this;
        Log.d(TAG, "onCreated");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every restart and retry queued so far, so none of them builds a new proxy after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        if(proxy != null) {
            proxy.stop();
            serverRunning = false;
        }
        Log.d(TAG, "onDestroyed");
    }


    /**
     * Ignored while a stream is running. Clearing serverRunning gets past startServer's first
     * check, so the proxy is replaced.
     */
    public static void reStart() {
        if (!running){
            serverRunning = false;
            startServer();
        }

    }



    public static void restartIfNeeded(){
            // Queues a start 30 s out when no proxy is up, replacing an earlier queued one, as setRunning does.
            if (!running && !serverRunning){
                handler.removeCallbacksAndMessages(null);
                if(debug) Log.i(TAG, "Setting restart in 30");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startServer();
                    }
                }, 30000);
            }
    }



    /**
     * Builds the proxy only when serverRunning is false. Unlike startServer, it does not stop an
     * existing proxy first, and it keeps startPending set for the worker thread's lifetime.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStarted");
        context = getApplicationContext();


        if(!serverRunning) {
            try {
                Log.i(TAG, "Starting thread");
                // Set before the thread starts, so a setRunning(false) during construction does
                // not queue a second restart.
                startPending = true;
                serverThread = new Thread() {
                    @Override
                    public void run() {
                        LocalProxy proxy = null;
                        boolean started = false;
                        try {
                            proxy = new LocalProxy();
                            if(debug) Log.i(TAG, "new LP");
                            started = true;
                        } catch (IOException ioe) {
                            if(debug) ioe.printStackTrace();
                        } catch (Exception e) {
                            if(debug) e.printStackTrace();
                        }
                        if (started) {
                            instance.proxy = proxy;
                            instance.serverRunning = true;
                        }
                        else {
                            if (debug)
                                Log.i(TAG, "Setting restart in 30: " + startPending + " : " + running);
                            instance.serverRunning = false;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startServer();
                                }
                            }, 30000);
                        }
                        // Cleared on both the success path and the failure path.
                        startPending = false;
                    }
                };
                serverThread.setName(TAG);
                serverThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // START_STICKY asks Android to recreate the service after the system kills it.
        return START_STICKY;
    }
}
