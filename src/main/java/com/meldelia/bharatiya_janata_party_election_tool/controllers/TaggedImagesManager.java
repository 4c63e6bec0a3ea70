/*
 * Keeps an in-memory copy of the tagged images catalogue and keeps it in step with a server. On
 * first use, the catalogue JSON cached in shared preferences is parsed into three lists. A server
 * request sends the device id and the last stored version. A response with any non-empty array
 * refills the lists and becomes the new cache, and every parsed response records the check time
 * and the version. getLatestTaggedImagesDataFromServerIfRequired uses that check time to choose
 * between a request and an immediate answer from memory, and old image files on disk are trimmed
 * under a separate timestamp key.
 */
package com.meldelia.bharatiya_janata_party_election_tool.controllers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.meldelia.bharatiya_janata_party_election_tool.models.TaggedImage;
import com.meldelia.bharatiya_janata_party_election_tool.models.TaggedImageCategory;
import com.meldelia.bharatiya_janata_party_election_tool.models.TaggedImagePerson;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbLogger;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.UserRegistrationManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds the tagged images catalogue: persons, categories and the images themselves.
 * The three lists are filled from the cached JSON at construction and replaced in place when the
 * server sends a non-empty catalogue, at most once per 12 hours unless forced, so lists already
 * handed out (e.g. to spinner adapters) see the new data.
 */
