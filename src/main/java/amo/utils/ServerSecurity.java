package amo.utils;

import java.util.Date;

/** A share token: the UUID in a shared link stands for a path and, for SMB and DLNA, a source. */
public class ServerSecurity {
    private final String uuid, path, a, b, sourceIP, origUrl;
    /**
     * Package-private so Utils.removeExpiredSS can read it; a null date counts as expired there.
     */
    final Date created;
    private final int count;

    public ServerSecurity(String uuid, String path, String a, String b, Date created, int count) {
        // The source is "", so LocalProxy never accepts this token through ?sec=.
        this(uuid, path, a, b, created, count, "", null);
    }

    /** share: the SMB host (or DLNA server) the token replaces; getSourceIP returns it. */
    public ServerSecurity(String uuid, String path, String a, String b, Date created, int count, String share) {
        this(uuid, path, a, b, created, count, share, null);
    }

    public ServerSecurity(String uuid, String path, String a, String b, Date created, int count, String share, String origUrl) {
        this.uuid = uuid;
        this.path = path;
        this.a = a;
        this.b = b;
        this.created = created;
        this.count = count;
        // The share is what getSourceIP returns.
        this.sourceIP = share;
        this.origUrl = origUrl;
    }

    public String getUUID() {
        return uuid;
    }

    public String getSourceIP() {
        return sourceIP;
    }
}
