/*
 * Pages through the same post list as full-screen fragments, one per post, created on demand and
 * kept in the base class's position-keyed cache. getItemPosition returns POSITION_NONE, so every
 * notifyDataSetChanged rebuilds all pages. getItemId adds baseId, and notifyChangeInPosition moves
 * baseId past every earlier id, so the fragment manager does not reuse fragments saved under old
 * ids. setPrimaryItem records which fragment is on screen.
 */
package com.meldelia.bharatiya_janata_party_election_tool.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import com.meldelia.bharatiya_janata_party_election_tool.fragments.ViewFacebookPagePostFragmentForViewPager;
import com.meldelia.bharatiya_janata_party_election_tool.models.FacebookPagePost;
import com.meldelia.boilerplate.base.FbbFragment;
import com.meldelia.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;

import java.util.ArrayList;

public class FacebookPagePostsViewPagerAdapter extends FbbFragmentPagerAdapter {

    private final ArrayList<FacebookPagePost> facebookPagePosts;

    private Fragment mCurrentFragment;

    private long baseId = 0;



    public FacebookPagePostsViewPagerAdapter(FragmentManager fm, ArrayList<FacebookPagePost> facebookPagePosts){
        super(fm);

        this.facebookPagePosts = facebookPagePosts;

    }

    public FacebookPagePost getFacebookPagePostAtPosition(int i){
        return facebookPagePosts.get(i);
    }

    public void clearCache() {}


    /**
     * Returns the cached fragment for this position when there is one; otherwise it builds one for
     * that post and caches it.
     */
    @Override
    public Fragment getItem(int position) {

        FbbFragment fragment = getFragmentFromCache(position);

        // if fragment is not found in cache, then create new instance of the ViewFacebookPagePostFragmentForViewPager fragment
        if(fragment == null) {
            fragment = ViewFacebookPagePostFragmentForViewPager.newInstance(position, facebookPagePosts.get(position));
            putFragmentToCache(position, fragment);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return facebookPagePosts.size();
    }


    // Always recreate the pages on notifyDataSetChanged()
    @Override
    public int getItemPosition(Object object)
    {
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public long getItemId(int position) {
        return baseId + position;
    }


    /**
     * Tracks the fragment now on screen before letting the base class do its own handling.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (getCurrentFragment() != object) {
            mCurrentFragment = ((Fragment) object);
        }
        super.setPrimaryItem(container, position, object);
    }


    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }


    /**
     * Casts every cached fragment, so the cache must only ever hold fragments built by getItem.
     */
    public void cleanUpPhotoViewInAllFragments(){

        for (FbbFragment fragment : fragments)
            ((ViewFacebookPagePostFragmentForViewPager)fragment).cleanupPhotoViewIfExists();

    }


    /**
     * With 5 pages and n = 1, baseId goes from 0 to 6, so the new ids 6 to 10 cannot clash with
     * the old 0 to 4.
     */
    public void notifyChangeInPosition(int n) {
        // shift the ID returned by getItemId outside the range of all previous fragments
        baseId += getCount() + n;
        notifyDataSetChanged();
    }


}
