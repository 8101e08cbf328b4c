// Replacement for the Connect SDK (no registry serves the fork): one discovered UPnP renderer and its
// DLNA service, written from the app's callers.
package com.connectsdk.device;

import com.connectsdk.core.Util;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.PlaylistControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectableDevice {
    final String id, modelName, location;
    final DLNAService service;
    final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();
    volatile String friendlyName;
    DeviceService.PairingType pairingType;

    public ConnectableDevice(String id, String friendlyName, String modelName, String location, DLNAService service) {
        this.id = id;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.location = location;
        this.service = service;
    }

    public String getId() { return id; }
    public String getFriendlyName() { return friendlyName; }
    public void setFriendlyName(String friendlyName) { this.friendlyName = friendlyName; }
    public String getModelName() { return modelName; }
    public String getIpAddress() { return service.getServiceDescription().getIpAddress(); }
    public ServiceDescription getServiceDescription() { return service.getServiceDescription(); }
    public String getConnectedServiceNames() { return service.getServiceName(); }
    public List<DeviceService> getServices() { return Collections.<DeviceService>singletonList(service); }

    public List<String> getCapabilities() { return DLNAService.CAPABILITIES; }

    // "X.Any" holds when the device has any capability of group X.
    public boolean hasCapability(String capability) {
        if (capability.endsWith(".Any")) {
            String group = capability.substring(0, capability.length() - 3);
            for (String c : DLNAService.CAPABILITIES) if (c.startsWith(group)) return true;
            return false;
        }
        return DLNAService.CAPABILITIES.contains(capability);
    }

    public <T extends CapabilityMethods> T getCapability(Class<T> type) { return type.isInstance(service) ? type.cast(service) : null; }
    public MediaPlayer getMediaPlayer() { return service; }
    public MediaControl getMediaControl() { return service; }
    public VolumeControl getVolumeControl() { return service; }
    public PlaylistControl getPlaylistControl() { return service; }

    public void addListener(ConnectableDeviceListener l) { if (!listeners.contains(l)) listeners.add(l); }
    public void removeListener(ConnectableDeviceListener l) { listeners.remove(l); }
    public List<ConnectableDeviceListener> getListeners() { return new ArrayList<>(listeners); }

    // DLNA renderers need no pairing: the type is kept and a key has nothing to go to.
    public void setPairingType(DeviceService.PairingType pairingType) { this.pairingType = pairingType; }
    public void sendPairingKey(String key) { }

    // Reads the device's description again; ready when it answers 200, failed otherwise.
    public void connect() {
        Util.runInBackground(() -> {
            int code = 0;
            try {
                HttpConnection c = HttpConnection.newInstance(URI.create(location));
                c.execute();
                code = c.getResponseCode();
            } catch (Exception e) { /* code 0: unreachable */ }
            final int status = code;
            Util.runOnUI(() -> {
                for (ConnectableDeviceListener l : listeners)
                    if (status == 200) l.onDeviceReady(this);
                    else l.onConnectionFailed(this, ServiceCommandError.getError(status));
            });
        });
    }

    public void disconnect() {
        service.unsubscribe(null);
        Util.runOnUI(() -> { for (ConnectableDeviceListener l : listeners) l.onDeviceDisconnected(this); });
    }
}
