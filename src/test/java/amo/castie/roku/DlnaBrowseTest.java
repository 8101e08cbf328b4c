package amo.castie.roku;

import static amo.castie.roku.LocalMediaTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// The media panel's DLNA row: the stand-in server's folders, casting from it, a folder as a playlist, an error.
@RunWith(RobolectricTestRunner.class)
public class DlnaBrowseTest {

    @BeforeClass
    public static void standIns() throws Exception {
        // host is LocalMediaTest's static field, shared with its helpers imported above.
        host = new AppHost();
        // Each file is 3000 zero bytes. Gone exists only to be removed later, so its Browse fails.
        for (String f : new String[]{"Shows/a.mp4", "Shows/b.mp4", "Gone/x.mp4"}) {
            new File(host.dlnaFolder, f).getParentFile().mkdirs();
            Files.write(new File(host.dlnaFolder, f).toPath(), new byte[3000]);
        }
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    @Test
    public void browsesTheServerAndCastsFromIt() throws Exception {
        MediaFragment mf = openPanel();
        tap(mf, "DLNA Servers");
        String server = "Stand-in Media Server (" + host.dlnaFolder.getName() + ")";
        assertEquals(asList("Home", server), titles(mf));
        // The rows reach the grid's list on the UI thread: while the main looper stands still, the list keeps the
        // count the grid was last told of.
        mf.gridView.performItemClick(null, titles(mf).indexOf(server), 0);
        // At most 30 × 100 ms = 3 s.
        for (int i = 0; i < 30 && mf.adapter.getCount() == mf.gridView.getCount(); i++) Thread.sleep(100);
        assertEquals(mf.gridView.getCount(), mf.adapter.getCount());
        List<String> top = asList("Home", "Up one level", "Gone", "Shows", "clip.mp4");
        assertTrue(until(() -> titles(mf).equals(top), 5000));
        tap(mf, "clip.mp4");
        assertTrue(plays("clip.mp4"));
        assertEquals("200 http://127.0.0.1:" + host.dlna.port() + "/media/clip.mp4", last());
        menu(mf, "clip.mp4", "Download"); // a free user without download credit is offered the upgrade
        AlertDialog up = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gui.getString(R.string.pbDownload), shadowOf(up).getMessage());
        up.dismiss();
        tap(mf, "Shows");
        assertTrue(until(() -> titles(mf).equals(asList("Home", "Up one level", "a.mp4", "b.mp4")), 5000));
        tap(mf, "Up one level");
        assertTrue(until(() -> titles(mf).equals(top), 5000));

        menu(mf, "Shows", "Play folder");
        assertTrue(plays("/media/Shows/a.mp4"));
        // Play folder queues the folder's two files, a.mp4 first.
        assertEquals(2, CastieGUI.playList.size());
        gui.findViewById(R.id.next).performClick();
        assertTrue(plays("/media/Shows/b.mp4"));

        // The server answers a Browse of a folder it no longer has with an error: only Home is left
        new File(host.dlnaFolder, "Gone/x.mp4").delete();
        // File.delete removes only an empty folder, so x.mp4 goes first.
        new File(host.dlnaFolder, "Gone").delete();
        tap(mf, "Gone");
        assertTrue(until(() -> titles(mf).equals(asList("Home")), 5000));
    }
}
