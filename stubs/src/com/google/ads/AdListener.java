// Stand-in for the AdMob SDK (com.google.ads), a service that is not rebuilt here: a view that shows no ad.
package com.google.ads;

public interface AdListener {
    void onDismissScreen(Ad ad);
    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);
    void onLeaveApplication(Ad ad);
    void onPresentScreen(Ad ad);
    void onReceiveAd(Ad ad);
}
