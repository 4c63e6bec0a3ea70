/*
 * Exposes the pattern catalogue through CatalogueManager. The constructor gives the base class its
 * prefs prefix, bundled asset path, response array key and endpoint, and the base class loads
 * cached or bundled categories when the object is built. The overridden hooks parse
 * PatternCategory objects and return their ids. This class offers an id lookup and a throttled
 * server refresh, but no getter for the whole list; the refreshed list reaches callers only
 * through the listener.
 */
package com.meldelia.bharatiya_janata_party_election_tool.controllers;

import android.content.Context;

import com.meldelia.bharatiya_janata_party_election_tool.models.PatternCategory;
import com.meldelia.boilerplate.utils.FbbApi;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds the pattern catalogue, bundled in editor/patterns and refreshed from the server
 * (see CatalogueManager).
 */
public class PatternsManager extends CatalogueManager<PatternCategory> {
    /**
     * Filled in by the first getInstance call and reused afterwards.
     */
    public static PatternsManager sharedInstance;

    private PatternsManager(Context context) {
        // The prefs keys use the PATTERN_CATEGORIES prefix, and the array comes from the
        // patternCategories field of the response.
        super(context, "PATTERN_CATEGORIES", "editor" + File.separator + "patterns" + File.separator + "configuration.json", "patternCategories", FbbApi.ApiEndpoints.GET_ALL_PATTERNS_DATA);
    }

    /**
     * Contexts passed after the first call are ignored.
     */
    public static PatternsManager getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new PatternsManager(context);
        }
        return sharedInstance;
    }

    @Override
    protected PatternCategory from(JSONObject jsonObject) throws JSONException {
        // A JSONException here makes the base class drop only this element.
        return PatternCategory.from(jsonObject);
    }

    @Override
    protected long getId(PatternCategory patternCategory) {
        return patternCategory.getId();
    }

    /**
     * Returns the first category with a matching id, or null when none matches.
     */
    public PatternCategory getPatternCategoryFromCache(long categoryId) {
        // Reads the in-memory list only, with no server call; with duplicate ids the first entry
        // wins.
        return getCategory(categoryId);
    }

    public interface GetAllPatternCategoriesListener {
        public void onGetAllPatternCategoriesSuccessful(ArrayList<PatternCategory> patternCategories);

        public void onGetAllPatternCategoriesError(String errorMessage);
    }

    /***
     * @param forceLoad true to ask the server even when it was checked within the last 12 hours
     */
    public void getLatestPatternCategoriesFromServerIfRequired(boolean forceLoad, final GetAllPatternCategoriesListener listener) {
        // The success callback receives the base class's live list, which a later non-empty
        // refresh clears and refills.
        getLatestCatalogueFromServerIfRequired(forceLoad, new CatalogueListener<PatternCategory>() {
            @Override
            public void onCatalogueSuccessful(ArrayList<PatternCategory> patternCategories) {
                listener.onGetAllPatternCategoriesSuccessful(patternCategories);
            }

            @Override
            public void onCatalogueError(String errorMessage) {
                listener.onGetAllPatternCategoriesError(errorMessage);
            }
        });
    }
}
