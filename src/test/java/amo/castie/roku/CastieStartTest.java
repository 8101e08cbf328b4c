package amo.castie.roku;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Starts the app as Android would (AppHost). Also the README's start command: it saves the screen to
// target/castie-start.png and prints the devices the screen lists.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/castie-start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Devices listed: " + AppHost.listedDevices(gui));
        assertTrue(AppHost.listedDevices(gui).contains(AppHost.TV_NAME));
    }
}
