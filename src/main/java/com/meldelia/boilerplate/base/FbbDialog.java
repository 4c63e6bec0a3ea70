/*
 * Abstract dialog base whose constructors pass straight through to Dialog. Subclasses supply
 * initialize, initializeVariables and inflateRootView, may override the empty button hook, and get
 * logging tagged with their class name. Nothing in this class assigns rootView or calls the hooks,
 * so a subclass has to do both itself.
 */
package com.meldelia.boilerplate.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.meldelia.boilerplate.utils.FbbUtils;

public abstract class FbbDialog extends Dialog {
    protected View rootView;

    protected abstract void initialize();

    protected abstract void initializeVariables();

    /**
     * Returns the view the subclass builds for the dialog; the base never stores the result in
     * rootView.
     */
    protected abstract View inflateRootView();

    protected void initializeButtons() {
    }

    public FbbDialog(Context context) {
        super(context);
    }

    public FbbDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected FbbDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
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
