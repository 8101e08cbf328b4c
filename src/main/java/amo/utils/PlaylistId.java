package amo.utils;

/** A YouTube playlist id. */
public class PlaylistId {
    private final String id;

    /**
     * The id is stored as given, without checks.
     */
    public PlaylistId(String id) { this.id = id; }

    public String getId() { return id; }
}
