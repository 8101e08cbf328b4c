// Replacement for the Connect SDK (no registry serves the fork): written from the app's callers.
package com.connectsdk.service.capability.listeners;

public interface ResponseListener<T> extends ErrorListener {
    void onSuccess(T object);
}
