package com.meldelia.bharatiya_janata_party_election_tool.controllers;

import android.content.Context;

import com.meldelia.bharatiya_janata_party_election_tool.models.QuoteCategory;
import com.meldelia.boilerplate.utils.AsyncTaskV2;
import com.meldelia.boilerplate.utils.FbbApi;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds the quote catalogue, refreshed from the server (see CatalogueManager).
 * There is no bundled quotes asset, so before the first server fetch the catalogue is empty.
 */
public class QuotesManager extends CatalogueManager<QuoteCategory> {
    public static QuotesManager sharedInstance;

    /**
     * Set once initSharedInstanceAsync has asked the server (when due); an instance made by
     * getInstance alone, as the daily "new quotes" update does, has not.
     */
    private boolean isInitializedAsync;

    private QuotesManager(Context context) {
        // The null asset path means there is nothing bundled to fall back on.
        super(context, "QUOTE_CATEGORIES", null, "quoteCategories", FbbApi.ApiEndpoints.GET_ALL_QUOTES_DATA);
    }

    /**
     * Reports false for an instance made only through getInstance, until initSharedInstanceAsync
     * has finished on it.
     */
    public static boolean hasSharedInstance() {
        return sharedInstance != null && sharedInstance.isInitializedAsync;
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
                // Construction is the part that runs off the UI thread.
                return new QuotesManager(context);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return EXECUTORS.PARALLEL;
            }

            @Override
            public void cancelAsyncTask(boolean interrupt) {
                // Always interrupts, whatever the interrupt argument says.
                cancel(true);
            }

            @Override
            protected void onPostExecute(QuotesManager quotesManager) {
                // getInstance may have made an instance while this task ran. That one is kept and
                // the new one dropped, so references already handed out stay current.
                if (sharedInstance == null) {
                    sharedInstance = quotesManager;
                }
                // Set before the server call, so hasSharedInstance is true even while that request
                // runs or if it fails.
                sharedInstance.isInitializedAsync = true;
                sharedInstance.getLatestCatalogueFromServerIfRequired(false, new CatalogueListener<QuoteCategory>() {
                    @Override
                    public void onCatalogueSuccessful(ArrayList<QuoteCategory> quoteCategories) {
                        // Success and error both end in onInitialized, so a failed refresh never
                        // blocks start-up.
                        listener.onInitialized();
                    }

                    @Override
                    public void onCatalogueError(String errorMessage) {
                        listener.onInitialized();
                    }
                });
            }
        };
        asyncTaskV2.executeOnPreferredExecutor();
    }

    /**
     * Only the first call's context is used; later calls get the same instance.
     */
    public static QuotesManager getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new QuotesManager(context);
        }
        return sharedInstance;
    }

    @Override
    protected QuoteCategory from(JSONObject jsonObject) throws JSONException {
        return QuoteCategory.from(jsonObject);
    }

    @Override
    protected long getId(QuoteCategory quoteCategory) {
        return quoteCategory.getId();
    }

    public ArrayList<QuoteCategory> getQuoteCategories() {
        // Callers get the list object the manager itself holds, not a snapshot.
        return categories;
    }

    /**
     * Returns the first category with a matching id, or null when none matches.
     */
    public QuoteCategory getQuoteCategoryFromCache(long categoryId) {
        return getCategory(categoryId);
    }
}
