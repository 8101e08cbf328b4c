/*
 * Checks Utils against the Robolectric application's default preferences. The tests cover paid
 * state from an encrypted flag tied to credentials and the install token, and download and
 * playback credits from packs. They also cover how extensions are read from media URLs, that old
 * share tokens are dropped, and reading saved SMB servers back from JSON, including blank and
 * malformed values.
 */
package amo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import amo.castie.roku.CastieLoader;
import amo.smb.SambaServers;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Utils reads preferences through this static context, so it is set before each test.
        CastieLoader.mAppContext = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(CastieLoader.mAppContext);
    }

    @Test
    public void paidOnlyAfterAPurchaseWroteTheFlag() throws Exception {
        // With fresh preferences there is no paid flag, so neither action is allowed.
        assertFalse(Utils.checkIsValid());
        assertFalse(Utils.canPlayOrDownload(true, 0));
        assertFalse(Utils.canPlayOrDownload(true, 1));
        // A literal amoPaid value written with the token "tok" is still not accepted.
        prefs.edit().putString("installToken", "tok").putString("amoPaid", "aXNWYWxpZA==").commit();
        assertFalse(Utils.checkIsValid());
        // The right text encrypted with another device's string plus the token is rejected. The
        // key part must match getCredentials().
        prefs.edit().putString("amoPaid", flipperCrypto.encrypt("isValid", "other-device" + "tok")).commit();
        assertFalse(Utils.checkIsValid());
        // what amoUpgrade stores after a completed castie_license purchase
        prefs.edit().putString("amoPaid", flipperCrypto.encrypt("isValid", Utils.getCredentials() + "tok")).commit();
        assertTrue(Utils.checkIsValid());
        assertTrue(Utils.canPlayOrDownload(true, 0));
        // Even when paid, a false first argument with 0 is refused.
        assertFalse(Utils.canPlayOrDownload(false, 0));
        // Changing installToken alone breaks the match with the stored flag.
        prefs.edit().putString("installToken", "new").commit();
        assertFalse(Utils.checkIsValid());
    }

    @Test
    public void creditsComeOnlyFromPacksAndAreUsedUp() {
        assertEquals(0, Utils.curDownloads(true, true, false, false));
        // Subtracting at zero credits leaves zero rather than going negative.
        Utils.subtractAndSaveDL();
        assertEquals(0, Utils.curDownloads(false, false, true, false));
        Utils.setPBPacks(5, 3);
        assertTrue(Utils.canPlayOrDownload(false, 0) && Utils.canPlayOrDownload(false, 1));
        assertEquals(3, Utils.curDownloads(false, false, false, true));
        // setPBPacks stores its second count under "curd": 3 here.
        assertEquals(3, prefs.getInt("curd", -1));
        Utils.subtractAndSaveDL();
        assertEquals(2, Utils.curDownloads(false, false, true, false));
        Utils.subtractAndSavePB();
        Utils.decrementPBPCS();
        // The playback count set to 5 is 4 after one subtractAndSavePB and one decrementPBPCS.
        assertEquals(4, prefs.getInt("pbpc", -1));
        Utils.setPBPacks(0, 0);
        Utils.revokePAND();
        // With both counts zero and revokePAND called, no kind of use is allowed.
        assertFalse(Utils.canPlayOrDownload(false, 0) || Utils.canPlayOrDownload(false, 1));
        assertEquals(0, Utils.curDownloads(true, true, false, false));
    }

    @Test
    public void mediaUrls() {
        // The extension comes from the path before the query, without regard to case. "MKV"
        // counts, and the ".html" after "?" is ignored.
        assertTrue(Utils.validateMime("http://h/a/Movie.MKV?x=1.html"));
        assertTrue(Utils.validateMime("/sdcard/Music/a b.mp3"));
        assertTrue(Utils.validateMime("smb://nas/photos/p.jpg"));
        assertFalse(Utils.validateMime("/sdcard/Movies"));
        // Here the path ends in .html, so the .mp4 in the query does not help.
        assertFalse(Utils.validateMime("http://h/page.html?f=a.mp4"));
        assertFalse(Utils.validateMime("."));
        assertTrue(Utils.validateMimeWV("https://cdn.x/live/master.m3u8?token=1"));
        // A fragment after the path, such as "#t=5", does not hide the .mp4 extension.
        assertTrue(Utils.validateMimeWV("/v/clip.mp4#t=5"));
        assertFalse(Utils.validateMimeWV("http://h/banner.png"));
        assertFalse(Utils.validateMimeWV("http://h/seg-1.ts"));
        assertEquals("application/x-mpegURL", Utils.getMime("http://h/x.m3u8"));
        // Only the last extension counts: ".php" gives no MIME type.
        assertEquals("", Utils.getMime("http://h/a.mp4.php"));
        // The extension comes back in lower case without its query: "M3U8?y" gives "m3u8".
        assertEquals("m3u8", Utils.getMimeExt("http://h/x.M3U8?y"));
        assertEquals("", Utils.getMimeExt("http://h/dir/"));
    }

    @Test
    public void shareTokensExpire() {
        Utils.addServerSecurity(new ServerSecurity("u-1", "/u-1/a.mkv", null, null, new Date(), 0, "nas"));
        // This token is dated 2 × 86,400,000 ms, that is 48 hours, in the past.
        Utils.addServerSecurity(new ServerSecurity("u-2", "/u-2/b.mkv", null, null, new Date(System.currentTimeMillis() - 2 * 86400000L), 0));
        List<String> ids = new ArrayList<>();
        for (ServerSecurity s : Utils.getServerSecurity()) ids.add(s.getUUID() + "=" + s.getSourceIP());
        assertTrue(ids.contains("u-1=nas"));
        // Only the fresh token survives getServerSecurity. The two-day-old one is left out.
        assertFalse(ids.toString().contains("u-2"));
    }

    @Test
    public void savedSambaServersReadBack() {
        assertTrue(Utils.getSambaServers().isEmpty());
        // An empty string reads back as an empty list, like a missing key.
        prefs.edit().putString("sambaservers", "").commit();
        assertTrue(Utils.getSambaServers().isEmpty());
        List<SambaServers> l = new ArrayList<>();
        SambaServers s = new SambaServers("NAS", "127.0.0.2", "", "", "");
        // The setters replace the blank user and password given to the constructor.
        s.setUser("bob");
        s.setPass("pw");
        l.add(s);
        prefs.edit().putString("sambaservers", new Gson().toJson(l)).commit();
        SambaServers r = Utils.getSambaServers().get(0);
        assertEquals("NAS 127.0.0.2 bob pw", r.getName() + " " + r.getSourceIP() + " " + r.getUsername() + " " + r.getPassword());
        // Malformed JSON yields an empty list, not an exception.
        prefs.edit().putString("sambaservers", "{broken").commit();
        assertTrue(Utils.getSambaServers().isEmpty());
    }
}
