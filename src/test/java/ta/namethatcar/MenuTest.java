/*
 * Exercises Menu's popups and nags: the main menu's buttons and the intents they start, the share
 * and contact popups and the preferences they keep, the background timer thread that ends with the
 * screen, a refused unlock code, the rate-the-app popup with its three answers and its schedule by
 * games played, and rating an image from a game through RateImage, including its refusals and the
 * report it sends.
 */
package ta.namethatcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The menu popup, share and contact, the rate-the-app nag, rating an image. */
public class MenuTest extends AppTest {

    /**
     * Builds Menu fully. The looper is idled so any popup Menu decides to show is visible once
     * this returns.
     */
    Menu menu() throws Exception {
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the popups that Menu posts
        return menu;
    }

    /**
     * Returns the intent the click started, taking it off the app's queue so the next click reads
     * its own intent. Returns null if nothing was started.
     */
    Intent click(View popup, int id) {
        popup.findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void theMenuPopupsButtons() throws Exception {
        Menu menu = menu();
        menu.findViewById(R.id.showMenuButton).performClick();
        waitFor("the menu popup", () -> menu.mainMenu != null && menu.mainMenu.isShowing(), 2000);
        View popup = menu.mainMenu.getContentView();
        Intent about = click(popup, R.id.menuButtonAbout);
        assertEquals(WebViewActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("http://namethat.example:8080/data/about3.html", about.getStringExtra("url"));
        assertEquals(DataMan.class.getName(), click(popup, R.id.menuButtonSettings).getComponent().getClassName());
        assertEquals("market://details?id=ta.namethatcar.full", click(popup, R.id.menuButtonBuyFull).getDataString());
        assertEquals("market://search?q=pub:ta", click(popup, R.id.menuButtonMoreApps).getDataString());

        // Each share line has the form label::url. The text message below shows it as "label :
        // url" under "download from:".
        app.prefs.edit().putString("shareUrls", "Google Play::https://play.google.com/store/apps/details?id=ta.namethatcar\n").commit();
        popup.findViewById(R.id.menuButtonShareApp).performClick();
        waitFor("the share popup", () -> menu.sharePopup != null && menu.sharePopup.isShowing(), 2000);
        View share = menu.sharePopup.getContentView();
        ((EditText) share.findViewById(R.id.editTextShare)).setText("Try this");
        // Typing into the share box saves it to the preferences at once.
        assertEquals("Try this", app.prefs.getString("shareText", ""));
        // The started intent wraps the send intent in EXTRA_INTENT, so the test unwraps it to read
        // the type and text.
        Intent mail = click(share, R.id.buttonSendEmail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", mail.getType());
        String html = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(html.startsWith("Try this") && html.contains("Google Play"));
        Intent text = click(share, R.id.buttonSendText).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try this\n\ndownload from:\nGoogle Play : https://play.google.com/store/apps/details?id=ta.namethatcar\n",
                text.getStringExtra(Intent.EXTRA_TEXT));
        share.findViewById(R.id.buttonSendClear).performClick();
        assertEquals("", ((EditText) share.findViewById(R.id.editTextShare)).getText().toString());

        app.prefs.edit().putString("contactText", "Hello").commit();
        popup.findViewById(R.id.menuButtonContact).performClick();
        waitFor("the contact popup", () -> menu.contactPopup != null && menu.contactPopup.isShowing(), 2000);
        View contact = menu.contactPopup.getContentView();
        // The contact box is filled from the saved contactText when the popup opens.
        assertEquals("Hello", ((EditText) contact.findViewById(R.id.editTextEmailDev)).getText().toString());
        Intent email = click(contact, R.id.buttonContactEmail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("developer@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello", email.getStringExtra(Intent.EXTRA_TEXT));
        contact.findViewById(R.id.buttonContactClear).performClick();
        // Clear empties the saved preference as well as the box.
        assertEquals("", app.prefs.getString("contactText", "x"));
    }

    @Test
    public void menusTimerTicksAndStopsWithIt() throws Exception {
        ActivityController<Menu> controller = Robolectric.buildActivity(Menu.class).setup();
        Menu menu = controller.get();
        long end = System.currentTimeMillis() + 5000;
        // This polls without idling the looper, so the timer's "UIThread" message stays queued
        // where hasMessages can see it. waitFor would run and remove it.
        while (!menu.handler.hasMessages(0, "UIThread")) {
            assertTrue("the timer's tick", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        controller.pause().stop().destroy();
        // The timer thread has to end within 3 s of the screen being destroyed.
        menu.timerThread.join(3000);
        assertFalse(menu.timerThread.isAlive());
    }

    @Test
    public void anUnlockCodeIsRefusedAndTheAppStaysFree() throws Exception {
        Menu menu = menu();
        menu.findViewById(R.id.showMenuButton).performClick();
        waitFor("the menu popup", () -> menu.mainMenu != null && menu.mainMenu.isShowing(), 2000);
        menu.mainMenu.getContentView().findViewById(R.id.menuButtonBuyFull).performLongClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("Enter the code"));
        ((EditText) shadowOf(ask).getView()).setText("123456789");
        assertEquals("123456789", app.prefs.getString("unlockCode", ""));
        waitFor("the code checked", () -> app.prefs.getLong("timeOfLastCheckCode", 0) > 0, 20000);
        // The extra second lets any late preference write land before the test checks that neither
        // gift nor paid mode was turned on.
        Thread.sleep(1000);
        assertFalse(app.prefs.getBoolean(Ut.isGiftVersion, false));
        assertFalse(app.prefs.getBoolean(Ut.isPaidVersion, false));
    }

    @Test
    public void theRateNagAndItsThreeAnswers() throws Exception {
        // Six games played is one of the counts in the nag schedule, so Menu shows the rate popup
        // as it is built.
        app.prefs.edit().putInt("gamesPlayed", 6).commit();
        Menu menu = menu();
        assertTrue(menu.rateMenu.isShowing());
        assertEquals("market://details?id=ta.namethatcar", click(menu.rateMenu.getContentView(), R.id.buttonRateNow).getDataString());
        // Rate Now moves the last nag time more than two days into the future, so bugForRating
        // stays false.
        assertTrue(app.prefs.getLong("lastTimeBugged", 0) > System.currentTimeMillis() + 2 * 86400000L);
        assertFalse(Ut.bugForRating(app.prefs));

        menu.showRateMenuPopup();
        menu.rateMenu.getContentView().findViewById(R.id.buttonRateLater).performClick();
        // Rate Later sets the last nag time to now, and Never sets leaveAlone2.
        assertTrue(Math.abs(app.prefs.getLong("lastTimeBugged", 0) - System.currentTimeMillis()) < 5000);
        menu.showRateMenuPopup();
        menu.rateMenu.getContentView().findViewById(R.id.buttonRateNever).performClick();
        assertTrue(app.prefs.getBoolean("leaveAlone2", false));
    }

    @Test
    public void theNagsSchedule() {
        SharedPreferences p = app.prefs;
        // Counts of games that must nag, and counts that must stay quiet, when nothing else blocks
        // the nag.
        int[] nag = {6, 9, 24, 25, 30, 45, 56, 70, 80, 140, 160, 315};
        int[] quiet = {0, 3, 5, 7, 26, 50, 51, 141, 161, 316};
        for (int g : nag) {
            p.edit().putInt("gamesPlayed", g).commit();
            assertTrue("nags after " + g, Ut.bugForRating(p));
        }
        for (int g : quiet) {
            p.edit().putInt("gamesPlayed", g).commit();
            assertFalse("quiet after " + g, Ut.bugForRating(p));
        }
        // A nag one hour ago keeps it quiet even at a nagging count. leaveAlone2 keeps it quiet
        // even with no earlier nag.
        p.edit().putInt("gamesPlayed", 6).putLong("lastTimeBugged", System.currentTimeMillis() - 3600000L).commit();
        assertFalse("two hours apart", Ut.bugForRating(p));
        p.edit().putLong("lastTimeBugged", 0).putBoolean("leaveAlone2", true).commit();
        assertFalse("never", Ut.bugForRating(p));
    }

    @Test
    public void ratingAnImageReportsItOrSaysWhatIsMissing() throws Exception {
        ShowImage screen = startGame();
        // Before an answer, a long press on the image is not handled and returns false.
        assertFalse(screen.findViewById(R.id.image).performLongClick());
        option(screen, true).performClick();
        String file = app.getdb().getGameManager().getCurrQuestion().imageFileName;
        screen.findViewById(R.id.image).performLongClick();
        Intent rate = shadowOf(app).getNextStartedActivity();
        // After answering, a long press opens RateImage for the current question's image file.
        assertEquals(file, rate.getStringExtra("passedFileName"));

        RateImage page = Robolectric.buildActivity(RateImage.class, rate).setup().get();
        page.findViewById(R.id.buttonRateImageSubmit).performClick();
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("You didn't vote."));
        CheckBox accurate = (CheckBox) page.findViewById(R.id.checkBoxRateAccurate);
        CheckBox inaccurate = (CheckBox) page.findViewById(R.id.checkBoxRateInaccurate);
        accurate.setChecked(true);
        inaccurate.setChecked(true);
        // Checking inaccurate unchecks accurate, so only one of the two can be on.
        assertFalse(accurate.isChecked());
        ((EditText) page.findViewById(R.id.editTextRateImage)).setText("blur");
        page.findViewById(R.id.buttonRateImageSubmit).performClick();
        // "blur" is not accepted as an explanation, and the page stays open.
        assertEquals("Please explain why this image is inaccurate.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertFalse(page.isFinishing());

        inaccurate.setChecked(false);
        ((RatingBar) page.findViewById(R.id.ratingBarRateImage)).setRating(4);
        page.findViewById(R.id.buttonRateImageSubmit).performClick();
        assertTrue(page.isFinishing());
        // The report reaches the server some time after the page finishes, so the test waits for
        // SyncTest.reports() to hold the file and its rating of 4.
        waitFor("the report", () -> SyncTest.reports().contains("rate " + file + " rating=4 "), 5000);

        RateImage cancelled = Robolectric.buildActivity(RateImage.class, rate).setup().get();
        cancelled.findViewById(R.id.buttonRateImageCancel).performClick();
        // Cancel finishes the page without submitting.
        assertTrue(cancelled.isFinishing());
    }
}
