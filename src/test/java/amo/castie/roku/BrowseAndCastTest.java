package amo.castie.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amo.utils.PlaylistItem;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Browse to a page on 127.0.0.1 in CastieGUI's web view, let the app find the clip it links, and cast it to the TV.
@RunWith(RobolectricTestRunner.class)
public class BrowseAndCastTest {
    static AppHost host;
    static HttpServer site;
    static String base, page;

    @BeforeClass
    public static void standIns() throws Exception {
        host = new AppHost();
        // Port 0 picks a free port; a backlog of 0 takes the system default.
        site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + site.getAddress().getPort();
        page = "<head><title>Clip page</title></head><body><p>" + "A short film. ".repeat(80) + "</p><a href=\"" + base + "/clip.mp4\">Watch</a></body>";
        site.createContext("/", ex -> {
            // Any .mp4 path gets 100000 bytes of video; every other path, list.txt included, gets
            // the page.
            boolean clip = ex.getRequestURI().getPath().endsWith(".mp4");
            byte[] b = clip ? new byte[100000] : page.getBytes();
            ex.getResponseHeaders().set("Content-Type", clip ? "video/mp4" : "text/html");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        site.start();
    }

    @AfterClass
    public static void stop() {
        site.stop(0);
        host.stop();
    }

    // Runs the main looper with its clock moving (the app posts delayed work), until done holds.
    static boolean await(BooleanSupplier done) throws InterruptedException {
        // Each pass moves the looper clock 50 ms and sleeps 20 ms, for up to 300 passes.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    @Test
    public void findsTheClipOnAPageAndCastsItToTheTV() throws Exception {
        CastieGUI gui = AppHost.startGui();
        GridView grid = gui.findViewById(R.id.list);
        grid.performItemClick(grid.getChildAt(0), 0, 0); // "Web Browser"
        assertEquals(View.VISIBLE, gui.mScrape.getVisibility());
        String home = gui.getWebHome();
        assertEquals(home, gui.mScrape.getUrl());
        shadowOf(gui.mScrape).pushEntryToHistory(home); // Robolectric's web view keeps no history of its own

        // Type the page's address.
        shadowOf(gui).clickMenuItem(R.id.action_eurl);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(base + "/page.html");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the load that the dialog posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(base + "/page.html", gui.mScrape.getUrl());
        shadowOf(gui.mScrape).pushEntryToHistory(base + "/page.html");

        // The page's script hands its HTML to the amoHTML bridge, on the web view's bridge thread.
        CastieGUI.HtmlBridge bridge = (CastieGUI.HtmlBridge) shadowOf(gui.mScrape).getJavascriptInterface("amoHTML");
        // Called from another thread, as the web view's bridge thread would call it, and joined so
        // the call has returned before the wait.
        Thread t = new Thread(() -> bridge.showHTML("<head>" + page + "</head>"));
        t.start();
        t.join();
        // The result reaches the URL bar through the main looper, so it is awaited.
        assertTrue(await(() -> gui.wvUrlText.getText().toString().contains("Tap here to play")));

        gui.wvUrlText.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no device chosen yet, the tap shows this toast and casts nothing.
        assertEquals(gui.getString(R.string.stSPSO), ShadowToast.getTextOfLatestToast());

        ListView list = gui.findViewById(R.id.listview);
        int i = AppHost.listedDevices(gui).indexOf(AppHost.TV_NAME);
        // The TV is picked by its position in the device list.
        list.performItemClick(list.getChildAt(i), i, i);
        assertTrue(await(() -> gui.mDevice != null));
        gui.wvUrlText.performClick();
        // The TV records each fetch as status and URL; 200 means it received the clip.
        assertTrue(await(() -> host.tv.fetched.contains("200 " + base + "/clip.mp4")));

        // Requests to listed ad hosts or keywords get the empty resource and are counted.
        WebViewClient c = shadowOf(gui.mScrape).getWebViewClient();
        long blocked = gui.wvBlocks;
        // A blocked request gets a response with no data; an allowed one gets null, so the web
        // view loads it itself.
        assertEquals(0, c.shouldInterceptRequest(gui.mScrape, "https://securepubads.g.doubleclick.net/tag/js/gpt.js").getData().available());
        assertEquals(0, c.shouldInterceptRequest(gui.mScrape, base + "/adserver/spot.js").getData().available());
        assertNull(c.shouldInterceptRequest(gui.mScrape, base + "/page.html"));
        // Each block is counted exactly once.
        assertEquals(blocked + 2, gui.wvBlocks);

        // Back goes back in the page history, and on the first page asks to exit.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        gui.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(home, gui.mScrape.getUrl());
        // On the first page, back no longer navigates but shows the exit dialog.
        gui.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(gui.getString(R.string.pbEC), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    // Issue 35: the cookies a finished request set reach the callback's owner.
    @Test
    public void cookieCallbackHandsOnTheCookiesOfARequest() throws Exception {
        AppHost.startServices(); // runs the services CastieLoader asked for, should this test be the first
        // The more specific /login context takes these requests from the "/" handler.
        site.createContext("/login", ex -> {
            ex.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
            // A length of 2 matches the "ok" body.
            ex.sendResponseHeaders(200, 2);
            try (OutputStream o = ex.getResponseBody()) { o.write("ok".getBytes()); }
        });
        CastieGUI gui = Robolectric.buildActivity(CastieGUI.class).setup().get();
        List<String> forwarded = new ArrayList<>();
        gui.debugCallback = new AjaxCallback<String>() {
            @Override
            public AjaxCallback<String> cookie(String name, String value) {
                forwarded.add(name + "=" + value);
                return this;
            }
        };
        new AQuery(gui).ajax(base + "/login", String.class, new CookieCallback(gui));
        assertTrue(await(() -> !forwarded.isEmpty()));
        assertEquals(Arrays.asList("sid=42"), forwarded);
    }

    // Issue 35: a playlist source whose body holds no entries shows the warning and is asked again on the mirror
    // (media.example, 127.0.0.1 by stubs/data/hosts), whose entry is then listed after the two fixed ones.
    @Test
    public void aPlaylistWithNoEntriesIsRetriedOnTheMirror() throws Exception {
        AppHost.startServices(); // runs the services CastieLoader asked for, should this test be the first
        List<String> asked = new ArrayList<>();
        // Port 80, because the mirror is asked by host name alone.
        HttpServer mirror = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        mirror.createContext("/h5/mirror/", ex -> {
            asked.add(ex.getRequestURI().getPath());
            // One entry in the key=value line format that the playlist reads.
            byte[] b = ("type=video\nname=Mirror clip\nURL=" + base + "/clip.mp4\n").getBytes();
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        mirror.start();
        try {
            CastieGUI gui = Robolectric.buildActivity(CastieGUI.class).setup().get();
            // The site answers list.txt with the HTML page, which holds no entries, so the mirror
            // is tried.
            PlaylistResultFragment f = PlaylistResultFragment.newInstance(base + "/list.txt");
            gui.getFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
            GridView list = f.getView().findViewById(R.id.list);
            // Two fixed entries plus the mirror's one.
            assertTrue(await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
            // The mirror is asked exactly once.
            assertEquals(1, asked.size());
            assertEquals("Mirror clip", ((PlaylistItem) list.getAdapter().getItem(2)).getTitle());
            assertTrue(((TextView) f.getView().findViewById(R.id.warning)).getText().toString().startsWith("Aw Snap!"));
        } finally {
            mirror.stop(0);
        }
    }
}
