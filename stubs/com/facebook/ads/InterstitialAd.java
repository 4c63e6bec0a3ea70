package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for com.facebook.ads.InterstitialAd of Facebook Audience Network (the 5.x-era API the
 * app calls, with setAdListener, loadAd() and show()), because no registry this build can reach
 * serves a usable audience-network-sdk. There is no ad service: every loadAd reports AdError
 * "No fill" to the listener, posted on the main looper, so nothing is ever shown.
 */
public class InterstitialAd implements Ad {

    private final String placementId;
    private InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onError(InterstitialAd.this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
                }
            }
        });
    }

    public boolean show() {
        // never loaded, so there is nothing to show
        return false;
    }
}
