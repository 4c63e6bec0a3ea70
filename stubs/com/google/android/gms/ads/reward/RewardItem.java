package com.google.android.gms.ads.reward;

/**
 * Stand-in for com.google.android.gms.ads.reward.RewardItem of Google Mobile Ads
 * (play-services-ads, the pre-v20 API the app calls), because no registry this build can reach
 * serves that SDK. The app reads nothing from it; no reward is ever given here.
 */
public interface RewardItem {
}
