/*
 * Callback contract for torrent streaming events: start, preparation, readiness, progress with a
 * StreamStatus, errors and stop. It also has a finish event keyed by the libtorrent handle and
 * whether the stream was stopped.
 */
package amo.castie.torrents.listeners;

import amo.castie.torrents.StreamStatus;
import amo.castie.torrents.Torrent;

import com.frostwire.jlibtorrent.TorrentHandle;

public interface TorrentListener {

    void onStreamStarted(Torrent torrent);
    void onStreamError(Torrent torrent, Exception e);
    void onStreamReady(Torrent torrent);
    void onStreamProgress(Torrent torrent, StreamStatus status);
    void onStreamStopped();
    void onStreamPrepared(Torrent torrent);

    void onStreamFinished(TorrentHandle handle, boolean stopped);
}
