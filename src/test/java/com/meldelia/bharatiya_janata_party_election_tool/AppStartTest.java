package com.meldelia.bharatiya_janata_party_election_tool;

import android.support.design.widget.TabLayout;

import com.meldelia.bharatiya_janata_party_election_tool.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsToMainActivityWithItsTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tlMainTabs);
        assertEquals(2, tabs.getTabCount());
        assertTrue(MainActivity.isRunning());
    }
}
