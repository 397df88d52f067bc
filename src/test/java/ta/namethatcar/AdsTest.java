/*
 * Checks that Menu puts an ad view into its ad holder, that changing the network percentages makes
 * the next roll show a different network's view, and that the same ad view instance moves into a
 * WebViewActivity's holder once Menu has refreshed its ad manager.
 */
package ta.namethatcar;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdView;
import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Ads: the stand-in ad views in each screen's ad holder, rolled on the ad manager's timer. */
public class AdsTest extends AppTest {

    /**
     * Takes the holder's last child to be the ad manager's own layout and returns that layout's
     * first child. Returns null when either layout is empty, so callers can wait on an instanceof
     * check or test for null.
     */
    static View shownAd(LinearLayout holder) {
        if (holder.getChildCount() == 0) return null;
        LinearLayout adMansHolder = (LinearLayout) holder.getChildAt(holder.getChildCount() - 1);
        return adMansHolder.getChildCount() == 0 ? null : adMansHolder.getChildAt(0);
    }

    @Test
    public void eachScreenShowsTheAdViewAndTheNetworksRoll() throws Exception {
        // The rollover preference is written before Menu is built, so the ad manager starts with
        // it and rolls within the waits below.
        app.prefs.edit().putInt("network_rolloverTime", 1000).commit();
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        LinearLayout menuHolder = (LinearLayout) menu.findViewById(R.id.adHolder);
        waitFor("an ad view on Menu", () -> shownAd(menuHolder) instanceof MoPubView, 10000);

        // With AdMob given the whole share and the other two networks zero, the next roll can only
        // pick the AdView network.
        app.prefs.edit().putFloat("admob_perc", 1f).putFloat("mobclix_perc", 0f).putFloat("mopub_perc", 0f).commit();
        waitFor("the next network", () -> shownAd(menuHolder) instanceof AdView, 10000);
        View ad = shownAd(menuHolder);

        // obtainMessage() leaves what at 0, so hasMessages(0, "refreshAdman") turns false only
        // once the looper has taken this message off the queue.
        Message refresh = menu.handler.obtainMessage();
        refresh.obj = "refreshAdman"; // Menu refreshes the ad manager when asked
        menu.handler.sendMessage(refresh);
        waitFor("the refresh", () -> !menu.handler.hasMessages(0, "refreshAdman"), 2000);

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // assertSame compares identity, so this passes only if the view itself was moved, leaving
        // Menu's holder empty.
        assertSame(ad, shownAd((LinearLayout) page.findViewById(R.id.adHolder)));
        assertTrue(shownAd(menuHolder) == null);
    }
}
