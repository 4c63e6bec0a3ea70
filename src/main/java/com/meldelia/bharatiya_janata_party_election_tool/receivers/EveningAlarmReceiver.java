/*
 * Handles the evening alarm armed by ConnectivityChangedBroadcastReceiver by asking
 * ErpUpdatesManager for the latest daily update with the EVENING timing method and passing a
 * successful result to its own onNewErpUpdateReceived. That method deletes any existing original
 * image file for the update, then branches by update type. It records the update and shows its
 * notification, stops when the template or clip art category is already downloaded, or runs
 * ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired first when the category is
 * unknown locally. Unlike the connectivity receiver's method, it applies no version range, stored
 * id or expiry checks.
 */
package com.meldelia.bharatiya_janata_party_election_tool.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldelia.bharatiya_janata_party_election_tool.controllers.ClipArtsManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.ErpUpdatesManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.QuotesManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.TemplatesManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.ClipArtCategory;
import com.meldelia.bharatiya_janata_party_election_tool.models.ErpUpdate;
import com.meldelia.bharatiya_janata_party_election_tool.models.QuoteCategory;
import com.meldelia.bharatiya_janata_party_election_tool.models.TemplateCategory;
import com.meldelia.boilerplate.utils.FbbUtils;

import org.json.JSONObject;

public class EveningAlarmReceiver extends BroadcastReceiver {
    public EveningAlarmReceiver() {
    }

    /**
     * A fetch error is only logged; nothing here retries it, so the next attempt is the next
     * firing of the daily repeating evening alarm.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        log("onReceive  sdkjfdskjf " + intent);

        ErpUpdatesManager.getInstance(context).getLatestDailyErpUpdateFromServer(ErpUpdate.TimingMethod.EVENING,
                new ErpUpdatesManager.GetLatestDailyErpUpdateListener() {
                    @Override
                    public void onGetLatestDailyErpUpdateSuccessful(final ErpUpdate erpUpdate, final JSONObject erpUpdateJsonObject) {
                        log("onGetLatestDailyErpUpdateSuccessful : " + erpUpdate);
                        onNewErpUpdateReceived(context, erpUpdate, erpUpdateJsonObject);
                    }

                    @Override
                    public void onGetLatestDailyErpUpdateError(String errorMessage) {
                        log("onGetLatestDailyErpUpdateError : " + errorMessage);
                    }
                });
    }

    /**
     * ConnectivityChangedBroadcastReceiver passes this code when it builds and cancels the evening
     * PendingIntent. It must stay the same across calls, or cancel would not match the alarm armed
     * earlier.
     */
    public static int getRequestCode() {
        return 34343;
    }

    public static void onNewErpUpdateReceived(final Context context, final ErpUpdate erpUpdate, final JSONObject erpUpdateJsonObject) {




        // The existing original image file is removed before any branch runs, including the
        // branches that return early without notifying.
        if(erpUpdate.getOriginalImageFile().exists()) {
            erpUpdate.getOriginalImageFile().delete();
        }

        final ErpUpdatesManager erpUpdatesManager = ErpUpdatesManager.getInstance(context);

        if(erpUpdate.getType() == ErpUpdate.Type.NEW_TEMPLATE_AVAILABLE) {
            TemplatesManager templatesManager = TemplatesManager.getInstance(context);
            TemplateCategory templateCategory = templatesManager.getTemplateCategory(erpUpdate.getTemplateCategoryToDownloadId());
            // When the category is missing, the notification waits for the sync's completion
            // callback, and a failed sync is only logged. Unlike
            // ConnectivityChangedBroadcastReceiver.onNewErpUpdateReceived, the stored ERP update
            // version is not lowered here.
            if (templateCategory == null) {
                log("Template Category is null : " + erpUpdate.getId() + "," + erpUpdate.getTemplateCategoryToDownloadId());
                ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(context, false, new ConnectivityChangedBroadcastReceiver.SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("posting notification after onSyncDataFromErpComplete : ");
                        if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                            erpUpdate.getPictureAndShowNotification(context);
                        }
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String errorMessage) {
                        FbbUtils.log(" onSyncDataFromErpFailed  ");
                    }
                });
            } else {
                // An already downloaded template category ends the method without recording or
                // notifying, so the final log line is skipped as well.
                if(templateCategory.isDownloaded()) {
                    log("Template Category is already downloaded : " + templateCategory);
                    return;
                }
                if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                    erpUpdate.getPictureAndShowNotification(context);
                }
            }
        } else if(erpUpdate.getType() == ErpUpdate.Type.NEW_CLIP_ART_AVAILABLE) {
            ClipArtsManager clipArtsManager = ClipArtsManager.getInstance(context);
            ClipArtCategory clipArtCategory = clipArtsManager.getClipArtCategory(erpUpdate.getClipArtCategoryToDownloadId());
            if (clipArtCategory == null) {
                FbbUtils.log("clipArtCategory is null : " + erpUpdate.getId() + "," + erpUpdate.getClipArtCategoryToDownloadId());
                ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(context, false, new ConnectivityChangedBroadcastReceiver.SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("posting notification after onSyncDataFromErpComplete : clipArtCategory ");
                        if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                            erpUpdate.getPictureAndShowNotification(context);
                        }
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String errorMessage) {
                        FbbUtils.log(" onSyncDataFromErpFailed  ");
                    }
                });
            } else {
                // The same early return applies to a clip art category that is already downloaded.
                if(clipArtCategory.isDownloaded()) {
                    log("clipArtCategory  is already downloaded : " + clipArtCategory);
                    return;
                }
                if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                    erpUpdate.getPictureAndShowNotification(context);
                }
            }
        } else if(erpUpdate.getType() == ErpUpdate.Type.NEW_QUOTE_AVAILABLE) {
            QuotesManager quotesManager = QuotesManager.getInstance(context);
            // A quote update notifies whether or not the cached category is downloaded; only a
            // cache miss leads to a sync first.
            QuoteCategory quotesCategory = quotesManager.getQuoteCategoryFromCache(erpUpdate.getQuoteCategoryToShowId());
            if (quotesCategory == null) {
                FbbUtils.log("Quote Category is null : " + erpUpdate.getId() + "," + erpUpdate.getQuoteCategoryToShowId());
                ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(context, false, new ConnectivityChangedBroadcastReceiver.SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("posting notification after onSyncDataFromErpComplete : ");
                        if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                            erpUpdate.getPictureAndShowNotification(context);
                        }
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String errorMessage) {
                        FbbUtils.log(" onSyncDataFromErpFailed  ");
                    }
                });
            } else {
                if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                    erpUpdate.getPictureAndShowNotification(context);
                }
            }
        }  else {
            // Other update types need no local category and are recorded and shown immediately.
            if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                erpUpdate.getPictureAndShowNotification(context);
            }
        }

        // Logged on every path that does not return early, even when the notification waits on a
        // sync or setCurrentErpUpdate returns false.
        log("onGetLatestErpUpdateSuccessful showing notification : " + erpUpdate + " ... ");
    }

    /**
     * Uses this class's simple name as the tag passed to FbbUtils.log, so the messages from this
     * receiver can be told apart.
     */
    public static void log(String data) {
        FbbUtils.log(EveningAlarmReceiver.class.getSimpleName(), data);
    }
}
