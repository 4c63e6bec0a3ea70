package com.meldelia.bharatiya_janata_party_election_tool.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/**
 * The loading row the trending and page-post feeds add while the next page loads, with ads on.
 */
@RunWith(AppTestRunner.class)
public class FeedLoadingRowTest {

    /**
     * After 11 works the loading row also reaches the ad slot at row 12: both new rows are
     * announced, so the list's rows match the count.
     */
    @Test
    public void loadingRowThatReachesAnAdSlotAnnouncesBothRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TrendingWorksRecyclerAdapter trending = new TrendingWorksRecyclerAdapter(activity, new ArrayList<>(Collections.nCopies(11, null)), null, -1, null);
        trending.areAdsEnabled = true;
        int[] announced = announcedRows(trending);
        trending.setToLoadingMode();
        assertEquals(14, trending.getItemCount());
        assertEquals(14, announced[0]);

        FacebookPagePostsRecyclerAdapter pagePosts = new FacebookPagePostsRecyclerAdapter(activity, new ArrayList<>(Collections.nCopies(11, null)), null, -1, null);
        pagePosts.areAdsEnabled = true;
        announced = announcedRows(pagePosts);
        pagePosts.setToLoadingMode();
        assertEquals(14, pagePosts.getItemCount());
        assertEquals(14, announced[0]);
    }

    /** Keeps the row count as the announcements leave it, from the adapter's count now. */
    private static int[] announcedRows(RecyclerView.Adapter<?> adapter) {
        final int[] rows = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                rows[0] += itemCount;
            }
        });
        return rows;
    }
}
