// Stand-in DLNA media server: a UPnP MediaServer on 127.0.0.1 whose ContentDirectory answers Browse with
// DIDL-Lite for a folder (subfolders as containers) and which serves those files over HTTP.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MediaServer extends StandIns.Device {
    static final Map<String, String> TYPES = new HashMap<>();
    static {
        String[] t = {"mp4", "video/mp4", "m4v", "video/mp4", "mkv", "video/x-matroska", "avi", "video/x-msvideo", "webm", "video/webm",
                "mov", "video/quicktime", "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "flac", "audio/flac", "wav", "audio/wav",
                "ogg", "audio/ogg", "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif"};
        for (int i = 0; i < t.length; i += 2) TYPES.put(t[i], t[i + 1]);
    }
    final File root;

    public MediaServer(String hostPort, File folder) throws IOException {
        super(hostPort, "MediaServer", "Stand-in Media Server (" + folder.getName() + ")", new String[]{"ContentDirectory", "ConnectionManager"});
        root = folder.getCanonicalFile();
        server.createContext("/media/", x -> {
            File f = file(x.getRequestURI().getPath().substring("/media/".length()));
            if (f == null || !f.isFile()) { StandIns.reply(x, 404, "text/plain", "not found"); return; }
            x.getResponseHeaders().set("Content-Type", type(f) != null ? type(f) : "text/plain");
            x.sendResponseHeaders(200, f.length());
            try (OutputStream o = x.getResponseBody()) { Files.copy(f.toPath(), o); }
        });
        server.start();
    }

    // A path below the folder ("0" or "" is the folder itself), or null outside it.
    File file(String rel) throws IOException {
        File f = (rel.isEmpty() || rel.equals("0") ? root : new File(root, rel)).getCanonicalFile();
        return f.getPath().startsWith(root.getPath()) ? f : null;
    }

    static String type(File f) {
        String n = f.getName().toLowerCase();
        return n.endsWith(".srt") ? "text/srt" : TYPES.get(n.substring(n.lastIndexOf('.') + 1));
    }

    String url(String rel) throws IOException {
        StringBuilder s = new StringBuilder("http://127.0.0.1:" + port() + "/media");
        for (String p : rel.split("/")) s.append('/').append(URLEncoder.encode(p, "UTF-8").replace("+", "%20"));
        return s.toString();
    }

    // Browse (BrowseDirectChildren) of a folder; object ids are URL-encoded paths below the folder, "0" the folder itself.
    @Override
    String action(String service, String action, String body) {
        if (service.equals("ConnectionManager") && action.equals("GetProtocolInfo"))
            return "<Source>http-get:*:*:*</Source><Sink></Sink>";
        if (!action.equals("Browse")) return null;
        try {
            String id = StandIns.arg(body, "ObjectID"), path = URLDecoder.decode(id, "UTF-8");
            File dir = file(path);
            if (dir == null || !dir.isDirectory()) return null;
            String prefix = id.equals("0") ? "" : path + "/";
            File[] list = dir.listFiles();
            Arrays.sort(list);
            StringBuilder d = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                    + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
            int n = 0;
            for (File f : list) {
                String rel = prefix + f.getName(), t = type(f), title = StandIns.esc(f.getName());
                if (f.isDirectory())
                    d.append("<container id=\"").append(URLEncoder.encode(rel, "UTF-8")).append("\" parentID=\"").append(StandIns.esc(id)).append("\" restricted=\"1\"><dc:title>")
                            .append(title).append("</dc:title><upnp:class>object.container.storageFolder</upnp:class></container>");
                else if (t != null && !t.startsWith("text")) {
                    String base = rel.substring(0, rel.lastIndexOf('.') < 0 ? rel.length() : rel.lastIndexOf('.'));
                    File srt = new File(root, base + ".srt");
                    d.append("<item id=\"").append(URLEncoder.encode(rel, "UTF-8")).append("\" parentID=\"").append(StandIns.esc(id)).append("\" restricted=\"1\"><dc:title>")
                            .append(title).append("</dc:title><upnp:class>object.item.").append(t.startsWith("video") ? "videoItem" : t.startsWith("audio") ? "audioItem.musicTrack" : "imageItem.photo")
                            .append("</upnp:class><res protocolInfo=\"http-get:*:").append(t).append(":*\" size=\"").append(f.length()).append("\">")
                            .append(StandIns.esc(url(rel))).append("</res>");
                    if (t.startsWith("video") && srt.isFile()) d.append("<res protocolInfo=\"http-get:*:text/srt:*\">").append(StandIns.esc(url(base + ".srt"))).append("</res>");
                    d.append("</item>");
                } else continue;
                n++;
            }
            // UpdateID is fixed at 1 in this stub, where a real ContentDirectory changes it when
            // the content changes.
            return "<Result>" + StandIns.esc(d.append("</DIDL-Lite>").toString()) + "</Result><NumberReturned>" + n + "</NumberReturned><TotalMatches>" + n
                    + "</TotalMatches><UpdateID>1</UpdateID>";
        } catch (IOException e) {
            return null;
        }
    }

    public static void main(String[] a) throws Exception {
        StandIns.main(new String[]{"dlna", a.length > 0 ? a[0] : "127.0.0.1:0", a.length > 1 ? a[1] : "."});
    }
}
