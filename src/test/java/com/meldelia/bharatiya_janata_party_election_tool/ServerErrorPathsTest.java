/*
 * Sends three requests that the test runner's server answers with errors, and checks both the
 * delivered error text and the unchanged local data: a favourite toggle for an unknown trending
 * work, an app-version sync for an unknown device id, and a trending publish of an exported image
 * whose file has been deleted. Each listener adds either its error message or the word success to
 * the shared errors list. nextError waits for one entry and removes it, so each step consumes its
 * own callback in order.
 */
package com.meldelia.bharatiya_janata_party_election_tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.meldelia.bharatiya_janata_party_election_tool.controllers.ExportedEditorImagesManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.FavoriteWorksManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImage;
import com.meldelia.bharatiya_janata_party_election_tool.models.Hashtag;
import com.meldelia.bharatiya_janata_party_election_tool.models.TrendingWork;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontLanguage;
import com.meldelia.boilerplate.utils.UserRegistrationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * An error answer of the server reaches the manager's error callback and leaves the app's data as
 * it was. Alone in its class, so the managers hold this test's application context.
 */
@RunWith(AppTestRunner.class)
public class ServerErrorPathsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * All three listeners share this list; a success callback adds "success", which then fails the
     * matching assertEquals with a readable value.
     */
    private final List<String> errors = new ArrayList<>();

    @Test
    public void errorAnswersReachTheErrorCallbacksAndChangeNothing() throws Exception {
        // {success:false}: a favourite for a work the server does not have.
        TrendingWork gone = TrendingWork.from(new JSONObject("{id:987654, uniqueId:'twGone', caption:'', captionLanguage:'ENGLISH',"
                + " numberOfFavorites:5, hashtags:'', originalImage:{url:'/gone.png', orientation:'portrait', width:10, height:10},"
                + " thumbnailImage:{url:'/gone.png'}}"), false);
        // The work is built locally with 5 favourites; the asserts below show that the failed call
        // neither counted it nor marked it as a favourite.
        FavoriteWorksManager.getInstance(context).toggleFavoriteStatusOfTrendingWorkInServer(gone, true,
                new FavoriteWorksManager.ToggleFavoriteStatusOfTrendingWorkInServerListener() {
                    @Override
                    public void onToggleFavoriteStatusOfTrendingWorkInServerSuccessful() {
                        errors.add("success");
                    }

                    @Override
                    public void onToggleFavoriteStatusOfTrendingWorkInServerFailed(String errorMessage) {
                        errors.add(errorMessage);
                    }
                });
        assertEquals("no such trending work", nextError());
        assertEquals(5, gone.getNumberOfFavorites());
        assertFalse(gone.isAddedToFavorites());

        // {success:false}: the app version of a device the server does not know. The version stays
        // unsynced, so the next start tries again.
        UserRegistrationManager registration = UserRegistrationManager.getInstance(context);
        // The registration started by the application must finish before the device id is replaced
        // below.
        TestSupport.waitFor("the user id", registration::isUserRegistered);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes before it returns, so the manager reads the random id, which the server
        // cannot know; the synced version code is removed so the later absence check shows that
        // the failure did not set it.
        preferences.edit().putString("URM_DEVICE_UNIQUE_ID", UUID.randomUUID().toString()).remove("URM_SYNCED_APP_VERSION_CODE").commit();
        registration.checkAndSyncCurrentAppVersionWithServer(new UserRegistrationManager.UpdateUserRegistrationCurrentAppVersionListener() {
            @Override
            public void onUpdateUserRegistrationCurrentAppVersionSuccessful() {
                errors.add("success");
            }

            @Override
            public void onUpdateUserRegistrationCurrentAppVersionFailed(String errorMessage) {
                errors.add(errorMessage);
            }
        });
        assertEquals("unknown device", nextError());
        assertFalse(preferences.contains("URM_SYNCED_APP_VERSION_CODE"));

        // HTTP 400: publishing a work whose image file has been deleted sends no image.
        ExportedEditorImagesManager exportedImages = ExportedEditorImagesManager.getInstance(context);
        // A blank 60 x 40 bitmap is exported synchronously, which writes the image file that the
        // test deletes below.
        ExportedEditorImage image = (ExportedEditorImage) exportedImages.exportEditorInstanceSync(false, Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888));
        exportedImages.setExportedEditorImageCaptionAndHashtags(image, "Its file is gone", CustomFontLanguage.ENGLISH, new ArrayList<Hashtag>());
        // The delete must succeed; otherwise the request would carry the image and would not get
        // the missing-file answer.
        assertTrue(image.getOriginalImageFile().delete());
        exportedImages.toggleTrendingStatusOfExportedEditorImageAsync(image, true,
                new ExportedEditorImagesManager.ToggleTrendingStatusOfExportedEditorImageListener() {
                    @Override
                    public void onToggleTrendingStatusOfExportedEditorImageSuccessful() {
                        errors.add("success");
                    }

                    @Override
                    public void onToggleTrendingStatusOfExportedEditorImageFailed(String errorMessage) {
                        errors.add(errorMessage);
                    }
                });
        assertEquals("the file part is missing or empty", nextError());
        // The record is read back by id from the manager, so the check covers the stored state and
        // not only the local object.
        assertFalse(exportedImages.getExportedEditorImageFromId(image.getId()).isSharedAsTrending());
    }

    private String nextError() throws Exception {
        // The test waits until at least one callback has reported and then takes the oldest entry,
        // so an extra callback would show up in the next call.
        TestSupport.waitFor("the error callback", () -> !errors.isEmpty());
        return errors.remove(0);
    }
}
