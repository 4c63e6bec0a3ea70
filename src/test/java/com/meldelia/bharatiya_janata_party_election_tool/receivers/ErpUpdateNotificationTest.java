/*
 * Feeds hand-built ERP update JSON into
 * ConnectivityChangedBroadcastReceiver.onNewErpUpdateReceived and watches the shadow
 * NotificationManager. The tests cover three cases: an update is rejected for its version range or
 * its expiry date, the same update is delivered twice, and a template update needs a sync first.
 * The manager singletons are cleared before each test, so stored state such as the current ERP
 * update version starts fresh. Two helpers handle timing: one polls until enough notifications
 * exist, and the other waits a fixed time so late work can surface.
 */
package com.meldelia.bharatiya_janata_party_election_tool.receivers;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.TestSupport;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.BackgroundFramesManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.ClipArtsManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.ErpUpdatesManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.PatternsManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.TemplatesManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.ErpUpdate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The checks ConnectivityChangedBroadcastReceiver.onNewErpUpdateReceived makes before an ERP update
 * becomes a notification (the app's version code is 7915).
 */
@RunWith(AppTestRunner.class)
public class ErpUpdateNotificationTest {

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000. It is added to the current time
     * to set an expiry date in the future.
     */
    private static final long IN_A_DAY = 24L * 60 * 60 * 1000;

    private Application context;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // The managers are singletons holding the context of the test that made them.
        ErpUpdatesManager.sharedInstance = null;
        TemplatesManager.sharedInstance = null;
        BackgroundFramesManager.sharedInstance = null;
        ClipArtsManager.sharedInstance = null;
        PatternsManager.sharedInstance = null;
        // The shadow is taken from the application's NotificationManager, so each test counts
        // every notification posted through that context.
        context = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void anUpdateInRangeIsNotifiedOnlyOnce() throws Exception {
        // The minimum and maximum versions are both 7915 and the expiry is a day ahead, so this
        // update falls just inside every range check.
        JSONObject json = update(7001, "Open Custom Website In Browser", "DEFAULT", 7915, 7915, System.currentTimeMillis() + IN_A_DAY)
                .put("websiteLinkToOpen", "https://www.bjp.org");

        assertTrue(receive(json));
        waitForNotifications(1);
        Notification notification = notifications.getNotification(7001);
        assertEquals("Title 7001", notification.extras.getString(Notification.EXTRA_TITLE));
        // The tap intent carries the update's id as the long extra INCOMING_ERP_UPDATE_ID. The
        // default of -1 would show up if the extra were missing.
        assertEquals(7001L, shadowOf(notification.contentIntent).getSavedIntent().getLongExtra("INCOMING_ERP_UPDATE_ID", -1));

        // The same id again, and an evening update delivered twice: each is shown once.
        assertFalse(receive(json));
        // The evening update takes versions 1 to 99999, so the version check passes. It is
        // received twice below, and its return values are ignored.
        JSONObject evening = update(7002, "New Page Post Available", "EVENING", 1, 99999, System.currentTimeMillis() + IN_A_DAY)
                .put("facebookPageToShow", 1);
        receive(evening);
        waitForNotifications(2);
        receive(evening);
        // The second evening delivery would post its notification asynchronously, so the test
        // waits and drains the main looper before it counts.
        idleAWhile();
        assertEquals(2, notifications.size());
    }

    @Test
    public void updatesOutsideTheVersionRangeOrExpiredAreNotShown() throws Exception {
        long future = System.currentTimeMillis() + IN_A_DAY;
        // Each update misses one check: 7916 to 99999 starts above the app's version, 1 to 7914
        // ends below it, and the third update expired a second ago.
        assertFalse(receive(update(7101, "Other", "DEFAULT", 7916, 99999, future)));
        assertFalse(receive(update(7102, "Other", "DEFAULT", 1, 7914, future)));
        assertFalse(receive(update(7103, "Other", "DEFAULT", 1, 99999, System.currentTimeMillis() - 1000)));
        idleAWhile();
        assertEquals(0, notifications.size());
        // No rejected update changes the stored update version, so it stays at its fresh value of
        // 0.
        assertEquals(0, ErpUpdatesManager.getInstance(context).getCurrentErpUpdateVersion());
    }

    @Test
    public void aNewTemplateUpdateForAnUnknownCategorySyncsFirstThenNotifies() throws Exception {
        // Category 102 is only in the server's catalogue, not in the bundled one.
        JSONObject json = update(7201, "New Template Available", "DEFAULT", 1, 99999, System.currentTimeMillis() + IN_A_DAY)
                .put("templateCategoryToDownload", 102);
        assertTrue(receive(json));
        // Right after receive returns, the stored version is expected to be 7200, one below the
        // update's id. It should reach 7201 only once the category has synced and the notification
        // is posted.
        assertEquals(7200, ErpUpdatesManager.getInstance(context).getCurrentErpUpdateVersion());

        waitForNotifications(1);
        assertNotNull(TemplatesManager.getInstance(context).getTemplateCategory(102));
        assertEquals(7201, ErpUpdatesManager.getInstance(context).getCurrentErpUpdateVersion());
    }

    private boolean receive(JSONObject json) throws Exception {
        return ConnectivityChangedBroadcastReceiver.onNewErpUpdateReceived(context, ErpUpdate.from(json), json);
    }

    /**
     * Builds the minimal update JSON that ErpUpdate.from and the receiver read. The title and
     * description are derived from the id, so assertions can check them, and the thumbnail url is
     * relative.
     */
    private static JSONObject update(long id, String type, String timingMethod, int min, int max, long maxDate) throws Exception {
        return new JSONObject()
                .put("id", id)
                .put("type", type)
                .put("timingMethod", timingMethod)
                .put("title", "Title " + id)
                .put("description", "Description " + id)
                .put("primaryActionText", "Open")
                .put("minimumAppVersionCode", min)
                .put("maximumAppVersionCode", max)
                .put("maxDateInUtcMilliseconds", maxDate)
                .put("thumbnailImage", new JSONObject().put("url", "/uploads/erpUpdates/3.png"));
    }

    private void waitForNotifications(final int count) throws Exception {
        TestSupport.waitFor(count + " notification(s)", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check uses at least count, not exactly count, so this wait only shows
                // progress. Exact totals are asserted separately after idleAWhile.
                return notifications.size() >= count;
            }
        });
    }

    /** Gives work that was wrongly started the time to post a notification. */
    private static void idleAWhile() throws Exception {
        // A fixed 1.5-second window passes before the main looper is drained, so work posted late
        // by a wrong delivery still runs before the test counts.
        final long until = System.currentTimeMillis() + 1500;
        TestSupport.waitFor("a while", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= until;
            }
        });
        // Idling the main looper runs any handler work that is still queued, including
        // notification posts, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
