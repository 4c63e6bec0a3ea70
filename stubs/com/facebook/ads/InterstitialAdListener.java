package com.facebook.ads;

/**
 * Stand-in for com.facebook.ads.InterstitialAdListener of Facebook Audience Network (the 5.x-era
 * API the app calls), because no registry this build can reach serves a usable
 * audience-network-sdk.
 */
public interface InterstitialAdListener extends AdListener {

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
