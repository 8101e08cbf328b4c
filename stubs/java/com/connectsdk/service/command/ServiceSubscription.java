// Replacement for the Connect SDK (no registry serves the fork): polls a device value on a background
// thread and delivers it on the main looper, to new listeners once and to all when it changes.
package com.connectsdk.service.command;

import com.connectsdk.core.Util;
import com.connectsdk.service.capability.listeners.ResponseListener;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceSubscription<T extends ResponseListener<?>> {
    final List<T> listeners = new CopyOnWriteArrayList<>(), fresh = new CopyOnWriteArrayList<>();
    volatile boolean active = true;

    @SuppressWarnings("unchecked")
    public ServiceSubscription(final Callable<Object> poll, final long periodMs) {
        Util.runInBackground(() -> {
            Object last = null;
            while (active) {
                try {
                    Object v = poll.call();
                    boolean changed = !Objects.equals(v, last);
                    last = v;
                    for (T l : listeners)
                        if (fresh.remove(l) | changed) Util.postSuccess((ResponseListener<Object>) l, v);
                } catch (Exception e) {
                    ServiceCommandError err = e instanceof ServiceCommandError ? (ServiceCommandError) e : new ServiceCommandError(0, e.toString());
                    if (!(last instanceof Exception)) for (T l : listeners) Util.postError(l, err);
                    last = err;
                }
                try { Thread.sleep(periodMs); } catch (InterruptedException e) { return; }
            }
        });
    }

    public boolean isActive() { return active; }

    public void addListener(T listener) {
        if (!listeners.contains(listener)) { listeners.add(listener); fresh.add(listener); }
    }

    public void removeListener(T listener) {
        listeners.remove(listener);
        fresh.remove(listener);
    }

    public void unsubscribe() {
        active = false;
        listeners.clear();
    }
}
