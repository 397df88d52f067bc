package ta.namethatcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Scores: two games ranked through Scoreloop, the ranks on Menu, the leaderboard. */
public class ScoresTest extends AppTest {

    Menu play(int rightAnswers) throws Exception {
        ShowImage screen = startGame();
        for (int q = 1; q <= 10; q++) {
            option(screen, q <= rightAnswers).performClick();
            screen.findViewById(R.id.image).performClick();
        }
        Menu menu = Robolectric.buildActivity(Menu.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor("the ranks", () -> app.prefs.getInt("lastGameTodaysRank", -1) != -1 && app.prefs.getInt("bestRankForToday", -1) != -1, 5000);
        return menu;
    }

    static String line(Menu menu, int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    @Test
    public void twoGamesAreRankedAndListed() throws Exception {
        play(10);
        float best = app.prefs.getFloat("lastGameScore", -1);
        assertEquals(1, app.prefs.getInt("lastGameRank", -1));
        app.prefs.edit().remove("lastGameTodaysRank").remove("bestRankForToday").commit();

        Menu menu = play(5);
        float second = app.prefs.getFloat("lastGameScore", -1);
        assertTrue(second < best);
        assertEquals(2, app.prefs.getInt("lastGameRank", -1));
        assertEquals(2, app.prefs.getInt("lastGameTodaysRank", -1));
        assertEquals(1, app.prefs.getInt("bestRankForAllTime", -1));
        assertEquals(1, app.prefs.getInt("bestRankForToday", -1));
        assertEquals("All time rank of last game : 2", line(menu, R.id.textViewScore3));
        assertEquals("All time rank of best game : 1", line(menu, R.id.textViewScore4));
        assertEquals("Best rank for today : 1", line(menu, R.id.textViewScore5));

        menu.findViewById(R.id.showScoresButton).performClick();
        Intent board = shadowOf(app).getNextStartedActivity();
        assertEquals(LeaderboardsScreenActivity.class.getName(), board.getComponent().getClassName());
        ListView list = (ListView) shadowOf(Robolectric.buildActivity(LeaderboardsScreenActivity.class, board).setup().get())
                .getContentView();
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("1.  "));
        assertTrue(list.getAdapter().getItem(1).toString().startsWith("2.  "));
    }
}
