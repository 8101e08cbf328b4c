/*
 * Casts a clip from CastieGUI and drives its media notification the way Android would: press()
 * reads each action's saved broadcast Intent, builds the named receiver by reflection and calls
 * onReceive. A local HttpServer answers every /app/ path with the app's welcome.jpg, and the
 * connectsdk.hosts property points tvapp.example at it, so artwork and the welcome image load
 * locally. check() polls with 20 ms looper steps and reports the TV's state, position and fetched
 * log on failure. The steps must run in order: connect, play, wait for the service to follow the
 * TV, jump, pause, close, then remove the task.
 */
package amo.castie.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

// The media notification of a cast from CastieGUI: its buttons through CastieIntentReceiver and the service command
// the stand-in TV; closing removes it; an unpaid user's removed task puts the welcome image on the TV.
@RunWith(RobolectricTestRunner.class)
public class MediaNotificationTest {
    static AppHost host;
    static HttpServer web; // stand-in for the outside host of the welcome image and artwork

    @BeforeClass
    public static void standIns() throws Exception {
        host = new AppHost();
        // The asset's bytes are read once, so every /app/ request, art.jpg included, returns the
        // same image.
        byte[] jpg = Files.readAllBytes(Paths.get("src/main/assets/welcome.jpg"));
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/app/", x -> {
            // The exact length is sent before the body, and close ends the exchange so the client
            // sees a complete response.
            x.sendResponseHeaders(200, jpg.length);
            x.getResponseBody().write(jpg);
            x.close();
        });
        web.start();
        // The server bound port 0, so the chosen port is read back here and again when the test
        // builds URLs.
        System.setProperty("connectsdk.hosts", "tvapp.example=127.0.0.1:" + web.getAddress().getPort());
    }

    @AfterClass
    public static void stop() {
        host.stop();
        web.stop(0);
    }

    static void check(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 500 steps of 20 ms give about 10 s of both looper and wall time before the
        // assertion.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(what + " (TV " + host.tv.state() + " " + host.tv.position() + " ms, fetched " + host.tv.fetched + ")", done.getAsBoolean());
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static Notification shown() {
        // Always the first posted notification; the test first waits until exactly one exists.
        return notifications().getAllNotifications().get(0);
    }

    // Presses a button: as Android does, the receiver the PendingIntent's broadcast names gets its intent.
    static void press(PendingIntent button) throws Exception {
        // getSavedIntent gives the Intent the PendingIntent was built from, and its component
        // names the receiver class to instantiate.
        Intent i = shadowOf(button).getSavedIntent();
        ((BroadcastReceiver) Class.forName(i.getComponent().getClassName()).newInstance()).onReceive(RuntimeEnvironment.getApplication(), i);
    }

    // The large icon is the 320x180 artwork, not the square placeholder.
    static boolean artwork(Notification n, Context c) {
        Drawable d = n.getLargeIcon().loadDrawable(c);
        // Cross-multiplied to avoid integer division: 320*9 = 2880 = 180*16 passes, while a 64x64
        // square gives 576 against 1024.
        return d.getIntrinsicWidth() * 9 == d.getIntrinsicHeight() * 16;
    }

    static void jumps(int button, long by) throws Exception {
        // The position is read before pressing; the move is accepted within 3 s of from + by to
        // allow for playback meanwhile, e.g. from 5000 and by 30000 accepts 32001 to 37999 ms.
        long from = host.tv.position();
        press(shown().actions[button].actionIntent);
        check("jump " + by, () -> Math.abs(host.tv.position() - from - by) < 3000);
    }

    @Test
    public void notificationButtonsCommandTheTV() throws Exception {
        CastieGUI gui = AppHost.startGui();
        ((ListView) gui.findViewById(R.id.listview)).performItemClick(null, AppHost.listedDevices(gui).indexOf(AppHost.TV_NAME), 0);
        check("connected", () -> ((TextView) gui.findViewById(R.id.deviceselect)).getText().toString().endsWith(AppHost.TV_NAME));
        String art = "http://127.0.0.1:" + web.getAddress().getPort() + "/app/art.jpg";
        // The media URL comes from the host's DLNA server and the artwork URL from the local
        // server; the last argument is left empty.
        gui.OnPlaybackURI("http://127.0.0.1:" + host.dlna.port() + "/media/clip.mp4", "Clip", "A clip", art, "");
        check("notification", () -> host.tv.state().equals("PLAYING") && notifications().size() == 1
                && artwork(shown(), gui));
        assertEquals("Clip", shown().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Castie on: Stand-in TV", shown().extras.getString(Notification.EXTRA_TEXT));
        // The presses below rely on this order: index 0 jumps back, 1 toggles play and pause, 2
        // jumps forward.
        assertEquals(3, shown().actions.length);
        assertEquals(CastieGUI.class.getName(), shadowOf(shown().contentIntent).getSavedIntent().getComponent().getClassName());
        long t = SystemClock.uptimeMillis() + 5500; // the service follows the TV's play state from 4 s after posting
        // Both conditions must hold: 5.5 s of uptime have passed and ssPSL is non-null.
        check("service follows the TV", () -> SystemClock.uptimeMillis() > t && CastieNotificationService.ssPSL != null);

        // The forward jump comes first, so the backward one starts well past the clip's beginning.
        jumps(2, 30000);
        jumps(0, -30000);
        press(shown().actions[1].actionIntent);
        // The toggle's icon must swap to play while paused and back to pause while playing, so the
        // TV and the notification are checked together.
        check("paused", () -> host.tv.state().equals("PAUSED_PLAYBACK") && shown().actions[1].getIcon().getResId() == R.drawable.play);
        press(shown().actions[1].actionIntent);
        check("playing", () -> host.tv.state().equals("PLAYING") && shown().actions[1].getIcon().getResId() == R.drawable.pause);

        Intent close = new Intent(gui, CastieIntentReceiver.class).setAction(CastieNotificationService.ACTION_VISIBILITY);
        // FLAG_NO_CREATE returns the PendingIntent already registered for this intent instead of
        // creating one.
        press(PendingIntent.getBroadcast(gui, 0, close, PendingIntent.FLAG_NO_CREATE));
        check("closed", () -> notifications().size() == 0);

        // Called directly, as when the app's task is swiped away; the check then waits for
        // welcome.jpg from the local server in the TV's log.
        CastieNotificationService.getInstance().onTaskRemoved(null);
        check("welcome on the TV", () -> host.tv.fetched.contains("200 http://127.0.0.1:" + web.getAddress().getPort() + "/app/welcome.jpg"));
    }
}
