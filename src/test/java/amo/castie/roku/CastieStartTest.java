package amo.castie.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.connectsdk.discovery.DiscoveryManager;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

// Starts the app as Android would (AppHost). Also the README's start command: it saves the screen to
// target/castie-start.png and prints the devices the screen lists.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class CastieStartTest {
    static AppHost host;

    @BeforeClass
    public static void standIns() throws Exception {
        host = new AppHost();
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    @Test
    public void startsAndListsTheStandInTV() throws Exception {
        CastieGUI gui = AppHost.startGui();
        View v = gui.getWindow().getDecorView();
        // Rows still fading in would be missing from the saved picture.
        endAnimations(v);
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // FileOutputStream throws if the target directory does not exist, so this runs from the
        // build's working directory.
        try (FileOutputStream o = new FileOutputStream("target/castie-start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Devices listed: " + AppHost.listedDevices(gui));
        assertTrue(AppHost.listedDevices(gui).contains(AppHost.TV_NAME));
        // An unpaid start stays unpaid: the billing stand-in holds no purchase and nothing is stored.
        assertFalse(CastieGUI.isPaid);
        // The "Invalid" default comes back only when no amoPaid value is stored.
        assertEquals("Invalid", PreferenceManager.getDefaultSharedPreferences(gui).getString("amoPaid", "Invalid"));

        // Back and "EXIT" close the screen; the process and its services stay. Opened again, it lists the TV and casts.
        gui.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The positive button of the exit question that Back raised.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.await(gui::isFinishing));
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        // Finishing does not drive the lifecycle here, so pause, stop and destroy are called by
        // hand to reach onDestroy.
        android.callActivityOnPause(gui);
        android.callActivityOnStop(gui);
        android.callActivityOnDestroy(gui);
        // onDestroy must take the activity out of DiscoveryManager's listeners, read from its
        // private "listeners" field.
        assertFalse(((List<?>) ReflectionHelpers.getField(DiscoveryManager.getInstance(), "listeners")).contains(gui));
        CastieGUI again = AppHost.startGui();
        assertTrue(AppHost.listedDevices(again).contains(AppHost.TV_NAME));
        ((ListView) again.findViewById(R.id.listview)).performItemClick(null, AppHost.listedDevices(again).indexOf(AppHost.TV_NAME), 0);
        assertTrue("connected", ViewIntentTest.await(() -> again.mDevice != null));
        shadowOf(again).clickMenuItem(R.id.action_eurl);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("http://127.0.0.1:" + host.dlna.port() + "/media/clip.mp4");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("cast", ViewIntentTest.await(() -> host.tv.state().equals("PLAYING")));
    }

    // Issue 35: an uncaught exception reaches the crash reporter's handler, which onCreate installs after the
    // application object was built and before fixFinalize.
    @Test
    public void crashesReachTheCrashReporter() throws Exception {
        AppHost.startServices(); // runs the services CastieLoader asked for, should this test be the first
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> reported = new ArrayList<>();
        try {
            CastieLoader app = new CastieLoader();
            // Installed after the application object is built and before fixFinalize, as onCreate
            // does. fixFinalize must leave it in place.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> reported.add(e)); // the crash reporter's
            app.fixFinalize();
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Arrays.asList(crash), reported);
        } finally {
            // Restored so later tests in this JVM keep the runner's handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    // Robolectric's frame clock does not run view animations (the media grid's rows fade in): end them.
    static void endAnimations(View v) {
        v.clearAnimation();
        // Dropping the layout animation stops children from being laid out by an animation that
        // would never finish.
        if (v instanceof ViewGroup) ((ViewGroup) v).setLayoutAnimation(null);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) endAnimations(((ViewGroup) v).getChildAt(i));
    }
}
