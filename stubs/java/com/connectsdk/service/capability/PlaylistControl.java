// Replacement for the Connect SDK (no registry serves the fork): the device's own playlist.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface PlaylistControl extends CapabilityMethods {
    void next(ResponseListener<Object> listener);
}
