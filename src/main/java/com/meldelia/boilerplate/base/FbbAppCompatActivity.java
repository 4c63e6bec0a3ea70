/*
 * Base activity for the app's screens. At creation it applies the theme chosen through
 * ThemeSwitcher and records itself in a static field, which lets static callers check whether an
 * activity exists and post work to its UI thread. It keeps at most one progress dialog in a public
 * field: the show methods replace it, the update method changes it while it is visible, and the
 * dismiss method clears it. Its initialization hooks are empty for subclasses to fill in, and its
 * log helpers tag each message with the concrete subclass's simple name.
 */
package com.meldelia.boilerplate.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.ThemeSwitcher;

/**
 * Implements the fragment callback with an empty body, so subclasses only override it when they
 * need it.
 */
public abstract class FbbAppCompatActivity extends AppCompatActivity implements FbbFragment.FbbFragmentEvents {
    /**
     * The most recently created activity, set in onCreate and cleared in its onDestroy; isRunning
     * and runOnUiThreadV2 depend on it.
     */
    private static FbbAppCompatActivity sharedInstance = null;
    /**
     * Holds null when no dialog has been created or after dismissProgressDialog runs.
     */
    public ProgressDialog progressDialog;
    protected boolean isInitialized = false;

    protected abstract void initialize();

    protected abstract void initializeVariables();

    protected void initializeToolbar() {
    }

    protected void initializeActionBar() {
    }

    protected void initializeButtons() {
    }

    protected void initializeTextViews() {
    }

    protected void initializeSpinners() {
    }

    protected void initializeListViews() {
    }

    protected void initializeVideoViews() {
    }

    protected void initializeRecyclerViews() {
    }

    protected void initializeViewPagers() {
    }

    protected void initializeFragments() {
    }

    /**
     * Because this is static, a subclass can only hide it; calls made through this class always
     * get null.
     */
    protected static Intent getIntentToStart(Context context) {
        return null;
    }

    public static boolean isRunning() {
        return sharedInstance != null;
    }

    /**
     * Returns false and drops the runnable when no activity is recorded or the recorded one is
     * finishing; otherwise it queues the runnable on that activity's UI thread and returns true.
     */
    public static boolean runOnUiThreadV2(Runnable runnable) {
        boolean isPostRunnableSuccess = false;
        if (sharedInstance != null && !sharedInstance.isFinishing()) {
            sharedInstance.runOnUiThread(runnable);
            isPostRunnableSuccess = true;
        }
        return isPostRunnableSuccess;
    }

    public void showProgressDialog(String title, String message) {
        // Dismisses any earlier dialog first, so an old one never stays on screen after the field
        // has been pointed at the new one.
        dismissProgressDialog();
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void showIncrementableProgressDialog(String title, String message) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        // The bar runs from 0 to 100 and opens at 10, so the screen already shows some progress
        // before the first update.
        progressDialog.setMax(100);
        progressDialog.setProgress(10);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Returns true only when a dialog is currently showing. A null or empty title or message
     * leaves the current text in place, while the percentage is always applied.
     */
    public boolean updateProgressDialogContent(String title, String message, int percentage) {
        boolean isSuccessInUpdatingProgressDialog = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            if (!TextUtils.isEmpty(title)) {
                progressDialog.setTitle(title);
            }
            if (!TextUtils.isEmpty(message)) {
                progressDialog.setMessage(message);
            }
            progressDialog.setProgress(percentage);
            progressDialog.show();
            isSuccessInUpdatingProgressDialog = true;
        }
        return isSuccessInUpdatingProgressDialog;
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next update call finds no dialog
        // and returns false.
        progressDialog = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSwitcher.onActivityCreateSetTheme(this);
        // Recorded after the theme is applied; a newer activity overwrites the reference to an
        // older one.
        sharedInstance = this;
    }

    @Override
    protected void onDestroy() {
        // Clears the field only if it still points here. Destroying an older activity after a
        // newer one has been created therefore leaves the newer reference in place.
        if (sharedInstance == this) {
            sharedInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreateViewComplete(FbbFragment fbbFragment, int positionInViewPager) {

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
}
