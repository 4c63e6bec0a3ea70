package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for com.google.android.gms.ads.MobileAds of Google Mobile Ads (play-services-ads, the
 * pre-v20 API the app calls), because no registry this build can reach serves that SDK. There is
 * no ad service behind it: initialising does nothing.
 */
public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        // no ad service to initialise
    }
}
