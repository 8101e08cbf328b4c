package amo.castie.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import java.io.FileOutputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
        endAnimations(v);
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/castie-start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Devices listed: " + AppHost.listedDevices(gui));
        assertTrue(AppHost.listedDevices(gui).contains(AppHost.TV_NAME));
        // An unpaid start stays unpaid: the billing stand-in holds no purchase and nothing is stored.
        assertFalse(CastieGUI.isPaid);
        assertEquals("Invalid", PreferenceManager.getDefaultSharedPreferences(gui).getString("amoPaid", "Invalid"));
    }

    // Robolectric's frame clock does not run view animations (the media grid's rows fade in): end them.
    static void endAnimations(View v) {
        v.clearAnimation();
        if (v instanceof ViewGroup) ((ViewGroup) v).setLayoutAnimation(null);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) endAnimations(((ViewGroup) v).getChildAt(i));
    }
}
