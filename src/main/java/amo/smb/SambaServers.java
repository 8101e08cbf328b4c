/*
 * Holds one saved SMB server's name, host, credentials and share. Each getter returns "" for a
 * null field, so callers can compare values without null checks. share has no getter.
 */
package amo.smb;

/** A saved SMB server; SambaConfig stores the list as JSON (Gson) under "sambaservers". */
public class SambaServers {
    private String name, sourceIP, username, password, share;

    public SambaServers(String name, String sourceIP, String username, String password, String share) {
        this.name = name;
        this.sourceIP = sourceIP;
        this.username = username;
        this.password = password;
        this.share = share;
    }

    public String getName() { return name == null ? "" : name; }
    public String getSourceIP() { return sourceIP == null ? "" : sourceIP; }
    public String getUsername() { return username == null ? "" : username; }
    public String getPassword() { return password == null ? "" : password; }
    public void setName(String name) { this.name = name; }
    public void setSourceIP(String sourceIP) { this.sourceIP = sourceIP; }
    /**
     * setUser and setPass write the username and password fields.
     */
    public void setUser(String user) { this.username = user; }
    public void setPass(String pass) { this.password = pass; }
}
