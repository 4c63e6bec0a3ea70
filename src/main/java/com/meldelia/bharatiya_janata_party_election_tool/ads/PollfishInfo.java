/*
 * Keeps Pollfish settings in shared preferences: an API key with a built-in fallback, and two
 * flags for simple and rewarded integration. Each getter reads one preference key, and the
 * matching setter writes it.
 */
package com.meldelia.bharatiya_janata_party_election_tool.ads;

import android.content.Context;
import android.text.TextUtils;

import com.meldelia.boilerplate.utils.FbbUtils;

public class PollfishInfo {
    /**
     * Name of the preference that holds the API key, not the key itself.
     */
    private static final String POLLFISH_AKI_KEY_STR = "POLLFISH_AKI_KEY_STR";
    private static final String API_KEY = "";
    private static final String POLLFISH_IS_SIMPLE_INTEGRATION_ENABLED = "POLLFISH_IS_SIMPLE_INTEGRATION_ENABLED";
    private static final String POLLFISH_IS_REWARDED_INTEGRATION_ENABLED = "POLLFISH_IS_REWARDED_INTEGRATION_ENABLED";

    /**
     * Both a missing and an empty stored key fall back to the built-in API_KEY.
     */
    public static String getApiKey(Context context) {
        String apiKey = FbbUtils.getStringFromSharedPreferences(context, POLLFISH_AKI_KEY_STR, null);
        if(TextUtils.isEmpty(apiKey)){
            apiKey = API_KEY;
        }
        return apiKey;
    }

    /**
     * Storing an empty string is allowed; getApiKey then treats it like no value and returns the
     * fallback.
     */
    public static void setApiKey(Context context, String key){
        FbbUtils.saveToSharedPreferences(context, POLLFISH_AKI_KEY_STR, key);
    }

    /**
     * Defaults to false, so simple integration stays off until a setter stores true.
     */
    public static boolean isSimpleIntegrationEnabled(Context context) {
        boolean isSimpleIntegrationEnabled = FbbUtils.getBooleanFromSharedPreferences(context, POLLFISH_IS_SIMPLE_INTEGRATION_ENABLED, false);
        return isSimpleIntegrationEnabled;
    }

    public static void setIsSimpleIntegrationEnabled(Context context, boolean enable) {
        FbbUtils.saveToSharedPreferences(context, POLLFISH_IS_SIMPLE_INTEGRATION_ENABLED, enable);
    }

    /**
     * Also defaults to false and is stored separately, so both flags can be on together.
     */
    public static boolean isRewardedIntegrationEnabled(Context context) {
       boolean isRewardedIntegrationEnabled = FbbUtils.getBooleanFromSharedPreferences(context, POLLFISH_IS_REWARDED_INTEGRATION_ENABLED,false);
       return isRewardedIntegrationEnabled;
    }

    public static void setIsRewardedIntegrationEnabled(Context context, boolean enable) {
        FbbUtils.saveToSharedPreferences(context, POLLFISH_IS_REWARDED_INTEGRATION_ENABLED, enable);
    }
}
