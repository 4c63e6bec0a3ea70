/*
 * Supplies AdMob app and ad unit ids, preferring values from a JSON object saved in shared
 * preferences and falling back to built-in constants. getAppId is the only method that loads and
 * parses that JSON into the static cache; every other getter reads only the cache. So until
 * getAppId has run (initialize calls it), they return the constants. A key missing from the JSON
 * is caught and also falls back to the constant. setCustomAdmobInfoToUse writes the JSON to
 * preferences but leaves the cache as it is.
 */
package com.meldelia.bharatiya_janata_party_election_tool.ads;

import android.content.Context;
import android.text.TextUtils;

import com.meldelia.boilerplate.utils.FbbUtils;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONObject;

public class AdmobInfo {
    /**
     * Built-in fallbacks, returned whenever no custom JSON is cached or the JSON lacks the
     * matching key.
     */
    private static final String ADMOB_APP_ID = "unused_app_id";
    private static final String BANNER_INSIDE_EDITOR = "unused/ad_unit_id";
    private static final String FIRST_INTERSITIAL_BETWEEN_PAGES = "unused/ad_unit_id";
    private static final String BANNER_IN_MAIN_ACTIVITY_BOTTOM = "unused/ad_unit_id";
    private static final String BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT = "unused/ad_unit_id";
    private static final String REWARDED_VIDEO_FOR_WATERMARK = "unused/ad_unit_id";
    private static final String BANNER_IN_FACEBOOK_PAGE_POSTS_VIEW_PAGER_ACTIVITY = "unused/ad_unit_id";
    private static final String BANNER_IN_TRENDING_WORKS_VIEW_PAGER_ACTIVITY = "unused/ad_unit_id";
    private static final String BANNER_IN_FAVORITE_WORKS_RECYCLER_VIEW = "unused/ad_unit_id";
    private static final String BANNER_IN_MY_WORKS_RECYCLER_VIEW = "unused/ad_unit_id";
    private static final String BANNER_IN_TRENDING_WORKS_RECYCLER_VIEW = "unused/ad_unit_id";
    private static final String BANNER_IN_FACEBOOK_PAGE_POSTS_RECYCLER_VIEW = "unused/ad_unit_id";
    private static final String BANNER_IN_VIEW_MY_WORK_ACTIVITY = "unused/ad_unit_id";
    private static final String BANNER_IN_VIEW_FAVORITE_WORK_ACTIVITY = "unused/ad_unit_id";
    public static final String TEST_DEVICE_ID = "";
    public static final String CUSTOM_ADMOB_INFO_TO_USE = "CUSTOM_ADMOB_INFO_TO_USE";
    /**
     * Parsed custom JSON shared by all getters; null means either nothing has loaded yet or
     * nothing valid was saved.
     */
    public static JSONObject customAdmobInfoToUse = null;


