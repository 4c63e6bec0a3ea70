/*
 * Tests the daily morning and evening notifications from end to end. Resetting the alarms through
 * ConnectivityChangedBroadcastReceiver schedules one alarm per receiver. The test reads back the
 * intent each alarm would deliver and hands it to that receiver by hand. It then waits for the
 * notification the receiver posts and follows its tap intent into MainActivity. A second test
 * checks that the alarm hours, the daily repeat and the alarm count hold when the reset is
 * repeated. Each helper finds an alarm by the class name its saved intent targets.
 */
package com.meldelia.bharatiya_janata_party_election_tool.receivers;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.TestSupport;
import com.meldelia.bharatiya_janata_party_election_tool.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The daily update: the alarms ConnectivityChangedBroadcastReceiver schedules, and the morning and
 * evening receivers turning the server's daily update into a notification that opens MainActivity.
 */
@RunWith(AppTestRunner.class)
public class DailyAlarmNotificationTest {

    @Test
    public void dailyAlarmsDeliverTheServersUpdatesAsNotifications() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Read and write storage permissions are granted before any receiver runs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ConnectivityChangedBroadcastReceiver.resetDailyNotificationCheckAlarms(app);
        // The receivers are called with the exact intents saved in the scheduled alarms, so they
        // see the same extras a real alarm would carry.
        Intent eveningAlarm = scheduledIntentOf(app, EveningAlarmReceiver.class);
        Intent morningAlarm = scheduledIntentOf(app, MorningAlarmReceiver.class);

        // Calling onReceive directly takes the place of the alarm firing; the notification appears
        // later, so the next line polls for it.
        new EveningAlarmReceiver().onReceive(app, eveningAlarm);
        // The evening notification is posted under id 2 and the morning one under id 1; the waits
        // depend on these ids.
        Notification evening = waitForNotification(app, 2);
        assertEquals("शुभ संध्या", shadowOf(evening).getContentTitle().toString());
        Intent tap = shadowOf(evening.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Starting MainActivity with the notification's saved tap intent should open a dialog that
        // repeats the notification's title.
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals("शुभ संध्या", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        new MorningAlarmReceiver().onReceive(app, morningAlarm);
        assertEquals("सुप्रभात", shadowOf(waitForNotification(app, 1)).getContentTitle().toString());
    }

    @Test
    public void reschedulingKeepsOneAlarmEachAtTheServersHoursInTheFuture() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityChangedBroadcastReceiver.setMorningDailyNotificationHour(app, 7);
        // The reset runs twice so the test can show that a second run replaces the alarms. If it
        // added new ones, the count below would be four, not two.
        ConnectivityChangedBroadcastReceiver.resetDailyNotificationCheckAlarms(app);
        ConnectivityChangedBroadcastReceiver.resetDailyNotificationCheckAlarms(app);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        // With the morning hour set to 7, the evening alarm is expected at 19, twelve hours later.
        assertHourInFuture(alarmOf(app, MorningAlarmReceiver.class), 7);
        assertHourInFuture(alarmOf(app, EveningAlarmReceiver.class), 19);
    }

    /**
     * Polls through TestSupport.waitFor until the shadow manager holds a notification with this
     * id, then returns that notification.
     */
    private static Notification waitForNotification(Context context, final int id) throws Exception {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.waitFor("notification " + id, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notificationManager).getNotification(id) != null;
            }
        });
        return shadowOf(notificationManager).getNotification(id);
    }

    /**
     * Turns the trigger time into a local Calendar to read its hour of day. It then requires the
     * trigger to be later than now and to repeat every AlarmManager.INTERVAL_DAY.
     */
    private static void assertHourInFuture(ShadowAlarmManager.ScheduledAlarm alarm, int hour) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
    }

    private static Intent scheduledIntentOf(Context context, Class<?> receiver) {
        return shadowOf(alarmOf(context, receiver).operation).getSavedIntent();
    }

    /**
     * Scans every scheduled alarm and returns the first one whose PendingIntent targets the given
     * receiver class. If none matches, the test fails with an AssertionError.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarmOf(Context context, Class<?> receiver) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }
}
