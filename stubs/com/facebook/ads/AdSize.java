package com.facebook.ads;

/**
 * Stand-in for com.facebook.ads.AdSize of Facebook Audience Network (the 5.x-era API the app
 * calls), because no registry this build can reach serves a usable audience-network-sdk. Sizes in
 * dp; -1 is "match the width".
 */
public final class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize(-1, 50);
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize(300, 250);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
