/*
 * Holds one public string constant used as a rewarded video placement id.
 */
package com.meldelia.boilerplate.ads;

public class AppnextAdManager {

    public static final String HTIE_REWARDED_VIDEO_PLACEMENT_ID = "YOUR_APPNEXT_PLACEMENT_ID";
}
