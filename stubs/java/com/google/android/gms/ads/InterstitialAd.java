// Stand-in for Google Mobile Ads InterstitialAd: no ad network here; every load fails (no fill), so it is never loaded and show does nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private AdListener listener;
    private String adUnitId;
    private boolean loading;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public void setAdListener(AdListener listener) { this.listener = listener; }

    /** Answers later on the main thread to the listener set by then, as a real load does, with no fill. */
    public void loadAd(AdRequest request) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            loading = false;
            if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }

    /**
     * Always false; in the real class it turns true once a load succeeds.
     */
    public boolean isLoaded() { return false; }
    public boolean isLoading() { return loading; }

    public void show() { Log.i("InterstitialAd", "Nothing loaded to show for " + adUnitId); }
}
