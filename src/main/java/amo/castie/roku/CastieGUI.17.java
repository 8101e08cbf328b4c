package amo.castie.roku;
import amo.smb.SambaServers;
import amo.utils.DownloadFileTask;
import amo.utils.Utils;
import amo.utils.VideoWV;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.etc.helper.HttpConnection;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.cookie.Cookie;

public class CastieGUI extends AppCompatActivity
        implements
        MediaFragment.OnPathChangedListener,
        PlaylistResultFragment.OnChangedListener,
        AdapterView.OnItemClickListener,
        DiscoveryManagerListener {

    public static String TAG = CastieGUI.class.getSimpleName();

    public static int versionCode;
    public static String versionName;
    public static CastieBookmark bml;
    public static String viewFile = "";
    public static String viewTitle = "";
    private TextView descLabel;
    public static String curImageUrl;
    public static String curDesc;

    public static Boolean bmLoading = false;
    public static Boolean webLoading = false;

    public static String webLoadUrl = "";

    public static boolean isPaid = false;
    public static String curRating = "";
    public static String curRuntime = "";

    public static Boolean mayDL = false;

    protected AQuery aq;
    protected AQuery aq2;

    List<Cookie> cookies;

    public List<SambaServers> ss;
    private boolean pendingFlag = false;

    public static boolean hasSTSupport = false;

    IabHelper iabHelper;

    FAHelper faHelper;
    private int counter = 0;

    public ConnectableDevice mDevice;

    public int cDownloads = 0;

    public static boolean isTorrentStream = false;

    List<VideoWV> videoViews = new ArrayList<>();

    CapabilityFilter capabilityFilter = new CapabilityFilter("MediaPlayer.Play.Video",
            "MediaControl.Any", "VolumeControl.UpDown");

    public String curAWUrl = "";

    public String lastToast = "";

    public boolean isCastie = false;

    /** When set, the IMDB results are kept as the current media info */
    public boolean infoPlay = false;

    public boolean isDebug = false;

    /**
     * Handles the response of the version check. ks is a CRLF-separated list; only lines
     * containing this package name count. Nothing happens on a null body, so a failed request
     * leaves isCastie false.
     */
    public void getCastieKS(String url, String ks, AjaxStatus status) {
        if (isDebug) {
            Log.i(TAG, "Castie Check: " + status.getCode());
        }
        if (ks != null) {
            String[] values = ks.split("\r\n");
            // The market prefix is stripped, so this is just the package name used for matching.
            String checkpkg = "market://details?id=amo.castie.roku".replace("market://details?id=", "");
            String checkmanual = checkpkg + ":" + versionName;
            boolean updReq = false;

            try {
                for (String val : values) {
                    if (!val.contains(checkpkg)) {
                        continue;
                    }

                    try {
                        // The value after the first colon is the minimum versionCode. Only
                        // two-character values are compared: "amo.castie.roku:42" with versionCode
                        // 41 requires an update. Values of any other length are ignored.
                        String updval = val.split(":")[1];
                        if (updval.length() == 2) {
                            int newVersion = Integer.parseInt(updval);
                            if (versionCode < newVersion) {
                                Log.i(TAG, "Not supported since: " + newVersion + ":" + versionCode);
                                updReq = true;
                                break;
                            }
                        }
                    } catch (Exception ee1) {
                        ee1.printStackTrace();
                    }
                }
            } catch (Exception ee2) {
                ee2.printStackTrace();
            }

            // Either a minimum above this build, or an exact "package:versionName" entry anywhere
            // in the body, blocks the app with the update popup. Only when neither matches is
            // isCastie set.
            if (ks.contains(checkmanual) || updReq) {
                showPopup(getResources().getString(R.string.pbCNU),
                        getResources().getString(R.string.pbCNUD), "update");
            } else {
                isCastie = true;
            }
        }
    }

    /**
     * Opens the store page, or shows a toast if no store app can handle it. The process then
     * always exits with status 2, whether or not the store opened.
     */
    public void closeAndShowPS() {
        CastieGUI.this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=amo.castie.roku"));
                    startActivity(marketIntent);
                } catch (Exception errMark) {
                    lastToast = "";
                    showToast(getResources().getString(R.string.stGPSW), Toast.LENGTH_SHORT);
                }
                System.exit(2);
            }
        });
    }

    /**
     * Load the IMDB search page and continue with getIMDBTitle
     */
    public void workIMDB(String url) throws Exception {
        // Results are delivered by reflection to the method named here, so renaming getIMDBTitle
        // breaks the chain. The same applies to getIMDBDesc below.
        aq.ajax(url, String.class, -1L, this, "getIMDBTitle");
    }

    public void getIMDBTitle(String url, String title, AjaxStatus status) {
        if (isDebug) {
            Log.i(TAG, String.valueOf(status.getCode()));
        }
        if (title == null) {
            return;
        }

        // Takes the title id from the first result's id attribute, up to the '|'. For example,
        // id="tt0111161|..." yields tt0111161, which is turned into a mobile title page URL. Each
        // step requires its marker at index > 0, so a marker at the very start of the text is
        // treated as not found.
        int idxSt = title.indexOf("class=\"rating rating-list\"");
        if (idxSt > 0) {
            String rt = title.substring(idxSt + 25);
            int idxId = rt.indexOf("id=\"");
            if (idxId > 0) {
                rt = rt.substring(idxId + 4);
                int idxSI = rt.indexOf("\"");
                if (idxSI > 0) {
                    rt = rt.substring(0, idxSI);
                    int sub = rt.indexOf("|");
                    if (sub > 0) {
                        rt = rt.substring(0, sub);
                        String numID = String.format("http://m.imdb.com/title/%s/", rt);
                        try {
                            workIMDBFull(numID);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Load IMDB and get info
     */
    public void workIMDBFull(String url) throws Exception {
        aq.ajax(url, String.class, -1L, this, "getIMDBDesc");
    }

    /**
     * Scrapes the title page by fixed markers. Each offset is the marker's length, so a marker
     * text change must update its number too. For example, 28 is the length of name="description"
     * content=".
     */
    public void getIMDBDesc(String url, String description, AjaxStatus status) {
        if (isDebug) {
            Log.i(TAG, String.valueOf(status.getCode()));
        }
        if (description == null) {
            return;
        }

        String genre = "";
        if (description.indexOf("genre\">") >= 0) {
            // 7 skips the length of genre">.
            int stg = description.indexOf("genre\">") + 7;
            int edg = description.indexOf("</span", stg);
            genre = description.substring(stg, edg);
            if (isDebug) {
                Log.i(TAG, "Genre: " + genre);
            }
        }

        String runTime = "";
        int idxSt = description.indexOf("<time datetime=\"");
        if (idxSt > 0) {
            String rt = description.substring(idxSt + 1);
            int idxSI = description.indexOf(">");
            if (idxSI > 0) {
                rt = rt.substring(idxSI);
                int idxSI2 = rt.indexOf("</time");
                if (idxSI2 > 0) {
                    runTime = rt.substring(0, idxSI2);
                    if (isDebug) {
                        Log.i(TAG, "RT: " + runTime.trim());
                    }
                }
            }
        }

        String shContentRating = "";

        // 11 stops one short of "<span>Rated ", so the text keeps a leading space that trim()
        // removes. The rating is the text before "for".
        idxSt = description.indexOf("<span>Rated ");
        if (idxSt > 0) {
            if (isDebug) {
                Log.i(TAG, "Found rated");
            }
            String rt = description.substring(idxSt + 11);
            int eB = rt.indexOf("for");
            if (eB > 0) {
                shContentRating = rt.substring(0, eB).trim();
                if (isDebug) {
                    Log.i(TAG, shContentRating.trim());
                }
            }
        }

        idxSt = description.indexOf("\"contentRating\": \"");
        // The JSON contentRating is only a fallback when the "Rated" span gave nothing. The later
        // itemprop check likewise only fills an empty rating.
        if (idxSt > 0 && shContentRating.equals("")) {
            if (isDebug) {
                Log.i(TAG, "Found rated");
            }

            String rt = description.substring(idxSt + 18);
            int eB = rt.indexOf("\"");
            if (eB > 0) {
                shContentRating = rt.substring(0, eB).trim();
                if (isDebug) {
                    Log.i(TAG, shContentRating.trim());
                }
            }
        }

        String desc = "";
        idxSt = description.indexOf("name=\"description\" content=\"");
        if (idxSt > 0) {
            String rt = description.substring(idxSt + 28);
            int eB = rt.indexOf("\"");
            if (eB > 0) {
                desc = rt.substring(0, eB);
            }
        }

        // get runtime and rating from the item properties if still missing
        idxSt = description.indexOf("itemprop=\"duration\"");
        // The duration item property is only used if the time tag produced no runtime. If no
        // closing '<' follows, the runtime is reset to empty.
        if (idxSt >= 0 && runTime.equals("")) {
            runTime = description.substring(idxSt + 19);
            int idxSI = runTime.indexOf(">");
            if (idxSI >= 0) {
                String rt = runTime.substring(idxSI + 1);
                int idxSI2 = rt.indexOf("<");
                if (idxSI2 >= 0) {
                    runTime = rt.substring(0, idxSI2).trim().replace("\n", "");
                    if (isDebug) {
                        Log.i(TAG, "RT: " + runTime.trim());
                    }
                } else {
                    runTime = "";
                }
            }
        }

        idxSt = description.indexOf("itemprop=\"contentRating\" content=\"");
        if (idxSt >= 0 && shContentRating.equals("")) {
            String rt = description.substring(idxSt + 34);
            int idxSI = rt.indexOf("\"");
            if (idxSI >= 0) {
                shContentRating = rt.substring(0, idxSI);
                if (isDebug) {
                    Log.i(TAG, shContentRating.trim());
                }
            }
        }

        idxSt = description.indexOf("<link rel='image_src' href=\"");
        if (idxSt > 0) {
            String rt = description.substring(idxSt + 28);
            int eB = rt.indexOf("\"");
            if (eB > 0) {
                rt = rt.substring(0, eB);
                // Only absolute http(s) image URLs are loaded. They are stored as current artwork
                // only while infoPlay is set.
                if (rt.startsWith("http")) {
                    if (infoPlay) {
                        curAWUrl = rt;
                        curImageUrl = rt;
                    }
                    aq2.id(R.id.imgInfo).progress(R.id.pbar).image(rt, true, true, 128,
                            R.drawable.placeholder_result, null,
                            -2, 0.0F);
                }
            }
        }

        // The description, rating and runtime are published only when both genre and description
        // were found. A partial scrape still shows the image but changes nothing else.
        if (genre.equals("") || desc.equals("")) {
            return;
        }

        desc = "Genre: " + genre + "\n" + desc;
        // The static current-media fields change only in infoPlay mode. Otherwise the result is
        // just displayed.
        if (infoPlay) {
            curDesc = desc;
            curRating = shContentRating;
            curRuntime = runTime;
        }
        descLabel.setText(desc);
        showAlert(shContentRating, runTime.trim());
    }

    private void showAlert(String title, String rt) {
        ImageView iV = findViewById(R.id.rating_iv);
        TextView runtimeLbl = findViewById(R.id.runtimeLbl);
        TextView runtime = findViewById(R.id.runtime);
        boolean needShow = false;
        String titleLowerCase = title.toLowerCase();
        // Order matters because matching is by substring. "tv-y7" must come before "tv-y", "pg-13"
        // and "tv-pg" before "pg", and the single-letter "r" and "g" checks come last as
        // catch-alls. Moving a broader pattern up would capture the more specific ratings.
        if (titleLowerCase.indexOf("tv-y7") >= 0) {
            aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_y7);
            needShow = true;
        } else if (titleLowerCase.indexOf("pg-13") >= 0) {
            aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.mpaa_rating_pg13);
            needShow = true;
        } else if (titleLowerCase.indexOf("nc-17") >= 0) {
            aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.mpaa_rating_nc17);
            needShow = true;
        } else if (titleLowerCase.indexOf("tv-y") >= 0) {
            aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_y);
            needShow = true;
        } else if (titleLowerCase.indexOf("tv-14") >= 0) {
            aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_14);
            needShow = true;
        } else if (titleLowerCase.indexOf("tv-ma") >= 0) {
            aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_ma);
            needShow = true;
        } else if (titleLowerCase.indexOf("tv-g") >= 0) {
            aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_g);
            needShow = true;
        } else if (titleLowerCase.indexOf("tv-pg") >= 0) {
            aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_pg);
            needShow = true;
        } else if (titleLowerCase.indexOf("pg") >= 0) {
            aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.mpaa_rating_pg);
            needShow = true;
        } else if (titleLowerCase.indexOf("r") >= 0) {
            aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.mpaa_rating_r);
            needShow = true;
        } else if (titleLowerCase.indexOf("g") >= 0) {
            aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_g);
            needShow = true;
        }

        // The rating icon and both runtime views are shown or hidden together. A rating with no
        // match hides the runtime even when one was found.
        if (needShow) {
            iV.setVisibility(View.VISIBLE);
            runtime.setVisibility(View.VISIBLE);
            runtimeLbl.setVisibility(View.VISIBLE);
        } else {
            iV.setVisibility(View.GONE);
            runtime.setVisibility(View.GONE);
            runtimeLbl.setVisibility(View.GONE);
        }

        // An empty runtime leaves the previous text in place rather than clearing it.
        if (!rt.equals("")) {
            ((TextView) findViewById(R.id.runtime)).setText(rt);
        }
    }

    /**
     * Sends an install request to the device's port 8060 on a background thread. The response code
     * is only logged, and any failure is silently dropped.
     */
    public void installOnRoku(final ConnectableDevice device) {
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpConnection conn = HttpConnection.newInstance(URI.create("http://" + device.getIpAddress() + ":8060/install/"));
                    conn.setMethod(HttpConnection.Method.POST);
                    conn.execute();
                    int rsp = conn.getResponseCode();
                    if (isDebug) {
                        Log.d("", "RESP " + rsp);
                    }
                } catch (Exception e) {
                    // ignore...
                }
            }
        });
    }

    public ProgressDialog dialog;

    /**
     * All failures are swallowed. This includes dismissing before any dialog was shown, and
     * showing while the activity is finishing.
     */
    public void dialogShow(boolean show) {
        try {
            if (show) {
                if (isFinishing()) {
                    return;
                }
                dialog = ProgressDialog.show(CastieGUI.this, "",
                        "Loading, please wait...", true);
                dialog.setCancelable(true);
                dialog.setIndeterminate(true);
                // A throwaway ProgressBar supplies an indeterminate drawable tinted with the app
                // colour.
                ProgressBar pBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
                pBar.getIndeterminateDrawable()
                        .setColorFilter(ContextCompat.getColor(this, R.color.holocyan2),
                                android.graphics.PorterDuff.Mode.MULTIPLY);
                dialog.setIndeterminateDrawable(pBar.getIndeterminateDrawable());
                dialog.show();
            } else {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // ignore...
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is stored first so later getIntent() calls see it rather than the launch
        // intent.
        setIntent(intent);
        handleViewIntent(intent);
    }

    private void handleViewIntent(Intent intent) {
        if (isDebug) {
            Log.i(TAG, "OVIGA: " + intent.getAction());
        }

        String actionA = intent.getAction();
        if (Intent.ACTION_VIEW.equals(actionA)) {
            try {
                String url = intent.getDataString();
                String fName = Utils.getFileNameFromUri(url);
                if (isDebug) {
                    Log.i(TAG, "OVI: " + url);
                }
                if (isDebug) {
                    Log.i(TAG, "OVF: " + fName);
                }

                // Magnet links have no usable file name, so the title comes from the link itself.
                if (fName.startsWith("magnet")) {
                    fName = Utils.getMagnetTitle(url);
                }

                boolean directCast = true;

                // With type 1, a non-torrent file under Castie/Downloads/ is cast straight away
                // and the method returns. Without a type extra, magnet and .torrent URLs go to
                // torrent handling. With any type extra they stay on the direct path.
                if (intent.hasExtra("type")) {
                    int t = intent.getExtras().getInt("type");
                    if (t == 1) {
                        if (isDebug) {
                            Log.i(TAG, "HIC: 1");
                        }
                        if (!url.startsWith("magnet") && !url.contains(".torrent")) {
                            if (url.contains("Castie/Downloads/")) {
                                if (isDebug) {
                                    Log.i(TAG, "HIC: DirLaunch...loading");
                                }
                                if (mDevice != null) {
                                    isTorrentStream = true;
                                    OnPlaybackURI(url, fName, "", "", "");
                                } else {
                                    showPleaseSelect("");
                                }
                                return;
                            }
                        }
                    }
                } else if (url.startsWith("magnet") || url.contains(".torrent")) {
                    directCast = false;
                }

                if (directCast) {
                    // Remote http media asks for confirmation through a popup and stashes the URL
                    // and title in statics. Local media casts at once if a device is selected.
                    boolean isHW = url.startsWith("http");
                    if (Utils.validateMime(url)) {
                        if (isHW) {
                            viewFile = url;
                            viewTitle = fName;
                            showPopup(getResources().getString(R.string.pbPOD),
                                    getResources().getString(R.string.pbPODT), "view");
                        } else {
                            if (mDevice != null) {
                                OnPlaybackURI(url, fName, "", "", "");
                            } else {
                                showPleaseSelect("");
                            }
                        }
                    } else if (url.contains("media-app.example/aldl")) {
                        FirebaseDynamicLinks.getInstance().getDynamicLink(intent).addOnSuccessListener(this,
                                new OnSuccessListener<PendingDynamicLinkData>() {
                                    @Override
                                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                                        // Both an "upgrade" deep link and one ending in "aldl"
                                        // lead to the upgrade flow. Other links and a null result
                                        // do nothing.
                                        if (pendingDynamicLinkData != null) {
                                            Uri deepLink = pendingDynamicLinkData.getLink();
                                            String deepURL = deepLink.toString();
                                            Log.i(TAG, "ALDL: " + deepURL);
                                            if (deepURL.contains("upgrade")) {
                                                loadUpgrade();
                                            } else if (deepURL.endsWith("aldl")) {
                                                loadUpgrade();
                                            }
                                        }
                                    }
                                });
                    } else {
                        lastToast = "";
                        showToast(getResources().getString(R.string.stFNS), Toast.LENGTH_SHORT);
                    }
                } else {
                    handleTorrent(url);
                }
            } catch (Exception handleViewEx) {
                // ignore...
            }
        }
    }

    public void runDownloadTask(String urlToDownload, String rts) {
        if (isDebug) {
            Log.i(TAG, "Starting DL for: " + rts);
        }
        if (!checkPermissions()) {
            return;
        }

        // For unpaid users with mayDL set, the download count is checked first. A count of 0
        // clears mayDL and skips the download entirely.
        if (!isPaid && mayDL) {
            cDownloads = Utils.curDownloads(true, true, false, false);
            if (cDownloads == 0) {
                mayDL = false;
                return;
            }
        }

        try {
            if (faHelper != null) {
                faHelper.trackPageView("/CastieDL");
            }
        } catch (Exception runDownloadTaskEx) {
            // ignore...
        }
        DownloadFileTask download = new DownloadFileTask(this);
        // From Honeycomb on, execute() runs tasks one at a time. The thread pool lets several
        // downloads run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlToDownload, rts);
        } else {
            download.execute(urlToDownload, rts);
        }
        lastToast = "";
        showToast(getResources().getString(R.string.stDLSS), Toast.LENGTH_LONG);
    }

    public void testNotification() {
        try {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "castie_media_pb_channel");
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_pbarnote);
            contentView.setProgressBar(R.id.progressBar, 100, 0, false);
            contentView.setTextViewText(R.id.totals, "test");
            contentView.setTextViewText(R.id.dlTitle, "test");
            mBuilder.setCustomContentView(contentView);
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            mBuilder.setLights(0xFF00FFFF, 1000, 1000);
            mBuilder.setSmallIcon(R.drawable.castie_device_48_w);
            mBuilder.setContentTitle("Castie");
            mBuilder.setColor(ContextCompat.getColor(this, R.color.holocyan2));
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            // The fixed id 525 means repeated calls replace the same notification instead of
            // stacking.
            mNotifyMgr.notify(525, notification);
        } catch (Exception testPB) {
            // ignore...
        }
    }

    /**
     * Only stores the bookmark and raises the flag. Loading happens wherever bmLoading is checked
     * later.
     */
    public static void loadBookmark(CastieBookmark bm) {
        bmLoading = true;
        bml = bm;
    }

    /**
     * Same pattern as loadBookmark: the URL waits until webLoading is acted on.
     */
    public static void loadWebUrl(String url) {
        webLoading = true;
        webLoadUrl = url;
    }

    public static boolean hasSubtitles() {
        return hasSTSupport;
    }

}
