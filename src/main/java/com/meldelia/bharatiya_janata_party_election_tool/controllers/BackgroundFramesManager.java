/*
 * Exposes the background frame catalogue through CatalogueManager. The constructor passes the base
 * class a prefs key prefix, the bundled asset path, the response array key and the endpoint, and
 * the base class loads the cached or bundled JSON before the constructor returns. The two
 * overridden hooks turn each JSON element into a BackgroundFrameCategory and give its id for
 * lookups. The public methods wrap the base class's lookup, list and refresh calls, adapting the
 * generic CatalogueListener to this class's own listener.
 */
package com.meldelia.bharatiya_janata_party_election_tool.controllers;

import android.content.Context;

import com.meldelia.bharatiya_janata_party_election_tool.models.BackgroundFrameCategory;
import com.meldelia.boilerplate.utils.FbbApi;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds the background frame catalogue, bundled in editor/backgroundFrames and refreshed from the server
 * (see CatalogueManager).
 */
public class BackgroundFramesManager extends CatalogueManager<BackgroundFrameCategory> {
    /**
     * Set by the first getInstance call and returned by every later call while it stays set, so
     * the catalogue is read from prefs only once.
     */
    public static BackgroundFramesManager sharedInstance;

    private BackgroundFramesManager(Context context) {
        // The prefix gives the prefs keys, e.g. BACKGROUND_FRAME_CATEGORIES_JSON_SHARED_PREFS for
        // the cached JSON. On Android the asset path is
        // editor/backgroundFrames/configuration.json.
        super(context, "BACKGROUND_FRAME_CATEGORIES", "editor" + File.separator + "backgroundFrames" + File.separator + "configuration.json", "backgroundFrameCategories", FbbApi.ApiEndpoints.GET_ALL_BACKGROUND_FRAMES_DATA);
    }

    /**
     * Only the first caller's context is used; contexts passed later are ignored.
     */
    public static BackgroundFramesManager getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new BackgroundFramesManager(context);
        }
        return sharedInstance;
    }

    @Override
    protected BackgroundFrameCategory from(JSONObject jsonObject) throws JSONException {
        // The base class calls this for each array element and skips any element that throws.
        return BackgroundFrameCategory.from(jsonObject);
    }

    @Override
    protected long getId(BackgroundFrameCategory backgroundFrameCategory) {
        return backgroundFrameCategory.getId();
    }

    /**
     * Returns the first category with a matching id, or null when none matches.
     */
    public BackgroundFrameCategory getBackgroundFrameCategory(long categoryId) {
        // Ids are compared with ==, so with duplicate ids the earliest entry in the list wins.
        return getCategory(categoryId);
    }

    public ArrayList<BackgroundFrameCategory> getBackgroundFrameCategories() {
        // This is the live list, not a copy: a non-empty server response clears and refills it in
        // place.
        return categories;
    }

    public interface GetAllBackgroundFramesDataListener {
        public void onGetAllBackgroundFramesDataSuccessful(ArrayList<BackgroundFrameCategory> backgroundFrameCategories);

        public void onGetAllBackgroundFramesDataError(String errorMessage);
    }

    /***
     * @param forceLoad true to ask the server even when it was checked within the last 12 hours
     */
    public void getLatestBackgroundFrameDataFromServerIfRequired(boolean forceLoad, final GetAllBackgroundFramesDataListener listener) {
        // If the server was checked recently, the success callback runs before this method
        // returns; otherwise it runs once the request finishes.
        getLatestCatalogueFromServerIfRequired(forceLoad, new CatalogueListener<BackgroundFrameCategory>() {
            @Override
            public void onCatalogueSuccessful(ArrayList<BackgroundFrameCategory> backgroundFrameCategories) {
                listener.onGetAllBackgroundFramesDataSuccessful(backgroundFrameCategories);
            }

            @Override
            public void onCatalogueError(String errorMessage) {
                listener.onGetAllBackgroundFramesDataError(errorMessage);
            }
        });
    }
}
