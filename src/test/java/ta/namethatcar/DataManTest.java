/*
 * Drives the settings screen DataMan. Each test first waits for its space check and the catalogue.
 * The tests download images through a confirmation dialog, stop a download, toggle auto-download,
 * move images between SD card and internal storage, and delete them. Most buttons refuse the first
 * press with "Please read the info first." until their info button has been pressed, and infoFirst
 * checks that order. The last test calls ImageMan directly with files that cannot be decoded,
 * checking that they are not moved and that deleting from empty internal storage returns.
 */
package ta.namethatcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen: space and counts, downloading, moving and deleting images. */
public class DataManTest extends AppTest {

    DataMan settings() throws Exception {
        DataMan settings = Robolectric.buildActivity(DataMan.class).setup().get();
        // The free-space preference is filled in by the screen's space check from the registered
        // StatFs numbers. Waiting for it means the check has run before any button is pressed.
        waitFor("the space check", () -> app.prefs.getFloat(Ut.freeExternalMegs, 0) > 10, 10000);
        waitForCatalogue();
        return settings;
    }

    /**
     * Reads the message of the most recent dialog, which is whichever refusal or info dialog the
     * last click opened.
     */
    static String message() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    static String text(DataMan settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /** Start, then Yes to "Start download?" */
    void download(DataMan settings) throws Exception {
        // Pressing Start opens a confirmation dialog, and the download begins only after its
        // positive button is pressed. The wait ensures the click has been handled before callers
        // check the download thread.
        settings.findViewById(R.id.dataManStartDownload).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Start download?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the answer", () -> !ask.isShowing(), 2000);
    }

    /**
     * The first press of a guarded button must show the refusal. Pressing the info button then
     * shows that info as the latest dialog and lets later presses go through.
     */
    void infoFirst(DataMan settings, int button, int info) {
        settings.findViewById(button).performClick();
        assertEquals("Please read the info first.", message());
        settings.findViewById(info).performClick();
    }

    @Test
    public void downloadsEveryMissingImageFromTheServerAfterTheInfo() throws Exception {
        DataMan settings = settings();
        // The 12 permanent images match the 12 files in assets checked later in this class.
        assertEquals("# permanent images 12", text(settings, R.id.dataManTextViewPermImages));
        infoFirst(settings, R.id.dataManStartDownload, R.id.dataManDownloadInfoButton);
        // The latest dialog is now the info dialog opened by infoFirst.
        assertTrue(message().startsWith("This will attempt to download 50 images"));
        // A single run may end before every missing image is fetched, so downloads repeat until
        // one ends with a toast. The toast is cleared before each run so that only a toast from
        // the current run can stop the loop.
        while (true) {
            ShadowToast.reset();
            download(settings);
            waitFor("the download", () -> ShadowToast.getLatestToast() != null || !settings.bid.isAlive(), 30000);
            if (ShadowToast.getLatestToast() != null) break;
        }
        assertEquals("There are no more images to download.  You have them all.", ShadowToast.getTextOfLatestToast());
        int all = app.getdb().imageMan.getTotalImagesOnServer();
        // Every image the server lists except the 12 shipped in assets should now be on the SD
        // card. For example, 50 on the server gives 38 external.
        assertEquals(all - 12, app.getdb().imageMan.getNumExternalImages());
        // The screen updates its counts on its own timer, so the test waits for the text instead
        // of reading it once.
        waitFor("the counts", () -> text(settings, R.id.dataManTextViewImagesExternal).equals("# images on SD Card " + (all - 12))
                && text(settings, R.id.dataManTotalImagesOnDevice).equals("# images on device " + all), 3000);
    }

    @Test
    public void stopEndsTheDownload() throws Exception {
        DataMan settings = settings();
        settings.findViewById(R.id.dataManDownloadInfoButton).performClick();
        download(settings);
        settings.findViewById(R.id.dataManStopDownload).performClick();
        waitFor("the download to stop", () -> {
            // The download counts as stopped only when every thread in bid.threads has ended.
            // Checking only bid would miss worker threads still writing files.
            for (ImageDownloadThread t : settings.bid.threads) if (t.isAlive()) return false;
            return true;
        }, 20000);
        // Fewer than 10 images on the SD card shows the download was cut short, not run to the
        // end.
        assertTrue(app.getdb().imageMan.getNumExternalImages() < 10);
    }

    @Test
    public void autoDownloadIsToggledAfterItsInfoAndADisabledDownloadIsRefused() throws Exception {
        DataMan settings = settings();
        CheckBox auto = (CheckBox) settings.findViewById(R.id.dataManCheckBoxEnableDownloadImages);
        // Auto-download starts checked by default, and the refused first press below must leave
        // both the box and the preference unchanged.
        assertTrue(auto.isChecked());
        infoFirst(settings, R.id.dataManCheckBoxEnableDownloadImages, R.id.dataManEnableDownloadImagesInfo);
        assertTrue(auto.isChecked());
        assertTrue(app.prefs.getBoolean("downloadImagesEnabled", true));
        auto.performClick();
        assertFalse(auto.isChecked());
        assertFalse(app.prefs.getBoolean("downloadImagesEnabled", true));

        settings.findViewById(R.id.dataManDownloadInfoButton).performClick();
        download(settings);
        // With auto-download off, the confirmed download thread ends without writing anything, so
        // the SD card count stays 0.
        waitFor("the refused download", () -> !settings.bid.isAlive(), 5000);
        assertEquals(0, app.getdb().imageMan.getNumExternalImages());
    }

    @Test
    public void imagesMoveBetweenSdCardAndInternalAndSomeAreDeleted() throws Exception {
        DataMan settings = settings();
        settings.findViewById(R.id.dataManDownloadInfoButton).performClick();
        download(settings);
        waitFor("the download", () -> !settings.bid.isAlive(), 30000);
        ImageMan images = app.getdb().imageMan;
        int downloaded = images.getNumExternalImages();
        assertTrue(downloaded > 5);

        infoFirst(settings, R.id.buttonDataManMoveFromExternalToInternal, R.id.dataManMoveFromExternalToInternalInfoButton);
        settings.findViewById(R.id.buttonDataManMoveFromExternalToInternal).performClick();
        // Both conditions are needed: the moving flag alone can be false before the move thread
        // has started, and a positive internal count alone can appear while the move is still
        // running.
        waitFor("the move to internal", () -> !DataMan.moving.get() && images.getNumInternalImages() > 0, 20000);
        // A move keeps the total. Each image is counted either internally or on the SD card, never
        // both and never neither.
        assertEquals(downloaded, images.getNumInternalImages() + images.getNumExternalImages());
        // Decoding the first internal file checks that the moved bytes are a readable image, not
        // only a file name in the set.
        assertTrue(images.getImageAsBitmap(images.filesInternal.iterator().next()) != null);

        infoFirst(settings, R.id.buttonDataManMoveFromInternalToExternal, R.id.dataManMoveFromInternalToExternalInfoButton);
        int internal = images.getNumInternalImages();
        settings.findViewById(R.id.buttonDataManMoveFromInternalToExternal).performClick();
        waitFor("the move to the SD card", () -> !DataMan.moving.get() && images.getNumInternalImages() < internal, 20000);
        assertEquals(downloaded, images.getNumInternalImages() + images.getNumExternalImages());

        int external = images.getNumExternalImages();
        infoFirst(settings, R.id.dataManDeleteExternalFiles, R.id.dataManDeleteSDCardInfoButton);
        settings.findViewById(R.id.dataManDeleteExternalFiles).performClick();
        waitFor("the deletion on the SD card", () -> images.getNumExternalImages() < external, 5000);
        int internalLeft = images.getNumInternalImages();
        infoFirst(settings, R.id.dataManDeleteInternalFiles, R.id.dataManDeleteInternalInfoButton);
        // Deleting SD card images before this check may have left none internally. The refusal is
        // still checked, but the delete is pressed only when there is something to remove.
        if (internalLeft > 0) {
            settings.findViewById(R.id.dataManDeleteInternalFiles).performClick();
            waitFor("the internal deletion", () -> images.getNumInternalImages() < internalLeft, 5000);
        }
        // Image files in assets are never removed by either delete button, and asking ImageMan to
        // delete one directly leaves the device's assets count at 12.
        assertEquals(12, images.filesInAssets.size());
        images.delete(images.filesInAssets.iterator().next(), false);
        assertEquals(12, images.getTotalImagesOnDevice() - images.getNumExternalImages() - images.getNumInternalImages());
    }

    static long settingsTimers() {
        // Counts live threads whose stack holds a frame from DataMan's UpdateSettingsTimer.
        // Comparing the count before and after destroy shows whether this screen's timer ended,
        // regardless of other threads.
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().endsWith("DataMan$UpdateSettingsTimer"))).count();
    }

    @Test
    public void oneMoveRunsAtATimeAndTheScreensTimerStopsWithIt() throws Exception {
        // A stale moving flag in the preferences must not block moves. Only the first click of the
        // two below may start one; the second is refused while it runs.
        app.prefs.edit().putBoolean("movingFiles", true).commit(); // left by a process that was killed while moving
        ActivityController<DataMan> controller = Robolectric.buildActivity(DataMan.class).setup();
        DataMan settings = controller.get();
        settings.findViewById(R.id.dataManMoveFromExternalToInternalInfoButton).performClick();
        ShadowToast.reset();
        settings.findViewById(R.id.buttonDataManMoveFromExternalToInternal).performClick();
        // No toast after the first click means the move started despite the stale preference.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.buttonDataManMoveFromExternalToInternal).performClick();
        assertEquals("already busy moving files", ShadowToast.getTextOfLatestToast());
        waitFor("the move", () -> !DataMan.moving.get(), 20000);

        long timers = settingsTimers();
        controller.pause().stop().destroy();
        // Destroying the screen must end exactly one timer thread, its own.
        waitFor("the screen's timer to stop", () -> settingsTimers() == timers - 1, 3000);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // images are really decoded
    public void unreadableImagesStayWhereTheyAreAndDeletingFromEmptyStorageEnds() throws Exception {
        waitForCatalogue();
        ImageMan images = app.getdb().imageMan;
        // With no internal images, the delete must return. It runs on a daemon thread with a 10 s
        // join so a hang fails the assertion instead of blocking the test run.
        Thread deleting = new Thread(images::deleteInternalImages2);
        deleting.setDaemon(true);
        deleting.start();
        deleting.join(10000);
        assertFalse("no internal image to delete", deleting.isAlive());

        // Text bytes saved under an image name cannot be decoded in native graphics mode. Each
        // file is also added to ImageMan's set, as a real download would do.
        try (OutputStream out = app.openFileOutput("Ford_Focus__7.png", 0)) {
            out.write("not an image".getBytes());
        }
        images.filesInternal.add("Ford_Focus__7.png");
        File sd = new File(Environment.getExternalStorageDirectory() + Ut.sdCardPath);
        sd.mkdirs();
        Files.write(new File(sd, "Ford_Focus__8.png").toPath(), "not an image".getBytes());
        images.filesExternal.add("Ford_Focus__8.png");
        for (int i = 0; i < 60; i++) { // each move takes a random few
            images.moveToSdCard();
            images.moveFromSdCard();
        }
        // After 60 rounds of moves both ways, each unreadable file is still listed in, and stored
        // in, the place it started.
        assertTrue(images.filesInternal.contains("Ford_Focus__7.png") && app.getFileStreamPath("Ford_Focus__7.png").exists());
        assertTrue(images.filesExternal.contains("Ford_Focus__8.png") && new File(sd, "Ford_Focus__8.png").exists());
    }
}
