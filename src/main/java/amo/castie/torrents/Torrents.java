/*
 * Holds one torrent job: its handle, notification id, source URL, type and start time, plus the
 * notification views and progress values that callers update between refreshes. The id, URL, type
 * and start time are fixed at construction; the rest can be replaced through setters.
 */
package amo.castie.torrents;

import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.frostwire.jlibtorrent.TorrentHandle;

/** One torrent CastieTorrentFS is working on, with its notification. Type 0 = download, 1 = stream. */
public class Torrents {
    private TorrentHandle th;
    private final int notifyID, tType;
    private final String torrentUrl;
    /**
     * Creation time in milliseconds, taken once when the object is built.
     */
    private final long timeMillis = System.currentTimeMillis();
    /**
     * Starts empty rather than null.
     */
    private String fileN = "";
    private long lastLOF;
    private float lastProgress;
    /**
     * Public, and also exposed through a getter and a setter.
     */
    public RemoteViews contentView;
    private NotificationCompat.Builder nBuilder;

    public Torrents(TorrentHandle th, int notifyID, String torrentUrl, int type) {
        this.th = th;
        this.notifyID = notifyID;
        this.torrentUrl = torrentUrl;
        this.tType = type;
    }

    public TorrentHandle getTh() { return th; }
    public void setTh(TorrentHandle th) { this.th = th; }
    public String getFileN() { return fileN; }
    public void setFileN(String fileN) { this.fileN = fileN; }
    public long getLastLOF() { return lastLOF; }
    public void setLastLOF(long lastLOF) { this.lastLOF = lastLOF; }
    public float getLastProgress() { return lastProgress; }
    public void setLastProgress(float lastProgress) { this.lastProgress = lastProgress; }
    public RemoteViews getContentView() { return contentView; }
    public void setContentView(RemoteViews contentView) { this.contentView = contentView; }
    public NotificationCompat.Builder getnBuilder() { return nBuilder; }
    public void setnBuilder(NotificationCompat.Builder nBuilder) { this.nBuilder = nBuilder; }
    public int getNotifyID() { return notifyID; }
    public String getTorrentUrl() { return torrentUrl; }
    public int gettType() { return tType; }
    public long getTimeMillis() { return timeMillis; }
}
