package com.meldelia.bharatiya_janata_party_election_tool.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import com.meldelia.bharatiya_janata_party_election_tool.fragments.ViewFavoriteWorkFragmentForViewPager;
import com.meldelia.bharatiya_janata_party_election_tool.models.FavoriteWork;
import com.meldelia.boilerplate.base.FbbFragment;
import com.meldelia.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Provides the appropriate {@link Fragment} for a view pager.
 */
public class FavoriteWorksViewPagerAdapter extends FbbFragmentPagerAdapter {
    /**
     * The list is shared with the caller, not copied. Changes need notifyDataSetChanged or
     * notifyChangeInPosition.
     */
    private final ArrayList<FavoriteWork> favoriteWorks;
    private Fragment mCurrentFragment;
    private long baseId = 0;

    public FavoriteWorksViewPagerAdapter(FragmentManager fm,
                                         ArrayList<FavoriteWork> favoriteWorks) {
        super(fm);
        this.favoriteWorks = favoriteWorks;
    }

    public FavoriteWork getFavoriteWorkAtPosition(int position) {
        return favoriteWorks.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // Fragments are cached per position, so a position reuses its fragment even if the list
        // changed, until the cache is rebuilt.
        FbbFragment fragmentFromCache = getFragmentFromCache(position);
        if (fragmentFromCache == null) {
            FbbFragment fragment = ViewFavoriteWorkFragmentForViewPager.newInstance(position, favoriteWorks.get(position));
            putFragmentToCache(position, fragment);
            fragmentFromCache = fragment;
        }

        return fragmentFromCache;
    }

    @Override
    public int getCount() {
        return favoriteWorks.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every page on each notifyDataSetChanged.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public long getItemId(int position) {
        // The ID is offset by baseId so a shift in notifyChangeInPosition produces tags that no
        // old fragment uses.
        return baseId + position;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (getCurrentFragment() != object) {
            // The current page is tracked so callers can reach its fragment directly.
            mCurrentFragment = ((Fragment) object);
        }
        super.setPrimaryItem(container, position, object);
    }

    /**
     * Get the current fragment
     */
    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }

    public void cleanUpPhotoViewInAllFragments() {
        // Every cached fragment must be a ViewFavoriteWorkFragmentForViewPager, or this cast
        // throws.
        for (FbbFragment fragment : fragments) {
            ((ViewFavoriteWorkFragmentForViewPager) fragment).cleanupPhotoViewIfExists();
        }
    }

    /**
     * Notify that the position of a fragment has been changed.
     * Create a new ID for each position to force recreation of the fragment
     *
     * @param n number of items which have been changed
     */
    public void notifyChangeInPosition(int n) {
        // shift the ID returned by getItemId outside the range of all previous
        // fragments
        baseId += getCount() + n;
        // Example: with 5 items and n=1, baseId grows by 6, so the new IDs start past every ID
        // handed out before.
        notifyDataSetChanged();
    }
}
