/*
 * Splits a stream-map entry on '&', keeping the url value percent-decoded and the sig value as it
 * stands; getUrl appends the sig as a signature parameter when one is present.
 */
package amo.utils;

import android.net.Uri;

/** One url_encoded_fmt_stream_map entry ("url=...&sig=...&itag=..."). */
public class VideoStream {
    private String url = "", sig = "";

    public VideoStream(String streamMapEntry) {
        for (String kv : streamMapEntry.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) continue;
            if (kv.startsWith("url=")) url = Uri.decode(kv.substring(i + 1));
            else if (kv.startsWith("sig=")) sig = kv.substring(i + 1);
        }
    }

    public String getUrl() {
        // For example, url=a%3Fb&sig=X gives a?b&signature=X.
        return sig.equals("") ? url : url + "&signature=" + sig;
    }
}
