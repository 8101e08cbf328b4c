// Replacement for the Connect SDK's Fire TV service (no registry serves it, and it needs Amazon's Fling SDK):
// discovery here finds UPnP devices only, so no description ever holds one.
package com.connectsdk.service;

import com.connectsdk.core.Util;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

public class FireTVService extends DeviceService {
    public FireTVService(ServiceDescription description) {
        super("FireTV", description);
    }

    // Asking a Fire TV for its installed apps needs the Fling SDK, which is absent: reported as not supported.
    public void detectCastie(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }
}
