// Stand-in for the Mobclix SDK, a service that is not rebuilt here: a view that shows no ad.
package com.mobclix.android.sdk;

public interface MobclixAdViewListener {
    void onAdClick(MobclixAdView view);
    void onCustomAdTouchThrough(MobclixAdView view, String string);
    void onFailedLoad(MobclixAdView view, int errorCode);
    boolean onOpenAllocationLoad(MobclixAdView view, int openAllocationCode);
    void onSuccessfulLoad(MobclixAdView view);
    String keywords();
    String query();
}
