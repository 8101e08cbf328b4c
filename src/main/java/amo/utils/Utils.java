package amo.utils;

import amo.castie.roku.CastieLoader;
import amo.castie.roku.MediaObject;
import amo.castie.roku.Purchase;
import amo.castie.torrents.CastieTorrentFS;
import amo.smb.SambaServers;
import amo.upnp.impls.InternetGatewayDevice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.connectsdk.core.upnp.ssdp.ContentFiles;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

/** The app's helper hub. Its preferences are the default SharedPreferences of CastieLoader.mAppContext. */
public class Utils {
    private static final String TAG = "CastieUtils";
    private static final int LAN_PORT = 8090, SMB_PORT = 8091; // LocalProxy / SambaProxy (SambaProxy binds 8091)
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, computed in long.
     */
    private static final long SS_TTL = 24L * 60 * 60 * 1000; // share tokens live one day
    private static final List<String> SKUS = Arrays.asList("castie_license", "castie_pandudp", "castie_ppbp", "castie_pdlp");
    private static final Map<String, String> MIME = new HashMap<>();
    static {
        // Alternating extension and mime type. The list needs an even count, and a repeated
        // extension keeps its last type.
        String[] t = ("mp4 video/mp4 m4v video/x-m4v mkv video/x-matroska webm video/webm avi video/x-msvideo "
                + "mov video/quicktime wmv video/x-ms-wmv flv video/x-flv 3gp video/3gpp ts video/mp2t mpg video/mpeg "
                + "mpeg video/mpeg m3u8 application/x-mpegURL m3u audio/x-mpegurl mp3 audio/mpeg m4a audio/mp4 aac audio/aac "
                + "ogg audio/ogg oga audio/ogg opus audio/opus flac audio/flac wav audio/x-wav wma audio/x-ms-wma "
                + "jpg image/jpeg jpeg image/jpeg png image/png gif image/gif bmp image/bmp webp image/webp").split(" ");
        for (int i = 0; i < t.length; i += 2) MIME.put(t[i], t[i + 1]);
    }
    /**
     * At most eight digits, without leading zeros, so it can be shorter. It is fixed for the life
     * of the process.
     */
    private static final String WIFI_PIN = Long.toString(Math.abs(new SecureRandom().nextLong()) % 100000000L);
    /**
     * Copy-on-write, so removeExpiredSS can remove while iterating, and LocalProxy can iterate
     * while tokens are added.
     */
    private static final List<ServerSecurity> serverSecurity = new CopyOnWriteArrayList<>();
    private static boolean pbCharged;

