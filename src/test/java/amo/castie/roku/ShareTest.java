package amo.castie.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amo.utils.Utils;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.UpnpRouter;

// Issue 20: sharing what plays, through a token link on the WAN address the stand-in router gives the UPnP service.
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    static AppHost host;
    static UpnpRouter router;

    @BeforeClass
    public static void standIns() throws Exception {
        host = new AppHost();
        router = UpnpRouter.start(0, "203.0.113.7");
        System.setProperty("upnp.gateway", router.descriptionUrl());
    }

    @AfterClass
    public static void stop() {
        host.stop();
        router.stop();
    }

    /** Like AppHost.await, but the main looper's clock runs too (the router check and the device pick are delayed posts). */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds, each running 20 ms of looper time and sleeping 20 ms, so about 10 s
        // of real time; the final check is returned for the caller to assert.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    @Test
    public void sharesThePlayingItemThroughATokenLinkOnTheWanAddress() throws Exception {
        CastieGUI gui = AppHost.startGui();
        // The share link is built on this address, so it must be known before share is tapped.
        assertTrue(await(() -> Utils.getWAN().equals("203.0.113.7")));
        ListView devices = gui.findViewById(R.id.listview);
        int tv = AppHost.listedDevices(gui).indexOf(AppHost.TV_NAME);
        devices.performItemClick(null, tv, tv);
        assertTrue(await(() -> gui.mDevice != null));
        String clip = "http://127.0.0.1:" + host.dlna.port() + "/media/clip.mp4";
        gui.OnPlaybackURI(clip, "clip", "", "", "");
        // The TV fetching the clip shows playback has started, which gives share a playing item.
        assertTrue(await(() -> !host.tv.fetched.isEmpty()));

        gui.findViewById(R.id.imgShare).performClick();
        assertTrue(await(() -> shadowOf(gui).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(gui).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The \1 backreference makes the sec value repeat the 36-character path token, e.g.
        // /<uuid>/media/clip.mp4?sec=<uuid> with the same uuid twice.
        Matcher m = Pattern.compile("http://203\\.0\\.113\\.7:" + Utils.getLANPort() + "/([0-9a-f-]{36})/media/clip\\.mp4\\?sec=\\1").matcher(text);
        assertTrue(text, m.find());

        // The router forwards the WAN port to the phone's LAN server.
        String local = m.group().replace("203.0.113.7", "127.0.0.1");
        HttpURLConnection ok = (HttpURLConnection) new URL(local).openConnection();
        assertEquals(200, ok.getResponseCode());
        // 100000 is the byte length of the clip as the phone serves it.
        assertEquals(100000, ok.getInputStream().readAllBytes().length);
        // The same link without its ?sec= query gets 403, so the token in the path alone is
        // refused.
        assertEquals(403, ((HttpURLConnection) new URL(local.substring(0, local.indexOf('?'))).openConnection()).getResponseCode());
    }
}
