package ta.namethatcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The start. Also the runner of the README's start command. */
public class StartTest extends AppTest {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startOpensMenuAndLoadsTheCatalogue() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("ta.namethatcar");
        Menu menu = Robolectric.buildActivity(Menu.class, launch).setup().get();
        assertEquals(Menu.class.getName(), launch.getComponent().getClassName());
        assertEquals("Start", ((Button) menu.findViewById(R.id.startButton)).getText().toString());
        assertEquals("Scores", ((Button) menu.findViewById(R.id.showScoresButton)).getText().toString());
        assertEquals("Menu", ((Button) menu.findViewById(R.id.showMenuButton)).getText().toString());
        waitFor("the catalogue", () -> app.getdb().uniqueItems.getCopyOf().size() == 10, 20000);
        for (int id : new int[] {R.id.startButton, R.id.showScoresButton, R.id.showMenuButton, R.id.newsHolderLL}) {
            assertTrue("room on screen for " + app.getResources().getResourceEntryName(id), menu.findViewById(id).getHeight() > 0);
        }
        assertEquals(12, app.getdb().imageMan.filesInAssets.size());
        assertEquals(30, app.getdb().imageMan.getTotalImagesOnServer());
    }
}
