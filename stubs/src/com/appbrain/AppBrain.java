// Stand-in for the AppBrain SDK, an ad service that is not rebuilt here: the interstitial shows no ad.
package com.appbrain;

import android.content.Context;

public class AppBrain {
    private static final Ads ADS = new Ads();

    public static class Ads {
        public boolean showInterstitial(Context context) {
            return false;
        }
    }

    public static Ads getAds() {
        return ADS;
    }
}
