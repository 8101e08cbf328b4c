// Replacement for the Connect SDK (no registry serves the fork): main-thread and background helpers.
package com.connectsdk.core;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.capability.listeners.ErrorListener;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "connectsdk");
        t.setDaemon(true);
        return t;
    });
    private static Handler main;

    private Util() {
    }

    public static synchronized void runOnUI(Runnable r) {
        if (main == null || main.getLooper() != Looper.getMainLooper()) main = new Handler(Looper.getMainLooper());
        main.post(r);
    }

    public static void runInBackground(Runnable r) {
        runInBackground(r, false);
    }

    public static void runInBackground(Runnable r, boolean forceNewThread) {
        if (forceNewThread) new Thread(r).start();
        else POOL.execute(r);
    }

    // Delivered through the erased onSuccess(Object), so the listeners' typed/untyped bridges both see it.
    public static <T> void postSuccess(final ResponseListener<T> listener, final T object) {
        if (listener != null) runOnUI(() -> listener.onSuccess(object));
    }

    public static void postError(final ErrorListener listener, final ServiceCommandError error) {
        if (listener != null) runOnUI(() -> listener.onError(error));
    }
}
