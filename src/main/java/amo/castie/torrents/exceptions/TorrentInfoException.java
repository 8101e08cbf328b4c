/*
 * Checked exception that wraps the cause when torrent info cannot be found or read.
 */
package amo.castie.torrents.exceptions;

public class TorrentInfoException extends Exception {

    public TorrentInfoException(Throwable t) {
        super("No torrent info could be found or read", t);
    }

}
