// Stand-in for Google Play services tasks OnSuccessListener: the callback of a successful Task.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
