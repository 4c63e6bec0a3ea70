package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for com.google.android.gms.ads.AdView of Google Mobile Ads (play-services-ads, the
 * pre-v20 API the app calls), because no registry this build can reach serves that SDK. There is
 * no ad service: the view stays empty and every loadAd reports "no fill" to the listener that is
 * set when the answer arrives, posted on the main looper (as the SDK answers asynchronously, so a
 * listener set right after loadAd still hears it).
 */
public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * There is no check that the size and ad unit ID are set, whereas the SDK throws
     * IllegalStateException without them.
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
}
