package com.google.android.gms.ads.reward;

/**
 * Stand-in for com.google.android.gms.ads.reward.RewardedVideoAdListener of Google Mobile Ads
 * (play-services-ads, the pre-v20 API the app calls), because no registry this build can reach
 * serves that SDK.
 */
public interface RewardedVideoAdListener {

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewardedVideoAdClosed();

    void onRewarded(RewardItem rewardItem);

    void onRewardedVideoAdLeftApplication();

    void onRewardedVideoAdFailedToLoad(int errorCode);
}
