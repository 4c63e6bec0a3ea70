package com.meldelia.boilerplate.base;

/**
 * Base for fragments placed in a container or as ViewPager pages. It is a FbbDialogFragment (one
 * added to a container draws as a plain fragment), so it shares rootView, positionInViewPager,
 * isInitialized, the initialize* hooks, onSelected/onUnselected, log and FbbFragmentEvents.
 */
public abstract class FbbFragment extends FbbDialogFragment {

    /**
     * A public no-argument constructor is required: Android re-creates fragments by reflection
     * through it.
     */
    public FbbFragment() {
        super();
    }

    /**
     * Near-by hooks, called by FbbFragmentPagerAdapter for the pages around the selected one:
     * Before/After are the direct neighbours, BeforeFirst/AfterFirst the pages just outside them.
     * The defaults do nothing, so overriding is optional.
     */
    public void onNearByBefore() {
        // Don't do anything
    }

    public void onNearByAfter() {
        // Don't do anything
    }

    public void onNearByBeforeFirst() {
        // Don't do anything
    }

    public void onNearByAfterFirst() {
        // Don't do anything
    }

    /**
     * Returns true when the fragment consumed the back press.
     */
    public boolean handleBackPressed() {
        // Returning false lets the host continue with its own back handling.
        return false;
    }
}
