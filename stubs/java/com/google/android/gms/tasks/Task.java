// Stand-in for Google Play services tasks Task: an already finished task whose listeners run on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;

    public Task(T result) { this.result = result; }

    /** Posts the result to the main thread, skipped once the activity is gone, as the Task API does. */
    public Task<T> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Play services unhooks this listener at onStop; this stub only skips it once the
            // activity is destroyed.
            if (!activity.isDestroyed()) listener.onSuccess(result);
        });
        return this;
    }
}
