package amo.smb;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Test helper: Debian's real smbd on 127.0.0.1:445 (SMB1/NT1 allowed, as jcifs 1.3.17 needs) with one share
 * "media" over a temp folder of a few small media files, open to one user (the Unix user running it, as smbd
 * needs one) with password PASS. Needs root (port 445) and the samba package (.ci/run installs it).
 */
public class SambaServer {
    /**
     * USER is whoever runs the JVM, so smbpasswd adds that account to the private passdb.
     */
    public static final String SHARE = "media", USER = System.getProperty("user.name"), PASS = "castie-smb";
    public final File root, dir;
    private final Process smbd;

    /** Runs the server until killed: java -cp target/test-classes amo.smb.SambaServer */
    public static void main(String[] a) throws Exception {
        SambaServer s = start();
        System.out.println("smb://127.0.0.1/" + SHARE + "/ user " + USER + " password " + PASS + " folder " + s.dir);
        s.smbd.waitFor();
    }

    public static SambaServer start() throws Exception {
        // If the port already answers, the server on it is not ours and its files would not match
        // clip().
        if (open()) throw new IllegalStateException("127.0.0.1:445 is already taken; smbd needs it");
        return new SambaServer(Files.createTempDirectory("samba").toFile());
    }

    /** The bytes of films/clip.mp4 (the other files are smaller). */
    public static byte[] clip() {
        byte[] b = new byte[5000];
        // Each byte is i * 7 cut to 8 bits: for example, i = 40 gives 280, which is stored as 24.
        // The pattern keeps any offset error visible in the range asserts.
        for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 7);
        return b;
    }

    private SambaServer(File root) throws Exception {
        this.root = root;
        dir = new File(root, SHARE);
        // smb.conf points smbd's private, lock, state, cache and pid directories into root, so
        // these must exist before smbd starts.
        for (String d : new String[] {"private", "lock", "state", "cache", "pid", SHARE + "/films", SHARE + "/music", SHARE + "/photos"})
            new File(root, d).mkdirs();
        Files.write(new File(dir, "films/clip.mp4").toPath(), clip());
        Files.write(new File(dir, "films/clip.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHi\n".getBytes());
        Files.write(new File(dir, "music/song.mp3").toPath(), new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0});
        Files.write(new File(dir, "photos/pic.jpg").toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        File conf = new File(root, "smb.conf");
        Files.writeString(conf.toPath(), "[global]\nserver role = standalone server\ninterfaces = 127.0.0.1\n"
                + "bind interfaces only = yes\nsmb ports = 445\nserver min protocol = NT1\n"
                + "passdb backend = tdbsam:" + root + "/private/passdb.tdb\nprivate dir = " + root + "/private\n"
                + "lock directory = " + root + "/lock\nstate directory = " + root + "/state\ncache directory = " + root
                + "/cache\npid directory = " + root + "/pid\nncalrpc dir = " + root + "/ncalrpc\nlog file = " + root + "/log\nload printers = no\n"
                + "printcap name = /dev/null\ndisable spoolss = yes\n[" + SHARE + "]\npath = " + dir + "\nread only = yes\n"
                + "valid users = " + USER + "\n");
        Process p = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", USER).redirectErrorStream(true).start();
        // With -s, smbpasswd reads the new password and its confirmation from stdin, one per line.
        p.getOutputStream().write((PASS + "\n" + PASS + "\n").getBytes());
        p.getOutputStream().close();
        // Output is read to the end before waitFor, so a full pipe cannot stall the child.
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("smbpasswd: " + out);
        smbd = new ProcessBuilder("smbd", "--foreground", "-s", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(root, "smbd.out")).start();
        // The loop fails once smbd has exited or after 101 pauses of 100 ms, about ten seconds
        // plus the connect timeouts.
        for (int i = 0; !open(); i++) {
            if (!smbd.isAlive() || i > 100) {
                // stop() also removes the temp folder, so a failed start leaves nothing behind.
                stop();
                throw new IllegalStateException("smbd did not start on 127.0.0.1:445 (needs root)");
            }
            Thread.sleep(100);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
    }

    private static boolean open() {
        try (Socket s = new Socket()) {
            // Any failure to connect within 500 ms, refused or timed out, counts as closed.
            s.connect(new InetSocketAddress("127.0.0.1", 445), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void stop() {
        try {
            // smbd starts samba-dcerpcd (share lists) on demand in its own session: stop it too, by its pid file
            File rpc = new File(root, "pid/samba-dcerpcd.pid");
            // The descendants are listed before smbd is destroyed, while they are still its
            // children.
            List<ProcessHandle> ps = new ArrayList<>(smbd.descendants().collect(Collectors.toList()));
            if (rpc.exists()) ProcessHandle.of(Long.parseLong(Files.readString(rpc.toPath()).trim())).ifPresent(h -> {
                ps.addAll(h.descendants().collect(Collectors.toList()));
                h.destroy();
                ps.add(h);
            });
            smbd.destroy();
            smbd.waitFor();
            // Each handle gets up to 5 seconds. A timeout jumps to the catch and skips deleting
            // the folder.
            for (ProcessHandle p : ps) p.onExit().get(5, TimeUnit.SECONDS);
            // Reverse order visits files before the folders that hold them, so each folder is
            // empty when it is deleted.
            Files.walk(root.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (Exception e) {
        }
    }
}
