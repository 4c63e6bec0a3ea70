package com.google.android.gms.ads;

/**
 * Stand-in for com.google.android.gms.ads.AdRequest of Google Mobile Ads (play-services-ads, the
 * pre-v20 API the app calls), because no registry this build can reach serves that SDK. It
 * carries nothing; AdView answers every request with ERROR_CODE_NO_FILL.
 */
public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        /**
         * The id is ignored here, whereas the SDK serves test ads to that device.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
