/*
 * Runs Download end to end in CastieGUI against AppHost's TV and media server, and
 * DownloadFileTask against a local HTTP server. The first test goes from no download credit
 * through the upgrade popup and a bought pack, then a finished and a failed download, then the
 * Downloads screen (file_activity) opening, casting and deleting a file. The second test covers a
 * server that ignores Range, a chunked answer and a name without an extension. The helpers fake a
 * page load in the web view, the media bar's context menu, dialog buttons and started activities.
 * await polls while moving the main looper's clock. Credits, counters and files left by earlier
 * steps are checked in later ones.
 */
package amo.castie.roku;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import amo.utils.DownloadFileTask;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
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

// Issue 19: Download from the web view's media bar (a free user only with download credit: upgrade popup, then a
// pack bought), a 404 ends with the code's message; the Downloads screen lists newest first, opens, casts, deletes.
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Built once before the tests and stopped after them; both tests share its media server and TV
     * fetch log.
     */
    static AppHost host;

    @BeforeClass
    public static void standIns() throws Exception {
        host = new AppHost();
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    // AppHost.await with the main looper's clock moving on, so delayed posts run too.
    static boolean await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds. Each moves the looper clock 100 ms but sleeps only 50 ms, so posts
        // delayed up to 20 s of looper time come due within about 10 s of real time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    // A new page in the web view loads url; the user picks Download in the media bar's menu.
    static AlertDialog download(CastieGUI gui, String url) throws Exception {
        WebView wv = gui.findViewById(R.id.mScrape);
        // The page load with url + ".html" comes first; the media URL then arrives as a request
        // made by that page, and the wait below needs the GUI to take it as curWVURL.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url + ".html");
        shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv, url);
        assertTrue(await(() -> gui.curWVURL.equals(url)));
        // Builds the menu a long press on wvUrlText would show, then selects each item titled
        // Download.
        ContextMenuBuilder menu = new ContextMenuBuilder(gui);
        gui.onCreateContextMenu(menu, gui.findViewById(R.id.wvUrlText), null);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals("Download")) gui.onContextItemSelected(menu.getItem(i));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Runs what the button posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T started(Activity from, Class<T> c) {
        // Builds the activity from the intent that from started last, and takes it through create,
        // start and resume.
        return Robolectric.buildActivity(c, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    static file_activity downloads(CastieGUI gui) {
        shadowOf(gui).clickMenuItem(R.id.action_dl);
        return started(gui, file_activity.class);
    }

    static void tapFirst(file_activity fa, int button) {
        // Tapping the first row opens a dialog whose button picks the action.
        shadowOf(fa.getListView()).performItemClick(0);
        click(ShadowAlertDialog.getLatestAlertDialog(), button);
    }

    static Object row(file_activity fa, int i) {
        // Each row is a map whose "dlname" entry is the file name shown.
        return ((Map<?, ?>) fa.getListAdapter().getItem(i)).get("dlname");
    }

    @Test
    public void downloadsListsCastsAndDeletes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Granted so the download can write under external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.startServices();
        ActivityController<CastieGUI> c = Robolectric.buildActivity(CastieGUI.class).setup();
        CastieGUI gui = c.get();
        assertTrue(await(() -> AppHost.listedDevices(gui).contains(AppHost.TV_NAME)));
        gui.showHideFragment(false);
        String base = "http://127.0.0.1:" + host.dlna.port() + "/media/";

        // No download credit: the upgrade popup, whose store sells a download pack (5).
        AlertDialog up = download(gui, base + "clip.mp4");
        // With no credit, Download shows the pbDownload upgrade message instead of starting.
        assertEquals(app.getString(R.string.pbDownload), shadowOf(up).getMessage());
        click(up, AlertDialog.BUTTON_POSITIVE);
        // The test store is set to report a castie_pdlp purchase when the buy button below is
        // pressed.
        IabHelper.setTestStorePurchases(new Purchase("castie_pdlp", 0, ""));
        started(gui, amoUpgrade.class).findViewById(R.id.buy_pbp2).performClick();
        // The bought pack leaves 5 credits in "curd".
        assertTrue(await(() -> prefs.getInt("curd", 0) == 5));
        c.pause().resume();

        File dir = new File(Environment.getExternalStorageDirectory(), "Castie/Downloads");
        File old = new File(dir, "older.mp3"), clip = new File(dir, "clip.mp4");
        dir.mkdirs();
        Files.write(old.toPath(), new byte[1000]);
        // An old modification time puts older.mp3 last in a newest-first list.
        old.setLastModified(1000000000L);
        download(gui, base + "clip.mp4");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Completion shows as a notification whose ticker names the file without its extension.
        assertTrue(await(() -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> "Completed: clip".equals(String.valueOf(n.tickerText)))));
        // The whole 100000-byte clip is saved, one download is counted and one credit is spent, 5
        // to 4.
        assertEquals(100000, clip.length());
        assertEquals(1, prefs.getInt("downloads", 0));
        assertEquals(4, prefs.getInt("curd", 0));
        download(gui, base + "missing.mp4");
        // A 404 ends with a toast that starts with the code and its message.
        assertTrue(await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error: 404 - File Not Found")));
        // The failed download spends no credit.
        assertEquals(4, prefs.getInt("curd", 0));

        // The TV is chosen; the Downloads screen lists newest first, opens the file elsewhere or casts it.
        gui.onItemClick(gui.findViewById(R.id.listview), null, AppHost.listedDevices(gui).indexOf(AppHost.TV_NAME), 0);
        assertTrue(await(() -> gui.mDevice != null));
        file_activity fa = downloads(gui);
        String shown = ((TextView) fa.findViewById(R.id.path)).getText().toString();
        // "Total Downloads: 2" matches the two files in the folder, while the "downloads"
        // preference is 1.
        assertTrue(shown, shown.matches("Location: .*/Castie/Downloads/ - FREE: \\d+ .?B - Total Downloads: 2"));
        assertEquals("clip.mp4 older.mp3", row(fa, 0) + " " + row(fa, 1));
        // The negative button opens the file in another app.
        tapFirst(fa, AlertDialog.BUTTON_NEGATIVE);
        Intent open = shadowOf(fa).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " video/mp4", open.getAction() + " " + open.getType());
        // A content URI under the app's provider authority, not a file path.
        assertEquals("content://amo.castie.roku.provider/external_files/Castie/Downloads/clip.mp4", open.getDataString());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0); // the other app may read it
        // The positive button casts the file.
        tapFirst(fa, AlertDialog.BUTTON_POSITIVE);
        c.pause().resume();
        assertTrue(await(() -> !host.tv.fetched.isEmpty()));
        // The TV fetches the file from the app's server on port 8090, with a numeric pin in the
        // query.
        assertTrue(host.tv.fetched.get(0), host.tv.fetched.get(0).matches("200 http://127.0.0.1:8090/Castie/Downloads/clip.mp4\\?pin=\\d+"));

        // A long press deletes it.
        file_activity fa2 = downloads(gui);
        // Calls the long-press listener on the first row directly; the confirmation that follows
        // deletes it.
        fa2.getListView().getOnItemLongClickListener().onItemLongClick(fa2.getListView(), null, 0, 0);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The file is gone from both the list and the disk, and older.mp3 is left first.
        assertTrue(await(() -> fa2.getListAdapter().getCount() == 1));
        assertFalse(clip.exists());
        assertEquals("older.mp3", row(fa2, 0));
    }

    // Issue 35: a server that ignores Range (200 and the whole body over a partial file), a chunked answer of
    // unknown length and a URL whose last segment has no dot each leave the whole file in Downloads.
    @Test
    public void downloadsTheWholeFileFromPlainServers() throws Exception {
        AppHost.startServices(); // runs the services CastieLoader asked for, should this test be the first
        byte[] body = new byte[100000];
        // A fixed seed gives the same 100000 bytes on every run.
        new Random(1).nextBytes(body);
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", x -> {
            // For the JDK server, a length of 0 sends a chunked body of unknown length; other
            // paths get a fixed length. Each answer is 200 with the whole body, whatever Range was
            // asked for.
            x.sendResponseHeaders(200, x.getRequestURI().getPath().contains("chunked") ? 0 : body.length);
            try (OutputStream o = x.getResponseBody()) { o.write(body); }
        });
        web.start();
        File dir = new File(Environment.getExternalStorageDirectory(), "Castie/Downloads");
        dir.mkdirs();
        // A 1000-byte head of the same body; the final comparison shows the whole body is not
        // appended after it.
        Files.write(new File(dir, "partial.mp4").toPath(), Arrays.copyOf(body, 1000));
        try {
            for (String name : new String[] {"partial.mp4", "chunked.mp4", "clip"}) {
                DownloadFileTask t = new DownloadFileTask(RuntimeEnvironment.getApplication());
                // Runs on the pool executor; get waits up to 60 s for the task's result string.
                t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://127.0.0.1:" + web.getAddress().getPort() + "/media/" + name);
                assertEquals(name, "Success", t.get(60, TimeUnit.SECONDS));
            }
        } finally {
            // Stops the server at once, with no grace delay.
            web.stop(0);
        }
        for (String file : new String[] {"partial.mp4", "chunked.mp4", "clip."}) // no extension to add to "clip"
            assertArrayEquals(file, body, Files.readAllBytes(new File(dir, file).toPath()));
    }
}
