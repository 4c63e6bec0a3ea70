package com.meldelia.bharatiya_janata_party_election_tool;

import android.content.Context;

import com.meldelia.boilerplate.utils.UserRegistrationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The device's registration with the replacement server.
 */
@RunWith(AppTestRunner.class)
public class ServerRegistrationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void deviceGetsAUserIdFromTheServerOnce() throws Exception {
        // The application registers the device when it starts.
        final UserRegistrationManager manager = UserRegistrationManager.getInstance(context);
        TestSupport.waitFor("the user id", manager::isUserRegistered);
        long userId = manager.getUserId();

        // Once registered, the device is not registered again: the answer comes at once.
        final boolean[] told = {false};
        manager.registerUserIfNotYetRegistered(new UserRegistrationManager.RegisterUserListener() {
            @Override
            public void onUserRegistrationSuccessful() {
                told[0] = true;
            }

            @Override
            public void onUserRegistrationFailed(String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        });
        assertTrue(told[0]);
        assertTrue(userId > 0);
        assertEquals(userId, manager.getUserId());
    }
}
