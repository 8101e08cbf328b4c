// Stand-in for Firebase Dynamic Links: no link service here, so no dynamic link is ever pending (listeners get null).
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() { return INSTANCE; }

    /**
     * The intent is ignored; the real call reads a link from it.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) { return new Task<>(null); }
}
