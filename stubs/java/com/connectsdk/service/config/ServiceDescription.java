// Replacement for the Connect SDK (no registry serves the fork): where a device's service answers.
package com.connectsdk.service.config;

public class ServiceDescription {
    final String serviceID, ipAddress;
    final int port;
    Object install;

    public ServiceDescription(String serviceID, String ipAddress, int port) {
        this.serviceID = serviceID;
        this.ipAddress = ipAddress;
        this.port = port;
    }

    public String getServiceID() { return serviceID; }
    public String getIpAddress() { return ipAddress; }
    public int getPort() { return port; }

    // The vendor player object behind the service (a FireTVService for Fire TVs); UPnP devices have none.
    public Object getDevice() { return null; }

    // The Fire TV remote-install service kept for this device, if one was found.
    public Object getInstall() { return install; }
    public void setInstall(Object install) { this.install = install; }

    // Whether a way to reach Castie on the device (its install service) is known.
    public boolean getCastie() { return install != null; }
}
