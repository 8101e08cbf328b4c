// Replacement for the Connect SDK fork's DLNA listing entry (no registry serves it): a container or an item.
package com.connectsdk.core.upnp.ssdp;

public class ContentFiles {
    // itemUrl is "" for a container; dcAlbumArt and subUrl are never null; duration is null when unknown.
    public String itemUrl, dcTitle, dcAlbumArt, dcDesc, objectID, parentID, controlURL, URI_P, subUrl, duration;

    // soapURL and upnpClass are taken for the listing's shape and not kept: no caller reads them.
    public ContentFiles(String itemUrl, String dcTitle, String dcAlbumArt, String dcDesc, String objectID, String parentID,
                        String soapURL, String controlURL, String URI_P, String subUrl, String duration, String upnpClass) {
        this.itemUrl = itemUrl;
        this.dcTitle = dcTitle;
        this.dcAlbumArt = dcAlbumArt;
        this.dcDesc = dcDesc;
        this.objectID = objectID;
        this.parentID = parentID;
        this.controlURL = controlURL;
        this.URI_P = URI_P;
        this.subUrl = subUrl;
        this.duration = duration;
    }
}
