package amo.utils;

/** A YouTube format, known by its itag; fmt_list entries read "itag/WxH/...". */
public class Format {
    private final int id;

    /**
     * "22/1280x720/..." gives itag 22; a non-numeric first part throws NumberFormatException.
     */
    public Format(String fmtListEntry) {
        this(Integer.parseInt(fmtListEntry.split("/")[0]));
    }

    public Format(int itag) {
        id = itag;
    }

    public int getId() { return id; }

    /**
     * Two formats are equal by itag alone.
     */
    @Override public boolean equals(Object o) { return o instanceof Format && ((Format) o).id == id; }

    @Override public int hashCode() { return id; }
}
