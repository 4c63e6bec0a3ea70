/*
 * Fetches updates from the server and keeps every record of what has been handled in shared prefs,
 * so it survives restarts. getLatestErpUpdateFromServerIfRequired sends the highest stored DEFAULT
 * id as currentVersion and makes at most one request per 3 hours, using a last-checked timestamp.
 * getLatestDailyErpUpdateFromServer asks for one timing method and is never throttled.
 * setCurrentErpUpdate takes a fetched update and its JSON, stores them under a key for the
 * update's timing method, and returns whether the update was new. Both request methods only report
 * what they receive; storing it and raising the version happen only through setCurrentErpUpdate.
 */
package com.meldelia.bharatiya_janata_party_election_tool.controllers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.meldelia.bharatiya_janata_party_election_tool.models.ErpUpdate;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbLogger;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.UserRegistrationManager;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that asks the server for the latest ERP update (the notification feed) and remembers,
 * in shared prefs, the version (id) of the newest DEFAULT update handled and the last update shown
 * per timing method.
 */
public class ErpUpdatesManager implements FbbLogger {
    /**
     * Holds the application context rather than an Activity, so the long-lived singleton does not
     * keep a screen alive.
     */
    public Context applicationContext;
    public static ErpUpdatesManager sharedInstance;

    private ErpUpdatesManager(Context context) {
        this.applicationContext = context;
        if (context instanceof Activity) {
            this.applicationContext = context.getApplicationContext();
        }
    }

