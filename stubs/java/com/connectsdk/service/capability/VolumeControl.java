// Replacement for the Connect SDK (no registry serves the fork): volume of a device, 0.0 to 1.0.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface VolumeControl extends CapabilityMethods {
    void getVolume(VolumeListener listener);
    void setVolume(float volume, ResponseListener<Object> listener);

    interface VolumeListener extends ResponseListener<Float> {
    }
}
