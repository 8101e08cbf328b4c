// Stand-in for the embedded NanoHTTPD 1.x server (amo.smb.NanoHTTPD, SambaProxy's superclass), written from its callers.
package amo.smb;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

/** A small HTTP server: listens from construction on, one thread per request, until stop(). */
public class NanoHTTPD {
    /** File extension (lower case, no dot) to mime type. */
    public static Hashtable<String, String> theMimeTypes = new Hashtable<>();
    static {
        String[] m = ("mp4 video/mp4 m4v video/mp4 mkv video/x-matroska avi video/x-msvideo mov video/quicktime webm video/webm "
                + "ts video/mp2t mpg video/mpeg mpeg video/mpeg wmv video/x-ms-wmv flv video/x-flv 3gp video/3gpp "
                + "mp3 audio/mpeg m4a audio/mp4 aac audio/aac ogg audio/ogg flac audio/flac wav audio/wav "
                + "jpg image/jpeg jpeg image/jpeg png image/png gif image/gif bmp image/bmp "
                + "srt application/x-subrip vtt text/vtt m3u8 application/x-mpegURL m3u audio/x-mpegurl "
                + "htm text/html html text/html txt text/plain xml text/xml").split(" ");
        for (int i = 0; i < m.length; i += 2) theMimeTypes.put(m[i], m[i + 1]);
    }

    private final ServerSocket serverSocket;
    private final File rootDir;
    private final Thread listenThread;

