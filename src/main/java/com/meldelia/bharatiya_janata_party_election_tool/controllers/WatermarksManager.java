/*
 * Keeps the watermark list in memory, loaded from a JSON array cached in shared preferences, and
 * refreshes it from the server at most once every twenty-four hours unless forced. A non-empty
 * reply overwrites the cached JSON, and the list is then rebuilt from that cache, so memory and
 * storage hold the same data. Separately, it supplies a default watermark bitmap. It decodes a
 * fixed file in the watermarks directory and, when that file is absent, starts a download to that
 * same path so a later call can find it. One instance, created on the first getInstance call,
 * holds all this state.
 */
package com.meldelia.bharatiya_janata_party_election_tool.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.meldelia.bharatiya_janata_party_election_tool.models.WatermarkItem;
import com.meldelia.boilerplate.media.FileIconLoader;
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

public class WatermarksManager implements FbbLogger {
    /**
     * Created on the first getInstance call; later calls ignore their context.
     */
    public static WatermarksManager sharedInstance;
    public Context applicationContext;
    /**
     * Cleared and refilled, never reassigned here, so the list returned by
     * getWatermarkItems(false) reflects later reloads.
     */
    ArrayList<WatermarkItem> allWatermarksCache = new ArrayList<WatermarkItem>();
    /**
     * Decoded once and reused until the system recycles it.
     */
    private Bitmap defaultWatermark = null;


    /**
     * Loads only from shared preferences, with no bundled fallback, so the list stays empty until
     * a server reply has been cached.
     */
    private WatermarksManager(Context context) {
        this.applicationContext = context;
        if (context instanceof Activity) {
            this.applicationContext = context.getApplicationContext();
        }
        initWatermarkItemsFromSharedPrefs();
    }

    public static WatermarksManager getInstance(Context context) {
        if (sharedInstance != null) {
            return sharedInstance;
        } else {
            sharedInstance = new WatermarksManager(context);
            return sharedInstance;
        }
    }

