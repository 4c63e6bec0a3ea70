/*
 * Keeps an app-wide cache of Facebook page posts and the list of known Facebook pages, and loads
 * posts from the server one page at a time. Construction makes the output directory and reads the
 * page list saved in shared preferences. getAllFacebookPagePostsFromServer then starts a fresh
 * listing from page 1 and may also refresh and save the page list. getNextPageFromServer appends
 * later pages using the page filter and pager state that the first call left behind. Converting
 * posts looks up each post's parent page in the page list, so the page list is filled before posts
 * are converted.
 */
package com.meldelia.bharatiya_janata_party_election_tool.controllers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.meldelia.bharatiya_janata_party_election_tool.models.FacebookPageInfo;
import com.meldelia.bharatiya_janata_party_election_tool.models.FacebookPagePost;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbLogger;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.UserRegistrationManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Created only through getInstance; the logging methods tag every message with this class's simple
 * name.
 */
public class FacebookPagePostsManager implements FbbLogger {

    ///region Constants and Enums

    public enum OrderByType {
        LATEST_FIRST,
        FAVORITES_FIRST;

        /**
         * Matching ignores case, so "favorites_first" gives FAVORITES_FIRST; an unknown string
         * gives null, and a null string throws because toUpperCase is called on it.
         */
        public static FacebookPagePostsManager.OrderByType from(String str) {
            FacebookPagePostsManager.OrderByType ret = null;
            switch (str.toUpperCase()) {
                case "LATEST_FIRST":
                    ret = FacebookPagePostsManager.OrderByType.LATEST_FIRST;
                    break;
                case "FAVORITES_FIRST":
                    ret = FacebookPagePostsManager.OrderByType.FAVORITES_FIRST;
                    break;
                default:
                    break;
            }
            return ret;
        }

        /**
         * Constant names are already upper case, so this returns the same text as name().
         */
        @Override
        public String toString() {
            return name().toUpperCase();
        }

        /**
         * Gives a display label; the empty default cannot be reached while every constant has a
         * case.
         */
        public String getFriendlyName() {
            String ret = "";
            switch (this) {
                case FAVORITES_FIRST:
                    ret = "Favorites First";
                    break;
                case LATEST_FIRST:
                    ret = "Latest First";
                    break;
                default:
                    break;
            }
            return ret;
        }
    }


    /**
     * Date windows for filtering posts, with the same case-insensitive parsing and display labels
     * as OrderByType.
     */
    public enum FilterDateRange {
        TODAY,
        WEEK,
        MONTH,
        ALL_TIME;

        /**
         * Returns null for any string that is not one of the four names in any letter case.
         */
        public static FacebookPagePostsManager.FilterDateRange from(String str) {
            FacebookPagePostsManager.FilterDateRange ret = null;
            switch (str.toUpperCase()) {
                case "TODAY":
                    ret = FacebookPagePostsManager.FilterDateRange.TODAY;
                    break;
                case "WEEK":
                    ret = FacebookPagePostsManager.FilterDateRange.WEEK;
                    break;
                case "MONTH":
                    ret = FacebookPagePostsManager.FilterDateRange.MONTH;
                    break;
                case "ALL_TIME":
                    ret = FacebookPagePostsManager.FilterDateRange.ALL_TIME;
                    break;
                default:
                    break;
            }
            return ret;
        }

        @Override
        public String toString() {
            return name().toUpperCase();
        }

        public String getFriendlyName() {
            String ret = "";
            switch (this) {
                case TODAY:
                    ret = "Today";
                    break;
                case WEEK:
                    ret = "This Week";
                    break;
                case MONTH:
                    ret = "This Month";
                    break;
                case ALL_TIME:
                    ret = "All Time";
                    break;
                default:
                    break;
            }
            return ret;
        }
    }

    /**
     * Number of posts asked for per server page, used by both the first-page and next-page
     * requests.
     */
    public static final int PAGE_SIZE = 20;

    /**
     * Shared-preference keys: one for the page list version sent back to the server, one for the
     * page list JSON read at startup.
     */
    private static class Constants {
        public static final String FACEBOOK_PAGE_INFOS_VERSION_SHARED_PREFS = "FACEBOOK_PAGE_INFOS_VERSION_SHARED_PREFS_1";
        public static final String FACEBOOK_PAGE_INFOS_DATA_JSON_SHARED_PREFS = "FACEBOOK_PAGE_INFOS_DATA_JSON_SHARED_PREFS_1";
    }

    /// endregion

    /// region Fields

