/*
 * Builds MainActivity with fresh favourites and trending managers and with the Public tab added.
 * It waits for the feed's first cell, hearts it, then un-hearts it either through the cell or
 * through the favourites viewer started from MainActivity. Favourites are stored in the
 * background, so each change is awaited by polling FavoriteWorksManager.isInFavorites. The second
 * test also hands the viewer's result back to MainActivity by hand and lays the feed out again to
 * check the rebound cell.
 */
package com.meldelia.bharatiya_janata_party_election_tool.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.TestSupport;
import com.meldelia.bharatiya_janata_party_election_tool.adapters.TrendingWorksRecyclerAdapter.TrendingWorkViewHolder;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.FavoriteWorksManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.TrendingWorksManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Un-favouriting a work of the Public feed, in the feed itself or in the favourites viewer, as
 * MainActivity relays it to the feed. The Public tab is off in this build, so each test adds it
 * to MainActivity's tabs as the enabled build would have it.
 */
@RunWith(AppTestRunner.class)
public class MainActivityFeedFavouritesTest {

    private MainActivity mainActivity;
    private FavoriteWorksManager favourites;

    @Before
    public void startWithThePublicTab() {
        // Both managers are kept in static fields; clearing them makes each test build new ones
        // instead of inheriting the previous test's favourites and feed.
        FavoriteWorksManager.sharedInstance = null;
        TrendingWorksManager.sharedInstance = null;
        mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mainActivity.tabs.add(MainActivity.MainTab.TRENDING);
        // The notify lets the pager adapter pick up the added tab.
        mainActivity.mainPagerAdapter.notifyDataSetChanged();
        favourites = FavoriteWorksManager.getInstance(mainActivity);
    }

    @Test
    public void unHeartingInTheFeedKeepsTheServersCount() throws Exception {
        TrendingWorkViewHolder cell = heartFirstWork();
        // The heart raised the count by one, so a server count of 7 reads 8 now and
        // countBeforeHeart is 7.
        int countBeforeHeart = cell.trendingWork.getNumberOfFavorites() - 1;

        // A second click on the same button removes the favourite.
        cell.itemView.findViewById(R.id.llAddOrRemoveFavoriteButton).performClick();
        waitForStored(cell, false);
        // The removal's callback runs after the serial executor's delete.
        final boolean[] deleteDone = {false};
        // The serial executor runs tasks one at a time in submission order, so this marker runs
        // only after the delete queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                deleteDone[0] = true;
            }
        });
        TestSupport.waitFor("the delete", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return deleteDone[0];
            }
        });
        // Delivers what the delete posted to the main looper before the count is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(countBeforeHeart, cell.trendingWork.getNumberOfFavorites());
        // The label is the second child of the heart button's layout and must show the same count.
        assertEquals(String.valueOf(countBeforeHeart), ((TextView) ((ViewGroup) cell.itemView.findViewById(R.id.llAddOrRemoveFavoriteButton)).getChildAt(1)).getText().toString());
    }

    @Test
    public void unHeartingInTheFavouritesViewerUnHeartsTheFeedCellOffScreen() throws Exception {
        TrendingWorkViewHolder cell = heartFirstWork();
        RecyclerView rvTrendingWorks = mainActivity.findViewById(R.id.rvTrendingWorks);
        // Scrolling to the last item moves the first cell off screen, which the null view holder
        // below confirms.
        scrollTo(rvTrendingWorks, rvTrendingWorks.getAdapter().getItemCount() - 1);
        assertNull(rvTrendingWorks.findViewHolderForAdapterPosition(0));
        mainActivity.onFavoriteWorkSelected(favourites.getFavoriteWorkFromId(cell.trendingWork.getId()));
        // Robolectric only records the started intent, so the viewer is built from it by hand.
        Intent viewerIntent = shadowOf(mainActivity).getNextStartedActivity();
        final ViewFavoriteWorksInViewPagerActivity viewer = Robolectric.buildActivity(ViewFavoriteWorksInViewPagerActivity.class, viewerIntent).setup().get();

        viewer.findViewById(R.id.llAddOrRemoveFavoriteButton).performClick();
        TestSupport.waitFor("the viewer to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return viewer.isFinishing();
            }
        });
        // A result is not routed back by itself, so the viewer's result intent is handed to
        // MainActivity here, as a return from the viewer would deliver it.
        shadowOf(mainActivity).receiveResult(viewerIntent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());

        scrollTo(rvTrendingWorks, 0);
        // Scrolling back binds position 0 again, so this holder shows the state the feed now
        // holds.
        cell = (TrendingWorkViewHolder) rvTrendingWorks.findViewHolderForAdapterPosition(0);
        assertFalse(cell.trendingWork.isAddedToFavorites());
        // The label must agree with the work's own count after the un-heart relayed from the
        // viewer.
        assertEquals(String.valueOf(cell.trendingWork.getNumberOfFavorites()), ((TextView) ((ViewGroup) cell.itemView.findViewById(R.id.llAddOrRemoveFavoriteButton)).getChildAt(1)).getText().toString());
        // The heart adds the work again instead of removing a favourite that is gone.
        cell.itemView.findViewById(R.id.llAddOrRemoveFavoriteButton).performClick();
        waitForStored(cell, true);
    }

    private void scrollTo(RecyclerView recyclerView, int position) {
        recyclerView.scrollToPosition(position);
        // scrollToPosition only requests a layout; measuring and laying out at the same size
        // applies the scroll at once, so view holders can be looked up right after.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(recyclerView.getHeight(), View.MeasureSpec.EXACTLY));
        recyclerView.layout(recyclerView.getLeft(), recyclerView.getTop(), recyclerView.getRight(), recyclerView.getBottom());
    }

    /** Hearts the feed's first work from its cell and waits until the favourite is stored. */
    private TrendingWorkViewHolder heartFirstWork() throws Exception {
        TestSupport.waitFor("a work in the Public feed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView rvTrendingWorks = mainActivity.findViewById(R.id.rvTrendingWorks);
                // Waits until the list exists and its first child is a work cell rather than some
                // other kind of row.
                return rvTrendingWorks != null && rvTrendingWorks.getChildCount() > 0
                        && rvTrendingWorks.getChildViewHolder(rvTrendingWorks.getChildAt(0)) instanceof TrendingWorkViewHolder;
            }
        });
        RecyclerView rvTrendingWorks = mainActivity.findViewById(R.id.rvTrendingWorks);
        TrendingWorkViewHolder cell = (TrendingWorkViewHolder) rvTrendingWorks.getChildViewHolder(rvTrendingWorks.getChildAt(0));
        cell.itemView.findViewById(R.id.llAddOrRemoveFavoriteButton).performClick();
        waitForStored(cell, true);
        return cell;
    }

    private void waitForStored(final TrendingWorkViewHolder cell, final boolean stored) throws Exception {
        TestSupport.waitFor("the favourite stored: " + stored, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the manager's stored state rather than the cell, because the stored state
                // is what the background save changes.
                return favourites.isInFavorites(cell.trendingWork) == stored;
            }
        });
    }
}
