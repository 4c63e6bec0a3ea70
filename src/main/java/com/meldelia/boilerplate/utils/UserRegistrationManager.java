package com.meldelia.boilerplate.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * The device's identity on the server and the account flags the server sends in profileData. All
 * of it is kept in the default SharedPreferences. Nothing is unlocked locally: every removal or
 * admin flag is false until the server sets it.
 */
public class UserRegistrationManager {

    private static final String DEVICE_UNIQUE_ID = "URM_DEVICE_UNIQUE_ID";
    private static final String DEVICE_SECRET = "URM_DEVICE_SECRET";
    private static final String USER_ID = "URM_USER_ID";
    private static final String SYNCED_APP_VERSION_CODE = "URM_SYNCED_APP_VERSION_CODE";
    private static final String FACEBOOK_USER_ID = "URM_FACEBOOK_USER_ID";
    private static final String IS_CONNECT_WITH_FACEBOOK_TO_REMOVE_WATERMARK_DONE = "URM_IS_CONNECT_WITH_FACEBOOK_TO_REMOVE_WATERMARK_DONE";
    private static final String IS_WATCH_VIDEO_TO_REMOVE_WATERMARK_DISABLED = "URM_IS_WATCH_VIDEO_TO_REMOVE_WATERMARK_DISABLED";
    private static final String IS_FACEBOOK_LOGIN_DISABLED = "URM_IS_FACEBOOK_LOGIN_DISABLED";
    private static final String IS_WATERMARK_REMOVED = "URM_IS_WATERMARK_REMOVED";
    private static final String WATERMARK_RESTORE_AT_TIMESTAMP_IN_UTC = "URM_WATERMARK_RESTORE_AT_TIMESTAMP_IN_UTC";
    private static final String IS_INTERSTITIAL_REMOVED = "URM_IS_INTERSTITIAL_REMOVED";
    private static final String INTERSTITIAL_RESTORE_AT_TIMESTAMP_IN_UTC = "URM_INTERSTITIAL_RESTORE_AT_TIMESTAMP_IN_UTC";
    private static final String IN_APP_BILLING_DATA = "URM_IN_APP_BILLING_DATA";
    private static final String IS_PURCHASE_PREMIUM_VIEW_CLOSED = "URM_IS_PURCHASE_PREMIUM_VIEW_CLOSED";
    private static final String IS_TEMPLATE_ADMIN = "URM_IS_TEMPLATE_ADMIN";
    private static final String IS_TRENDING_ADMIN = "URM_IS_TRENDING_ADMIN";

    /**
     * Holds only the application context, so the static reference keeps no activity alive.
     */
    private static UserRegistrationManager sharedInstance;
    private final Context applicationContext;

    public interface RegisterUserListener {
        void onUserRegistrationSuccessful();

        void onUserRegistrationFailed(String errorMessage);
    }

    public interface UpdateUserRegistrationCurrentAppVersionListener {
        void onUpdateUserRegistrationCurrentAppVersionSuccessful();

        void onUpdateUserRegistrationCurrentAppVersionFailed(String errorMessage);
    }

    private UserRegistrationManager(Context context) {
        this.applicationContext = context.getApplicationContext();
    }

