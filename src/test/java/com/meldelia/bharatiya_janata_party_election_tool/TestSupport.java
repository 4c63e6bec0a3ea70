package com.meldelia.bharatiya_janata_party_election_tool;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Waits for work that runs on background threads and reports back on the main looper.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Polls for up to 20 s, running pending main-looper work before each check so callbacks posted
     * there fire; about 20 ms between checks.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
