package com.meldelia.boilerplate.widgets.viewpager.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.meldelia.boilerplate.base.FbbFragment;

import java.util.Collection;
import java.util.HashMap;

/**
 * FragmentPagerAdapter that keeps the live page fragments by position, so activities can reach a
 * page (getFragmentFromCache) and tell pages their role around the selected one (notifyFragment*).
 * <p>
 * A page enters the cache when getItem creates it (putFragmentToCache) or when the pager attaches
 * it again, and leaves it when the pager destroys it. So after notifyDataSetChanged with new item
 * ids, getItem builds fresh fragments instead of handing back one the FragmentManager still holds.
 * <p>
 * Positions outside the cache (for example -1 or past the last page) are ignored by every
 * notifyFragment* method.
 */
public abstract class FbbFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Keyed by pager position. It holds only fragments the pager currently has.
     */
    private final HashMap<Integer, FbbFragment> fragmentCache = new HashMap<>();

    /**
     * The cached fragments, never null entries. A live view of the cache.
     */
    protected final Collection<FbbFragment> fragments = fragmentCache.values();

    /**
     * -1 until the first setPrimaryItem, so the first call always notifies. Nothing is cached at
     * -1, so nothing is unselected then.
     */
    private int lastPrimaryPosition = -1;

    public FbbFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Returns the fragment of this position, or null when the pager holds none there.
     */
    public FbbFragment getFragmentFromCache(int position) {
        return fragmentCache.get(position);
    }

    public void putFragmentToCache(int position, FbbFragment fragment) {
        // A null fragment is ignored, so the cache never holds null values.
        if (fragment != null) {
            fragmentCache.put(position, fragment);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super hands back a fragment the FragmentManager still holds, or calls getItem.
        Object item = super.instantiateItem(container, position);
        // A page re-attached by the FragmentManager does not go through getItem.
        if (item instanceof FbbFragment) {
            putFragmentToCache(position, (FbbFragment) item);
        }
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the entry only if it is this very object, so a newer fragment already cached at
        // this position stays.
        if (fragmentCache.get(position) == object) {
            fragmentCache.remove(position);
        }
        super.destroyItem(container, position, object);
    }

    /**
     * When the pager settles on a new page, the old page is unselected and the pages from two
     * before to two after the new one are told their role.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // setPrimaryItem is called repeatedly for the same page, and notifications go out only
        // when the position changes.
        if (position != lastPrimaryPosition) {
            FbbFragment previous = getFragmentFromCache(lastPrimaryPosition);
            // If the same fragment becomes primary at a new position, it is not unselected right
            // before being selected again.
            if (previous != null && previous != object) {
                previous.onUnselected();
            }
            lastPrimaryPosition = position;

            // Neighbours two and one before go first, then the selected page, then the ones after.
            // Positions not in the cache are skipped.
            notifyFragmentNearByBeforeFirst(position - 2);
            notifyFragmentNearByBefore(position - 1);
            notifyFragmentSelected(position);
            notifyFragmentNearByAfter(position + 1);
            notifyFragmentNearByAfterFirst(position + 2);
        }
    }

    public void notifyFragmentSelected(int position) {
        FbbFragment fragment = getFragmentFromCache(position);
        if (fragment != null) {
            fragment.onSelected();
        }
    }

    public void notifyFragmentNearByBefore(int position) {
        FbbFragment fragment = getFragmentFromCache(position);
        if (fragment != null) {
            fragment.onNearByBefore();
        }
    }

    public void notifyFragmentNearByAfter(int position) {
        FbbFragment fragment = getFragmentFromCache(position);
        if (fragment != null) {
            fragment.onNearByAfter();
        }
    }

    public void notifyFragmentNearByBeforeFirst(int position) {
        FbbFragment fragment = getFragmentFromCache(position);
        if (fragment != null) {
            fragment.onNearByBeforeFirst();
        }
    }

    public void notifyFragmentNearByAfterFirst(int position) {
        FbbFragment fragment = getFragmentFromCache(position);
        if (fragment != null) {
            fragment.onNearByAfterFirst();
        }
    }
}
