package amo.castie.roku;

import amo.utils.Utils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.Button;
import androidx.appcompat.app.AppCompatActivity;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;

/**
 * Activity that drives casting to a connected device. It keeps playback state in the
 * isPlaying/isPaused/isStopped flags and updates them from the asynchronous callbacks of the
 * listeners declared below.
 */
public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener {
    public static String TAG = "CastieGUI";
    public static boolean isPaid = false;
    public static String lastPathURI = "";
    public ConnectableDevice mDevice;
    public LaunchSession mLaunchSession;
    public MediaControl mMediaControl;
    public long lastPStop = 0;
    public long lastPBErr = 0;
    public long lastTPosR = 0;
    public boolean showSuccess = false;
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
    private boolean pendingFlag = false;
    /**
     * Filter for devices that can play video, offer any media control and support stepped volume
     * changes. displayImageFilter is the narrower filter for image-only targets.
     */
    CapabilityFilter capabilityFilter = new CapabilityFilter(
            MediaPlayer.Play_Video,
            MediaControl.Any,
            "VolumeControl.UpDown"
    );
    FAHelper faHelper;
    public Button play;
    public Button pause;
    CapabilityFilter displayImageFilter = new CapabilityFilter(
            MediaPlayer.Display_Image
    );
    public Float mVolume = 1.0f;
    public Float sVolume = 1.0f;
    public String curDevice = "";
    public String lastToast = "";
    public long curTime = 0;
    public long curTimeM = 0;
    public long lastcurTime = 0;
    public long curPos = 0, lastPos = 0, curPosM = 0, curSeek = 0, curSeekM = 0;
    public boolean isTablet = false;
    public Boolean isPlaying = false;
    public Boolean isPaused = false;
    public Boolean isStopped = false;
    public Boolean autoStart = false;
    public Boolean pbCounted = false;
    public boolean tryPos = false;
    public boolean retrySeek = false;
    public boolean isImage = false;
    public boolean upgradeCancel = false;
    public boolean doStopNow = false;
    public boolean isStream = true;
    public boolean setBuff = false;
    public boolean isDebug = false;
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
            showToast(getResources().getString(R.string.stPBE), 1);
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
                    showToast(getResources().getString(R.string.stPBE), 1);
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
                    if (isDebug) Log.i(TAG, "Playing..");
                if (playState == MediaControl.PlayStateStatus.Buffering)
                    if (isDebug) Log.i(TAG, "Buffering");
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
                                showToast(getResources().getString(R.string.stStop), 1);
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
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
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
                            showToast(getResources().getString(R.string.stPBED), 1);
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
            CastieGUI.this.showToast(getResources().getString(R.string.stPBED), 1);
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
                                                    new Object[]{title, curDevice}), 1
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
                            if (isDebug) Log.i(TAG, object.getTitle() + " " + object.getUrl());
                            if (object.getMimeType() != null) {
                                if (isDebug) Log.i(TAG, object.getMimeType());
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
}
