package amo.castie.torrents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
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
            assertEquals(1, prefs.getInt("downloads", 0));
            assertArrayEquals(seeded, Files.readAllBytes(got.toPath()));
        } finally {
            seeder.stop();
        }
    }
}
