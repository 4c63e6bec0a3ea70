package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for com.google.android.gms.ads.reward.RewardedVideoAd of Google Mobile Ads
 * (play-services-ads, the pre-v20 API the app calls), because no registry this build can reach
 * serves that SDK. MobileAds.getRewardedVideoAdInstance hands out the one implementation, which
 * answers every loadAd with "no fill".
 */
public interface RewardedVideoAd {

    void setRewardedVideoAdListener(RewardedVideoAdListener rewardedVideoAdListener);

    void loadAd(String adUnitId, AdRequest adRequest);

    void show();
}
