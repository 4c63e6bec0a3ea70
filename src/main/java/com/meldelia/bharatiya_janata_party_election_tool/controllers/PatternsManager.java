package com.meldelia.bharatiya_janata_party_election_tool.controllers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.meldelia.bharatiya_janata_party_election_tool.models.PatternCategory;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbLogger;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.UserRegistrationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds the pattern catalogue. It is filled from the cached JSON (or the bundled
 * asset on first run) at construction and replaced in place when the server sends a non-empty
 * catalogue, at most once per 12 hours unless forced.
 */
public class PatternsManager implements FbbLogger {
    ArrayList<PatternCategory> patternCategories;
    public Context applicationContext;
    public static PatternsManager sharedInstance;

    private PatternsManager(Context context) {
        this.applicationContext = context;
        if (context instanceof Activity) {
            this.applicationContext = context.getApplicationContext();
        }
        patternCategories = new ArrayList<>();
        patternCategories.addAll(convertJsonArrayToArrayList(getCatalogueJsonArrayFromSharedPrefs()));
    }

    public static PatternsManager getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new PatternsManager(context);
        }
        return sharedInstance;
    }

    /**
     * Returns the first category with a matching id, or null when none matches.
     */
    public PatternCategory getPatternCategoryFromCache(long categoryId) {
        for (PatternCategory patternCategory : patternCategories) {
            if (patternCategory.getId() == categoryId) {
                return patternCategory;
            }
        }
        return null;
    }

    private static class Constants {
        public static final String CATALOGUE_JSON_SHARED_PREFS = "PATTERN_CATEGORIES_JSON_SHARED_PREFS";
        public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "PATTERN_CATEGORIES_CURRENT_VERSION_CODE_SHARED_PREFS";
        public static final String LATEST_VERSION_LAST_CHECKED_AT = "LATEST_PATTERNS_VERSION_LAST_CHECKED_AT";
        public static final String ASSETS_CONFIGURATION_JSON = "editor" + File.separator + "patterns" + File.separator + "configuration.json";
        public static final String RESPONSE_ARRAY_KEY = "patternCategories";
        /**
         * 12 hours in milliseconds.
         */
        public static final long VERSION_CHECK_DURATION = 12 * 60 * 60 * 1000L;
    }

    /**
     * Reads the cached catalogue; on first run the bundled asset JSON is copied into prefs first.
     * An unreadable catalogue gives an empty array.
     */
    private JSONArray getCatalogueJsonArrayFromSharedPrefs() {
        String fullJson = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.CATALOGUE_JSON_SHARED_PREFS, null);
        if (TextUtils.isEmpty(fullJson)) {
            log("Is Empty, getting from assets");
            fullJson = FbbUtils.getJsonFromAssets(applicationContext, Constants.ASSETS_CONFIGURATION_JSON);
            FbbUtils.saveToSharedPreferences(applicationContext, Constants.CATALOGUE_JSON_SHARED_PREFS, fullJson);
        }
        try {
            return new JSONArray(fullJson);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * Elements that fail to parse are skipped one by one.
     */
    private ArrayList<PatternCategory> convertJsonArrayToArrayList(JSONArray jsonArray) {
        ArrayList<PatternCategory> newItems = new ArrayList<>();
        for (int index = 0; index < jsonArray.length(); index++) {
            try {
                newItems.add(PatternCategory.from(jsonArray.getJSONObject(index)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newItems;
    }

    public interface GetAllPatternCategoriesListener {
        public void onGetAllPatternCategoriesSuccessful(ArrayList<PatternCategory> patternCategories);

        public void onGetAllPatternCategoriesError(String errorMessage);
    }

    public FbbApi.ExecuteApiRequestAsyncTask getAllPatternCategoriesFromServer(final GetAllPatternCategoriesListener listener) {
        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject response) {
                try {
                    JSONArray jsonArray = response.getJSONArray(Constants.RESPONSE_ARRAY_KEY);
                    // An empty array means the cache is current: it is kept as it is.
                    if (jsonArray.length() > 0) {
                        FbbUtils.saveToSharedPreferences(applicationContext, Constants.CATALOGUE_JSON_SHARED_PREFS, jsonArray.toString());
                        patternCategories.clear();
                        patternCategories.addAll(convertJsonArrayToArrayList(jsonArray));
                    }
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_VERSION_LAST_CHECKED_AT, new Date().getTime());
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, response.optLong("version", 1));
                    listener.onGetAllPatternCategoriesSuccessful(patternCategories);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onGetAllPatternCategoriesError("" + e);
                }
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                listener.onGetAllPatternCategoriesError(errorMessage);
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
                return FbbApi.ApiEndpoints.GET_ALL_PATTERNS_DATA;
            }
        });
    }

    /***
     * @param forceLoad true to ask the server even when it was checked within the last 12 hours
     */
    public void getLatestPatternCategoriesFromServerIfRequired(boolean forceLoad, GetAllPatternCategoriesListener listener) {
        if (forceLoad || !isLatestDataCheckedAlready()) {
            getAllPatternCategoriesFromServer(listener);
        } else {
            log("getLatestPatternCategoriesFromServerIfRequired: Checked already true");
            listener.onGetAllPatternCategoriesSuccessful(patternCategories);
        }
    }

    /***
     * The next query for pattern data will go to the server.
     */
    public void resetSyncDataTimeout() {
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_VERSION_LAST_CHECKED_AT);
    }

    public boolean isLatestDataCheckedAlready() {
        long dateLong = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_VERSION_LAST_CHECKED_AT, 0);
        return dateLong != 0 && new Date().getTime() - dateLong <= Constants.VERSION_CHECK_DURATION;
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