    public NanoHTTPD(int port, File wwwroot) throws IOException {
        rootDir = wwwroot;
        serverSocket = new ServerSocket(port);
        listenThread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    final Socket s = serverSocket.accept();
                    Thread h = new Thread(() -> handle(s), "NanoHTTPD-" + port);
                    h.setDaemon(true);
                    h.start();
                } catch (IOException e) {
                    // closed by stop(), or a failed accept: the loop condition decides
                }
            }
        }, "NanoHTTPD-listen-" + port);
        listenThread.setDaemon(true);
        listenThread.start();
    }

    public void stop() {
        try {
            serverSocket.close();
            listenThread.join(); // the port is free only once accept() has returned
        } catch (IOException ignored) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Override to answer a request. uri is percent-decoded, header keys are lower case, parms hold the query. */
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        return serveFile(uri, header, rootDir, true);
    }

    /** Serves uri as a file under homeDir, honouring a "range: bytes=a-b" header (200, 206 or 416). */
    public Response serveFile(String uri, Properties header, File homeDir, boolean allowDirectoryListing) {
        if (uri.contains("..")) return new Response("403 Forbidden", "text/plain", "FORBIDDEN: Won't serve ../");
        File f = new File(homeDir, uri);
        if (!f.exists()) return new Response("404 Not Found", "text/plain", "Error 404, file not found.");
        // A directory is listed at once: unlike NanoHTTPD 1.x, a path without a trailing slash
        // gets no redirect, and an index.html inside is not served in place of the list.
        if (f.isDirectory()) {
            if (!allowDirectoryListing) return new Response("403 Forbidden", "text/plain", "FORBIDDEN: No directory listing.");
            StringBuilder sb = new StringBuilder("<html><body>");
            String[] names = f.list();
            String base = uri.endsWith("/") ? uri : uri + "/";
            if (names != null) for (String n : names) sb.append("<a href=\"").append(base).append(n).append("\">").append(n).append("</a><br/>");
            return new Response("200 OK", "text/html", sb.append("</body></html>").toString());
        }
        String mime = null;
        int dot = f.getName().lastIndexOf('.');
        if (dot >= 0) mime = theMimeTypes.get(f.getName().substring(dot + 1).toLowerCase(Locale.ROOT));
        if (mime == null) mime = "application/octet-stream";
        long len = f.length();
        String etag = Integer.toHexString((f.getAbsolutePath() + f.lastModified() + len).hashCode());
        long start = 0, end = len - 1;
        String range = header.getProperty("range");
        boolean ranged = range != null && range.startsWith("bytes=");
        if (ranged) {
            String r = range.substring(6);
            int minus = r.indexOf('-');
            try {
                // A suffix range such as bytes=-500 gives the last 500 bytes here, while NanoHTTPD
                // 1.x reads a range only when a start stands before the dash.
                if (minus == 0) {
                    start = Math.max(0, len - Long.parseLong(r.substring(1).trim()));
                } else if (minus > 0) {
                    start = Long.parseLong(r.substring(0, minus).trim());
                    String e = r.substring(minus + 1).trim();
                    if (e.length() > 0) end = Math.min(end, Long.parseLong(e));
                } else ranged = false;
            } catch (NumberFormatException nfe) {
                ranged = false;
            }
        }
        Response res;
        try {
            if (ranged && (start >= len || end < start)) {
                res = new Response("416 Requested Range Not Satisfiable", "text/plain", "");
                res.addHeader("Content-Range", "bytes */" + len);
            } else {
                FileInputStream in = new FileInputStream(f);
                in.getChannel().position(start);
                res = new Response(ranged ? "206 Partial Content" : "200 OK", mime, in);
                res.addHeader("Content-Length", "" + (end - start + 1));
                if (ranged) res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + len);
            }
        } catch (IOException ioe) {
            return new Response("403 Forbidden", "text/plain", "FORBIDDEN: Reading file failed.");
        }
        res.addHeader("ETag", etag);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    private void handle(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int c, state = 0;
            while (state < 4 && (c = in.read()) != -1 && head.size() < 16384) {
                head.write(c);
                state = (c == '\n') ? (state == 1 ? 4 : 1) : (c == '\r' ? state : 0);
            }
            String[] lines = head.toString("ISO-8859-1").split("\r?\n");
            String[] req = lines[0].split(" ");
            OutputStream out = sock.getOutputStream();
            if (req.length < 2) {
                send(out, new Response("400 Bad Request", "text/plain", "BAD REQUEST"), false);
                return;
            }
            Properties header = new Properties(), parms = new Properties();
            for (int i = 1; i < lines.length; i++) {
                int p = lines[i].indexOf(':');
                if (p > 0) header.put(lines[i].substring(0, p).trim().toLowerCase(Locale.ROOT), lines[i].substring(p + 1).trim());
            }
            String uri = req[1];
            int q = uri.indexOf('?');
            if (q >= 0) {
                for (String kv : uri.substring(q + 1).split("&")) {
                    int e = kv.indexOf('=');
                    if (e > 0) parms.put(decode(kv.substring(0, e), true), decode(kv.substring(e + 1), true));
                    else if (kv.length() > 0) parms.put(decode(kv, true), "");
                }
                uri = uri.substring(0, q);
            }
            // Here the path keeps a "+" as it is, and files is always empty because the request
            // body is never read. NanoHTTPD 1.x differs on both counts: it turns "+" into a space
            // in the path too, and it reads POST form fields into parms and uploads into files.
            Response r = serve(decode(uri, false), req[0], header, parms, new Properties());
            if (r == null) r = new Response("500 Internal Server Error", "text/plain", "SERVER INTERNAL ERROR: Serve() returned a null response.");
            send(out, r, !req[0].equals("HEAD"));
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static String decode(String s, boolean plusIsSpace) {
        try {
            return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Writes the status line, headers and (unless HEAD) the body: Content-Length bytes of it when that header is set. */
    private static void send(OutputStream out, Response r, boolean body) throws IOException {
        try {
            SimpleDateFormat gmt = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The status line says HTTP/1.1 with Connection: close, where NanoHTTPD 1.x writes
            // HTTP/1.0.
            StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(r.status).append("\r\n");
            if (r.mimeType != null) sb.append("Content-Type: ").append(r.mimeType).append("\r\n");
            if (r.header.getProperty("Date") == null) sb.append("Date: ").append(gmt.format(new Date())).append("\r\n");
            for (String k : r.header.stringPropertyNames()) sb.append(k).append(": ").append(r.header.getProperty(k)).append("\r\n");
            out.write(sb.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            String cl = r.header.getProperty("Content-Length");
            long pending = cl == null ? Long.MAX_VALUE : Long.parseLong(cl.trim());
            byte[] buf = new byte[65536];
            while (body && r.data != null && pending > 0) {
                int n = r.data.read(buf, 0, (int) Math.min(buf.length, pending));
                if (n <= 0) break;
                out.write(buf, 0, n);
                pending -= n;
            }
            out.flush();
        } finally {
            if (r.data != null) r.data.close();
        }
    }

    public static class Response {
        public String status;
        public String mimeType;
        public InputStream data;
        public Properties header = new Properties();

        public Response(String status, String mimeType, InputStream data) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
        }

        public Response(String status, String mimeType, String txt) {
            this(status, mimeType, new ByteArrayInputStream(txt.getBytes(StandardCharsets.UTF_8)));
            addHeader("Content-Length", "" + txt.getBytes(StandardCharsets.UTF_8).length);
        }

        public void addHeader(String name, String value) {
            header.put(name, value);
        }
    }
}
