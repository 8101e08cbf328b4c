/*
 * Tests LocalProxyService under Robolectric over real HTTP on the LAN port. The first test serves
 * a file from the external Movies folder: it checks byte ranges, checks that the Wi-Fi pin is
 * needed, and checks an item registered through Utils.addServerSecurity that is opened with its
 * token. The second test restarts, destroys and re-creates the service, reading the main looper's
 * schedule to see how many starts are pending. The third test checks that a play-state listener
 * set after dumpListenersAndXML still gets a state. The get helper retries until the service's
 * server thread accepts connections.
 */
package amo.castie.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import amo.castie.roku.CastieLoader;
import amo.smb.NanoHTTPD;
import amo.utils.ServerSecurity;
import amo.utils.Utils;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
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
public class LocalProxyServiceTest {

    /**
     * Forces each request with getResponseCode and retries a ConnectException every 100 ms. That
     * gives the server about ten seconds before the exception is rethrown, once i passes 100.
     */
    public static HttpURLConnection get(String url, String range) throws Exception {
        for (int i = 0; ; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (range != null) c.setRequestProperty("Range", range);
            try {
                // Any HTTP status returns the connection, 403 and 416 included, so callers assert
                // the code themselves.
                c.getResponseCode();
                return c;
            } catch (ConnectException e) { // the service starts its server on a thread
                if (i > 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void streamsFilesByRangeWithThePinAndSharedDlnaItemsWithTheirToken() throws Exception {
        // Gives CastieLoader's static context the Robolectric application before the service is
        // created.
        CastieLoader.mAppContext = RuntimeEnvironment.getApplication();
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        byte[] data = new byte[5000];
        // Byte i holds i*7 cut to a byte, so any range can be checked against a slice of this
        // array.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        Files.write(new File(movies, "clip.mp4").toPath(), data);
        int dlnaPort;
        // Binding port 0 and closing the socket picks a free port for the NanoHTTPD server.
        try (ServerSocket s = new ServerSocket(0)) {
            dlnaPort = s.getLocalPort();
        }
        NanoHTTPD dlnaServer = new NanoHTTPD(dlnaPort, movies);
        String base = "http://127.0.0.1:" + Utils.getLANPort(), file = base + "/Movies/clip.mp4";
        // Runs onCreate and then onStartCommand; the HTTP server comes up on another thread, which
        // is why get retries.
        ServiceController<LocalProxyService> sc = Robolectric.buildService(LocalProxyService.class).create().startCommand(0, 1);
        try {
            HttpURLConnection c = get(file + "?pin=" + Utils.getWifiPIN(), "bytes=100-199");
            assertEquals(206, c.getResponseCode());
            // Both ends of the range are inclusive, so 100-199 is 100 bytes, followed by the total
            // of 5000.
            assertEquals("bytes 100-199/5000", c.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(data, 100, 200), c.getInputStream().readAllBytes());
            // A start of 5000 is one past the last byte, 4999, so the range cannot be met.
            assertEquals(416, get(file + "?pin=" + Utils.getWifiPIN(), "bytes=5000-").getResponseCode());
            // With no pin, the request is refused.
            assertEquals(403, get(file, null).getResponseCode());
            // A 0 put before the right pin makes a different value, which is also refused.
            assertEquals(403, get(file + "?pin=0" + Utils.getWifiPIN(), null).getResponseCode());

            String token = UUID.randomUUID().toString(), dlna = "127.0.0.1:" + dlnaPort;
            // Registers a ServerSecurity for the token's path, giving it the NanoHTTPD address and
            // a /dlna/ path.
            Utils.addServerSecurity(new ServerSecurity(token, "/" + token + "/clip.mp4", null, null, new Date(), 0, dlna, "/dlna/" + dlna + "/clip.mp4"));
            // An open-ended range from 4990 gets the last 10 bytes, 4990 to 4999.
            c = get(base + "/" + token + "/clip.mp4?sec=" + token, "bytes=4990-");
            assertEquals(206, c.getResponseCode());
            assertArrayEquals(Arrays.copyOfRange(data, 4990, 5000), c.getInputStream().readAllBytes());
            // A random sec value that is not the registered token gets 403.
            assertEquals(403, get(base + "/" + token + "/clip.mp4?sec=" + UUID.randomUUID(), null).getResponseCode());
        } finally {
            // Runs in finally so the service's port and the NanoHTTPD port are freed even when an
            // assertion fails.
            sc.destroy();
            dlnaServer.stop();
        }
    }

    /** Waits for the threads that build a proxy (named after the service) to finish. */
    public static void settle(String name) throws InterruptedException {
        // Joins each live thread with that name, for up to 10 s each; threads that have already
        // ended are not in the snapshot.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals(name)) t.join(10000);
    }

    @Test
    public void restartsReplaceTheProxyQueueOneStartAtMostAndEndWithTheService() throws Exception {
        CastieLoader.mAppContext = RuntimeEnvironment.getApplication();
        // A pinned resource used to probe whether the proxy answers.
        String welcome = "http://127.0.0.1:" + Utils.getLANPort() + "/castie/welcome.jpg?pin=" + Utils.getWifiPIN();
        // Restart work goes through the main looper, and its shadow shows scheduled task times
        // without running them.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ServiceController<LocalProxyService> sc = Robolectric.buildService(LocalProxyService.class).create().startCommand(0, 1);
        try {
            assertEquals(200, get(welcome, null).getResponseCode());
            // a restart while it serves: the new proxy takes the port, no retry is left; asked again, it queues nothing
            LocalProxyService.reStart();
            settle(LocalProxyService.TAG);
            LocalProxyService.restartIfNeeded();
            // A next task time of zero means nothing is waiting on the main looper.
            assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
            // destroyed while serving and started again, it serves again
            sc.destroy();
            sc = Robolectric.buildService(LocalProxyService.class).create().startCommand(0, 1);
            assertEquals(200, get(welcome, null).getResponseCode());
            // asked again while down, one start stays queued, and goes with the service
            LocalProxyService.stopServer();
            LocalProxyService.restartIfNeeded();
            // Lets 10 s of looper time pass between the two requests.
            looper.idleFor(Duration.ofSeconds(10));
            LocalProxyService.restartIfNeeded();
            // The next scheduled task is also the last one, which fits a single pending start.
            assertEquals(looper.getLastScheduledTaskTime(), looper.getNextScheduledTaskTime());
            sc.destroy();
            // After destroy nothing stays scheduled, including the pending start.
            assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
        } finally {
            sc.destroy();
        }
    }

    @Test
    public void aPlayStateListenerSetAfterTheListenersAreDumpedHearsThePlayState() {
        // A one-element array lets the anonymous listener store what it hears.
        MediaControl.PlayStateStatus[] heard = new MediaControl.PlayStateStatus[1];
        LocalProxyService.dumpListenersAndXML();
        LocalProxyService.setPlayStateListener(new MediaControl.PlayStateListener() {
            public void onSuccess(MediaControl.PlayStateStatus state) { heard[0] = state; }
            public void onError(ServiceCommandError error) { }
        });
        // The state arrives through the main looper, so the looper is idled before the check;
        // "playing" must map to Playing.
        LocalProxyService.sendPlayState("playing");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaControl.PlayStateStatus.Playing, heard[0]);
    }
}
