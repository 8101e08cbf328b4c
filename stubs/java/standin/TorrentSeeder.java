// Stand-in for the torrent peers of the internet: seeds a generated .mp4 from a jlibtorrent session on 127.0.0.1 and gives a magnet link naming that peer (x.pe=127.0.0.1:PORT).
package standin;

import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.SessionParams;
import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.TorrentBuilder;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.swig.settings_pack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;

public class TorrentSeeder {
    private SessionManager session;
    private File file;
    private String magnet;

    /** Makes dir/castie-sample.mp4 of size random bytes and seeds it; returns once it is seeding. */
    public static TorrentSeeder start(File dir, int size) throws Exception {
        return start(dir, size, 0);
    }

    /** As start(dir, size), uploading at most bytesPerSecond (0: no limit), as a slow peer of the internet would. */
    public static TorrentSeeder start(File dir, int size, int bytesPerSecond) throws Exception {
        TorrentSeeder seeder = new TorrentSeeder();
        seeder.seed(dir, size, bytesPerSecond);
        return seeder;
    }

    private void seed(File dir, int size, int bytesPerSecond) throws Exception {
        loadNatives();
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        dir.mkdirs();
        file = new File(dir, "castie-sample.mp4");
        Files.write(file.toPath(), data);
        TorrentInfo ti = TorrentInfo.bdecode(new TorrentBuilder().path(file).generate().entry().bencode());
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
        session = new SessionManager();
        session.start(new SessionParams(sp));
        session.download(ti, dir);
        for (int i = 0; i < 200; i++) {
            TorrentHandle h = session.find(ti.infoHash());
            int port = session.swig().listen_port();
            if (h != null && h.isValid() && h.status().isPaused()) {
                h.setAutoManaged(false); // else the session's queue starts it only after half a minute
                h.resume();
            }
            if (port > 0 && h != null && h.isValid() && h.status().isSeeding()) {
                h.setUploadLimit(bytesPerSecond);
                // A magnet link from the internet finds its peers through trackers or the DHT;
                // this one reaches the file only through the x.pe peer, as DHT and local discovery
                // are off.
                magnet = ti.makeMagnetUri() + "&x.pe=127.0.0.1:" + port;
                return;
            }
            Thread.sleep(50);
        }
        session.stop();
        throw new IllegalStateException("seeder did not start");
    }

    /** A magnet link with the seeded file's name (dn) and this seeder as its only peer. */
    public String magnet() { return magnet; }

    /** The seeded file. */
    public File file() { return file; }

    public void stop() { session.stop(); }

    /** Seeds until killed: java standin.TorrentSeeder [dir] [bytes]; prints the magnet link. */
    public static void main(String[] args) throws Exception {
        File dir = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("seeder").toFile();
        TorrentSeeder seeder = start(dir, args.length > 1 ? Integer.parseInt(args[1]) : 300_000);
        System.out.println(seeder.magnet());
        Runtime.getRuntime().addShutdownHook(new Thread(seeder::stop));
        Thread.currentThread().join();
    }

    /** jlibtorrent loads jlibtorrent.jni.path: a copy of jlibtorrent-linux's library for this machine's architecture. */
    private static void loadNatives() throws Exception {
        String arch = System.getProperty("os.arch");
        String dir = arch.equals("aarch64") ? "arm64" : arch.equals("amd64") || arch.equals("x86_64") ? "x86_64"
                : arch.matches("i.86|x86") ? "x86" : arch.startsWith("arm") ? "arm" : arch;
        File so = File.createTempFile("jlibtorrent", ".so");
        so.deleteOnExit();
        try (InputStream in = TorrentSeeder.class.getResourceAsStream("/lib/" + dir + "/libjlibtorrent.so");
             OutputStream out = new FileOutputStream(so)) {
            in.transferTo(out);
        }
        System.setProperty("jlibtorrent.jni.path", so.getAbsolutePath());
    }
}
