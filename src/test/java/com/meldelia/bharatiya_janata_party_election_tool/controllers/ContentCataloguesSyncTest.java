/*
 * Checks each catalogue manager's content from the bundled assets, then after
 * ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired has run, plus the quotes and
 * tagged images managers' own asynchronous loads. SyncResult is both the sync listener and the
 * Callable that TestSupport.waitFor polls, so one object records completion, failure and the wait
 * condition. The managers are singletons held in sharedInstance fields, and setUp clears them
 * before each test so catalogues loaded by an earlier test are not reused.
 */
package com.meldelia.bharatiya_janata_party_election_tool.controllers;

import android.app.Application;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.TestSupport;
import com.meldelia.bharatiya_janata_party_election_tool.models.QuoteCategory;
import com.meldelia.bharatiya_janata_party_election_tool.models.TaggedImage;
import com.meldelia.bharatiya_janata_party_election_tool.receivers.ConnectivityChangedBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The content catalogues: bundled in the assets at first, then synced from the server through
 * ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired (background frames, clip arts,
 * templates, patterns) and through the quotes and tagged images screens' calls.
 */
@RunWith(AppTestRunner.class)
public class ContentCataloguesSyncTest {

    /**
     * Set in setUp for every test and passed to every getInstance and sync call.
     */
    private Application context;

    @Before
    public void setUp() {
        // Singletons keep the catalogue (and context) of an earlier test in this JVM.
        TemplatesManager.sharedInstance = null;
        BackgroundFramesManager.sharedInstance = null;
        ClipArtsManager.sharedInstance = null;
        PatternsManager.sharedInstance = null;
        QuotesManager.sharedInstance = null;
        TaggedImagesManager.sharedInstance = null;
        // Read after the singletons are cleared, from Robolectric's application for this test.
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void syncReplacesTheBundledCataloguesWithTheServerOnes() throws Exception {
        // From the bundled assets: one category each, and template 201 is an instant one.
        assertNotNull(TemplatesManager.getInstance(context).getTemplateCategory(101));
        assertNull(TemplatesManager.getInstance(context).getTemplateCategory(201));
        assertNotNull(TemplatesManager.getInstance(context).getInstantTemplateCategory(201));
        assertNotNull(ClipArtsManager.getInstance(context).getClipArtCategory(1));
        assertNotNull(BackgroundFramesManager.getInstance(context).getBackgroundFrameCategory(1));
        assertNotNull(PatternsManager.getInstance(context).getPatternCategoryFromCache(1));
        // Category 2 (102 for templates) is absent before the sync, so finding it afterwards shows
        // it came from the server.
        assertNull(TemplatesManager.getInstance(context).getTemplateCategory(102));
        assertNull(ClipArtsManager.getInstance(context).getClipArtCategory(2));
        assertNull(BackgroundFramesManager.getInstance(context).getBackgroundFrameCategory(2));
        assertNull(PatternsManager.getInstance(context).getPatternCategoryFromCache(2));

        SyncResult result = sync();
        TestSupport.waitFor("the sync", result);

        // The failure callback also sets done, so the wait alone does not prove success; a null
        // error rules out a failure that came with a message.
        assertEquals(null, result.error);
        assertEquals("Rallies", TemplatesManager.getInstance(context).getTemplateCategory(102).getDisplayName());
        // Two template categories: bundled 101 plus the server's 102, while the instant list stays
        // at one.
        assertEquals(2, TemplatesManager.getInstance(context).getTemplateCategories().size());
        assertEquals(1, TemplatesManager.getInstance(context).getInstantTemplateCategories().size());
        assertEquals("Shapes", ClipArtsManager.getInstance(context).getClipArtCategory(2).getDisplayName());
        assertEquals("More Frames", BackgroundFramesManager.getInstance(context).getBackgroundFrameCategory(2).getDisplayName());
        assertEquals(2, PatternsManager.getInstance(context).getPatternCategoryFromCache(2).getPatternItems().size());
    }

    @Test
    public void syncAsksTheServerOnlyWhenDueAndKeepsTheCatalogueWhenUpToDate() throws Exception {
        SyncResult first = sync();
        TestSupport.waitFor("the first sync", first);

        // Within 12 hours every step answers from its cache, at once.
        SyncResult cached = sync();
        // done is already true with no wait, so within the 12 hours the listener is called
        // synchronously from the caches.
        assertTrue(cached.done);

        // After a reset each goes to the server again; being up to date it gets empty arrays and
        // keeps what it has.
        BackgroundFramesManager.getInstance(context).resetSyncDataTimeout();
        ClipArtsManager.getInstance(context).resetSyncDataTimeout();
        TemplatesManager.getInstance(context).resetSyncDataTimeout();
        PatternsManager.getInstance(context).resetSyncDataTimeout();
        SyncResult again = sync();
        // Not yet done right after the call shows the sync went to the server asynchronously
        // instead of answering from cache.
        assertFalse(again.done);
        TestSupport.waitFor("the sync after the reset", again);
        assertEquals(null, again.error);
        // Every server-only category is still present, so empty arrays from the server did not
        // clear the catalogues.
        assertNotNull(TemplatesManager.getInstance(context).getTemplateCategory(102));
        assertNotNull(ClipArtsManager.getInstance(context).getClipArtCategory(2));
        assertNotNull(BackgroundFramesManager.getInstance(context).getBackgroundFrameCategory(2));
        assertNotNull(PatternsManager.getInstance(context).getPatternCategoryFromCache(2));
    }

    @Test
    public void quotesAndTaggedImagesComeFromTheServer() throws Exception {
        final boolean[] quotesReady = {false};
        QuotesManager.initSharedInstanceAsync(context, new QuotesManager.InitSingletonAsyncListener() {
            @Override
            public void onInitialized() {
                quotesReady[0] = true;
            }
        });
        final ArrayList<TaggedImage> taggedImages = new ArrayList<>();
        // Results are collected in the list, so the wait below ends once any images arrive.
        TaggedImagesManager.getInstance(context).getLatestTaggedImagesDataFromServerIfRequired(false, new TaggedImagesManager.GetAllTaggedImagesDataListener() {
            @Override
            public void onGetAllTaggedImagesDataSuccessful(ArrayList<TaggedImage> images) {
                taggedImages.addAll(images);
            }

            @Override
            public void onGetAllTaggedImagesDataError(String errorMessage) {
            }
        });
        TestSupport.waitFor("quotes and tagged images", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both loads run at once, and the wait ends only when each has delivered.
                return quotesReady[0] && !taggedImages.isEmpty();
            }
        });

