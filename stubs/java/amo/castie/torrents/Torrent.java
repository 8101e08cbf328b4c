// Stand-in for the torrent-streaming library's Torrent (no registry serves it): one torrent of a TorrentStream over a jlibtorrent TorrentHandle.
package amo.castie.torrents;

import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Torrent {
    private static final List<String> VIDEO = Arrays.asList("mp4", "m4v", "mkv", "avi", "mov", "webm", "wmv", "flv",
            "mpg", "mpeg", "ts", "3gp", "ogv");

    final TorrentStream stream;
    final TorrentHandle handle;
    private final File saveDir;
    private final boolean fullDownload;
    private TorrentInfo info;
    private File videoFile;
    private int bufferFirst, bufferLast;
    boolean ready, finished, failed;

    Torrent(TorrentStream stream, TorrentHandle handle, File saveDir, boolean fullDownload) {
        this.stream = stream;
        this.handle = handle;
        this.saveDir = saveDir;
        this.fullDownload = fullDownload;
    }

    public TorrentHandle getTorrentHandle() { return handle; }

    /** The largest video file of the torrent (the largest file if none looks like video); null before the metadata. */
    public File getVideoFile() { return videoFile; }

    public boolean isFullDownload() { return fullDownload; }

    public long fullDownloadSize() { return info == null ? 0 : info.totalSize(); }

    /** Where the torrent's content goes: the file of a one-file torrent, else its folder. */
    public File getSaveLocation() { return info == null ? saveDir : new File(saveDir, info.name()); }

    public void pause() {
        handle.setAutoManaged(false); // else the session's queue would resume it
        handle.pause();
    }

    /** Picks the video file and the pieces that playback waits for; returns its index. */
    int select(TorrentInfo ti, int bufferBytes) {
        FileStorage fs = ti.files();
        int best = -1;
        boolean bestVideo = false;
        for (int i = 0; i < fs.numFiles(); i++) {
            if (fs.padFileAt(i)) continue;
            String name = fs.fileName(i).toLowerCase(Locale.ROOT);
            boolean video = VIDEO.contains(name.substring(name.lastIndexOf('.') + 1));
            if (best < 0 || video && !bestVideo || video == bestVideo && fs.fileSize(i) > fs.fileSize(best)) {
                best = i;
                bestVideo = video;
            }
        }
        bufferFirst = ti.mapFile(best, 0, 1).piece();
        int last = ti.mapFile(best, Math.max(0, fs.fileSize(best) - 1), 1).piece();
        bufferLast = Math.min(last, bufferFirst + Math.max(1, bufferBytes / ti.pieceLength()) - 1);
        videoFile = new File(saveDir, fs.filePath(best));
        info = ti;
        return best;
    }

    int bufferFirst() { return bufferFirst; }
    int bufferLast() { return bufferLast; }

    /** Percent of the buffer pieces downloaded and checked. */
    int bufferProgress() {
        int have = 0;
        for (int i = bufferFirst; i <= bufferLast; i++) {
            if (handle.havePiece(i)) have++;
        }
        return have * 100 / (bufferLast - bufferFirst + 1);
    }
}
