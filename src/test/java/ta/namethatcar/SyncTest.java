package ta.namethatcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import namethat.server.NameThatServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Background sync, the news panel, usage reports: the jobs that talk to the stand-in server. */
public class SyncTest extends AppTest {

    @Test
    public void configShareLinksTrialAndDeveloperMessagesArrive() throws Exception {
        ActivityController<Menu> menu = Robolectric.buildActivity(Menu.class).setup();
        waitFor("config3", () -> app.prefs.getInt("sizeToFlush", 0) == 5, 10000);
        assertEquals("http://namethat.example:8080/images/", app.prefs.getString("imagePath1", ""));
        assertEquals("05,15", app.prefs.getString(Ut.reportingVerbosities, ""));
        assertEquals(3000, app.prefs.getInt("newsRefreshRate", 0));
        waitFor("share.txt", () -> app.prefs.getString("shareUrls", "").contains("Google Play::https://play.google.com/"), 10000);
        waitFor("the trial ratio", () -> app.prefs.getFloat("trial_time_ratio", 0) == 0.5f, 10000);
        waitFor("the free categories of the catalogue", () -> app.getdb().userData.getCopyOfUserVisibleCats().equals(Arrays.asList("none")), 10000);
        Thread.sleep(500);
        menu.pause().resume();
        waitFor("the developer's message", () -> ShadowDialog.getLatestDialog() != null
                && "Message From Developer".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()), 5000);
        assertEquals("Welcome to Name That Car! New cars are added every week.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void theServersCatalogueUpdateAddsItsNewCar() throws Exception {
        Robolectric.buildActivity(Menu.class).setup();
        waitFor("the catalogue update", () -> {
            for (UniqueItem item : app.getdb().uniqueItems.getCopyOf()) if (item.userVisibleName.equals("Mazda MX-5")) return true;
            return false;
        }, 60000);
        assertEquals(4001, app.prefs.getInt("catsHash", 0));
        assertEquals(11, app.getdb().uniqueItems.getCopyOf().size());
        assertTrue(app.getdb().imageMan.getCopyOfAllFiles().contains("Mazda_MX-5__1.png"));

        UniqueItem plain = new UniqueItem("Ford Ka", null, new TreeSet<String>(Arrays.asList("none")));
        UniqueItem ford = new UniqueItem("Ford Ka", null, new TreeSet<String>(Arrays.asList("none", "ford")));
        assertFalse("items with other categories differ", plain.equals(ford));
    }

    @Test
    public void aFileWhoseDownloadFailsIsFetchedAgainDespiteItsHash() throws Exception {
        server.stop(0);
        Set<String> asked = ConcurrentHashMap.newKeySet();
        server = HttpServer.create(new InetSocketAddress(8080), 0); // the hashes answer, the files they stand for don't
        server.createContext("/", ex -> {
            String name = ex.getRequestURI().getPath().replace("/data/", "");
            asked.add(name);
            byte[] hash = name.endsWith("_hash") ? Files.readAllBytes(NameThatServer.HOME.resolve("files/data").resolve(name)) : null;
            ex.sendResponseHeaders(hash == null ? 404 : 200, hash == null ? -1 : hash.length);
            if (hash != null) ex.getResponseBody().write(hash);
            ex.close();
        });
        server.start();
        app.prefs.edit().putInt(Ut.updateCatsAndUrlsAndImagesIntervalSuccess, 10000).commit(); // as the config would set it
        String[][] fileAndHash = {{"config3.txt", "configHash"}, {"news.txt", "newsHash"}, {"share.txt", "shareHash"},
                {"cats_and_urls_and_images.txt", "catsHash"}};
        for (String[] f : fileAndHash) {
            waitFor(f[0] + " failed and its hash dropped", () -> asked.contains(f[0]) && !app.prefs.contains(f[1]), 45000);
        }
        assertFalse(app.getdb().imageMan.getCopyOfAllFiles().contains("fail33"));
    }

    @Test
    public void aServerThatDoesNotAnswerIsMarkedAndTheNextPathTried() throws Exception {
        app.prefs.edit().putString("dataPath1", "http://namethat.example:8081/data/")
                .putString("dataPath2", "http://namethat.example:8081/data/").commit();
        waitFor("the second path tried", () -> app.prefs.getLong(Ut.timeLastDataServer2Fail, 0) > 0, 15000);
        assertTrue(app.prefs.getLong(Ut.timeLastDataServer1Fail, 0) > 0);
        assertFalse(app.prefs.contains("imagePath1"));
        assertFalse(app.prefs.contains("sizeToFlush"));

        app.prefs.edit().remove("dataPath2").commit(); // the next path answers again
        String share = Ut.getRemoteText2("share.txt", 3000, app);
        assertTrue(share.startsWith("Google Play::"));
        assertTrue(app.prefs.getLong(Ut.timeLastDataServer2Success, 0) > 0);
    }

    @Test
    public void reportsArePostedOnceSizeToFlushAreHeld() throws Exception {
        String tag = "report-" + System.nanoTime();
        app.report(tag + "-a", 3);
        app.report(tag + "-b", 3);
        Thread.sleep(500);
        assertFalse(reports().contains(tag));
        app.report(tag + "-c", 3);
        waitFor("the posted reports", () -> reports().contains(tag + "-c"), 5000);
        assertTrue(reports().contains(tag + "-a\n" + tag + "-b\n" + tag + "-c\n"));
    }

    static String reports() throws Exception {
        return Files.exists(NameThatServer.REPORTS) ? new String(Files.readAllBytes(NameThatServer.REPORTS), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void theNewsPanelShowsCyclesAndOpensTheServersNews() throws Exception {
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        TextView text = (TextView) menu.findViewById(R.id.textViewNews);
        ImageView image = (ImageView) menu.findViewById(R.id.imageViewNews);
        String withImage = "A new car joins the quiz: the Mazda MX-5.";
        String withoutImage = "Tap here to read about cars.";
        waitFor("the server's news with its image", () -> text.getText().toString().equals(withImage)
                && image.getVisibility() == View.VISIBLE && image.getDrawable() != null, 60000);
        assertTrue(Arrays.asList(app.fileList()).contains("news_car.png"));

        menu.findViewById(R.id.newsClickableLL).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://namethat.example:8080/data/about3.html", open.getDataString());

        waitFor("the next news", () -> text.getText().toString().equals(withoutImage), 30000);
        menu.findViewById(R.id.backTextView).performClick();
        assertEquals(withImage, text.getText().toString());
    }

    @Test
    public void newsWhoseImagesAreStillMissingLeaveTheRestToShow() throws Exception {
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        app.prefs.edit().putLong("lastTimeDownloadNewsImages", System.currentTimeMillis())
                .putString("news", "a.png::none::none::One::1\nb.png::none::none::Two::1\nc.png::none::none::Three::1\nnone::none::none::Plain::100\n").commit();
        menu.newsView.popItems();
        menu.newsView.pickNext();
        assertEquals("Plain", menu.newsView.previousList.getLast().text);
        // a short test: let its own first sync ask this test's server, not the next one's
        waitFor("the first sync", () -> app.prefs.getLong("timeOfConfigUpdateAttempt", 0) > 0, 10000);
    }
}
