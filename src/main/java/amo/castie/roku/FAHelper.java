/*
 * Wraps Firebase Analytics for screens. One FirebaseAnalytics instance is shared in a static
 * field, while each helper owns a single-thread executor that runs setup, page-view events and
 * teardown in the order they were submitted. The constructor queues setup only while the shared
 * instance is null, and refCount counts helpers so that destroy clears the instance only after the
 * last one is gone.
 */
package amo.castie.roku;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FAHelper {
    private String TAG = "FAHelper";
    /**
     * One thread per helper, so a trackPageView queued after construction runs after this helper's
     * setup task.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    static int refCount = 0;
    String screenName;

    static int sessionCount = 0;
    public FAHelper(String screenName, final Context context) {
        this.screenName = screenName;
        refCount++;
        if (analytics == null) {
            executor.submit(new Runnable() {
                public void run() {
                    Log.i(TAG, "Setup FA");
                    analytics = FirebaseAnalytics.getInstance(context);

                }
            });
        }
    }
    public synchronized void destroy() {
        if (--refCount <= 0) {
            executor.submit(new Runnable() {
                public void run() {
                    // A helper created after destroy() queued this keeps the shared analytics.
                    if (refCount <= 0) {
                        analytics = null;
                        refCount = 0;
                    }
                }
            });
        }
    }
    static FirebaseAnalytics analytics = null;
    /**
     * Returns an empty string while the shared instance is unset or if reading the id throws.
     */
    public static String getFBInstanceID() {
        if (analytics!=null)
            try {
                return analytics.getFirebaseInstanceId();
            } catch (Exception ex) {
                return "";
            }
        else
            return "";
    }
    public void trackPageView(final String pageName) {
        executor.submit(new Runnable() {
            public void run() {
                try {

                    Bundle params = new Bundle();
                    // Slashes, hyphens and spaces become underscores, e.g. "/Help Page-2" becomes
                    // "_Help_Page_2"; if analytics is still null the call throws and only an error
                    // line is logged.
                    params.putString("pageName", String.valueOf(pageName).replace("/","_").replace("-","_").replace(" ","_"));
                    params.putLong("extend_session", 1L);
                    analytics.logEvent("pageView", params);

                    Log.i(TAG, pageName);
                } catch (Exception ex) {
                    Log.e(TAG, "Error tracking");
                }
            }
        });
    }
}
