package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for com.google.android.gms.ads.InterstitialAd of Google Mobile Ads (play-services-ads,
 * the pre-v20 API the app calls), because no registry this build can reach serves that SDK. There
 * is no ad service: every loadAd reports "no fill" to the listener, posted on the main looper, so
 * nothing is ever shown.
 */
public final class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * There is no check that an ad unit ID is set, whereas the SDK throws IllegalStateException
     * without one.
     */
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void show() {
        // never loaded, so there is nothing to show
    }
}
