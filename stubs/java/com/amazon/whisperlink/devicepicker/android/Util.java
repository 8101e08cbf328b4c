// Stand-in for Amazon Whisperlink devicepicker Util: runOnUIThread runs the task on the main looper.
package com.amazon.whisperlink.devicepicker.android;

import android.os.Handler;
import android.os.Looper;

public class Util {
    public static void runOnUIThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else new Handler(Looper.getMainLooper()).post(task);
    }
}
