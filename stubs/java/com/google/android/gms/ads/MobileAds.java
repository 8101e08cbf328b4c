// Stand-in for Google Mobile Ads MobileAds: no ad network here; initialize only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String appId) {
        Log.i("MobileAds", "No ad network here; not initialising " + appId);
    }
}
