/*
 * Each morning alarm broadcast triggers one request to ErpUpdatesManager for the latest MORNING
 * update. On success, both the parsed ErpUpdate and its raw JSON go to
 * EveningAlarmReceiver.onNewErpUpdateReceived, so both alarms share one display path, and an error
 * is only logged.
 */
package com.meldelia.bharatiya_janata_party_election_tool.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldelia.bharatiya_janata_party_election_tool.controllers.ErpUpdatesManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.ErpUpdate;
import com.meldelia.boilerplate.utils.FbbUtils;

import org.json.JSONObject;

/**
 * Fired by the daily morning alarm (set in ConnectivityChangedBroadcastReceiver). It fetches the
 * morning update and shows it the way EveningAlarmReceiver shows the evening one.
 */
public class MorningAlarmReceiver extends BroadcastReceiver {
    /**
     * The system creates receivers declared in the manifest through a public no-argument
     * constructor.
     */
    public MorningAlarmReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        log("onReceive : " + intent);

        // context is declared final so that the anonymous listener can use it.
        ErpUpdatesManager.getInstance(context).getLatestDailyErpUpdateFromServer(ErpUpdate.TimingMethod.MORNING,
                new ErpUpdatesManager.GetLatestDailyErpUpdateListener() {
                    @Override
                    public void onGetLatestDailyErpUpdateSuccessful(final ErpUpdate erpUpdate, final JSONObject erpUpdateJsonObject) {
                        log("onGetLatestDailyErpUpdateSuccessful : " + erpUpdate);
                        EveningAlarmReceiver.onNewErpUpdateReceived(context, erpUpdate, erpUpdateJsonObject);
                    }

                    @Override
                    public void onGetLatestDailyErpUpdateError(String errorMessage) {
                        // No retry or user-facing message follows, so a failed morning fetch shows
                        // nothing until the next alarm.
                        log("onGetLatestDailyErpUpdateError : " + errorMessage);
                    }
                });
    }

    /**
     * Identifies the morning alarm's PendingIntent; it must differ from
     * EveningAlarmReceiver.getRequestCode().
     */
    public static int getRequestCode() {
        return 34342;
    }

    public static void log(String data) {
        // Log lines are tagged with the class's simple name, "MorningAlarmReceiver".
        FbbUtils.log(MorningAlarmReceiver.class.getSimpleName(), data);
    }
}
