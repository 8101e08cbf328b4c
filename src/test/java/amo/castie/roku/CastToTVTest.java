/*
 * Drives CastieGUI through whole casts against the TV and DLNA server that AppHost runs, under
 * Robolectric. The helpers act as a user would, through view clicks, menu items, dialog buttons
 * and seek bar touches. Every effect is asynchronous, so each action is followed by check, which
 * polls both the TV's reported state and the GUI's fields. The first test is one ordered session,
 * and later steps rely on the state earlier ones left: connect, URLs, repeat, pause, seek, volume,
 * stop, disconnect, reconnect, then playing to the limit.
 */
package amo.castie.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import amo.utils.Utils;
import com.connectsdk.core.MediaInfo;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Casts to the stand-in TV from CastieGUI as a user does: pick the TV, Enter URL, the playback bar, volume, reconnect.
@RunWith(RobolectricTestRunner.class)
public class CastToTVTest {
    /**
     * Built once in standIns and stopped after the last test, so every test in the class talks to
     * the same TV and server, and the TV's fetched log collects entries across tests.
     */
    static AppHost host;
    CastieGUI gui;

    @BeforeClass
    public static void standIns() throws Exception {
        host = new AppHost();
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    // Runs the main looper with its clock following real time (posted delays run) until done holds.
    static void check(String what, BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds: about 10 s of looper time plus at least 10 s of real time before the
        // assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Moves the paused main looper's clock 20 ms and runs what falls due, so the GUI's
            // delayed posts run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real sleep lets network replies on other threads arrive between looper steps.
            Thread.sleep(20);
        }
        // The message carries the TV's state, position and fetch log, so a timeout shows where the
        // cast stood.
        assertTrue(what + " (TV " + host.tv.state() + " " + host.tv.position() + " ms, fetched " + host.tv.fetched + ")", done.getAsBoolean());
    }

    String text(int id) {
        return ((TextView) gui.findViewById(id)).getText().toString().trim();
    }

    void click(int id) {
        gui.findViewById(id).performClick();
    }

    void pickTV() throws InterruptedException {
        ListView list = gui.findViewById(R.id.listview);
        // The row index comes from what the list shows now, so the TV must already be listed.
        list.performItemClick(null, AppHost.listedDevices(gui).indexOf(AppHost.TV_NAME), 0);
        // The device button's label ends with the chosen device's name once the connection is
        // made.
        check("connected", () -> text(R.id.deviceselect).endsWith(AppHost.TV_NAME));
    }

    void enterUrl(String url) {
        shadowOf(gui).clickMenuItem(R.id.action_eurl);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(url);
        // OK hands the text to the GUI; callers follow with check, since the result comes later.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    void seekBar(SeekBar bar, int to) {
        // Gives the listener the start and the end of a touch around the new progress, as a real
        // drag would.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(to);
        l.onStopTrackingTouch(bar);
    }

    // The TV and the playback bar are both at about s seconds.
    boolean near(long s) {
        // Position is in ms and is divided to whole seconds. The 5-second window allows for
        // playback moving on: near(300) holds with the TV at 302 s and the bar at 301 s, but not
        // at 305.
        long tv = host.tv.position() / 1000;
        return tv >= s && tv < s + 5 && gui.curTime >= s && gui.curTime < s + 5;
    }

