// Replacement for the Connect SDK's discovery (no registry serves the fork). No SSDP multicast: the system
// property connectsdk.discovery lists the devices to look at, comma-separated, each a description URL or a
// host:port (read as http://host:port/description.xml). MediaRenderers become ConnectableDevices,
// MediaServers ContentDirectory entries.
package com.connectsdk.discovery;

import android.content.Context;

import com.connectsdk.core.Util;
import com.connectsdk.core.upnp.ssdp.ContentDirectory;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

public class DiscoveryManager {
    public enum PairingLevel { OFF, ON }

    public static final String ADDRESSES = "connectsdk.discovery";
    private static DiscoveryManager instance;
    final Map<String, ConnectableDevice> devices = new ConcurrentHashMap<>();
    final List<ContentDirectory> contentDirectories = new CopyOnWriteArrayList<>();
    final ConcurrentHashMap<String, Object> fireTVInstallServices = new ConcurrentHashMap<>();
    final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    PairingLevel pairingLevel = PairingLevel.OFF;

    /**
     * The context is ignored here, while the Connect SDK keeps it for its discovery.
     */
    public static synchronized void init(Context context) {
        if (instance == null) instance = new DiscoveryManager();
    }

    /**
     * If init was never called, this creates the manager, unlike the Connect SDK, which throws an
     * Error.
     */
    public static synchronized DiscoveryManager getInstance() {
        init(null);
        return instance;
    }

    // A new listener hears of each device already known, as if it had just been found.
    public void addListener(DiscoveryManagerListener l) {
        if (listeners.contains(l)) return;
        listeners.add(l);
        for (ConnectableDevice d : devices.values()) l.onDeviceAdded(this, d);
    }
    public void removeListener(DiscoveryManagerListener l) { listeners.remove(l); }
    /**
     * The level is only stored: nothing here reads it or asks any device to pair.
     */
    public void setPairingLevel(PairingLevel level) { pairingLevel = level; }
    public Map<String, ConnectableDevice> getAllDevices() { return devices; }
    public List<ContentDirectory> getAllCDs() { return new ArrayList<>(contentDirectories); }

    // Fire TV install services by friendly name; they come from Amazon's discovery, which this one is not.
    @SuppressWarnings({"rawtypes"})
    public ConcurrentHashMap getAFTVIS() { return fireTVInstallServices; }

    /**
     * Each call runs one scan pass and nothing repeats it, so the lists change only on a later
     * start or reStart. The Connect SDK's discovery keeps rescanning instead.
     */
    public void start() { Util.runInBackground(this::scan); }

    public void reStart() { start(); }

    // One pass over the listed addresses: new renderers are added, known ones updated, missing ones removed.
    synchronized void scan() {
        Set<String> seen = new HashSet<>();
        List<ContentDirectory> cds = new ArrayList<>();
        for (String a : System.getProperty(ADDRESSES, "").split(",")) {
            a = a.trim();
            if (a.isEmpty()) continue;
            String location = a.contains("://") ? a : "http://" + a + "/description.xml";
            try {
                HttpConnection c = HttpConnection.newInstance(URI.create(location));
                c.execute();
                if (c.getResponseCode() != 200) throw new ServiceCommandError(c.getResponseCode(), location + ": HTTP " + c.getResponseCode());
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(c.getResponseString()))).getDocumentElement();
                URI base = URI.create(text(root, "URLBase").isEmpty() ? location : text(root, "URLBase"));
                String type = text(root, "deviceType"), name = text(root, "friendlyName"), uri_p = base.getScheme() + "://" + base.getRawAuthority();
                if (type.contains(":MediaServer:")) {
                    String icon = text(root, "url");
                    cds.add(new ContentDirectory(name, base.resolve(control(root, "ContentDirectory")).getRawPath(),
                            icon.isEmpty() ? "" : base.resolve(icon).toString(), uri_p));
                } else if (type.contains(":MediaRenderer:")) {
                    String id = text(root, "UDN");
                    seen.add(id);
                    ConnectableDevice known = devices.get(id);
                    final ConnectableDevice d = known != null ? known : new ConnectableDevice(id, name, text(root, "modelName"), location,
                            new DLNAService(new ServiceDescription("DLNA", base.getHost(), base.getPort() < 0 ? 80 : base.getPort()),
                                    base.resolve(control(root, "AVTransport")).toString(), base.resolve(control(root, "RenderingControl")).toString()));
                    devices.put(id, d);
                    Util.runOnUI(() -> { for (DiscoveryManagerListener l : listeners) if (known == null) l.onDeviceAdded(this, d); else l.onDeviceUpdated(this, d); });
                }
            } catch (Exception e) {
                final ServiceCommandError err = e instanceof ServiceCommandError ? (ServiceCommandError) e : new ServiceCommandError(0, location + ": " + e);
                Util.runOnUI(() -> { for (DiscoveryManagerListener l : listeners) l.onDiscoveryFailed(this, err); });
            }
        }
        contentDirectories.clear();
        contentDirectories.addAll(cds);
        for (final ConnectableDevice d : devices.values())
            if (!seen.contains(d.getId()) && devices.remove(d.getId()) != null)
                Util.runOnUI(() -> { for (DiscoveryManagerListener l : listeners) l.onDeviceRemoved(this, d); });
    }

    static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    // The controlURL of the first service whose serviceType names this service.
    static String control(Element root, String service) throws ServiceCommandError {
        NodeList l = root.getElementsByTagName("service");
        for (int i = 0; i < l.getLength(); i++)
            if (text((Element) l.item(i), "serviceType").contains(":" + service + ":")) return text((Element) l.item(i), "controlURL");
        throw new ServiceCommandError(0, "no " + service + " service");
    }
}
