package com.facebook.ads;

/**
 * Stand-in for com.facebook.ads.AdError of Facebook Audience Network (the 5.x-era API the app
 * calls), because no registry this build can reach serves a usable audience-network-sdk.
 */
public class AdError {

    public static final int NO_FILL_ERROR_CODE = 1001;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Only the message is readable here, while the SDK's AdError also offers getErrorCode().
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMessage;
    }
}
