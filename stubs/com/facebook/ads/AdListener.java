package com.facebook.ads;

/**
 * Stand-in for com.facebook.ads.AdListener of Facebook Audience Network (the 5.x-era API the app
 * calls), because no registry this build can reach serves a usable audience-network-sdk.
 */
public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
