package amo.castie.roku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import com.connectsdk.discovery.DiscoveryManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import standin.MediaServer;
import standin.TV;

/** Hosts the app in Robolectric as Android would, beside the stand-in TV and DLNA server on 127.0.0.1. */
public class AppHost {
    public static final String TV_NAME = "Stand-in TV";
    public TV tv;
    public MediaServer dlna;
    public File dlnaFolder;

    /** Starts the stand-ins and points discovery at them; call before the app starts (a @BeforeClass). */
    public AppHost() throws Exception {
        dlnaFolder = Files.createTempDirectory("dlna").toFile();
        Files.write(new File(dlnaFolder, "clip.mp4").toPath(), new byte[100000]);
        // Port 0 lets the system pick a free port; location() reports the one bound.
        tv = new TV("127.0.0.1:0");
        dlna = new MediaServer("127.0.0.1:0", dlnaFolder);
        // Discovery reads these comma-separated addresses, so they must be set before the app
        // starts it.
        System.setProperty(DiscoveryManager.ADDRESSES, tv.location() + "," + dlna.location());
    }

    public void stop() {
        tv.stop();
        dlna.stop();
    }

    /** Runs each service CastieLoader asked for, the way Android would. */
    public static void startServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains every queued start intent, building each service with the intent that asked for
        // it.
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(c, i).create().startCommand(0, 1);
        }
    }

    /** Idles the main looper until done holds, for up to about 10 s. */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        // At most 500 passes with a 20 ms sleep each; a timeout returns false instead of throwing,
        // so callers assert the result.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    public static List<String> listedDevices(CastieGUI gui) {
        List<String> names = new ArrayList<>();
        ListView list = gui.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("title")).split(":::")[0]);
        return names;
    }

    /** The services, then CastieGUI through onCreate, onStart and onResume, until it lists the TV. */
    public static CastieGUI startGui() throws Exception {
        startServices();
        CastieGUI gui = Robolectric.buildActivity(CastieGUI.class).setup().get();
        // The await result is ignored: startGui returns even if the TV never shows.
        await(() -> listedDevices(gui).contains(TV_NAME));
        return gui;
    }
}
