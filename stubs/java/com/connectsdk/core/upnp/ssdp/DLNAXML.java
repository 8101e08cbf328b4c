// Replacement for the Connect SDK fork's SOAP templates (no registry serves it).
package com.connectsdk.core.upnp.ssdp;

public final class DLNAXML {
    // ContentDirectory Browse of one container's children; callers replace the token objID with its id.
    public static final String BROWSE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
            + "<s:Body><u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\"><ObjectID>objID</ObjectID>"
            + "<BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter><StartingIndex>0</StartingIndex>"
            + "<RequestedCount>0</RequestedCount><SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>";

    private DLNAXML() {
    }
}
