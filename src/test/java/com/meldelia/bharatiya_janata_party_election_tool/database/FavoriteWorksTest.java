/*
 * Runs the favorite_works table against a fresh SQLite database per test through
 * FavoriteWorksManager. Works are built from JSON shaped like one item of the server's
 * trendingWorks array by serverTrendingWork, then added, updated, deleted or rebuilt from image
 * files in the favourites directory. The last test starts MainActivity and checks that the
 * Favourites tab's adapter places every stored favourite among its ad rows. Each test first
 * rebuilds the manager singleton so the cache and database belong to that test.
 */
package com.meldelia.bharatiya_janata_party_election_tool.database;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.TestSupport;
import com.meldelia.bharatiya_janata_party_election_tool.activities.MainActivity;
import com.meldelia.bharatiya_janata_party_election_tool.adapters.FavoriteWorksRecyclerAdapter;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AdNetworkManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.FavoriteWorksManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.FavoriteWork;
import com.meldelia.bharatiya_janata_party_election_tool.models.TrendingWork;
import com.meldelia.boilerplate.base.FbbApplication;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.Orientation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The favorite_works table on a real SQLite database, through FavoriteWorksManager. */
@RunWith(AppTestRunner.class)
public class FavoriteWorksTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private FavoriteWorksManager manager;

    /** Robolectric gives each test method its own data dir, so the singleton is rebuilt to open this test's database. */
    @Before
    public void openManagerOnThisTestsDatabase() {
        // Without clearing the static instance, getInstance would return the manager opened on an
        // earlier test's database.
        FavoriteWorksManager.sharedInstance = null;
        manager = FavoriteWorksManager.getInstance(app);
    }

    /** A trending work from the server's JSON is stored under its own id with its image shape; adding it again returns the stored row. */
    @Test
    public void trendingWorkIsFavouritedOnceUnderItsOwnId() throws Exception {
        // The work is built from server JSON with id 501, unique id tw501 and a landscape 96x64
        // image.
        TrendingWork trendingWork = TrendingWork.from(serverTrendingWork(501, "tw501", "landscape", 96, 64), false);

        // The synchronous add returns Object, so the result is cast to read the stored row.
        FavoriteWork added = (FavoriteWork) manager.addTrendingWorkToFavoriteWorksSync(trendingWork);
        // The second add of the same work must hand back the existing row with id 501, not a
        // second row.
        Object again = manager.addTrendingWorkToFavoriteWorksSync(trendingWork);

        // The row keeps the server's id, 501, rather than one assigned by the database.
        assertEquals(501, added.getId());
        assertTrue(again instanceof FavoriteWork);
        assertEquals(501, ((FavoriteWork) again).getId());
        FavoriteWork stored = manager.getFavoriteWorkFromId(501);
        assertEquals("tw501", stored.getUniqueId());
        assertEquals(Orientation.LANDSCAPE, stored.getImageOrientation());
        assertEquals("96x64", stored.getImageSize().toString());
        // The cache holds exactly one entry for tw501 after the two adds.
        assertEquals(1, countWithUniqueId(manager.getFavoriteWorksInCache(), "tw501"));
    }

    /** Server counts update the row by unique id; removing the favourite deletes the row. */
    @Test
    public void serverCountUpdatesAndRemovalReachTheRow() throws Exception {
        manager.addTrendingWorkToFavoriteWorksSync(TrendingWork.from(serverTrendingWork(502, "tw502", "portrait", 64, 96), false));

        // Counts for favourites are keyed by uniqueId, unlike exported images, which use
        // uniqueIdInDevice.
        manager.updateFavoriteWorkNumberOfFavorites(new JSONArray().put(new JSONObject().put("uniqueId", "tw502").put("numberOfFavorites", 30)));
        // Reading through the cache by unique id shows that the update reached the cached row,
        // with 30 replacing the 9 from the server JSON.
        FavoriteWork stored = manager.getFavoriteWorkFromCache("tw502");
        assertEquals(30, stored.getNumberOfFavorites());

        assertTrue(manager.deleteSingleFavoriteWorkFromVaultSync(stored));
        // After deletion the id 502 is no longer reported as a favourite.
        assertFalse(manager.isInFavorites(502));
    }

    /** An empty table is rebuilt from the images in Favorite_Works, with size, orientation and the server's image URL; a rebuilt row takes no id that a trending work may have. */
    @Test
    public void emptyTableIsRebuiltFromTheFavouriteImageFiles() throws Exception {
        // A separate data source empties the table, so the manager must rebuild it from the image
        // files.
        FavoriteWorksDataSource dataSource = new FavoriteWorksDataSource(app);
        dataSource.open();
        dataSource.deleteAllFavoriteWorks();
        File favourites = FbbFileSystem.getFavoriteWorksDirectory();
        ExportedEditorImagesTest.deleteRecursively(favourites);
        favourites.mkdirs();
        // A 120x80 PNG named tw777.png; the unique id is taken from the file name and the size
        // from the image.
        ExportedEditorImagesTest.writePng(new File(favourites, "tw777.png"), 120, 80);

        List<FavoriteWork> all = manager.getAllFavoriteWorks();

        assertEquals(1, all.size());
        FavoriteWork rebuilt = all.get(0);
        assertEquals("tw777", rebuilt.getUniqueId());
        assertEquals("120x80", rebuilt.getImageSize().toString());
        assertEquals(Orientation.LANDSCAPE, rebuilt.getImageOrientation());
        // The image URL is rebuilt from the API root and the unique id, since the file alone does
        // not carry it.
        assertEquals(FbbApi.WEB_API_ROOT + "/getTrendingWorkImage/tw777/full", rebuilt.getOriginalImageUrl());
        // If the rebuilt row had taken id 1, this add would return that stored row with unique id
        // tw777, as a repeat add does; getting tw1 shows id 1 was still free.
        FavoriteWork added = (FavoriteWork) manager.addTrendingWorkToFavoriteWorksSync(TrendingWork.from(serverTrendingWork(1, "tw1", "portrait", 64, 96), false));
        assertEquals("tw1", added.getUniqueId());
    }

    /** With the in-stream ads the server's profile turns on, the Favourites tab has rows for all 12 favourites around its 2 ad rows. */
    @Test
    public void favouritesTabShowsEveryFavouriteAroundTheAdRows() throws Exception {
        // Twelve favourites, ids 601 to 612, so the list is long enough to hold the ad rows.
        for (int id = 601; id <= 612; id++) {
            manager.addTrendingWorkToFavoriteWorksSync(TrendingWork.from(serverTrendingWork(id, "tw" + id, "portrait", 64, 96), false));
        }
        // Expiring the cached profile makes the activity fetch it again, which is where in-stream
        // ads get turned on.
        FbbApplication.setAsLatestProfileDataCacheExpired();
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab is opened only after ads are enabled, so its adapter is built with ad rows.
        TestSupport.waitFor("the profile's in-stream ads", () -> AdNetworkManager.areInStreamBannerAdsEnabled(app));
        ((ViewPager) mainActivity.findViewById(R.id.vpMain)).setCurrentItem(1); // Favorites, after My Works
        final RecyclerView rvFavoriteWorks = mainActivity.findViewById(R.id.rvFavoriteWorks);
        // The count must exceed 1 before the adapter is read, so the favourites have been loaded
        // and not just a placeholder.
        TestSupport.waitFor("the favourites", () -> rvFavoriteWorks.getAdapter().getItemCount() > 1);

        FavoriteWorksRecyclerAdapter adapter = (FavoriteWorksRecyclerAdapter) rvFavoriteWorks.getAdapter();
        // 14 rows: the 12 favourites plus the 2 ad rows.
        assertEquals(14, adapter.getItemCount());
        for (FavoriteWork work : manager.getFavoriteWorksInCache()) {
            // -1 means the adapter has no row for the work; the unique id is the failure message.
            assertNotEquals(work.getUniqueId(), -1, adapter.getViewHolderIndexOfItem(work));
        }
    }

    /** One item of the server's trendingWorks[] array. */
    static JSONObject serverTrendingWork(long id, String uniqueId, String orientation, int width, int height) throws Exception {
        // The thumbnail is a separate copy of the same object, made through toString, so the two
        // entries do not share one JSONObject.
        JSONObject original = new JSONObject().put("url", "/uploads/trending/" + uniqueId + ".png")
                .put("orientation", orientation).put("width", width).put("height", height);
        return new JSONObject().put("id", id).put("uniqueId", uniqueId).put("caption", "Vote for development")
                .put("captionLanguage", "ENGLISH").put("numberOfFavorites", 9).put("hashtags", "election,vote")
                .put("originalImage", original).put("thumbnailImage", new JSONObject(original.toString()));
    }

    /**
     * Calls equals on the argument, so a work with a null unique id is simply not counted.
     */
    private static int countWithUniqueId(List<FavoriteWork> works, String uniqueId) {
        int count = 0;
        for (FavoriteWork work : works) {
            if (uniqueId.equals(work.getUniqueId())) {
                count++;
            }
        }
        return count;
    }
}
