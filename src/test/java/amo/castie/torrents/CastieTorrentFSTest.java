/*
 * Runs the torrent service under Robolectric in two cases. In the first, it downloads a magnet
 * from a local seeder and checks that the file in the download folder matches the seeded bytes
 * byte for byte, and that exactly one finished download is counted in the default preferences. In
 * the second, a magnet with no answering peer is cancelled from its notification's button. The
 * test then checks the toast, that the notification is gone, and that the entry has left the
 * service's static torrent list.
 */
package amo.castie.torrents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import amo.castie.roku.CastieLoader;
import amo.castie.roku.R;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import standin.TorrentSeeder;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CastieTorrentFSTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadsTheSeededMagnetToTheDownloadFolder() throws Exception {
        TorrentSeeder seeder = TorrentSeeder.start(tmp.newFolder("seed"), 300_000);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(seeder.magnet())).putExtra("type", 0);
            // The service is built and created, then onHandleIntent is called directly on the test
            // thread rather than through a start command.
            CastieTorrentFS service = Robolectric.buildService(CastieTorrentFS.class, intent).create().get();
            service.onHandleIntent(intent);
            byte[] seeded = Files.readAllBytes(seeder.file().toPath());
            File got = new File(Environment.getExternalStorageDirectory(), "Castie/Downloads/castie-sample.mp4");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
            // The finish is counted once on the main thread; the bytes may still be on their way to disk.
            for (int i = 0; i < 600 && (prefs.getInt("downloads", 0) == 0
                    || !got.isFile() || !Arrays.equals(seeded, Files.readAllBytes(got.toPath()))); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Exactly one is expected: a second count of the same finish would give 2.
            assertEquals(1, prefs.getInt("downloads", 0));
            assertArrayEquals(seeded, Files.readAllBytes(got.toPath()));
        } finally {
            seeder.stop();
        }
    }

    @Test
    public void cancelBeforeTheStreamHasStartedStopsItAndDropsItsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The static application context is set to the Robolectric application before the service
        // runs.
        CastieLoader.mAppContext = app;
        // no peer answers, so the stream never starts and its entry gets no handle
        String magnet = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=none.mp4&x.pe=127.0.0.1:9";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(magnet)).putExtra("type", 1);
        Robolectric.buildService(CastieTorrentFS.class, intent).create().get().onHandleIntent(intent);
        // This looks up the entry that onHandleIntent registered for this magnet. The same object
        // is later checked for removal.
        Torrents t = CastieTorrentFS.findTorrentByUrl(magnet);
        assertNull(t.getTh());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so that the
        // real cancel button can be clicked.
        shadowOf(nm).getNotification(t.getNotifyID()).contentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.cpbCancelBtn).performClick();
        // The click's follow-up work, the toast and the notification removal, only shows after the
        // main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Torrent was stopped and deleted.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(nm).getNotification(t.getNotifyID()));
        assertFalse(CastieTorrentFS.torrents.contains(t));
    }
}
