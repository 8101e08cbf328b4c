// Replacement for the Connect SDK (no registry serves the fork): what is sent to a device to play.
package com.connectsdk.core;

import java.util.Collections;
import java.util.List;

public class MediaInfo {
    String url, mimeType, title, description, icon, artUrl, deviceID;
    SubtitleInfo subtitleInfo;

    protected MediaInfo(MediaInfo o) {
        if (o == null) return;
        url = o.url; mimeType = o.mimeType; title = o.title; description = o.description;
        icon = o.icon; artUrl = o.artUrl; deviceID = o.deviceID; subtitleInfo = o.subtitleInfo;
    }

    public String getUrl() { return url; }
    public String getMimeType() { return mimeType; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getArtUrl() { return artUrl; }
    public String getDeviceID() { return deviceID; }
    public SubtitleInfo getSubtitleInfo() { return subtitleInfo; }

    public List<String> getImages() {
        return icon == null ? Collections.<String>emptyList() : Collections.singletonList(icon);
    }

    public static class Builder {
        final MediaInfo m = new MediaInfo(null);

        public Builder(String url, String mimeType) { m.url = url; m.mimeType = mimeType; }
        public Builder setTitle(String v) { m.title = v; return this; }
        public Builder setDescription(String v) { m.description = v; return this; }
        public Builder setIcon(String v) { m.icon = v; return this; }
        public Builder setArtUrl(String v) { m.artUrl = v; return this; }
        public Builder setDeviceID(String v) { m.deviceID = v; return this; }
        public Builder setSubtitleInfo(SubtitleInfo v) { m.subtitleInfo = v; return this; }
        public MediaInfo build() { return new MediaInfo(m); }
    }
}
