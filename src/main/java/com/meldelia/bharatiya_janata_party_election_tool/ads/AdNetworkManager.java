/*
 * Stores and reads, through the app's shared preferences, which ad network serves each placement
 * (interstitial, main banner, editor banner, start-new-editor banner) and whether some banner
 * slots are on, then builds banners for the chosen network. Each network choice is saved as a raw
 * string and read back through AdNetwork.from, so unknown or missing values become
 * AUDIENCE_NETWORK. loadBannerAd takes a network value from those getters, builds the matching
 * view, inserts it into a caller's container and reports the result once through BannerAdListener.
 * AdNetwork.shallInitialize reads every stored choice so callers can start only the SDKs some
 * placement needs.
 */
package com.meldelia.bharatiya_janata_party_election_tool.ads;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.meldelia.boilerplate.base.FbbApplication;
import com.meldelia.boilerplate.utils.FbbUtils;

public class AdNetworkManager {
    /**
     * Preference keys; each getter and setter pair below reads and writes one of them, so renaming
     * a value orphans what is already saved on devices.
     */
    public static final String INTERSTITIAL_AD_NETWORK_TO_USE = "INTERSTITIAL_AD_NETWORK_TO_USE";
    public static final String BANNER_AD_NETWORK_TO_USE = "BANNER_AD_NETWORK_TO_USE";
    public static final String ARE_IN_STREAM_BANNER_ADS_ENABLED = "ARE_IN_STREAM_BANNER_ADS_ENABLED";
    public static final String IS_BANNER_INSIDE_EDITOR_ENABLED = "IS_BANNER_INSIDE_EDITOR_ENABLED";
    public static final String BANNER_INSIDE_EDITOR_AD_NETWORK_TO_USE = "BANNER_INSIDE_EDITOR_AD_NETWORK_TO_USE";
    public static final String IS_BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT_ENABLED = "IS_BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT_ENABLED";
    public static final String BANNER_INSIDE_START_NEW_EDITOR_AD_NETWORK_TO_USE = "BANNER_INSIDE_START_NEW_EDITOR_AD_NETWORK_TO_USE";

    /**
     * Reads the stored name, defaulting to AUDIENCE_NETWORK's name when nothing is saved, and maps
     * it to the enum. The three other network getters follow the same pattern.
     */
    public static AdNetworkManager.AdNetwork getInterstitialAdNetworkToUse(Context context) {
        String adNetworkToUse = FbbUtils.getStringFromSharedPreferences(
            context,
            INTERSTITIAL_AD_NETWORK_TO_USE,
            AdNetworkManager.AdNetwork.AUDIENCE_NETWORK.name()
        );
        return AdNetworkManager.AdNetwork.from(adNetworkToUse);
    }

    /**
     * Saves the string unchecked; a bad value such as "foo" is read back as AUDIENCE_NETWORK by
     * AdNetwork.from rather than failing.
     */
    public static void setInterstitialAdNetworkToUse(Context context, String adNetworkToUse) {
        FbbUtils.saveToSharedPreferences(context, INTERSTITIAL_AD_NETWORK_TO_USE, adNetworkToUse);
    }

    public static AdNetworkManager.AdNetwork getBannerAdNetworkToUse(Context context) {
        String adNetworkToUse = FbbUtils.getStringFromSharedPreferences(
            context,
            BANNER_AD_NETWORK_TO_USE,
            AdNetworkManager.AdNetwork.AUDIENCE_NETWORK.name()
        );
        return AdNetworkManager.AdNetwork.from(adNetworkToUse);
    }

    public static void setBannerAdNetworkToUse(Context context, String adNetworkToUse) {
        FbbUtils.saveToSharedPreferences(context, BANNER_AD_NETWORK_TO_USE, adNetworkToUse);
    }

    public static AdNetworkManager.AdNetwork getBannerInsideEditorAdNetworkToUse(Context context) {
        String adNetworkToUse = FbbUtils.getStringFromSharedPreferences(
            context,
            BANNER_INSIDE_EDITOR_AD_NETWORK_TO_USE,
            AdNetworkManager.AdNetwork.AUDIENCE_NETWORK.name()
        );
        return AdNetworkManager.AdNetwork.from(adNetworkToUse);
    }

    public static void setBannerInsideEditorAdNetworkToUse(Context context, String adNetworkToUse) {
        FbbUtils.saveToSharedPreferences(context, BANNER_INSIDE_EDITOR_AD_NETWORK_TO_USE, adNetworkToUse);
    }

    public static AdNetworkManager.AdNetwork getBannerInsideStartNewEditorAdNetworkToUse(Context context) {
        String adNetworkToUse = FbbUtils.getStringFromSharedPreferences(
            context,
            BANNER_INSIDE_START_NEW_EDITOR_AD_NETWORK_TO_USE,
            AdNetworkManager.AdNetwork.AUDIENCE_NETWORK.name()
        );
        return AdNetworkManager.AdNetwork.from(adNetworkToUse);
    }

    public static void setBannerInsideStartNewEditorAdNetworkToUse(Context context, String adNetworkToUse) {
        FbbUtils.saveToSharedPreferences(context, BANNER_INSIDE_START_NEW_EDITOR_AD_NETWORK_TO_USE, adNetworkToUse);
    }

