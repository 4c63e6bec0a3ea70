/*
 * Starts MainActivity under Robolectric through AppTestRunner. The first test checks that the tab
 * bar has two tabs and that the activity reports itself running. The second test checks that an
 * update notice stored in FbbApplication is shown in a dialog and then cleared.
 */
package com.meldelia.bharatiya_janata_party_election_tool;

import android.app.AlertDialog;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.activities.MainActivity;
import com.meldelia.boilerplate.base.FbbApplication;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsToMainActivityWithItsTabs() {
        // setup takes the activity through create, start and resume, so the tabs exist and
        // isRunning can already be true.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tlMainTabs);
        assertEquals(2, tabs.getTabCount());
        assertTrue(MainActivity.isRunning());
    }

    @Test
    public void aNewAppVersionFromTheServerIsOfferedOnce() throws Exception {
        // The details are stored before the activity is built, because the dialog checked below
        // must appear during setup.
        FbbApplication.setNewUpdateAvailableForAppDetails(new JSONObject("{\"hasVersionChanged\":true}"));
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.activitiesNewAppVersionAvailable), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Null means the notice was consumed, which keeps the dialog from appearing again at the
        // next start.
        assertNull(FbbApplication.getNewUpdateAvailableForAppDetails());
    }
}
