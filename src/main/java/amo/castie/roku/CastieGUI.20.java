package amo.castie.roku;
import amo.smb.SambaServers;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Filter;
import java.util.logging.LogRecord;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class CastieGUI extends AppCompatActivity
        implements MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener {

    public static String TAG = "CastieGUI";
    public WebView mScrape;
    public boolean isSVMChecking = false;
    public boolean wvVideoFound = false;
    public boolean procOnce = false;
    public boolean isDebug = false;
    public List<SambaServers> ss;
    public TextView wvUrlText;
    FAHelper faHelper;
    IabHelper iabHelper;
    List<Cookie> cookies;
    List<siteList> siteLists = new ArrayList<>();
    private boolean pendingFlag = false;
    public int lastUrlIN = 0;
    public int lastUrlMax = 4;
    public int lastUrlC = 0;
    public boolean safeReload = false;
    public String lastUrl = "";
    CapabilityFilter capabilityFilter = new CapabilityFilter("MediaPlayer.Play.Video", "MediaControl.Any", "VolumeControl.UpDown");
    public String curWVURL = "";
    public String lastToast = "";
    Handler handler2 = new Handler();
    private int retryCount = 0;


    public enum PlaybackLocation {
        LOCAL, REMOTE
    }

    public enum PlaybackState {
        PLAYING, PAUSED, BUFFERING, IDLE
    }

    final class HtmlBridge {
        Context context;

        HtmlBridge(Context c) {
            context = c;
        }

        @JavascriptInterface
        public final void showHTML(String html) {

            if (html == null) {
                return;
            }

            Log.i("amoHTMLF", "HTML IN: " + html.length());

            // Each callback with the same HTML length as the last one counts as a repeat; a
            // different length restarts the count at zero.
            if (lastUrlIN != html.length()) {
                lastUrlIN = html.length();
                lastUrlC = 0;
            } else {
                lastUrlC += 1;
                // After lastUrlMax (4) identical lengths in a row the page is treated as looping
                // and the WebView is backed out, unless the URL is the app's own media page, a
                // local file, a magnet link or a .torrent, or safeReload is set.
                if (lastUrlC >= lastUrlMax && !lastUrl.contains("/media-app.example/") && !lastUrl.startsWith("file") && !lastUrl.startsWith("magnet") && !lastUrl.endsWith(".torrent") && !safeReload) {

                    if (isDebug) Log.i(TAG, "Detected misbehaving URL.  Aborting...");

                    // The abort runs one second later on handler2, which was created with the
                    // activity's looper; the WebView is driven from there rather than from the
                    // JavaScript bridge thread that calls showHTML.
                    handler2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (isDebug) Log.i(TAG, "Aborting...1");
                                mScrape.stopLoading();
                                if (isDebug) Log.i(TAG, "Aborting...2");
                                // This steps four entries back, then one more. A failure in any
                                // step only resets the counter, and the toast is still shown.
                                mScrape.goBackOrForward(-4);
                                mScrape.goBack();
                                if (isDebug) Log.i(TAG, "Aborting...3");
                                lastUrlC = 0;
                            } catch (Exception cx) {
                                lastUrlC = 0;
                            }
                            // lastToast is cleared before the call so that showToast gets no match
                            // on the previous message.
                            lastToast = "";
                            showToast(getResources().getString(R.string.stWMB), Toast.LENGTH_LONG);
                        }
                    }, 1000);
                    // An aborted page is not scanned for media.
                    return;
                }
            }

            // Pages under 1000 characters are not scanned. procOnce is cleared so that a later,
            // fuller page is processed again.
            if (html.length() < 1000) {
                procOnce = false;
                return;
            }

            findMimeTypesFromHtml(html);
            findMediaInfoFromUrl(html);
            // safeReload covers only one scan; it is cleared once a page has been parsed.
            safeReload = false;

        }
    }

    public class DevicesAdapter extends ArrayAdapter<DeviceDisplay> {

        Context context;
        int layoutId;
        DeviceDisplay[] displays = null;

        public DevicesAdapter(Context context, int layoutId, DeviceDisplay[] foo) {
            super(context, layoutId, foo);
            this.layoutId = layoutId;
            this.context = context;
            this.displays = foo;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            ViewHolder holder = null;

            // A new row gets a holder with titleView and iconView never assigned, so the setText
            // and setImageResource calls below depend on those fields being filled in.
            if (row == null) {
                LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
                row = inflater.inflate(this.layoutId, parent, false);

                holder = new ViewHolder();
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // Rows are indexed by the array passed to the constructor, so the adapter's list and
            // this array must stay the same.
            DeviceDisplay display = this.displays[position];

            holder.titleView.setText(display.title);
            holder.iconView.setImageResource(display.icon);

            return row;
        }

        private final class ViewHolder {
            TextView titleView;
            ImageView iconView;
        }
    }

    protected class DeviceDisplay {

        ConnectableDevice device;
        Collection<DeviceService> services;
        public String title;
        public int icon;
        public String id = "";
        public String modelName = "";
        public int position;

        public DeviceDisplay(ConnectableDevice device) {
            this.device = device;

            title = device.getFriendlyName();
            icon = 0;
            id = device.getId();
            modelName = device.getModelName();
            services = device.getServices();
        }

        /**
         * Devices built from a name and id have no ConnectableDevice, and modelName stays "".
         * equals then compares them by title and id.
         */
        public DeviceDisplay(String name, String id) {
            this.title = name;
            this.icon = 9;
            this.id = id;
        }

        public String getDetailsMessage() {

            StringBuilder builder = new StringBuilder();

            if (this.device == null) {
                builder.append(this.title + " - " + modelName + "\n\nID: " + this.id);
            } else {
                builder.append(this.title + " - " + modelName + "\n\nID: " + this.id);
            }

            return builder.toString();
        }

        /**
         * Without a device, the comparison casts o with no type or null check. With a device,
         * equality follows ConnectableDevice.equals. hashCode is not overridden, so hash-based
         * collections will not match equal displays.
         */
        @Override
        public boolean equals(Object o) {
            if (this.device == null) {

                DeviceDisplay d2 = (DeviceDisplay) o;

                return (d2.title.equals(this.title) && d2.id.equals(this.id));

            } else {

                if (this == o)
                    return true;

                if (o == null || getClass() != o.getClass())
                    return false;

                DeviceDisplay d2 = (DeviceDisplay) o;

                return (this.device.equals(d2.device));

            }
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public int getPosition() {
            return this.position;
        }
    }

    /**
     * doInBackground returns a media URL, "true" when nothing was found, or "err" on any
     * exception. onPostExecute only acts on results that start with "http".
     */
    public class doGSVRequest extends AsyncTask<String, Void, String> {

        public doGSVRequest() {
        }

        @Override
        protected String doInBackground(String... strings) {

            String mstrUrlToSaveVideoQ = "";

            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("form", "Download"));
            params.add(new BasicNameValuePair("url", strings[0]));

            String allCookies = "";
            try {
                // cookies may be null or unset; the resulting exception is caught here and leaves
                // allCookies empty.
                for (Cookie cookie : cookies) {
                    allCookies += cookie.getName() + "=" + cookie.getValue() + "; ";
                }
                allCookies = allCookies.trim();
            } catch (Exception ce) {
                ce.printStackTrace();
                if (isDebug) Log.i(TAG, "GSVT, CE");
            }

            if (isDebug) Log.i(TAG, "in GSV TASK");

            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://savevideo.me/get/");

                if (isDebug) Log.i(TAG, "Cookie length: " + allCookies.length());
                httppost.addHeader("Accept", "text/html,application/xhtml+xm\u2026plication/xml;q=0.9,*/*;q=0.8");
                httppost.addHeader("Accept-Language", "en-US,en;q=0.5");
                httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
                httppost.addHeader("Cookie", allCookies);
                httppost.addHeader("Host", "savevideo.me");
                httppost.addHeader("Referer", "https://savevideo.me/");
                httppost.addHeader("Upgrade-Insecure-Requests", "1");
                httppost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:61.0) Gecko/20100101 Firefox/61.0");

                httppost.setEntity(new UrlEncodedFormEntity(params));
                // Execute HTTP Post Request

                HttpResponse response = httpclient.execute(httppost);
                mstrUrlToSaveVideoQ = EntityUtils.toString(response.getEntity());

                // This is indexOf > 0, not >= 0, so ".mp4" at position 0 is ignored. Each href="
                // chunk is cut at its next quote.
                if (mstrUrlToSaveVideoQ.indexOf(".mp4") > 0) {
                    String[] dots = mstrUrlToSaveVideoQ.split("href=");
                    for (String e : dots) {
                        if (e.startsWith("\"")) {
                            String t = e.substring(1);
                            // A second leading quote is dropped as well. For example, chunk
                            // "\"\"a.mp4\"x" gives t = "a.mp4\"x", tp = 5, and the result is
                            // "a.mp4".
                            if (t.startsWith("\"")) t = t.substring(1);

                            int tp = t.indexOf("\"");

                            // A video already found from an .m3u8 page is allowed to be replaced
                            // by the first direct link here.
                            if (wvVideoFound && curWVURL.contains(".m3u8")) {
                                wvVideoFound = false;
                            }

                            // wvVideoFound acts as a one-shot latch: only the first usable link is
                            // returned until something clears it.
                            if (tp > 0 && wvVideoFound == false) {
                                e = t.substring(0, tp);

                                wvVideoFound = true;

                                return e;
                            }
                        }
                    }
                }

                // FOR DAILYMOTION
                if (mstrUrlToSaveVideoQ.indexOf("/embed/") >= 0) {
                    String[] dots = mstrUrlToSaveVideoQ.split("href=");
                    for (String e : dots) {
                        if (e.startsWith("\"")) {
                            String t = e.substring(1);
                            if (t.startsWith("\"")) t = t.substring(1);

                            int tp = t.indexOf("\"");

                            if (tp > 0) {
                                e = t.substring(0, tp);

                                if (e.contains("embed/")) {

                                    HttpClient dmClient = new DefaultHttpClient();
                                    // The embed page redirects back and forth, so circular
                                    // redirects are allowed on this client.
                                    dmClient.getParams().setParameter("http.protocol.allow-circular-redirects", true);
                                    HttpGet dmRequest = new HttpGet(e);
                                    dmRequest.addHeader("Accept", "text/html,application/xhtml+xm\u2026plication/xml;q=0.9,*/*;q=0.8");
                                    dmRequest.addHeader("Accept-Language", "en-US,en;q=0.5");
                                    dmRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
                                    dmRequest.addHeader("Host", "dailymotion.com");
                                    dmRequest.addHeader("Referer", "https://www.dailymotion.com/us");
                                    dmRequest.addHeader("Upgrade-Insecure-Requests", "1");
                                    dmRequest.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:61.0) Gecko/20100101 Firefox/61.0");

                                    HttpResponse dmResponse = dmClient.execute(dmRequest);
                                    String mstrUrlTodm = EntityUtils.toString(dmResponse.getEntity());

                                    // Each chunk after "url":" is checked only in its first 7
                                    // characters. A quote within them ends the URL, so only very
                                    // short values pass. substring(0, 7) throws on a shorter
                                    // chunk, and that exception ends the task with "err".
                                    String[] dmDots = mstrUrlTodm.split("\"url\":\"");

                                    for (String ea : dmDots) {
                                        String et = ea.substring(0, 7);
                                        int fQ = et.indexOf("\"");
                                        if (fQ >= 0) {
                                            String dmURL = et.substring(0, fQ);
                                            if (dmURL.startsWith("http")) {

                                                boolean mfound = false;

                                                // A URL is accepted only if its chunk mentions one
                                                // of these heights or widths.
                                                if (ea.contains("\"1920\"") || ea.contains("\"1080\"") || ea.contains("\"720\"") || ea.contains("\"480\"")) {
                                                    mfound = true;
                                                }

                                                if (mfound && wvVideoFound == false) {
                                                    if (isDebug) Log.i(TAG, "YTFound: " + dmURL);
                                                    wvVideoFound = true;
                                                    return dmURL;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                return ("true");

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("HTTP", "Error in http connection " + e.toString());

                return "err";

            }
        }

        @Override
        protected void onPostExecute(String instanceUrl) {
            // This is cleared even when no link was found, so another check may start.
            isSVMChecking = false;

            if (instanceUrl.startsWith("http")) {
                curWVURL = instanceUrl;

                String txtURLText = "\u25ba   Tap here to play: %s   \u25ba";
                // Only the first 10 characters of the URL are shown, so a result shorter than 10
                // characters would throw here. The "...mp4" suffix is added regardless of the
                // actual type.
                txtURLText = txtURLText.replace("%s", curWVURL.substring(0, 10) + "...mp4");
                wvUrlText.setText(txtURLText);

                if (isDebug) Log.i(TAG, curWVURL);
            }
        }
    }

    /**
     * Every record is printed to standard output and then rejected, so a logger with this filter
     * writes nothing through its handlers.
     */
    public class MyFilter implements Filter {

        @Override
        public boolean isLoggable(LogRecord record) {
            System.out.println("NOPE:" + record.getMessage());
            return false;
        }
    }
}
