/*
 * Plays games through ShowImage: a full scored game of ten, ending early with Back, opening the
 * car's wiki page, how questions are built, fetching images during play, the score formula, games
 * with few or no matching images, resuming a saved game after the app's data is dropped, and how
 * often the first-question tip appears. Most tests reach the game through AppTest.startGame and
 * read state back from the app's preferences and its GameMan.
 */
package ta.namethatcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Playing a game, ending it early, reading about a car, images fetched while playing. */
public class GameTest extends AppTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWholeGameIsPlayedAndScored() throws Exception {
        ShowImage screen = startGame();
        assertEquals("1/10", counter(screen));
        // Native graphics mode lays out real views, so a height of 0 would mean the layout left no
        // room for the image or one of the options.
        for (int id : new int[] {R.id.image, R.id.textViewOption1, R.id.textViewOption2, R.id.textViewOption3, R.id.textViewOption4}) {
            assertTrue("room on screen for " + app.getResources().getResourceEntryName(id), screen.findViewById(id).getHeight() > 0);
        }
        for (int q = 1; q <= 10; q++) {
            assertEquals(q + "/10", counter(screen));
            assertNotNull(((android.widget.ImageView) screen.findViewById(R.id.image)).getDrawable());
            // Odd questions get the right answer and even ones a wrong answer, so 5 of 10 are
            // right, which gives the 50 % checked after the loop.
            TextView picked = option(screen, q % 2 == 1);
            picked.performClick();
            assertEquals(q % 2 == 1 ? Color.GREEN : Color.RED, picked.getCurrentTextColor());
            // The correct option turns green even when a wrong one was picked.
            assertEquals(Color.GREEN, option(screen, true).getCurrentTextColor());
            // Tapping the image after answering moves to the next question. After the tenth, it
            // ends the game.
            screen.findViewById(R.id.image).performClick();
        }
        assertTrue(screen.isFinishing());
        assertEquals(50f, app.prefs.getFloat("lastGamePercCorr", -1), 0.01);
        float score = app.prefs.getFloat("lastGameScore", -1);
        assertTrue(score > 0);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(Menu.class.getName(), back.getComponent().getClassName());
        Menu menu = Robolectric.buildActivity(Menu.class, back).setup().get();
        // The rank is written some time after Menu opens, so it is waited for before the score
        // lines are read.
        waitFor("the rank of the game", () -> app.prefs.getInt("lastGameRank", -1) != -1, 5000);
        assertEquals("Correct last game : 50 %", ((TextView) menu.findViewById(R.id.textViewScore2)).getText().toString());
        assertTrue(((TextView) menu.findViewById(R.id.textViewScore1)).getText().toString().startsWith("Score of last game : "));
    }

    @Test
    public void backAsksBeforeEndingTheGame() throws Exception {
        ShowImage screen = startGame();
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Really end the game?", shadowOf(ask).getMessage().toString());
        // The negative button must close the dialog and leave the game running.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the answer", () -> !ask.isShowing(), 2000);
        assertFalse(screen.isFinishing());

        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the game to end", screen::isFinishing, 2000);
        assertEquals(Menu.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLinkOpensTheCarsWikiPageAfterAnswering() throws Exception {
        ShowImage screen = startGame();
        // The link stays hidden until an answer is given. A wrong answer is enough to reveal it.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.link).getVisibility());
        option(screen, false).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.link).getVisibility());
        screen.findViewById(R.id.link).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        String url = app.getdb().getGameManager().getCurrQuestion().wikiUrl;
        assertTrue(url.startsWith("http://en.wikipedia.org/wiki/"));
        // The started intent carries the current question's wiki URL as its url extra, and
        // WebViewActivity loads exactly that.
        assertEquals(url, web.getStringExtra("url"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals(url, shadowOf((android.webkit.WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void questionsOfferFourDifferentNamesWithTheRightOne() throws Exception {
        startGame();
        GameMan gm = app.getdb().getGameManager();
        for (int i = 0; i < 40; i++) {
            // Forty questions built at difficulty 0 must each have four distinct names, one of
            // them being the name taken from the image file.
            Question q = gm.makeQuestion(0);
            assertEquals(4, new HashSet<String>(q.options).size());
            assertTrue(q.options.contains(q.correct));
            assertEquals(q.correct, Ut.getName(q.imageFileName));
        }
    }

    @Test
    public void imagesAreFetchedWhileFewAreLeft() throws Exception {
        startGame();
        waitFor("images from the image server", () -> app.getdb().imageMan.getNumExternalImages() > 0, 30000);
        String fetched = app.getdb().imageMan.filesExternal.iterator().next();
        assertFalse(app.getdb().imageMan.filesInAssets.contains(fetched));
        // More than 12 images on the device means the game's image count includes images fetched
        // from the server as well as those in assets.
        assertTrue(app.getdb().getGameManager().getNumImagesOnDevice() > 12);
    }

    @Test
    public void scoreFollowsCorrectAnswersAndTime() {
        // MyScore is built with the values that the expected score below uses: 80 and 80 weigh
        // percent correct and answers correct, .5 is the exponent on the category ratio and .33
        // the exponent on the average time.
        MyScore s = new MyScore(80, 80, .5f, .33f);
        s.numItemsForCats = 10;
        s.numItemsForAllCats = 10;
        s.difficulty = 50;
        s.addTime(2000);
        s.addCorrect(true);
        s.addTime(4000);
        // 50 % correct, one right, average 3 s
        assertEquals((80 * 50 + 80 * 1) * 1.5 * Math.pow(10 / 10.0001, .5) / Math.pow(3, .33), s.getScore(), 0.001);
        assertEquals("50", s.percentCorrectString());

        MyScore slow = new MyScore(80, 80, .5f, .33f);
        for (int i = 0; i < 9; i++) slow.addTime(2000);
        // Ten times are added. Dropping the slowest leaves 9 × 2000 ms / 9, which is shown as "2".
        slow.addTime(3600000);
        // the slowest tenth of the answers does not count, in the sum nor in the count
        assertEquals("2", slow.getAvgTimeString());
    }

    @Test
    public void fewMatchingCarsStillMakeAQuestionAndNoShowableImageEndsTheGame() throws Exception {
        waitForCatalogue();
        app.prefs.edit().putInt("difficulty", 0).commit(); // no other car is mixed in
        // Removing "none" and adding "ford" limits the game to Ford images. Difficulty 0 still
        // yields four options including both Ford models.
        app.getdb().userData.removeIncluded("none");
        app.getdb().userData.addIncluded("ford");
        Question q = new GameMan(app).makeQuestion(0);
        assertEquals(4, q.options.size());
        assertTrue(q.options.contains("Ford Focus") && q.options.contains("Ford Mustang"));

        app.getdb().userData.removeIncluded("ford");
        app.getdb().userData.addIncluded("no such category"); // no image on the device is of a matching car
        GameMan none = new GameMan(app);
        // The one-element array carries the thrown exception out of the lambda. The daemon thread
        // with a 20 s join lets a question loop that never ends fail the assertion instead of
        // hanging.
        Throwable[] thrown = new Throwable[1];
        Thread making = new Thread(() -> {
            try { none.makeQuestion(0); } catch (Throwable e) { thrown[0] = e; }
        });
        making.setDaemon(true);
        making.start();
        making.join(20000);
        assertTrue(thrown[0] instanceof IllegalStateException);

        // Installing the GameMan that cannot make a question makes ShowImage finish right away
        // with a toast and return to Menu.
        app.getdb().setGameManager(none);
        ShowImage screen = Robolectric.buildActivity(ShowImage.class).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals("No image can be shown for this game", ShadowToast.getTextOfLatestToast());
        assertEquals(Menu.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aGameGoesOnAfterTheAppRestarts() throws Exception {
        ShowImage screen = startGame();
        option(screen, true).performClick();
        screen.findViewById(R.id.image).performClick();
        option(screen, true).performClick();
        // The game is saved to a file some time after each answer, so the test waits until the
        // saved copy shows both answers.
        waitFor("the saved game", () -> {
            GameMan saved = (GameMan) Ut.readSerialized("gameMan", app);
            return saved != null && saved.correctQuestions == 2 && saved.answeredQuestions == 2;
        }, 5000);

        // With db null, getdb builds it again from the saved files, so the reopened screen shows
        // the restored game.
        app.db = null; // the process restarts: the next use reads the saved files
        ShowImage reopened = Robolectric.buildActivity(ShowImage.class).setup().get();
        assertEquals("2/10", counter(reopened));
        // The restored question is shown as answered, with the correct option green, so tapping
        // the image moves on.
        assertEquals(Color.GREEN, option(reopened, true).getCurrentTextColor());
        reopened.findViewById(R.id.image).performClick();
        assertEquals("3/10", counter(reopened));
        assertEquals(2, app.getdb().getGameManager().correctQuestions);
    }

    @Test
    public void theTipOnTheFirstQuestionShowsInTwoGamesOnly() throws Exception {
        for (int game = 0; game < 3; game++) {
            // Resetting the time of the last prompt each game ensures that the two-game limit, not
            // the time gap, decides when the tip stops.
            app.prefs.edit().putLong("lastTimeShowGameStartPrompt", 0).commit(); // a minute or more later
            startGame();
        }
        int tips = 0;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (shadowOf((AlertDialog) d).getMessage().toString().startsWith("After you answer, tap the image")) tips++;
        }
        assertEquals(2, tips);
    }
}
