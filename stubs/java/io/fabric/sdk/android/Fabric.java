// Stand-in for Fabric: the crash-report service is gone, so Fabric.with starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
