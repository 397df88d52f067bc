// Stand-in for the InMobi SDK, a service that is not rebuilt here: a view that shows no ad.
package com.inmobi.androidsdk;

import android.app.Activity;
import android.view.View;

public class IMAdView extends View {
    public IMAdView(Activity activity, int adSize, String appId) {
        super(activity);
    }

    public void setIMAdListener(IMAdListener listener) {
    }

    public void setIMAdRequest(IMAdRequest request) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0); // shows no ad, so takes no room
    }
}
