/*
 * Holds fixed Audience Network placement ids for each ad slot and a test device id, returned
 * through static getters with no preference override or fallback. Callers such as
 * AdNetworkManager.loadBannerAd receive whatever these constants hold. Several getter names differ
 * from the constant they return: the trending works getter returns the public posts placement, and
 * the main activity bottom getter returns the one named MR_AT_MAIN_ACTIVITY_BOTTOM.
 */
package com.meldelia.bharatiya_janata_party_election_tool.ads;

public class AudienceNetworkInfo {
    private static final String FIRST_INTERSTITIAL_BETWEEN_PAGES = "YOUR_PLACEMENT_ID_FIRST_INTERSTITIAL";
    private static final String MR_AT_MAIN_ACTIVITY_BOTTOM = "YOUR_PLACEMENT_ID_MAIN_ACTIVITY_BOTTOM";
    private static final String BANNER_INSIDE_EDITOR = "YOUR_PLACEMENT_ID_BANNER_INSIDE_EDITOR";
    private static final String BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT = "YOUR_PLACEMENT_ID_BANNER_START_NEW_EDITOR";
    private static final String MR_IN_VIEW_MY_WORKS_VIEW_PAGER_ACTIVITY = "YOUR_PLACEMENT_ID_VIEW_MY_WORKS";
    /**
     * Three of these placement ids are set to empty literals and are returned unchanged by their
     * getters.
     */
    private static final String MR_IN_VIEW_FAVORITE_IMAGES_VIEW_PAGER_ACTIVITY = "";
    private static final String MR_IN_VIEW_FB_PAGE_POSTS_VIEW_PAGER_ACTIVITY = "";
    private static final String MR_IN_VIEW_PUBLIC_POSTS_VIEW_PAGER_ACTIVITY = "";
    public static final String TEST_DEVICE_ID = "YOUR_TEST_DEVICE_ID";

    public static String getFirstIntersitialBetweenPages() {
        return FIRST_INTERSTITIAL_BETWEEN_PAGES;
    }

    public static String getBannerAtMainActivityBottom() {
        return MR_AT_MAIN_ACTIVITY_BOTTOM;
    }

    public static String getBannerInsideEditor() {
        return BANNER_INSIDE_EDITOR;
    }

    public static String getBannerInViewMyWorkActivity() {
        return MR_IN_VIEW_MY_WORKS_VIEW_PAGER_ACTIVITY;
    }

    public static String getBannerInFacebookPagesViewPagerActivity() {
        return MR_IN_VIEW_FB_PAGE_POSTS_VIEW_PAGER_ACTIVITY;
    }

    public static String getBannerInViewFavoriteImagesViewPagerActivity() {
        return MR_IN_VIEW_FAVORITE_IMAGES_VIEW_PAGER_ACTIVITY;
    }

    public static String getBannerInTrendingWorksViewPagerActivity() {
        return MR_IN_VIEW_PUBLIC_POSTS_VIEW_PAGER_ACTIVITY;
    }

    public static String getBannerInsideStartNewEditorFragment() {
        return BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT;
    }
}
