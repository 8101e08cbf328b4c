package amo.utils;

/**
 * A playlist entry. Argument 3 is the URL of the playlist the item came from (PlaylistResultFragment
 * passes the list's URL as sourceType; CastieGUI passes the item URL for both 3 and 4), argument 4
 * the item URL, 6 the item type ("video", "playlist", "rss:", "search"; CastieGUI's items pass "").
 */
public class PlaylistItem {
    private final String title, description, playlistUrl, itemUrl, imageUrl, itemType, duration;
    /**
     * Always "", since nothing assigns it.
     */
    private final String subtitle = "";

    /**
     * The six-argument form sets duration to "".
     */
    public PlaylistItem(String title, String description, String playlistUrl, String itemUrl, String imageUrl, String itemType) {
        this(title, description, playlistUrl, itemUrl, imageUrl, itemType, "");
    }

    public PlaylistItem(String title, String description, String playlistUrl, String itemUrl, String imageUrl, String itemType, String duration) {
        this.title = title;
        this.description = description;
        this.playlistUrl = playlistUrl;
        this.itemUrl = itemUrl;
        this.imageUrl = imageUrl;
        this.itemType = itemType;
        // Only duration is normalised; other null arguments stay null.
        this.duration = duration == null ? "" : duration;
    }

    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getPlaylistUrl() { return playlistUrl; }
    public String getItemUrl() { return itemUrl; }
    public String getImageUrl() { return imageUrl; }
    public String getItemType() { return itemType; }
    public String getDuration() { return duration; }
    /** No constructor takes a subtitle: entries play without one. */
    public String getSubtitle() { return subtitle; }
}