    @Test
    public void castsAndControlsPlayback() throws Exception {
        gui = AppHost.startGui();
        pickTV();
        gui.deviceListener.onDeviceReady(gui.mDevice); // ready again, with no name expected: the TV keeps its own
        // The name must still be the TV's own after the second ready callback.
        assertEquals(AppHost.TV_NAME, gui.mDevice.getFriendlyName());

        enterUrl("");
        check("empty URL", () -> gui.getString(R.string.stURL).equals(ShadowToast.getTextOfLatestToast()));
        String page = "http://127.0.0.1:" + host.dlna.port() + "/page.html";
        enterUrl(page.substring(7));
        check("page", () -> page.equals(shadowOf(gui.mScrape).getLastLoadedUrl()));

        // Repeat is turned on before casting, which is why the TV later reports REPEAT_ONE.
        click(R.id.btnRepeat);
        String media = "http://127.0.0.1:" + host.dlna.port() + "/media/clip.mp4";
        enterUrl(media);
        check("playing", () -> host.tv.state().equals("PLAYING") && gui.isPlaying
                && gui.findViewById(R.id.BottomLayout).getVisibility() == View.VISIBLE);
        assertEquals(1, fetches(media));
        assertEquals("REPEAT_ONE", host.tv.mode());
        // 10:00 is the clip's 600 s in mm:ss; the seek to 599 near the end relies on that length.
        check("total time", () -> text(R.id.txtMax).equals("10:00"));

        click(R.id.play);
        check("paused", () -> host.tv.state().equals("PAUSED_PLAYBACK") && gui.isPaused);
        Thread.sleep(1500); // the TV's play state is polled each second
        click(R.id.play);
        check("resumed", () -> host.tv.state().equals("PLAYING") && gui.isPlaying);

        seekBar(gui.sb, 300);
        // 300 s shows as 05:00; the prefix allows 05:00 to 05:09 as playback moves on.
        check("seek bar", () -> near(300) && text(R.id.txtCur).startsWith("05:0"));
        // These expectations put one step of prev or next at about 30 s: from about 300 to about
        // 270 and back.
        click(R.id.prev);
        check("rewind", () -> near(270));
        click(R.id.next);
        check("forward", () -> near(300));

        click(R.id.deviceselect);
        Dialog options = ShadowDialog.getLatestDialog();
        ((SeekBar) options.findViewById(R.id.volSB)).setProgress(30);
        options.findViewById(R.id.btnOk).performClick();
        // Setting the volume bar to 30 and pressing OK must leave the TV reporting 30.
        check("volume", () -> host.tv.volume() == 30);

        click(R.id.stop);
        // After stop the GUI has the TV fetch a welcome picture from the app's own LAN server,
        // with the Wi-Fi PIN in the query.
        String welcome = "http://127.0.0.1:" + Utils.getLANPort() + "/castie/welcome.jpg?pin=" + Utils.getWifiPIN();
        long u = SystemClock.uptimeMillis() + 2500; // a replay would come 1.5 s after the stop
        check("welcome on stop", () -> fetches(welcome) == 1 && SystemClock.uptimeMillis() > u);
        assertEquals("no replay after stop", 1, fetches(media));
        click(R.id.deviceselect);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnStop).performClick();
        check("disconnected", () -> text(R.id.deviceselect).equals(gui.getString(R.string.selectdevice)));
        pickTV();

        enterUrl(media);
        // The second cast is the clip's second fetch overall, so the earlier session did not block
        // it.
        check("cast again", () -> fetches(media) == 2 && gui.isPlaying && text(R.id.txtMax).equals("10:00"));
        seekBar(gui.sb, 599);
        // 599 s is one second short of 10:00; reaching the limit stops playback, fetches the
        // welcome picture again and shows the titled alert.
        check("playback limit", () -> fetches(welcome) == 2 && !gui.isPlaying);
        assertEquals("Playback limit reached", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    // MediaFragment's three-argument playback callback casts too.
    @Test
    public void threeArgumentPlaybackCallbackCasts() throws Exception {
        gui = AppHost.startGui();
        pickTV();
        String media = "http://127.0.0.1:" + host.dlna.port() + "/media/clip.mp4?three";
        // The "?three" query keeps this URL apart from the other test's fetches of the same clip
        // in the shared log.
        gui.OnPlaybackURI(media, "Clip", "");
        check("playing", () -> fetches(media) == 1);
    }

    long fetches(String url) {
        // An entry counts only if it is exactly "200 " plus url, so a different query string
        // counts separately.
        return host.tv.fetched.stream().filter(("200 " + url)::equals).count();
    }

    // Issue 35: a media-info reply for a picture marks the cast as an image, with debug logging off.
    @Test
    public void mediaInfoOfAPictureMarksAnImage() throws Exception {
        AppHost.startServices(); // runs the services CastieLoader asked for, should this test be the first
        // get() without setup only constructs the activity, so no lifecycle method runs.
        CastieGUI g = Robolectric.buildActivity(CastieGUI.class).get();
        new MediaInfoHandler(g).onSuccess(new MediaInfo.Builder("http://127.0.0.1/pic.jpg", "image/jpeg").build());
        assertTrue(g.isImage);
    }
}
