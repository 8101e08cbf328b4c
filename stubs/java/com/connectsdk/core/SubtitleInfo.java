// Replacement for the Connect SDK (no registry serves the fork): a subtitle track sent along with media.
package com.connectsdk.core;

public class SubtitleInfo {
    String url, mimeType, language, label;

    public String getUrl() { return url; }

    public static class Builder {
        final SubtitleInfo s = new SubtitleInfo();

        public Builder(String url) { s.url = url; }
        public Builder setMimeType(String v) { s.mimeType = v; return this; }
        public Builder setLanguage(String v) { s.language = v; return this; }
        public Builder setLabel(String v) { s.label = v; return this; }
        public SubtitleInfo build() { SubtitleInfo r = new SubtitleInfo(); r.url = s.url; r.mimeType = s.mimeType; r.language = s.language; r.label = s.label; return r; }
    }
}
