/*
 * Exercises managers that read from the app's server: trending works split into pages, Facebook
 * page posts and their report link, and the watermark catalogue with a logo download. Extra
 * trending works are first posted straight to the server through an OkHttp multipart request.
 * Every listener throws AssertionError on error, and TestSupport.waitFor polls until the result
 * arrives.
 */
package com.meldelia.bharatiya_janata_party_election_tool.controllers;

import android.content.Context;
import android.graphics.Bitmap;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.TestSupport;
import com.meldelia.bharatiya_janata_party_election_tool.activities.ViewFacebookPagePostsInViewPagerActivity;
import com.meldelia.bharatiya_janata_party_election_tool.models.FacebookPagePost;
import com.meldelia.bharatiya_janata_party_election_tool.models.Hashtag;
import com.meldelia.bharatiya_janata_party_election_tool.models.TrendingWork;
import com.meldelia.bharatiya_janata_party_election_tool.models.WatermarkItem;
import com.meldelia.boilerplate.utils.FbbApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The feeds and catalogues the app reads from its server, each through its manager against the
 * replacement server.
 */
@RunWith(AppTestRunner.class)

public class ServerFeedsTest {

    /**
     * JUnit creates a new instance for every test, so each test gets the current Robolectric
     * application.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void trendingWorksArriveAsAFirstPageAndANextPage() throws Exception {
        // 6 seeded works + 15 new ones = 21 works: a full first page of 20 and a next page of 1.
        for (int i = 0; i < 15; i++) {
            publishDirectlyOnServer("pagingSeed" + i);
        }
        TrendingWorksManager manager = TrendingWorksManager.getInstance(context);

        final TrendingPage first = new TrendingPage();
        // An empty hashtag list with ALL_TIME and LATEST_FIRST asks for every work, newest first.
        manager.getAllTrendingWorksFromServer(new ArrayList<Hashtag>(), TrendingWorksManager.FilterDateRange.ALL_TIME,
                TrendingWorksManager.OrderByType.LATEST_FIRST, false, first);
        TestSupport.waitFor("the first page", () -> first.works != null);
        assertEquals(20, first.works.size());
        assertEquals(21, first.totalNumberOfRows);
        // 21 rows at 20 per page round up to 2 pages.
        assertEquals(2, first.totalNumberOfPages);
        assertTrue(manager.hasNextPage());

        final TrendingPage next = new TrendingPage();
        // A non-null return means a request for the next page was made; once no page is left it
        // returns null, as checked below.
        assertNotNull(manager.getNextPageFromServer(next));
        TestSupport.waitFor("the next page", () -> next.works != null);
        // The oldest seeded work is the last one of the latest-first order.
        assertEquals(1, next.works.size());
        assertEquals("tw1006", next.works.get(0).getUniqueId());
        // The cache holds both pages: 20 + 1 = 21 works.
        assertEquals(21, manager.getTrendingWorksInCache().size());
        assertFalse(manager.hasNextPage());
        assertNull(manager.getNextPageFromServer(next));

        // A first page also asks the server for the latest update to notify about.
        final ErpUpdatesManager erpUpdatesManager = ErpUpdatesManager.getInstance(context);
        TestSupport.waitFor("the update check", erpUpdatesManager::isLatestErpUpdateCheckedAlready);
    }

    @Test
    public void facebookPagePostsArriveLinkedToTheirPages() throws Exception {
        FacebookPagePostsManager manager = FacebookPagePostsManager.getInstance(context);
        final ArrayList<ArrayList<FacebookPagePost>> received = new ArrayList<>();
        manager.getAllFacebookPagePostsFromServer(null, new FacebookPagePostsManager.GetAllFacebookPagePostsListener() {
            @Override
            public void onGetAllFacebookPagePostsSuccessful(ArrayList<FacebookPagePost> facebookPagePosts, int totalNumberOfRows, int totalNumberOfPages) {
                received.add(facebookPagePosts);
            }

            @Override
            public void onGetAllFacebookPagePostsError(String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        });
        TestSupport.waitFor("the page posts", () -> !received.isEmpty());

        ArrayList<FacebookPagePost> posts = received.get(0);
        // Five posts spread over two page infos; index 0 is the newest.
        assertEquals(5, posts.size());
        assertEquals(2, manager.getFacebookPageInfos().size());
        FacebookPagePost newest = posts.get(0);
        assertEquals("fbp501", newest.getUniqueId());
        // Each post is linked to its page info, so the page's display name is reachable from the
        // post.
        assertEquals("BJP Official", newest.getParentFacebookPageInfo().getDisplayName());

        // "Report this post" in the viewer opens the server's report page for the post.
        ViewFacebookPagePostsInViewPagerActivity viewer = Robolectric.buildActivity(ViewFacebookPagePostsInViewPagerActivity.class,
                ViewFacebookPagePostsInViewPagerActivity.getIntentToStart(context, newest)).setup().get();
        viewer.showReportFacebookPagePostDialog();
        // The report action starts an activity whose data is the report URL, which is then fetched
        // directly.
        String reportUrl = shadowOf(viewer).getNextStartedActivity().getDataString();
        // try-with-resources closes the response and its body after the checks.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(reportUrl).build()).execute()) {
            assertEquals(200, response.code());
            // The server's page confirms the post was reported, with its report count.
            assertTrue(response.body().string().contains("Post fbp501 is reported (1 report"));
        }
    }

    @Test
    public void watermarkCatalogueArrivesAndALogoDownloads() throws Exception {
        final ArrayList<ArrayList<WatermarkItem>> received = new ArrayList<>();
        WatermarksManager manager = WatermarksManager.getInstance(context);
        manager.getLatestWatermarkItemsFromServerIfRequired(true, new WatermarksManager.GetAllWatermarkItemsListener() {
            @Override
            public void onGetAllWatermarkItemsSuccessful(ArrayList<WatermarkItem> watermarkItems) {
                received.add(watermarkItems);
            }

            @Override
            public void onGetAllWatermarkItemsError(String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        });
        TestSupport.waitFor("the watermark catalogue", () -> !received.isEmpty());
        assertEquals(3, received.get(0).size());
        assertEquals(2, manager.getWatermarkItems(true).size());

        WatermarkItem lotus = manager.getWatermarkFromCache(1);
        // Deleting the local file first makes getOriginalImageSync fetch the logo from the server
        // instead of reading a saved copy.
        lotus.getOriginalImageFile().delete();
        Bitmap logo = lotus.getOriginalImageSync(context);
        assertNotNull(logo);
        assertEquals(48, logo.getWidth());
        // The saved file must match, byte for byte, the file the server serves from that
        // repository path, read relative to the test's working directory.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/uploads/watermarks/1.png").toPath()),
                Files.readAllBytes(lotus.getOriginalImageFile().toPath()));
    }

    /** Test data: a work published straight on the server by another device. */
    private static void publishDirectlyOnServer(String uniqueIdInDevice) throws Exception {
        // A device id other than this device's marks the work as published by someone else.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("deviceUniqueId", "another-device")
                .addFormDataPart("exportedEditorImageUniqueId", uniqueIdInDevice)
                .addFormDataPart("file", "image.jpg", RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1, 2, 3}))
                .build();
        Request request = new Request.Builder().url(FbbApi.WEB_API_ROOT + "/addExportedImageAsTrending").post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Only a 200 status is checked; the body is not read.
            assertEquals(200, response.code());
        }
    }

    private static class TrendingPage implements TrendingWorksManager.GetAllTrendingWorksListener {
        ArrayList<TrendingWork> works;
        int totalNumberOfRows;
        int totalNumberOfPages;

        @Override
        public void onGetAllTrendingWorksSuccessful(ArrayList<TrendingWork> trendingWorks, int totalNumberOfRows, int totalNumberOfPages) {
            this.totalNumberOfRows = totalNumberOfRows;
            this.totalNumberOfPages = totalNumberOfPages;
            // works is assigned last, so when a waiter sees it non-null both totals are already
            // set.
            this.works = trendingWorks;
        }

        @Override
        public void onGetAllTrendingWorksError(String errorMessage) {
            // Throws from the callback so a server error fails the test instead of leaving works
            // null until the wait gives up.
            throw new AssertionError(errorMessage);
        }
    }
}
