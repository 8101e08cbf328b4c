package amo.smb;

import static org.junit.Assert.assertArrayEquals;
import static amo.castie.http.LocalProxyServiceTest.get;
import static org.junit.Assert.assertEquals;

import amo.castie.roku.CastieLoader;
import amo.utils.ServerSecurity;
import amo.utils.Utils;
import android.app.Application;
import android.preference.PreferenceManager;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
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
public class SambaProxyServiceTest {

    @Test
    public void streamsAShareFileByRangeOnTheSmbPortAndNeedsAKnownToken() throws Exception {
        CastieLoader.mAppContext = RuntimeEnvironment.getApplication();
        SambaServer smb = SambaServer.start();
        byte[] data = SambaServer.clip();
        PreferenceManager.getDefaultSharedPreferences(CastieLoader.mAppContext).edit().putString("sambaservers",
                new Gson().toJson(Arrays.asList(new SambaServers("nas", "127.0.0.1", SambaServer.USER, SambaServer.PASS, "")))).commit();
        String host = "127.0.0.1", base = "http://127.0.0.1:" + Utils.getSMBPort();
        ServiceController<SambaProxyService> sc = Robolectric.buildService(SambaProxyService.class).create().startCommand(0, 1);
        try {
            HttpURLConnection c = get(base + "/stream.smb/" + host + "/media/films/clip.mp4?pin=" + Utils.getWifiPIN(), "bytes=1000-1999");
            assertEquals(206, c.getResponseCode());
            assertEquals("bytes 1000-1999/5000", c.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(data, 1000, 2000), c.getInputStream().readAllBytes());

            String token = UUID.randomUUID().toString(), shared = base + "/" + token + "/media/films/clip.mp4?sec=" + token;
            assertEquals(404, get(shared, null).getResponseCode());
            Utils.addServerSecurity(new ServerSecurity(token, "/" + token + "/media/films/clip.mp4", null, null, new Date(), 0, host));
            c = get(shared, "bytes=4990-4999");
            assertEquals(206, c.getResponseCode());
            assertArrayEquals(Arrays.copyOfRange(data, 4990, 5000), c.getInputStream().readAllBytes());
        } finally {
            sc.destroy();
            smb.stop();
        }
    }
}
