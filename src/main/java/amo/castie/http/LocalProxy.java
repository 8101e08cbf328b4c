/*
 * Answers LAN HTTP requests through NanoHTTPD's serve callback. Each request is first authorised
 * by the process PIN or by a live share token, then routed by path: the generated M3U8 playlist,
 * the welcome image, a relay to a DLNA server, or a file on disk. When the file served is the
 * video of the torrent being streamed, its stream is wrapped so reads wait for the needed pieces.
 * Every response then gets the same server and DLNA headers. relay and PieceWaiter are reached
 * only from serve.
 */
package amo.castie.http;

import amo.castie.roku.CastieGUI;
import amo.castie.roku.Constants;
import amo.castie.torrents.Torrent;
import amo.smb.NanoHTTPD;
import amo.utils.PlaylistItem;
import amo.utils.ServerSecurity;
import amo.utils.Utils;

import android.os.Environment;
import android.util.Log;

import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.PeerRequest;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The LAN server the TV pulls from, on Utils.getLANPort(): local files by path (absolute or under
 * external storage, e.g. /Castie/Subtitles/...), /castie.m3u8 (the app's playlist),
 * /castie/welcome.jpg, /dlna/host:port/... relayed to that DLNA server, and the torrent being
 * streamed. Every request needs ?pin=Utils.getWifiPIN(), or a shared link's ?sec= token whose
 * UUID is in the path (replaced by the token's source, as SambaProxy does).
 */
public class LocalProxy extends NanoHTTPD {

    public LocalProxy() throws IOException {
        // Binds the port from Utils.getLANPort. File requests below pass their own root of / to
        // serveFile rather than this directory.
        super(Utils.getLANPort(), Environment.getExternalStorageDirectory());
        Log.i(LocalProxyService.TAG, "LP Started");
    }

    @Override
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        String path = uri;
        String pin = Utils.getWifiPIN();
        // A null PIN refuses every request unless a share token below grants access.
        boolean ok = pin != null && pin.equals(parms.getProperty("pin"));
        String sec = parms.getProperty("sec");
        // The token must also appear in the path, so a token given only in the query does nothing;
        // the first matching token with a non-empty source wins.
        if (sec != null && sec.length() > 0 && path.contains(sec)) {
            for (ServerSecurity ss : Utils.getServerSecurity()) {
                String src = ss.getSourceIP();
                if (sec.equals(ss.getUUID()) && src != null && src.length() > 0) {
                    // A DLNA share holds the original "/dlna/host:port/..." link; otherwise the token stands for the host.
                    int d = src.lastIndexOf("/dlna/");
                    path = d >= 0 ? src.substring(d) : "/dlna" + path.replace(sec, src);
                    ok = true;
                    break;
                }
            }
        }
        if (!ok) return new Response("403 Forbidden", "text/plain", "FORBIDDEN: Wrong PIN.");
        Response res;
        if (path.equals("/castie.m3u8")) {
            StringBuilder sb = new StringBuilder("#EXTM3U\n");
            // Iterates a copy of CastieGUI.playList; every entry gets duration -1, which M3U reads
            // as unknown.
            for (PlaylistItem pi : new ArrayList<>(CastieGUI.playList))
                sb.append("#EXTINF:-1,").append(pi.getTitle()).append('\n').append(pi.getItemUrl()).append('\n');
            res = new Response("200 OK", "application/x-mpegURL", sb.toString());
        } else if (path.equals("/castie/welcome.jpg")) {
            InputStream in = LocalProxyService.getInstance() == null ? null : LocalProxyService.getInstance().getWelcomeScreen();
            if (in == null) return new Response("404 Not Found", "text/plain", "Error 404, file not found.");
            res = new Response("200 OK", "image/jpeg", in);
        } else if (path.startsWith("/dlna/")) {
            // Drops the six characters of "/dlna/", leaving "host:port/rest" for relay.
            res = relay(path.substring(6), header, parms);
        } else {
            File f = new File(path);
            // A path that is not an existing file as given is retried relative to external
            // storage, so absolute and storage-relative paths both resolve.
            if (!f.isFile()) f = new File(Environment.getExternalStorageDirectory(), path);
            res = serveFile(f.getAbsolutePath(), header, new File("/"), false);
            Torrent t = LocalProxyService.getTorrent();
            // Only a plain file stream of the current torrent's video is wrapped; error responses
            // and other files pass through untouched.
            if (res.data instanceof FileInputStream && t != null && t.getVideoFile() != null
                    && t.getVideoFile().getAbsolutePath().equals(f.getAbsolutePath())) {
                try {
                    res.data = new PieceWaiter(t.getTorrentHandle(), f, (FileInputStream) res.data);
                } catch (Exception e) {
                    Log.e(LocalProxyService.TAG, "torrent", e);
                }
            }
        }
        res.addHeader("Server", Constants.CastieSV);
        // Image extensions, matched case-insensitively at the end of the path, are marked
        // Interactive; everything else is marked Streaming.
        boolean image = path.matches("(?i).*\\.(png|bmp|gif|jpe?g)$");
        res.addHeader("TransferMode.DLNA.ORG", image ? "Interactive" : "Streaming");
        // Subtitle paths get a wildcard CORS header so a player on another origin can load them.
        if (path.contains(".srt") || path.contains(".vtt")) res.addHeader("Access-Control-Allow-Origin", "*");
        res.addHeader("contentFeatures.dlna.org", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=017000 00000000000000000000000000");
        return res;
    }

    /** Fetches http://hostAndPath (plus the query without pin/sec) from the DLNA server, passing the range through. */
    private Response relay(String hostAndPath, Properties header, Properties parms) {
        try {
            // The first slash separates host:port from the path; with no slash the path becomes /.
            int slash = hostAndPath.indexOf('/');
            StringBuilder q = new StringBuilder();
            // Rebuilds the query from the parsed parameters, dropping pin and sec so the DLNA
            // server never receives them; order follows the property set, not the incoming URL.
            for (String k : parms.stringPropertyNames())
                if (!k.equals("pin") && !k.equals("sec"))
                    q.append(q.length() == 0 ? "" : "&").append(URLEncoder.encode(k, "UTF-8")).append('=').append(URLEncoder.encode(parms.getProperty(k), "UTF-8"));
            // The multi-argument URI constructor quotes illegal path characters, and toASCIIString
            // encodes non-ASCII ones.
            String url = new URI("http", slash < 0 ? hostAndPath : hostAndPath.substring(0, slash),
                    slash < 0 ? "/" : hostAndPath.substring(slash), null, null).toASCIIString() + (q.length() > 0 ? "?" + q : "");
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            // Passing the client's Range header on keeps seeking working through the relay.
            if (header.getProperty("range") != null) c.setRequestProperty("Range", header.getProperty("range"));
            int code = c.getResponseCode();
            // For status 400 and above the body comes from the error stream.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            Response res = new Response(code + " " + c.getResponseMessage(), c.getContentType(), in);
            // Only these length and range headers are copied; any others the DLNA server sends are
            // dropped.
            for (String h : new String[] {"Content-Length", "Content-Range", "Accept-Ranges", "ETag"})
                if (c.getHeaderField(h) != null) res.addHeader(h, c.getHeaderField(h));
            return res;
        } catch (Exception e) {
            Log.e(LocalProxyService.TAG, "DLNA relay " + hostAndPath, e);
            // Any failure, including a 10 s connect or 30 s read timeout, becomes a 502 response.
            return new Response("502 Bad Gateway", "text/plain", "Error 502, DLNA server unreachable.");
        }
    }

    /** Reads the streamed torrent's file, waiting (up to a minute each) for the pieces not downloaded yet. */
    private static class PieceWaiter extends FilterInputStream {
        private final TorrentHandle th;
        private final TorrentInfo ti;
        private final int index;
        private long pos;

        /**
         * Searches the torrent's files from last to first for the one whose save path equals f,
         * throwing if none does. pos starts at the channel's current position, so a stream
         * serveFile has already advanced continues from that offset.
         */
        PieceWaiter(TorrentHandle th, File f, FileInputStream in) throws IOException {
            super(in);
            this.th = th;
            ti = th.torrentFile();
            FileStorage fs = ti.files();
            int i = fs.numFiles() - 1;
            while (i >= 0 && !new File(th.savePath(), fs.filePath(i)).getAbsolutePath().equals(f.getAbsolutePath())) i--;
            if (i < 0) throw new IOException("not in the torrent: " + f);
            index = i;
            pos = in.getChannel().position();
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            // Goes through the array read so the piece wait applies; the mask turns the byte into
            // 0..255.
            return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // End of stream is judged by the torrent's size for this file, not by the file on
            // disk.
            if (pos >= ti.files().fileSize(index)) return -1;
            // Maps the current byte offset to its piece and to the offset within that piece.
            PeerRequest pr = ti.mapFile(index, pos, 1);
            // Polls every 200 ms; after 60 s, or once the handle is invalid, the read fails with
            // an IOException.
            for (int waited = 0; !th.havePiece(pr.piece()); waited += 200) {
                if (waited >= 60000 || !th.isValid()) throw new IOException("piece " + pr.piece() + " not downloaded");
                // On the first miss only, the piece's deadline is set to 0 so it is requested
                // urgently.
                if (waited == 0) th.setPieceDeadline(pr.piece(), 0);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // Caps the read at the end of the current piece so no bytes come from a later piece
            // that was not checked. Example: piece size 262144 and start 262000 allow at most 144
            // bytes.
            int n = super.read(b, off, Math.min(len, ti.pieceSize(pr.piece()) - pr.start()));
            if (n > 0) pos += n;
            return n;
        }
    }
}
