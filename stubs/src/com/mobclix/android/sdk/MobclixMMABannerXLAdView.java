// Stand-in for the Mobclix SDK, a service that is not rebuilt here: a view that shows no ad.
package com.mobclix.android.sdk;

import android.content.Context;

public class MobclixMMABannerXLAdView extends MobclixAdView {
    public MobclixMMABannerXLAdView(Context context) {
        super(context);
    }
}
