package ta.namethatcar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.Callable;

import namethat.server.NameThatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The app as the host starts it: MyApp from the manifest, a device with free space and a mounted SD card, the stand-in server up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    MyApp app;
    HttpServer server;

    @Before
    public void device() throws Exception {
        app = (MyApp) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 90000, 90000);
        server = NameThatServer.start();
    }

    @After
    public void stopTimer() {
        app.updateTimer.shutdown();
        if (server != null) server.stop(0);
    }

    /** runs the main looper until the condition holds, as the device would between a user's taps */
    static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
