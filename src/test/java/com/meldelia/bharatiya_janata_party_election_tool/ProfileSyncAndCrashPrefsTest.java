/*
 * Runs two round trips through shared preferences. In the first, the profile-sync time is set and
 * then reset through FbbApplication and read back as a long each time. In the second,
 * ExceptionManager stores a crash record, the test parses it as JSON, and then it polls until
 * posting the record has removed its key.
 */
package com.meldelia.bharatiya_janata_party_election_tool;

import android.app.Application;

import com.meldelia.boilerplate.base.FbbApplication;
import com.meldelia.boilerplate.utils.ExceptionManager;
import com.meldelia.boilerplate.utils.FbbUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class ProfileSyncAndCrashPrefsTest {

    /**
     * The key is read directly so that the test fails if ExceptionManager stores the record under
     * another key.
     */
    private static final String LAST_EXCEPTION = "LAST_EXCEPTION_SHARED_PREFS";

    /** The profile-sync time is written as a long by both writers, so the long reader never trips over it. */
    @Test
    public void profileSyncTimestampIsStoredAndResetAsALong() {
        Application app = RuntimeEnvironment.getApplication();
        FbbApplication.setAsLatestProfileDataCacheAvailable(app);
        // Any positive time passes; the exact value is not checked.
        assertTrue(FbbApplication.getLatestProfileDataLastSyncedAt(app) > 0);

        FbbApplication.resetSyncLatestProfileDataTimeout(app);
        assertEquals(0L, FbbApplication.getLatestProfileDataLastSyncedAt(app));
    }

    /** The crash handler's record is a JSON string in LAST_EXCEPTION_SHARED_PREFS; the next start posts it and clears it. */
    @Test
    public void uncaughtExceptionIsKeptAsJsonThenPostedAndCleared() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ExceptionManager.setLatestUnCaughtExceptionDetails(app, new IllegalStateException("boom"), "main thread");

        String stored = FbbUtils.getStringFromSharedPreferences(app, LAST_EXCEPTION, null);
        assertNotNull(stored);
        JSONObject details = new JSONObject(stored);
        assertEquals("boom", details.getString("message"));
        assertEquals("main thread", details.getString("details"));
        // For the stack trace, the test only checks that the text names the thrown exception
        // class.
        assertTrue(details.getString("stackTrace").contains("IllegalStateException"));

        ExceptionManager.postLastSavedExceptionToServerAndClear(app);
        // The key may be cleared after the call returns, so the test polls for its removal instead
        // of checking at once.
        TestSupport.waitFor("the posted exception to be cleared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return FbbUtils.getStringFromSharedPreferences(app, LAST_EXCEPTION, null) == null;
            }
        });
    }
}
