// Stand-in for the Millennial Media SDK, a service that is not rebuilt here: a view that shows no ad.
package com.millennialmedia.android;

import android.app.Activity;
import android.view.View;

public class MMAdView extends View {
    public interface MMAdListener {
        void MMAdCachingCompleted(MMAdView view, boolean success);
        void MMAdClickedToOverlay(MMAdView view);
        void MMAdFailed(MMAdView view);
        void MMAdOverlayLaunched(MMAdView view);
        void MMAdRequestIsCaching(MMAdView view);
        void MMAdReturned(MMAdView view);
    }

    public MMAdView(Activity activity, String apid, String adType, int refreshSeconds) {
        super(activity);
    }

    public void setListener(MMAdListener listener) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0); // shows no ad, so takes no room
    }
}
