package com.meldelia.bharatiya_janata_party_election_tool.controllers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbLogger;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.UserRegistrationManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the clip art, background frame, pattern and quote managers share: a catalogue of
 * categories filled from the cached JSON (or the bundled asset on first run, where there is one)
 * at construction, and replaced in place when the server sends a non-empty catalogue, at most
 * once per 12 hours unless forced.
 */
abstract class CatalogueManager<T> implements FbbLogger {

    /**
     * 12 hours in milliseconds.
     */
    private static final long VERSION_CHECK_DURATION = 12 * 60 * 60 * 1000L;

    interface CatalogueListener<T> {
        void onCatalogueSuccessful(ArrayList<T> categories);

        void onCatalogueError(String errorMessage);
    }

    /**
     * Filled once from the cache in the constructor. After that it changes only when the server
     * sends a non-empty array. Callers receive this same instance.
     */
    final ArrayList<T> categories = new ArrayList<>();
    public Context applicationContext;
    private final String prefsKey;
    private final String assetsConfigurationJson;
    private final String responseArrayKey;
    private final FbbApi.ApiEndpoints apiEndpoint;

    /**
     * @param prefsKey                the name the cached catalogue, its version and its last
     *                                check are kept under
     * @param assetsConfigurationJson the bundled catalogue, or null when there is none
     */
    CatalogueManager(Context context, String prefsKey, String assetsConfigurationJson, String responseArrayKey, FbbApi.ApiEndpoints apiEndpoint) {
        this.applicationContext = context;
        // An Activity is swapped for its application context, so the long-lived manager does not
        // hold the Activity. Other contexts are kept as given.
        if (context instanceof Activity) {
            this.applicationContext = context.getApplicationContext();
        }
        this.prefsKey = prefsKey;
        this.assetsConfigurationJson = assetsConfigurationJson;
        this.responseArrayKey = responseArrayKey;
        this.apiEndpoint = apiEndpoint;
        // The constructor reads prefs, and on first run the asset file, synchronously.
        categories.addAll(convertJsonArrayToArrayList(getCatalogueJsonArrayFromSharedPrefs()));
    }

    protected abstract T from(JSONObject jsonObject) throws JSONException;

    protected abstract long getId(T category);

    /**
     * Returns the first category with a matching id, or null when none matches.
     */
    T getCategory(long categoryId) {
        for (T category : categories) {
            if (getId(category) == categoryId) {
                return category;
            }
        }
        return null;
    }

    private String getCatalogueJsonPrefsKey() {
        return prefsKey + "_JSON_SHARED_PREFS";
    }

    private String getCurrentVersionCodePrefsKey() {
        return prefsKey + "_CURRENT_VERSION_CODE_SHARED_PREFS";
    }

    private String getLatestVersionLastCheckedAtPrefsKey() {
        return prefsKey + "_LATEST_VERSION_LAST_CHECKED_AT";
    }

    /**
     * Reads the cached catalogue; on first run the bundled asset JSON, if any, is copied into
     * prefs first. An unreadable or missing catalogue gives an empty array.
     */
    private JSONArray getCatalogueJsonArrayFromSharedPrefs() {
        String fullJson = FbbUtils.getStringFromSharedPreferences(applicationContext, getCatalogueJsonPrefsKey(), null);
        // On first run the asset JSON is saved into prefs, so later constructions read only prefs.
        if (TextUtils.isEmpty(fullJson) && assetsConfigurationJson != null) {
            log("Is Empty, getting from assets");
            fullJson = FbbUtils.getJsonFromAssets(applicationContext, assetsConfigurationJson);
            FbbUtils.saveToSharedPreferences(applicationContext, getCatalogueJsonPrefsKey(), fullJson);
        }
        try {
            // A null or empty string parses as "[]", so the catalogue starts empty.
            return new JSONArray(TextUtils.isEmpty(fullJson) ? "[]" : fullJson);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * Elements that fail to parse are skipped one by one.
     */
    private ArrayList<T> convertJsonArrayToArrayList(JSONArray jsonArray) {
        ArrayList<T> newItems = new ArrayList<>();
        for (int index = 0; index < jsonArray.length(); index++) {
            try {
                // A malformed element is skipped on its own. For example, three elements with the
                // second bad give two categories.
                newItems.add(from(jsonArray.getJSONObject(index)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newItems;
    }

    private FbbApi.ExecuteApiRequestAsyncTask getCatalogueFromServer(final CatalogueListener<T> listener) {
        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject response) {
                try {
                    // A missing array key throws and goes to the error callback. No check time is
                    // saved then, so the next call asks the server again.
                    JSONArray jsonArray = response.getJSONArray(responseArrayKey);
                    // An empty array means the cache is current: it is kept as it is.
                    if (jsonArray.length() > 0) {
                        // The raw array is cached before the in-memory list is swapped.
                        FbbUtils.saveToSharedPreferences(applicationContext, getCatalogueJsonPrefsKey(), jsonArray.toString());
                        categories.clear();
                        categories.addAll(convertJsonArrayToArrayList(jsonArray));
                    }
                    // Saved even for an empty array, so an unchanged catalogue still restarts the
                    // 12-hour window.
                    FbbUtils.saveToSharedPreferences(applicationContext, getLatestVersionLastCheckedAtPrefsKey(), new Date().getTime());
                    // A response without "version" stores 1. That value is what currentVersion
                    // sends next time.
                    FbbUtils.saveToSharedPreferences(applicationContext, getCurrentVersionCodePrefsKey(), response.optLong("version", 1));
                    listener.onCatalogueSuccessful(categories);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onCatalogueError("" + e);
                }
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                listener.onCatalogueError(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String data) {
                log("onApiRequestAlways :" + data);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject payloadConfig = new JSONObject();
                payloadConfig.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                // 1 until the server has answered once.
                payloadConfig.put("currentVersion", FbbUtils.getLongFromSharedPreferences(applicationContext, getCurrentVersionCodePrefsKey(), 1));
                return payloadConfig;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return apiEndpoint;
            }
        });
    }

    /***
     * @param forceLoad true to ask the server even when it was checked within the last 12 hours
     */
    void getLatestCatalogueFromServerIfRequired(boolean forceLoad, CatalogueListener<T> listener) {
        // The server is asked when forced, or when the last check is missing or older than 12
        // hours.
        if (forceLoad || !isLatestDataCheckedAlready()) {
            getCatalogueFromServer(listener);
        } else {
            log("getLatestCatalogueFromServerIfRequired: Checked already true");
            listener.onCatalogueSuccessful(categories);
        }
    }

    /***
     * The next query for this catalogue will go to the server.
     */
    public void resetSyncDataTimeout() {
        FbbUtils.removeFromSharedPreferences(applicationContext, getLatestVersionLastCheckedAtPrefsKey());
    }

    public boolean isLatestDataCheckedAlready() {
        long dateLong = FbbUtils.getLongFromSharedPreferences(applicationContext, getLatestVersionLastCheckedAtPrefsKey(), 0);
        // 0 means never checked, or reset. For example, a check at 09:00 covers calls up to 21:00;
        // after that the server is asked. A clock set back makes the difference negative, which
        // also counts as checked.
        return dateLong != 0 && new Date().getTime() - dateLong <= VERSION_CHECK_DURATION;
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