    public Context applicationContext;
    /**
     * Filled once by getInstance and then returned to every later caller.
     */
    public static FacebookPagePostsManager sharedInstance;
    /**
     * Holds every post loaded since the last first-page load; getFacebookPagePostsInCache hands
     * out this same list object.
     */
    ArrayList<FacebookPagePost> facebookPagePostsCache = new ArrayList<>();
    /**
     * Zero-based index of the last page loaded, while the server counts pages from one.
     */
    int currentPageIndex = 0;
    int totalNumberOfRows = 0;
    int totalNumberOfPages = 0;
    /**
     * Static, so once the server has sent the page list, later first-page requests in the same
     * process stop asking for it; nothing in this class sets it back to false.
     */
    static boolean isLatestFacebookPagesReceivedOnce = false;

    /**
     * Page filter and verified flag set by the last successful first-page load and reused by every
     * next-page request.
     */
    FacebookPageInfo selectedFacebookPageInfo;
    boolean selectedShowOnlyVerifiedPosts;

    ArrayList<FacebookPageInfo> facebookPageInfos = new ArrayList<>();

    /// endregion

    ///region Initialization

    private void initialize() {
        ///region Opening up and initializing the output directory for storing trending works...

        try {
            // A missing directory is created with its parents; any failure here is printed and
            // startup goes on.
            File facebookPagePostsDirectory = FbbFileSystem.getTrendingWorksDirectory();
            if (!facebookPagePostsDirectory.exists())
                facebookPagePostsDirectory.mkdirs();

            // Create no media file if it does not exist
            File noMediaFile = new File(facebookPagePostsDirectory.getAbsolutePath(), ".nomedia");
            // A ".nomedia" file tells the Android media scanner to skip this folder.
            if (!noMediaFile.exists())
                noMediaFile.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //endregion

        try {
            // Loads the page list saved by an earlier run, so posts can be matched to their pages
            // before the server sends a new list; a missing or broken value leaves the list empty.
            String json = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.FACEBOOK_PAGE_INFOS_DATA_JSON_SHARED_PREFS, null);
            if (!TextUtils.isEmpty(json)) {
                setLatestFacebookPageInfos(convertJsonArrayOfFacebookPageInfosToArrayList(new JSONArray(json)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private FacebookPagePostsManager(Context context) {
        // An Activity is swapped for its application context so the singleton does not keep an
        // Activity alive; other contexts are kept as given.
        applicationContext = (context instanceof Activity) ? context.getApplicationContext() : context;
        initialize();
    }

    public static FacebookPagePostsManager getInstance(Context context) {
        // After the first call the context argument is ignored.
        if (sharedInstance != null) return sharedInstance;

        sharedInstance = new FacebookPagePostsManager(context);
        return sharedInstance;
    }

    //endregion

    /// region Network Calling Stuff

    public boolean hasNextPage() {
        // With three pages in total, index 0 and 1 pass, and once index 2 is loaded 2 < 2 fails;
        // before any first-page load the total is 0, so this is false.
        return currentPageIndex < totalNumberOfPages - 1;
    }

    public FbbApi.ExecuteApiRequestAsyncTask getNextPageFromServer(FacebookPagePostsManager.GetAllFacebookPagePostsListener listener) {
        // Returning null here means no request is started and the listener is never called.
        if (!hasNextPage()) {
            return null;
        }

        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {

            @Override
            public void onApiRequestDone(JSONObject result) {
                try {
                    JSONObject pager = result.getJSONObject("pager");
                    // Turns the server's one-based page number back into the zero-based index,
                    // e.g. a reply for page 2 sets the index to 1.
                    currentPageIndex = pager.getInt("pageIndex") - 1;
                    totalNumberOfRows = pager.getInt("totalNumberOfRows");
                    totalNumberOfPages = pager.getInt("totalNumberOfPages");

                    ArrayList<FacebookPagePost> newFacebookPagePosts = convertJsonArrayOfFacebookPagePostsToArrayList(result.getJSONArray("facebookPagePosts"));

                    // The new batch is appended to the cache, while the listener gets only this
                    // batch plus the totals.
                    facebookPagePostsCache.addAll(newFacebookPagePosts);
                    listener.onGetAllFacebookPagePostsSuccessful(newFacebookPagePosts, totalNumberOfRows, totalNumberOfPages);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onGetAllFacebookPagePostsError("" + e);
                }
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                log("onApiRequestError :"+errorMessage);
                listener.onGetAllFacebookPagePostsError(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String responseJson) {
                log("onApiRequestAlways :"+responseJson);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                // Asks for the page after the current one, e.g. index 1 sends pageIndex 3, with
                // the filter kept from the first-page load.
                JSONObject config = new JSONObject();

                // currentPageIndex is zero-based, the server's pageIndex is one-based
                config.put("pageIndex", ((currentPageIndex + 1) + 1));
                config.put("pageSize", PAGE_SIZE);
                config.put("showOnlyVerifiedPosts", selectedShowOnlyVerifiedPosts);

                if (selectedFacebookPageInfo != null) {
                    config.put("parentFacebookPage", selectedFacebookPageInfo.getId());
                }

                return config;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_FACEBOOK_PAGE_POSTS;
            }
        });
    }

    public ArrayList<FacebookPagePost> getFacebookPagePostsInCache() {
        return facebookPagePostsCache;
    }

    /**
     * Linear scan returning the first post whose unique id equals the argument, or null when none
     * match.
     */
    public FacebookPagePost getFacebookPagePostFromCache(String uniqueId) {
        FacebookPagePost toReturn = null;
        for (FacebookPagePost facebookPagePost : facebookPagePostsCache) {
            if (facebookPagePost.getUniqueId().equals(uniqueId)) {
                toReturn = facebookPagePost;
                break;
            }
        }
        return toReturn;
    }

    public FbbApi.ExecuteApiRequestAsyncTask getAllFacebookPagePostsFromServer(
            final FacebookPageInfo facebookPageInfo,
            final FacebookPagePostsManager.GetAllFacebookPagePostsListener listener) {

        // Unlike next-page loading, this always asks for page 1 and resets the shared state only
        // once the reply arrives.
        final FbbApi.ExecuteApiRequestAsyncTask executeApiRequestAsyncTask = FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject result) {

                // The page filter and verified flag are recorded only on success, so a failed
                // request leaves the earlier listing and its filter in place.
                selectedFacebookPageInfo = facebookPageInfo;
                selectedShowOnlyVerifiedPosts = false;

                // The cache is cleared before parsing, so a reply that fails to parse leaves it
                // empty.
                currentPageIndex = 0;
                facebookPagePostsCache.clear();

                try {
                    JSONObject pager = result.getJSONObject("pager");
                    totalNumberOfRows = pager.getInt("totalNumberOfRows");
                    totalNumberOfPages = pager.getInt("totalNumberOfPages");

                    //region FB Pages Related...

                    if (result.has("facebookPages")) {
                        // Page list replies are saved before posts are converted, so the new posts
                        // resolve their parents against the new list.
                        isLatestFacebookPagesReceivedOnce = true;

                        JSONArray facebookPagesArr = result.getJSONArray("facebookPages");
                        // The stored version is sent back on later first-page requests in a new
                        // process.
                        FbbUtils.saveToSharedPreferences(applicationContext, Constants.FACEBOOK_PAGE_INFOS_VERSION_SHARED_PREFS,
                                result.getLong("facebookPagesVersion"));
                        FbbUtils.saveToSharedPreferences(applicationContext, Constants.FACEBOOK_PAGE_INFOS_DATA_JSON_SHARED_PREFS,
                                facebookPagesArr.toString());

                        setLatestFacebookPageInfos(convertJsonArrayOfFacebookPageInfosToArrayList(facebookPagesArr));
                    }

                    // endregion

                    ArrayList<FacebookPagePost> newFacebookPagePosts = convertJsonArrayOfFacebookPagePostsToArrayList(result.getJSONArray("facebookPagePosts"));

                    // Starts the fresh cache with page 1's posts and reports this batch with the
                    // new totals.
                    facebookPagePostsCache.addAll(newFacebookPagePosts);
                    listener.onGetAllFacebookPagePostsSuccessful(newFacebookPagePosts, totalNumberOfRows, totalNumberOfPages);
                } catch (Exception e) {
                    // Any parse failure is logged and printed, and no listener method is called
                    // for it.
                    log("Exppppp " + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                listener.onGetAllFacebookPagePostsError(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String responseJson) {
                log("onApiRequestAlways :"+responseJson);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject config = new JSONObject();

                // The first-page request always uses page 1 and sends the verified flag as false.
                config.put("pageIndex", 1);
                config.put("pageSize", PAGE_SIZE);
                config.put("showOnlyVerifiedPosts", false);

                if (facebookPageInfo != null) {
                    config.put("parentFacebookPage", facebookPageInfo.getId());
                }

                //region FB Pages Related...

                if (!isLatestFacebookPagesReceivedOnce) {
                    // Requests the page list only until one has arrived in this process, sending
                    // the saved version, or 0 when none is saved.
                    config.put("getLatestFacebookPages", true);
                    config.put("facebookPagesVersion", FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.FACEBOOK_PAGE_INFOS_VERSION_SHARED_PREFS, 0L));
                }

                //endregion

                if (UserRegistrationManager.getInstance(applicationContext).isUserRegistered()) {
                    // Device credentials are added only for a registered user; the registration
                    // code is the user id sent as a string.
                    config.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                    config.put("deviceSecret", UserRegistrationManager.getInstance(applicationContext).getDeviceSecret());
                    config.put("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(applicationContext).getUserId()));
                }

                // Keep the device secret out of the log
                JSONObject loggedConfig = new JSONObject(config.toString());
                // The secret is removed from a copy made by reparsing the JSON text, so the config
                // that is returned still carries it.
                loggedConfig.remove("deviceSecret");
                log("Sending 1st page req : "+loggedConfig);

                return config;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_FACEBOOK_PAGE_POSTS;
            }
        });

        return executeApiRequestAsyncTask;
    }

    public ArrayList<FacebookPageInfo> getFacebookPageInfos() {
        return facebookPageInfos;
    }

    /**
     * Linear scan by page id; returns null when the id is not in the current list.
     */
    public FacebookPageInfo getFacebookPageFromId(long id) {
        FacebookPageInfo toReturn = null;
        for (FacebookPageInfo facebookPageInfo : facebookPageInfos) {
            if (facebookPageInfo.getId() == id) {
                toReturn = facebookPageInfo;
                break;
            }
        }
        return toReturn;
    }

    private void setLatestFacebookPageInfos(ArrayList<FacebookPageInfo> facebookPageInfosNew) {
        // The list is cleared and refilled in place, so any caller holding the list from
        // getFacebookPageInfos sees the new pages.
        if (facebookPageInfos == null) {
            facebookPageInfos = new ArrayList<>();
        }

        log("setLatestFacebookPageInfos : "+facebookPageInfosNew.size());
        facebookPageInfos.clear();
        facebookPageInfos.addAll(facebookPageInfosNew);
    }

    private ArrayList<FacebookPageInfo> convertJsonArrayOfFacebookPageInfosToArrayList(JSONArray facebookPagePostsArr) {
        ArrayList<FacebookPageInfo> newFacebookPages = new ArrayList<>();

        // Each element is parsed on its own; an element that fails is logged and skipped while the
        // others are kept.
        for (int index = 0; index < facebookPagePostsArr.length(); index++) {
            try {
                JSONObject jsonObject = facebookPagePostsArr.getJSONObject(index);
                newFacebookPages.add(FacebookPageInfo.from(jsonObject));
            } catch (JSONException e) {
                log("Error convertJsonArrayOfFacebookPageInfosToArrayList : " + e);
                e.printStackTrace();
            }
        }

        return newFacebookPages;
    }

    private ArrayList<FacebookPagePost> convertJsonArrayOfFacebookPagePostsToArrayList(JSONArray facebookPagePostsArr) {
        ArrayList<FacebookPagePost> newFacebookPagePosts = new ArrayList<>();

        // Each post's favorite flag comes from this manager, checked with the post's "id".
        FavoriteWorksManager favoriteWorksManager = FavoriteWorksManager.getInstance(applicationContext);

        for (int index = 0; index < facebookPagePostsArr.length(); index++) {
            try {
                JSONObject jsonObject = facebookPagePostsArr.getJSONObject(index);

                // A post whose parent page id is not in the current page list is built with a null
                // page.
                FacebookPageInfo facebookPageInfo = getFacebookPageFromId(jsonObject.getLong("parentFacebookPage"));

                // An element missing "parentFacebookPage" or "id", or failing to parse, is printed
                // and left out of the result.
                newFacebookPagePosts.add(FacebookPagePost.from(jsonObject, facebookPageInfo, favoriteWorksManager.isInFavorites(jsonObject.getLong("id"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return newFacebookPagePosts;
    }

/// endregion

    //region Interfaces and Classes

    public interface GetAllFacebookPagePostsListener {
        /**
         * Receives only the posts from the latest reply, along with the server's total row and
         * page counts.
         */
        void onGetAllFacebookPagePostsSuccessful(ArrayList<FacebookPagePost> facebookPagePosts, int totalNumberOfRows, int totalNumberOfPages);

        void onGetAllFacebookPagePostsError(String errorMessage);
    }

    @Override
    public void log(String data) {
        // The tag comes from the runtime class, so messages from this manager are grouped under
        // its simple class name.
        FbbUtils.log(this.getClass().getSimpleName(), data);
    }

    @Override
    public void logError(String data) {
        FbbUtils.logError(this.getClass().getSimpleName(), data);
    }

    @Override
    public void logWarning(String data) {
        FbbUtils.logWarning(this.getClass().getSimpleName(), data);
    }
/// endregion
}
