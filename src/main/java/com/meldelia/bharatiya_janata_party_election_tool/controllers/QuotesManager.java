package com.meldelia.bharatiya_janata_party_election_tool.controllers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.meldelia.bharatiya_janata_party_election_tool.models.QuoteCategory;
import com.meldelia.boilerplate.utils.AsyncTaskV2;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbLogger;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.UserRegistrationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds the quote catalogue. It is filled from the cached JSON at construction
 * and replaced in place when the server sends a non-empty catalogue, at most once per 12 hours
 * unless forced.
 */
public class QuotesManager implements FbbLogger {
    ArrayList<QuoteCategory> quoteCategories;
    public Context applicationContext;
    public static QuotesManager sharedInstance;

    private QuotesManager(Context context) {
        this.applicationContext = context;
        if (context instanceof Activity) {
            this.applicationContext = context.getApplicationContext();
        }
        quoteCategories = new ArrayList<>();
        quoteCategories.addAll(convertJsonArrayToArrayList(getCatalogueJsonArrayFromSharedPrefs()));
    }

    public static boolean hasSharedInstance() {
        return sharedInstance != null;
    }

    public interface InitSingletonAsyncListener {
        void onInitialized();
    }

    /**
     * Builds the instance off the UI thread, then refreshes the catalogue from the server when
     * due. The listener is called on the UI thread once that is done, whatever its outcome.
     */
    public static void initSharedInstanceAsync(final Context context, final InitSingletonAsyncListener listener) {
        AsyncTaskV2<String, String, QuotesManager> asyncTaskV2 = new AsyncTaskV2<String, String, QuotesManager>() {
            @Override
            protected QuotesManager doInBackground(String... strings) {
                return new QuotesManager(context);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return EXECUTORS.PARALLEL;
            }

            @Override
            public void cancelAsyncTask(boolean interrupt) {
                cancel(true);
            }

            @Override
            protected void onPostExecute(QuotesManager quotesManager) {
                if (sharedInstance == null) {
                    sharedInstance = quotesManager;
                }
                sharedInstance.getLatestQuoteCategoriesFromServerIfRequired(false, new GetAllQuoteCategoriesListener() {
                    @Override
                    public void onGetAllQuoteCategoriesSuccessful(ArrayList<QuoteCategory> quoteCategories) {
                        listener.onInitialized();
                    }

                    @Override
                    public void onGetAllQuoteCategoriesError(String errorMessage) {
                        listener.onInitialized();
                    }
                });
            }
        };
        asyncTaskV2.executeOnPreferredExecutor();
    }

    public static QuotesManager getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new QuotesManager(context);
        }
        return sharedInstance;
    }

    public ArrayList<QuoteCategory> getQuoteCategories() {
        return quoteCategories;
    }

    /**
     * Returns the first category with a matching id, or null when none matches.
     */
    public QuoteCategory getQuoteCategoryFromCache(long categoryId) {
        for (QuoteCategory quoteCategory : quoteCategories) {
            if (quoteCategory.getId() == categoryId) {
                return quoteCategory;
            }
        }
        return null;
    }

    private static class Constants {
        public static final String CATALOGUE_JSON_SHARED_PREFS = "QUOTE_CATEGORIES_JSON_SHARED_PREFS";
        public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "QUOTE_CATEGORIES_CURRENT_VERSION_CODE_SHARED_PREFS";
        public static final String LATEST_VERSION_LAST_CHECKED_AT = "LATEST_QUOTES_VERSION_LAST_CHECKED_AT";
        public static final String RESPONSE_ARRAY_KEY = "quoteCategories";
        /**
         * 12 hours in milliseconds.
         */
        public static final long VERSION_CHECK_DURATION = 12 * 60 * 60 * 1000L;
    }

    /**
     * Reads the cached catalogue. There is no bundled quotes asset, so before the first server
     * fetch the catalogue is empty.
     */
    private JSONArray getCatalogueJsonArrayFromSharedPrefs() {
        String fullJson = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.CATALOGUE_JSON_SHARED_PREFS, null);
        try {
            return new JSONArray(TextUtils.isEmpty(fullJson) ? "[]" : fullJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * Elements that fail to parse are skipped one by one.
     */
    private ArrayList<QuoteCategory> convertJsonArrayToArrayList(JSONArray jsonArray) {
        ArrayList<QuoteCategory> newItems = new ArrayList<>();
        for (int index = 0; index < jsonArray.length(); index++) {
            try {
                newItems.add(QuoteCategory.from(jsonArray.getJSONObject(index)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newItems;
    }

    public interface GetAllQuoteCategoriesListener {
        public void onGetAllQuoteCategoriesSuccessful(ArrayList<QuoteCategory> quoteCategories);

        public void onGetAllQuoteCategoriesError(String errorMessage);
    }

    public FbbApi.ExecuteApiRequestAsyncTask getAllQuoteCategoriesFromServer(final GetAllQuoteCategoriesListener listener) {
        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject response) {
                try {
                    JSONArray jsonArray = response.getJSONArray(Constants.RESPONSE_ARRAY_KEY);
                    // An empty array means the cache is current: it is kept as it is.
                    if (jsonArray.length() > 0) {
                        FbbUtils.saveToSharedPreferences(applicationContext, Constants.CATALOGUE_JSON_SHARED_PREFS, jsonArray.toString());
                        quoteCategories.clear();
                        quoteCategories.addAll(convertJsonArrayToArrayList(jsonArray));
                    }
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_VERSION_LAST_CHECKED_AT, new Date().getTime());
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, response.optLong("version", 1));
                    listener.onGetAllQuoteCategoriesSuccessful(quoteCategories);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onGetAllQuoteCategoriesError("" + e);
                }
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                listener.onGetAllQuoteCategoriesError(errorMessage);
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
                return FbbApi.ApiEndpoints.GET_ALL_QUOTES_DATA;
            }
        });
    }

    /***
     * @param forceLoad true to ask the server even when it was checked within the last 12 hours
     */
    public void getLatestQuoteCategoriesFromServerIfRequired(boolean forceLoad, GetAllQuoteCategoriesListener listener) {
        if (forceLoad || !isLatestDataCheckedAlready()) {
            getAllQuoteCategoriesFromServer(listener);
        } else {
            log("getLatestQuoteCategoriesFromServerIfRequired: Checked already true");
            listener.onGetAllQuoteCategoriesSuccessful(quoteCategories);
        }
    }

    /***
     * The next query for quote data will go to the server.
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
