/*
 * Drives CastieGUI and CastieBookmarks under Robolectric for a user whose licence is set through
 * IabHelper's test purchases. The first test bookmarks pages from the URL bar's menu, opens the
 * bookmarks screen by its intent, and checks the count and rows. It then deletes a row through the
 * long-press dialog and opens the remaining one back in the browser. The second test seeds stored
 * bookmarks with missing, short and non-URL addresses and checks that a new bookmark is still
 * added and each entry keeps its own row. AppHost provides the discovered TV that start waits for.
 */
package amo.castie.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Map;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Issue 20: bookmarks, for a paid user (the billing stand-in holds the licence the app finds at start).
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    /**
     * Created once in standIns and stopped in stop, shared by both tests.
     */
    static AppHost host;

    @BeforeClass
    public static void standIns() throws Exception {
        host = new AppHost();
    }

    @AfterClass
    public static void stop() {
        host.stop();
        // Calls setTestStorePurchases with no purchases, so later classes do not start with the
        // licence.
        IabHelper.setTestStorePurchases();
    }

    static ActivityController<CastieGUI> start() throws Exception {
        // Runs the services the app queued before the activity, then waits until the TV is listed.
        AppHost.startServices();
        ActivityController<CastieGUI> c = Robolectric.buildActivity(CastieGUI.class).setup();
        AppHost.await(() -> AppHost.listedDevices(c.get()).contains(AppHost.TV_NAME));
        return c;
    }

    /** Opens url in the browser and picks "bookmark this page" from the URL bar's long-press menu. */
    static void bookmark(CastieGUI gui, String url) {
        // Loads the page, then passes a menu item whose only set property is its title, so the
        // handler has to pick its action by title.
        gui.doLoadUrl(url);
        gui.onContextItemSelected(new RoboMenuItem().setTitle(gui.getString(R.string.media_options_bookmark_url)));
    }

    static String row(ListView list, int i) {
        // Each row's text is in the adapter map's dlname entry.
        return String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("dlname"));
    }

    @Test
    public void paidUserSavesListsOpensAndDeletesBookmarks() throws Exception {
        // Set before start, because the app looks for the licence when it starts.
        IabHelper.setTestStorePurchases(new Purchase("castie_license", 0, ""));
        ActivityController<CastieGUI> c = start();
        CastieGUI gui = c.get();
        assertTrue(AppHost.await(() -> CastieGUI.isPaid));
        // Switches the main screen to the browser, where bookmarking applies.
        gui.OnPathChanged("Browser");
        bookmark(gui, "http://one.example/");
        bookmark(gui, "http://two.example/clip.mp4");

        gui.onOptionsItemSelected(new RoboMenuItem(R.id.action_bm));
        // The bookmarks screen is built from the intent CastieGUI started, so it gets that
        // intent's extras.
        Intent i = shadowOf(gui).getNextStartedActivity();
        ActivityController<CastieBookmarks> bc = Robolectric.buildActivity(CastieBookmarks.class, i).setup();
        CastieBookmarks bms = bc.get();
        ListView list = bms.getListView();
        assertEquals("Total Bookmarks: 2", ((TextView) bms.findViewById(R.id.bms)).getText().toString());
        // The newest bookmark is row 0; rows cut the address down with "..." and keep its ending.
        assertTrue(row(list, 0), row(list, 0).contains("two.example...mp4"));
        assertTrue(row(list, 1), row(list, 1).contains("one.example..."));

        bms.findViewById(R.id.show_info_button).performClick();
        assertEquals(bms.getString(R.string.bm_info), ((TextView) bms.findViewById(R.id.tvtxt)).getText().toString());

        // Long-presses position 1, the one.example bookmark, then confirms deletion in the dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled so the deletion reaches the count label and the list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Total Bookmarks: 1", ((TextView) bms.findViewById(R.id.bms)).getText().toString());
        assertEquals(1, list.getAdapter().getCount());

        // Clicking the remaining row finishes the bookmarks screen; pausing and resuming the
        // browser then loads that bookmark's URL.
        shadowOf(list).performItemClick(0);
        assertTrue(bms.isFinishing());
        c.pause().resume();
        assertEquals("http://two.example/clip.mp4", shadowOf(gui.mScrape).getLastLoadedUrl());
    }

    // Saved bookmarks without an address, with a short one and with one that is no URL: a new bookmark is still
    // added, and each keeps its own row.
    @Test
    public void oddAddressesKeepTheirRowsAndNewOnesAreAdded() throws Exception {
        IabHelper.setTestStorePurchases(new Purchase("castie_license", 0, ""));
        // Seeds three bookmarks as JSON in the default preferences before start: one without
        // bookUrl, one with a.b, and one that is not an address.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("bookmarks",
                "[{\"bookTitle\":\"none\"},{\"bookTitle\":\"short\",\"bookUrl\":\"a.b\"},"
                        + "{\"bookTitle\":\"odd\",\"bookUrl\":\"not an address\"}]").commit();
        CastieGUI gui = start().get();
        assertTrue(AppHost.await(() -> CastieGUI.isPaid));
        gui.OnPathChanged("Browser");
        bookmark(gui, "http://one.example/");
        // Waits for the stBA toast, which shows the add went through despite the odd entries.
        assertTrue(AppHost.await(() -> gui.getString(R.string.stBA).equals(ShadowToast.getTextOfLatestToast())));

        gui.onOptionsItemSelected(new RoboMenuItem(R.id.action_bm));
        CastieBookmarks bms = Robolectric.buildActivity(CastieBookmarks.class, shadowOf(gui).getNextStartedActivity()).setup().get();
        ListView list = bms.getListView();
        // The 3 stored bookmarks plus the new one make 4 rows.
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(row(list, 0), row(list, 0).endsWith(" - one.example..."));
        // The stored rows follow the new one in reverse order, shortened to "not an add...",
        // "a.b...b" and "..." for the one with no address.
        assertEquals("odd - not an add... short - a.b...b none - ...", row(list, 1) + " " + row(list, 2) + " " + row(list, 3));
    }
}
