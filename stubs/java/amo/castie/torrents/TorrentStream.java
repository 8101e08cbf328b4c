// Stand-in for the torrent-streaming library's TorrentStream (no registry serves it): streams or downloads torrents over jlibtorrent 1.2.0.4, in one session on 127.0.0.1 without DHT, LSD, UPnP or NAT-PMP.
package amo.castie.torrents;

import amo.castie.torrents.exceptions.DirectoryModifyException;
import amo.castie.torrents.exceptions.TorrentInfoException;
import amo.castie.torrents.listeners.TorrentListener;
import amo.castie.torrents.utils.ThreadUtils;

import android.util.Log;

import com.frostwire.jlibtorrent.AddTorrentParams;
import com.frostwire.jlibtorrent.ErrorCode;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.SessionHandle;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.SessionParams;
import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.Sha1Hash;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.TorrentStatus;
import com.frostwire.jlibtorrent.swig.settings_pack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TorrentStream {
    /** Bytes at the start of the video file that must be there before onStreamReady. */
    private static final int BUFFER_BYTES = 5 * 1024 * 1024;
    private static SessionManager session;
    /** The torrents of every TorrentStream, by info hash: all share the one session. */
    private static final Map<Sha1Hash, Torrent> torrents = new ConcurrentHashMap<>();

    private final TorrentOptions options;
    private final List<TorrentListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String currentUrl;
    private volatile Torrent current;
    private volatile boolean fileDelete;

    private TorrentStream(TorrentOptions options) {
        this.options = options;
    }

    public static TorrentStream init(TorrentOptions options) {
        return new TorrentStream(options);
    }

    public TorrentOptions getOptions() { return options; }

    public void addListener(TorrentListener listener) { listeners.add(listener); }

    /** The magnet link, URL or path last given to startStream. */
    public String getCurrentTorrentFullUrl() { return currentUrl; }

    /** Whether stopStream also deletes the downloaded files (stopAndCancel always does). */
    public void setFileDelete(boolean delete) { fileDelete = delete; }

    /** Adds a magnet link (its x.pe peers included), a .torrent URL or a .torrent file, in the background. */
    public void startStream(final String url) {
        currentUrl = url;
        new Thread(new Runnable() {
            public void run() {
                try {
                    add(url);
                } catch (Exception e) {
                    post(l -> l.onStreamError(null, e));
                }
            }
        }, "TorrentStream").start();
    }

    public void stopStream() {
        if (current != null) stopStream(current.handle);
    }

    public void stopStream(TorrentHandle handle) {
        stop(handle, fileDelete || options.removeFilesAfterStop);
    }

    public void stopAndCancel() {
        if (current != null) stopAndCancel(current.handle);
    }

    public void stopAndCancel(TorrentHandle handle) {
        stop(handle, true);
    }

    private void stop(TorrentHandle handle, boolean deleteFiles) {
        if (handle == null || !handle.isValid()) return;
        Torrent t = torrents.remove(handle.infoHash());
        TorrentStream owner = t != null ? t.stream : this;
        if (t != null && t.finished) {
            owner.post(l -> l.onStreamFinished(handle, true));
        }
        if (deleteFiles) {
            session.remove(handle, SessionHandle.Options.DELETE_FILES);
        } else {
            session.remove(handle);
        }
        owner.post(l -> l.onStreamStopped());
    }

    private interface Call {
        void on(TorrentListener listener);
    }

    /** Listeners hear on the main thread, as the app's code and its views expect. */
    private void post(final Call call) {
        ThreadUtils.runOnUiThread(() -> {
            for (TorrentListener l : listeners) call.on(l);
        });
    }

    private void add(String url) throws Exception {
        SessionManager s = session();
        File dir = new File(options.saveLocation);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new DirectoryModifyException();
        AddTorrentParams params;
        if (url.startsWith("magnet:")) {
            params = AddTorrentParams.parseMagnetUri(url, new AddTorrentParams());
        } else {
            params = new AddTorrentParams();
            try {
                params.torrentInfo(TorrentInfo.bdecode(read(url)));
            } catch (Exception e) {
                throw new TorrentInfoException(e);
            }
        }
        Sha1Hash hash = params.torrentInfo() != null ? params.torrentInfo().infoHash() : params.infoHash();
        TorrentHandle handle = s.find(hash);
        if (handle == null || !handle.isValid()) {
            params.savePath(dir.getAbsolutePath());
            ErrorCode ec = new ErrorCode();
            handle = new SessionHandle(s.swig()).addTorrent(params, ec);
            if (ec.value() != 0) throw new IOException(ec.message());
        }
        handle.setUploadLimit(options.maxUploadSpeed);
        handle.setAutoManaged(false); // else the session's queue starts it late or pauses it
        handle.resume();
        Torrent t = new Torrent(this, handle, dir, options.fullDownload);
        current = t;
        torrents.put(hash, t);
        update(t);
    }

    /** Reports one torrent: its start once the metadata is there, then progress, ready, finished or error. */
    private void update(Torrent t) {
        synchronized (t) {
            TorrentStatus st = t.handle.status();
            if (st.errorCode() != null && st.errorCode().value() != 0) {
                if (!t.failed) {
                    t.failed = true;
                    IOException e = new IOException(st.errorCode().message());
                    post(l -> l.onStreamError(t, e));
                }
                return;
            }
            if (t.getVideoFile() == null) {
                if (st.hasMetadata()) start(t);
                return;
            }
            int buffer = t.bufferProgress();
            StreamStatus status = new StreamStatus(st.progress() * 100f, buffer);
            post(l -> l.onStreamProgress(t, status));
            if (buffer == 100 && !t.ready) {
                t.ready = true;
                post(l -> l.onStreamReady(t));
            }
            if (st.isFinished() && !t.finished) {
                t.finished = true;
                post(l -> l.onStreamFinished(t.handle, false));
            }
        }
    }

    /** Chooses the video file; a stream fetches only it, in order, its first pieces first. */
    private void start(Torrent t) {
        TorrentInfo ti = t.handle.torrentFile();
        int file = t.select(ti, BUFFER_BYTES);
        post(l -> l.onStreamPrepared(t));
        if (!t.isFullDownload()) {
            Priority[] files = Priority.array(Priority.IGNORE, ti.numFiles());
            files[file] = Priority.NORMAL;
            t.handle.prioritizeFiles(files);
            t.handle.setSequentialDownload(true);
        }
        for (int i = t.bufferFirst(); i <= t.bufferLast(); i++) t.handle.piecePriority(i, Priority.SEVEN);
        post(l -> l.onStreamStarted(t));
        update(t);
    }

    /** The shared session, started on first use with the thread that reports every torrent twice a second: it
     * listens on 127.0.0.1 only and finds peers only from magnet x.pe. */
    private static synchronized SessionManager session() throws IOException {
        if (session != null) return session;
        loadNatives();
        SettingsPack sp = new SettingsPack();
        sp.listenInterfaces("127.0.0.1:0");
        sp.setString(settings_pack.string_types.outgoing_interfaces.swigValue(), "127.0.0.1");
        sp.setString(settings_pack.string_types.dht_bootstrap_nodes.swigValue(), "");
        for (settings_pack.bool_types b : new settings_pack.bool_types[] {settings_pack.bool_types.enable_dht,
                settings_pack.bool_types.enable_lsd, settings_pack.bool_types.enable_upnp,
                settings_pack.bool_types.enable_natpmp, settings_pack.bool_types.enable_outgoing_utp,
                settings_pack.bool_types.enable_incoming_utp}) { // TCP only: with port 0 the uTP port differs
            sp.setBoolean(b.swigValue(), false);
        }
        SessionManager s = new SessionManager();
        s.start(new SessionParams(sp));
        Thread poll = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    for (Torrent t : torrents.values()) {
                        if (!t.handle.isValid()) {
                            torrents.values().remove(t);
                            continue;
                        }
                        try {
                            t.stream.update(t);
                        } catch (RuntimeException e) {
                            Log.w("TorrentStream", e);
                        }
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "TorrentStream");
        poll.setDaemon(true);
        poll.start();
        return session = s;
    }

    /** Points jlibtorrent at a copy of jlibtorrent-linux's libjlibtorrent.so built for this machine's architecture. */
    private static void loadNatives() throws IOException {
        String arch = System.getProperty("os.arch");
        String dir = arch.equals("aarch64") ? "arm64" : arch.equals("amd64") || arch.equals("x86_64") ? "x86_64"
                : arch.matches("i.86|x86") ? "x86" : arch.startsWith("arm") ? "arm" : arch;
        InputStream in = TorrentStream.class.getResourceAsStream("/lib/" + dir + "/libjlibtorrent.so");
        if (in == null) return; // not on the classpath: System.loadLibrary("jlibtorrent") as on Android
        File so = File.createTempFile("jlibtorrent", ".so");
        so.deleteOnExit();
        try (OutputStream out = new FileOutputStream(so)) {
            copy(in, out);
        }
        System.setProperty("jlibtorrent.jni.path", so.getAbsolutePath());
    }

    private static byte[] read(String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(url.matches("(?i)(https?|file):.*") ? new URL(url).openStream() : new FileInputStream(url), out);
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream i = in) {
            byte[] buf = new byte[65536];
            for (int n; (n = i.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }
}
