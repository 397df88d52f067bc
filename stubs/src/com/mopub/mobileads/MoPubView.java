// Stand-in for the MoPub SDK, a service that is not rebuilt here: a view that shows no ad.
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

public class MoPubView extends View {
    public interface OnAdClickedListener { void OnAdClicked(MoPubView view); }
    public interface OnAdLoadedListener { void OnAdLoaded(MoPubView view); }
    public interface OnAdFailedListener { void OnAdFailed(MoPubView view); }
    public interface OnAdClosedListener { void OnAdClosed(MoPubView view); }

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setOnAdClickedListener(OnAdClickedListener listener) {
    }

    public void setOnAdLoadedListener(OnAdLoadedListener listener) {
    }

    public void setOnAdFailedListener(OnAdFailedListener listener) {
    }

    public void setOnAdClosedListener(OnAdClosedListener listener) {
    }

    public void loadAd() {
    }

    public void destroy() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0); // shows no ad, so takes no room
    }
}
