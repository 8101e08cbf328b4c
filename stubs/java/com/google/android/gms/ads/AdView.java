// Stand-in for Google Mobile Ads AdView: no ad network here; the banner stays an empty view and every load fails (no fill).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context) { super(context); }
    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setAdListener(AdListener listener) { this.listener = listener; }

    /** Answers later on the main thread, as a real load does, with no fill. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Always no fill, unlike the real AdView, which requests an ad and calls onAdLoaded
            // when one arrives.
            if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }
}
