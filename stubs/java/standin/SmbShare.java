// Stand-in for a LAN SMB file server (what SambaProxy reads through jcifs): one read-only share of a local folder over SMB1 on 127.0.0.1.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers the SMB1 ("NT LM 0.12") calls jcifs makes to read a file: negotiate, session setup and tree
 * connect (any user is let in), query information, open, read and close. No NT SMBs, no Unicode, no
 * writing. URL: smb://127.0.0.1:PORT/SHARE/path.
 */
public class SmbShare {
    private static final int NOT_FOUND = 0xC0000034, BAD_SHARE = 0xC00000CC, UNSUPPORTED = 0xC00000BB, BAD_FID = 0xC0000008;
    private final File root;
    private final String share;
    private final ServerSocket server;

    /** Usage: SmbShare DIR [SHARE] [PORT]; runs until killed. */
    public static void main(String[] args) throws Exception {
        SmbShare s = start(new File(args[0]), args.length > 1 ? args[1] : "share", args.length > 2 ? Integer.parseInt(args[2]) : 1445);
        System.out.println("smb://127.0.0.1:" + s.port() + "/" + s.share + "/");
        Thread.currentThread().join();
    }

    /** Serves dir as share on 127.0.0.1:port (0 picks a free port). */
    public static SmbShare start(File dir, String share, int port) throws IOException {
        return new SmbShare(dir, share, new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
    }

    private SmbShare(File dir, String share, ServerSocket ss) {
        root = dir;
        this.share = share;
        server = ss;
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread h = new Thread(() -> session(s), "SmbShare-session");
                    h.setDaemon(true);
                    h.start();
                } catch (IOException e) {
                    // stopped
                }
            }
        }, "SmbShare");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void session(Socket s) {
        Map<Integer, RandomAccessFile> open = new HashMap<>();
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            while (true) {
                int len = in.readInt() & 0xFFFFFF;
                byte[] req = new byte[len];
                in.readFully(req);
                byte[] rep = reply(req, open);
                out.write(ByteBuffer.allocate(4).putInt(rep.length).array());
                out.write(rep);
                out.flush();
            }
        } catch (IOException e) {
            // the client hung up
        } finally {
            for (RandomAccessFile f : open.values()) try { f.close(); } catch (IOException ignored) { }
        }
    }

    /** Answers one message, following an AndX chain; an error ends the chain and drops its blocks. */
    private byte[] reply(byte[] r, Map<Integer, RandomAccessFile> open) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(r).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = ByteBuffer.allocate(70000).order(ByteOrder.LITTLE_ENDIAN);
        out.put(r, 0, 32);
        out.put(9, (byte) (r[9] | 0x80)).putShort(10, (short) 0x4001); // reply; status32 + long names, no Unicode
        int cmd = r[4] & 0xFF, off = 32, prevAndx = -1, status = 0;
        while (true) {
            int wc = r[off] & 0xFF, words = off + 1, bytes = words + 2 * wc + 2;
            boolean andx = cmd == 0x73 || cmd == 0x75 || cmd == 0x2D || cmd == 0x2E || cmd == 0x74;
            int start = out.position();
            ByteBuffer w = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            status = handle(cmd, in, andx ? words + 4 : words, bytes, start, w, b, out, open);
            if (status != 0) {
                out.position(32).put((byte) 0).putShort((short) 0).putInt(5, status);
                break;
            }
            if (prevAndx >= 0) out.put(prevAndx, (byte) cmd).putShort(prevAndx + 2, (short) start);
            out.put((byte) ((andx ? 2 : 0) + w.position() / 2));
            if (andx) out.putInt(0xFF);
            out.put(w.array(), 0, w.position()).putShort((short) b.size()).put(b.toByteArray());
            if (!andx || (r[words] & 0xFF) == 0xFF) break;
            prevAndx = start + 1;
            cmd = r[words] & 0xFF;
            off = in.getShort(words + 2) & 0xFFFF;
        }
        byte[] rep = new byte[out.position()];
        out.get(0, rep);
        return rep;
    }

    private int handle(int cmd, ByteBuffer in, int w0, int b0, int start, ByteBuffer w, ByteArrayOutputStream b,
                       ByteBuffer hdr, Map<Integer, RandomAccessFile> open) throws IOException {
        switch (cmd) {
            case 0x72: // NEGOTIATE: NT LM 0.12 (always jcifs' only dialect), user security, encrypted passwords, status32
                w.putShort((short) 0).put((byte) 3).putShort((short) 10).putShort((short) 1).putInt(65535).putInt(65536)
                        .putInt(0).putInt(0x40).putLong((System.currentTimeMillis() + 11644473600000L) * 10000).putShort((short) 0).put((byte) 8);
                b.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
                b.write("WORKGROUP\0".getBytes(StandardCharsets.US_ASCII));
                return 0;
            case 0x73: // SESSION_SETUP_ANDX
                hdr.putShort(28, (short) 100);
                w.putShort((short) 0);
                b.write("Unix\0Castie standin\0WORKGROUP\0".getBytes(StandardCharsets.US_ASCII));
                return 0;
            case 0x75: { // TREE_CONNECT_ANDX: words Flags, PasswordLength; bytes password, \\host\SHARE, service
                String path = cstr(in, b0 + (in.getShort(w0 + 2) & 0xFFFF));
                if (!path.substring(path.lastIndexOf('\\') + 1).equalsIgnoreCase(share)) return BAD_SHARE;
                hdr.putShort(24, (short) 1);
                w.putShort((short) 1);
                b.write("A:\0NTFS\0".getBytes(StandardCharsets.US_ASCII));
                return 0;
            }
            case 0x08: { // QUERY_INFORMATION: attributes, mtime, size
                File f = file(cstr(in, b0 + 1));
                if (f == null) return NOT_FOUND;
                w.putShort((short) (f.isDirectory() ? 0x10 : 0x20)).putInt((int) (f.lastModified() / 1000)).putInt((int) f.length()).put(new byte[10]);
                return 0;
            }
            case 0x2D: { // OPEN_ANDX (read only)
                File f = file(cstr(in, b0));
                if (f == null || f.isDirectory()) return NOT_FOUND;
                int fid = open.size() + 1;
                while (open.containsKey(fid)) fid++;
                open.put(fid, new RandomAccessFile(f, "r"));
                w.putShort((short) fid).putShort((short) 0x20).putInt((int) (f.lastModified() / 1000)).putInt((int) f.length())
                        .putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 1).put(new byte[6]);
                return 0;
            }
            case 0x2E: { // READ_ANDX: fid, offset, max count [, offset high]; the data follows ByteCount
                RandomAccessFile f = open.get(in.getShort(w0) & 0xFFFF);
                if (f == null) return BAD_FID;
                long pos = (in.getInt(w0 + 2) & 0xFFFFFFFFL) | ((in.get(w0 - 5) & 0xFF) == 12 ? (long) in.getInt(w0 + 16) << 32 : 0);
                byte[] data = new byte[(int) Math.max(0, Math.min(in.getShort(w0 + 6) & 0xFFFF, f.length() - pos))];
                f.seek(pos);
                f.readFully(data);
                w.putShort((short) -1).putShort((short) 0).putShort((short) 0).putShort((short) data.length)
                        .putShort((short) (start + 27)).putShort((short) 0).put(new byte[8]);
                b.write(data);
                return 0;
            }
            case 0x04: { // CLOSE
                RandomAccessFile f = open.remove(in.getShort(w0) & 0xFFFF);
                if (f == null) return BAD_FID;
                f.close();
                return 0;
            }
            case 0x71: case 0x74: case 0x2B: // TREE_DISCONNECT, LOGOFF_ANDX, ECHO
                return 0;
            default:
                return UNSUPPORTED;
        }
    }

    private static String cstr(ByteBuffer in, int at) {
        int end = at;
        while (end < in.limit() && in.get(end) != 0) end++;
        return new String(in.array(), at, end - at, StandardCharsets.ISO_8859_1);
    }

    /** The share's file for an SMB path ("\dir\name"), or null when absent or outside the share. */
    private File file(String smbPath) {
        String p = smbPath.replace('\\', '/');
        if (p.contains("/../") || p.endsWith("/..")) return null;
        File f = new File(root, p);
        return f.exists() ? f : null;
    }
}
