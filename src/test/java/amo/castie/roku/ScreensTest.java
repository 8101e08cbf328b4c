/*
 * Exercises the app's secondary screens with Conscrypt turned off: the options menu's targets,
 * settings actions and summaries, the time jump setting, Help and About, the analytics helper's
 * reference count, TestServers and the upgrade flow. Class setup starts an AppServer on port 443
 * over files in stubs/data/adb and points the JVM's default trust store at its certificate, while
 * AppHost provides the TV and DLNA server. Services are started before each test, and afterwards
 * setTestStorePurchases is called with no purchases, so a test purchase does not carry over.
 * Screens are built through Robolectric activity controllers, and results are read from started
 * intents, dialogs, toasts and preferences.
 */
package amo.castie.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amo.utils.Utils;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.AppServer;

// Issue 24: the options menu, Settings, Help, About, TestServers and the upgrade screen.
// Conscrypt off: the JDK's own TLS serves the app server stand-in's https inside this JVM.
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ScreensTest {
    final Context app = RuntimeEnvironment.getApplication();
    static AppServer server;
    static AppHost host;

    /** The app's server stand-in, trusted before the first TLS use fixes the JVM's default trust. */
    @BeforeClass
    public static void appServer() throws Exception {
        server = AppServer.start(443, new File("stubs/data/adb"));
        host = new AppHost();
        // The javax.net.ssl properties are read when the default SSLContext is first built, so
        // they must be set before any test makes an https call.
        System.setProperty("javax.net.ssl.trustStore", server.trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", AppServer.PASS);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        host.stop();
    }

    /** The app starts its services once per process: the first test runs them, later ones find them running. */
    @Before
    public void services() throws Exception {
        // Runs before every test, so a test run alone still finds the services started.
        AppHost.startServices();
    }

    @After
    public void noStore() {
        // No arguments: the billing helper is left with no test purchases for the next test.
        IabHelper.setTestStorePurchases();
    }

    static <T> T start(Class<T> screen, Intent i) {
        // The raw Class cast lets any activity type through buildActivity's bounded parameter;
        // setup takes the activity to resumed and visible.
        return (T) Robolectric.buildActivity((Class) screen, i).setup().get();
    }

    static String started(android.app.Activity a) {
        // getNextStartedActivity consumes the intent it returns, so successive calls walk through
        // the activities started in order.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void idle() {
        // Runs every task already due on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuOpensEachScreen() throws Exception {
        CastieGUI gui = Robolectric.buildActivity(CastieGUI.class).setup().get();
        Menu menu = new RoboMenu(gui);
        gui.onCreateOptionsMenu(menu);
        // ids and screens are parallel arrays: each menu id must start the class at the same
        // index, and two ids both open SambaWizard.
        int[] ids = {1, 6, 2, 4, R.id.action_bm, R.id.action_dl, R.id.action_settings};
        Class<?>[] screens = {SambaWizard.class, SambaWizard.class, SambaConfig.class, Help.class, CastieBookmarks.class,
                file_activity.class, EditSettings.class};
        for (int i = 0; i < ids.length; i++) {
            // Each selection is checked before the next one, since started() consumes exactly one
            // pending intent, keeping the pairs in step.
            gui.onOptionsItemSelected(menu.findItem(ids[i]));
            assertEquals(screens[i].getName(), started(gui));
        }
        // About and TestServers are checked as exported in the package manager, since tests below
        // start them by explicit class name.
        for (Class<?> c : new Class<?>[] {About.class, TestServers.class})
            assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, c), 0).exported);
    }

    /** Taps a preference in the settings list. */
    static void tap(EditSettings s, String key) {
        ListView l = s.getListView();
        // Rows are matched by identity against findPreference, and the position doubles as the id
        // argument.
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (l.getAdapter().getItem(i) == s.findPreference(key)) l.performItemClick(null, i, i);
        // Flushes the looper so the click's dialog or toast exists before the caller checks it.
        idle();
    }

    static String popup() {
        // Null when no dialog has ever been shown, so a missing dialog fails the equality check
        // instead of throwing.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void settingsClearResetUpdateAndSummarise() throws Exception {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
        // A custom home page, a cookie and both ad-block list files are seeded so the reset, clear
        // and update actions have something to change.
        p.edit().putString("webHome", "http://mine.example/").commit();
        CookieManager.getInstance().setCookie("http://a.example/", "k=v");
        for (String f : new String[] {"adblock.txt", "adb_kwd.txt"})
            try (FileOutputStream o = app.openFileOutput(f, Context.MODE_PRIVATE)) { o.write("ads.example\n".getBytes()); }
        ActivityController<EditSettings> c = Robolectric.buildActivity(EditSettings.class).setup();
        EditSettings s = c.get();

        tap(s, "bCache");
        assertEquals("Web Browser Cache", popup());
        // The cache action is checked through CastieGUI's static clearWVCache flag.
        assertTrue(CastieGUI.clearWVCache);
        tap(s, "bCookies");
        assertEquals("Web Browser Cookies", popup());
        assertEquals(null, CookieManager.getInstance().getCookie("http://a.example/"));
        tap(s, "rsHome");
        assertEquals("Web Browser Home", popup());
        // Reset sets webHome back to the default page, replacing the seeded value.
        assertEquals("http://media.example/app/main.html", p.getString("webHome", ""));
        // Lists fetched less than 7 days ago need no update (and no request).
        tap(s, "wvBlocked");
        assertTrue(AppHost.await(() -> "The Castie Ad Blocker is up to date.".equals(ShadowToast.getTextOfLatestToast())));
        // The code's fifth click forces the update: the lists come from the app's server stand-in (media.example -> 127.0.0.1).
        assertFalse(AdBlocker.isAd("http://cdn.metrics-hub.example/m.js"));
        // These four taps plus the one above make five; the wait then polls until the fetched
        // lists mark the metrics host as an ad.
        for (int i = 0; i < 4; i++) tap(s, "wvBlocked");
        assertTrue(AppHost.await(() -> AdBlocker.isAd("http://cdn.metrics-hub.example/m.js")));

        ((ListPreference) s.findPreference("subtitleLang")).setValue("es");
        ((ListPreference) s.findPreference("timeJump")).setValue("60");
        ((ListPreference) s.findPreference("timeDisplay")).setValue("rem");
        // The values are set straight on the preferences, so the screen is cycled through pause
        // and resume before the summaries are read.
        c.pause().resume();
        assertTrue(s.findPreference("subtitleLang").getSummary().toString().endsWith("Currently set to: Spanish"));
        assertTrue(s.findPreference("timeJump").getSummary().toString().endsWith("Currently set to: 60 seconds"));
        assertTrue(s.findPreference("timeDisplay").getSummary().toString().endsWith("Currently set to: Time Remaining of media"));

        // A redeem code shorter than 8 characters is refused on the phone, with no request.
        tap(s, "rCode");
        // The dialog opened by the tap is reused: text goes into its EditText and the positive
        // button is pressed.
        EditTextPreference code = (EditTextPreference) s.findPreference("rCode");
        code.getEditText().setText("abc12");
        ((AlertDialog) code.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Please double check your code length, it needs to be 8 characters.", ShadowToast.getTextOfLatestToast());
        // lastCCheck still 0 shows the short code never reached a server check.
        assertEquals(0, s.lastCCheck);
        // An 8-character code is checked by the server stand-in, which refuses it.
        tap(s, "rCode");
        code.getEditText().setText("abcd1234");
        ((AlertDialog) code.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polled with await because the refusal arrives only after the AppServer replies over TLS.
        assertTrue(AppHost.await(() -> "The redeem code you entered is invalid.".equals(ShadowToast.getTextOfLatestToast())));
    }

    // The time jump chosen in Settings while nothing plays moves the TV by that many seconds at the next forward press.
    @Test
    public void timeJumpChosenWhileNothingPlaysAppliesToTheNextPlayback() throws Exception {
        ActivityController<CastieGUI> g = Robolectric.buildActivity(CastieGUI.class).setup();
        CastieGUI gui = g.get();
        // The main screen is paused and stopped so Settings can come to the front, as when a user
        // opens it.
        g.pause().stop();
        ActivityController<EditSettings> c = Robolectric.buildActivity(EditSettings.class).setup();
        ((ListPreference) c.get().findPreference("timeJump")).setValue("10");
        // Settings is destroyed and the main screen restarted and resumed, so the GUI comes back
        // after the value changed.
        c.pause().stop().destroy();
        g.restart().resume();

        // Waits for discovery to list the TV, since clicking before that would use index -1.
        assertTrue(ViewIntentTest.await(() -> AppHost.listedDevices(gui).contains(AppHost.TV_NAME)));
        ((ListView) gui.findViewById(R.id.listview)).performItemClick(null, AppHost.listedDevices(gui).indexOf(AppHost.TV_NAME), 0);
        assertTrue("connected", ViewIntentTest.await(() -> gui.mDevice != null));
        gui.OnPlaybackURI("http://127.0.0.1:" + host.dlna.port() + "/media/clip.mp4", "clip", "", "", "");
        // curDurM > 0 ensures the GUI has the duration before the pause.
        assertTrue("playing", ViewIntentTest.await(() -> host.tv.state().equals("PLAYING") && gui.isPlaying && gui.curDurM > 0));
        gui.findViewById(R.id.play).performClick();
        assertTrue("paused", ViewIntentTest.await(() -> host.tv.state().equals("PAUSED_PLAYBACK") && gui.isPaused));
        // Paused first so the position holds still and the check can demand an exact value:
        // curTime is in seconds, so from 3 expects 13000 ms.
        long from = gui.curTime;
        gui.findViewById(R.id.next).performClick();
        assertTrue("forward from " + from + " s", ViewIntentTest.await(() -> host.tv.position() == (from + 10) * 1000));
    }

    @Test
    public void helpShowsEachTopicAndAboutShowsVersionCountersAndLinks() throws Exception {
        Help h = start(Help.class, null);
        Spinner topics = h.findViewById(R.id.dd1);
        int[] texts = {R.string.help_windows, R.string.help_cc, R.string.help_xbox, R.string.help_ps3, R.string.help_xbmc, R.string.help_other};
        // Topics are chosen from the last down to index 0, so every selection changes the spinner,
        // index 0 included, since it is already selected at start.
        for (int i = texts.length - 1; i >= 0; i--) {
            topics.setSelection(i);
            // Lets the spinner's selection listener run before the text is read.
            idle();
            assertEquals(h.getString(texts[i]), text(h, R.id.lTxt));
        }

        // 1234 must appear as 1,234, with a thousands separator.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("castiePlayed", 12).putLong("adsBlocked", 1234)
                .putInt("downloads", 3).commit();
        About a = start(About.class, new Intent().setClassName(app, About.class.getName()));
        String v = text(a, R.id.version);
        assertTrue(v, v.contains("Version: 0.979.357c") && v.contains("Ad's Blocked: 1,234") && v.contains("Media Played: 12")
                && v.contains("Downloads: 3"));
        a.findViewById(R.id.supportlink_btn).performClick();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals("support@app-support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Tell a friend shares through a messaging app, which takes text/plain.
        ComponentName chat = new ComponentName("org.example.chat", "org.example.chat.Share");
        // One activity accepting ACTION_SEND of text/plain in the default category makes the share
        // intent resolve to exactly one target.
        IntentFilter text = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        text.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chat);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chat, text);
        a.findViewById(R.id.tellafriend_btn).performClick();
        Intent tell = shadowOf(a).getNextStartedActivity();
        assertEquals(a.getString(R.string.tell_body), tell.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, app.getPackageManager().queryIntentActivities(tell, 0).size());
        a.findViewById(R.id.faqlink_btn).performClick();
        // FAQ closes About and hands the support page URL to CastieGUI's static web-loading
        // fields.
        assertTrue(a.isFinishing() && CastieGUI.webLoading && CastieGUI.webLoadUrl.contains("/help/support.html"));
    }

    // Issue 35: a screen's analytics helper made right after the last one was released keeps tracking (the ID in
    // About's support mail), though the release is still queued.
    @Test
    public void analyticsStayForAHelperMadeRightAfterTheLastIsReleased() throws Exception {
        // Reset first, since earlier tests may have left helpers counted.
        FAHelper.refCount = 0;
        // Repeated 20 times because the failure depends on timing between the queued release and
        // the new helper.
        for (int i = 0; i < 20; i++) {
            FAHelper closed = new FAHelper("CastieAbout", app);
            // The first helper must bring up analytics before it is released.
            assertTrue(AppHost.await(() -> FAHelper.analytics != null));
            closed.destroy();
            FAHelper opened = new FAHelper("CastieAbout", app);
            // 100 ms gives the queued release time to run; the new helper's instance ID must still
            // be non-empty.
            Thread.sleep(100);
            assertFalse(FAHelper.getFBInstanceID().isEmpty());
            opened.destroy();
            // After the last helper is destroyed, analytics must return to null, so each round
            // ends where it began.
            assertTrue(AppHost.await(() -> FAHelper.analytics == null));
        }
    }

    @Test
    public void testServersReportsTheOwnServersWorking() throws Exception {
        TestServers t = start(TestServers.class, new Intent().setClassName(app, TestServers.class.getName()));
        // Polled: the tests run in the background and report through the next_first button's text.
        assertTrue(AppHost.await(() -> "Success!".equals(((Button) t.findViewById(R.id.next_first)).getText().toString())));
        assertTrue(text(t, R.id.warning_text), text(t, R.id.warning_text).startsWith("All tests completed"));
    }

    @Test
    public void testServersRetryTestsTheAddressThePhoneHasNow() throws Exception {
        WifiInfo away = ShadowWifiInfo.newInstance(), home = ShadowWifiInfo.newInstance();
        shadowOf(away).setInetAddress(InetAddress.getByName("224.0.0.1")); // TCP to it fails at once: nothing is sent
        shadowOf(home).setInetAddress(InetAddress.getByName("127.0.0.1"));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The phone starts on the unreachable address, so the first run fails at test 1 and
        // enables the retry button.
        shadowOf(wm).setConnectionInfo(away);
        TestServers t = start(TestServers.class, new Intent().setClassName(app, TestServers.class.getName()));
        Button retry = t.findViewById(R.id.next_first);
        assertTrue(AppHost.await(retry::isEnabled));
        assertTrue(text(t, R.id.warning_text), text(t, R.id.warning_text).startsWith("Test #1 FAILED!"));
        // Switching to loopback before retry checks that the retry reads the current connection
        // info rather than the address seen at start.
        shadowOf(wm).setConnectionInfo(home);
        retry.performClick();
        assertTrue(AppHost.await(() -> "Success!".equals(retry.getText().toString())));
    }

    @Test
    public void upgradeStaysUnpaidUntilATestPurchase() throws Exception {
        ActivityController<CastieGUI> c = Robolectric.buildActivity(CastieGUI.class).setup();
        CastieGUI gui = c.get();
        // Unpaid: ads on, the bookmark gate opens the upgrade popup, which opens the upgrade screen.
        assertEquals(View.VISIBLE, gui.findViewById(R.id.dsAdView).getVisibility());
        gui.OnPathChanged("Browser");
        gui.doLoadUrl("http://one.example/");
        // The menu choice is recognised by its title string, so a RoboMenuItem with that title is
        // enough.
        MenuItem bookmark = new RoboMenuItem().setTitle(gui.getString(R.string.media_options_bookmark_url));
        gui.onContextItemSelected(bookmark);
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gui.getString(R.string.pbBookmark), shadowOf(upgrade).getMessage().toString());
        // The positive button on the upgrade popup starts amoUpgrade.
        upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent i = shadowOf(gui).getNextStartedActivity();
        assertEquals(amoUpgrade.class.getName(), i.getComponent().getClassName());

        // The stand-in has no store: each buy ends unpurchased with the screen's billing message.
        amoUpgrade u = start(amoUpgrade.class, i);
        assertEquals("Play Store Unavailable", popup());
        // Each of the four buy buttons must end with the billing error toast.
        for (int id : new int[] {R.id.buy_button, R.id.buy_pbp, R.id.buy_pbp1, R.id.buy_pbp2}) {
            // Reset so each button's toast is read fresh rather than the previous one's.
            ShadowToast.reset();
            u.findViewById(id).performClick();
            idle();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There was an error with Google Billing."));
        }
        // None of the three paid checks may pass.
        assertFalse(Utils.checkIsValid() || CastieGUI.isPaid || Utils.canPlayOrDownload(false, 1));

        // The test's purchase in the billing stand-in: the app's own billing check at its next start finds it.
        IabHelper.setTestStorePurchases(new Purchase("castie_license", 0, ""));
        // recreate builds a new activity instance, so gui is reassigned before its views are read.
        gui = c.recreate().get();
        assertTrue(AppHost.await(() -> CastieGUI.isPaid && Utils.checkIsValid()));
        assertEquals(View.GONE, gui.findViewById(R.id.dsAdView).getVisibility());
        gui.OnPathChanged("Browser");
        gui.doLoadUrl("http://one.example/");
        gui.onContextItemSelected(bookmark);
        idle();
        // A paid user's bookmark gets the stBA toast instead of the upgrade popup.
        assertEquals(gui.getString(R.string.stBA), ShadowToast.getTextOfLatestToast());
    }
}
