/*
 * Abstract broadcast receiver base that adds log, error and warning helpers. Each message is
 * passed to FbbUtils tagged with the concrete subclass's simple name.
 */
package com.meldelia.boilerplate.base;

import android.content.BroadcastReceiver;

import com.meldelia.boilerplate.utils.FbbUtils;

public abstract class FbbBroadcastReceiver extends BroadcastReceiver {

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
