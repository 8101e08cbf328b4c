// Replacement for the Connect SDK (no registry serves the fork): one protocol a device speaks.
package com.connectsdk.service;

import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceDescription;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceService {
    public enum PairingType { NONE, FIRST_SCREEN, PIN_CODE, MIXED }

    final String serviceName;
    final ServiceDescription serviceDescription;
    final List<ServiceSubscription<?>> subscriptions = new CopyOnWriteArrayList<>();

    public DeviceService(String serviceName, ServiceDescription serviceDescription) {
        this.serviceName = serviceName;
        this.serviceDescription = serviceDescription;
    }

    public String getServiceName() { return serviceName; }
    public ServiceDescription getServiceDescription() { return serviceDescription; }

    // Ends one subscription, or all of this service's with null.
    public void unsubscribe(ServiceSubscription<?> subscription) {
        for (ServiceSubscription<?> s : subscriptions)
            if (subscription == null || s == subscription) { s.unsubscribe(); subscriptions.remove(s); }
    }
}