    /**
     * When the cache is missing, empty or unparsable, the list is left empty.
     */
    public void initWatermarkItemsFromSharedPrefs(){
        if(allWatermarksCache==null){
            allWatermarksCache = new ArrayList<>();
        }
        allWatermarksCache.clear();
        String watermarkJsonFromSharedPrefs = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.WATERMARK_DATA_JSON_SHARED_PREFS, null);
        JSONArray watermarkArr;
        if(!TextUtils.isEmpty(watermarkJsonFromSharedPrefs)){
            try {
                watermarkArr = new JSONArray(watermarkJsonFromSharedPrefs);
                allWatermarksCache.addAll(convertJsonArrayOfWatermarkItemsToArrayList(watermarkArr));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Elements that fail to parse are skipped, so the result can be shorter than the array.
     */
    private ArrayList<WatermarkItem> convertJsonArrayOfWatermarkItemsToArrayList(JSONArray trendingWorksArr) {
        ArrayList<WatermarkItem> newWatermarkItems = new ArrayList<WatermarkItem>();
        for (int index = 0; index <= trendingWorksArr.length() - 1; index++) {
            try {
                WatermarkItem watermarkItem = WatermarkItem.from(trendingWorksArr.getJSONObject(index));
                newWatermarkItems.add(watermarkItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newWatermarkItems;
    }

    /**
     * true returns a new filtered list; false returns the live cache itself.
     */
    public ArrayList<WatermarkItem> getWatermarkItems(boolean defaultWatermarkOnly) {
        if(defaultWatermarkOnly){
            ArrayList<WatermarkItem> defaultWatermarks = new ArrayList<WatermarkItem>();
            for(WatermarkItem watermarkItem : allWatermarksCache){
                if(watermarkItem.isShownInDefaultWatermarkList()){
                    defaultWatermarks.add(watermarkItem);
                }
            }
            return defaultWatermarks;
        } else {
            return allWatermarksCache;
        }
    }

    /**
     * Linear search; returns null when no id matches.
     */
    public WatermarkItem getWatermarkFromCache(long id) {
        WatermarkItem toReturn = null;
        for (WatermarkItem watermarkItem : allWatermarksCache) {
            if (watermarkItem.getId() == id) {
                toReturn = watermarkItem;
                break;
            }
        }
        return toReturn;
    }

    /***
     * Receives the latest watermark items from the server, or the cached ones when
     * the server was checked within the last 24 hours.
     */
    public interface GetAllWatermarkItemsListener {
        public void onGetAllWatermarkItemsSuccessful(ArrayList<WatermarkItem> watermarkItems);

        public void onGetAllWatermarkItemsError(String errorMessage);
    }

    /**
     * Sends the device id and the stored watermark version. The reply is handled asynchronously,
     * and the task is returned to the caller.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getAllWatermarkItemsFromServer(final GetAllWatermarkItemsListener listener) {
        FbbApi.ExecuteApiRequestAsyncTask executeApiRequestAsyncTask = FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject response) {
                try {
                    JSONArray watermarksArr = response.getJSONArray("watermarks");
                    // An empty array keeps the current list, but the check time and version are
                    // still stored.
                    if (watermarksArr.length() > 0) {
                        //save new catalog json to SHared prefs
                        FbbUtils.saveToSharedPreferences(applicationContext, Constants.WATERMARK_DATA_JSON_SHARED_PREFS, watermarksArr.toString());
                        // Reloaded from the saved JSON rather than parsed directly, so memory
                        // matches what is on disk.
                        initWatermarkItemsFromSharedPrefs();
                    }
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_WATERMARKS_VERSION_LAST_CHECKED_AT, new Date().getTime());
                    // Falls back to 1 when the reply has no version.
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, response.optLong("version", 1));
                    listener.onGetAllWatermarkItemsSuccessful(allWatermarksCache);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onGetAllWatermarkItemsError("" + e);
                }
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                listener.onGetAllWatermarkItemsError(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String data) {
                log("onApiRequestAlways :" + data);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject payloadConfig = new JSONObject();
                payloadConfig.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                payloadConfig.put("currentVersion", FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, 1));
                return payloadConfig;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_WATERMARKS;
            }
        });
        return executeApiRequestAsyncTask;
    }

    /***
     * @param forceLoad set to true if you want to force load the latest watermark data from server
     *                  even if the data is less than the expected milliseconds
     * @param listener
     */
    public void getLatestWatermarkItemsFromServerIfRequired(boolean forceLoad, final GetAllWatermarkItemsListener listener) {
        // When the window has not passed, the listener is called synchronously with the live
        // cache.
        if (forceLoad || !isLatestAppVersionDetailsCheckedAlready()) {
            //check for versions
            getAllWatermarkItemsFromServer(listener);
        } else {
            log("getLatestTemplateDataFromServer: Checked already true");
            listener.onGetAllWatermarkItemsSuccessful(allWatermarksCache);
        }
    }

    /***
     * resets the sync data back to zero / no timeout. Next time a query is made to get watermark
     * data from server, it will definitely download from the web
     */
    public void resetSyncDataTimeout() {
        // Removing the key makes the stored time read as 0, so the next non-forced request goes to
        // the server.
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_WATERMARKS_VERSION_LAST_CHECKED_AT);
    }

    /**
     * True only for a stored time that is non-zero and at most 86,400,000 ms old. Checked 20 h
     * ago: true. Checked 25 h ago: false.
     */
    public boolean isLatestAppVersionDetailsCheckedAlready() {
        boolean isLatestAppVersionDetailsCheckedAlready = false;
        long dateLong = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_WATERMARKS_VERSION_LAST_CHECKED_AT, 0);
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
     * Returns the cached bitmap unless it has been recycled. Otherwise it decodes the file through
     * FileIconLoader at PX_400 size. When the file is absent it starts a download and returns
     * null, and a later call picks up the downloaded file. Exceptions are printed and the current
     * field value is returned.
     */
    public Bitmap getDefaultWatermark() {
        try {
            if (defaultWatermark != null) {
                if (defaultWatermark.isRecycled()) {
                    defaultWatermark = null;
                } else {
                    return defaultWatermark;
                }
            }
            File watermarksCategoryDir = FbbFileSystem.getWatermarksDirectory();
            if(!watermarksCategoryDir.exists()){
                // Ensures the directory exists before the file path is built.
                watermarksCategoryDir.mkdirs();
            }
            // Must match the name that downloadDefaultWatermark saves to, or the downloaded file
            // would never be found.
            String fileName = "mtm.mtmi";
            File mtmiFile = new File(watermarksCategoryDir, fileName);
            if(mtmiFile.exists()){
                defaultWatermark = FileIconLoader.getBitmapIcon(applicationContext, mtmiFile, true, FileIconLoader.THUMBNAIL_SIZE.PX_400);
            } else {
                downloadDefaultWatermark();
            }
        }catch (Exception e){
           e.printStackTrace();
        }
        return defaultWatermark;
    }

    /**
     * Static, and set only after a successful download, so later calls in the same process skip
     * the download. A failure leaves it false, so the next call retries.
     */
    public static boolean isWatermarkDownloadInThisSession = false;
    public void downloadDefaultWatermark() {
        if(!isWatermarkDownloadInThisSession){
            FbbApi.downloadFileFromNetwork(new FbbApi.DownloadFileListener() {
                @Override
                public void onBeforeStart() {}

                @Override
                public String getDownloadUrl() {
                    // Built from FbbApi.ERP_TRIMMED_ROOT plus a fixed file name.
                    String downloadUrl = FbbApi.ERP_TRIMMED_ROOT + "/mtm_default_watermark_4800_plus.png";
                    return downloadUrl;
                }

                @Override
                public String getFilePathToSave() {
                    // Creates the directory first so the download has a folder to write into.
                    File watermarksCategoryDir = FbbFileSystem.getWatermarksDirectory();
                    if(!watermarksCategoryDir.exists()){
                        watermarksCategoryDir.mkdirs();
                    }
                    String fileName = "mtm.mtmi";
                    File mtmiFile = new File(watermarksCategoryDir, fileName);
                    return mtmiFile.getAbsolutePath();
                }

                @Override
                public int getFileLengthInBytes() {
                    return 0;
                }

                @Override
                public void onDownloadProgress(int progress) {}

                @Override
                public void onDownloadSuccessful() {
                    isWatermarkDownloadInThisSession = true;
                }

                @Override
                public void onDownloadFailed(String errorMessage) {}

                @Override
                public void onDownloadAlways(String data) {}
            });
        }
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

    private static class Constants {
        public static final String WATERMARK_DATA_JSON_SHARED_PREFS = "WATERMARK_DATA_JSON_SHARED_PREFS";
        public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "WATERMARK_CURRENT_VERSION_CODE_SHARED_PREFS";
        public static final String LATEST_WATERMARKS_VERSION_LAST_CHECKED_AT = "LATEST_WATERMARKS_VERSION_LAST_CHECKED_AT";
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is twenty-four hours.
         */
        public static final long VERSION_CHECK_DURATION = 24 * 60 * 60 * 1000L;
    }

}
