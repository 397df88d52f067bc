/*
 * Base class for the Robolectric tests. Before each test it takes the app object, mounts external
 * storage, registers free space for the external and data directories, and starts the server.
 * After each test it shuts down the app's update timer, stops the server and empties the app's
 * image folder on the SD card. Its helpers run the main looper until a condition holds, wait for
 * the catalogue, walk Menu's start flow to a ShowImage screen, and read a question's options and
 * counter.
 */
package ta.namethatcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.concurrent.Callable;

import namethat.server.NameThatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        // ShadowStatFs takes a block count, free blocks and available blocks. 100000, 90000 and
        // 90000 give both storage paths room for the app's space checks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 90000, 90000);
        // Kept in a field so the @After method can stop it.
        server = NameThatServer.start();
    }

    @After
    public void stopTimer() {
        // The app's update timer is shut down here so it does not keep running while the next test
        // sets up its own app.
        app.updateTimer.shutdown();
        if (server != null) server.stop(0);
        // listFiles returns null when the folder was never created, so an empty array stands in
        // for it.
        File[] images = new File(Environment.getExternalStorageDirectory() + Ut.sdCardPath).listFiles();
        for (File image : images == null ? new File[0] : images) image.delete(); // the next test's device gets an empty SD card
    }

    /** runs the main looper until the condition holds, as the device would between a user's taps */
    static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        // Each pass idles the main looper first, so posted messages and runnables run before the
        // condition is checked. A deadline passed while the condition is false fails the test with
        // the given description. The 50 ms sleep gives background threads time to make progress.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** the catalogue from res/raw: its items, then its images */
    void waitForCatalogue() throws Exception {
        // Waits for at least 10 unique items and at least 30 images known on the server. The tests
        // below rely on both counts.
        waitFor("the catalogue", () -> app.getdb().uniqueItems.getCopyOf().size() >= 10
                && app.getdb().imageMan.getTotalImagesOnServer() >= 30, 20000);
    }

    /** Start, difficulty, a game of ten: the question screen that Menu opens. */
    ShowImage startGame() throws Exception {
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        waitForCatalogue();
        menu.findViewById(R.id.startButton).performClick();
        waitFor("the game length popup", () -> menu.gameLenMenu != null && menu.gameLenMenu.isShowing(), 2000);
        ((SeekBar) menu.gameLenMenu.getContentView().findViewById(R.id.diffSeekBar)).setProgress(70);
        // The seek bar writes the difficulty preference as soon as it moves, with no save step.
        assertEquals(70, app.prefs.getInt("difficulty", 0));
        menu.gameLenMenu.getContentView().findViewById(R.id.popupSelectGameLenButton10).performClick();
        // Takes the intent Menu started off the app's queue, and reuses it to build ShowImage so
        // its extras reach the game screen.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowImage.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ShowImage.class, next).setup().get();
    }

    static TextView option(ShowImage screen, boolean right) {
        // Compares each option's text with the current question's correct name. With right set to
        // true it returns the first option that matches, otherwise the first that does not.
        String correct = ((MyApp) screen.getApplication()).getdb().getGameManager().getCurrQuestion().correct;
        for (int id : new int[] {R.id.textViewOption1, R.id.textViewOption2, R.id.textViewOption3, R.id.textViewOption4}) {
            TextView tv = (TextView) screen.findViewById(id);
            if (tv.getText().toString().equals(correct) == right) return tv;
        }
        // Reached only when no option matches what was asked for, such as when no option text
        // equals the correct name.
        throw new AssertionError("no such option");
    }

    /**
     * Returns the counter text, such as "3/10" for the third question of ten.
     */
    static String counter(ShowImage screen) {
        return ((TextView) screen.findViewById(R.id.textViewCounter)).getText().toString();
    }
}
