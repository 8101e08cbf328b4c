package amo.castie.roku;
import amo.utils.PlaylistItem;
import amo.utils.Utils;
import amo.utils.yth.ExtractorException;
import amo.utils.yth.YoutubeStreamExtractor;
import amo.utils.yth.model.YTMedia;
import amo.utils.yth.model.YoutubeMeta;
import android.os.Handler;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import org.apache.http.cookie.Cookie;

public class CastieGUI extends AppCompatActivity implements
        MediaFragment.OnPathChangedListener,
        PlaylistResultFragment.OnChangedListener,
        AdapterView.OnItemClickListener,
        DiscoveryManagerListener {

    /* Global vars definitions */

    public ConnectableDevice mDevice;
    public SeekBar sb;
    public TextView txtCur;
    public TextView txtMax;
    public Button play;

    public static String TAG = "CastieGUI";

    public static String TAG_YTH = "CastieYTH";

    public static boolean isTorrentStream;

    public MediaControl mMediaControl;
    public Timer mediaInfoTimer;
    public boolean isPBEnding = false;
    public boolean noCount = false;
    public boolean tryPos = false;
    public boolean setBuff = false;
    private boolean pendingFlag = false;

    public String lastPopup = "";

    public String wvTitle = "";
    public String wvArtUrl = "";

    CapabilityFilter capabilityFilter = new CapabilityFilter(
            "MediaPlayer.Play.Video",
            "MediaControl.Any",
            "VolumeControl.UpDown");

    public String lastYTUrl = "";
    protected AQuery aq;
    List<Cookie> cookies;
    FAHelper faHelper;
    public long curTime = 0;
    public long lastcurTime = 0;
    public long curDur = 0;
    public long curDurM = 0;
    public int curD = 0;
    public long curSeekM = 0;
    public int fMI = 0;
    public Boolean isPlaying = false;
    public Boolean isPaused = false;
    public long lastRS = 0;
    public long curRS = 0;
    public long posCT = 0;

    public boolean isDebug = false;

    public boolean seekTrack = false;
    public ResponseListener ffwdL = new ResponseListener() {
        @Override
        public void onSuccess(Object object) {

        }

        @Override
        public void onError(ServiceCommandError error) {
            if (error != null) {
                if (error.getMessage() != null) {
                    if (isDebug) {
                        Log.i(TAG, "FFwdErr: " + error.getMessage());
                    }
                }
            }
        }
    };
    Handler handler2 = new Handler();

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
                            String ss_ = meta.getLengthSeconds();
                            int isS = Integer.parseInt(ss_);
                            if (isS < 30) {
                                // Short results are looked up again through the plain watch URL
                                if (!lastYTUrl.equals(videoUrl)) {
                                    lastYTUrl = videoUrl;
                                    handler2.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            grabGetInfo(videoUrl);
                                        }
                                    }, isS - 1000);
                                }
                                return;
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

                        if (adativeStream.isEmpty()) {
                            // Both stream lists must be non-empty from here on; the first entry of
                            // each is read without a size check.
                            return;
                        }

                        if (muxedStream.isEmpty()) {
                            return;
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
        String ytUrl = "https://www.youtube.com/watch?v=";
        ytUrl = ytUrl + vidID;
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
                    String Location = connection.getResponseHeader("Location");
                    String idx = "";

                    if (output.contains(">Preparing")) {
                        int fstpos = output.indexOf(">Preparing");
                        if (fstpos >= 0) {
                            output = output.substring(fstpos);
                            fstpos = output.indexOf("href=\"");
                            if (fstpos >= 0) {
                                output = output.substring(fstpos + 6);
                                fstpos = output.indexOf("\"");
                                if (fstpos >= 0) {
                                    idx = output.substring(0, fstpos);
                                }
                            }
                        }
                    }

                    if (!idx.equals("")) {
                        Location = idx;
                    }

                    if (Utils.validateMimeWV(Location)) {
                        final String mediaUrl = Location;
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

    static public List<PlaylistItem> playList = new ArrayList<PlaylistItem>();

    static public int plPos = 0;
    static public boolean isPlaylist = false;
    static public boolean isFFRW = false;

    public static String lastPathURI = "";

    static public int timeJump = 30;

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
                        showToast(getResources().getString(R.string.stPLUR), 1);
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

                    // A value of plPos + 1 equal to size() passes this check, so startPlaylist can
                    // get the index one past the last item.
                    if ((plPos + 1) > playList.size()) {
                        showToast(getResources().getString(R.string.stPLUF), 1);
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
                        showToast(getResources().getString(R.string.stTSFF),1);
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
                MediaControl mediaControl = mDevice.getMediaControl();
                mediaControl.play(playL);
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
                MediaControl mediaControl = mDevice.getMediaControl();
                mediaControl.pause(pauseL);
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
}