        QuoteCategory inspiration = QuotesManager.getInstance(context).getQuoteCategoryFromCache(1);
        assertEquals("Inspiration", inspiration.getDisplayName());
        // Quote category 1 has two items and category 3 is absent from the cache.
        assertEquals(2, inspiration.getNumberOfItems());
        assertNull(QuotesManager.getInstance(context).getQuoteCategoryFromCache(3));
        assertEquals(4, taggedImages.size());
        // Comparing toString output checks the names and their order in one assertion.
        assertEquals("[Person One, Person Two]", TaggedImagesManager.getInstance(context).getTaggedImagePersons().toString());
        assertEquals("[Movie One, Movie Two]", TaggedImagesManager.getInstance(context).getTaggedImageCategories().toString());
    }

    private SyncResult sync() {
        // A new SyncResult per call means done and error from an earlier sync never carry over
        // into the next wait.
        SyncResult result = new SyncResult();
        ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(context, false, result);
        return result;
    }

    /**
     * Each callback sets done, so call() reports completion whether the sync succeeded or failed;
     * error stays null on success.
     */
    private static class SyncResult implements ConnectivityChangedBroadcastReceiver.SyncDataFromErpListener, Callable<Boolean> {
        boolean done;
        String error;

        @Override
        public void onSyncDataFromErpComplete() {
            done = true;
        }

        @Override
        public void onSyncDataFromErpFailed(String errorMessage) {
            done = true;
            error = errorMessage;
        }

        @Override
        public Boolean call() {
            return done;
        }
    }
}
