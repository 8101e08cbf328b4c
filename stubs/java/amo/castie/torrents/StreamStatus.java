// Stand-in for the torrent-streaming library's StreamStatus (no registry serves it): progress of one torrent.
package amo.castie.torrents;

public class StreamStatus {
    /** Percent (0-100) of the wanted bytes: the video file when streaming, the whole torrent when downloading. */
    public final float progress;
    /** Percent (0-100) of the first pieces of the video file that playback waits for. */
    public final int bufferProgress;

    StreamStatus(float progress, int bufferProgress) {
        this.progress = progress;
        this.bufferProgress = bufferProgress;
    }
}
