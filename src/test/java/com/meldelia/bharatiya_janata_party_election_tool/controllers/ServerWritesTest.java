/*
 * Checks the app's two writes to its server, favouriting a trending work and publishing or
 * withdrawing one of its own works, by reading the server's first page of trending works before
 * and after each change. Each helper calls a manager's asynchronous method with a listener,
 * records success in a local holder and then waits on TestSupport.waitFor until the callback has
 * run. An error callback raises an AssertionError carrying the server's message. Both tests undo
 * their own change, so each ends with the server in the state it started from.
 */
package com.meldelia.bharatiya_janata_party_election_tool.controllers;

import android.content.Context;
import android.graphics.Bitmap;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.TestSupport;
import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImage;
import com.meldelia.bharatiya_janata_party_election_tool.models.Hashtag;
import com.meldelia.bharatiya_janata_party_election_tool.models.TrendingWork;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontLanguage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What the app changes on its server: favourites of trending works and publishing a work of its
 * own, each through its manager against the replacement server.
 */
@RunWith(AppTestRunner.class)
public class ServerWritesTest {

    /**
     * Every manager in this class is fetched through getInstance with this application context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void favouriteToggleRaisesThenLowersTheCount() throws Exception {
        // The work must already be on the server's first page; firstPageWork throws instead of
        // returning null when it is missing.
        TrendingWork work = firstPageWork("tw1002");
        // The count is read first so that the assertions are relative to whatever the server holds
        // now, not to a fixed number.
        int before = work.getNumberOfFavorites();

        // Setting the favourite updates the same TrendingWork object, which is why the count and
        // flag can be read straight from it.
        toggleFavorite(work, true);
        assertEquals(before + 1, work.getNumberOfFavorites());
        assertTrue(work.isAddedToFavorites());

        // Toggling back must restore exactly the count read at the start, e.g. 9 then 10 then 9.
        toggleFavorite(work, false);
        assertEquals(before, work.getNumberOfFavorites());
        assertFalse(work.isAddedToFavorites());
    }

    @Test
    public void publishedWorkIsInTheFeedUntilWithdrawn() throws Exception {
        ExportedEditorImagesManager manager = ExportedEditorImagesManager.getInstance(context);
        // A 60x40 bitmap is exported synchronously into a new local work, which is what gets
        // published below.
        ExportedEditorImage image = (ExportedEditorImage) manager.exportEditorInstanceSync(false, Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888));
        // The caption embeds the work's unique id, so the membership check on the feed's captions
        // can only match this work.
        String caption = "Published by " + image.getUniqueId();
        manager.setExportedEditorImageCaptionAndHashtags(image, caption, CustomFontLanguage.ENGLISH, new ArrayList<Hashtag>());

        // The stored row is read again after the toggle, so the assertion checks the persisted
        // flag and not just the in-memory object.
        toggleTrending(image, true);
        assertTrue(manager.getExportedEditorImageFromId(image.getId()).isSharedAsTrending());
        // The feed is ordered latest first, so a freshly published work is expected on the first
        // page.
        assertTrue(firstPageCaptions().contains(caption));

        toggleTrending(image, false);
        assertFalse(manager.getExportedEditorImageFromId(image.getId()).isSharedAsTrending());
        assertFalse(firstPageCaptions().contains(caption));
    }

    /**
     * Asks the server for the first page with no hashtag filter, over all time, newest first, and
     * returns the works from the first success callback.
     */
    private List<TrendingWork> firstPage() throws Exception {
        // A list serves as a holder the anonymous listener can fill; the waitFor condition watches
        // whether it is still empty.
        final List<List<TrendingWork>> received = new ArrayList<>();
        TrendingWorksManager.getInstance(context).getAllTrendingWorksFromServer(new ArrayList<Hashtag>(),
                TrendingWorksManager.FilterDateRange.ALL_TIME, TrendingWorksManager.OrderByType.LATEST_FIRST, false,
                new TrendingWorksManager.GetAllTrendingWorksListener() {
                    @Override
                    public void onGetAllTrendingWorksSuccessful(ArrayList<TrendingWork> trendingWorks, int totalNumberOfRows, int totalNumberOfPages) {
                        received.add(trendingWorks);
                    }

                    @Override
                    public void onGetAllTrendingWorksError(String errorMessage) {
                        throw new AssertionError(errorMessage);
                    }
                });
        TestSupport.waitFor("the first page of trending works", () -> !received.isEmpty());
        // Only the first delivered page is used, even if the listener were called again.
        return received.get(0);
    }

    private TrendingWork firstPageWork(String uniqueId) throws Exception {
        for (TrendingWork work : firstPage()) {
            if (work.getUniqueId().equals(uniqueId)) {
                return work;
            }
        }
        // A missing work fails the test here with its unique id in the message.
        throw new AssertionError(uniqueId + " is not on the first page");
    }

    /**
     * Reduces the first page to its captions in feed order, so the publish test can check plain
     * membership.
     */
    private List<String> firstPageCaptions() throws Exception {
        List<String> captions = new ArrayList<>();
        for (TrendingWork work : firstPage()) {
            captions.add(work.getCaption());
        }
        return captions;
    }

    private void toggleFavorite(TrendingWork work, boolean setAsFavorite) throws Exception {
        // A one-element array lets the anonymous listener set the flag, since a local boolean
        // captured by the inner class cannot be reassigned.
        final boolean[] done = {false};
        FavoriteWorksManager.getInstance(context).toggleFavoriteStatusOfTrendingWorkInServer(work, setAsFavorite,
                new FavoriteWorksManager.ToggleFavoriteStatusOfTrendingWorkInServerListener() {
                    @Override
                    public void onToggleFavoriteStatusOfTrendingWorkInServerSuccessful() {
                        done[0] = true;
                    }

                    @Override
                    public void onToggleFavoriteStatusOfTrendingWorkInServerFailed(String errorMessage) {
                        throw new AssertionError(errorMessage);
                    }
                });
        // Returns only once the success callback has set the flag, so the caller's assertions see
        // the finished toggle.
        TestSupport.waitFor("the favourite toggle", () -> done[0]);
    }

    /**
     * Publishes the exported image to the trending feed when setAsTrending is true and withdraws
     * it when false, waiting for the success callback like toggleFavorite.
     */
    private void toggleTrending(ExportedEditorImage image, boolean setAsTrending) throws Exception {
        final boolean[] done = {false};
        ExportedEditorImagesManager.getInstance(context).toggleTrendingStatusOfExportedEditorImageAsync(image, setAsTrending,
                new ExportedEditorImagesManager.ToggleTrendingStatusOfExportedEditorImageListener() {
                    @Override
                    public void onToggleTrendingStatusOfExportedEditorImageSuccessful() {
                        done[0] = true;
                    }

                    @Override
                    public void onToggleTrendingStatusOfExportedEditorImageFailed(String errorMessage) {
                        throw new AssertionError(errorMessage);
                    }
                });
        TestSupport.waitFor("the trending toggle", () -> done[0]);
    }
}
