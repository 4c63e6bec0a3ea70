package com.meldelia.boilerplate.utils;

import android.app.Activity;

import com.meldelia.bharatiya_janata_party_election_tool.R;

/**
 * The app has one theme; it must be set before the activity inflates its views.
 */
public class ThemeSwitcher {

    public static void onActivityCreateSetTheme(Activity activity) {
        // Affects only views inflated afterwards, so call before setContentView.
        activity.setTheme(R.style.Theme_FbbApp);
    }
}