public class TaggedImagesManager implements FbbLogger {
    /**
     * These list instances are never replaced, only cleared and refilled by fillListsFrom, so
     * every getter result stays the live list.
     */
    ArrayList<TaggedImagePerson> taggedImagePersons = new ArrayList<>();
    ArrayList<TaggedImageCategory> taggedImageCategories = new ArrayList<>();
    ArrayList<TaggedImage> taggedImages = new ArrayList<>();
    /**
     * An Activity passed in is swapped for its application context; any other Context is stored as
     * given.
     */
    public Context applicationContext;
    /**
     * Created by the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    public static TaggedImagesManager sharedInstance;

    private TaggedImagesManager(Context context) {
        this.applicationContext = context;
        // Only Activity instances are replaced, so the singleton keeps the application context
        // rather than an activity.
        if (context instanceof Activity) {
            this.applicationContext = context.getApplicationContext();
        }
        // The lists are filled from the cache before any getter can be reached.
        initFromSharedPrefs();
    }

    /**
     * The context matters only on the very first call, when the singleton is built and its cache
     * is read.
     */
    public static TaggedImagesManager getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new TaggedImagesManager(context);
        }
        return sharedInstance;
    }

    /**
     * Returns the live list, not a copy; a later refill changes what holders of this reference
     * see.
     */
    public ArrayList<TaggedImagePerson> getTaggedImagePersons() {
        return taggedImagePersons;
    }

    public ArrayList<TaggedImageCategory> getTaggedImageCategories() {
        return taggedImageCategories;
    }

    public ArrayList<TaggedImage> getTaggedImages() {
        return taggedImages;
    }

    /**
     * Shared preference keys and the check interval; the stored catalogue, version and timestamps
     * all live under these keys.
     */
    private static class Constants {
        public static final String CATALOGUE_JSON_SHARED_PREFS = "TAGGED_IMAGES_CATALOGUE_JSON_SHARED_PREFS";
        public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "TAGGED_IMAGES_CURRENT_VERSION_CODE_SHARED_PREFS";
        public static final String LATEST_VERSION_LAST_CHECKED_AT = "LATEST_TAGGED_IMAGES_VERSION_LAST_CHECKED_AT";
        public static final String DISK_CACHE_LAST_REMOVED_AT = "TAGGED_IMAGES_DISK_CACHE_LAST_REMOVED_AT";
        /**
         * 12 hours in milliseconds.
         */
        public static final long VERSION_CHECK_DURATION = 12 * 60 * 60 * 1000L;
    }

    /**
     * The cache is the server response object itself, holding the three arrays.
     */
    private void initFromSharedPrefs() {
        // A null default, and isEmpty treats both null and "" as no cache.
        String fullJson = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.CATALOGUE_JSON_SHARED_PREFS, null);
        if (TextUtils.isEmpty(fullJson)) {
            return;
        }
        try {
            // If the stored string cannot be parsed as a whole, the lists stay as they were, which
            // at construction is empty.
            fillListsFrom(new JSONObject(fullJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Elements that fail to parse are skipped one by one.
     */
    private void fillListsFrom(JSONObject catalogue) throws JSONException {
        // All three arrays are fetched before anything is cleared, so a missing key throws here
        // and the current contents survive untouched.
        JSONArray personsArr = catalogue.getJSONArray("taggedImagePersons");
        JSONArray categoriesArr = catalogue.getJSONArray("taggedImageCategories");
        JSONArray imagesArr = catalogue.getJSONArray("taggedImages");
        // The three lists are cleared together, so persons, categories and images always come from
        // the same catalogue.
        taggedImagePersons.clear();
        taggedImageCategories.clear();
        taggedImages.clear();
        for (int index = 0; index < personsArr.length(); index++) {
            try {
                // A bad element is skipped and the loop goes on; the rest keep the array's order.
                taggedImagePersons.add(TaggedImagePerson.from(personsArr.getJSONObject(index)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (int index = 0; index < categoriesArr.length(); index++) {
            try {
                taggedImageCategories.add(TaggedImageCategory.from(categoriesArr.getJSONObject(index)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (int index = 0; index < imagesArr.length(); index++) {
            try {
                taggedImages.add(TaggedImage.from(imagesArr.getJSONObject(index)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Success always receives the live images list, which may hold unchanged cached data when the
     * server sent nothing new.
     */
    public interface GetAllTaggedImagesDataListener {
        public void onGetAllTaggedImagesDataSuccessful(ArrayList<TaggedImage> taggedImages);

        public void onGetAllTaggedImagesDataError(String errorMessage);
    }

    /**
     * Returns the running task so a caller can keep hold of it; the manager itself does not store
     * it.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getAllTaggedImagesDataFromServer(final GetAllTaggedImagesDataListener listener) {
        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject response) {
                try {
                    // Empty arrays mean the cache is current: it is kept as it is.
                    if (response.getJSONArray("taggedImages").length() > 0
                            || response.getJSONArray("taggedImagePersons").length() > 0
                            || response.getJSONArray("taggedImageCategories").length() > 0) {
                        // fillListsFrom runs before the cache is written, so the saved JSON is
                        // always the one the lists were built from.
                        fillListsFrom(response);
                        FbbUtils.saveToSharedPreferences(applicationContext, Constants.CATALOGUE_JSON_SHARED_PREFS, response.toString());
                    }
                    // The check time is saved for every parsed response, including an empty one,
                    // and restarts the 12 hour window.
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_VERSION_LAST_CHECKED_AT, new Date().getTime());
                    // Falls back to 1 when the response has no version; this is the value sent
                    // back as currentVersion next time.
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, response.optLong("version", 1));
                    listener.onGetAllTaggedImagesDataSuccessful(taggedImages);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response missing one of the arrays ends here; no check time is saved, so
                    // the next request is not held back.
                    listener.onGetAllTaggedImagesDataError("" + e);
                }
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                // Network or API errors change no stored state.
                listener.onGetAllTaggedImagesDataError(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String data) {
                log("onApiRequestAlways :" + data);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject payloadConfig = new JSONObject();
                payloadConfig.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                // Before any response has been stored, version 1 is sent.
                payloadConfig.put("currentVersion", FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, 1));
                return payloadConfig;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_ALL_TAGGED_IMAGES_DATA;
            }
        });
    }

    /***
     * @param forceLoad true to ask the server even when it was checked within the last 12 hours
     */
    public void getLatestTaggedImagesDataFromServerIfRequired(boolean forceLoad, GetAllTaggedImagesDataListener listener) {
        // Example: a check saved 3 hours ago skips the request unless forceLoad is true; one saved
        // 13 hours ago always goes to the server.
        if (forceLoad || !isLatestDataCheckedAlready()) {
            getAllTaggedImagesDataFromServer(listener);
        } else {
            log("getLatestTaggedImagesDataFromServerIfRequired: Checked already true");
            // Answers synchronously on the caller's thread with whatever is in memory.
            listener.onGetAllTaggedImagesDataSuccessful(taggedImages);
        }
    }

    /***
     * The next query for tagged images data will go to the server.
     */
    public void resetSyncDataTimeout() {
        // With the key gone, the stored time reads as 0, which isLatestDataCheckedAlready treats
        // as never checked.
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_VERSION_LAST_CHECKED_AT);
    }

    public boolean isLatestDataCheckedAlready() {
        long dateLong = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_VERSION_LAST_CHECKED_AT, 0);
        // Example: checked at T, now T plus 11 hours gives 11 hours, within 12, so true; T plus 13
        // hours gives false; a stored 0 always gives false.
        return dateLong != 0 && new Date().getTime() - dateLong <= Constants.VERSION_CHECK_DURATION;
    }

    /**
     * Trims old images from Tagged_Images, as TrendingWorksManager does for its folder.
     */
    public void removePreviousDaysImagesFromDiskCacheIfRequired() {
        // The timestamp key is handed to FbbFileSystem, which keeps its own record of when it last
        // removed files.
        FbbFileSystem.removePreviousDaysFilesIfRequired(applicationContext, FbbFileSystem.getTaggedImagesDirectory(), Constants.DISK_CACHE_LAST_REMOVED_AT);
    }

    /**
     * All three log methods tag messages with the class's simple name.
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
