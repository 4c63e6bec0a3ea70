/*
 * Application class that runs once per process. At startup it stores the application context,
 * installs a crash handler, sends any exception saved during an earlier run, and fills the static
 * device fields (SDK level flags, RAM in MB, performance tier, screen metrics, font support). It
 * then initializes the file system, icon loader and text converter, registers the user, syncs the
 * app version with the server, and starts the Facebook SDK. The remaining static methods give
 * other classes fixed build flags, storage permission checks, template setup, a profile cache flag
 * with a sync timestamp kept in shared preferences, and details of an available app update.
 */
package com.meldelia.boilerplate.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.meldelia.bharatiya_janata_party_election_tool.editor.Editor;
import com.meldelia.bharatiya_janata_party_election_tool.utils.UnicodeToAsciiConverter;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.ExceptionManager;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.UserRegistrationManager;
import com.facebook.FacebookSdk;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FbbApplication extends Application {

    /**
     * Exists only in memory and starts false in each process; the sync timestamp is saved
     * separately under the preferences key below.
     */
    static boolean isLatestProfileDataInCache = false;
    /**
     * Not null only while the last details passed in had hasVersionChanged set to true.
     */
    static JSONObject newUpdateAvailableAppVersionDetails = null;
    public static boolean isAndroidJellyBean4_3OrGreater = false;
    public static boolean isAndroidLollipop5_0OrGreater = false;
    /**
     * Stays GOOD until initializeDeviceDetails computes a tier from the device's RAM.
     */
    public static PhonePerformanceType currentPhonePerformanceType = PhonePerformanceType.GOOD;
    public static DisplayMetrics deviceScreenInfo;
    /**
     * The 512 default stays in place if reading device memory fails.
     */
    public static int amountOfRam = 512; // In MB (Mega Bytes)
    public static boolean isMlTtFontsSupportedByDevice = true;
    public static boolean isAndroidNougat7_0OrGreater = false;
    /**
     * Set at the start of onCreate; until then getDeviceScreenInfo cannot compute its value,
     * because it reads resources from this context.
     */
    private static Context sharedApplicationContext;
    private static String LATEST_PROFILE_DATA_LAST_SYNCED_AT = "LATEST_PROFILE_DATA_LAST_SYNCED_AT";
    private static final String APP_ID = "MeldeLia__Election_Tools";
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    public static String getAppId() {
        return APP_ID;
    }

    public static boolean isMtmOld() {
        return false;
    }

    public static boolean isRrmVersion() {
        return false;
    }

    public static String getBase64EncodedPublicKey() {
        return BASE_64_ENCODED_PUBLIC_KEY;
    }

    public static boolean isPagesTabEnabled() {
        return false;
    }

    public static boolean isPublicTabEnabled() {
        return false;
    }

    public static boolean showAllLayoutTypes() {
        return true;
    }

    public static boolean isEnglishBasedVersionOnly() {
        return false;
    }

    /**
     * Always BJP; the API key suffix and request header name are taken from this value through the
     * enum methods below.
     */
    public static AppVersionType getAppVersionType() {
        return AppVersionType.BJP;
    }

    /**
     * Does nothing unless storage permissions are granted. The templates directory counts as
     * already filled only when it lists more than 3 entries, so with exactly 3 entries the initial
     * templates are still extracted. Any exception is printed and not passed on.
     */
    public static void onAllPermissionGrantedInMainActivity(Context context) {
        if (FbbApplication.arePermissionsAlreadyGranted(context)) {
            try {
                File tempPath = FbbFileSystem.getTemplatesDirectory();
                if (tempPath != null && tempPath.exists() && tempPath.list() != null && tempPath.list().length > 3) {
                    log("templates already exists with more than 1 child folders");
                } else {
                    FbbFileSystem.extractInitialTemplatesIfRequired(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static PhonePerformanceType getCurrentPhonePerformanceType() {
        return currentPhonePerformanceType;
    }

    public static Context getSharedApplicationContext() {
        return sharedApplicationContext;
    }

    public static DisplayMetrics getDeviceScreenInfo() {
        // Filled on first use if initializeDeviceDetails did not already set it.
        if (deviceScreenInfo == null) {
            deviceScreenInfo = sharedApplicationContext.getResources().getDisplayMetrics();
        }
        return deviceScreenInfo;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here, before onCreate, lets classes from secondary dex files load
        // during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first, because the crash handler and every later startup step read this context.
        sharedApplicationContext = getApplicationContext();
        FbbUtils.log("============ " + FbbApplication.getAppId() + " Started ====  (" + FbbApplication.isRrmVersion() + ")  ============= ");
        // Replaces the process-wide default handler without calling the previous one, so every
        // uncaught exception on any thread ends in the System.exit below.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread thread, final Throwable ex) {
                try {
                    log("onUncaughtException in thread : \n" + ex + " \n\n :: \n\n" + ex.getMessage());
                    ExceptionManager.setLatestUnCaughtExceptionDetails(getApplicationContext(), ex, thread.getName() + thread.getStackTrace());
                    // Reads back the details saved just above. When they parse as JSON they are
                    // logged indented by 4 spaces; when parsing fails, nothing is written to the
                    // text file.
                    String latestCaughtExceptionData = FbbUtils.getStringFromSharedPreferences(sharedApplicationContext, "LAST_EXCEPTION_SHARED_PREFS", null);
                    if (!TextUtils.isEmpty(latestCaughtExceptionData)) {
                        try {
                            FbbUtils.logToTextFile("MyApplication", "onUncaughtException :" + ex + " |\n\n\n\n\n\n\n\n| " + new JSONObject(latestCaughtExceptionData).toString(4));
                        } catch (JSONException e) {
                        }
                    } else {
                        FbbUtils.logToTextFile("MyApplication", "onUncaughtException :" + ex + " |\n\n\n\n\n\n\n\n| " + thread.getStackTrace());
                    }
                    // Keep the user's unsaved work before the process exits
                    Editor editor = Editor.getSharedInstance();
                    log("editor : " + editor);
                    // Saves a draft only when an editor exists and reports work in progress.
                    if (editor != null && editor.isWorkInProgress()) {
                        boolean isTemplateSavedAsDraft = editor.saveAsDraft();
                        log("editor saving status : " + isTemplateSavedAsDraft);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Outside the try block, so the process exits even when recording the crash or
                // saving the draft throws.
                System.exit(0);
            }
        });
        try {
            // Sends whatever the crash handler saved during a previous run; a failure here is
            // printed and does not stop startup.
            ExceptionManager.postLastSavedExceptionToServerAndClear(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These four steps share one try block, so an exception in an earlier step skips the later
        // ones.
        try {
            initializeDeviceDetails();
            FbbFileSystem.initialize(sharedApplicationContext);
            FileIconLoader.initialize(sharedApplicationContext);
            UnicodeToAsciiConverter.getSharedInstance(sharedApplicationContext);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionManager.processCaughtException(sharedApplicationContext, e, "At initialize fbb application");
        }
        // The outcomes of registration and of the version sync below are only logged; startup does
        // not wait for them.
        UserRegistrationManager.getInstance(sharedApplicationContext).registerUserIfNotYetRegistered(new UserRegistrationManager.RegisterUserListener() {
            @Override
            public void onUserRegistrationSuccessful() {
                log("registerUserIfNotYetRegistered onUserRegistrationSuccessful");
            }

            @Override
            public void onUserRegistrationFailed(String errorMessage) {
                log("registerUserIfNotYetRegistered onUserRegistrationFailed : " + errorMessage);
            }
        });
        UserRegistrationManager.getInstance(sharedApplicationContext).checkAndSyncCurrentAppVersionWithServer(new UserRegistrationManager.UpdateUserRegistrationCurrentAppVersionListener() {
            @Override
            public void onUpdateUserRegistrationCurrentAppVersionSuccessful() {
                log("checkAndSyncCurrentAppVersionWithServer onUpdateUserRegistrationCurrentAppVersionSuccessful");
            }

            @Override
            public void onUpdateUserRegistrationCurrentAppVersionFailed(String errorMessage) {
                log("checkAndSyncCurrentAppVersionWithServer onUpdateUserRegistrationCurrentAppVersionFailed : " + errorMessage);
            }
        });
        initializeFacebookSdk();
    }

    /**
     * Returns true below API 23, where permissions are granted at install time. From API 23 on,
     * both read and write external storage must be granted.
     */
    public static boolean arePermissionsAlreadyGranted(Context context) {
        boolean arePopupPermissionsAlreadyGranted = true;
        if (Build.VERSION.SDK_INT < 23) {
            log("permission no need to ask");
        } else {
            int readStoragePermissionStatus = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeStoragePermissionStatus = ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (readStoragePermissionStatus != PackageManager.PERMISSION_GRANTED || writeStoragePermissionStatus != PackageManager.PERMISSION_GRANTED) {
                arePopupPermissionsAlreadyGranted = false;
            } else {
                log("permission already greanted before");
            }
        }
        return arePopupPermissionsAlreadyGranted;
    }

    private void initializeFacebookSdk() {
        FacebookSdk.sdkInitialize(sharedApplicationContext);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    protected void initializeDeviceDetails() {
        try {
            if (Build.VERSION.SDK_INT >= 18) {
                isAndroidJellyBean4_3OrGreater = true;
            } else {
                isAndroidJellyBean4_3OrGreater = false;
            }

            ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);

            DisplayMetrics displayMetrics = sharedApplicationContext.getResources().getDisplayMetrics();
            deviceScreenInfo = displayMetrics;

            // totalMem is in bytes and is divided with whole numbers before the Double is built,
            // giving whole MB; for example 2147483648 bytes gives 2048.
            amountOfRam = new Double(memInfo.totalMem / 1024 / 1024).intValue();

            if (Build.VERSION.SDK_INT >= 18) {
                isAndroidJellyBean4_3OrGreater = true;
            } else {
                isAndroidJellyBean4_3OrGreater = false;
            }

            if (Build.VERSION.SDK_INT >= 21) {
                isAndroidLollipop5_0OrGreater = true;
            } else {
                isAndroidLollipop5_0OrGreater = false;
            }

            if (Build.VERSION.SDK_INT >= 24) {
                isAndroidNougat7_0OrGreater = true;
            } else {
                isAndroidNougat7_0OrGreater = false;
            }

            // The tier comes from RAM in MB: 2048 gives EXCELLENT, and 1024 gives GOOD because it
            // is above 760. 700 gives GOOD on API 21 or later and NORMAL below that.
            if (amountOfRam >= 2400) {
                currentPhonePerformanceType = PhonePerformanceType.DOUBLE_EXCELLENT;
            } else if (amountOfRam >= 1800) {
                currentPhonePerformanceType = PhonePerformanceType.EXCELLENT;
            } else if (amountOfRam >= 1300) {
                currentPhonePerformanceType = PhonePerformanceType.VERY_GOOD;
            } else if (isAndroidLollipop5_0OrGreater || amountOfRam > 760) {
                currentPhonePerformanceType = PhonePerformanceType.GOOD;
            } else {
                currentPhonePerformanceType = PhonePerformanceType.NORMAL;
            }
            // KITKAT is API 19, so fonts count as supported from that level up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                isMlTtFontsSupportedByDevice = true;
            } else {
                isMlTtFontsSupportedByDevice = false;
            }
        } catch (Exception e) {
            // If something throws partway through, the fields set before the failure keep their
            // new values and the rest keep their defaults.
            ExceptionManager.processCaughtException(sharedApplicationContext, e, "In app oncreate initi dev details");
        }
    }

    public static void log(String data) {
        FbbUtils.log(FbbApplication.class.getSimpleName(), data);
    }

    public static boolean isLatestProfileDataInCache() {
        return isLatestProfileDataInCache;
    }

    /**
     * Sets the in-memory flag and also saves the current timestamp as the last sync time.
     */
    public static void setAsLatestProfileDataCacheAvailable(Context context) {
        isLatestProfileDataInCache = true;
        FbbUtils.saveToSharedPreferences(context, LATEST_PROFILE_DATA_LAST_SYNCED_AT, FbbUtils.getCurrentTimestamp());
    }

    /**
     * Stores 0L, a long like the key's other writes and its reader, which also returns 0 when
     * nothing is saved, so both read as never synced.
     */
    public static void resetSyncLatestProfileDataTimeout(Context context) {
        FbbUtils.saveToSharedPreferences(context, LATEST_PROFILE_DATA_LAST_SYNCED_AT, 0L);
    }

    public static long getLatestProfileDataLastSyncedAt(Context context) {
        return FbbUtils.getLongFromSharedPreferences(context, LATEST_PROFILE_DATA_LAST_SYNCED_AT, 0L);
    }

    /**
     * Clears only the in-memory flag; the saved sync timestamp stays as it was.
     */
    public static void setAsLatestProfileDataCacheExpired() {
        isLatestProfileDataInCache = false;
    }

    public static void setNewUpdateAvailableForAppDetails(JSONObject newUpdateAvailableAppVersionDetailsObj) {
        try {
            // If hasVersionChanged holds a value that is not a boolean, getBoolean throws and the
            // details stored earlier are kept unchanged.
            if (newUpdateAvailableAppVersionDetailsObj != null && newUpdateAvailableAppVersionDetailsObj.has("hasVersionChanged") && newUpdateAvailableAppVersionDetailsObj.getBoolean("hasVersionChanged")) {
                newUpdateAvailableAppVersionDetails = newUpdateAvailableAppVersionDetailsObj;
            } else {
                newUpdateAvailableAppVersionDetails = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static JSONObject getNewUpdateAvailableForAppDetails() {
        return newUpdateAvailableAppVersionDetails;
    }

    /**
     * Listed from the lowest RAM tier to the highest, following the thresholds in
     * initializeDeviceDetails.
     */
    public enum PhonePerformanceType {NORMAL, GOOD, VERY_GOOD, EXCELLENT, DOUBLE_EXCELLENT}

    public enum AppVersionType {
        BJP,
        INC,
        COMMUNIST;

        /**
         * Gives the key suffix that identifies this variant to the API; each of the three
         * constants has its own.
         */
        public String getApiIdentifierKey() {
            String key = null;
            switch (this) {
                case BJP:
                    key = "_isBjp";
                    break;
                case INC:
                    key = "_isInc";
                    break;
                case COMMUNIST:
                    key = "_isCommunist";
                    break;
            }
            return key;
        }

        /**
         * Gives the HTTP header name that marks this variant in API requests.
         */
        public String getApiIdentifierHeader() {
            String headerKey = null;
            switch (this) {
                case BJP:
                    headerKey = "X-Is-Bjp";
                    break;
                case INC:
                    headerKey = "X-Is-Inc";
                    break;
                case COMMUNIST:
                    headerKey = "X-Is-Communist";
                    break;
            }
            return headerKey;
        }
    }
}
