package amo.castie.roku;

import amo.utils.Utils;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManagerListener;
import java.net.URL;
import java.util.List;

public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener {

    public WebView mScrape;
    public ProgressBar wvPBar;

    public static String TAG = "CastieGUI";

    public SwipeRefreshLayout mySwipeRefreshLayout;
    private boolean pendingFlag = false;
    public static Boolean bmLoading = Boolean.FALSE;
    public static int wvi;

    private static boolean busy = false;

    public int pLoads = 0;
    public int mRedirectCount = 0;
    public String lastUrl = "";
    public String loadingUrl = "";
    public static String rokuIP = "";
    public static String rokuPO = "";
    public boolean isReloading = false;
    public boolean safeReload = false;
    public String ytSig = "";
    public long wvBlocks = 0L;
    public boolean wvVideoFound = false;
    public boolean disableADs = true;
    public boolean procOnce = false;

    IabHelper iabHelper;
    FAHelper faHelper;
    CapabilityFilter capabilityFilter = new CapabilityFilter("MediaPlayer.Play.Video", "MediaControl.Any", "VolumeControl.UpDown");

    public String curWVURL = "";
    public String lastToast = "";
    private int retries = 0;
    public boolean isDebug = false;

    public void setupWebView() {
        mScrape.getSettings().setJavaScriptEnabled(true);
        mScrape.getSettings().setPluginState(WebSettings.PluginState.ON);
        mScrape.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        mScrape.setVerticalScrollBarEnabled(true);

        mScrape.getSettings().setDomStorageEnabled(true);

        mScrape.getSettings().setDefaultTextEncodingName("utf-8");

        mScrape.getSettings().setSupportMultipleWindows(true);
        if(mySwipeRefreshLayout==null) mySwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        mySwipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.swipeRefreshColors));
        mySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                procOnce = false;
                safeReload = true;
                isReloading = true;
                mScrape.reload();
                mySwipeRefreshLayout.setRefreshing(false);
            }
        });
        mScrape.addJavascriptInterface(new ScrapedHtmlBridge(this), "amoHTML");

        mScrape.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Log.i(TAG,"OCW: "+resultMsg.toString());

                // Hand a throwaway WebView to the new window request so that popups never open
                try {
                    WebView wv = new WebView(view.getContext());
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(wv);
                    resultMsg.sendToTarget();
                    wv.destroy();
                }
                catch (Exception err) { Log.i(TAG, "OCWErr"); }

                if (isDialog) {
                    if(isDebug) Log.i("CastieJS", "Blocked alertOCW: " + resultMsg.toString());
                    wvBlocks++;
                    return true;
                } else {
                    wvBlocks++;
                    return true;
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                if(isDebug) Log.i("CastieJS", "Blocked alert: " + message);
                result.cancel();
                wvBlocks++;
                return true;
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                if(isDebug) Log.i("CastieJS", "Blocked alertBU: " + message);
                result.cancel();
                mScrape.goBackOrForward(-2);
                wvBlocks++;
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                if(isDebug) Log.i("CastieJS", "Blocked confirm: " + message);
                result.cancel();
                wvBlocks++;
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                if(isDebug) Log.i("CastieJS", "Blocked prompt: " + message);

                result.cancel();
                wvBlocks++;
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                return true;
            }

            // Set progress bar visibility
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progress < 100 && wvPBar.getVisibility() == ProgressBar.GONE) {
                    if(isDebug) Log.i(TAG,"WV reset OPC");
                    procOnce = false;
                    mRedirectCount = 0;
                    lastUrl = "";
                    if(!bmLoading) resetWVItems();
                    wvPBar.setVisibility(ProgressBar.VISIBLE);
                }
                wvPBar.setProgress(progress);
                if (progress == 100) {
                    mySwipeRefreshLayout.setRefreshing(false);
                    wvPBar.setVisibility(ProgressBar.GONE);

                    if(!procOnce) {
                        Log.i("amoHTMLF", "Custom Scrape...");

                        procOnce = true;
                        mScrape.loadUrl("javascript:window.amoHTML.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                    }
                }
            }

        });

        mScrape.setWebViewClient(new WebViewClient() {
            boolean idle = true;
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                loadingUrl = url;
                idle = false;
                if(url!=null) {
                    try {
                        if(mScrape.getUrl()!=null) {
                            if (url.equals(mScrape.getUrl()) && !bmLoading) {
                                resetWVItems();
                            }
                        }
                    }catch (Exception err){
                    }
                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                wvVideoFound = false;


                if(idle) mRedirectCount = 0;
                procOnce = false;
                if(isDebug) Log.i(TAG, "R: "+url);
                if(isDebug) Log.i(TAG,"rC: "+mRedirectCount);

                if(url.equals(lastUrl) && !isReloading) { if(isDebug) Log.i(TAG,"RLB: "+url); return true; }
                if(url.startsWith("data")) { return true; }
                if(!url.startsWith("http") || !url.startsWith("www")) {
                    if (url.startsWith("market") || url.equals("about:blank")) {
                        if(url.contains("=amo.castie")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                                return true;
                            } catch (Exception err) {
                                lastToast = "";
                                showToast(getResources().getString(R.string.stPMNF), Toast.LENGTH_SHORT);
                                return true;
                            }
                        }
                        return true;
                    } else if(url.startsWith("whatsapp://")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception err) {
                            lastToast = "";
                            showToast("whatsApp not found.", Toast.LENGTH_SHORT);
                        }
                        return true;
                    } else if(url.startsWith("castie://") && url.contains("rokuremote") ) {
                        mScrape.loadUrl("file:///android_asset/castie_rr.html?ip=" + rokuIP + "&lip=" + Utils.getLocalIpAddress() + "&p=" + Utils.getLANPort() + "&rp=" + rokuPO);
                        return true;
                    } else if(url.startsWith("magnet:?") || url.endsWith(".torrent")) {
                        handleTorrent(url);
                        return true;
                    } else if(url.startsWith("mailto:")) {
                        try {

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);

                        } catch(Exception err) {
                            lastToast = "";
                            showToast("Email application not found.", Toast.LENGTH_SHORT);
                        }
                        return true;
                    } else if(url.startsWith("upgrade://castie")) {
                        if(Constants.castieVer.contains("ultimate") || url.endsWith("/version")) {
                            try {
                                Intent intent = new Intent(getApplicationContext(), amoUpgrade.class);
                                startActivity(intent);
                            } catch (Exception err) {
                            }
                        } else {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.parse("market://details?id=amo.castie.app"));
                                startActivity(intent);
                            } catch (Exception err) {
                                lastToast = "";
                                showToast(getResources().getString(R.string.stPMNF), Toast.LENGTH_SHORT);
                            }
                        }
                        return true;
                    } else if(url.startsWith("https://twitter.com")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            final PackageManager pm = getPackageManager();
                            final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);

                            for (final ResolveInfo info : matches) {
                                if (url.startsWith("https://twitter.com")) {
                                    if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                                        intent.setPackage(info.activityInfo.packageName);
                                        getApplication().startActivity(intent);
                                        return true;
                                    }
                                } else if (url.startsWith("https://facebook.com")) {
                                    if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                                        intent.setPackage(info.activityInfo.packageName);
                                        getApplication().startActivity(intent);
                                        return true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if(url.startsWith("https://facebook.com")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="+getPackageName());
                            final PackageManager pm = getPackageManager();
                            final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);

                            for (final ResolveInfo info : matches) {
                                if (url.startsWith("https://facebook.com")) {
                                    if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                                        intent.setPackage(info.activityInfo.packageName);
                                        getApplication().startActivity(intent);
                                        return true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
                detectSSFromUrl(url);
                if (url.contains("youtube.com") && !lastUrl.equals(url)) showHideADS(false);
                else if (lastUrl.contains("youtube.com") && !url.equals(lastUrl)) showHideADS(true);

                if (url.contains("youtube.com/watch?v=")) {
                    grabGetInfo(url);
                } else if (url.contains("dailymotion.com")) {
                    return false;
                }

                isReloading = false;
                if(disableADs) {
                    boolean isAd = AdBlocker.isAd(url);
                    if (isAd) {
                        wvBlocks++;
                        if(isDebug)Log.i(TAG, "LB: " + url);
                    }
                    return isAd;
                }

                return false;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onLoadResource(WebView view, String url)
            {
                Log.i(TAG, "on load res: " + url);


                if(url.contains("redirector?")) handleRedirector(url);

                if(url.contains("youtube") && ((url.startsWith("https://www.youtube.com/get_video_info?") || url.startsWith("https://m.youtube.com/get_video_info?") || url.contains("youtube-nocookie.com/get_video_info?") || url.contains("/watch?v=") || url.contains("/embed/")))) {
                    ytSig = "";

                        if(mScrape.getOriginalUrl()!=null && (mScrape.getOriginalUrl().contains("youtube") || mScrape.getOriginalUrl().contains("bing"))) {
                            if(!wvVideoFound) grabGetInfo(url);
                        } else {
                            if(!wvVideoFound && url.contains("youtube-nocookie")) grabGetInfo(url);
                        }

                }

                if(!wvVideoFound || curWVURL.contains(".m3u8")) {
                    detectSSFromUrl(url);
                }
                super.onLoadResource(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
                boolean inList = false;
                if(disableADs) inList = AdBlocker.isAd(url);
                if(url.contains("googlechrome:")) inList = true;
                if( disableADs && !inList ? !AdBlocker.isOddUrl(url).booleanValue() : !inList ) {

                    findMimeTypesFromUrl(url);

                    return super.shouldInterceptRequest(view, url);
                }
                wvBlocks++;
                if(isDebug && url.length()>15) {
                    if(url.contains("google")) Log.i(TAG, "RE: Google");
                    else Log.i(TAG, "RE: "+url);
                }
                return AdBlocker.createEmptyResource();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mySwipeRefreshLayout.setRefreshing(false);
                // -15: too many requests during this load
                if(errorCode != -15) showLoadError(view, errorCode, failingUrl, description);
            }

            private void showLoadError(WebView view, int errorCode, String failingUrl, String description) {

                if(!failingUrl.contains("google") && !failingUrl.contains("favicon")) Log.e(TAG, "Failed to load: "+errorCode+" "+failingUrl);
                if(Utils.validateMimeWV(failingUrl) && !curWVURL.equals(failingUrl)) {
                    setWVMediaItem(failingUrl);
                } else {
                    if(failingUrl.equals(loadingUrl) && !failingUrl.contains("favicon")) {
                        if(view != null) view.stopLoading();
                        try {
                            String myHost = new URL(failingUrl).getHost();
                            // Escape page-controlled text before writing it into the JS string and the page
                            String safeHost = TextUtils.htmlEncode(String.valueOf(myHost)).replace("\\", "&#92;");
                            String safeDescription = TextUtils.htmlEncode(String.valueOf(description)).replace("\\", "&#92;");
                            String html = "<html><body><div align=\"center\"><img src=\"http://app-home.example/images/logo_96.png\"><br><br>The website <b>" + safeHost + "</b> was unable to load: " + errorCode + "<br><br>Error: "+safeDescription+"</div></body>";
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                view.evaluateJavascript("javascript:document.open();document.write('" + html + "');document.close();", null);
                            } else {
                                view.loadUrl("javascript:document.open();document.write('" + html + "');document.close();");
                            }
                        } catch (Exception err) {

                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.sendToast(CastieGUI.this, "The website was unable to load.\r\nError: "+description, Toast.LENGTH_LONG);
                            }
                        });
                    }

                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                showLoadError(view, errorResponse.getStatusCode(), request.getUrl().toString(), errorResponse.getReasonPhrase());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @Override
            public boolean onRenderProcessGone(final WebView view, RenderProcessGoneDetail detail) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return false;
                }
                super.onRenderProcessGone(view, detail);
                final int visibility = view.getVisibility();
                final boolean killedBySystem;
                killedBySystem = !detail.didCrash();
                if(killedBySystem) Log.e(TAG, "System killed WV, Castie restoring...");
                if(!killedBySystem) Log.e(TAG, "WV Crashed, Castie restoring...");

                if(view != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                    try {
                        view.destroy();
                    } catch(Exception err) {

                    }

                } else {
                    Log.e(TAG, "WV Crashed, null...");
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        wvi++;
                        updateWVI();
                        recreateWV(visibility);
                    }
                }, 500);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, final String url) {

                // Make links with target="_blank" open in the same view
                if(view!=null) {
                    try {
                        view.loadUrl("javascript: var allLinks = document.getElementsByTagName('a'); if (allLinks) {var i;for (i=0; i<allLinks.length; i++) {var link = allLinks[i];var target = link.getAttribute('target'); if (target && target == '_blank') {link.setAttribute('target','_self');}}}");
                    } catch (Exception err) {}
                }

                if(isDebug) Log.i(TAG,"rC: "+mRedirectCount);
                idle = true;
                pLoads++;
                checkPageLoads(pLoads);

                mySwipeRefreshLayout.setRefreshing(false);
                if(!wvVideoFound) detectSSFromUrl(url);

                if(url!=null && !procOnce) {
                    Log.i("amoHTMLF", "Custom Scrape...");

                    procOnce = true;
                    try {
                        mScrape.loadUrl("javascript:window.amoHTML.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                    } catch (Exception err) {}
                }


            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                if (view == null) {
                    return;
                }

                if(url!=null && !url.equals(lastUrl) && !idle) {

                    lastUrl = url;
                    bmLoading = false;
                    if(!url.contains("app-home.example") && isDebug) Log.i(TAG,"rC++: "+url);
                    mRedirectCount++;

                }  else {
                    if (!isReload && mRedirectCount > 1) {
                        mRedirectCount--;
                    }
                }

            }
        });

        mScrape.loadUrl(getWebHome());

    }


}
