package com.meldelia.bharatiya_janata_party_election_tool;

import android.content.Context;

import com.meldelia.bharatiya_janata_party_election_tool.activities.MainActivity;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.UserRegistrationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The device's registration with the replacement server, and the profile data that MainActivity
 * asks for once the device is registered.
 */
@RunWith(AppTestRunner.class)
public class ServerRegistrationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void deviceGetsAUserIdFromTheServerOnceThenItsProfileData() throws Exception {
        // The application registers the device when it starts; MainActivity starts meanwhile.
        Robolectric.buildActivity(MainActivity.class).setup();
        final UserRegistrationManager manager = UserRegistrationManager.getInstance(context);
        // Registration runs in the background after start; polls until the id is stored.
        TestSupport.waitFor("the user id", manager::isUserRegistered);
        long userId = manager.getUserId();

        // Once registered, the device is not registered again: the answer comes at once.
        final boolean[] told = {false};
        // Already registered, so the listener runs before the method returns; told[0] is checked
        // right after with no wait. The one-element array lets the anonymous class set it.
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
        // Profile data comes after registration; waits until the stub's support number is stored.
        TestSupport.waitFor("the profile data", () -> "+91 00000 00000".equals(FbbUtils.getPrimarySupportPhoneNumber(context)));
    }
}
