/*
 * Drives the media panel end to end: class setup swaps the host's TV for one whose items last 8 s
 * and gives discovery its address and the DLNA server's, then one test writes small files under
 * external storage, connects to the TV, opens the panel and walks its folders by tapping rows. The
 * helpers share the static host and gui. until() moves the main looper's clock 50 ms for each 50
 * ms of real time, so posted UI work and network replies both advance. A cast is confirmed through
 * the TV's fetched log, whose newest entry must start with "200 " and name the file.
 */
package amo.castie.roku;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amo.utils.Utils;
import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;
import com.connectsdk.discovery.DiscoveryManager;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.TV;

// The media panel's phone folders: listing, moving between folders, casting through LocalProxy, playlists, repeat.
@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {
    static AppHost host;
    static CastieGUI gui;

    @BeforeClass
    public static void standIns() throws Exception {
        host = new AppHost();
        // The TV the host built is stopped first so it does not keep running beside its
        // replacement.
        host.tv.stop();
        host.tv = new TV("127.0.0.1:0", 8); // 8 s media, so an item ends soon
        // Both locations go into one comma-separated property, TV first, and it must be set before
        // openPanel starts the GUI.
        System.setProperty(DiscoveryManager.ADDRESSES, host.tv.location() + "," + host.dlna.location());
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    // Runs the main looper in step with the clock until c holds, for up to ms.
    static boolean until(BooleanSupplier c, int ms) throws InterruptedException {
        // The condition is tested before each step, so one already true returns at once; with ()
        // -> false and ms 300 the loop runs 6 steps, a plain 300 ms settle delay.
        for (int t = 0; t < ms && !c.getAsBoolean(); t += 50) {
            // idleFor runs main-looper tasks that fall due within the next 50 ms of the paused
            // clock; the sleep gives background threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Evaluated once more so the result reflects the state after the last step, not just why
        // the loop stopped.
        return c.getAsBoolean();
    }

    // Picks the TV in the device list and opens the media panel from the menu.
    static MediaFragment openPanel() throws Exception {
        gui = AppHost.startGui();
        ((ListView) gui.findViewById(R.id.listview)).performItemClick(null, AppHost.listedDevices(gui).indexOf(AppHost.TV_NAME), 0);
        // The panel is opened only after the click's connection has set mDevice, waiting up to 10
        // s.
        assertTrue(until(() -> gui.mDevice != null, 10000));
        shadowOf(gui).clickMenuItem(R.id.action_frag);
        return MediaFragment.instance;
    }

    /**
     * Titles come in adapter order, so indexOf gives the click position; a duplicate resolves to
     * its first row and a missing title to -1.
     */
    static List<String> titles(MediaFragment mf) {
        List<String> l = new ArrayList<>();
        for (MediaObject o : mf.mediaObjects) l.add(o.getTitle());
        return l;
    }

    static void tap(MediaFragment mf, String title) throws Exception {
        mf.gridView.performItemClick(null, titles(mf).indexOf(title), 0);
        until(() -> false, 300);
    }

    // Long-presses the row and picks option in its context menu.
    static void menu(MediaFragment mf, String title, String option) throws Exception {
        int p = titles(mf).indexOf(title);
        // Selecting scrolls the row into view; the grid holds child views only for visible rows,
        // so the child index is the position minus the first visible one.
        mf.gridView.setSelection(p);
        until(() -> false, 200);
        mf.gridView.getChildAt(p - mf.gridView.getFirstVisiblePosition()).performLongClick();
        // The long click's context menu is the latest AlertDialog; its items are scanned by title,
        // so an absent option runs past the end and throws.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        int k = 0;
        while (!((MenuItem) d.getListView().getAdapter().getItem(k)).getTitle().toString().equals(option)) k++;
        shadowOf(d).clickOnItem(k);
        until(() -> false, 300);
    }

    static String last() {
        // Returns "" for an empty log so the startsWith and contains checks fail instead of
        // throwing.
        return host.tv.fetched.isEmpty() ? "" : host.tv.fetched.get(host.tv.fetched.size() - 1);
    }

    static boolean plays(String name) throws Exception {
        // Only the newest request counts: it must be a success naming the file, within 25 s.
        return until(() -> last().startsWith("200 ") && last().contains(name), 25000);
    }

    @Test
    public void listsFoldersCastsFilesAndPlaysPlaylists() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File ext = Environment.getExternalStorageDirectory();
        // Each file is 3000 zero bytes; Music holds a subfolder, two direct files and a .vob,
        // covering what is and isn't treated as media.
        for (String f : new String[]{"Music/Album/01.mp3", "Music/Album/02.mp3", "Music/c.mp3", "Music/d.vob",
                "DCIM/Camera/pic.jpg", "DCIM/Camera/clip.mp4", "Pictures/Screenshots/shot.png", "Download/Shows/show.mp4"}) {
            new File(ext, f).getParentFile().mkdirs();
            Files.write(new File(ext, f).toPath(), new byte[3000]);
        }
        MediaFragment mf = openPanel();
        List<String> home = titles(mf);
        tap(mf, "Local Files");
        // Index 1 skips the empty piece before the absolute path's leading slash, giving the first
        // folder of the storage path.
        assertTrue(titles(mf).contains(ext.getPath().split("/")[1]));
        tap(mf, "Home");
        assertEquals(home, titles(mf));
        tap(mf, "Downloads");
        // Every folder listing starts with Home and Up one level, and file rows drop their
        // extension.
        assertEquals(asList("Home", "Up one level", "Shows"), titles(mf));
        tap(mf, "Shows");
        assertEquals(asList("Home", "Up one level", "show"), titles(mf));
        tap(mf, "Up one level");
        assertEquals(asList("Home", "Up one level", "Shows"), titles(mf));
        // Back from Downloads returns to the home list rather than to Shows, the folder visited
        // before.
        gui.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(home, titles(mf));
        tap(mf, "Screenshots");
        assertEquals(asList("Home", "Up one level", "shot"), titles(mf));
        tap(mf, "Home");
        tap(mf, "Music");
        assertEquals(asList("Home", "Up one level", "Album", "c", "d"), titles(mf));

        tap(mf, "d"); // .vob is listed but not counted as media
        assertFalse(until(() -> !host.tv.fetched.isEmpty(), 3000));
        tap(mf, "Home");
        tap(mf, "Camera");
        // Repeat is switched on before clip is cast; the second click further down turns it off
        // before pic.
        gui.findViewById(R.id.btnRepeat).performClick();
        tap(mf, "clip");
        assertTrue(plays("clip.mp4"));
        // The cast URL is the phone's LAN address and port, the storage-relative path, and the
        // Wi-Fi PIN as the pin query.
        assertEquals("200 http://" + Utils.getLocalIpAddress() + ":" + Utils.getLANPort() + "/DCIM/Camera/clip.mp4?pin=" + Utils.getWifiPIN(), last());
        assertTrue(until(() -> host.tv.fetched.size() > 1, 15000)); // repeat: it ends and plays again
        // The first two fetched entries both equal the latest, so the repeat replayed the same URL
        // and requested nothing else between.
        assertEquals(asList(last(), last()), host.tv.fetched.subList(0, 2));
        gui.findViewById(R.id.btnRepeat).performClick();
        tap(mf, "pic");
        assertTrue(plays("/DCIM/Camera/pic.jpg?pin="));

        tap(mf, "Home");
        tap(mf, "Music");
        // Play folder on Album starts a playlist at 01.mp3; adding c below brings it to three
        // entries.
        menu(mf, "Album", "Play folder");
        assertTrue(plays("/Music/Album/01.mp3"));
        menu(mf, "c", "Add to playlist");
        assertEquals(3, CastieGUI.playList.size());
        gui.findViewById(R.id.next).performClick();
        assertTrue(plays("02.mp3"));
        gui.findViewById(R.id.prev).performClick();
        assertTrue(plays("01.mp3"));
        assertTrue(plays("02.mp3")); // 01 ends, 02 starts
        gui.findViewById(R.id.next).performClick();
        assertTrue(plays("/Music/c.mp3?pin="));
        gui.findViewById(R.id.next).performClick(); // at the last item it plays on
        // The toast text is looked up by resource id, so the check follows the app's own wording.
        assertTrue(until(() -> ShadowToast.showedToast(gui.getString(R.string.stPLUF)), 3000));
    }
}
