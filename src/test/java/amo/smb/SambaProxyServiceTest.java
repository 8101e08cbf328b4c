/*
 * Runs the SMB-to-HTTP proxy against a local smbd. The test streams byte ranges of a share file
 * when the request carries the Wi-Fi PIN or a registered share token, and rejects a missing or
 * altered PIN. It also checks how restarts, stops and destroys leave the main looper's queue. A
 * second test reads a 3 GiB sparse file through the proxy's serve method and checks the length
 * reported in the headers and by the response stream.
 */
package amo.smb;

import static org.junit.Assert.assertArrayEquals;
import static amo.castie.http.LocalProxyServiceTest.get;
import static amo.castie.http.LocalProxyServiceTest.settle;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;

import amo.castie.roku.CastieLoader;
import amo.utils.ServerSecurity;
import amo.utils.Utils;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.google.gson.Gson;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SambaProxyServiceTest {

    @Test
    public void streamsAShareFileByRangeWithThePinOrAKnownTokenThroughRestarts() throws Exception {
        CastieLoader.mAppContext = RuntimeEnvironment.getApplication();
        SambaServer smb = SambaServer.start();
        byte[] data = SambaServer.clip();
        // The test server's credentials are saved as the JSON list that Utils.getSambaServers
        // reads back, under the same "sambaservers" key.
        PreferenceManager.getDefaultSharedPreferences(CastieLoader.mAppContext).edit().putString("sambaservers",
                new Gson().toJson(Arrays.asList(new SambaServers("nas", "127.0.0.1", SambaServer.USER, SambaServer.PASS, "")))).commit();
        String host = "127.0.0.1", base = "http://127.0.0.1:" + Utils.getSMBPort();
        ServiceController<SambaProxyService> sc = Robolectric.buildService(SambaProxyService.class).create().startCommand(0, 1);
        try {
            HttpURLConnection c = get(base + "/stream.smb/" + host + "/media/films/clip.mp4?pin=" + Utils.getWifiPIN(), "bytes=1000-1999");
            assertEquals(206, c.getResponseCode());
            // clip.mp4 is 5000 bytes, so the inclusive range 1000-1999 is 1000 bytes of a
            // 5000-byte total.
            assertEquals("bytes 1000-1999/5000", c.getHeaderField("Content-Range"));
            // copyOfRange has an exclusive end, so 2000 here matches the inclusive end 1999 of the
            // range.
            assertArrayEquals(Arrays.copyOfRange(data, 1000, 2000), c.getInputStream().readAllBytes());
            assertEquals(403, get(base + "/stream.smb/" + host + "/media/films/clip.mp4", null).getResponseCode());
            // Prefixing a 0 makes a different PIN string, which must be refused like a missing
            // one.
            assertEquals(403, get(base + "/stream.smb/" + host + "/media/films/clip.mp4?pin=0" + Utils.getWifiPIN(), null).getResponseCode());

            String token = UUID.randomUUID().toString(), shared = base + "/" + token + "/media/films/clip.mp4?sec=" + token;
            // The token path is unknown until it is registered, so it gives 404, not 403.
            assertEquals(404, get(shared, null).getResponseCode());
            // The registered path must equal the request path before the query, and the source
            // host names the server to read from.
            Utils.addServerSecurity(new ServerSecurity(token, "/" + token + "/media/films/clip.mp4", null, null, new Date(), 0, host));
            // Bytes 4990-4999 are the last ten bytes of the 5000-byte file.
            c = get(shared, "bytes=4990-4999");
            assertEquals(206, c.getResponseCode());
            assertArrayEquals(Arrays.copyOfRange(data, 4990, 5000), c.getInputStream().readAllBytes());

            // a restart while it serves takes the port over, no retry is left; asked again, it queues nothing
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            SambaProxyService.reStart();
            settle("CastieSPS");
            SambaProxyService.restartIfNeeded();
            // A next scheduled time of zero means the main looper holds no pending task, so
            // restartIfNeeded queued nothing.
            assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
            // destroyed while serving and started again, it serves again
            sc.destroy();
            sc = Robolectric.buildService(SambaProxyService.class).create().startCommand(0, 1);
            // The newly created service answers on the same port: a request for bytes 0-9 gets
            // 206.
            assertEquals(206, get(base + "/stream.smb/" + host + "/media/films/clip.mp4?pin=" + Utils.getWifiPIN(), "bytes=0-9").getResponseCode());
            // asked again while down, one start stays queued, and goes with the service
            SambaProxyService.stopServer();
            SambaProxyService.restartIfNeeded();
            looper.idleFor(Duration.ofSeconds(10));
            SambaProxyService.restartIfNeeded();
            // After ten idle seconds and a second request, the earliest and latest queued times
            // are equal. This fits a single queued start rather than two.
            assertEquals(looper.getLastScheduledTaskTime(), looper.getNextScheduledTaskTime());
            sc.destroy();
            // Destroying the service clears the queued start, leaving the looper empty again.
            assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
        } finally {
            sc.destroy();
            smb.stop();
        }
    }

    @Test
    public void countsTheBytesOfAFileOverTwoGigabytes() throws Exception {
        CastieLoader.mAppContext = RuntimeEnvironment.getApplication();
        SambaServer smb = SambaServer.start();
        PreferenceManager.getDefaultSharedPreferences(CastieLoader.mAppContext).edit().putString("sambaservers",
                new Gson().toJson(Arrays.asList(new SambaServers("nas", "127.0.0.1", SambaServer.USER, SambaServer.PASS, "")))).commit();
        try (RandomAccessFile f = new RandomAccessFile(new File(smb.dir, "films/big.mp4"), "rw")) {
            // 3L << 30 is 3,221,225,472 bytes (3 GiB). setLength makes it without writing data.
            f.setLength(3L << 30); // sparse
        }
        SambaProxy proxy = new SambaProxy();
        try {
            Properties pin = new Properties(), range = new Properties();
            pin.setProperty("pin", Utils.getWifiPIN());
            range.setProperty("range", "bytes=0-");
            // NanoHTTPD sends as many bytes as the response's stream says are available
            for (Properties header : new Properties[] {new Properties(), range}) {
                NanoHTTPD.Response r = proxy.serve("/stream.smb/127.0.0.1/media/films/big.mp4", "GET", header, pin, new Properties());
                // Content-Length must hold the whole long value, 3221225472. A value cut to 32
                // bits would come out different.
                assertEquals(String.valueOf(3L << 30), r.header.getProperty("Content-Length"));
                // available() returns an int, so for 3 GiB it is capped at Integer.MAX_VALUE,
                // 2,147,483,647.
                assertEquals(Integer.MAX_VALUE, r.data.available());
                r.data.close();
            }
        } finally {
            proxy.stop();
            smb.stop();
        }
    }
}
