package com.meldelia.bharatiya_janata_party_election_tool.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.meldelia.bharatiya_janata_party_election_tool.fragments.ViewExportedEditorImageFragmentForViewPager;
import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImage;
import com.meldelia.boilerplate.base.FbbFragment;
import com.meldelia.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Each page's fragment is cached by position, and ids are shifted after list changes so the pager
 * drops stale fragments.
 */
public class ExportedEditorImagesViewPagerAdapter extends FbbFragmentPagerAdapter {

    private final ArrayList<ExportedEditorImage> exportedEditorImages;

    private Fragment mCurrentFragment;

    private long baseId = 0;

    public ExportedEditorImagesViewPagerAdapter(FragmentManager fm, ArrayList<ExportedEditorImage> exportedEditorImages) {
        super(fm);
        this.exportedEditorImages = exportedEditorImages;
    }

    public ExportedEditorImage getExportedEditorImageAtPosition(int position) {
        return exportedEditorImages.get(position);
    }

    /**
     * Fragments are reused from the cache by position, so a page created for an earlier list keeps
     * its old image until the cache is replaced.
     */
    @Override
    public Fragment getItem(int position) {
        //try retrieving the fragment from the cache
        FbbFragment fragment = getFragmentFromCache(position);

        //if it does not exists, then create a new fragment and store it in the cache
        if (fragment == null) {
            fragment = ViewExportedEditorImageFragmentForViewPager.newInstance(position, exportedEditorImages.get(position));

            //after creating, store it in the cache
            putFragmentToCache(position, fragment);
        }

        //return the fragment
        return fragment;
    }

    @Override
    public int getCount() {
        return exportedEditorImages.size();
    }

    /**
     * POSITION_NONE makes the pager drop and recreate every page on each notifyDataSetChanged.
     */
    @Override
    public int getItemPosition(Object object) {
        // If the pages are swapping return no specific position on the object.
        // To improve performance set it to the correct position of the object
        return POSITION_NONE;
    }

    @Override
    public long getItemId(int position) {
        // Give an ID different from position when position has been changed
        return baseId + position;
    }

    /**
     * Records the page the pager currently shows, for getCurrentFragment.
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
     * Casts every cached fragment, so only ViewExportedEditorImageFragmentForViewPager instances
     * may be put in the cache.
     */
    public void cleanUpPhotoViewInAllFragments() {
        for (FbbFragment fragment : fragments) {
            ((ViewExportedEditorImageFragmentForViewPager) fragment).cleanupPhotoViewIfExists();
        }
    }

    /**
     * With 5 pages and n = 1, baseId goes 0 to 6, so new ids start at 6, beyond all earlier ids 0
     * to 4. Call this after a list change so positions get fresh ids.
     */
    public void notifyChangeInPosition(int n) {
        // shift the ID returned by getItemId outside the range of all previous fragments
        baseId += getCount() + n;
        notifyDataSetChanged();
    }
}
