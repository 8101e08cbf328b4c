package amo.castie.roku;

import static amo.castie.roku.DownloadsTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import amo.castie.torrents.CastieTorrentFS;
import amo.castie.torrents.Torrents;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.TorrentSeeder;

// Issue 22: a magnet link (tapped in the web view, or another app's VIEW intent) brings the torrent popup, for a
// free user with a bought download pack; Cancel in the notification stops a download; streaming buffers it from
// the seeder and casts it to the TV through LocalProxy; Download saves it whole where the Downloads screen lists it.
@RunWith(RobolectricTestRunner.class)
public class TorrentTest {
    static AppHost host;
    static TorrentSeeder seeder;

    @BeforeClass
    public static void standIns() throws Exception {
        host = new AppHost();
        // Seeds from a fresh temporary directory, so no earlier run's file is served.
        seeder = TorrentSeeder.start(Files.createTempDirectory("seed").toFile(), 300_000, 60_000);
    }

    @AfterClass
    public static void stop() {
        host.stop();
        seeder.stop();
    }

    // A button of the torrent popup; then the torrent service it started runs as Android would.
    static void choose(int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The message must begin with the file name and a newline, which ties the popup to this
        // torrent.
        assertTrue(shadowOf(d).getMessage().toString().startsWith("castie-sample.mp4\n"));
        DownloadsTest.click(d, button);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric only records started services; each CastieTorrentFS intent is built and run
        // here with startId 1 so the torrent work happens. Other started services are drained and
        // ignored.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(CastieTorrentFS.class.getName()))
                Robolectric.buildService(CastieTorrentFS.class, i).create().startCommand(0, 1);
    }

    @Test
    public void cancelsStreamsAndDownloadsAMagnet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The castie_pdlp purchase gives the free user the download pack; without it the popup
        // offers Premium instead.
        IabHelper.setTestStorePurchases(new Purchase("castie_pdlp", 0, ""));
        AppHost.startServices();
        ActivityController<CastieGUI> c = Robolectric.buildActivity(CastieGUI.class).setup();
        CastieGUI gui = c.get();
        assertTrue(await(() -> AppHost.listedDevices(gui).contains(AppHost.TV_NAME) && prefs.getInt("curd", 0) == 5));
        gui.onItemClick(gui.findViewById(R.id.listview), null, AppHost.listedDevices(gui).indexOf(AppHost.TV_NAME), 0);
        assertTrue(await(() -> gui.mDevice != null));
        File saved = new File(Environment.getExternalStorageDirectory(), "Castie/Downloads/castie-sample.mp4");
        String magnet = seeder.magnet();

        // Tapped in the web view: Download, then Cancel in its notification while it runs.
        gui.showHideFragment(false);
        WebView wv = gui.findViewById(R.id.mScrape);
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, magnet);
        choose(AlertDialog.BUTTON_NEGATIVE);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Cancel can only be clicked once the torrent handle exists and its notification is
        // posted.
        assertTrue(await(() -> CastieTorrentFS.torrents.size() == 1 && CastieTorrentFS.torrents.get(0).getTh() != null
                && shadowOf(nm).getNotification(CastieTorrentFS.torrents.get(0).getNotifyID()) != null));
        Torrents t = CastieTorrentFS.torrents.get(0);
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so its Cancel
        // button can be clicked like a real one.
        shadowOf(nm).getNotification(t.getNotifyID()).contentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.cpbCancelBtn).performClick();
        // Cancel must also delete the partial file, not only stop the download.
        assertTrue(await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals("Torrent was stopped and deleted.") && !saved.exists()));
        assertNull(shadowOf(nm).getNotification(t.getNotifyID()));
        assertTrue(CastieTorrentFS.torrents.isEmpty());

        // Another app's VIEW intent: stream it; once buffered the app casts it, the TV fetching it from LocalProxy.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(magnet)));
        choose(AlertDialog.BUTTON_POSITIVE);
        assertTrue(await(() -> shadowOf(app).peekNextStartedActivity() != null));
        // Once buffered, the stream starts an activity; that intent is handed back to the running
        // GUI, which is what makes it cast.
        c.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(await(() -> !host.tv.fetched.isEmpty()));
        // The TV fetches the file through LocalProxy on port 8090, by its saved path, with the
        // Wi-Fi PIN.
        assertEquals("200 http://127.0.0.1:8090" + saved.getAbsolutePath() + "?pin=" + amo.utils.Utils.getWifiPIN(), host.tv.fetched.get(0));

        // Once the stream has wound down, Download saves it whole; the Downloads screen lists it.
        assertTrue(await(() -> CastieTorrentFS.torrents.isEmpty()));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(magnet)));
        choose(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(await(() -> prefs.getInt("downloads", 0) == 2)); // the stream's and the download's
        // Byte equality with the seeded file shows the download finished whole, not just that the
        // file exists.
        assertTrue(Arrays.equals(Files.readAllBytes(seeder.file().toPath()), Files.readAllBytes(saved.toPath())));
        assertEquals("castie-sample.mp4", DownloadsTest.row(DownloadsTest.downloads(gui), 0));
    }
}
