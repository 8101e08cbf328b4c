// Replacement for the Connect SDK fork's DLNA server entry (no registry serves it): one UPnP MediaServer.
package com.connectsdk.core.upnp.ssdp;

public class ContentDirectory {
    // URI_P is the server's base URL ("http://host:port") and controlURL the path MediaFragment appends to it.
    public String friendlyName, controlURL, iconUrl, URI_P;

    public ContentDirectory(String friendlyName, String controlURL, String iconUrl, String URI_P) {
        this.friendlyName = friendlyName;
        this.controlURL = controlURL;
        this.iconUrl = iconUrl;
        this.URI_P = URI_P;
    }
}
