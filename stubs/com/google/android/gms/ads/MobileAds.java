package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Stand-in for com.google.android.gms.ads.MobileAds of Google Mobile Ads (play-services-ads, the
 * pre-v20 API the app calls), because no registry this build can reach serves that SDK. There is
 * no ad service behind it: initialising does nothing, and the rewarded video ad it hands out
 * reports "no fill" to its listener for every loadAd, posted on the main looper.
 */
public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        // no ad service to initialise
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // Each call builds a new instance, unlike the SDK, which hands out one shared instance.
        return new RewardedVideoAd() {
            private RewardedVideoAdListener rewardedVideoAdListener;

            @Override
            public void setRewardedVideoAdListener(RewardedVideoAdListener rewardedVideoAdListener) {
                this.rewardedVideoAdListener = rewardedVideoAdListener;
            }

            @Override
            public void loadAd(String adUnitId, AdRequest adRequest) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (rewardedVideoAdListener != null) {
                            rewardedVideoAdListener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                        }
                    }
                });
            }

            @Override
            public void show() {
                // never loaded, so there is nothing to show
            }
        };
    }
}
