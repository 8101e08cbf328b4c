// Stand-in TV: a UPnP MediaRenderer on 127.0.0.1 (AVTransport, RenderingControl). Told to play, it really
// fetches the URL and the subtitle its metadata names (the phone's servers get the requests) and then keeps state, position, duration and volume.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class TV extends StandIns.Device {
    // Each fetch of a media URL as "STATUS URL" (status 0: unreachable).
    public final List<String> fetched = new CopyOnWriteArrayList<>();
    final long defaultDurationMs;
    String uri = "", meta = "", state = "NO_MEDIA_PRESENT", status = "OK", mode = "NORMAL";
    long durationMs, posMs, startedAt;
    int volume = 50;

    public TV(String hostPort) throws IOException {
        this(hostPort, 600);
    }

    // defaultDurationSec: the length of media whose server sends no X-Content-Duration header.
    public TV(String hostPort, int defaultDurationSec) throws IOException {
        super(hostPort, "MediaRenderer", "Stand-in TV", new String[]{"AVTransport", "RenderingControl"});
        defaultDurationMs = defaultDurationSec * 1000L;
        server.start();
    }

    public synchronized String state() { tick(); return state; }
    public synchronized long position() { tick(); return posMs; }
    public synchronized int volume() { return volume; }
    public synchronized String mode() { return mode; }

    // Moves the position on while playing; at the end it repeats (REPEAT_ONE) or stops.
    void tick() {
        if (!state.equals("PLAYING")) return;
        long now = System.currentTimeMillis();
        posMs += now - startedAt;
        startedAt = now;
        if (posMs >= durationMs) {
            posMs = mode.equals("REPEAT_ONE") ? posMs % durationMs : 0;
            if (!mode.equals("REPEAT_ONE")) state = "STOPPED";
        }
    }

    @Override
    synchronized String action(String service, String action, String body) {
        tick();
        switch (action) {
            case "SetAVTransportURI":
                uri = StandIns.arg(body, "CurrentURI");
                meta = StandIns.arg(body, "CurrentURIMetaData");
                state = "STOPPED"; status = "OK"; posMs = 0; durationMs = 0;
                return "";
            // Play's Speed argument is ignored, so playback always runs at normal speed, in line
            // with the CurrentSpeed of 1 reported below.
            case "Play":
                if (uri.isEmpty()) return null;
                if (state.equals("PAUSED_PLAYBACK")) { state = "PLAYING"; startedAt = System.currentTimeMillis(); }
                else if (!state.equals("PLAYING") && !state.equals("TRANSITIONING")) {
                    state = "TRANSITIONING";
                    final String u = uri, caption = StandIns.arg(meta, "CaptionInfoEx");
                    pool.execute(() -> { fetch(u); if (!caption.isEmpty()) fetch(caption); });
                }
                return "";
            case "Pause":
                if (state.equals("PLAYING")) state = "PAUSED_PLAYBACK";
                return "";
            case "Stop":
                if (!uri.isEmpty()) state = "STOPPED";
                posMs = 0;
                return "";
            case "Seek":
                // Seek ignores the Unit argument and always reads Target as H:MM:SS, dropping
                // fractions of a second. AVTransport's Seek also accepts other units, such as
                // TRACK_NR.
                String[] t = StandIns.arg(body, "Target").split(":");
                posMs = Math.min(durationMs, (Long.parseLong(t[0]) * 3600 + Long.parseLong(t[1]) * 60 + (long) Double.parseDouble(t[2])) * 1000);
                startedAt = System.currentTimeMillis();
                return "";
            case "SetPlayMode":
                mode = StandIns.arg(body, "NewPlayMode");
                return "";
            case "GetTransportInfo":
                return "<CurrentTransportState>" + state + "</CurrentTransportState><CurrentTransportStatus>" + status
                        + "</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
            case "GetPositionInfo":
                return "<Track>" + (uri.isEmpty() ? 0 : 1) + "</Track><TrackDuration>" + time(durationMs) + "</TrackDuration><TrackMetaData>" + StandIns.esc(meta)
                        + "</TrackMetaData><TrackURI>" + StandIns.esc(uri) + "</TrackURI><RelTime>" + time(posMs) + "</RelTime><AbsTime>" + time(posMs)
                        + "</AbsTime><RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>";
            case "GetMediaInfo":
                return "<NrTracks>" + (uri.isEmpty() ? 0 : 1) + "</NrTracks><MediaDuration>" + time(durationMs) + "</MediaDuration><CurrentURI>" + StandIns.esc(uri)
                        + "</CurrentURI><CurrentURIMetaData>" + StandIns.esc(meta) + "</CurrentURIMetaData><NextURI></NextURI><NextURIMetaData></NextURIMetaData>"
                        + "<PlayMedium>NETWORK</PlayMedium><RecordMedium>NOT_IMPLEMENTED</RecordMedium><WriteStatus>NOT_IMPLEMENTED</WriteStatus>";
            case "GetVolume":
                return "<CurrentVolume>" + volume + "</CurrentVolume>";
            case "SetVolume":
                // SetVolume ignores the Channel argument and keeps a single volume, whereas
                // RenderingControl sets volume per channel.
                volume = Math.max(0, Math.min(100, Integer.parseInt(StandIns.arg(body, "DesiredVolume").trim())));
                return "";
            default:
                return null;
        }
    }

    // Reads the start of the media as a player fills its buffer; plays on a 2xx answer, stops with an error otherwise.
    void fetch(String u) {
        int code = 0;
        long duration = defaultDurationMs;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            code = c.getResponseCode();
            String d = c.getHeaderField("X-Content-Duration");
            if (d != null) duration = (long) (Double.parseDouble(d) * 1000);
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                byte[] b = new byte[8192];
                for (int n, total = 0; in != null && total < (1 << 20) && (n = in.read(b)) > 0; ) total += n;
            }
        } catch (IOException | RuntimeException e) { /* code stays 0 if nothing answered */ }
        fetched.add(code + " " + u);
        System.out.println("TV fetched " + code + " " + u);
        synchronized (this) {
            if (!u.equals(uri) || !state.equals("TRANSITIONING")) return;
            if (code / 100 == 2) { state = "PLAYING"; durationMs = duration; posMs = 0; startedAt = System.currentTimeMillis(); }
            else { state = "STOPPED"; status = "ERROR_OCCURRED"; }
        }
    }

    static String time(long ms) {
        long s = ms / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    public static void main(String[] a) throws Exception {
        StandIns.main(new String[]{"tv", a.length > 0 ? a[0] : "127.0.0.1:0"});
    }
}
