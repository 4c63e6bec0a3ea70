/*
 * Fetches pages of shared works from the server, keeps them in one process-wide cache, and applies
 * the profile settings that can come back with the first page. A caller starts a listing with
 * getAllTrendingWorksFromServer. On success it stores the filter choices, clears the cache and
 * sets the page counters. getNextPageFromServer then reuses those stored choices and appends each
 * further page, so it depends on a successful first-page call having run. When the first-page
 * response has profileData, handleReceivedProfileData marks it cached and hands the JSON to a
 * background task, which writes each key that is present into preferences or other managers. The
 * class also trims old image files from its disk directory at most once per 12 hours, and
 * remembers two display preferences: the image scale type and whether bitmap recycling is on.
 */
package com.meldelia.bharatiya_janata_party_election_tool.controllers;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.meldelia.bharatiya_janata_party_election_tool.activities.MainActivity;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AdNetworkManager;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AdmobInfo;
import com.meldelia.bharatiya_janata_party_election_tool.ads.PollfishInfo;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Editor;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.AddOrEditTextFragment;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.CreateGradientFragment;
import com.meldelia.bharatiya_janata_party_election_tool.layer_animations.EditorAnimationPreset;
import com.meldelia.bharatiya_janata_party_election_tool.models.ErpUpdate;
import com.meldelia.bharatiya_janata_party_election_tool.models.Hashtag;
import com.meldelia.bharatiya_janata_party_election_tool.models.TrendingWork;
import com.meldelia.bharatiya_janata_party_election_tool.presenters.SimpleShareMenuFactory;
import com.meldelia.bharatiya_janata_party_election_tool.receivers.ConnectivityChangedBroadcastReceiver;
import com.meldelia.bharatiya_janata_party_election_tool.utils.LocaleTransliterator;
import com.meldelia.boilerplate.base.FbbApplication;
import com.meldelia.boilerplate.utils.AsyncTaskV2;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.UserRegistrationManager;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton obtained through getInstance. Its page counters, cache and filter fields
 * are shared by every caller, so starting a new first-page request replaces the listing any other
 * screen is paging through.
 */
public class TrendingWorksManager {

    /**
     * Never an Activity: the constructor swaps an Activity for its application context, so this
     * long-lived singleton does not keep a screen alive.
     */
    public Context applicationContext;
    /**
     * Created lazily by getInstance and never reset, so the first context passed in is the one
     * kept.
     */
    public static TrendingWorksManager sharedInstance;
    public static final int PAGE_SIZE = 20;
    /**
     * Static memo for getScaleTypeToUseInRecyclerViewImages; stays null until that method first
     * reads the preference.
     */
    public static ImageView.ScaleType scaleTypeToUseInRecyclerViewImages = null;

    /**
     * Boxed so that null can mean "not yet read from preferences"; isBitmapRecyclingEnabled fills
     * it on first use.
     */
    protected Boolean isBitmapRecyclingEnabled;

    private TrendingWorksManager(Context context) {
        // Any other Context, such as a Service or an application context, is stored exactly as
        // given.
        this.applicationContext = (context instanceof Activity) ? context.getApplicationContext() : context;
        initialize();
    }


