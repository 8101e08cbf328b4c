// Replacement for the Connect SDK's DLNA service (no registry serves the fork): drives a UPnP MediaRenderer
// over SOAP (AVTransport, RenderingControl), written from the app's callers.
package com.connectsdk.service;

import com.connectsdk.core.Util;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.PlaylistControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DLNAService extends DeviceService implements MediaPlayer, MediaControl, VolumeControl, PlaylistControl {
    // Inside this class MediaInfo names MediaPlayer.MediaInfo; the media sent is com.connectsdk.core.MediaInfo.
    public static final List<String> CAPABILITIES = Collections.unmodifiableList(Arrays.asList(
            "MediaPlayer.Play.Video", "MediaPlayer.Play.Audio", "MediaPlayer.Display.Image", "MediaPlayer.MediaInfo.Get",
            "MediaPlayer.Subtitle.SRT", "MediaControl.Play", "MediaControl.Pause", "MediaControl.Stop", "MediaControl.Seek",
            "MediaControl.Duration", "MediaControl.Position", "MediaControl.PlayState", "MediaControl.PlayState.Subscribe",
            "VolumeControl.Get", "VolumeControl.Set", "PlaylistControl.Next"));
    final String avTransportURL, renderingControlURL;
    ServiceSubscription<PlayStateListener> playStateSubscription;

    /**
     * This constructor takes the two control URLs directly, whereas the Connect SDK's DLNAService
     * is built from a ServiceDescription and a ServiceConfig and reads the control URLs from the
     * device's service list.
     */
    public DLNAService(ServiceDescription description, String avTransportURL, String renderingControlURL) {
        super("DLNA", description);
        this.avTransportURL = avTransportURL;
        this.renderingControlURL = renderingControlURL;
    }

    @Override public MediaControl getMediaControl() { return this; }

    @Override public void displayImage(com.connectsdk.core.MediaInfo mediaInfo, LaunchListener listener) { launch(mediaInfo, null, listener); }

    @Override public void playMedia(com.connectsdk.core.MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) { launch(mediaInfo, shouldLoop, listener); }

    void launch(final com.connectsdk.core.MediaInfo m, final Boolean loop, LaunchListener listener) {
        async(() -> {
            soap("AVTransport", "SetAVTransportURI", "<CurrentURI>" + esc(local(m.getUrl())) + "</CurrentURI><CurrentURIMetaData>" + esc(didl(m)) + "</CurrentURIMetaData>");
            if (loop != null) try {
                soap("AVTransport", "SetPlayMode", "<NewPlayMode>" + (loop ? "REPEAT_ONE" : "NORMAL") + "</NewPlayMode>");
            } catch (ServiceCommandError e) { /* renderers without play modes still play */ }
            soap("AVTransport", "Play", "<Speed>1</Speed>");
            return new MediaLaunchObject(new LaunchSession(), this);
        }, listener);
    }

    @Override public void getMediaInfo(MediaInfoListener listener) {
        async(() -> {
            String r = soap("AVTransport", "GetMediaInfo", ""), meta = value(r, "CurrentURIMetaData");
            Matcher mime = Pattern.compile("protocolInfo=\"[^:\"]*:[^:\"]*:([^:\"]*)").matcher(meta);
            return new MediaPlayer.MediaInfo(new com.connectsdk.core.MediaInfo.Builder(value(r, "CurrentURI"), mime.find() ? mime.group(1) : "")
                    .setTitle(value(meta, "title")).setDescription(value(meta, "description"))
                    .setArtUrl(value(meta, "albumArtURI")).build());
        }, listener);
    }

    @Override public void play(ResponseListener<Object> l) { async(() -> soap("AVTransport", "Play", "<Speed>1</Speed>"), l); }
    @Override public void pause(ResponseListener<Object> l) { async(() -> soap("AVTransport", "Pause", ""), l); }
    @Override public void stop(ResponseListener<Object> l) { async(() -> soap("AVTransport", "Stop", ""), l); }
    @Override public void next(ResponseListener<Object> l) { async(() -> soap("AVTransport", "Next", ""), l); }

    @Override public void seek(long positionMs, ResponseListener<Object> l) {
        long s = positionMs / 1000;
        String t = String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        async(() -> soap("AVTransport", "Seek", "<Unit>REL_TIME</Unit><Target>" + t + "</Target>"), l);
    }

    @Override public void getDuration(DurationListener l) { async(() -> time(value(soap("AVTransport", "GetPositionInfo", ""), "TrackDuration")), l); }
    @Override public void getPosition(PositionListener l) { async(() -> time(value(soap("AVTransport", "GetPositionInfo", ""), "RelTime")), l); }
    @Override public void getPlayState(PlayStateListener l) { async(this::playState, l); }

    @Override public synchronized ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener l) {
        if (playStateSubscription == null || !playStateSubscription.isActive()) {
            // The renderer's state is polled with GetTransportInfo once a second, where the
            // Connect SDK's DLNA service subscribes to UPnP events and handles the renderer's
            // NOTIFY messages. Listeners therefore see a change up to a second late and only when
            // the polled value differs. Each new listener also gets the current value once.
            playStateSubscription = new ServiceSubscription<>(this::playState, 1000);
            subscriptions.add(playStateSubscription);
        }
        playStateSubscription.addListener(l);
        return playStateSubscription;
    }

    @Override public void getVolume(VolumeListener l) {
        async(() -> Integer.parseInt(value(soap("RenderingControl", "GetVolume", "<Channel>Master</Channel>"), "CurrentVolume").trim()) / 100f, l);
    }

    @Override public void setVolume(float volume, ResponseListener<Object> l) {
        async(() -> soap("RenderingControl", "SetVolume", "<Channel>Master</Channel><DesiredVolume>" + Math.round(volume * 100) + "</DesiredVolume>"), l);
    }

    Object playState() throws Exception {
        switch (value(soap("AVTransport", "GetTransportInfo", ""), "CurrentTransportState")) {
            case "PLAYING": return PlayStateStatus.Playing;
            case "PAUSED_PLAYBACK": case "PAUSED_RECORDING": return PlayStateStatus.Paused;
            case "TRANSITIONING": return PlayStateStatus.Buffering;
            case "STOPPED": return PlayStateStatus.Finished;
            case "NO_MEDIA_PRESENT": return PlayStateStatus.Idle;
            default: return PlayStateStatus.Unknown;
        }
    }

    static <T> void async(final Callable<T> work, final ResponseListener<T> l) {
        Util.runInBackground(() -> {
            try {
                Util.postSuccess(l, work.call());
            } catch (Exception e) {
                Util.postError(l, e instanceof ServiceCommandError ? (ServiceCommandError) e : new ServiceCommandError(0, e.toString()));
            }
        });
    }

    // One UPnP action on InstanceID 0; a fault or an HTTP error is thrown as ServiceCommandError.
    String soap(String service, String action, String args) throws Exception {
        String type = "urn:schemas-upnp-org:service:" + service + ":1";
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + type
                + "\"><InstanceID>0</InstanceID>" + args + "</u:" + action + "></s:Body></s:Envelope>").getBytes("UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(service.equals("AVTransport") ? avTransportURL : renderingControlURL).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        c.setRequestProperty("SOAPAction", "\"" + type + "#" + action + "\"");
        try (OutputStream o = c.getOutputStream()) { o.write(body); }
        int code = c.getResponseCode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in != null) try (InputStream i = in) { byte[] b = new byte[4096]; for (int n; (n = i.read(b)) > 0; ) out.write(b, 0, n); }
        String r = out.toString("UTF-8");
        if (code != 200) throw new ServiceCommandError(code, action + " failed: " + (r.contains("errorCode") ? value(r, "errorCode") + " " + value(r, "errorDescription") : "HTTP " + code));
        return r;
    }

    // The text of the first element with this local name, XML entities decoded; "" when absent.
    static String value(String xml, String name) {
        Matcher m = Pattern.compile("<(?:[\\w-]+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:[\\w-]+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&") : "";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // "H:MM:SS[.fff]" to milliseconds.
    static Long time(String t) throws ServiceCommandError {
        try {
            String[] p = t.trim().split(":");
            return Math.round((Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Double.parseDouble(p[2])) * 1000);
        } catch (RuntimeException e) {
            throw new ServiceCommandError(0, "no time in \"" + t + "\"");
        }
    }

    // The media's URL as the device is told it: a host named in -Dconnectsdk.hosts ("host=127.0.0.1:PORT,...")
    // is replaced by its stand-in there, so media the app names on outside hosts comes from 127.0.0.1.
    static String local(String url) {
        for (String h : System.getProperty("connectsdk.hosts", "").split(",")) {
            String[] p = h.trim().split("=");
            if (p.length == 2 && url != null && url.startsWith("http://" + p[0] + "/")) return "http://" + p[1] + url.substring(7 + p[0].length());
        }
        return url;
    }

    static String didl(com.connectsdk.core.MediaInfo m) {
        String mime = m.getMimeType() == null ? "" : m.getMimeType(), art = m.getArtUrl() != null ? m.getArtUrl() : m.getImages().isEmpty() ? null : m.getImages().get(0);
        String sub = m.getSubtitleInfo() == null ? null : m.getSubtitleInfo().getUrl();
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:sec=\"http://www.sec.co.kr/\"><item id=\"1000\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>" + esc(m.getTitle()) + "</dc:title><dc:description>" + esc(m.getDescription()) + "</dc:description>"
                + (art == null ? "" : "<upnp:albumArtURI>" + esc(art) + "</upnp:albumArtURI>")
                + "<upnp:class>object.item." + (mime.startsWith("image") ? "imageItem" : mime.startsWith("audio") ? "audioItem" : "videoItem") + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + esc(mime) + ":*\">" + esc(local(m.getUrl())) + "</res>"
                + (sub == null ? "" : "<res protocolInfo=\"http-get:*:text/srt:*\">" + esc(sub) + "</res><sec:CaptionInfoEx sec:type=\"srt\">" + esc(sub) + "</sec:CaptionInfoEx>")
                + "</item></DIDL-Lite>";
    }
}
