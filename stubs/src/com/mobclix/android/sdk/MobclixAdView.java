// Stand-in for the Mobclix SDK, a service that is not rebuilt here: a view that shows no ad.
package com.mobclix.android.sdk;

import android.content.Context;
import android.view.View;

public class MobclixAdView extends View {
    public MobclixAdView(Context context) {
        super(context);
    }

    public void addMobclixAdViewListener(MobclixAdViewListener listener) {
    }

    public void pause() {
    }

    public void resume() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0); // shows no ad, so takes no room
    }
}
