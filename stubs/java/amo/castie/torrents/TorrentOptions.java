// Stand-in for the torrent-streaming library's TorrentOptions (no registry serves it): where TorrentStream saves, its upload limit and what it keeps.
package amo.castie.torrents;

public class TorrentOptions {
    String saveLocation;
    int maxUploadSpeed; // bytes per second, 0 = no limit
    boolean removeFilesAfterStop;
    /** true: download the whole torrent; false: stream the largest video file in order. */
    public boolean fullDownload;

    public static class Builder {
        private final TorrentOptions options = new TorrentOptions();

        public Builder saveLocation(String path) { options.saveLocation = path; return this; }
        public Builder maxUploadSpeed(int bytesPerSecond) { options.maxUploadSpeed = bytesPerSecond; return this; }
        public Builder removeFilesAfterStop(boolean remove) { options.removeFilesAfterStop = remove; return this; }
        public TorrentOptions build() { return options; }
    }
}
