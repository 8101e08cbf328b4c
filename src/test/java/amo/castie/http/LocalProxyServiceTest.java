package amo.castie.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import amo.castie.roku.CastieLoader;
import amo.smb.NanoHTTPD;
import amo.utils.ServerSecurity;
import amo.utils.Utils;
import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalProxyServiceTest {

    public static HttpURLConnection get(String url, String range) throws Exception {
        for (int i = 0; ; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (range != null) c.setRequestProperty("Range", range);
            try {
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
        CastieLoader.mAppContext = RuntimeEnvironment.getApplication();
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        Files.write(new File(movies, "clip.mp4").toPath(), data);
        int dlnaPort;
        try (ServerSocket s = new ServerSocket(0)) {
            dlnaPort = s.getLocalPort();
        }
        NanoHTTPD dlnaServer = new NanoHTTPD(dlnaPort, movies);
        String base = "http://127.0.0.1:" + Utils.getLANPort(), file = base + "/Movies/clip.mp4";
        ServiceController<LocalProxyService> sc = Robolectric.buildService(LocalProxyService.class).create().startCommand(0, 1);
        try {
            HttpURLConnection c = get(file + "?pin=" + Utils.getWifiPIN(), "bytes=100-199");
            assertEquals(206, c.getResponseCode());
            assertEquals("bytes 100-199/5000", c.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(data, 100, 200), c.getInputStream().readAllBytes());
            assertEquals(416, get(file + "?pin=" + Utils.getWifiPIN(), "bytes=5000-").getResponseCode());
            assertEquals(403, get(file, null).getResponseCode());
            assertEquals(403, get(file + "?pin=0" + Utils.getWifiPIN(), null).getResponseCode());

            String token = UUID.randomUUID().toString(), dlna = "127.0.0.1:" + dlnaPort;
            Utils.addServerSecurity(new ServerSecurity(token, "/" + token + "/clip.mp4", null, null, new Date(), 0, dlna, "/dlna/" + dlna + "/clip.mp4"));
            c = get(base + "/" + token + "/clip.mp4?sec=" + token, "bytes=4990-");
            assertEquals(206, c.getResponseCode());
            assertArrayEquals(Arrays.copyOfRange(data, 4990, 5000), c.getInputStream().readAllBytes());
            assertEquals(403, get(base + "/" + token + "/clip.mp4?sec=" + UUID.randomUUID(), null).getResponseCode());
        } finally {
            sc.destroy();
            dlnaServer.stop();
        }
    }
}