    /**
     * When nothing is saved, the default comes from FbbApplication.isPublicTabEnabled(), so
     * in-stream banners follow the public tab until a value is stored.
     */
    public static boolean areInStreamBannerAdsEnabled(Context context) {
        return FbbUtils.getBooleanFromSharedPreferences(context, ARE_IN_STREAM_BANNER_ADS_ENABLED, FbbApplication.isPublicTabEnabled());
    }

    public static void setInStreamBannerAdsEnabled(Context context, boolean enabled) {
        FbbUtils.saveToSharedPreferences(context, ARE_IN_STREAM_BANNER_ADS_ENABLED, enabled);
    }

    /**
     * Defaults to true, so the editor banner shows until it is explicitly turned off.
     */
    public static boolean isBannerInsideEditorEnabled(Context context) {
        return FbbUtils.getBooleanFromSharedPreferences(context, IS_BANNER_INSIDE_EDITOR_ENABLED, true);
    }

    public static void setBannerInsideEditorEnabled(Context context, boolean enabled) {
        FbbUtils.saveToSharedPreferences(context, IS_BANNER_INSIDE_EDITOR_ENABLED, enabled);
    }

    public static boolean isBannerInsideStartNewEditorFragmentEnabled(Context context) {
        return FbbUtils.getBooleanFromSharedPreferences(context, IS_BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT_ENABLED, true);
    }

    public static void setBannerInsideStartNewEditorFragmentEnabled(Context context, boolean enabled) {
        FbbUtils.saveToSharedPreferences(context, IS_BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT_ENABLED, enabled);
    }

    /**
     * Receives a single result per load: true when the network delivered an ad, false on a load
     * error.
     */
    public interface BannerAdListener {
        void onBannerAdLoadingDone(boolean isLoaded);
    }

    /**
     * Adds a banner of the given network at the top of the container and loads it; the listener
     * hears whether an ad came.
     */
    public static void loadBannerAd(Context context, LinearLayout adViewContainer, AdNetwork adNetwork, String admobAdUnitId, String audienceNetworkPlacementId, final BannerAdListener listener) {
        // Only AUDIENCE_NETWORK takes this branch; ADMOB and a null network both go to the AdMob
        // branch.
        if (adNetwork == AdNetwork.AUDIENCE_NETWORK) {
            com.facebook.ads.AdView audienceNetworkAdView = new com.facebook.ads.AdView(context, audienceNetworkPlacementId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            // Index 0 places the view before any children already in the container; the view is
            // added before loading, so it sits in the layout even if the load fails.
            adViewContainer.addView(audienceNetworkAdView, 0);
            audienceNetworkAdView.setAdListener(new com.facebook.ads.AdListener() {
                @Override
                public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                    // The error text is logged before the listener hears false.
                    FbbUtils.log("AdNetworkManager", "audienceNetwork onError : " + adError.getErrorMessage());
                    listener.onBannerAdLoadingDone(false);
                }

                @Override
                public void onAdLoaded(com.facebook.ads.Ad ad) {
                    listener.onBannerAdLoadingDone(true);
                }

                @Override
                public void onAdClicked(com.facebook.ads.Ad ad) {
                }

                @Override
                public void onLoggingImpression(com.facebook.ads.Ad ad) {
                }
            });
            audienceNetworkAdView.loadAd();
        } else {
            // Size and ad unit id are set before loadAd, which the AdMob view needs before it can
            // request an ad.
            AdView admobAdView = new AdView(context);
            admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Banner());
            admobAdView.setAdUnitId(admobAdUnitId);
            adViewContainer.addView(admobAdView, 0);
            admobAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    listener.onBannerAdLoadingDone(true);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    FbbUtils.log("AdNetworkManager", "admob onAdFailedToLoad : " + errorCode);
                    listener.onBannerAdLoadingDone(false);
                }
            });
            // The request registers AdmobInfo's test device id.
            admobAdView.loadAd(new AdRequest.Builder().addTestDevice(AdmobInfo.getTestDeviceId()).build());
        }
    }

    /**
     * Its constant names are the strings stored in preferences, and toString returns the same
     * name.
     */
    public enum AdNetwork {
        ADMOB, AUDIENCE_NETWORK;

        /**
         * Matching is case-insensitive, so "admob" maps to ADMOB. Null, empty and unrecognised
         * text such as "other" all map to AUDIENCE_NETWORK, the same default the getters use.
         */
        public static AdNetwork from(String network) {
            if (TextUtils.isEmpty(network)) return AUDIENCE_NETWORK;

            switch (network.toUpperCase()) {
                case "AUDIENCE_NETWORK":
                    return AUDIENCE_NETWORK;
                case "ADMOB":
                    return ADMOB;
                default:
                    return AUDIENCE_NETWORK;
            }
        }

        @Override
        public String toString() {
            return name();
        }

        /**
         * True when any stored placement uses this network; the in-stream banner switch counts
         * only for ADMOB. Example: interstitial set to ADMOB and all else unset gives true for
         * ADMOB and also for AUDIENCE_NETWORK, since the unset banners default to it.
         */
        public boolean shallInitialize(Context context) {
            return getInterstitialAdNetworkToUse(context) == this ||
                getBannerAdNetworkToUse(context) == this ||
                (this == ADMOB && areInStreamBannerAdsEnabled(context)) ||
                getBannerInsideEditorAdNetworkToUse(context) == this ||
                getBannerInsideStartNewEditorAdNetworkToUse(context) == this;
        }
    }
}
