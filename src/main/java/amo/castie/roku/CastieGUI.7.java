package amo.castie.roku;

import amo.smb.SambaServers;
import amo.utils.Utils;
import amo.utils.VideoWV;
import android.text.Html;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManagerListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener,
        PlaylistResultFragment.OnChangedListener,
        AdapterView.OnItemClickListener, DiscoveryManagerListener {

    public static String TAG = "CastieGUI";

    protected AQuery aq;

    FAHelper faHelper;

    public List<SambaServers> ss;

    public TextView wvUrlText;

    private boolean isMediaFile = false;

    List<siteList> siteLists = new ArrayList<>();

    List<VideoWV> videoViews = new ArrayList<>();

    public boolean isSVMChecking = false;

    public boolean wvVideoFound = false;
    public String wvTitle = "";
    public String wvDesc = "";
    public String wvArtUrl = "";

    CapabilityFilter capabilityFilter = new CapabilityFilter(
            "MediaPlayer.Play.Video",
            "MediaControl.Any",
            "VolumeControl.UpDown");

    public String curWVURL = "";
    private int retryCount = 0;

    public boolean isDebug = false;

    /**
     * This loads the site once so AQuery holds its cookies before genSaveVideo posts to it.
     */
    public void setupSaveMeCookies () {
        String url = "http://savevideo.me/";
        if(isDebug) Log.i(TAG, "Setting gsv");
        aq.ajax(url, String.class, new AjaxCallback<String>() {
            @Override
            public void callback(String url, String html, AjaxStatus status) {
                if(isDebug) Log.i(TAG, "gsv: " + status.getMessage());
            }
        });
    }

    public void genSaveVideo (String fullURL) {
        if(isDebug) Log.d(TAG, "gsvR: " + fullURL);
        try {
            Map<String, Object> params = new HashMap<>();
            List<BasicNameValuePair> urlParameters = new ArrayList<>();
            urlParameters.add(new BasicNameValuePair("form", "Download"));
            urlParameters.add(new BasicNameValuePair("url", fullURL));

            UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(urlParameters, "UTF-8");
            // The "%entity" key makes AQuery post this form entity as the request body instead of
            // encoding the map.
            params.put("%entity", postEntity);
            aq.ajax("http://savevideo.me/get/", params, String.class, debugCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    AjaxCallback<String> debugCallback = new AjaxCallback<String>() {
        @Override
        public void callback(String url, String html, AjaxStatus status) {
            if(isDebug) Log.i(TAG, "gsv: " + status.getMessage());

        }
    };

    /**
     * The extensions listed here get fixed types before MimeTypeMap is asked. Unknown extensions
     * return null.
     */
    public String getMimeTypeWV(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            if(extension.equals("js")) {
                return "text/javascript";
            }
            else if (extension.equals("woff")) {
                return "application/font-woff";
            }
            else if (extension.equals("woff2")) {
                return "application/font-woff2";
            }
            else if (extension.equals("ttf")) {
                return "application/x-font-ttf";
            }
            else if (extension.equals("eot")) {
                return "application/vnd.ms-fontobject";
            }
            else if (extension.equals("svg")) {
                return "image/svg+xml";
            }
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public void findMimeTypesFromUrl(String html) {
        // Once a video is found, later URLs are ignored unless the current one is an m3u8
        // playlist, which a direct file may still replace.
        if (wvVideoFound && !curWVURL.contains(".m3u8")) return;
        boolean ytc = false;
        // URLs with itag=22 or itag=37 pass this gate even when validateMimeWV rejects them.
        if (html.contains("itag=22") || html.contains("itag=37")) ytc = true;

        if (html.toLowerCase().startsWith("http") && Utils.validateMimeWV(html) || ytc) {
            if(isDebug) Log.i(TAG, "ytc: " + ytc + " url: " + html);
            if (!html.contains("dailymotion") && !html.endsWith(".torrent")) {
                if (!html.startsWith("magnet") && !html.contains("videogoodput") && !html.contains("o.com/videoplayback?")) {
                    String smime = Utils.validateMimeWVS(html);
                    Log.i(TAG, "VMime: " + smime);
                    setWVMediaItem(html);
                }
            }
            // The duration is read from the query as the text between "dur=" and the next "&". For
            // example, "...&dur=125.3&..." gives 125.3, which is over 60 seconds and is accepted.
            // Shorter clips are dropped.
            if (html.contains("o.com/videoplayback?") && html.contains("&dur=")) {
                int i = html.indexOf("dur=");
                if (i >= 0) {
                    String s2 = html.substring(i + 4);
                    i = s2.indexOf("&");
                    if (i >= 0) {
                        String dur = s2.substring(0, i);
                        try {
                            double ddur = Double.parseDouble(dur);
                            if (ddur > 60.00) {
                                Log.i(TAG, "YTC allowed, dur is: " + ddur);
                                setWVMediaItem(html);
                            }
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public void findMimeTypesFromHtml(String html) {
        if(wvVideoFound) return;

        // Single-quoted attributes are rewritten to double quotes so the splits and quote searches
        // below work on both styles.
        html = html.replace("='", "=\"");

        String[] splits = html.split("href=\"");
        String[] linkSplits = html.split("src=\"");

        for(String split : splits) {
            int i = split.indexOf("\"");
            // i > 0 skips empty attribute values and chunks with no closing quote.
            if (i > 0) {
                String url = split.substring(0, i);
                if (url.toLowerCase().startsWith("http") && Utils.validateMimeWV(url)) {
                    if (!url.contains("share") && !url.endsWith(".torrent") && !url.startsWith("magnet")) {
                        if(isDebug) Log.i(TAG, " urlh: " + url);
                        // Only the first acceptable href is used. A mediafire link ending in
                        // "file" goes to the redirector instead of being treated as media.
                        if (url.contains("mediafire.com") && url.endsWith("file")) {
                            handleRedirector(url);
                            return;
                        } else {
                            setWVMediaItem(url);
                            return;
                        }
                    }
                }
            }
        }
        // src attributes are tried only when no href matched, since every href match returns.
        for(String split : linkSplits) {
            int i = split.indexOf("\"");
            if (i > 0) {
                String url = split.substring(0, i);
                if (url.toLowerCase().startsWith("http") && Utils.validateMimeWV(url)) {
                    if (!url.endsWith(".torrent") && !url.startsWith("magnet")) {
                        if(isDebug) Log.i(TAG, " urls: " + url);
                        setWVMediaItem(url);
                        return;
                    }
                }
            }
        }
    }

    public void findMediaInfoFromUrl(String html) {
        String desc = "";

        html = html.replace("='", "=\"");

        // These offsets are the lengths of the matched markers. 'property="og:description"
        // content="' is 35 characters, the name="description" marker is 28, the og:title and
        // og:image markers are 29, and "<title>" is 7. Each substring therefore starts at the
        // attribute value.
        int vi = html.indexOf("property=\"og:description\" content=\"");
        int vi2 = html.indexOf("name=\"description\" content=\"");
        int x = html.indexOf("property=\"og:title\" content=\"");
        int y = html.indexOf("<title>");
        int z = html.indexOf("property=\"og:image\" content=\"");

        // The "> 0" tests also reject a marker found at index 0. The og description takes priority
        // over the plain meta description.
        if (vi > 0) {
            String xx = html.substring(vi + 35);
            int j = xx.indexOf("\"");
            if (j > 0) {
                desc = xx.substring(0, j);
                desc = Html.fromHtml(desc).toString();
                if(isDebug) Log.i(TAG, "Desc: " + desc);
                wvDesc = desc;
            }
        } else {
            if (vi2 > 0) {
                String xx = html.substring(vi2 + 28);
                int j = xx.indexOf("\"");
                if (j > 0) {
                    desc = xx.substring(0, j);
                    desc = Html.fromHtml(desc).toString();
                    if(isDebug) Log.i(TAG, "Desc: " + desc);
                    wvDesc = desc;
                }
            }
        }
        if (z > 0) {
            String xx = html.substring(z + 29);
            int j = xx.indexOf("\"");
            if (j > 0) {
                desc = xx.substring(0, j);
                if(isDebug) Log.i(TAG, "ArtUrl: " + desc);
                wvArtUrl = desc;

                // For an art URL like ".../vi/abc123/hqdefault.jpg" the id is "abc123". It is
                // looked up only while no video has been found yet.
                if (!wvVideoFound && desc.contains("ytimg.com/vi")) {
                    int i = desc.indexOf("/vi/");
                    if(i >= 0) {
                        String videoId = desc.substring(i+4);
                        int j2 = videoId.indexOf("/");
                        if(j2 >= 0) {
                            videoId = videoId.substring(0, j2);
                            Log.i(TAG, "Sending...");
                            String urlToCheck = "https://www.youtube.com/watch?v=" + videoId;
                            grabGetInfo(urlToCheck);
                        }
                    }
                }
            }
        }

        // <title> is applied before og:title, and wvTitle is set only while empty, so the page
        // title wins when both exist. A title set earlier in the same page visit is kept.
        if (y > 0) {
            String xx = html.substring(y + 7);
            int j = xx.indexOf("</");
            if (j > 0) {
                desc = xx.substring(0, j);
                desc = Html.fromHtml(desc).toString();
                if(isDebug) Log.i(TAG, "Title: " + desc);
                // The title runs up to the first "</", so a title with nested tags is cut at the
                // first closing tag.
                if(wvTitle.equals("")) wvTitle = desc;
            }
        }
        if (x > 0) {
            String xx = html.substring(x + 29);
            int j = xx.indexOf("\"");
            if (j > 0) {
                desc = xx.substring(0, j);
                if(isDebug) Log.i(TAG, "Title: " + desc);
                if(wvTitle.equals("")) wvTitle = desc;
            }
        }
    }

    public void detectSSFromUrl(String url) {
        // Site supported keys
        String site = url.replace("https://", "");
        site = site.replace("http://", "");
        site = site.replace("www.", "");

        // Lets handle dailymotion first
        if (site.contains("dailymotion.com") && site.contains("/video/")) {
            if(isDebug) Log.i(TAG, site);
            site = site.replace("/cdn/manifest/video", "/embed/video");

            if (site.contains(".m3u8")) {
                int j = site.indexOf(".m3u8");
                if (j >= 0) site = site.substring(0, j);
                if (url.contains("auth=") && !url.contains("&")) url.replace(".m3u8", ".mp4").replace("/cdn/manifest/video/", "/cdn/H264-848x480/video/");
                if (url.contains("/sec") && url.contains("mp4_h264_aac_hq") && isDebug) Log.i(TAG, "m3u8 sc: " + url);
            }
            if (site.contains(".daily")) {
                int j = site.indexOf(".dail");
                site = site.substring(j+1);
                url = "https://www." + site;
            }
            if (url.contains("/embed/")) {
                try {

                    workDM(url + "?autoplay=1");

                } catch (Exception e) {

                }
            } else if (url.contains("/metadata/video/") && !url.contains("/null")) {
                try {

                    workDM(url);

                } catch (Exception e) {

                }
            }
        }
        // k > 0 means a URL with no path after the host is never checked against the supported
        // sites.
        int k = site.indexOf("/");
        if (k > 0) {
            site = site.substring(0, k);
            if (isSiteSupported(site, url)) {
                if(isDebug) Log.i(TAG, "Ready to launch: " + url);
                // Dailymotion is handled by workDM above, so it never reaches the GSV request.
                if(url.contains("dailymotion.com")) return;
                // The flag allows only one GSV request until it is cleared elsewhere.
                if(!isSVMChecking) {
                    isSVMChecking = true;
                    if(isDebug) Log.i(TAG, "Calling GSV TASK");
                    new doGSVRequest().execute(url);
                }
            }
        }
    }

    /**
     * A site is supported when it passes the host rules for facebook, twitter or vimeo, or when a
     * list entry starts with the host and the full URL contains that entry's path.
     */
    public boolean isSiteSupported(String site, String url) {
        boolean isSupported = false;
        if(siteLists == null) return false;
        if(siteLists.contains(site)) {

            if (url.contains("facebook.com")) {
                if(url.contains("/videos/")) {
                    if(isDebug) Log.i(TAG, "RTL1: "+url);
                    return true;
                }
            }
            if (url.contains("twitter.com")) {
                if(url.contains("/status/")) {
                    if(isDebug) Log.i(TAG, "RTL2: "+url);
                    return true;
                }
            }
            if (url.contains("vimeo.com")) {
                if(url.endsWith("staffpicks")) return false;
                if(url.contains("fatal_attraction")) return false;
                // A vimeo page counts only when the URL ends in a digit, such as a numeric video
                // id. Channel and other pages are rejected.
                char lastChar = url.charAt(url.length() - 1);
                if(Character.isDigit(lastChar)) {
                    if(isDebug) Log.i(TAG, "RTL3: "+url);
                    return true;
                }
                return false;
            }
        }
        // The loop below breaks at the first entry matching the host, and the vimeo rules break
        // whether or not they matched.
        if (!isSupported) {
            for(siteList siteL : siteLists) {
                if (siteL.siteUrl.startsWith(site)) {
                    if (url.contains("facebook.com")) {
                        if(url.contains("/videos/")) {
                            if(isDebug) Log.i(TAG, "RTL1: "+url);
                            isSupported = true;
                            break;
                        }
                    }
                    if (url.contains("twitter.com")) {
                        if(url.contains("/status/")) {
                            if(isDebug) Log.i(TAG, "RTL2: "+url);
                            isSupported = true;
                            break;
                        }
                    }
                    if (url.contains("vimeo.com")) {
                        if(url.endsWith("staffpicks")) break;
                        if(url.contains("fatal_attraction")) break;
                        char lastChar = url.charAt(url.length() - 1);
                        if(Character.isDigit(lastChar)) {
                            if(isDebug) Log.i(TAG, "RTL3: "+url);
                            isSupported = true;
                            break;
                        }
                        break;
                    }
                }
                // Entries flagged ignoreLoop (facebook, twitter and vimeo) can only be accepted by
                // the site-specific rules above, not by a plain path match.
                if (siteL.siteUrl.startsWith(site) && url.contains(siteL.siteUrl)) {
                    if(!siteL.ignoreLoop) {
                        if(isDebug) Log.i(TAG, "RTL4: "+url);
                        isSupported = true;
                        break;
                    }
                }
            }
        }
        return isSupported;
    }

    /**
     * The URL is filtered in order: ad check, verystream special case, media-type check on the
     * path only, then the exclusion list. The state and label are updated on the UI thread.
     */
    public void setWVMediaItem(final String url) {
        // Block Ads here!
        if (AdBlocker.isAd(url)) return;

        if(url.contains("verystream.com")) {
            doVerySCheck(url);
            return;
        }

        String site = "";
        Log.i(TAG, "SMI Attempt...");
        site = AdBlocker.getHost(url.toLowerCase());
        // The host and scheme are removed so that only the path and query are tested for a media
        // type. Host names that look like extensions cannot match.
        String ext = url.toLowerCase().replace(site, "");
        ext = ext.replace("https://", "");
        ext = ext.replace("http://", "");

        if (Utils.validateMimeWV(ext) || site.contains("googlevideo.com")) {
            // Addresses starting 185. or 85., some embed hosts and HTML/PHP pages are never taken
            // as media. As above, a found video is replaced only while the current URL is m3u8.
            if (!url.contains("//185.") && !url.contains("//85.") && !url.contains("oload.download") && !url.contains("openload.co/embed")
                    && !url.toLowerCase().endsWith(".html") && !url.toLowerCase().endsWith(".htm") && !url.toLowerCase().endsWith(".php")
                    && (!wvVideoFound || curWVURL.contains("m3u8"))) {
                // wvVideoFound and curWVURL are set inside the UI runnable, so they change only
                // after it runs, not when this method returns.
                runOnUiThread(new Runnable() {
                    public void run() {
                        wvVideoFound = true;
                        curWVURL = url;
                        String ext = Utils.getMimeExt(curWVURL);
                        if (ext != null) {
                            try {
                                if (ext.toLowerCase().startsWith("m3u")) {
                                    if(isDebug && url.length() > 20) Log.i(TAG, "M3U handling: " + url.substring(0, 20));
                                    int z = url.indexOf("http", 5);
                                    int y = url.indexOf("=http", 5);
                                    if (z >= 0 && y == -1) {
                                        String newURL = url.substring(z);
                                        if(isDebug) Log.i(TAG, "Modified m3u: " + newURL);
                                        if (newURL.startsWith("http:") || newURL.startsWith("https:"))
                                            curWVURL = newURL;
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        String s = "\u25ba   Tap here to play: %s   \u25ba";
                        // The label shows the first 10 characters of the URL plus the extension,
                        // which needs curWVURL to be at least 10 characters long.
                        s = s.replace("%s", curWVURL.substring(0, 10) + "..." + ext);
                        wvUrlText.setText(s);
                        if(isDebug && curWVURL.length() > 25) Log.i(TAG, "Breaking on: " + curWVURL.substring(0, 25) + " " + Utils.getMimeExt(url));
                    }
                });
            }
        }
    }

    /**
     * This clears all page-derived state, so the next page can set a title and video again. The
     * title is otherwise only ever set while it is empty.
     */
    public void resetWVItems() {
        curWVURL = "";
        wvArtUrl = "";
        wvDesc = "";
        wvTitle = "";

        if(videoViews != null) videoViews.clear();
        wvVideoFound = false;

        runOnUiThread(new Runnable() {
            public void run() {
                String s1 = getResources().getString(R.string.stWMDT);
                wvUrlText.setText(s1);
            }
        });
    }

    /**
     * Each entry is a host-and-path prefix matched with contains(). The boolean is ignoreLoop:
     * true means the entry only matches through the site-specific rules in isSiteSupported.
     */
    public void addSupportedSV () {
        siteLists.add(new siteList("aol.com/video/view", false));
        siteLists.add(new siteList("collegehumor.com/video/", false));
        siteLists.add(new siteList("dailymotion.com/video/", false));
        siteLists.add(new siteList("break.com/video/", false));
        siteLists.add(new siteList("facebook.com", true));
        siteLists.add(new siteList("flickr.com/photos/", false));
        siteLists.add(new siteList("focus.de/immobilien/", false));
        siteLists.add(new siteList("gmx.net/magazine/unterhaltung", false));
        siteLists.add(new siteList("web.de/magazine/unterhaltung", false));
        siteLists.add(new siteList("howcast.com/videos/", false));
        siteLists.add(new siteList("liveleak.com/view?", false));
        siteLists.add(new siteList("magisto.com/album/video/", false));
        siteLists.add(new siteList("metacafe.com/galleries/", false));
        siteLists.add(new siteList("metacafe.com/watch/", false));
        siteLists.add(new siteList("mgoon.com/ch/", false));
        siteLists.add(new siteList("rumble.com/v", false));
        siteLists.add(new siteList("rutube.ru/video/", false));
        siteLists.add(new siteList("videos.sapo.pt", false));
        siteLists.add(new siteList("streamable.com/video/", false));
        siteLists.add(new siteList("twitter.com", true));
        siteLists.add(new siteList("veoh.com/watch/v", false));
        siteLists.add(new siteList("vidmax.com/video/", false));
        siteLists.add(new siteList("vimeo.com", true));
        siteLists.add(new siteList("worldstarhiphop.com/videos/video.php?", false));
    }
}