    /**
     * Makes sure the image directory exists and holds a ".nomedia" marker, which tells the Android
     * media scanner to skip the folder so cached images don't show up in galleries. Any failure is
     * only printed, and construction goes on.
     */
    private void initialize() {
        try {
            File trendingWorksDirectory = FbbFileSystem.getTrendingWorksDirectory();
            // mkdirs also creates missing parent directories; its boolean result is ignored, and a
            // later failure to create the marker lands in the catch below.
            if (trendingWorksDirectory.exists() == false) {
                trendingWorksDirectory.mkdirs();
            }

            // The marker is an empty file; only its name matters.
            File noMediaFile = new File(trendingWorksDirectory.getAbsolutePath(), ".nomedia");
            if (noMediaFile.exists() == false) {
                noMediaFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazy singleton. A call after the first returns the existing instance and ignores its context
     * argument.
     */
    public static TrendingWorksManager getInstance(Context context) {
        if (sharedInstance != null) {
            return sharedInstance;
        } else {
            sharedInstance = new TrendingWorksManager(context);
            return sharedInstance;
        }
    }

    /**
     * Filter choices from the last successful first-page call. getNextPageFromServer reads them,
     * so every later page matches the first. They stay empty or null until a first page succeeds.
     */
    ArrayList<Hashtag> currentHashTagsToFilter = new ArrayList<>();
    FilterDateRange selectedFilterDateRange;
    OrderByType selectedOrderByType;
    boolean selectedShowOnlyVerifiedPosts;

    /**
     * Every page received since the last successful first-page call, in arrival order; cleared
     * only when a new first page succeeds.
     */
    ArrayList<TrendingWork> trendingWorksCache = new ArrayList<>();
    /**
     * Zero-based index of the last page received, while the server counts from one. Example with 3
     * pages: after the first page this is 0, the next request asks for page 2, and the reply's
     * pageIndex 2 stores 1 here.
     */
    int currentPageIndex = 0;
    int totalNumberOfRows = 0;
    int totalNumberOfPages = 0;

    /**
     * Compares the zero-based current index with the page count. Before any first page succeeds,
     * totalNumberOfPages is 0, so this returns false (0 < -1) and paging can't start with null
     * filters. Example: 3 pages and index 2 gives 2 < 2, false.
     */
    public boolean hasNextPage() {
        return currentPageIndex < totalNumberOfPages - 1;
    }

    /**
     * Returns null without contacting the server when no further page exists; otherwise returns
     * the running request task. The filters come from the fields saved by the last successful
     * first-page call, not from arguments.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getNextPageFromServer(final GetAllTrendingWorksListener listener) {
        if (!hasNextPage()) {
            return null;
        }

        // The anonymous listener below supplies both the request payload and the response handling
        // for one request; its methods read and write this manager's shared paging fields.
        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject result) {
                try {
                    JSONObject pager = result.getJSONObject("pager");
                    // Converts the server's one-based pageIndex back to the zero-based field;
                    // hasNextPage and the next payload both depend on this conversion.
                    currentPageIndex = pager.getInt("pageIndex") - 1;
                    totalNumberOfRows = pager.getInt("totalNumberOfRows");
                    totalNumberOfPages = pager.getInt("totalNumberOfPages");

                    ArrayList<TrendingWork> newTrendingWorks = convertJsonArrayOfTrendingWorksToArrayList(result.getJSONArray("trendingWorks"));
                    // New items are appended, so the cache grows page by page. A repeated reply
                    // for the same page would add its items twice.
                    trendingWorksCache.addAll(newTrendingWorks);

                    // The listener gets only this page's items, while the row and page totals
                    // cover the whole listing.
                    listener.onGetAllTrendingWorksSuccessful(newTrendingWorks, totalNumberOfRows, totalNumberOfPages);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed pager or list reaches the listener as an error string. Counters
                    // already assigned above before the failure keep their new values.
                    listener.onGetAllTrendingWorksError("" + e);
                }
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                TrendingWorksManager.log("onApiRequestError :" + errorMessage);
                listener.onGetAllTrendingWorksError(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String responseJson) {

            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                // The pageIndex computed next converts the stored zero-based index to one-based
                // and then steps to the following page. Example: currentPageIndex 0 (first page
                // held) sends pageIndex 2.
                JSONObject config = new JSONObject();
                // server page index is one-based, currentPageIndex is zero-based
                config.put("pageIndex", (currentPageIndex + 1) + 1);
                config.put("pageSize", PAGE_SIZE);
                config.put("showOnlyVerifiedPosts", selectedShowOnlyVerifiedPosts);
                // The saved filters are null until a first page succeeds; hasNextPage returning
                // false in that state keeps this line from being reached.
                config.put("orderByType", selectedOrderByType.toString());
                config.put("filterDateRange", selectedFilterDateRange.toString());
                config.put("hashtags", HashtagManager.toCsvString(currentHashTagsToFilter));
                return config;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_TRENDING_WORKS;
            }
        });
    }


    /**
     * Returns the cache list itself, not a copy, so a caller that changes it changes the manager's
     * cache.
     */
    public ArrayList<TrendingWork> getTrendingWorksInCache() {
        return this.trendingWorksCache;
    }


    /**
     * Linear scan of the cache that returns the first work with an equal unique id, or null when
     * none matches or the cache is empty.
     */
    public TrendingWork getTrendingWorkFromCache(String uniqueId) {
        TrendingWork toReturn = null;
        for (TrendingWork trendingWork : trendingWorksCache) {
            if (trendingWork.getUniqueId().equals(uniqueId)) {
                toReturn = trendingWork;
                break;
            }
        }
        return toReturn;
    }


    /**
     * Sends a first-page request with fixed filters (no hashtags, today, favorites first, verified
     * only) and a listener that only logs. It is used so the response's profile data gets handled.
     * On success it still replaces the shared cache, counters and filters, so any listing being
     * paged is reset to these filters.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getAllTrendingWorksFromServerMockForGettingProfileData() {
        return getAllTrendingWorksFromServer(new ArrayList<>(), FilterDateRange.TODAY, OrderByType.FAVORITES_FIRST, true, new GetAllTrendingWorksListener() {
            @Override
            public void onGetAllTrendingWorksSuccessful(ArrayList<TrendingWork> trendingWorks, int totalNumberOfRows, int totalNumberOfPages) {
                log("onGetAllTrendingWorksSuccessful");
            }

            @Override
            public void onGetAllTrendingWorksError(String errorMessage) {
                log("onGetAllTrendingWorksError : " + errorMessage);
            }
        });
    }


    // Requests the first page of trending works; the response may also carry profile data
    public FbbApi.ExecuteApiRequestAsyncTask getAllTrendingWorksFromServer(
            final ArrayList<Hashtag> hashtags,
            final FilterDateRange filterDateRange,
            final OrderByType orderByType,
            final boolean showOnlyVerifiedPosts,
            final GetAllTrendingWorksListener listener
    ) {

        // Everything below runs through FbbApi. This method only builds the listener, and results
        // arrive later through its callbacks.
        FbbApi.ExecuteApiRequestAsyncTask executeApiRequestAsyncTask = FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject result) {

                // Filters are committed only once a reply arrives. A failed request leaves the
                // previous listing and its filters in place for getNextPageFromServer.
                currentHashTagsToFilter = hashtags;
                selectedFilterDateRange = filterDateRange;
                selectedOrderByType = orderByType;
                selectedShowOnlyVerifiedPosts = showOnlyVerifiedPosts;

                // A new first page always starts paging at zero, taken locally rather than from
                // the pager object.
                currentPageIndex = 0;
                // Cleared before parsing, so if parsing fails below, the cache is left empty
                // rather than holding the old listing.
                trendingWorksCache.clear();
                try {
                    JSONObject pager = result.getJSONObject("pager");
                    totalNumberOfRows = pager.getInt("totalNumberOfRows");
                    totalNumberOfPages = pager.getInt("totalNumberOfPages");

                    ArrayList<TrendingWork> newTrendingWorks = convertJsonArrayOfTrendingWorksToArrayList(result.getJSONArray("trendingWorks"));
                    trendingWorksCache.addAll(newTrendingWorks);

                    // The listener is notified before profile data is processed; if it throws, the
                    // generic catch below also skips profile handling and the update check.
                    listener.onGetAllTrendingWorksSuccessful(newTrendingWorks, totalNumberOfRows, totalNumberOfPages);

                    // Runs only after the works list has parsed; a missing "pager" or
                    // "trendingWorks" key therefore also drops any profile data in the same reply.
                    handleReceivedProfileData(result);

                    // After each successful first page, asks the update manager to fetch its
                    // latest record when its own rules require it. The false argument is passed as
                    // given.
                    ErpUpdatesManager.getInstance(applicationContext).getLatestErpUpdateFromServerIfRequired(false, new ErpUpdatesManager.GetLatestErpUpdateListener() {
                        @Override
                        public void onGetLatestErpUpdateSuccessful(ErpUpdate erpUpdate, JSONObject jsonObject) {
                            // A successful callback can still carry no record; that case is logged
                            // and nothing is forwarded.
                            if(erpUpdate == null) {
                                FbbUtils.log("onGetLatestErpUpdateSuccessful : erpUpdate is null so ignoring");
                                return;
                            }

                            try {
                                ConnectivityChangedBroadcastReceiver.onNewErpUpdateReceived(applicationContext, erpUpdate, jsonObject);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onGetLatestErpUpdateError(String errorMessage) {
                            FbbUtils.log("onGetLatestErpUpdateError : " + errorMessage);
                        }
                    });

                } catch (Exception e) {
                    // Parse failures here are only printed. Unlike the next-page path, the
                    // listener is not told about them.
                    e.printStackTrace();
                }
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                // Transport or server errors reach the caller's listener unchanged.
                listener.onGetAllTrendingWorksError(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String responseJson) {

            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {

                // The payload is built when FbbApi asks for it, so registration state and the
                // profile-cache flag are read at request time, not when this method is called.
                UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(applicationContext);
                JSONObject config = new JSONObject();
                // The first page is always server page 1, whatever page the cache currently holds.
                config.put("pageIndex", 1);
                config.put("pageSize", PAGE_SIZE);
                config.put("showOnlyVerifiedPosts", showOnlyVerifiedPosts);
                config.put("orderByType", orderByType.toString());
                config.put("filterDateRange", filterDateRange.toString());
                config.put("hashtags", HashtagManager.toCsvString(hashtags));

                try{
                    // Screen size is optional: when metrics are null or the lookup throws, the two
                    // dimension keys are simply left out.
                    DisplayMetrics displayMetrics = FbbApplication.getDeviceScreenInfo();
                    if(displayMetrics!=null) {
                        config.put("deviceScreenWidthInPixels", displayMetrics.widthPixels);
                        config.put("deviceScreenHeightInPixels", displayMetrics.heightPixels);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                // Device credentials and the profile-data request are sent only for registered
                // users. An unregistered device gets works but no profile data.
                if (userRegistrationManager.isUserRegistered()) {
                    config.put("deviceUniqueId", userRegistrationManager.getDeviceUniqueId());
                    config.put("deviceSecret", userRegistrationManager.getDeviceSecret());
                    config.put("deviceRegistrationCode", String.valueOf(userRegistrationManager.getUserId()));
                    // Profile data is requested only while the application has no cached copy.
                    // handleReceivedProfileData sets that flag, so after one reply with
                    // profileData later requests ask for none.
                    config.put("getLatestProfileData", FbbApplication.isLatestProfileDataInCache() ? false : true);

                    if (FbbApplication.isLatestProfileDataInCache() == false) {
                        try {
                            config.put("latestProfileDataLastSyncedAt", FbbApplication.getLatestProfileDataLastSyncedAt(applicationContext));

                            // If the token lookup or a later put throws, the remaining keys in
                            // this block are skipped, but the request is still sent with what was
                            // added so far.
                            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                            config.put("firebaseToken", refreshedToken);

                            if (userRegistrationManager.isConnectedWithFacebook()) {
                                config.put("facebookUserId", userRegistrationManager.getFacebookUserId());
                            } else {
                                // -1 is sent in place of an id when the account isn't linked.
                                config.put("facebookUserId", -1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // log a copy without the credentials
                JSONObject configToLog = new JSONObject(config.toString());
                configToLog.remove("deviceSecret");
                configToLog.remove("firebaseToken");
                TrendingWorksManager.log("Sending 1st page req : " + configToLog);
                // Added after the log line above, so the logged copy never shows the hashtag
                // version.
                config.put("hashtagsVersion", HashtagManager.getCurrentVersion(applicationContext));
                TrendingWorksManager.log("getApiRequestPayloadConfig : 7 ");
                return config;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_TRENDING_WORKS;
            }
        });

        return executeApiRequestAsyncTask;
    }


    /**
     * Without a "profileData" key this does nothing. Otherwise it marks profile data as cached
     * right away, before the background task has applied any of it, so the next first-page request
     * stops asking for it even if applying fails.
     */
    private void handleReceivedProfileData(JSONObject result) throws JSONException {
        if (result.has("profileData")) {
            TrendingWorksManager.log("profileData : " + "\n\n" + result.getJSONObject("profileData") + " \n\n");
            FbbApplication.setAsLatestProfileDataCacheAvailable(applicationContext);

            // The task constructor reads profileData with getJSONObject, so a JSON null value
            // under the key throws from here to the caller's catch.
            AsyncTaskV2<String, String, String> profileDataTask = new HandleProfileDataAsyncTaskV2(this, result);
            profileDataTask.executeOnPreferredExecutor();
        }
    }

    /**
     * Builds items one by one; an entry that isn't an object or lacks a numeric "id" is skipped
     * and the rest are kept. Each work's favorite flag comes from the local favorites store,
     * looked up by that id.
     */
    private ArrayList<TrendingWork> convertJsonArrayOfTrendingWorksToArrayList(JSONArray trendingWorksArr) {
        ArrayList<TrendingWork> newTrendingWorks = new ArrayList<>();
        FavoriteWorksManager favoriteWorksManager = FavoriteWorksManager.getInstance(applicationContext);
        for (int index = 0; index < trendingWorksArr.length(); index++) {
            try {
                JSONObject jsonObject = trendingWorksArr.getJSONObject(index);
                newTrendingWorks.add(TrendingWork.from(jsonObject, favoriteWorksManager.isInFavorites(jsonObject.getLong("id"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newTrendingWorks;
    }

    /**
     * Static so the background task and anonymous listeners can log under this class's simple
     * name.
     */
    public static void log(String data) {
        FbbUtils.log(TrendingWorksManager.class.getSimpleName(), data);
    }

    public void logError(String data) {
        FbbUtils.logError(getClass().getSimpleName(), data);
    }

    public void logWarning(String data) {
        FbbUtils.logWarning(getClass().getSimpleName(), data);
    }

    public interface GetAllTrendingWorksListener {
        void onGetAllTrendingWorksSuccessful(ArrayList<TrendingWork> trendingWorks, int totalNumberOfRows, int totalNumberOfPages);

        void onGetAllTrendingWorksError(String errorMessage);
    }

    /**
     * Keys and timings for the disk-trimming check.
     */
    private static class Constants {
        /**
         * 43200000 ms = 12 × 60 × 60 × 1000.
         */
        public static final long DISK_CACHE_CHECK_DURATION = 43200000; // 12 hours. converted to milliseconds..
        public static final String TRENDING_WORKS_DISK_CACHE_LAST_REMOVED_AT = "TRENDING_WORKS_DISK_CACHE_LAST_REMOVED_AT";
    }

    /**
     * True when the last trim ran no more than 12 hours ago. A stored 0 means it never ran.
     * Example: last run at T and now T + 6 h gives a 6 h difference, so this returns true. A
     * stored time in the future gives a negative difference and also counts as checked.
     */
    public boolean isDiskCacheTrimmingCheckedAlready() {

        long dateLong = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.TRENDING_WORKS_DISK_CACHE_LAST_REMOVED_AT, 0);

        if (dateLong == 0) {
            return false;
        }

        // The boundary is inclusive: exactly 12 hours after the last run still counts as checked.
        return (new Date().getTime() - dateLong) <= Constants.DISK_CACHE_CHECK_DURATION;
    }


    // Deletes cached images older than the check duration when more than 10 files are cached
    public void removePreviousDaysImagesFromDiskCacheIfRequired() {
        // Limits the directory scan to once per 12 hours across app launches, because the
        // timestamp lives in shared preferences.
        if (isDiskCacheTrimmingCheckedAlready()) {
            TrendingWorksManager.log("isDiskCacheTrimmingCheckedAlready: Checked already true");
            return;
        }

        // Cut-off is 12 hours before now. Example: at 20:00, files last modified before 08:00 the
        // same day are deleted.
        long yesterdaysMillis = (new Date().getTime()) - Constants.DISK_CACHE_CHECK_DURATION;
        File trendingWorksDirectory = FbbFileSystem.getTrendingWorksDirectory();
        File[] files = trendingWorksDirectory.listFiles();
        // With 10 files or fewer (the ".nomedia" marker counts as one), nothing is deleted.
        // listFiles returns null when the directory is missing or unreadable.
        if (files != null && files.length > 10) {
            for (File file : files) {
                // Delete results are ignored; a file that can't be deleted is simply retried on a
                // later run.
                if (file.lastModified() < yesterdaysMillis) {
                    TrendingWorksManager.log("This file should be deleted : " + file.getName() + " : " + file.lastModified());
                    file.delete();
                }
            }
        }

        // The timestamp is saved even when nothing was deleted or the directory was absent, so the
        // next scan waits another 12 hours.
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.TRENDING_WORKS_DISK_CACHE_LAST_REMOVED_AT, new Date().getTime());
    }

    /**
     * Reads the preference once per process and memoizes it in the static field; FIT_CENTER is
     * used when the preference has never been set.
     */
    public static ImageView.ScaleType getScaleTypeToUseInRecyclerViewImages(Context context) {
        if (scaleTypeToUseInRecyclerViewImages != null) {
            return scaleTypeToUseInRecyclerViewImages;
        }

        // setToggleScaleTypeOfRecyclerViewImages writes only this preference, not the static
        // field, so a new value takes effect once the field is null again, as in a new process.
        if (FbbUtils.getBooleanFromSharedPreferences(context, "scaleTypeOfRecyclerViewImages_shallUseFitCenter", true)) {
            scaleTypeToUseInRecyclerViewImages = ImageView.ScaleType.FIT_CENTER;
        } else {
            scaleTypeToUseInRecyclerViewImages = ImageView.ScaleType.CENTER_CROP;
        }

        return scaleTypeToUseInRecyclerViewImages;
    }

    /**
     * Persists only the preference; the scale type already memoized in the static field stays as
     * it is.
     */
    public void setToggleScaleTypeOfRecyclerViewImages(boolean shallUseFitCenter) {
        FbbUtils.saveToSharedPreferences(applicationContext, "scaleTypeOfRecyclerViewImages_shallUseFitCenter", shallUseFitCenter);
    }

    /**
     * Writes both the preference and the in-memory copy, so isBitmapRecyclingEnabled sees the new
     * value right away.
     */
    public void setIsBitmapRecyclingEnabled(boolean isBitmapRecyclingEnabled) {
        FbbUtils.saveToSharedPreferences(applicationContext, "isBitmapRecyclingEnabled", isBitmapRecyclingEnabled);
        this.isBitmapRecyclingEnabled = isBitmapRecyclingEnabled;
    }

    /**
     * Lazily reads the preference on first call, defaulting to true, and answers from memory
     * afterwards.
     */
    public boolean isBitmapRecyclingEnabled() {
        if (this.isBitmapRecyclingEnabled == null) {
            this.isBitmapRecyclingEnabled = FbbUtils.getBooleanFromSharedPreferences(applicationContext, "isBitmapRecyclingEnabled", true);
        }

        return this.isBitmapRecyclingEnabled;
    }

    /**
     * Time window sent to the server as "filterDateRange"; toString gives the exact wire string.
     */
    public enum FilterDateRange {
        TODAY,
        WEEK,
        MONTH,
        ALL_TIME;

        /**
         * Case-insensitive parse of the wire names, for example "week" gives WEEK. Any other
         * string returns null, and a null argument throws NullPointerException from toUpperCase.
         */
        public static FilterDateRange from(String str) {
            FilterDateRange ret = null;
            switch (str.toUpperCase()) {
                case "TODAY":
                    ret = FilterDateRange.TODAY;
                    break;

                case "WEEK":
                    ret = FilterDateRange.WEEK;
                    break;

                case "MONTH":
                    ret = FilterDateRange.MONTH;
                    break;

                case "ALL_TIME":
                    ret = FilterDateRange.ALL_TIME;
                    break;


            }
            return ret;
        }

        /**
         * Constant names are already upper case, so this returns the plain name; from() parses it
         * back to the same value.
         */
        @Override
        public String toString() {
            return this.name().toUpperCase();
        }

        /**
         * Display label; each constant has one, so the empty default is never returned.
         */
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


            }
            return ret;
        }
    }

    /**
     * Sort order sent to the server as "orderByType"; it parses and prints in the same way as
     * FilterDateRange.
     */
    public enum OrderByType {
        LATEST_FIRST,
        FAVORITES_FIRST;

        /**
         * Same case-insensitive rules as FilterDateRange.from: unknown text gives null, and null
         * input throws.
         */
        public static OrderByType from(String str) {
            OrderByType ret = null;
            switch (str.toUpperCase()) {
                case "LATEST_FIRST":
                    ret = OrderByType.LATEST_FIRST;
                    break;

                case "FAVORITES_FIRST":
                    ret = OrderByType.FAVORITES_FIRST;
                    break;


            }
            return ret;
        }

        @Override
        public String toString() {
            return this.name().toUpperCase();
        }

        public String getFriendlyName() {
            String ret = "";
            switch (this) {
                case FAVORITES_FIRST:
                    ret = "Favorites First";
                    break;

                case LATEST_FIRST:
                    ret = "Latest First";
                    break;


            }
            return ret;
        }
    }


    /**
     * Applies the profile settings of one first-page reply off the main thread, then runs the
     * receiver's clean-up on completion.
     */
    private static class HandleProfileDataAsyncTaskV2 extends AsyncTaskV2<String, String, String> {
        /**
         * Throws JSONException when "profileData" is absent or not an object, so callers must
         * check for the key first, as handleReceivedProfileData does.
         */
        public HandleProfileDataAsyncTaskV2(TrendingWorksManager trendingWorksManager, JSONObject result) throws JSONException {
            this.trendingWorksManager = trendingWorksManager;
            this.applicationContext = this.trendingWorksManager.applicationContext;
            this.result = result;
            // getJSONObject never returns null, so the null check in doInBackground always passes.
            this.profileData = result.getJSONObject("profileData");
            this.userRegistrationManager = UserRegistrationManager.getInstance(this.applicationContext);
        }

        /**
         * Applies each key only when present, leaving stored values for absent keys untouched. The
         * whole body shares one try block, so the first key with a wrong type (for example, text
         * where a boolean is expected) stops every later key, including hashtags and the
         * app-version details at the end.
         */
        @Override
        protected String doInBackground(String... strings) {
            try {
                if (profileData != null) {

                    if (profileData.has("disableFbbWebsiteInAboutUs")) {
                        // optBoolean falls back to true when the value can't be read as a boolean,
                        // while most keys below use get* calls that throw instead.
                        FbbUtils.saveToSharedPreferences(applicationContext, "disableFbbWebsiteInAboutUs", profileData.optBoolean("disableFbbWebsiteInAboutUs", true));
                    }

                    if (profileData.has("useEnglishFontIfTextIsAllAsciiInAddTextLayerLogic")) {
                        AddOrEditTextFragment.setUseEnglishFontIfTextIsAllAsciiInAddTextLayerLogic(applicationContext, profileData.getBoolean("useEnglishFontIfTextIsAllAsciiInAddTextLayerLogic"));
                    }

                    if (profileData.has("isWatchVideoToRemoveWatermarkDisabled")) {
                        UserRegistrationManager.getInstance(applicationContext).setIsWatchVideoToRemoveWatermarkDisabled(profileData.getBoolean("isWatchVideoToRemoveWatermarkDisabled"));
                    }

                    if (profileData.has("isQuotesDisabled")) {
                        Editor.setIsQuotesDisabled(applicationContext, profileData.getBoolean("isQuotesDisabled"));
                    }

                    if (profileData.has("sampleGradients")) {
                        CreateGradientFragment.setSampleGradients(applicationContext, profileData.getJSONArray("sampleGradients"));
                    }

                    // These list keys are skipped when present but JSON null; without the isNull
                    // check, getJSONArray would throw and abort the remaining keys.
                    if (profileData.has("trendingWorksInfo") && profileData.isNull("trendingWorksInfo") == false) {
                        ExportedEditorImagesManager.getInstance(applicationContext).updateExportedEditorImageNumberOfFavorites(profileData.getJSONArray("trendingWorksInfo"));
                    }

                    if (profileData.has("interstitialAdNetworkToUse")) {
                        AdNetworkManager.setInterstitialAdNetworkToUse(applicationContext, profileData.getString("interstitialAdNetworkToUse"));
                    }

                    if (profileData.has("bannerAdNetworkToUse")) {
                        AdNetworkManager.setBannerAdNetworkToUse(applicationContext, profileData.getString("bannerAdNetworkToUse"));
                    }

                    if (profileData.has("bannerInsideEditorAdNetworkToUse")) {
                        AdNetworkManager.setBannerInsideEditorAdNetworkToUse(applicationContext, profileData.getString("bannerInsideEditorAdNetworkToUse"));
                    }

                    if (profileData.has("bannerInsideStartNewEditorAdNetworkToUse")) {
                        AdNetworkManager.setBannerInsideStartNewEditorAdNetworkToUse(applicationContext, profileData.getString("bannerInsideStartNewEditorAdNetworkToUse"));
                    }

                    if (profileData.has("admobInfoJsonObjectToUse")) {
                        AdmobInfo.setCustomAdmobInfoToUse(applicationContext, profileData.getJSONObject("admobInfoJsonObjectToUse"));
                    }

                    if (profileData.has("areInStreamBannerAdsEnabled")) {
                        AdNetworkManager.setInStreamBannerAdsEnabled(applicationContext, profileData.getBoolean("areInStreamBannerAdsEnabled"));
                    }

                    if (profileData.has("isBannerInsideEditorEnabled")) {
                        AdNetworkManager.setBannerInsideEditorEnabled(applicationContext, profileData.getBoolean("isBannerInsideEditorEnabled"));
                    }

                    if (profileData.has("isBannerInsideStartNewEditorFragmentEnabled")) {
                        AdNetworkManager.setBannerInsideStartNewEditorFragmentEnabled(applicationContext, profileData.getBoolean("isBannerInsideStartNewEditorFragmentEnabled"));
                    }

                    if (profileData.has("setIsSimpleIntegrationEnabled")) {
                        PollfishInfo.setIsSimpleIntegrationEnabled(applicationContext, profileData.getBoolean("setIsSimpleIntegrationEnabled"));
                    }

                    if (profileData.has("setIsRewardedIntegrationEnabled")) {
                        PollfishInfo.setIsRewardedIntegrationEnabled(applicationContext, profileData.getBoolean("setIsRewardedIntegrationEnabled"));
                    }


                    if (profileData.has("requiredScalingFactor")) {
                        Editor.setRequiredScalingFactor(applicationContext, (float) profileData.getDouble("requiredScalingFactor"));
                    }

                    if (profileData.has("requiredScalingFactorForGifCanvas")) {
                        Editor.setRequiredScalingFactorForGifCanvas(applicationContext, (float) profileData.getDouble("requiredScalingFactorForGifCanvas"));
                    }

                    if (profileData.has("lastGifFrameDelay")) {
                        Editor.setLastGifFrameDelay(applicationContext, profileData.getInt("lastGifFrameDelay"));
                    }

                    if (profileData.has("normalGifFrameDelay")) {
                        Editor.setNormalGifFrameDelay(applicationContext, profileData.getInt("normalGifFrameDelay"));
                    }

                    if (profileData.has("threadIndexLimitForCachingBitmapInMemory")) {
                        Editor.setThreadIndexLimitForCachingBitmapInMemory(applicationContext, profileData.getInt("threadIndexLimitForCachingBitmapInMemory"));
                    }

                    if (profileData.has("sleepTimeoutForMainWhileLoop_Gif")) {
                        EditorAnimationPreset.setSleepTimeoutForMainWhileLoop_Gif(applicationContext, profileData.getInt("sleepTimeoutForMainWhileLoop_Gif"));
                    }

                    if (profileData.has("sleepTimeoutForMainWhileLoop_Mp4")) {
                        EditorAnimationPreset.setSleepTimeoutForMainWhileLoop_Mp4(applicationContext, profileData.getInt("sleepTimeoutForMainWhileLoop_Mp4"));
                    }

                    if (profileData.has("isFacebookLoginDisabled")) {
                        userRegistrationManager.setIsFacebookLoginDisabled(profileData.getBoolean("isFacebookLoginDisabled"));
                    }


                    if (profileData.has("isMemeImagesDisabled")) {
                        Editor.setIsMemeImagesDisabled(applicationContext, profileData.getBoolean("isMemeImagesDisabled"));
                    }

                    if (profileData.has("shallShowInterstitialAdOnLoad")) {
                        MainActivity.setShallShowInterstitialAdOnLoadValue(applicationContext, profileData.getBoolean("shallShowInterstitialAdOnLoad"));
                    }

                    if (profileData.has("isExportAsGifEnabled")) {
                        Editor.setIsExportAsGifEnabled(applicationContext, profileData.getBoolean("isExportAsGifEnabled"));
                    }

                    if (profileData.has("isExportAsMp4Enabled")) {
                        Editor.setIsExportAsMp4Enabled(applicationContext, profileData.getBoolean("isExportAsMp4Enabled"));
                    }

                    if (profileData.has("isAnimationRepeatCountEnabled")) {
                        Editor.setAnimationRepeatCountEnabled(applicationContext, profileData.getBoolean("isAnimationRepeatCountEnabled"));
                    }

                    if (profileData.has("transliterationRequestUrl")) {
                        LocaleTransliterator.setTransliterationRequestUrl(applicationContext, profileData.getString("transliterationRequestUrl"));
                    }

                    if (profileData.has("toggleScaleTypeOfRecyclerViewImages")) {
                        trendingWorksManager.setToggleScaleTypeOfRecyclerViewImages(profileData.getBoolean("toggleScaleTypeOfRecyclerViewImages"));
                    }


                    if (profileData.has("favoriteWorksInfo") && profileData.isNull("favoriteWorksInfo") == false) {
                        FavoriteWorksManager.getInstance(applicationContext).updateFavoriteWorkNumberOfFavorites(profileData.getJSONArray("favoriteWorksInfo"));
                    }

                    if (profileData.has("visitWebsiteForRDWText") && profileData.isNull("visitWebsiteForRDWText") == false) {
                        FbbUtils.saveToSharedPreferences(applicationContext, "VISIT_WEBSITE_FOR_RDW_TEXT", profileData.getString("visitWebsiteForRDWText"));
                    }

                    // Only the key's presence matters; its value is never read. When present, the
                    // five managers reset their sync timeouts.
                    if (profileData.has("resetSyncDataFromServerTimeouts")) {
                        TemplatesManager.getInstance(applicationContext).resetSyncDataTimeout();
                        ClipArtsManager.getInstance(applicationContext).resetSyncDataTimeout();
                        BackgroundFramesManager.getInstance(applicationContext).resetSyncDataTimeout();
                        ErpUpdatesManager.getInstance(applicationContext).resetSyncDataTimeout();
                        TaggedImagesManager.getInstance(applicationContext).resetSyncDataTimeout();
                    }


                    // A restore time is stored only together with the removed flag; a restore time
                    // sent alone is ignored.
                    if (profileData.has("isWatermarkRemoved")) {
                        userRegistrationManager.setIsWatermarkRemoved(profileData.getBoolean("isWatermarkRemoved"));

                        if (profileData.has("watermarkRestoreAtTimestampInUtc")) {
                            userRegistrationManager.setWatermarkRestoreAtTimestampInUtc(profileData.getLong("watermarkRestoreAtTimestampInUtc"));
                        }
                    }

                    if (profileData.has("isInterstitialRemoved")) {
                        userRegistrationManager.setIsInterstitialRemoved(profileData.getBoolean("isInterstitialRemoved"));
                        if (profileData.has("interstitialRestoreAtTimestampInUtc")) {
                            userRegistrationManager.setInterstitialRestoreAtTimestampInUtc(profileData.getLong("interstitialRestoreAtTimestampInUtc"));
                        }
                    }

                    if (profileData.has("isTemplateAdmin")) {
                        userRegistrationManager.setIsTemplateAdmin(profileData.getBoolean("isTemplateAdmin"));
                    }

                    if (profileData.has("isTrendingAdmin")) {
                        userRegistrationManager.setIsTrendingAdmin(profileData.getBoolean("isTrendingAdmin"));
                    }

                    if (profileData.has("inAppBillingData")) {
                        userRegistrationManager.setInAppBillingData(profileData.getJSONObject("inAppBillingData"));
                    }

                    if (profileData.has("useScalingInEditor")) {
                        ExportedEditorImagesManager.getInstance(applicationContext).setUseScalingIfRequired(profileData.optBoolean("useScalingInEditor", true));
                    }


                    if (profileData.has("isBitmapRecyclingEnabled")) {
                        trendingWorksManager.setIsBitmapRecyclingEnabled(profileData.optBoolean("isBitmapRecyclingEnabled", true));
                    }

                    if (profileData.has("shareMessageToAppend")) {
                        SimpleShareMenuFactory.setShareMessageToAppend(applicationContext, profileData.getString("shareMessageToAppend"));
                    }

                    if (profileData.has("morningDailyNotificationHour")) {
                        ConnectivityChangedBroadcastReceiver.setMorningDailyNotificationHour(applicationContext, profileData.optInt("morningDailyNotificationHour", 7));
                    }

                    if (profileData.has("eveningDailyNotificationHour")) {
                        ConnectivityChangedBroadcastReceiver.setEveningDailyNotificationHour(applicationContext, profileData.optInt("eveningDailyNotificationHour", 19));
                    }

                    if (profileData.has("disableEndasysInAboutUs")) {
                        FbbUtils.saveToSharedPreferences(applicationContext, "disableEndasysInAboutUs", profileData.optBoolean("disableEndasysInAboutUs", true));
                    }

                    if (profileData.has("primarySupportPhoneNumber")) {
                        FbbUtils.setPrimarySupportPhoneNumber(applicationContext, profileData.optString("primarySupportPhoneNumber", ""));
                    }

                    if (profileData.has("secondarySupportPhoneNumber")) {
                        FbbUtils.setSecondarySupportPhoneNumber(applicationContext, profileData.optString("secondarySupportPhoneNumber", ""));
                    }

                    // Marks the link-to-remove-watermark offer as done only when the device hasn't
                    // recorded it yet and the server says it was already used. A false from the
                    // server never clears the local record.
                    if (userRegistrationManager.isConnectWithFacebookToRemoveWatermarkDone() == false && profileData.has("isConnectWithFacebookToRemoveWatermarkUsedAlready") && profileData.getBoolean("isConnectWithFacebookToRemoveWatermarkUsedAlready") == true) {
                        userRegistrationManager.setAsConnectWithFacebookToRemoveWatermarkDone(null);
                    }

                }

                // Read from the top-level reply, not from profileData. resetCurrentHashtags
                // defaults to false when missing.
                if (result.has("hashtags")) {
                    JSONObject hashtagsObj = result.getJSONObject("hashtags");
                    HashtagManager.getInstance(applicationContext).saveHashtags(hashtagsObj.getLong("latestVersion"), hashtagsObj.getString("keywords"), hashtagsObj.optBoolean("resetCurrentHashtags", false));
                }

                if (result.has("taggedImagesToShowInShortcut")) {
                    FbbUtils.saveToSharedPreferences(applicationContext, "TAGGED_IMAGES_TO_SHOW_IN_SHORTCUT", result.getString("taggedImagesToShowInShortcut"));
                }


                // The update details are always overwritten: with the object when present and not
                // JSON null, otherwise with null, so a reply without the key clears any earlier
                // update notice.
                if (result.has("latestAppVersionDetails") && result.isNull("latestAppVersionDetails") == false) {
                    JSONObject jsonObject = result.getJSONObject("latestAppVersionDetails");
                    log("New latestAppVersionDetails Available : " + jsonObject);
                    FbbApplication.setNewUpdateAvailableForAppDetails(jsonObject);
                } else {
                    log("App already using latest version");
                    FbbApplication.setNewUpdateAvailableForAppDetails(null);
                }

                log("profile data inside async task last line");
            } catch (Exception e) {
                // Failures are only printed; settings applied before the failing key stay saved.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the parallel executor so this work doesn't wait behind other queued tasks.
         */
        @Override
        protected Executor getPreferredExecutor() {
            return AsyncTaskV2.EXECUTORS.PARALLEL;
        }

        /**
         * Runs even when doInBackground stopped early on an exception, since that method catches
         * everything and returns normally.
         */
        @Override
        protected void onPostExecute(String s) {
            if (applicationContext != null) {
                ConnectivityChangedBroadcastReceiver.doCleanUpTasksIfNecessary(applicationContext);
            }
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {

        }


        /**
         * Captured in the constructor so the background step doesn't touch the reply's
         * construction path again; applicationContext comes from the manager, never an Activity.
         */
        TrendingWorksManager trendingWorksManager;
        Context applicationContext;
        JSONObject result;
        JSONObject profileData;
        UserRegistrationManager userRegistrationManager;
    }
}
