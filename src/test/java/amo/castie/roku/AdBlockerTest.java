/*
 * Checks AdBlocker's URL matching against the lists it loads: the app's bundled assets, a large
 * saved keyword file that init loads in the background, and a saved host list that takes the place
 * of the bundled hosts. Each test reloads or re-creates the lists before matching, because
 * AdBlocker keeps them in static state.
 */
package amo.castie.roku;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdBlockerTest {

    @Test
    public void blocksTheWebViewRequestsOnTheBundledLists() throws Exception {
        // Rebuilds the lists from the assets so the results do not depend on an earlier test.
        AdBlocker.reloadFromAssets(RuntimeEnvironment.getApplication());
        assertTrue(AdBlocker.isAd("https://securepubads.g.doubleclick.net/tag/js/gpt.js"));
        assertTrue(AdBlocker.isAd("http://video.example/adserver/spot.js"));
        assertTrue(AdBlocker.isAd("http://cdn.example/ads/banner.png"));
        // An ads path segment inside a clip path must not match, even though the banner URL above
        // did.
        assertFalse(AdBlocker.isAd("http://cdn.example/uploads/ads/clip.mp4"));
        assertFalse(AdBlocker.isAd("http://video.example/movies/clip.mp4"));
        assertFalse(AdBlocker.isAd("http://app-support.example/adserver/help.html"));
        assertFalse(AdBlocker.isAd("http://uploads.example.com/clip.mp4"));
        assertFalse(AdBlocker.isAd("http://downloads.example.com/clip.mp4"));
    }

    // Issue 35: requests are checked while init's background load is still adding a long saved keyword list.
    @Test
    public void checksRequestsWhileTheListsLoad() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        StringBuilder kw = new StringBuilder();
        // Writes 20000 keywords, /kw0/ to /kw19999/; only the last one shows that loading has
        // finished.
        for (int i = 0; i < 20000; i++) kw.append("/kw").append(i).append("/\n");
        try (FileOutputStream o = c.openFileOutput("adb_kwd.txt", Context.MODE_PRIVATE)) {
            o.write(kw.toString().getBytes());
        }
        // destroy clears the lists, and init starts the background load of the saved file.
        AdBlocker.destroy();
        AdBlocker.init(c);
        long end = System.currentTimeMillis() + 30000;
        // Polls for up to 30 s; while the lists are half built, an unrelated URL must never be
        // flagged.
        while (!AdBlocker.isAd("http://cdn.example/kw19999/x.js") && System.currentTimeMillis() < end)
            assertFalse(AdBlocker.isAd("http://video.example/movies/clip.mp4"));
        assertTrue(AdBlocker.isAd("http://cdn.example/kw19999/x.js"));
        // Removes the keyword file so later tests load only what they write.
        c.deleteFile("adb_kwd.txt");
    }

    @Test
    public void savedListsReplaceTheBundledOnes() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // One host plus a wildcard suffix; after the reload, the bundled hosts no longer match.
        try (FileOutputStream o = c.openFileOutput("adblock.txt", Context.MODE_PRIVATE)) {
            o.write("tracker.test\n*.zz\n".getBytes());
        }
        AdBlocker.reloadFromAssets(c);
        assertTrue(AdBlocker.isAd("http://a.tracker.test/p.gif"));
        assertTrue(AdBlocker.isAd("http://www.anything.zz/"));
        // A host that only the bundled list names is no longer blocked.
        assertFalse(AdBlocker.isAd("http://doubleclick.net/x"));
    }
}
