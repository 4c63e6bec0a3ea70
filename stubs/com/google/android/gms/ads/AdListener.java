package com.google.android.gms.ads;

/**
 * Stand-in for com.google.android.gms.ads.AdListener of Google Mobile Ads (play-services-ads, the
 * pre-v20 API the app calls, with onAdFailedToLoad(int)), because no registry this build can reach
 * serves that SDK. The defaults do nothing.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