    /**
     * Lazy singleton; only the first caller's context is used.
     */
    public static ErpUpdatesManager getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new ErpUpdatesManager(context);
        }
        return sharedInstance;
    }

    /**
     * Private holder for the prefs keys and limits that only this class uses.
     */
    private static class Constants {
        public static final String CURRENT_ERP_UPDATE_VERSION_SHARED_PREFS = "CURRENT_ERP_UPDATE_VERSION_SHARED_PREFS";
        /**
         * Followed by the timing method name, e.g. CURRENT_ERP_UPDATE_JSON_SHARED_PREFS_EVENING.
         */
        public static final String CURRENT_ERP_UPDATE_JSON_SHARED_PREFS = "CURRENT_ERP_UPDATE_JSON_SHARED_PREFS_";
        /**
         * Stored as milliseconds since the epoch.
         */
        public static final String LATEST_ERP_UPDATE_LAST_CHECKED_AT = "LATEST_ERP_UPDATE_LAST_CHECKED_AT";
        public static final String ERP_UPDATES_DISK_CACHE_LAST_REMOVED_AT = "ERP_UPDATES_DISK_CACHE_LAST_REMOVED_AT";
        /**
         * The app version code the server filters updates by; the same value
         * ConnectivityChangedBroadcastReceiver checks against.
         */
        public static final int APP_VERSION_CODE = 7915;
        /**
         * 3 hours in milliseconds.
         */
        public static final long VERSION_CHECK_DURATION = 3 * 60 * 60 * 1000L;
    }

    /**
     * Returns 0 when nothing is stored, so the first request sends currentVersion 0.
     */
    public long getCurrentErpUpdateVersion() {
        return FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.CURRENT_ERP_UPDATE_VERSION_SHARED_PREFS, 0);
    }

    /**
     * Overwrites the stored value whatever it is; setCurrentErpUpdate calls it only to raise the
     * value.
     */
    public void setCurrentErpUpdateVersion(long version) {
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_ERP_UPDATE_VERSION_SHARED_PREFS, version);
    }

    /**
     * Stores the update as the current one of its timing method. Returns false, meaning "do not
     * show it", when it is already the stored one. A DEFAULT update also raises the current version
     * to its id.
     */
    public boolean setCurrentErpUpdate(ErpUpdate erpUpdate, JSONObject erpUpdateJsonObject) {
        // Only the stored update of the same timing method is compared, so one id is treated as
        // new once for each timing method.
        ErpUpdate previousErpUpdate = getCurrentErpUpdate(erpUpdate.getTimingMethod());
        // The match is by id only. A null previous update (none stored, or stored JSON that no
        // longer parses) means the update is new.
        if (previousErpUpdate != null && previousErpUpdate.getId() == erpUpdate.getId()) {
            log("setCurrentErpUpdate: already shown " + erpUpdate.getId());
            return false;
        }
        // For a DEFAULT update the key is CURRENT_ERP_UPDATE_JSON_SHARED_PREFS_ followed by that
        // method's text, and this overwrites the earlier update of that method.
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_ERP_UPDATE_JSON_SHARED_PREFS + erpUpdate.getTimingMethod().toString(), erpUpdateJsonObject.toString());
        // The version only goes up. For example, with stored version 12, a DEFAULT update with id
        // 10 is saved as current, but the version stays 12 and the next request still sends 12.
        if (erpUpdate.getTimingMethod() == ErpUpdate.TimingMethod.DEFAULT && erpUpdate.getId() > getCurrentErpUpdateVersion()) {
            setCurrentErpUpdateVersion(erpUpdate.getId());
        }
        return true;
    }

    /**
     * The last update stored by setCurrentErpUpdate for the timing method, or null.
     */
    public ErpUpdate getCurrentErpUpdate(ErpUpdate.TimingMethod timingMethod) {
        String json = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.CURRENT_ERP_UPDATE_JSON_SHARED_PREFS + timingMethod.toString(), null);
        // Covers both a missing key (the null default) and an empty stored string.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return ErpUpdate.from(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public interface GetLatestErpUpdateListener {
        /**
         * erpUpdate is null when there is no newer update or the server was checked recently.
         */
        void onGetLatestErpUpdateSuccessful(ErpUpdate erpUpdate, JSONObject erpUpdateJsonObject);

        void onGetLatestErpUpdateError(String errorMessage);
    }

    /***
     * @param forceLoad true to ask the server even when it was checked within the last 3 hours
     */
    public void getLatestErpUpdateFromServerIfRequired(boolean forceLoad, final GetLatestErpUpdateListener listener) {
        // Skipping still reports success with nulls, so the caller cannot tell a recent check from
        // "no newer update".
        if (!forceLoad && isLatestErpUpdateCheckedAlready()) {
            log("getLatestErpUpdateFromServerIfRequired: Checked already true");
            listener.onGetLatestErpUpdateSuccessful(null, null);
            return;
        }
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject response) {
                // The timestamp is saved before parsing, so a response with no update, or one that
                // fails to parse, still starts the 3-hour window; a failed request does not.
                FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_ERP_UPDATE_LAST_CHECKED_AT, new Date().getTime());
                // Returns null when the field is missing or is not an object.
                JSONObject erpUpdateJsonObject = response.optJSONObject("erpUpdate");
                if (erpUpdateJsonObject == null) {
                    listener.onGetLatestErpUpdateSuccessful(null, null);
                    return;
                }
                try {
                    // Nothing is stored here; currentVersion changes only once the caller passes
                    // the update to setCurrentErpUpdate.
                    listener.onGetLatestErpUpdateSuccessful(ErpUpdate.from(erpUpdateJsonObject), erpUpdateJsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onGetLatestErpUpdateError("" + e);
                }
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                listener.onGetLatestErpUpdateError(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String data) {
                log("onApiRequestAlways :" + data);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject payloadConfig = new JSONObject();
                payloadConfig.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                // Sends the highest DEFAULT id handled so far, or 0 before any.
                payloadConfig.put("currentVersion", getCurrentErpUpdateVersion());
                payloadConfig.put("appVersionCode", Constants.APP_VERSION_CODE);
                return payloadConfig;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_LATEST_ERP_UPDATE;
            }
        });
    }

    public interface GetLatestDailyErpUpdateListener {
        void onGetLatestDailyErpUpdateSuccessful(ErpUpdate erpUpdate, JSONObject erpUpdateJsonObject);

        void onGetLatestDailyErpUpdateError(String errorMessage);
    }

    /**
     * Asks for the newest not-expired update of the timing method. "No update" is reported as an
     * error, so the success callback always gets an update.
     */
    public void getLatestDailyErpUpdateFromServer(final ErpUpdate.TimingMethod timingMethod, final GetLatestDailyErpUpdateListener listener) {
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject response) {
                // Nothing is saved and no last-checked time is recorded, so every call reaches the
                // server.
                JSONObject erpUpdateJsonObject = response.optJSONObject("erpUpdate");
                if (erpUpdateJsonObject == null) {
                    listener.onGetLatestDailyErpUpdateError("No " + timingMethod + " erp update");
                    return;
                }
                try {
                    listener.onGetLatestDailyErpUpdateSuccessful(ErpUpdate.from(erpUpdateJsonObject), erpUpdateJsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure goes to the error callback, keeping the promise that success
                    // always carries an update.
                    listener.onGetLatestDailyErpUpdateError("" + e);
                }
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                listener.onGetLatestDailyErpUpdateError(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String data) {
                log("onApiRequestAlways :" + data);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject payloadConfig = new JSONObject();
                // Sent as the same text that names the prefs key suffix in setCurrentErpUpdate.
                payloadConfig.put("timingMethod", timingMethod.toString());
                payloadConfig.put("appVersionCode", Constants.APP_VERSION_CODE);
                return payloadConfig;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_LATEST_DAILY_ERP_UPDATE;
            }
        });
    }

    /***
     * The next query for the latest erp update will go to the server.
     */
    public void resetSyncDataTimeout() {
        // With the key removed, the read falls back to 0, which isLatestErpUpdateCheckedAlready
        // treats as never checked.
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_ERP_UPDATE_LAST_CHECKED_AT);
    }

    public boolean isLatestErpUpdateCheckedAlready() {
        long dateLong = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_ERP_UPDATE_LAST_CHECKED_AT, 0);
        // For example, after a check at time T this returns true up to and including T plus 3
        // hours and false 1 ms later. A saved time later than now gives a negative difference,
        // which also counts as checked.
        return dateLong != 0 && new Date().getTime() - dateLong <= Constants.VERSION_CHECK_DURATION;
    }

    /**
     * Trims old thumbnails from Erp_Updates, as TrendingWorksManager does for its folder.
     */
    public void removePreviousDaysImagesFromDiskCacheIfRequired() {
        FbbFileSystem.removePreviousDaysFilesIfRequired(applicationContext, FbbFileSystem.getErpUpdatesDirectory(), Constants.ERP_UPDATES_DISK_CACHE_LAST_REMOVED_AT);
    }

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
