/*
 * Reschedules two daily notification alarms whenever a connectivity broadcast arrives, and holds
 * static helpers shared with the alarm receivers. resetDailyNotificationCheckAlarms reads the
 * morning and evening hours saved by the two setters and arms MorningAlarmReceiver and
 * EveningAlarmReceiver at a random minute within those hours. onNewErpUpdateReceived filters an
 * incoming ErpUpdate by version range, last handled id and expiry. It then either records the
 * update and shows its notification, or, when the category it names is not known locally, first
 * runs syncDataFromErpIfRequired. That sync fetches background frames, clip arts, templates and
 * patterns one after another and reports to a SyncDataFromErpListener. DoCleanUpTasks prunes the
 * disk caches of four managers on a parallel executor.
 */
package com.meldelia.bharatiya_janata_party_election_tool.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.meldelia.bharatiya_janata_party_election_tool.activities.MainActivity;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.BackgroundFramesManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.ClipArtsManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.ErpUpdatesManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.ExportedEditorImagesManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.PatternsManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.QuotesManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.TaggedImagesManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.TemplatesManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.TrendingWorksManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.BackgroundFrameCategory;
import com.meldelia.bharatiya_janata_party_election_tool.models.ClipArtCategory;
import com.meldelia.bharatiya_janata_party_election_tool.models.ErpUpdate;
import com.meldelia.bharatiya_janata_party_election_tool.models.PatternCategory;
import com.meldelia.bharatiya_janata_party_election_tool.models.QuoteCategory;
import com.meldelia.bharatiya_janata_party_election_tool.models.TemplateCategory;
import com.meldelia.boilerplate.base.FbbBroadcastReceiver;
import com.meldelia.boilerplate.utils.AsyncTaskV2;
import com.meldelia.boilerplate.utils.BasicNetworkType;
import com.meldelia.boilerplate.utils.FbbUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class ConnectivityChangedBroadcastReceiver extends FbbBroadcastReceiver  {

    /**
     * Both branches reschedule the alarms, so they are re-armed on every connectivity broadcast
     * whether or not the device is online; only the log line depends on having internet.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if(BasicNetworkType.isConnectedToInternet(context))
        {
            log("onReceive with internet connection : " + intent.getAction());
            if(!MainActivity.isRunning()) {
            }

            resetDailyNotificationCheckAlarms(context);
        } else {
            resetDailyNotificationCheckAlarms(context);
        }
    }

    /**
     * Starts the cleanup task and returns at once; nothing about its outcome comes back to the
     * caller.
     */
    public static void doCleanUpTasksIfNecessary(Context context) {
        FbbUtils.log("Main activity not running, removing old trending images and erp update images , tagged images manager");
        new DoCleanUpTasks(context).executeOnPreferredExecutor();
    }

    /**
     * The hour is only stored here; it takes effect the next time
     * resetDailyNotificationCheckAlarms runs, because this setter does not reschedule anything.
     * Calendar is lenient by default, so a value outside 0 to 23 rolls into another day rather
     * than failing.
     */
    public static void setMorningDailyNotificationHour(Context context, int morningDailyNotificationHour) {
        FbbUtils.saveToSharedPreferences(context, "morningDailyNotificationHour", morningDailyNotificationHour);
    }
    /**
     * Like the morning setter, this only writes the preference that the next alarm reset reads.
     */
    public static void setEveningDailyNotificationHour(Context context, int eveningDailyNotificationHour) {
        FbbUtils.saveToSharedPreferences(context, "eveningDailyNotificationHour", eveningDailyNotificationHour);
    }

    // Re-schedules the daily morning and evening alarms at a random minute of the configured hour
    public static void resetDailyNotificationCheckAlarms(Context context) {

        // Both alarms are cancelled and re-armed on each call, so repeated resets leave one
        // morning and one evening alarm, not duplicates.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The current time is captured once and compared against both start times below.
        Calendar now = Calendar.getInstance();

        Intent morningAlarmReceiverIntent = new Intent(context, MorningAlarmReceiver.class);
        // getBroadcast with the same request code and target component yields a PendingIntent
        // equal to the one from earlier calls, which is what lets cancel find and remove the
        // previously armed morning alarm.
        PendingIntent piMorning = PendingIntent.getBroadcast(context, MorningAlarmReceiver.getRequestCode(), morningAlarmReceiverIntent, 0);
        am.cancel(piMorning);
        
        Calendar morningAlarmStartTime = Calendar.getInstance();
        morningAlarmStartTime.set(Calendar.HOUR_OF_DAY, FbbUtils.getIntFromSharedPreferences(context, "morningDailyNotificationHour", 6));
        // Math.random()*30 + 1 lies in [1, 31), so the cast gives a minute from 1 to 30; for
        // example 0.5 gives 16, so with the default hour 6 the alarm is set for 06:16:00.
        morningAlarmStartTime.set(Calendar.MINUTE, (int) (Math.random()*30 + 1));
        morningAlarmStartTime.set(Calendar.SECOND, 0);
        // If today's slot has already passed, for example now 07:00 against 06:16, the start moves
        // to tomorrow so that setRepeating is not handed a past trigger time, which would fire at
        // once.
        if (now.after(morningAlarmStartTime))
        {
            morningAlarmStartTime.add(Calendar.DATE, 1);
        }
        FbbUtils.log("morningAlarmStartTime set to : " + morningAlarmStartTime);
        // RTC_WAKEUP wakes the device at the wall-clock time, and INTERVAL_DAY repeats the
        // broadcast roughly every 24 hours from that first trigger.
        am.setRepeating(AlarmManager.RTC_WAKEUP,
                morningAlarmStartTime.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                piMorning);



        Intent eveningAlarmReceiverIntent = new Intent(context, EveningAlarmReceiver.class);
        // The evening alarm uses its own request code from EveningAlarmReceiver, so cancelling it
        // cannot touch the morning alarm.
        PendingIntent piEvening = PendingIntent.getBroadcast(context, EveningAlarmReceiver.getRequestCode(), eveningAlarmReceiverIntent, 0);
        am.cancel(piEvening);

        Calendar eveningAlarmStartTime = Calendar.getInstance();
        // The default evening hour is 19 and seconds are fixed at 40 rather than 0; for example a
        // random 0.2 gives minute 7, so the alarm is set for 19:07:40.
        eveningAlarmStartTime.set(Calendar.HOUR_OF_DAY, FbbUtils.getIntFromSharedPreferences(context, "eveningDailyNotificationHour", 19));
        eveningAlarmStartTime.set(Calendar.MINUTE, (int) (Math.random()*30 + 1));
        eveningAlarmStartTime.set(Calendar.SECOND, 40);
        // Same rollover rule as the morning alarm: a slot already past today is moved to the same
        // time tomorrow.
        if (now.after(eveningAlarmStartTime))
        {
            eveningAlarmStartTime.add(Calendar.DATE, 1);
        }
        FbbUtils.log("eveningAlarmStartTime set to : " + eveningAlarmStartTime);
        am.setRepeating(AlarmManager.RTC_WAKEUP,
                eveningAlarmStartTime.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                piEvening);
    }

    /**
     * Returns false when the update is filtered out: version code outside its range, id not newer
     * than the stored version, past its max date, or a clip art category already downloaded.
     * Returns true otherwise, even when the notification waits on a sync or setCurrentErpUpdate
     * declines it.
     */
    public static boolean onNewErpUpdateReceived(final Context context, final ErpUpdate erpUpdate, final JSONObject erpUpdateJsonObject) {
        final ErpUpdatesManager erpUpdatesManager = ErpUpdatesManager.getInstance(context);

        // This fixed version code is tested against the update's inclusive bounds; for example
        // bounds 7900 to 8000 accept it, while 8000 to 8100 reject it.
        int versionCode = 7915;

        if(versionCode >= erpUpdate.getMinimumAppVersionCode()
                && versionCode <= erpUpdate.getMaximumAppVersionCode()) {
            FbbUtils.log("versionCode is in between min and max : " + versionCode);
        } else {
            FbbUtils.log("versionCode is not supported for this erp update notification between min and max : " + versionCode);
            return false;
        }

        // Ids act as increasing versions: an update whose id is not greater than the stored one,
        // including the same id arriving twice, is dropped.
        if(erpUpdatesManager.getCurrentErpUpdateVersion() >= erpUpdate.getId()) {
            FbbUtils.log("Ignoring Erp Update due to version getCurrentErpUpdateVersion : " + erpUpdatesManager.getCurrentErpUpdateVersion() + " | latestVersion : " + erpUpdate.getId());
            return false;
        }

        long currentDeviceTime = System.currentTimeMillis();
        long maxDeviceTime = erpUpdate.getMaxDateInUtcMilliseconds();

        FbbUtils.log(" time diff : currentDeviceTime - " + currentDeviceTime + " , maxDeviceTime - " + maxDeviceTime + "");

        // Expiry compares device clock milliseconds, which System.currentTimeMillis counts from
        // the UTC epoch, against the update's UTC max date, so no time zone conversion is
        // involved.
        if(currentDeviceTime > maxDeviceTime) {
            FbbUtils.log("Ignoring erp update since it's old");
            return false;
        }

        if(erpUpdate.getType() == ErpUpdate.Type.NEW_TEMPLATE_AVAILABLE) {
            TemplatesManager templatesManager = TemplatesManager.getInstance(context);
            TemplateCategory templateCategory = templatesManager.getTemplateCategory(erpUpdate.getTemplateCategoryToDownloadId());
            // When the template category is unknown locally, a full sync runs first and the
            // notification is posted only from the completion callback; if the sync fails, nothing
            // is shown.
            if (templateCategory == null) {
                FbbUtils.log("Template Category is null : " + erpUpdate.getId() + "," + erpUpdate.getTemplateCategoryToDownloadId());
                syncDataFromErpIfRequired(context, false, new SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("posting notification after onSyncDataFromErpComplete : ");
                        // The notification is shown only when setCurrentErpUpdate returns true,
                        // both here and in every other branch.
                        if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                            erpUpdate.getPictureAndShowNotification(context);
                        }
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String errorMessage) {

                    }
                });

                // This runs right after the sync is started, not after it finishes. It sets the
                // stored version to one below this id, so a later call with the same id still
                // passes the version check above.
                ErpUpdatesManager.getInstance(context).setCurrentErpUpdateVersion(erpUpdate.getId() - 1);
            } else {
                if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                    erpUpdate.getPictureAndShowNotification(context);
                }
            }
        } else if(erpUpdate.getType() == ErpUpdate.Type.NEW_CLIP_ART_AVAILABLE) {
            ClipArtsManager clipArtsManager = ClipArtsManager.getInstance(context);
            ClipArtCategory clipArtCategory = clipArtsManager.getClipArtCategory(erpUpdate.getClipArtCategoryToDownloadId());

            if (clipArtCategory == null) {
                FbbUtils.log("clipArtCategory is null : " + erpUpdate.getId() + "," + erpUpdate.getClipArtCategoryToDownloadId());
                syncDataFromErpIfRequired(context, false, new SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("posting notification after onSyncDataFromErpComplete : clipArtCategory ");
                        if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                            erpUpdate.getPictureAndShowNotification(context);
                        }
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String errorMessage) {
                    }
                });

                ErpUpdatesManager.getInstance(context).setCurrentErpUpdateVersion(erpUpdate.getId() - 1);
            } else {
                // Unlike the template and quote branches, a clip art category that is already
                // downloaded suppresses the notification and makes the method return false.
                if(clipArtCategory.isDownloaded()) {
                    FbbUtils.log("clipArtCategory  is already downloaded : " + clipArtCategory);
                    return false;
                }
                if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                    erpUpdate.getPictureAndShowNotification(context);
                }
            }
        } else if(erpUpdate.getType() == ErpUpdate.Type.NEW_QUOTE_AVAILABLE) {
            QuotesManager quotesManager = QuotesManager.getInstance(context);
            // Quote categories are looked up in the manager's cache by the show id; a cache miss
            // takes the same sync-then-notify path as the other branches.
            QuoteCategory quotesCategory = quotesManager.getQuoteCategoryFromCache(erpUpdate.getQuoteCategoryToShowId());
            if (quotesCategory == null) {
                FbbUtils.log("Quote Category is null : " + erpUpdate.getId() + "," + erpUpdate.getQuoteCategoryToShowId());

                syncDataFromErpIfRequired(context, false, new SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("posting notification after onSyncDataFromErpComplete : ");
                        if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                            erpUpdate.getPictureAndShowNotification(context);
                        }
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String errorMessage) {

                    }
                });

                ErpUpdatesManager.getInstance(context).setCurrentErpUpdateVersion(erpUpdate.getId() - 1);
            } else {
                if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                    erpUpdate.getPictureAndShowNotification(context);
                }
            }
        } else {
            // Any other update type needs no local category, so it is recorded and shown at once.
            if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                erpUpdate.getPictureAndShowNotification(context);
            }
        }


        // Reached for every accepted update, including ones whose notification is still waiting on
        // a sync or was declined by setCurrentErpUpdate.
        FbbUtils.log("onGetLatestErpUpdateSuccessful showing notification : " + erpUpdate + " ... ");
        return true;
    }

    /**
     * Fetches four data sets in a fixed chain, background frames, then clip arts, then templates,
     * then patterns, each starting only from the previous step's success callback. The first error
     * stops the chain and reports a message prefixed with the failing callback's name. Success is
     * reported once, after patterns. isForcedSync is passed to every step, and listener may be
     * null.
     */
    public static void syncDataFromErpIfRequired(final Context context, final boolean isForcedSync, final SyncDataFromErpListener listener) {
        try {
            FbbUtils.log("syncDataFromErpIfRequired starting ");

            BackgroundFramesManager.getInstance(context).getLatestBackgroundFrameDataFromServerIfRequired(isForcedSync,
                    new BackgroundFramesManager.GetAllBackgroundFramesDataListener() {
                        @Override
                        public void onGetAllBackgroundFramesDataSuccessful(ArrayList<BackgroundFrameCategory> backgroundFrameCategories) {
                            FbbUtils.log("syncDataFromErp onGetAllBackgroundFramesDataSuccessful");
                            // Clip arts are requested only after background frames succeed; a
                            // background frame error means none of the later steps run.
                            ClipArtsManager.getInstance(context).getLatestClipArtDataFromServerIfRequired(isForcedSync,
                                    new ClipArtsManager.GetAllClipArtsDataListener() {
                                        @Override
                                        public void onGetAllClipArtsDataSuccessful(ArrayList<ClipArtCategory> clipArtCategories) {
                                            FbbUtils.log("syncDataFromErp onGetAllClipArtsDataSuccessful");

                                            TemplatesManager.getInstance(context).getLatestTemplateDataFromServerIfRequired(isForcedSync,
                                                    new TemplatesManager.GetAllTemplatesDataListener() {
                                                        @Override
                                                        public void onGetAllTemplatesDataSuccessful(ArrayList<TemplateCategory> templateCategories) {
                                                            FbbUtils.log("syncDataFromErp onGetAllTemplatesDataSuccessful");

                                                                                            // Patterns are the last step, so their success
                                                                                            // callback is the only place the whole sync is
                                                                                            // reported complete.
                                                                                            PatternsManager.getInstance(context).getLatestPatternCategoriesFromServerIfRequired(isForcedSync,
                                                                                                    new PatternsManager.GetAllPatternCategoriesListener() {
                                                                                                        @Override
                                                                                                        public void onGetAllPatternCategoriesSuccessful(ArrayList<PatternCategory> watermarksCache) {
                                                                                                            FbbUtils.log("syncDataFromErp onGetAllPatternCategoriesSuccessful");

                                                                                                            FbbUtils.log("syncDataFromErp onSyncDataFromErpComplete Successful");
                                                                                                            if(listener != null) {
                                                                                                                listener.onSyncDataFromErpComplete();
                                                                                                            }
                                                                                                        }

                                                                                                        @Override
                                                                                                        public void onGetAllPatternCategoriesError(String error) {
                                                                                                            if(listener != null) {
                                                                                                                listener.onSyncDataFromErpFailed("onGetAllPatternCategoriesError : " + error);
                                                                                                            }
                                                                                                        }
                                                                                                    });

                                                        }

                                                        @Override
                                                        public void onGetAllTemplatesDataError(String errorMessage) {
                                                            if(listener != null) {
                                                                listener.onSyncDataFromErpFailed("onGetAllTemplatesDataError : " + errorMessage);
                                                            }
                                                        }
                                                    });
                                        }

                                        @Override
                                        public void onGetAllClipArtsDataError(String errorMessage) {
                                            if(listener != null) {
                                                listener.onSyncDataFromErpFailed("onGetAllClipArtsDataError : " + errorMessage);
                                            }
                                        }
                                    });
                        }

                        @Override
                        public void onGetAllBackgroundFramesDataError(String errorMessage) {
                            if(listener != null) {
                                listener.onSyncDataFromErpFailed("onGetAllBackgroundFramesDataError : " + errorMessage);
                            }
                        }
                    });
        }  catch (Exception e) {
            e.printStackTrace();
            if(listener != null) {
                listener.onSyncDataFromErpFailed("Error : " + e.toString());
            }
        }
    }


    /**
     * onSyncDataFromErpComplete follows success of all four sync steps, and
     * onSyncDataFromErpFailed receives a message naming the failed step or the caught exception.
     */
    public interface SyncDataFromErpListener {
        void onSyncDataFromErpComplete();
        void onSyncDataFromErpFailed(String errorMessage);
    }


    /**
     * Background task that prunes older images from the disk caches of the trending works, ERP
     * update, tagged image and exported editor image managers.
     */
    private static class DoCleanUpTasks extends AsyncTaskV2<String, String, String> {
        Context context;

        public DoCleanUpTasks(Context context) {
            this.context = context;
        }

        @Override
        protected Executor getPreferredExecutor() {
            // The parallel executor lets this task run alongside other tasks instead of waiting
            // behind them.
            return EXECUTORS.PARALLEL;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {

        }

        @Override
        protected String doInBackground(String... strings) {
            // With a null context the task skips all work and still returns null.
            if(context != null) {
                FbbUtils.log("Doing clean up tasks in background if necessary");
                // A single try covers all four calls, so an exception from one skips the rest; the
                // exception is printed and the final log still runs.
                try {
                    TrendingWorksManager.getInstance(context).removePreviousDaysImagesFromDiskCacheIfRequired();
                    ErpUpdatesManager.getInstance(context).removePreviousDaysImagesFromDiskCacheIfRequired();
                    TaggedImagesManager.getInstance(context).removePreviousDaysImagesFromDiskCacheIfRequired();
                    ExportedEditorImagesManager.getInstance(context).removePreviousDaysImagesFromDiskCacheIfRequired();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FbbUtils.log("Disk clean up tasks done");
            }
            return null;
        }
    }
}