    private static Context ctx() {
        return CastieLoader.mAppContext;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ctx());
    }

    // ---- network, ports, PIN ----

    /** The phone's Wi-Fi IPv4 address; 127.0.0.1 when there is none (e.g. off-device). */
    public static String getLocalIpAddress() {
        try {
            WifiManager wm = (WifiManager) ctx().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The address comes low byte first: 0x0501A8C0 reads as 192.168.1.5. A value of 0
            // means no Wi-Fi address.
            int ip = wm.getConnectionInfo().getIpAddress();
            if (ip != 0)
                return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
        } catch (Exception e) {
        }
        return "127.0.0.1";
    }

    public static int getLANPort() { return LAN_PORT; }

    public static int getSMBPort() { return SMB_PORT; }

    /** The PIN every local URL carries as ?pin=; one per process, checked by the local servers. */
    public static String getWifiPIN() { return WIFI_PIN; }

    /** A random number of n digits. */
    public static int getWifiRandom(int n) {
        // n must be 1 to 9. For n = 3, lo = 100 and the result is 100 + 0..899, so 100 to 999.
        int lo = (int) Math.pow(10, n - 1);
        return lo + new SecureRandom().nextInt(9 * lo);
    }

    public static boolean isWiFi(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getWAN() { return prefs().getString("userWAN", ""); }

    public static void setWAN(String wan) { prefs().edit().putString("userWAN", wan).apply(); }

    /** Asks the router (UPnP IGD) for the external address now; "" when none answers. */
    public static String grabWANNow() {
        try {
            // Waits up to 3000 ms for gateways and asks only the first one found.
            InternetGatewayDevice[] d = InternetGatewayDevice.getDevices(3000);
            String w = d == null || d.length == 0 ? null : d[0].getExternalIPAddress();
            if (w != null) return w;
        } catch (Exception e) {
        }
        return "";
    }

    // ---- mime, URLs, titles ----

    private static String path(String url) {
        if (url == null) return "";
        int q = url.indexOf('?'), h = url.indexOf('#');
        // Cuts at whichever of '?' or '#' comes first.
        if (h >= 0 && (q < 0 || h < q)) q = h;
        return q >= 0 ? url.substring(0, q) : url;
    }

    /** The extension of the URL's last path segment, without its dot; "" when it has none (a page, for CastieBookmarks). */
    public static String getMimeExt(String url) {
        String p = path(url);
        p = p.substring(p.lastIndexOf('/') + 1);
        int d = p.lastIndexOf('.');
        String e = d < 0 ? "" : p.substring(d + 1).toLowerCase();
        return e.matches("[a-z0-9]{1,5}") ? e : "";
    }

    /** The media mime type of a URL or path, "" when it is not a known media type. */
    public static String getMime(String url) {
        String e = getMimeExt(url);
        String m = e == null ? null : MIME.get(e);
        return m == null ? "" : m;
    }

    /** Castable media: video, audio, image or an HLS/m3u playlist. */
    public static boolean validateMime(String url) {
        return !getMime(url).equals("");
    }

    /** A URL seen in the WebView counts as media when it is video, audio or a playlist (not images, not HLS segments). */
    public static boolean validateMimeWV(String url) {
        String m = getMime(url);
        // video/mp2t is left out so single HLS segments are not picked up as media.
        return (m.startsWith("video/") || m.startsWith("audio/") || m.contains("mpegURL")) && !m.equals("video/mp2t");
    }

    public static String validateMimeWVS(String url) {
        return validateMimeWV(url) ? getMime(url) : "";
    }

    /** DLNA contentFeatures for the URL's type: streaming for audio/video, interactive for the rest. */
    public static String getDLNAFlags(String url) {
        String m = getMime(url);
        // Video and audio get flags starting 017; everything else gets 00F.
        return "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS="
                + (m.startsWith("video/") || m.startsWith("audio/") ? "017" : "00F") + "00000000000000000000000000000";
    }

    public static String doEncode(String s) { return Uri.encode(s); }

    public static String doDecode(String s) { return Uri.decode(s); }

    /** Encodes a local path for a URL, keeping its slashes. */
    public static String doEncodeUnwise(String s) { return Uri.encode(s, "/"); }

    /** The decoded last path segment; magnet links are returned as they are. */
    public static String getFileNameFromUri(String uri) {
        if (uri == null) return "";
        // The prefix test is case-sensitive.
        if (uri.startsWith("magnet")) return uri;
        String p = path(uri);
        String n = Uri.decode(p.substring(p.lastIndexOf('/') + 1));
        // A URL ending in '/' has an empty last segment, so the whole uri is returned.
        return n.equals("") ? uri : n;
    }

    /** The display name (&dn=) of a magnet link, "" when it has none. */
    public static String getMagnetTitle(String magnet) {
        // Without '?' the whole string is searched. "magnet:?xt=...&dn=My+Movie" gives "My Movie";
        // if decoding fails, the raw value is returned.
        for (String kv : magnet.substring(magnet.indexOf('?') + 1).split("&"))
            if (kv.startsWith("dn=")) {
                try {
                    return URLDecoder.decode(kv.substring(3), "UTF-8");
                } catch (Exception e) {
                    return kv.substring(3);
                }
            }
        return "";
    }

    public static String getTorrentTitle(String url) {
        String n = getFileNameFromUri(url);
        // Case-insensitive; ".torrent" is 8 characters.
        return n.toLowerCase().endsWith(".torrent") ? n.substring(0, n.length() - 8) : n;
    }

    /**
     * Years 19xx/20xx, resolutions such as 1080p, codecs, rip sources and SxxEyy episode tags.
     */
    private static final Pattern JUNK = Pattern.compile(
            "(?i)\\b((19|20)\\d\\d|\\d{3,4}p|x26[45]|h26[45]|hevc|xvid|divx|bluray|brrip|bdrip|dvdrip|webrip|web-dl|hdtv|hdrip|s\\d\\de\\d\\d)\\b");

    /** A readable title from a file name: no extension, dots/underscores as spaces, cut at year/quality tags. */
    public static String stripTitle(String name) {
        if (name == null) return "";
        String t = name;
        String e = getMimeExt(t);
        // Only known media extensions are removed, so "Show.S01" keeps "S01" until the tag cut.
        if (e != null && MIME.containsKey(e)) t = t.substring(0, t.length() - e.length() - 1);
        t = t.replaceAll("\\[[^\\]]*\\]|\\([^)]*\\)", " ").replace('.', ' ').replace('_', ' ');
        Matcher m = JUNK.matcher(t);
        // Cuts at the first tag unless it is at position 0. "The.Movie.2019.1080p.x264.mkv" gives
        // "The Movie", while a name starting with a year keeps it.
        if (m.find() && m.start() > 0) t = t.substring(0, m.start());
        return t.replaceAll("\\s+", " ").replaceAll("[\\s-]+$", "").trim();
    }

    // ---- Samba ----

    /** The servers SambaConfig saved as JSON under "sambaservers"; empty when none. */
    public static List<SambaServers> getSambaServers() {
        List<SambaServers> l = null;
        try {
            // An empty or absent value parses to null; malformed JSON is logged. Both end as an
            // empty list.
            l = new Gson().fromJson(prefs().getString("sambaservers", ""), new TypeToken<List<SambaServers>>() {}.getType());
        } catch (Exception e) {
            Log.w(TAG, "sambaservers unreadable", e);
        }
        return l == null ? new ArrayList<SambaServers>() : l;
    }

    private static SambaServers archiveServer() {
        // Accepts "host:::share" or "host/share/folder"; the host is everything before the first
        // '/'.
        String t = prefs().getString("sambaArchive", "").replace(":::", "/");
        String host = t.indexOf('/') < 0 ? t : t.substring(0, t.indexOf('/'));
        for (SambaServers s : getSambaServers()) if (s.getSourceIP().equals(host)) return s;
        // A host with no saved entry gets blank credentials.
        return new SambaServers("", host, "", "", "");
    }

    /** The user name saved for the archive server's host. */
    public static String getSambaUsername() { return archiveServer().getUsername(); }

    public static String getSambaPassword() { return archiveServer().getPassword(); }

    /** Stores the archive target: "host:::share" from the wizard or "host/share/folder". */
    public static void setSAMBA(String target) {
        prefs().edit().putString("sambaArchive", target).apply();
    }

    private static NtlmPasswordAuthentication auth(String host, String user, String pass) {
        // A blank user or password gives null, so no explicit login is passed.
        return user.equals("") || pass.equals("") ? null : new NtlmPasswordAuthentication(host, user, pass);
    }

    private static void smbTimeouts() {
        // These are process-wide jcifs settings: 4 s socket and response timeouts and a 1 s
        // NetBIOS retry.
        jcifs.Config.setProperty("jcifs.smb.client.soTimeout", "4000");
        jcifs.Config.setProperty("jcifs.smb.client.responseTimeout", "4000");
        jcifs.Config.setProperty("jcifs.netbios.retryTimeout", "1000");
    }

    /** The visible shares of a server root, joined by ":::"; "AuthException" on a login failure, "1" when unreachable. */
    public static String returnRootSamba(SmbFile root) {
        smbTimeouts();
        try {
            StringBuilder sb = new StringBuilder();
            for (SmbFile f : root.listFiles()) {
                String n = f.getName().replace("/", "");
                // Listed names end in '/', which is removed. Shares ending in '$' are hidden
                // shares and are skipped.
                if (!n.endsWith("$")) sb.append(sb.length() > 0 ? ":::" : "").append(n);
            }
            return sb.toString();
        } catch (SmbAuthException e) {
            return "AuthException";
        } catch (Exception e) {
            return "1";
        }
    }

    /** Scans the phone's own /24 for SMB servers (port 445) and lists their shares as "host:::share". */
    public ArrayList<String> sambaScanner() {
        final ArrayList<String> found = new ArrayList<>();
        String ip = getLocalIpAddress();
        // getLocalIpAddress never returns null; without Wi-Fi it scans 127.0.0.x.
        if (ip == null || ip.lastIndexOf('.') < 0) return found;
        final String net = ip.substring(0, ip.lastIndexOf('.') + 1);
        final List<SambaServers> saved = getSambaServers();
        smbTimeouts();
        ExecutorService ex = Executors.newFixedThreadPool(32);
        // Probes .1 to .254 on 32 threads.
        for (int i = 1; i < 255; i++) {
            final String host = net + i;
            ex.execute(new Runnable() {
                public void run() {
                    try (Socket s = new Socket()) {
                        // A 300 ms connect to port 445 filters out hosts before the slower SMB
                        // listing.
                        s.connect(new InetSocketAddress(host, 445), 300);
                    } catch (Exception e) {
                        return;
                    }
                    NtlmPasswordAuthentication a = null;
                    // If several saved entries match the host, the last one wins.
                    for (SambaServers sv : saved)
                        if (sv.getSourceIP().equals(host)) a = auth(host, sv.getUsername(), sv.getPassword());
                    try {
                        String shares = returnRootSamba(new SmbFile("smb://" + host + "/", a));
                        if (shares.equals("1") || shares.equals("AuthException")) return;
                        for (String sh : shares.split(":::"))
                            if (!sh.equals("")) synchronized (found) { found.add(host + ":::" + sh); }
                    } catch (Exception e) {
                    }
                }
            });
        }
        ex.shutdown();
        try {
            // Waits up to 60 s, then interrupts what is left and returns what was found so far.
            ex.awaitTermination(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        ex.shutdownNow();
        synchronized (found) {
            Collections.sort(found);
            return new ArrayList<>(found);
        }
    }

    /** Copies a local file or folder to the archive target set by setSAMBA (or to target when given). One at a time. */
    public static synchronized void AddToArchiveQueue(String target, String uri, Context c) {
        String dest = (target == null || target.equals("") ? prefs().getString("sambaArchive", "") : target).replace(":::", "/");
        File src = new File(uri);
        if (dest.equals("") || !src.exists()) {
            sendToast(c, dest.equals("") ? "Please set a Samba archive folder first." : "Nothing to archive.", Toast.LENGTH_LONG);
            return;
        }
        if (!dest.endsWith("/")) dest += "/";
        String host = dest.substring(0, dest.indexOf('/'));
        smbTimeouts();
        try {
            // Credentials come from the saved archive host even when target is given. Directory
            // SMB URLs must end in '/'.
            copy(src, new SmbFile("smb://" + dest + src.getName() + (src.isDirectory() ? "/" : ""),
                    auth(host, getSambaUsername(), getSambaPassword())));
            sendToast(c, "Archived: " + src.getName(), Toast.LENGTH_LONG);
        } catch (Exception e) {
            sendToast(c, "Archiving failed: " + e.getMessage(), Toast.LENGTH_LONG);
        }
    }

    private static void copy(File src, SmbFile dst) throws Exception {
        if (src.isDirectory()) {
            if (!dst.exists()) dst.mkdirs();
            // An unreadable folder gives null here and is created empty on the server.
            File[] kids = src.listFiles();
            if (kids != null) for (File k : kids)
                copy(k, new SmbFile(dst, k.getName() + (k.isDirectory() ? "/" : "")));
            return;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new SmbFileOutputStream(dst)) {
            byte[] b = new byte[65536];
            // Copies in 64 KiB blocks until read returns 0 or -1.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        }
    }

    // ---- playlists ----

    /** A playlist of the media files directly inside an SMB folder, streamed through SambaProxy; null when none. */
    public static List<MediaObject> generatePlayList(SmbFile dir) {
        List<MediaObject> l = new ArrayList<>();
        try {
            for (SmbFile f : dir.listFiles()) {
                String loc = f.getPath();
                if (f.isDirectory() || !validateMime(loc)) continue;
                MediaObject m = new MediaObject(loc, true, false, false, 6);
                m.setItemUrl("http://" + getLocalIpAddress() + ":" + getSMBPort() + "/stream.smb/"
                        + loc.replace("smb://", "").replace(" ", "%20"));
                l.add(m);
            }
        } catch (Exception e) {
            // Any listing failure gives null, the same as an empty folder.
            return null;
        }
        return l.isEmpty() ? null : sorted(l);
    }

    /** A playlist of the media files directly inside a local folder; null when none. */
    public static List<MediaObject> generatePlayList(File dir) {
        List<MediaObject> l = new ArrayList<>();
        File[] fs = dir.listFiles();
        if (fs == null) return null;
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        for (File f : fs) {
            if (f.isDirectory() || !validateMime(f.getName())) continue;
            MediaObject m = new MediaObject(f.getAbsolutePath(), false, false, false, 6);
            // The URL is the path relative to external storage. "/storage/emulated/0/Movies/a.mp4"
            // becomes "/Movies/a.mp4", which LocalProxy resolves back.
            m.setItemUrl(f.getAbsolutePath().replace(root, ""));
            l.add(m);
        }
        return l.isEmpty() ? null : sorted(l);
    }

    /** A playlist of the media items of a DLNA Browse result, in server order; null when none. */
    public static List<MediaObject> generatePlayList(List<ContentFiles> files) {
        if (files == null) return null;
        List<MediaObject> l = new ArrayList<>();
        for (ContentFiles cf : files) {
            // Items without a URL or of an unknown media type are skipped.
            if (cf.itemUrl == null || cf.itemUrl.equals("") || !validateMime(cf.itemUrl)) continue;
            MediaObject m = new MediaObject(cf.dcTitle, false, false, true, 6);
            m.setItemUrl(cf.itemUrl);
            m.setLocation(cf.itemUrl);
            m.setDesc(cf.dcDesc);
            m.setCoverLocation(cf.dcAlbumArt);
            if (cf.duration != null) m.setDuration(cf.duration);
            if (cf.subUrl != null && !cf.subUrl.equals("")) m.setSubinfo(cf.subUrl);
            l.add(m);
        }
        return l.isEmpty() ? null : l;
    }

    private static List<MediaObject> sorted(List<MediaObject> l) {
        // Sorted by location, ignoring case.
        Collections.sort(l, (a, b) -> a.getLocation().compareToIgnoreCase(b.getLocation()));
        return l;
    }

    // ---- share tokens ----

    public static void addServerSecurity(ServerSecurity s) {
        // A null token is ignored.
        if (s != null) serverSecurity.add(s);
    }

    /** The live share tokens (expired ones are dropped first). */
    public static Collection<ServerSecurity> getServerSecurity() {
        // Expired tokens are removed on every call; the live list itself is returned, not a copy.
        removeExpiredSS();
        return serverSecurity;
    }

    public static void removeExpiredSS() {
        long now = System.currentTimeMillis();
        for (ServerSecurity s : serverSecurity)
            if (s.created == null || s.created.getTime() + SS_TTL < now) serverSecurity.remove(s);
    }

    // ---- licence, credits, purchases ----

    /** A device-bound secret: the app's ANDROID_ID and package. */
    public static String getCredentials() {
        Context c = ctx();
        return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID) + ":" + c.getPackageName();
    }

    public static SecretKey generateKey() throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        // 256-bit AES key.
        kg.init(256);
        return kg.generateKey();
    }

    /** True only when the stored "amoPaid" decrypts to "isValid" with getCredentials() + "installToken". */
    public static boolean checkIsValid() {
        SharedPreferences p = prefs();
        String c = p.getString("amoPaid", "Invalid");
        // The default "Invalid" means nothing is stored, so false is returned without decrypting;
        // any decrypt failure is also false.
        if (c.equals("Invalid")) return false;
        try {
            return flipperCrypto.decrypt(c, getCredentials() + p.getString("installToken", "")).equals("isValid");
        } catch (Exception e) {
            return false;
        }
    }

    /** kind 1 = download, 0 = play: a valid licence, else the credits bought in packs ("curd" / "pbpc"). */
    public static boolean canPlayOrDownload(boolean isPaid, int kind) {
        if (isPaid && checkIsValid()) return true;
        // Any positive credit count allows the action.
        return prefs().getInt(kind == 1 ? "curd" : "pbpc", 0) > 0;
    }

    private static int add(String key, int d) {
        SharedPreferences p = prefs();
        // Clamped at 0. commit writes synchronously, so the new count is stored before returning.
        int n = Math.max(0, p.getInt(key, 0) + d);
        p.edit().putInt(key, n).commit();
        return n;
    }

    /**
     * The downloads left ("curd", 0 = none). Before a download (true,true,..) and after one ended or
     * failed (..,true,..) it is read; after packs are credited or ads set up (..,true) the normalised
     * count is written back.
     */
    public static int curDownloads(boolean starting, boolean check, boolean refresh, boolean credited) {
        // Only credited writes anything; the other flags do not change the result. A stored
        // negative value reads as 0.
        return credited ? add("curd", 0) : Math.max(0, prefs().getInt("curd", 0));
    }

    public static void subtractAndSaveDL() { add("curd", -1); }

    /** A free user's playback passed 90%: it uses one playback credit. */
    public static synchronized void subtractAndSavePB() {
        // Sets pbCharged so the decrementPBPCS call at the end does not charge this playback a
        // second time.
        add("pbpc", -1);
        pbCharged = true;
    }

    /** A counted playback ended: charges it unless subtractAndSavePB already did. */
    public static synchronized void decrementPBPCS() {
        // Charges now only when no 90% charge happened, then resets the flag for the next
        // playback.
        if (!pbCharged) add("pbpc", -1);
        pbCharged = false;
    }

    /** Credits a consumed pack: playbacks and downloads. */
    public static void setPBPacks(int playbacks, int downloads) {
        add("pbpc", playbacks);
        add("curd", downloads);
    }

    /** Packs present but not valid: their credits go. */
    public static void revokePAND() {
        // Both counts are written as 0 synchronously.
        prefs().edit().putInt("pbpc", 0).putInt("curd", 0).commit();
    }

    /** A purchase of one of the app's products, in the purchased state. */
    public static boolean isValidPurchase(Purchase p) {
        // State 0 is the purchased state, and the SKU must be one of SKUS.
        return p != null && p.getPurchaseState() == 0 && SKUS.contains(p.getSku());
    }

    public static boolean checkPurchaseRandomE(Purchase p) { return isValidPurchase(p); }

    public static boolean checkPurchaseRandomX(Purchase p) { return isValidPurchase(p); }

    // ---- UI and system ----

    /** Shows a toast on the main thread; a null context falls back to the application's. */
    public static void sendToast(Context c, final String msg, final int len) {
        final Context t = c != null ? c : ctx();
        // With no context at all, nothing is shown.
        if (t == null) return;
        // Posted to the main looper, so this can be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(t, msg, len).show();
            }
        });
    }

    /** A simple OK dialog (tag names the popup, e.g. "nps"); a toast when c is no live activity. */
    public static void uniPopup(String title, String msg, String tag, Context c) {
        // A finishing or non-activity context cannot host a dialog, so a toast is shown instead.
        if (!(c instanceof Activity) || ((Activity) c).isFinishing()) {
            sendToast(c, title + "\n" + msg, Toast.LENGTH_LONG);
            return;
        }
        Log.i(TAG, "popup " + tag);
        new AlertDialog.Builder(c).setTitle(title).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
    }

    /** True when battery optimisation is off for the app. */
    public static boolean detectBO(Context c) {
        // Before API 23 there is no battery optimisation to disable.
        if (Build.VERSION.SDK_INT < 23) return true;
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    public static void askBatteryPermission(Activity a) {
        if (Build.VERSION.SDK_INT < 23) return;
        try {
            // Asks directly for this package. If no activity handles that intent, the general
            // settings list is opened instead.
            a.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + a.getPackageName())));
        } catch (Exception e) {
            try {
                a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception ignored) {
            }
        }
    }

    public static void createNotificationChannel(Context c) {
        CastieTorrentFS.createNotificationChannel(c);
    }

    /** Creates /Castie/Downloads on external storage; "true" when it exists afterwards. */
    public static String createFolders() {
        File d = new File(Environment.getExternalStorageDirectory(), "Castie" + File.separator + "Downloads");
        // Returns "true" or "false" as a string.
        return String.valueOf(d.isDirectory() || d.mkdirs());
    }

    public static String getDeviceName() {
        String m = Build.MODEL == null ? "" : Build.MODEL, f = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        // Avoids repeating the manufacturer when the model already starts with it.
        return m.toLowerCase().startsWith(f.toLowerCase()) ? m : f + " " + m;
    }

    public static boolean getAnimation() { return prefs().getBoolean("animation", true); }

    public static boolean getSubtitleAuto() { return prefs().getBoolean("subtitleAD", true); }
}
