package com.google.android.gms.ads;

/**
 * Stand-in for com.google.android.gms.ads.AdSize of Google Mobile Ads (play-services-ads, the
 * pre-v20 API the app calls), because no registry this build can reach serves that SDK. A banner
 * size in dp.
 */
public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
