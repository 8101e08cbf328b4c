// Stand-in for the torrent-streaming library's ThreadUtils (no registry serves it): runs code on Android's main looper.
package amo.castie.torrents.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
    /** Runs r now when called on the main thread, else posts it to the main looper. */
    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
