package amo.castie.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amo.smb.SambaServer;
import amo.smb.SambaServers;
import amo.utils.Utils;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import com.google.gson.Gson;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

// Samba shares from the app's screens: the wizard's scan finds the share, the servers screen validates and saves a
// server, and the media panel's Samba row browses it and casts a video through the SMB proxy to the stand-in TV.
@RunWith(RobolectricTestRunner.class)
public class SambaSharesTest {
    static AppHost host;
    static SambaServer smb;

    @BeforeClass
    public static void standIns() throws Exception {
        host = new AppHost();
        // Up to 62 attempts 5 s apart, about 5 minutes; any other failure is rethrown at once.
        for (int i = 0; smb == null; i++) {
            try {
                smb = SambaServer.start();
            } catch (IllegalStateException e) { // another test's smbd holds 127.0.0.1:445
                if (i > 60 || !e.getMessage().contains("already taken")) throw e;
                Thread.sleep(5000);
            }
        }
    }

    @AfterClass
    public static void stop() {
        smb.stop();
        host.stop();
    }

    static List<String> titles(AdapterView<?> v) {
        List<String> l = new ArrayList<>();
        // No adapter yet gives an empty list; rows that are not MediaObject are shown by
        // String.valueOf.
        for (int i = 0; v.getAdapter() != null && i < v.getAdapter().getCount(); i++) {
            Object o = v.getAdapter().getItem(i);
            l.add(o instanceof MediaObject ? ((MediaObject) o).getTitle() : String.valueOf(o));
        }
        return l;
    }

