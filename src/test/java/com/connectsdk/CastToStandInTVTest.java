package com.connectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.upnp.ssdp.ContentDirectory;
import com.connectsdk.core.upnp.ssdp.ContentFiles;
import com.connectsdk.core.upnp.ssdp.DLNAParser;
import com.connectsdk.core.upnp.ssdp.DLNAXML;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.MediaServer;
import standin.TV;

// The casting path over the replacement: discover the stand-in TV and DLNA server, browse the server,
// connect, play the listed file (the TV fetches it), read back state, position, seek, volume and media info.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CastToStandInTVTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Map<String, Object> got = new ConcurrentHashMap<>();

    ResponseListener<Object> keep(String key) {
        return new ResponseListener<Object>() {
            public void onSuccess(Object o) { got.put(key, o); }
            public void onError(ServiceCommandError e) { got.put(key, e); }
        };
    }

    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(got.toString(), done.getAsBoolean());
    }

    @Test
    public void discoversBrowsesAndCastsToTheStandInTV() throws Exception {
        File dir = tmp.newFolder("media");
        new File(dir, "Shows").mkdir();
        Files.write(new File(dir, "clip & co.mp4").toPath(), new byte[200000]);
        TV tv = new TV("127.0.0.1:0", 120);
        MediaServer server = new MediaServer("127.0.0.1:0", dir);
        try {
            System.setProperty(DiscoveryManager.ADDRESSES, "127.0.0.1:" + tv.port() + ", " + server.location());
            DiscoveryManager dm = DiscoveryManager.getInstance();
            dm.addListener(new DiscoveryManagerListener() {
                public void onDeviceAdded(DiscoveryManager m, ConnectableDevice d) { got.put("tv", d); }
                public void onDeviceUpdated(DiscoveryManager m, ConnectableDevice d) { }
                public void onDeviceRemoved(DiscoveryManager m, ConnectableDevice d) { }
                public void onDiscoveryFailed(DiscoveryManager m, ServiceCommandError e) { got.put("failed", e); }
            });
            dm.start();
            await(() -> got.containsKey("tv") && !dm.getAllCDs().isEmpty());

            ContentDirectory cd = dm.getAllCDs().get(0);
            HttpURLConnection c = (HttpURLConnection) new URL(cd.URI_P + cd.controlURL).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("SOAPAction", "urn:schemas-upnp-org:service:ContentDirectory:1#Browse");
            try (OutputStream o = c.getOutputStream()) { o.write(DLNAXML.BROWSE.replace("objID", "0").getBytes("UTF-8")); }
            List<ContentFiles> files = DLNAParser.getBrowseFiles(new String(c.getInputStream().readAllBytes(), "UTF-8"),
                    cd.controlURL, cd.URI_P + cd.controlURL, "", cd.URI_P, "0");
            assertEquals("Shows", files.get(0).dcTitle);
            assertEquals("", files.get(0).itemUrl);
            ContentFiles clip = files.get(1);

            ConnectableDevice device = (ConnectableDevice) got.get("tv");
            device.addListener(new ConnectableDeviceListener() {
                public void onDeviceReady(ConnectableDevice d) { got.put("ready", d); }
                public void onDeviceDisconnected(ConnectableDevice d) { }
                public void onPairingRequired(ConnectableDevice d, DeviceService s, DeviceService.PairingType t) { }
                public void onCapabilityUpdated(ConnectableDevice d, List<String> a, List<String> r) { }
                public void onConnectionFailed(ConnectableDevice d, ServiceCommandError e) { got.put("ready", e); }
            });
            device.connect();
            await(() -> got.get("ready") == device);

            MediaControl control = device.getCapability(MediaControl.class).getMediaControl();
            control.subscribePlayState(new MediaControl.PlayStateListener() {
                @Override public void onSuccess(MediaControl.PlayStateStatus s) { got.put("state", s); }
                public void onError(ServiceCommandError e) { got.put("state", e); }
            });
            device.getMediaPlayer().playMedia(new MediaInfo.Builder(clip.itemUrl, "video/mp4").setTitle(clip.dcTitle).build(), false,
                    new MediaPlayer.LaunchListener() {
                        public void onSuccess(MediaPlayer.MediaLaunchObject o) { got.put("launch", o.mediaControl); }
                        public void onError(ServiceCommandError e) { got.put("launch", e); }
                    });
            await(() -> got.get("state") == MediaControl.PlayStateStatus.Playing);
            assertEquals(control, got.get("launch"));
            assertEquals("200 " + clip.itemUrl, tv.fetched.get(0));

            control.seek(61500, keep("seek"));
            await(() -> got.containsKey("seek"));
            control.getPosition(new MediaControl.PositionListener() {
                public void onSuccess(Long ms) { got.put("position", ms); }
                public void onError(ServiceCommandError e) { got.put("position", e); }
            });
            control.getDuration(new MediaControl.DurationListener() {
                @Override public void onSuccess(Object ms) { got.put("duration", ms); }
                public void onError(ServiceCommandError e) { got.put("duration", e); }
            });
            device.getVolumeControl().setVolume(0.3f, keep("volumeSet"));
            await(() -> got.containsKey("position") && got.containsKey("duration") && got.containsKey("volumeSet"));
            long position = (Long) got.get("position");
            assertTrue("position " + position, position >= 61000 && position < 70000);
            assertEquals(120000L, got.get("duration"));

            device.getVolumeControl().getVolume(new com.connectsdk.service.capability.VolumeControl.VolumeListener() {
                public void onSuccess(Float v) { got.put("volume", v); }
                public void onError(ServiceCommandError e) { got.put("volume", e); }
            });
            device.getMediaPlayer().getMediaInfo(new MediaPlayer.MediaInfoListener() {
                @Override public void onSuccess(Object o) { got.put("info", ((MediaInfo) o).getTitle() + " " + ((MediaInfo) o).getMimeType()); }
                public void onError(ServiceCommandError e) { got.put("info", e); }
            });
            await(() -> got.containsKey("volume") && got.containsKey("info"));
            assertEquals(0.3f, (Float) got.get("volume"), 0.001f);
            assertEquals("clip & co.mp4 video/mp4", got.get("info"));
        } finally {
            if (got.get("tv") instanceof ConnectableDevice) ((ConnectableDevice) got.get("tv")).disconnect();
            tv.stop();
            server.stop();
        }
    }
}
