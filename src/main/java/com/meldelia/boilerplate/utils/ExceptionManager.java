package com.meldelia.boilerplate.utils;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caught exceptions are only logged. The last uncaught one is kept as a JSON string in the
 * preference LAST_EXCEPTION_SHARED_PREFS and sent to the server on the next start.
 */
public class ExceptionManager {

    private static final String TAG = "ExceptionManager";
    private static final String LAST_EXCEPTION_SHARED_PREFS = "LAST_EXCEPTION_SHARED_PREFS";

    /**
     * The context may be null; it is not used.
     */
    public static void processCaughtException(Context context, Throwable throwable, String whereItHappened) {
        // Only logged; nothing from here reaches the server.
        FbbUtils.logToTextFile(TAG, "Caught at " + whereItHappened + " : " + Log.getStackTraceString(throwable));
    }

    /**
     * Stores {exception, message, stackTrace, details, timestamp, deviceModel, sdkInt} as a JSON
     * string. It is written with commit(), not apply(), because the crash handler ends the process
     * right after.
     */
    public static void setLatestUnCaughtExceptionDetails(Context context, Throwable throwable, String details) {
        try {
            JSONObject exceptionDetails = new JSONObject();
            exceptionDetails.put("exception", throwable.toString());
            // getMessage() may be null, and org.json's put with a null value leaves the key out.
            // The same applies to details.
            exceptionDetails.put("message", throwable.getMessage());
            exceptionDetails.put("stackTrace", Log.getStackTraceString(throwable));
            exceptionDetails.put("details", details);
            exceptionDetails.put("timestamp", FbbUtils.getCurrentTimestamp());
            exceptionDetails.put("deviceModel", Build.MANUFACTURER + " " + Build.MODEL);
            exceptionDetails.put("sdkInt", Build.VERSION.SDK_INT);
            // Only one exception is kept; each call overwrites the previous one.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LAST_EXCEPTION_SHARED_PREFS, exceptionDetails.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the stored exception with POST_EXCEPTION_REPORT. The preference is cleared only after
     * the server accepted it, so a failed post is retried on the next start.
     */
    public static void postLastSavedExceptionToServerAndClear(final Context context) {
        final String lastExceptionJson = FbbUtils.getStringFromSharedPreferences(context, LAST_EXCEPTION_SHARED_PREFS, null);
        // Both a missing preference and an empty string send nothing.
        if (TextUtils.isEmpty(lastExceptionJson)) {
            return;
        }
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject result) {
                FbbUtils.removeFromSharedPreferences(context, LAST_EXCEPTION_SHARED_PREFS);
                FbbUtils.log(TAG, "Last exception posted and cleared");
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                FbbUtils.log(TAG, "Posting last exception failed : " + errorMessage);
            }

            @Override
            public void onApiRequestAlways(String responseOrMessage) {
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject config = new JSONObject();
                config.put("deviceUniqueId", UserRegistrationManager.getInstance(context).getDeviceUniqueId());
                // Parsed again so the server gets a nested object rather than a string. If the
                // stored text is not valid JSON, the JSONException becomes onApiRequestError, so
                // the preference stays and fails again on every start.
                config.put("exception", new JSONObject(lastExceptionJson));
                return config;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.POST_EXCEPTION_REPORT;
            }
        });
    }
}