    static boolean toast(String text) throws Exception {
        return AppHost.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void save(SambaConfig sc, String... fields) {
        // Cleared so that a toast with the same text as the previous save must come from this one.
        ShadowToast.reset();
        int[] ids = {R.id.nameTxt, R.id.ipTxt, R.id.usernameTxt, R.id.passwordTxt};
        // Fields go in this order: name, IP, user name, password.
        for (int i = 0; i < 4; i++) ((EditText) sc.findViewById(ids[i])).setText(fields[i]);
        sc.findViewById(R.id.saveBtn).performClick();
    }

    // Taps the media panel's row titled title and waits until the panel lists want.
    static void open(MediaFragment mf, String title, String want) throws Exception {
        AdapterView<?> grid = mf.getView().findViewById(R.id.list);
        // Called directly with a null view, as a tap on the row would be.
        mf.onItemClick(grid, null, titles(grid).indexOf(title), 0);
        // On failure the message shows what the grid listed.
        assertTrue(titles(grid).toString(), AppHost.await(() -> titles(grid).contains(want)));
    }

    @Test
    public void findsAddsBrowsesAndCastsAShare() throws Exception {
        CastieGUI gui = AppHost.startGui();
        gui.onItemClick(gui.findViewById(R.id.listview), null, AppHost.listedDevices(gui).indexOf(AppHost.TV_NAME), 0);
        AppHost.await(() -> gui.mDevice != null);
        MediaFragment mf = MediaFragment.instance;

        // The Samba servers screen checks the entries and the login against the server before it saves.
        gui.onOptionsItemSelected(new RoboMenuItem(2));
        SambaConfig sc = Robolectric.buildActivity(SambaConfig.class, shadowOf(gui).getNextStartedActivity()).setup().get();
        // An empty name and an empty address are refused before any login is tried.
        save(sc, "", "127.0.0.1", SambaServer.USER, SambaServer.PASS);
        assertTrue(toast("Please double check your entries."));
        save(sc, "nas", "", SambaServer.USER, SambaServer.PASS);
        assertTrue(toast("Please double check your entries."));
        save(sc, "nas", "127.0.0.1", SambaServer.USER, "wrong");
        assertTrue(toast("Samba Authentication Exception\r\nPlease double check username and password."));
        save(sc, "nas", "127.0.0.1", SambaServer.USER, SambaServer.PASS);
        assertTrue(toast("Samba Address Validated"));
        // Only the validated entry was saved, once.
        assertEquals("[nas]", titles(sc.findViewById(R.id.listviewconfig)).toString());
        assertEquals(1, Utils.getSambaServers().size());

        // The wizard's scan of the phone's subnet lists the share (logging in as the saved server); the choice is stored.
        gui.onOptionsItemSelected(new RoboMenuItem(1));
        Intent wi = shadowOf(gui).getNextStartedActivity();
        assertEquals(SambaWizard.class.getName(), wi.getComponent().getClassName());
        SambaWizard w = Robolectric.buildActivity(SambaWizard.class, wi).setup().get();
        ListView found = w.findViewById(R.id.list);
        assertTrue(AppHost.await(() -> found.getAdapter() != null));
        assertEquals("[127.0.0.1/media]", titles(found).toString());
        found.performItemClick(null, 0, 0);
        // Stored as the address and share joined by ":::".
        assertEquals("127.0.0.1:::media", PreferenceManager.getDefaultSharedPreferences(gui).getString("sambaArchive", ""));
        assertTrue(w.isFinishing());

        // The media panel lists the saved server, browses its share and folders, and casts the clip.
        AdapterView<?> grid = mf.getView().findViewById(R.id.list);
        open(mf, "Network Shares", "nas");
        open(mf, "nas", "media");
        // The rows reach the grid's list on the UI thread: while the main looper stands still, the list keeps the
        // count the grid was last told of.
        mf.onItemClick(grid, null, titles(grid).indexOf("media"), 0);
        // Up to 3 s with the looper stopped: the adapter's count must stay at the grid's count.
        for (int i = 0; i < 30 && grid.getAdapter().getCount() == grid.getCount(); i++) Thread.sleep(100);
        assertEquals(grid.getCount(), grid.getAdapter().getCount());
        assertTrue(AppHost.await(() -> titles(grid).contains("films")));
        // From the share's root, "Up one level" returns to the server's share list.
        open(mf, "Up one level", "media");
        open(mf, "media", "films");
        assertTrue(titles(grid).containsAll(List.of("music", "photos")));
        open(mf, "films", "clip");
        mf.onItemClick(grid, null, titles(grid).indexOf("clip"), 0);
        String url = "http://127.0.0.1:" + Utils.getSMBPort() + "/stream.smb/127.0.0.1/media/films/clip.mp4?pin=" + Utils.getWifiPIN();
        AppHost.await(() -> {
            // Each poll moves the looper clock 20 ms so the delayed cast gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the app casts after a delay
            return host.tv.fetched.contains("200 " + url);
        });
        assertTrue(host.tv.fetched.toString(), host.tv.fetched.contains("200 " + url));
        // the subtitle beside it goes along, through the same PIN
        assertTrue(host.tv.fetched.toString(), AppHost.await(() -> host.tv.fetched.contains("200 " + url.replace(".mp4", ".srt"))));
    }

    // The servers screen lists 127.0.0.1 beside 127.0.0.11 and folds only the same address; a tapped row loads its
    // own server; a server without a login is checked without the login checked before it.
    @Test
    public void serversScreenListsLoadsAndChecksEachServer() throws Exception {
        List<SambaServers> saved = List.of(new SambaServers("a", "127.0.0.11", "", "", ""),
                new SambaServers("nas", "127.0.0.1", "", "", ""), new SambaServers("a2", "127.0.0.11", "", "", ""),
                new SambaServers("c", "127.0.0.2", "", "", ""));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sambaservers", new Gson().toJson(saved)).commit();
        SambaConfig sc = Robolectric.buildActivity(SambaConfig.class).setup().get();
        ListView list = sc.findViewById(R.id.listviewconfig);
        assertEquals("[a, nas, c]", titles(list).toString());
        // Position 2 is c, not the third saved entry.
        list.performItemClick(null, 2, 0);
        assertEquals("127.0.0.2", ((EditText) sc.findViewById(R.id.ipTxt)).getText().toString());

        list.performItemClick(null, 1, 0);
        save(sc, "nas", "127.0.0.1", SambaServer.USER, SambaServer.PASS);
        assertTrue(toast("Samba Address Validated"));
        sc.findViewById(R.id.addBtn).performClick();
        // addBtn starts a new entry; a save without a login fails authentication.
        save(sc, "guest", "127.0.0.1", "", "");
        assertTrue(toast("Samba Authentication Exception\r\nPlease double check username and password."));
        // 4 as before: resaving nas replaced its entry, and the refused guest was not added.
        assertEquals(4, Utils.getSambaServers().size());
    }
}