    /**
     * synchronized so concurrent first calls build one instance; after that the context argument
     * is ignored.
     */
    public static synchronized UserRegistrationManager getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new UserRegistrationManager(context);
        }
        return sharedInstance;
    }

    // ---------------------------------------------------------------- identity

    /**
     * A random UUID made on first use and kept for the life of the installation.
     */
    public synchronized String getDeviceUniqueId() {
        String deviceUniqueId = FbbUtils.getStringFromSharedPreferences(applicationContext, DEVICE_UNIQUE_ID, null);
        // isEmpty treats a stored "" like an absent key and makes a new id.
        if (TextUtils.isEmpty(deviceUniqueId)) {
            deviceUniqueId = UUID.randomUUID().toString();
            FbbUtils.saveToSharedPreferences(applicationContext, DEVICE_UNIQUE_ID, deviceUniqueId);
        }
        return deviceUniqueId;
    }

    /**
     * 32 random hex characters made on first use and kept; sent with the device id to prove it.
     */
    public synchronized String getDeviceSecret() {
        String deviceSecret = FbbUtils.getStringFromSharedPreferences(applicationContext, DEVICE_SECRET, null);
        if (TextUtils.isEmpty(deviceSecret)) {
            byte[] randomBytes = new byte[16];
            // 16 bytes from SecureRandom are 128 bits; each becomes two hex digits below.
            new SecureRandom().nextBytes(randomBytes);
            StringBuilder hex = new StringBuilder();
            for (byte randomByte : randomBytes) {
                // & 0xff turns the signed byte into 0..255, so -1 prints "ff" and every byte gives
                // exactly two characters.
                hex.append(String.format("%02x", randomByte & 0xff));
            }
            deviceSecret = hex.toString();
            FbbUtils.saveToSharedPreferences(applicationContext, DEVICE_SECRET, deviceSecret);
        }
        return deviceSecret;
    }

    /**
     * The id REGISTER_USER returned, or 0 before registration.
     */
    public long getUserId() {
        // Stored with putLong, so this key must stay a long.
        return FbbUtils.getLongFromSharedPreferences(applicationContext, USER_ID, 0L);
    }

    public boolean isUserRegistered() {
        // Zero or a negative id counts as not registered, matching the check on the registration
        // response.
        return getUserId() > 0;
    }

    public boolean isConnectedWithFacebook() {
        // An absent or empty id both count as not connected.
        return !TextUtils.isEmpty(getFacebookUserId());
    }

    public String getFacebookUserId() {
        return FbbUtils.getStringFromSharedPreferences(applicationContext, FACEBOOK_USER_ID, null);
    }

    // ---------------------------------------------------------------- flags set from the server

    public void setIsWatchVideoToRemoveWatermarkDisabled(boolean isDisabled) {
        FbbUtils.saveToSharedPreferences(applicationContext, IS_WATCH_VIDEO_TO_REMOVE_WATERMARK_DISABLED, isDisabled);
    }

    public void setIsFacebookLoginDisabled(boolean isDisabled) {
        FbbUtils.saveToSharedPreferences(applicationContext, IS_FACEBOOK_LOGIN_DISABLED, isDisabled);
    }

    /**
     * Also clears any earlier restore timestamp; the server sends the current one right after, in
     * the same profileData, when there is one.
     */
    public void setIsWatermarkRemoved(boolean isRemoved) {
        FbbUtils.saveToSharedPreferences(applicationContext, IS_WATERMARK_REMOVED, isRemoved);
        // Call order matters: the matching timestamp setter must run after this one, or the
        // timestamp just stored is removed again.
        FbbUtils.removeFromSharedPreferences(applicationContext, WATERMARK_RESTORE_AT_TIMESTAMP_IN_UTC);
    }

    /**
     * Milliseconds since the epoch (UTC) at which the watermark comes back.
     */
    public void setWatermarkRestoreAtTimestampInUtc(long timestampInUtc) {
        // 0 means no restore time in isRemovedAndNotRestored, so it cannot stand for a real
        // moment.
        FbbUtils.saveToSharedPreferences(applicationContext, WATERMARK_RESTORE_AT_TIMESTAMP_IN_UTC, timestampInUtc);
    }

    /**
     * Also clears any earlier restore timestamp, as setIsWatermarkRemoved does.
     */
    public void setIsInterstitialRemoved(boolean isRemoved) {
        FbbUtils.saveToSharedPreferences(applicationContext, IS_INTERSTITIAL_REMOVED, isRemoved);
        // setInterstitialRestoreAtTimestampInUtc must run after this call, or its timestamp is
        // removed.
        FbbUtils.removeFromSharedPreferences(applicationContext, INTERSTITIAL_RESTORE_AT_TIMESTAMP_IN_UTC);
    }

    /**
     * Milliseconds since the epoch (UTC) at which interstitial ads come back.
     */
    public void setInterstitialRestoreAtTimestampInUtc(long timestampInUtc) {
        FbbUtils.saveToSharedPreferences(applicationContext, INTERSTITIAL_RESTORE_AT_TIMESTAMP_IN_UTC, timestampInUtc);
    }

    public void setIsTemplateAdmin(boolean isTemplateAdmin) {
        FbbUtils.saveToSharedPreferences(applicationContext, IS_TEMPLATE_ADMIN, isTemplateAdmin);
    }

    public void setIsTrendingAdmin(boolean isTrendingAdmin) {
        FbbUtils.saveToSharedPreferences(applicationContext, IS_TRENDING_ADMIN, isTrendingAdmin);
    }

    public void setInAppBillingData(JSONObject inAppBillingData) {
        // A null object is stored as the text "null"; the key is not removed.
        FbbUtils.saveToSharedPreferences(applicationContext, IN_APP_BILLING_DATA, String.valueOf(inAppBillingData));
    }

    /**
     * Marks the connect-with-Facebook offer as used; a non-null facebookUserId is kept as the
     * connected account.
     */
    public void setAsConnectWithFacebookToRemoveWatermarkDone(String facebookUserId) {
        // The flag is set even when facebookUserId is null, leaving any earlier id in place.
        FbbUtils.saveToSharedPreferences(applicationContext, IS_CONNECT_WITH_FACEBOOK_TO_REMOVE_WATERMARK_DONE, true);
        if (facebookUserId != null) {
            FbbUtils.saveToSharedPreferences(applicationContext, FACEBOOK_USER_ID, facebookUserId);
        }
    }

    public boolean isConnectWithFacebookToRemoveWatermarkDone() {
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, IS_CONNECT_WITH_FACEBOOK_TO_REMOVE_WATERMARK_DONE, false);
    }

    // ---------------------------------------------------------------- flags read by the UI

    /**
     * True only while the server's isWatermarkRemoved holds and, when a restore timestamp was
     * sent, that time has not been reached.
     */
    public boolean isWatermarkHiddenForDevice() {
        return isRemovedAndNotRestored(IS_WATERMARK_REMOVED, WATERMARK_RESTORE_AT_TIMESTAMP_IN_UTC);
    }

    /**
     * True only while the server's isInterstitialRemoved holds and, when a restore timestamp was
     * sent, that time has not been reached.
     */
    public boolean isInterstitialRemoved() {
        return isRemovedAndNotRestored(IS_INTERSTITIAL_REMOVED, INTERSTITIAL_RESTORE_AT_TIMESTAMP_IN_UTC);
    }

    private boolean isRemovedAndNotRestored(String isRemovedKey, String restoreAtKey) {
        if (!FbbUtils.getBooleanFromSharedPreferences(applicationContext, isRemovedKey, false)) {
            return false;
        }
        long restoreAt = FbbUtils.getLongFromSharedPreferences(applicationContext, restoreAtKey, 0L);
        // 0 means no expiry. Otherwise the device clock decides: with restoreAt = now + 60000 this
        // stays true for a minute, then turns false without any server call.
        return restoreAt == 0 || System.currentTimeMillis() < restoreAt;
    }

    public boolean isWatchVideoToRemoveWatermarkDisabled() {
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, IS_WATCH_VIDEO_TO_REMOVE_WATERMARK_DISABLED, false);
    }

    /**
     * False until the server's profileData sets isTemplateAdmin.
     */
    public boolean isTemplateAdmin() {
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, IS_TEMPLATE_ADMIN, false);
    }

    /**
     * False until the server's profileData sets isTrendingAdmin.
     */
    public boolean isTrendingAdmin() {
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, IS_TRENDING_ADMIN, false);
    }

    /**
     * The premium offer shows until ads are removed or the user closes it once.
     */
    public boolean shallShowPurchasePremiumView() {
        return !isInterstitialRemoved() && !FbbUtils.getBooleanFromSharedPreferences(applicationContext, IS_PURCHASE_PREMIUM_VIEW_CLOSED, false);
    }

    public void setAsPurchasePremiumViewClosed() {
        FbbUtils.saveToSharedPreferences(applicationContext, IS_PURCHASE_PREMIUM_VIEW_CLOSED, true);
    }

    // ---------------------------------------------------------------- server calls

    /**
     * Calls REGISTER_USER once per installation and keeps the returned userId. When already
     * registered the listener is told success straight away.
     */
    public void registerUserIfNotYetRegistered(final RegisterUserListener listener) {
        // Called synchronously on the caller's thread, before any request.
        if (isUserRegistered()) {
            listener.onUserRegistrationSuccessful();
            return;
        }
        // Read once so the version sent and the version saved as synced are the same.
        final int appVersionCode = getAppVersionCode();
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject result) {
                // optLong gives 0 for a missing or non-numeric userId, which the check below
                // treats as failure.
                long userId = result.optLong("userId", 0L);
                if (userId <= 0) {
                    listener.onUserRegistrationFailed("No userId in the response");
                    return;
                }
                // Saved only after the check, so a bad response leaves the device unregistered and
                // the next call retries.
                FbbUtils.saveToSharedPreferences(applicationContext, USER_ID, userId);
                // The registration already told the server this version.
                FbbUtils.saveToSharedPreferences(applicationContext, SYNCED_APP_VERSION_CODE, appVersionCode);
                listener.onUserRegistrationSuccessful();
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                listener.onUserRegistrationFailed(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String responseOrMessage) {
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject config = new JSONObject();
                // These getters create and store the id and secret on first use, so the request
                // always carries non-empty values.
                config.put("deviceUniqueId", getDeviceUniqueId());
                config.put("deviceSecret", getDeviceSecret());
                config.put("appVersionCode", appVersionCode);
                // JSONObject.NULL sends an explicit null; put with a Java null would remove the
                // key instead.
                config.put("firebaseToken", JSONObject.NULL);
                return config;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.REGISTER_USER;
            }
        });
    }

    /**
     * Sends UPDATE_USER_CURRENT_APP_VERSION only when the installed versionCode differs from the
     * last one the server was told; otherwise the listener is told success straight away. A
     * device that is not registered yet is reported as a failure (registration itself sends the
     * version).
     */
    public void checkAndSyncCurrentAppVersionWithServer(final UpdateUserRegistrationCurrentAppVersionListener listener) {
        final int appVersionCode = getAppVersionCode();
        // This check runs before the registration check. When versionCode cannot be read, 0 equals
        // the default here and success is reported with no request.
        if (FbbUtils.getIntFromSharedPreferences(applicationContext, SYNCED_APP_VERSION_CODE, 0) == appVersionCode) {
            listener.onUpdateUserRegistrationCurrentAppVersionSuccessful();
            return;
        }
        if (!isUserRegistered()) {
            listener.onUpdateUserRegistrationCurrentAppVersionFailed("User is not registered yet");
            return;
        }
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject result) {
                // Saved only on success, so after an error the next call sends the version again.
                FbbUtils.saveToSharedPreferences(applicationContext, SYNCED_APP_VERSION_CODE, appVersionCode);
                listener.onUpdateUserRegistrationCurrentAppVersionSuccessful();
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                listener.onUpdateUserRegistrationCurrentAppVersionFailed(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String responseOrMessage) {
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject config = new JSONObject();
                config.put("deviceUniqueId", getDeviceUniqueId());
                config.put("deviceSecret", getDeviceSecret());
                // The userId is sent as a string under this name.
                config.put("deviceRegistrationCode", String.valueOf(getUserId()));
                config.put("appVersionCode", appVersionCode);
                return config;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.UPDATE_USER_CURRENT_APP_VERSION;
            }
        });
    }

    /**
     * The installed versionCode from the PackageManager (7915 for this build), or 0 if it cannot
     * be read.
     */
    private int getAppVersionCode() {
        try {
            return applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
