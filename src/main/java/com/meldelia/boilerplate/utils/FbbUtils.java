package com.meldelia.boilerplate.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Static helpers. Every preference lives in the app's default SharedPreferences file; a key must
 * always be written and read with the same type, or the typed getter throws ClassCastException.
 */
public final class FbbUtils {

    private static final String LOG_TAG = "Fbb";
    private static final String PRIMARY_SUPPORT_PHONE_NUMBER = "PRIMARY_SUPPORT_PHONE_NUMBER";
    private static final String SECONDARY_SUPPORT_PHONE_NUMBER = "SECONDARY_SUPPORT_PHONE_NUMBER";
    /**
     * A fixed charset keeps files and assets read and written as UTF-8 whatever the device default
     * is.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * One shared instance serves ids and random numbers; the device secret uses SecureRandom
     * instead.
     */
    private static final Random RANDOM = new Random();

    private FbbUtils() {
    }

    // ---------------------------------------------------------------- shared preferences

    private static SharedPreferences getSharedPreferences(Context context) {
        // Every helper uses this one file, so keys from all classes share one namespace;
        // UserRegistrationManager prefixes its keys with URM_ to keep them apart.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void saveToSharedPreferences(Context context, String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after sees the value but a crash before the write can lose it.
        getSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void saveToSharedPreferences(Context context, String key, boolean value) {
        getSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void saveToSharedPreferences(Context context, String key, int value) {
        getSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static void saveToSharedPreferences(Context context, String key, long value) {
        getSharedPreferences(context).edit().putLong(key, value).apply();
    }

    public static void saveToSharedPreferences(Context context, String key, float value) {
        getSharedPreferences(context).edit().putFloat(key, value).apply();
    }

    public static String getStringFromSharedPreferences(Context context, String key, String defaultValue) {
        return getSharedPreferences(context).getString(key, defaultValue);
    }

    public static boolean getBooleanFromSharedPreferences(Context context, String key, boolean defaultValue) {
        return getSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static int getIntFromSharedPreferences(Context context, String key, int defaultValue) {
        return getSharedPreferences(context).getInt(key, defaultValue);
    }

    public static long getLongFromSharedPreferences(Context context, String key, long defaultValue) {
        return getSharedPreferences(context).getLong(key, defaultValue);
    }

    public static float getFloatFromSharedPreferences(Context context, String key, float defaultValue) {
        return getSharedPreferences(context).getFloat(key, defaultValue);
    }

    public static void removeFromSharedPreferences(Context context, String key) {
        // After removal every getter returns the caller's default for this key.
        getSharedPreferences(context).edit().remove(key).apply();
    }

    /**
     * Empty string, never null, when the server has not sent a number yet.
     */
    public static String getPrimarySupportPhoneNumber(Context context) {
        return getStringFromSharedPreferences(context, PRIMARY_SUPPORT_PHONE_NUMBER, "");
    }

    public static void setPrimarySupportPhoneNumber(Context context, String phoneNumber) {
        saveToSharedPreferences(context, PRIMARY_SUPPORT_PHONE_NUMBER, phoneNumber);
    }

    public static void setSecondarySupportPhoneNumber(Context context, String phoneNumber) {
        saveToSharedPreferences(context, SECONDARY_SUPPORT_PHONE_NUMBER, phoneNumber);
    }

    // ---------------------------------------------------------------- logging

    public static void log(String data) {
        // String.valueOf logs a null message as "null" instead of passing null to Log.
        Log.d(LOG_TAG, String.valueOf(data));
    }

    public static void log(String tag, String data) {
        Log.d(tag, String.valueOf(data));
    }

    public static void logError(String tag, String data) {
        Log.e(tag, String.valueOf(data));
    }

    public static void logWarning(String tag, String data) {
        Log.w(tag, String.valueOf(data));
    }

    /**
     * Logs and appends one line to FbbFileSystem.LOG_FILE. Before FbbFileSystem has its paths the
     * line is only logged; a failed write is ignored.
     */
    public static void logToTextFile(String tag, String data) {
        log(tag, data);
        if (FbbFileSystem.LOG_FILE == null) {
            return;
        }
        FileWriter fileWriter = null;
        try {
            // true opens in append mode, so earlier lines are kept.
            fileWriter = new FileWriter(FbbFileSystem.LOG_FILE, true);
            fileWriter.write(new Date().toString() + " " + tag + " : " + data + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // FileWriter buffers, so the line reaches the file only when this close flushes it.
            closeQuietly(fileWriter);
        }
    }

    // ---------------------------------------------------------------- toasts and units

    /**
     * Does nothing when the context is null, e.g. getActivity() of a detached fragment.
     */
    public static void showShortToast(Context context, String message) {
        if (context == null) {
            return;
        }
        // Toast.makeText needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String message) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static int convertDpToPixels(Context context, float dp) {
        // For example 10 dp at density 1.5 is 15 px; 3 dp at 1.5 is 4.5, rounded to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    // ---------------------------------------------------------------- files and assets

    /**
     * Writes content (UTF-8) to the path, replacing any existing file and creating missing parent
     * folders. Returns false when the write fails.
     */
    public static boolean createAndSaveFile(String absolutePath, String content) {
        File file = new File(absolutePath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result is not checked; if the folders cannot be made, opening the stream below
            // throws and the method returns false.
            parent.mkdirs();
        }
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // content must not be null; the NullPointerException from getBytes is not caught.
            outputStream.write(content.getBytes(UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(outputStream);
        }
    }

    /**
     * The whole file as a UTF-8 string, exactly as written (no line ending is added), or null when
     * it cannot be read.
     */
    public static String getJsonFromFile(File file) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return readFully(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * An asset file as a UTF-8 string, or null when it cannot be read.
     */
    public static String getJsonFromAssets(Context context, String assetPath) {
        InputStream inputStream = null;
        try {
            // The path is relative to the assets root, e.g. "data.json" for assets/data.json.
            inputStream = context.getAssets().open(assetPath);
            return readFully(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * The text after the last dot of the name, e.g. "png" for "a.b.png"; "" when there is none.
     */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int dotIndex = name.lastIndexOf('.');
        // Only the last dot counts: "archive.tar.gz" gives "gz", and ".hidden" gives "hidden".
        return dotIndex == -1 ? "" : name.substring(dotIndex + 1);
    }

    public static String getFileNameWithoutExtension(File file) {
        return getFileNameWithoutExtension(file.getName());
    }

    /**
     * Drops the text from the last dot on, e.g. "3_42.png" gives "3_42"; a name without a dot is
     * returned unchanged.
     */
    public static String getFileNameWithoutExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        // A leading dot counts too, so ".hidden" gives "".
        return dotIndex == -1 ? fileName : fileName.substring(0, dotIndex);
    }

    /**
     * Replaces characters that are not allowed in file names (\ / : * ? " < > | and control
     * characters) with '_'.
     */
    public static String replaceIllegalCharsInFileName(String fileName) {
        // Each matching character becomes one '_', so the length is kept, e.g. "a:b?c" gives
        // "a_b_c".
        return fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    /**
     * Copies src to dst and then deletes src. Failures are only logged, so src may remain.
     */
    public static void moveFile(File src, File dst) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(src);
            outputStream = new FileOutputStream(dst);
            // Fixed 8 KB chunks keep memory flat for any file size.
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            // Closed here, before the delete, so a failure while flushing dst throws and src is
            // kept; nulling each stream stops the finally block closing it twice.
            outputStream.close();
            outputStream = null;
            inputStream.close();
            inputStream = null;
            // The delete result is ignored, so src can remain after a complete copy.
            src.delete();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }

    public static boolean saveBitmapToFile(File file, Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality) {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // quality is 0 to 100 and ignored by lossless PNG; false means the bitmap could not be
            // written.
            return bitmap.compress(compressFormat, quality, outputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(outputStream);
        }
    }

    private static String readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, length);
        }
        // Decoding only after all bytes are collected keeps a multi-byte character split across
        // two 8 KB reads intact.
        return new String(byteArrayOutputStream.toByteArray(), UTF_8);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // ---------------------------------------------------------------- ids, time and numbers

    /**
     * Milliseconds since the epoch.
     */
    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * The prefix followed by numberOfRandomDigits random digits, e.g. ("eipng", 2) gives
     * "eipng47". Only digits are added, so the prefix that decides the file type stays
     * unambiguous.
     */
    public static String getNextUniqueId(String prefix, int numberOfRandomDigits) {
        StringBuilder uniqueId = new StringBuilder(prefix);
        for (int i = 0; i < numberOfRandomDigits; i++) {
            // Each step adds one digit 0 to 9, leading zeros included, so the length is always
            // prefix plus numberOfRandomDigits; ids can repeat, e.g. 2 digits allow only 100 per
            // prefix.
            uniqueId.append(RANDOM.nextInt(10));
        }
        return uniqueId.toString();
    }

    /**
     * A random number from min to max, both included.
     */
    public static int getRandomNumber(int min, int max) {
        // For example (1, 6) gives 1 + 0..5, so 1 to 6. max must be at least min and max - min + 1
        // must fit in an int, or nextInt throws IllegalArgumentException.
        return min + RANDOM.nextInt(max - min + 1);
    }

    // ---------------------------------------------------------------- bitmaps, colours and text

    public static Bitmap loadBitmapFromResources(Context context, int resourceId) {
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    /**
     * For example opaque red gives "rgba(255, 0, 0, 1.00)".
     */
    public static String getRgbaStringFromColor(ColorDrawable colorDrawable) {
        int color = colorDrawable.getColor();
        // Locale.ENGLISH keeps '.' as the decimal separator; alpha 128 gives 128 / 255 = 0.502,
        // printed "0.50".
        return String.format(Locale.ENGLISH, "rgba(%d, %d, %d, %.2f)", Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
    }

    public static boolean isStringAsciiOnly(String text) {
        for (int i = 0; i < text.length(); i++) {
            // Any char above 127 is non-ASCII, including each half of a surrogate pair; an empty
            // string gives true.
            if (text.charAt(i) > 127) {
                return false;
            }
        }
        return true;
    }

    public static Locale getEnglishLocale() {
        return Locale.ENGLISH;
    }

    public static void triggerGarbageCollector() {
        System.gc();
    }

    // ---------------------------------------------------------------- dialogs and intents

    public static AlertDialog.Builder createSimpleAlertDialog(Context context, String title, String message, boolean cancelable,
                                                              String positiveButtonText, DialogInterface.OnClickListener positiveButtonListener,
                                                              String negativeButtonText, DialogInterface.OnClickListener negativeButtonListener) {
        // The builder is returned unshown, so callers can add to it and must call show().
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveButtonText, positiveButtonListener)
                .setNegativeButton(negativeButtonText, negativeButtonListener);
    }

    /**
     * Shares plain text. With showChooser the system chooser titled chooserTitle is shown every
     * time; with addNewTaskFlag the intent starts in a new task.
     */
    public static void showNativeShareMenuForSharingText(Activity activity, String text, String chooserTitle, boolean showChooser, boolean addNewTaskFlag) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        // With the chooser the flag below goes on the chooser intent, not on shareIntent.
        Intent intentToStart = showChooser ? Intent.createChooser(shareIntent, chooserTitle) : shareIntent;
        if (addNewTaskFlag) {
            intentToStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Without the chooser and with no app for text/plain, ActivityNotFoundException reaches
        // the caller.
        activity.startActivity(intentToStart);
    }

    public static void openWebsiteInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a non-Activity context, such as the application context, start the
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showShortToast(context, "No app found to open " + url);
        }
    }

    /**
     * Opens the post in the Facebook app when it is installed, otherwise fallbackUrl in a browser.
     */
    public static void openFacebookPost(Context context, String facebookPostId, String fallbackUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://post/" + facebookPostId));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openWebsiteInBrowser(context, fallbackUrl);
        }
    }

    /**
     * Opens the Play Store app on the listing, or the Play website when the store is missing.
     */
    public static void openGooglePlayListingOfApplication(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openWebsiteInBrowser(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    /**
     * Opens the dialer with the number filled in (ACTION_DIAL needs no CALL_PHONE permission).
     */
    public static void callToPhoneNo(Context context, String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showShortToast(context, "No app found to call " + phoneNumber);
        }
    }

    public static void setClipboardData(Context context, String text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            // The text is used as both the clip label and its content.
            clipboardManager.setPrimaryClip(ClipData.newPlainText(text, text));
        }
    }
}
