package amo.castie.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxCallback;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import standin.MovieSite;
import standin.SubtitleService;
import standin.VideoSite;

// A YouTube video opened in the web view is cast by the code's itag order (c), gets subtitles from the
// subtitle service (a), and More Info shows what the movie site says about it (b).
// Conscrypt off: the JDK's own TLS serves the movie site's https inside this JVM.
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VideoExtrasTest {
    static AppHost host;
    static VideoSite videos;
    static SubtitleService subtitles;
    static MovieSite movies;

    @BeforeClass
    public static void standIns() throws Exception {
        host = new AppHost();
        videos = VideoSite.start(0);
        subtitles = SubtitleService.start(0, new File("stubs/data/subtitles"));
        movies = MovieSite.start(0, new File("stubs/data/movies.tsv"));
        // These properties send the app's video and subtitle lookups to the local servers; they
        // are set before any app code runs.
        System.setProperty("yth.base", videos.base());
        System.setProperty("subtitles.base", subtitles.base());
    }

    @AfterClass
    public static void stop() { host.stop(); videos.stop(); subtitles.stop(); movies.stop(); }

    /** Runs the main looper, its clock included, until done holds. */
    static void run(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds, each moving the looper clock 100 ms (30 s of looper time) with a 20 ms
        // real sleep; on timeout the TV's fetch log is the failure message.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(host.tv.fetched.toString(), done.getAsBoolean());
    }

    static boolean fetched(String part) {
        // Entries start with the HTTP status, so only 200 responses count.
        return host.tv.fetched.stream().anyMatch(f -> f.startsWith("200 ") && f.contains(part));
    }

    static void contextItem(CastieGUI gui, View v, int title) {
        // The view fills the menu itself; the item is then chosen by its visible title. If no
        // title matches, item stays null and is passed on as null.
        ContextMenuBuilder menu = new ContextMenuBuilder(gui);
        v.createContextMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(gui.getString(title)))
                item = menu.getItem(i);
        gui.onContextItemSelected(item);
    }

    /** Starts the app and picks the TV. */
    static ActivityController<CastieGUI> startAndPickTV() throws Exception {
        AppHost.startServices();
        ActivityController<CastieGUI> screen = Robolectric.buildActivity(CastieGUI.class).setup();
        CastieGUI gui = screen.get();
        run(() -> AppHost.listedDevices(gui).contains(AppHost.TV_NAME));
        ((ListView) gui.findViewById(R.id.listview)).performItemClick(null, AppHost.listedDevices(gui).indexOf(AppHost.TV_NAME), 0);
        run(() -> gui.mDevice != null);
        return screen;
    }

    /** In the web browser (the media list's first row) the watch page typed in the URL box loads in the web view; returns the label offering the video found. */
    static TextView openWatchPage(CastieGUI gui, String id) throws Exception {
        ((GridView) gui.findViewById(R.id.list)).performItemClick(null, 0, 0);
        shadowOf(gui).clickMenuItem(R.id.action_eurl);
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(box).getView()).setText("https://www.youtube.com/watch?v=" + id);
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the page loads: the WebView tells its client of the resource
        // The shadow WebView loads nothing, so the client is told of the loaded URL by hand; that
        // call is what lets the app find the video.
        shadowOf(gui.mScrape).getWebViewClient().onLoadResource(gui.mScrape, shadowOf(gui.mScrape).getLastLoadedUrl());
        TextView found = gui.findViewById(R.id.wvUrlText);
        run(() -> found.getText().toString().contains("Tap here to play"));
        return found;
    }

    static File clip() throws Exception {
        File clip = File.createTempFile("clip", ".mp4");
        // 50000 zero bytes: only a file of some size to serve is needed, not real video.
        Files.write(clip.toPath(), new byte[50000]);
        return clip;
    }

    @Test
    public void castsAYouTubePageAddsSubtitlesAndShowsMoreInfo() throws Exception {
        // Committed before the activity starts, so the first subtitle search runs in German, where
        // nothing is found.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("subtitleLang", "de").commit();
        ActivityController<CastieGUI> screen = startAndPickTV();
        CastieGUI gui = screen.get();

        // (c) the watch page's video is cast by the code's itag order
        TextView found = openWatchPage(gui, videos.add(clip(), "Big Buck Bunny", 596));
        found.performClick();
        run(() -> fetched("itag="));
        // The cast must take itag 22 and never itag 18, following the code's itag order.
        assertTrue(fetched("itag=22"));
        assertFalse(fetched("itag=18"));

        // (a) no subtitle in German: the code's message; in Spanish the user picks the one found
        contextItem(gui, found, R.string.media_options_sub);
        run(() -> gui.getString(R.string.stNRF).equals(ShadowToast.getTextOfLatestToast()));
        PreferenceManager.getDefaultSharedPreferences(gui).edit().putString("subtitleLang", "es").commit();
        // Pausing and resuming lets the activity read the new language before the next search.
        screen.pause().resume();
        contextItem(gui, found, R.string.media_options_sub);
        run(() -> "Select a Subtitle?".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Big Buck Bunny 2008 - Spanish", shadowOf(pick).getItems()[0].toString());
        shadowOf(pick).clickOnItem(0);
        pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The chosen subtitle must be served to the TV as .srt from port 8090 with the PIN.
        run(() -> fetched(":8090/Castie/Subtitles/Big.Buck.Bunny.2008.spa.srt?pin="));
        File saved = new File(Environment.getExternalStorageDirectory(), "Castie/Subtitles/Big.Buck.Bunny.2008.spa");
        // Both the .srt and a WEBVTT .vtt must be saved side by side.
        assertTrue(new File(saved + ".srt").isFile() && new String(Files.readAllBytes(new File(saved + ".vtt").toPath())).startsWith("WEBVTT"));

        // (b) More Info on the playing video. AQuery.proxy() lasts one request, so AQuery's shared HttpClient is set to
        // the JVM's proxy settings, pointed at the movie site (loopback stays direct), and trusts the site's certificate.
        AjaxCallback.setSSF(new SSLSocketFactory(movies.trustStore()));
        // AQuery keeps this shared client out of reach, so reflection fetches it.
        DefaultHttpClient client = ReflectionHelpers.callStaticMethod(AbstractAjaxCallback.class, "getClient");
        // A null ProxySelector makes the planner use the JVM's default selector, which reads the
        // proxy properties set below on each request.
        client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), null));
        for (String scheme : new String[]{"http", "https"}) {
            // Both schemes go to the movie site's port; it answers as the proxy for whatever host
            // the app asks.
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(movies.port()));
        }
        gui.findViewById(R.id.btnInfo).performClick();
        TextView desc = gui.findViewById(R.id.location_description);
        run(() -> desc.getText().toString().startsWith("Genre: Animation, Comedy\nA gentle giant rabbit"));
        assertEquals("Big Buck Bunny", ((TextView) gui.findViewById(R.id.location_name)).getText().toString());
        assertEquals(View.VISIBLE, gui.findViewById(R.id.rating_iv).getVisibility());
        assertEquals("10 min", ((TextView) gui.findViewById(R.id.runtime)).getText().toString());
    }

    // A video shorter than 30 s, with muxed formats only, is cast too; its title "The House" holds "SE" but no
    // season or episode numbers, and its subtitle is found under that title.
    @Test
    public void castsAShortMuxedOnlyVideoAndFindsItsSubtitle() throws Exception {
        CastieGUI gui = startAndPickTV().get();
        String id = videos.add(clip(), "The House", 20, false);
        TextView found = openWatchPage(gui, id);
        found.performClick();
        // Even without separate formats, the short video is cast as itag 22 under its own id.
        run(() -> fetched("id=" + id + "&itag=22"));
        contextItem(gui, found, R.string.media_options_sub);
        run(() -> "Select a Subtitle?".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The subtitle list shows the film under its title, not a season or episode match.
        assertEquals("The House 2011 - English", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
    }
}
