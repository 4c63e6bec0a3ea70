/*
 * Exposes the clip art catalogue through CatalogueManager. The constructor gives the base class
 * its prefs prefix, bundled asset path, response array key and endpoint, and the base class fills
 * the category list from the cached or bundled JSON during construction. The overridden hooks
 * parse each element into a ClipArtCategory and return its id. The public methods rename the base
 * class's lookup, list and refresh calls, and forward the generic callbacks to
 * GetAllClipArtsDataListener.
 */
package com.meldelia.bharatiya_janata_party_election_tool.controllers;

import android.content.Context;

import com.meldelia.bharatiya_janata_party_election_tool.models.ClipArtCategory;
import com.meldelia.boilerplate.utils.FbbApi;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds the clip art catalogue, bundled in editor/clipArts and refreshed from the server
 * (see CatalogueManager).
 */
public class ClipArtsManager extends CatalogueManager<ClipArtCategory> {
    /**
     * Created lazily by getInstance; later calls return this same object.
     */
    public static ClipArtsManager sharedInstance;

    private ClipArtsManager(Context context) {
        // The prefs keys start with CLIP_ART_CATEGORIES. The server's array is read from the
        // clipArtCategories field of the response.
        super(context, "CLIP_ART_CATEGORIES", "editor" + File.separator + "clipArts" + File.separator + "configuration.json", "clipArtCategories", FbbApi.ApiEndpoints.GET_ALL_CLIP_ARTS_DATA);
    }

    /**
     * The context from the first call is the one kept.
     */
    public static ClipArtsManager getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new ClipArtsManager(context);
        }
        return sharedInstance;
    }

    @Override
    protected ClipArtCategory from(JSONObject jsonObject) throws JSONException {
        // An element that throws here is left out of the list, and the other elements are still
        // loaded.
        return ClipArtCategory.from(jsonObject);
    }

    @Override
    protected long getId(ClipArtCategory clipArtCategory) {
        return clipArtCategory.getId();
    }

    /**
     * Returns the first category with a matching id, or null when none matches.
     */
    public ClipArtCategory getClipArtCategory(long categoryId) {
        // This is a linear scan of the list, so the cost grows with the number of categories.
        return getCategory(categoryId);
    }

    public ArrayList<ClipArtCategory> getClipArtCategories() {
        // Callers get the same list object that a server refresh clears and refills.
        return categories;
    }

    public interface GetAllClipArtsDataListener {
        public void onGetAllClipArtsDataSuccessful(ArrayList<ClipArtCategory> clipArtCategories);

        public void onGetAllClipArtsDataError(String errorMessage);
    }

    /***
     * @param forceLoad true to ask the server even when it was checked within the last 12 hours
     */
    public void getLatestClipArtDataFromServerIfRequired(boolean forceLoad, final GetAllClipArtsDataListener listener) {
        // With forceLoad false and a check within 12 hours, the listener gets the cached list at
        // once without a request.
        getLatestCatalogueFromServerIfRequired(forceLoad, new CatalogueListener<ClipArtCategory>() {
            @Override
            public void onCatalogueSuccessful(ArrayList<ClipArtCategory> clipArtCategories) {
                listener.onGetAllClipArtsDataSuccessful(clipArtCategories);
            }

            @Override
            public void onCatalogueError(String errorMessage) {
                listener.onGetAllClipArtsDataError(errorMessage);
            }
        });
    }
}
