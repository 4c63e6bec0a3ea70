/*
 * Reports whether the given context's system connectivity service sees an active network that is
 * currently connected.
 */
package com.meldelia.boilerplate.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity check; needs the ACCESS_NETWORK_STATE permission.
 */
public final class BasicNetworkType {

    private BasicNetworkType() {
    }

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A context without a connectivity service counts as offline instead of throwing.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
