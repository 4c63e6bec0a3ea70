/*
 * Gives a ViewPager one ViewTrendingWorkFragmentForViewPager per trending work, built from the
 * shared list and kept in the base class's per-position cache, so each page is created only once.
 * getItemPosition always answers POSITION_NONE, so a data set change makes the pager ask for every
 * page again. getItemId adds baseId, which lets notifyChangeInPosition give every page a new id.
 * setPrimaryItem records the fragment on screen for getCurrentFragment.
 */
package com.meldelia.bharatiya_janata_party_election_tool.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.meldelia.bharatiya_janata_party_election_tool.fragments.ViewTrendingWorkFragmentForViewPager;
import com.meldelia.bharatiya_janata_party_election_tool.models.TrendingWork;
import com.meldelia.boilerplate.base.FbbFragment;
import com.meldelia.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;

import java.util.ArrayList;

public class TrendingWorksViewPagerAdapter extends FbbFragmentPagerAdapter {
    // store references to current fragment
    private Fragment mCurrentFragment;
    /**
     * Offset added to every page id, raised only by notifyChangeInPosition. Example: with 5 works,
     * baseId 0 and n = 1, it becomes 6, so the ids move from 0–4 to 6–10.
     */
    private long baseId = 0;

    public TrendingWorksViewPagerAdapter(FragmentManager fm, ArrayList<TrendingWork> trendingWorks) {
        super(fm);
        this.trendingWorks = trendingWorks;
    }

    private final ArrayList<TrendingWork> trendingWorks;

    public TrendingWork getTrendingWorkAtPosition(int position) {
        return trendingWorks.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        FbbFragment fragment = getFragmentFromCache(position);
        if(fragment == null){
            fragment = ViewTrendingWorkFragmentForViewPager.newInstance(position, trendingWorks.get(position));
            putFragmentToCache(position, fragment);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return trendingWorks.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public long getItemId(int position) {
        return baseId + position;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (getCurrentFragment() != object)
            mCurrentFragment = ((Fragment) object);

        super.setPrimaryItem(container, position, object);
    }

    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }

    /**
     * The cast expects every fragment in the inherited fragments collection to be a
     * ViewTrendingWorkFragmentForViewPager, the only type getItem creates.
     */
    public void cleanUpPhotoViewInAllFragments(){
        for(FbbFragment fbbFragment : fragments){
            ((ViewTrendingWorkFragmentForViewPager)fbbFragment).cleanupPhotoViewIfExists();
        }
    }

    public void notifyChangeInPosition(int n) {
        // shift the ID returned by getItemId outside the range of all previous fragments
        baseId += getCount() + n;
        notifyDataSetChanged();
    }
}
