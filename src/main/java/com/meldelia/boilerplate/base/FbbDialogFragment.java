/*
 * Abstract support-library dialog fragment base. It declares inflation and initialization hooks
 * for subclasses, with empty defaults for the optional ones, and tracks an initialized flag and an
 * optional view pager position. It also gives pager selection callbacks with no behavior, a check
 * on whether the activity is gone, and log helpers tagged with the concrete subclass's simple
 * name.
 */
package com.meldelia.boilerplate.base;

import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldelia.boilerplate.utils.FbbLogger;
import com.meldelia.boilerplate.utils.FbbUtils;

public abstract class FbbDialogFragment extends DialogFragment implements FbbLogger {
    protected View rootView;
    protected boolean isInitialized;
    protected int positionInViewPager = -1; // -1 means not inside a view pager; otherwise the position in the ViewPager

    public FbbDialogFragment() {
        super();
    }

    protected abstract View inflateRootView(LayoutInflater inflater, ViewGroup container);

    protected abstract void initialize();

    protected abstract void initializeVariables();

    protected void initializeButtons() {
    }

    protected void initializeListViews() {
    }

    protected void initializeRecyclerViews() {
    }

    protected void initializeSpinners() {
    }

    protected void initializeViewPagers() {
    }

    protected void initializeTextViews() {
    }

    protected void initializeVideoViews() {
    }

    /**
     * Empty by default; a subclass overrides it when it needs to react to being selected.
     */
    public void onSelected() {
        // Don't do anything
    }

    public void onUnselected() {
        // Don't do anything
    }

    /**
     * Returns true when the fragment has no activity or the activity is finishing; callers can
     * check it to skip UI work after that point.
     */
    protected boolean isActivityFinished() {
        return (getActivity() == null || getActivity().isFinishing());
    }

    public void log(String data) {
        FbbUtils.log(getClass().getSimpleName(), data);
    }

    public void logError(String data) {
        FbbUtils.logError(getClass().getSimpleName(), data);
    }


    public void logWarning(String data) {
        FbbUtils.logWarning(getClass().getSimpleName(), data);
    }

    /**
     * Callback that receives a FbbFragment and its pager position once the fragment's view is
     * created. FbbAppCompatActivity implements the interface of the same name nested in
     * FbbFragment, not this one.
     */
    public interface FbbFragmentEvents {
        void onCreateViewComplete(FbbFragment fbbFragment, int positionInViewPager);
    }
}
