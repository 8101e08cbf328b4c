/*
 * Drives CastieGUI with VIEW intents built by view(), which first checks through the package
 * manager that each one resolves to CastieGUI with singleTask launch mode. The first intent
 * launches the activity; its play popup is confirmed only after the TV is picked, and the TV must
 * then fetch the web URL itself. Later intents arrive through newIntent. A file in external
 * storage is cast through the phone's LAN server with a pin. A magnet and a .torrent link each
 * bring the Premium message for a free user. A RealVideo file gets the unsupported-type toast.
 */
package amo.castie.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amo.utils.Utils;
import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Media and links opened from other apps: each VIEW intent resolves to CastieGUI through the manifest, at launch
// (onCreate) and while it runs (singleTask: onNewIntent), and gets its outcome on the stand-in TV.
@RunWith(RobolectricTestRunner.class)
public class ViewIntentTest {
    static AppHost host;

    @BeforeClass
    public static void standIns() throws Exception {
        host = new AppHost();
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    static Intent view(String uri, String type) {
        // The BROWSABLE category makes the resolve check that the manifest filter accepts the link
        // as opened from a browser.
        Intent i = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE);
        i.setDataAndType(Uri.parse(uri), type);
        // MATCH_DEFAULT_ONLY keeps only activities whose filter has the DEFAULT category, as
        // startActivity would.
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
        // The uri is the failure message, so a failure names the link. A null resolve fails here
        // against the class name, so the next line never reads a null.
        assertEquals(uri, CastieGUI.class.getName(), r == null ? null : r.activityInfo.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, r.activityInfo.launchMode);
        return i;
    }

    // AppHost.await, with the main looper's clock moving on as time passes (the app posts with delays).
    static boolean await(BooleanSupplier done) throws Exception {
        return AppHost.await(() -> {
            // Each poll advances the main looper's clock by 20 ms, so delayed posts come due while
            // waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return done.getAsBoolean();
        });
    }

    // The showing popup titled title (the Wi-Fi popup may show beside it).
    static AlertDialog popup(String title) throws Exception {
        // A one-element array lets the lambda record the dialog; anyMatch stops at the first
        // match, leaving d[0] on that dialog.
        AlertDialog[] d = new AlertDialog[1];
        await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(x -> x instanceof AlertDialog && x.isShowing()
                && title.equals(String.valueOf(shadowOf(d[0] = (AlertDialog) x).getTitle()))));
        return d[0];
    }

    static String message(AlertDialog d) {
        // Dismissing is needed because popup only matches showing dialogs; otherwise the second
        // Torrent popup search would find the first one again.
        d.dismiss();
        return String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void opensMediaAndLinksFromOtherApps() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String web = "http://127.0.0.1:" + host.dlna.port() + "/media/clip.mp4";
        AppHost.startServices();
        ActivityController<CastieGUI> c = Robolectric.buildActivity(CastieGUI.class, view(web, "video/mp4")).setup();
        CastieGUI gui = c.get();
        // The play popup shows at launch, before any device is picked.
        AlertDialog play = popup("Play on your TV?");
        assertEquals("PLAY WITH CASTIE", String.valueOf(play.getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        assertEquals("Play this file on your TV with Castie?\nFile: " + web, String.valueOf(shadowOf(play).getMessage()));
        await(() -> AppHost.listedDevices(gui).contains(AppHost.TV_NAME));
        ListView list = gui.findViewById(R.id.listview);
        gui.onItemClick(list, null, AppHost.listedDevices(gui).indexOf(AppHost.TV_NAME), 0);
        await(() -> gui.mDevice != null);
        // Confirmed only once mDevice is set, so the play goes to the picked TV.
        play.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.tv.fetched.toString(), await(() -> host.tv.fetched.contains("200 " + web)));

        File home = new File(Environment.getExternalStorageDirectory(), "Movies/home video.mp4");
        home.getParentFile().mkdirs();
        Files.write(home.toPath(), new byte[50000]);
        // Uri.fromFile percent-encodes the space in "home video.mp4".
        c.newIntent(view(Uri.fromFile(home).toString(), "video/mp4"));
        // The TV fetches the local file from the phone's LAN port, with the name as
        // home%20video.mp4 and a pin query.
        assertTrue(host.tv.fetched.toString(), await(() -> host.tv.fetched.stream().anyMatch(
                f -> f.startsWith("200 http://127.0.0.1:" + Utils.getLANPort() + "/") && f.contains("home%20video.mp4?pin="))));

        // A free user's torrent popup offers Premium.
        c.newIntent(view("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=Show", null));
        // A magnet sent with no MIME type still resolves to CastieGUI and reaches the torrent
        // check.
        assertEquals("Torrent streaming and downloads are part of Castie Premium.", message(popup("Torrent")));
        c.newIntent(view("http://127.0.0.1:" + host.dlna.port() + "/media/show.torrent", null));
        assertEquals("Torrent streaming and downloads are part of Castie Premium.", message(popup("Torrent")));

        // The RealVideo type resolves to CastieGUI, yet playback is refused with a toast.
        c.newIntent(view("http://127.0.0.1:" + host.dlna.port() + "/media/old.rmvb", "video/vnd.rn-realvideo"));
        assertTrue(await(() -> "This file type is not supported.".equals(ShadowToast.getTextOfLatestToast())));
    }
}
