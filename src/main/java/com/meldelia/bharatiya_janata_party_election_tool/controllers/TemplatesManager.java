/*
 * Keeps the template catalog in memory as two lists, split by each category's instant flag, and
 * keeps them in step with a JSON copy cached in shared preferences. The single instance is built
 * on the first getInstance call and fills the lists from that cache, or on first run from a
 * configuration file in the app assets, which it then caches.
 * getLatestTemplateDataFromServerIfRequired answers from memory, or asks the server when forced or
 * when the last check is over twelve hours old. A non-empty reply replaces the cached JSON and
 * both lists, and the check time and version are stored. downloadRequiredInstantTemplates then
 * fetches archives for instant categories not yet on the device.
 */
package com.meldelia.bharatiya_janata_party_election_tool.controllers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.meldelia.bharatiya_janata_party_election_tool.fragments.SelectTemplateFragment;
import com.meldelia.bharatiya_janata_party_election_tool.models.TemplateCategory;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbLogger;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.UserRegistrationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplatesManager implements FbbLogger {
    /**
     * Categories whose isInstantTemplate is false. A non-empty server reply clears and refills
     * this list in place, so a reference obtained earlier from the getter sees the new contents.
     */
    ArrayList<TemplateCategory> templateCategories;
    /**
     * Categories whose isInstantTemplate is true, kept apart so the download batch and
     * getInstantTemplateCategory work only on these.
     */
    ArrayList<TemplateCategory> instantTemplateCategories;
    /**
     * Swapped for the application context when an Activity is passed, so the static instance does
     * not keep that Activity alive.
     */
    public Context applicationContext;
    /**
     * Static, so it stays true for the rest of the process after the first successful server
     * reply; nothing here sets it back.
     */
    public static boolean isDataLoadedFromServerOnce = false;
    public static TemplatesManager sharedInstance;

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<TemplateCategory> getTemplateCategories() {
        return templateCategories;
    }

    public ArrayList<TemplateCategory> getInstantTemplateCategories() {
        return instantTemplateCategories;
    }

    /**
     * The lists must exist before the loop below fills them. The cache is read synchronously, so
     * the catalog is usable as soon as getInstance returns.
     */
    private TemplatesManager(Context context) {
        this.applicationContext = context;
        if (context instanceof Activity) {
            this.applicationContext = context.getApplicationContext();
        }
        templateCategories = new ArrayList<>();
        instantTemplateCategories = new ArrayList<>();
        initializeDirectoryAndDataIfRequired();
        ArrayList<TemplateCategory> templateCategoriesFromPrefs = new ArrayList<>();
        templateCategoriesFromPrefs = getTemplatesFromSharedPrefs();
        for(TemplateCategory newCategory : templateCategoriesFromPrefs){
            if(newCategory.isInstantTemplate()){
                instantTemplateCategories.add(newCategory);
            } else {
                templateCategories.add(newCategory);
            }
        }
    }

    /***
     * Returns true if the templates directory has no files in it
     */
    protected boolean initializeDirectoryAndDataIfRequired() {
        // File.list returns null when the path is not a directory or cannot be read, and that case
        // counts as empty, just like an array of length zero.
        boolean initialized = false;
        String[] list = FbbFileSystem.getTemplatesDirectory().list();
        if (list == null || list.length == 0) {
            initialized = true;
        } else {
            initialized = false;
        }

        return initialized;
    }

    /**
     * Only the context from the first call is used; later calls return the same instance whatever
     * context they pass.
     */
    public static TemplatesManager getInstance(Context context) {
        if (sharedInstance != null) {
            return sharedInstance;
        } else {
            sharedInstance = new TemplatesManager(context);
            return sharedInstance;
        }
    }

    /**
     * Linear search of the non-instant list only, so the id of an instant category gives null
     * here, as does any unknown id.
     */
    public TemplateCategory getTemplateCategory(long categoryId) {
        TemplateCategory toReturn = null;
        for(TemplateCategory templateCategory : templateCategories){
            if(templateCategory.getId()==categoryId){
                toReturn = templateCategory;
                break;
            }
        }
        return toReturn;
    }

    /**
     * Same search over the instant list; returns null when no id matches.
     */
    public TemplateCategory getInstantTemplateCategory(long instantTemplateCategoryId) {
        TemplateCategory toReturn = null;
        for(TemplateCategory templateCategory : instantTemplateCategories){
            if(templateCategory.getId()==instantTemplateCategoryId){
                toReturn = templateCategory;
                break;
            }
        }
        return toReturn;
    }

    private static class Constants {
        /**
         * Key for the cached catalog JSON array.
         */
        public static final String TEMPLATE_CATEGORIES_JSON_SHARED_PREFS = "TEMPLATE_CATEGORIES_JSON_SHARED_PREFS_WITH_LAYOUTS_1";
        public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "TEMPLATE_CATEGORIES_CURRENT_VERSION_CODE_SHARED_PREFS";
        /**
         * Key for the wall-clock time, in milliseconds, of the last successful server reply.
         */
        public static final String LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT = "LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT";
        /**
         * 12 × 60 × 60 × 1000 = 43,200,000 ms, which is twelve hours.
         */
        public static final long VERSION_CHECK_DURATION = 12 * 60 * 60 * 1000L;
    }

    /**
     * An empty or missing cache is filled from the bundled asset, and that JSON is written back so
     * the next start reads it from shared preferences. Parse errors are only printed and give an
     * empty list.
     */
    private ArrayList<TemplateCategory> getTemplatesFromSharedPrefs() {
        ArrayList<TemplateCategory> templateCategories = new ArrayList<>();
        String fullJson = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.TEMPLATE_CATEGORIES_JSON_SHARED_PREFS, null);
        JSONArray templateCategoriesArr = null;
        if (TextUtils.isEmpty(fullJson)) {
            //copy from Assets
            log("Is Empty, getting from assets");
            fullJson = FbbUtils.getJsonFromAssets(applicationContext, "editor"
                    + File.separator + "templates"
                    + File.separator + "configuration.json"
            );
            FbbUtils.saveToSharedPreferences(applicationContext, Constants.TEMPLATE_CATEGORIES_JSON_SHARED_PREFS, fullJson);
            // Parsed here so the block below skips a second parse. If this fails the array stays
            // null, the block below tries once more and the result is an empty list.
            try {
                templateCategoriesArr = new JSONArray(fullJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // Still null when the JSON came straight from shared preferences.
            if (templateCategoriesArr == null) {
                templateCategoriesArr = new JSONArray(fullJson);
            }
            templateCategories = convertJsonArrayOfTemplateCategoryToArrayList(templateCategoriesArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return templateCategories;
    }

    /**
     * Elements that are not objects, or that TemplateCategory.from rejects with a JSONException,
     * are skipped, so the result can be shorter than the array. An empty array gives an empty
     * list.
     */
    private ArrayList<TemplateCategory> convertJsonArrayOfTemplateCategoryToArrayList(JSONArray templateCategoriesArr) {
        ArrayList<TemplateCategory> newTemplateCategories = new ArrayList<>();
        for (int index = 0; index <= templateCategoriesArr.length() - 1; index++) {
            try {
                newTemplateCategories.add(TemplateCategory.from(templateCategoriesArr.getJSONObject(index)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newTemplateCategories;
    }

    /**
     * Called once, after every download the batch started has reported success or error.
     */
    public interface DownloadRequiredInstantTemplatesListener {
        public void onDownloadRequiredInstantTemplatesDone();
    }
    /***
     * Will download and extract all of the instant templates in background if they are not already
     * present in the device.
     * downloadRequiredInstantTemplates can be called multiple times even if the templates are already downloaded
     *
     */
    boolean isDownloadingInstantTemplatesInProgress = false;
    /**
     * Counts successes and errors alike, so it reaches the total even when some downloads fail.
     */
    int currentDownloadedInstantTemplateCount = 0;
    /**
     * Counts the instant categories that are not downloaded, starts a download for each, and one
     * shared listener counts completions. For example, with 3 missing, 2 successes and 1 error
     * bring the count to 3, and only then is the flag cleared and the listener told.
     */
    public void downloadRequiredInstantTemplates(final DownloadRequiredInstantTemplatesListener listener) {
        if (!isDownloadingInstantTemplatesInProgress) {
            isDownloadingInstantTemplatesInProgress = true;
            currentDownloadedInstantTemplateCount = 0;
            int numberOfItemsToDownload = 0;
            for (TemplateCategory instantTemplateCategory : instantTemplateCategories) {
                if (!instantTemplateCategory.isDownloaded()) {
                    numberOfItemsToDownload++;
                }
            }
            log("numberOfItemsToDownload : " + numberOfItemsToDownload);
            // With nothing to download the flag is cleared and the listener is not called.
            if(numberOfItemsToDownload==0){
                isDownloadingInstantTemplatesInProgress = false;
            } else {
                // Copied to a final local so the anonymous listener can capture it.
                final int finalNumberOfItemsToDownload = numberOfItemsToDownload;
                final TemplateCategory.DownloadAndExtractArchiveListener downloadListener = new TemplateCategory.DownloadAndExtractArchiveListener() {
                    @Override
                    public void onDownloadAndExtractArchiveProgress(int progress) {

                    }

                    @Override
                    public void onDownloadAndExtractArchiveSuccess() {
                        currentDownloadedInstantTemplateCount++;
                        log("onDownloadAndExtractArchiveSuccess : " + currentDownloadedInstantTemplateCount);
                        // Equality against the fixed total, so the done callback fires on the last
                        // completion only.
                        if(currentDownloadedInstantTemplateCount== finalNumberOfItemsToDownload){
                            log("Done downloading instant templates :)");
                            isDownloadingInstantTemplatesInProgress = false;
                            listener.onDownloadRequiredInstantTemplatesDone();
                        }
                    }

                    @Override
                    public void onDownloadAndExtractArchiveError(String errorMessage) {
                        // Errors still advance the count, so one failed archive does not stop the
                        // batch from finishing.
                        currentDownloadedInstantTemplateCount++;
                        log("onDownloadAndExtractArchiveError : " + errorMessage);
                        log("onDownloadAndExtractArchiveError : " + currentDownloadedInstantTemplateCount);
                        if(currentDownloadedInstantTemplateCount== finalNumberOfItemsToDownload){
                            log("Done downloading instant templates :)");
                            isDownloadingInstantTemplatesInProgress = false;
                            listener.onDownloadRequiredInstantTemplatesDone();
                        }
                    }
                };
                for (TemplateCategory instantTemplateCategory : instantTemplateCategories) {
                    // Same test as the counting loop above, so the categories started match those
                    // counted.
                    if (!instantTemplateCategory.isDownloaded()) {
                        try {
                            instantTemplateCategory.downloadArchiveFromServerAndExtract(downloadListener);
                        } catch (Exception e) {
                            e.printStackTrace();
                            downloadListener.onDownloadAndExtractArchiveError("" + e);
                        }
                    }
                }
            }
        }
    }

    /***
     * Receives the latest template categories from the server, or the cached ones when
     * the server was checked recently.
     */
    public interface GetAllTemplatesDataListener {
        public void onGetAllTemplatesDataSuccessful(ArrayList<TemplateCategory> templateCategories);

        public void onGetAllTemplatesDataError(String errorMessage);
    }

    /**
     * Sends the device id and the stored catalog version. The reply is handled asynchronously in
     * onApiRequestDone, and the task is returned to the caller.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getAllTemplatesDataFromServer(final GetAllTemplatesDataListener listener) {
        FbbApi.ExecuteApiRequestAsyncTask executeApiRequestAsyncTask = FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject response) {
                try {
                    JSONArray templateCategoriesArr = response.getJSONArray("templateCategories");
                    // An empty array keeps the current cache and lists, but the check time and
                    // version are still stored and success is reported.
                    if (templateCategoriesArr.length() > 0) {
                        //save new catalog json to SHared prefs
                        FbbUtils.saveToSharedPreferences(applicationContext, Constants.TEMPLATE_CATEGORIES_JSON_SHARED_PREFS, templateCategoriesArr.toString());
                        ArrayList<TemplateCategory> newTemplateCategories = convertJsonArrayOfTemplateCategoryToArrayList(templateCategoriesArr);
                        // Cleared in place, not reassigned, so lists already handed out by the
                        // getters pick up the new data.
                        templateCategories.clear();
                        instantTemplateCategories.clear();
                        for(TemplateCategory newTemplateCategory : newTemplateCategories){
                            if(newTemplateCategory.isInstantTemplate()){
                                instantTemplateCategories.add(newTemplateCategory);
                            }else {
                                templateCategories.add(newTemplateCategory);
                            }
                        }
                    }
                    // The listener gets a copy of the non-instant list, so later clears of the
                    // field do not empty the list it holds.
                    ArrayList<TemplateCategory> templateCategoriesGlobal = new ArrayList<>();
                    templateCategoriesGlobal.addAll(templateCategories);
                    // Raises SelectTemplateFragment's static reloadGlobalTemplatesOnShow flag.
                    SelectTemplateFragment.reloadGlobalTemplatesOnShow = true;
                    isDataLoadedFromServerOnce = true;
                    // Starts a new twelve-hour window for isLatestAppVersionDetailsCheckedAlready.
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT, new Date().getTime());
                    // Falls back to 1 when the reply has no version. The stored value is sent as
                    // currentVersion on the next request.
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, response.optLong("version", 1));
                    listener.onGetAllTemplatesDataSuccessful(templateCategoriesGlobal);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onGetAllTemplatesDataError(e.getMessage());
                }
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                listener.onGetAllTemplatesDataError(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String data) {
                log("onApiRequestAlways :" + data);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject payloadConfig = new JSONObject();
                payloadConfig.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                // 1 until a reply has stored a version.
                payloadConfig.put("currentVersion", FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, 1));
                return payloadConfig;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_ALL_TEMPLATES_DATA;
            }
        });
        return executeApiRequestAsyncTask;
    }

    /**
     * Non-forced form: the server is asked only when the twelve-hour window has passed.
     */
    public void getLatestTemplateDataFromServerIfRequired(GetAllTemplatesDataListener listener) {
        getLatestTemplateDataFromServerIfRequired(false, listener);
    }

    /***
     *
     * @param forceLoad set to true if you want to force load the latest template data from server
     *                  even if the data is less than the expected milliseconds
     * @param listener
     */
    public void getLatestTemplateDataFromServerIfRequired(boolean forceLoad, GetAllTemplatesDataListener listener) {
        // In the cached branch the listener is called synchronously with the live list, unlike the
        // server path, which passes a copy later.
        if (forceLoad || !isLatestAppVersionDetailsCheckedAlready()) {
            //check for versions
            getAllTemplatesDataFromServer(listener);
        } else {
            log("getLatestTemplateDataFromServer: Checked already true");
            listener.onGetAllTemplatesDataSuccessful(templateCategories);
        }
    }

    /***
     * resets the sync data back to zero / no timeout. Next time a query is made to get template
     * data from server, it will definitely download from the web
     */
    public void resetSyncDataTimeout() {
        // With the key gone the stored time reads as 0, so the next non-forced request goes to the
        // server.
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT);
    }

    /**
     * True only for a stored time that is non-zero and at most twelve hours old. Checked 11 h ago:
     * 39,600,000 ≤ 43,200,000, so true. Checked 13 h ago: false. A clock set back gives a negative
     * difference, which also counts as true.
     */
    public boolean isLatestAppVersionDetailsCheckedAlready() {
        boolean isLatestAppVersionDetailsCheckedAlready = false;
        long dateLong = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT, 0);
        if (dateLong == 0) {
            isLatestAppVersionDetailsCheckedAlready = false;
        } else {
            Date date = new Date(dateLong);
            if (new Date().getTime() - date.getTime() <= Constants.VERSION_CHECK_DURATION) {
                isLatestAppVersionDetailsCheckedAlready = true;
            }
        }
        return isLatestAppVersionDetailsCheckedAlready;
    }


    /**
     * Tags each entry with the runtime class's simple name.
     */
    @Override
    public void log(String data) {
        FbbUtils.log(getClass().getSimpleName(), data);
    }

    @Override
    public void logError(String data) {
        FbbUtils.logError(getClass().getSimpleName(), data);
    }

    @Override
    public void logWarning(String data) {
        FbbUtils.logWarning(getClass().getSimpleName(), data);
    }
}