    /**
     * Loads the cache only while it is null, so once parsed, later preference changes are not
     * re-read by this class.
     */
    public static String getAppId(Context context) {
        if(customAdmobInfoToUse == null){
            try {
                // Parse errors are printed and swallowed, which leaves the cache null and sends
                // the caller to the constant.
                String customAdmobInfoJson = FbbUtils.getStringFromSharedPreferences(context, CUSTOM_ADMOB_INFO_TO_USE, null);
                if(!TextUtils.isEmpty(customAdmobInfoJson)){
                    customAdmobInfoToUse = new JSONObject(customAdmobInfoJson);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(customAdmobInfoToUse != null){
            try {
                // getString throws when the key is absent, and the catch below turns that into the
                // built-in id.
                return customAdmobInfoToUse.getString("ADMOB_APP_ID");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return ADMOB_APP_ID;
    }

    /**
     * Reads only the cache and never loads it, so the result depends on getAppId having run first.
     */
    public static String getRewardedVideoForWatermark() {
        if(customAdmobInfoToUse != null){
            try {
                return customAdmobInfoToUse.getString("REWARDED_VIDEO_FOR_WATERMARK");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return REWARDED_VIDEO_FOR_WATERMARK;
    }

    public static String getBannerInFavoriteWorksRecyclerView() {
        if(customAdmobInfoToUse != null){
            try {
                return customAdmobInfoToUse.getString("BANNER_IN_FAVORITE_WORKS_RECYCLER_VIEW");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return BANNER_IN_FAVORITE_WORKS_RECYCLER_VIEW;
    }

    public static String getBannerInMyWorksRecyclerView() {
        if(customAdmobInfoToUse != null){
            try {
                return customAdmobInfoToUse.getString("BANNER_IN_MY_WORKS_RECYCLER_VIEW");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return BANNER_IN_MY_WORKS_RECYCLER_VIEW;
    }

    public static String getBannerInTrendingWorksRecyclerView() {
        if(customAdmobInfoToUse != null){
            try {
                return customAdmobInfoToUse.getString("BANNER_IN_TRENDING_WORKS_RECYCLER_VIEW");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return BANNER_IN_TRENDING_WORKS_RECYCLER_VIEW;
    }

    public static String getBannerInTrendingWorksViewPagerActivity() {
        if(customAdmobInfoToUse != null){
            try {
                return customAdmobInfoToUse.getString("BANNER_IN_TRENDING_WORKS_VIEW_PAGER_ACTIVITY");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return BANNER_IN_TRENDING_WORKS_VIEW_PAGER_ACTIVITY;
    }

    public static String getBannerInViewFavoriteWorkActivity() {
        if(customAdmobInfoToUse != null){
            try {
                return customAdmobInfoToUse.getString("BANNER_IN_VIEW_FAVORITE_WORK_ACTIVITY");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return BANNER_IN_VIEW_FAVORITE_WORK_ACTIVITY;
    }

    public static String getBannerInViewMyWorkActivity() {
        if(customAdmobInfoToUse != null){
            try {
                return customAdmobInfoToUse.getString("BANNER_IN_VIEW_MY_WORK_ACTIVITY");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return BANNER_IN_VIEW_MY_WORK_ACTIVITY;
    }

    public static String getBannerInFacebookPagePostsRecyclerView() {
        if(customAdmobInfoToUse != null){
            try {
                return customAdmobInfoToUse.getString("BANNER_IN_FACEBOOK_PAGE_POSTS_RECYCLER_VIEW");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return BANNER_IN_FACEBOOK_PAGE_POSTS_RECYCLER_VIEW;
    }

    /**
     * The JSON key here is BANNER_IN_FACEBOOK_PAGE_POSTS_VIEW_PAGER_ACTIVITY, which differs from
     * the method's name.
     */
    public static String getBannerInFacebookPagesViewPagerActivity() {
        if(customAdmobInfoToUse != null){
            try {
                return customAdmobInfoToUse.getString("BANNER_IN_FACEBOOK_PAGE_POSTS_VIEW_PAGER_ACTIVITY");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return BANNER_IN_FACEBOOK_PAGE_POSTS_VIEW_PAGER_ACTIVITY;
    }

    public static String getBannerInMainActivityBottom() {
        if(customAdmobInfoToUse != null){
            try {
                return customAdmobInfoToUse.getString("BANNER_IN_MAIN_ACTIVITY_BOTTOM");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return BANNER_IN_MAIN_ACTIVITY_BOTTOM;
    }

    public static String getBannerInsideEditor() {
        if(customAdmobInfoToUse != null){
            try {
                return customAdmobInfoToUse.getString("BANNER_INSIDE_EDITOR");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return BANNER_INSIDE_EDITOR;
    }

    public static String getBannerInsideStartNewEditorFragment() {
        if(customAdmobInfoToUse != null){
            try {
                return customAdmobInfoToUse.getString("BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT;
    }

    /**
     * Ignores the custom JSON and always returns the constant.
     */
    public static String getFirstIntersitialBetweenPages() {
        return FIRST_INTERSITIAL_BETWEEN_PAGES;
    }

    /**
     * Skips SDK initialisation when the resolved app id is null or empty; getAppId runs twice, and
     * the second call uses the already-filled cache.
     */
    public static void initialize(Context context) {
        if (!TextUtils.isEmpty(AdmobInfo.getAppId(context))) {
            MobileAds.initialize(context, AdmobInfo.getAppId(context));
        }
    }

    public static String getTestDeviceId() {
        return TEST_DEVICE_ID;
    }

    public static AdSize getDefaultAdUnitSize_Large() {
        // A fixed 300 by 250 size, unlike the standard banner size below.
        return new AdSize(300, 250);
    }

    public static AdSize getDefaultAdUnitSize_Banner() {
        return AdSize.BANNER;
    }

    /**
     * Needs a non-null object. The saved JSON reaches the getters only after getAppId next finds
     * the cache null.
     */
    public static void setCustomAdmobInfoToUse(Context context, JSONObject adInfoJsonObject){
        FbbUtils.saveToSharedPreferences(context, CUSTOM_ADMOB_INFO_TO_USE, adInfoJsonObject.toString());
    }

}
