/*
 * Computes the app's storage layout as static path strings under one root, creates the directory
 * tree on first setup, unpacks bundled zip assets into it, and caches thumbnails. initialize (or
 * at least initializePathVariables) must run before any getter, extractor or cache method, because
 * each one builds its paths from the static fields, which stay null until then. The extractors
 * stream entries from asset zips into the editor-asset folders and rename most files with
 * FileIconLoader's editor-asset extension. Thumbnails are compressed into external cache or files
 * directories, keyed by a name derived from the source. The hidden .CACHE folder under the root is
 * the fallback for both caches. A shared-preferences flag records whether setup finished, so later
 * launches skip directory creation.
 */
package com.meldelia.boilerplate.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImage;
import com.meldelia.boilerplate.base.FbbApplication;
import com.meldelia.boilerplate.media.FileIconLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Every member is static, so the path fields are process-wide state shared by all callers and
 * overwritten whenever initializePathVariables runs again.
 */
public class FbbFileSystem {
    /**
     * Base of every other path: the default storage root, or an app-specific directory on failure,
     * with the app id appended.
     */
    public static String ROOT_DIRECTORY;
    /**
     * LOG_FILE and the works folders sit directly under ROOT_DIRECTORY. A leading dot, as in
     * .DRAFT_WORKS, hides the folder in Unix-style listings.
     */
    public static String LOG_FILE;
    public static String EXPORTED_IMAGES;
    public static String TRENDING_WORKS;
    public static String FAVORITE_WORKS;
    public static String DRAFT_WORKS;

    /**
     * Parent of the font, pattern, template, clip-art, tagged-image, page-info, frame, watermark
     * and update folders. SAVED_MEME_IMAGES is the exception and sits under the root instead.
     */
    public static String EDITOR_ASSETS;
    public static String CUSTOM_FONTS;
    public static String LOCAL_FONTS;
    public static String BACKGROUND_PATTERNS;
    public static String TEMPLATES;
    public static String CLIP_ARTS_DIRECTORY;
    public static String TAGGED_IMAGES_DIRECTORY;
    public static String SAVED_MEME_IMAGES;
    public static String FACEBOOK_PAGE_INFOS_DIRECTORY;
    public static String BACKGROUND_FRAMES;
    public static String WATERMARKS_DIRECTORY;
    /**
     * Shared-preferences key, not a path. Its boolean value decides whether initialize calls
     * createRequiredDirectories again.
     */
    public static final String FILE_SYSTEM_INITIALIZED = "FILE_SYSTEM_INITIALIZED";
    public static String ERP_UPDATES;
    /**
     * Used by both cache-directory methods when the app's external cache or files directory is
     * null or missing.
     */
    public static String CACHE_DIRECTORY_FOR_FALL_BACK;


    /**
     * Path variables are recomputed on every call, so they follow the current storage choice.
     * Directory creation runs only while the flag is false.
     */
    public static void initialize(Context context) {
        initializePathVariables(context);
        if (!FbbUtils.getBooleanFromSharedPreferences(context, FILE_SYSTEM_INITIALIZED, false)) {
            try {
                createRequiredDirectories(context);
                // Without permissions the flag stays as createRequiredDirectories left it. The
                // next launch then retries, provided that left it false.
                if (!FbbApplication.arePermissionsAlreadyGranted(context)) {
                    log("Permissions are not yet granted, so no setting " + FILE_SYSTEM_INITIALIZED + " to true");
                } else {
                    // Runs after createRequiredDirectories, so it replaces a false stored when the
                    // root's mkdir failed. The background frame extraction can still reset it to
                    // false later.
                    FbbUtils.saveToSharedPreferences(context, FILE_SYSTEM_INITIALIZED, true);
                }
            } catch (Exception exp) {
                // Failures are reported, not rethrown, so the caller continues with the path
                // variables already set.
                ExceptionManager.processCaughtException(context, exp, "FileSystem initialize ");
            }
        }
    }

    /**
     * Only assigns strings and creates no directory. The getters and extractors read these fields,
     * so this must run first.
     */
    public static void initializePathVariables(Context context) {
        try {
            // Any exception from choosing the storage type or reading its root switches to the
            // fallback below.
            DeviceStorageType deviceStorageType = DeviceStorageType.getDefaultStorageType(context);
            ROOT_DIRECTORY = deviceStorageType.getRootFileObject().getAbsolutePath() + File.separator + FbbApplication.getAppId();

        } catch (Exception e) {
            // Fallback root: the app-specific external files directory when external storage is
            // mounted, else the internal files directory. With media mounted, the root becomes
            // that external directory followed by a separator and the app id.
            String state = Environment.getExternalStorageState();
            File file = Environment.MEDIA_MOUNTED.equals(state) ? context.getExternalFilesDir(null) : context.getFilesDir();
            ROOT_DIRECTORY = file.getAbsolutePath() + File.separator + FbbApplication.getAppId();
        }

        LOG_FILE = ROOT_DIRECTORY + File.separator + "log.dat";
        EXPORTED_IMAGES = ROOT_DIRECTORY + File.separator + "My_Works";
        TRENDING_WORKS = ROOT_DIRECTORY + File.separator + "Trending_Works";
        FAVORITE_WORKS = ROOT_DIRECTORY + File.separator + "Favorite_Works";
        DRAFT_WORKS = ROOT_DIRECTORY + File.separator + ".DRAFT_WORKS";


        // These names are on-disk locations. Changing any string here means files stored under the
        // earlier name are no longer found by the getters.
        EDITOR_ASSETS = ROOT_DIRECTORY + File.separator + ".Editor_Assets";
        // The children below concatenate EDITOR_ASSETS, so it must be assigned first.
        CUSTOM_FONTS = EDITOR_ASSETS + File.separator + "Fonts";
        LOCAL_FONTS = EDITOR_ASSETS + File.separator + "Local_Fonts";
        BACKGROUND_PATTERNS = EDITOR_ASSETS + File.separator + "Background_Patterns";
        TEMPLATES = EDITOR_ASSETS + File.separator + "Templates";
        CLIP_ARTS_DIRECTORY = EDITOR_ASSETS + File.separator + "Clip_Arts";
        TAGGED_IMAGES_DIRECTORY = EDITOR_ASSETS + File.separator + "Tagged_Images";
        SAVED_MEME_IMAGES = ROOT_DIRECTORY + File.separator + "Saved_Meme_Images";
        FACEBOOK_PAGE_INFOS_DIRECTORY = EDITOR_ASSETS + File.separator + "Fabook_Page_Infos";
        BACKGROUND_FRAMES = EDITOR_ASSETS + File.separator + "Background_Frames";
        WATERMARKS_DIRECTORY = EDITOR_ASSETS + File.separator + "Watermarks";
        ERP_UPDATES = EDITOR_ASSETS + File.separator + "Erp_Updates";

        CACHE_DIRECTORY_FOR_FALL_BACK = ROOT_DIRECTORY + File.separator + ".CACHE";
    }

    /**
     * Prefers a "files" subfolder of the app's external cache directory. It falls back to
     * CACHE_DIRECTORY_FOR_FALL_BACK when that directory is null or absent. The mkdirs result is
     * not consulted, so callers receive the path either way.
     */
    public static File getCacheDirectoryForFiles(Context context) {
        File file = context.getExternalCacheDir();
        File directory;
        if (file != null && file.exists()) {
            directory = new File(file.getAbsolutePath() + File.separator + "files");
            directory.mkdirs();
        } else {
            directory = new File(CACHE_DIRECTORY_FOR_FALL_BACK);
            if (!directory.exists()) {
                directory.mkdirs();
            }
        }
        return directory;
    }

    /**
     * Returns the first usable secondary storage path, or null. Candidates come from the
     * colon-separated SECONDARY_STORAGE variable, and the first entry that is a directory is
     * taken. Two fixed mount points are probed only if no entry qualifies. Only the chosen
     * candidate is tested for readability. Example: SECONDARY_STORAGE "/a:/b" where only /b is a
     * directory gives /b if readable, else null.
     */
    public static String getSdCardDirectoryPath() {
        String strPath = null;
        String envSecondaryStorages = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(envSecondaryStorages)) {
            // Splitting an empty part or a path with no directory behind it yields a File whose
            // isDirectory is false, so such segments are skipped.
            String storagePathSegments[] = envSecondaryStorages.split(":");
            for (String segment : storagePathSegments) {
                final File file = new File(segment);
                if (file.isDirectory()) {
                    final String path;
                    path = file.getAbsolutePath();
                    strPath = path;
                    break;
                }
            }
        }
        // /storage/sdcard1/ is checked second, so it wins when both fixed mount points exist.
        if (strPath == null) {
            if (new File("/storage/extSdCard/").exists())
                strPath = "/storage/extSdCard/";
            if (new File("/storage/sdcard1/").exists())
                strPath = "/storage/sdcard1/";
        }
        if (null != strPath) {
            File fileToCheck = new File(strPath);
            if (fileToCheck.canRead()) {
                return fileToCheck.getAbsolutePath();
            }
        }
        strPath = null;
        return strPath;
    }


    /**
     * Each getter wraps the current path string in a new File without creating or checking the
     * directory. Called before initializePathVariables, the File constructor receives null and
     * throws NullPointerException.
     */
    public static File getRootDirectory() {
        return new File(ROOT_DIRECTORY);
    }

    public static File getExportedImagesDirectory() {
        return new File(EXPORTED_IMAGES);
    }

    public static File getEditorAssetsDirectory() {
        return new File(EDITOR_ASSETS);
    }

    public static File getLocalFontsDirectory() {
        return new File(LOCAL_FONTS);
    }

    public static File getCustomFontsDirectory() {
        return new File(CUSTOM_FONTS);
    }

    public static File getBackgroundPatternsDirectory() {
        return new File(BACKGROUND_PATTERNS);
    }

    public static File getTemplatesDirectory() {
        return new File(TEMPLATES);
    }

    public static File getClipArtsDirectory() {
        return new File(CLIP_ARTS_DIRECTORY);
    }

    public static File getTaggedImagesDirectory() {
        return new File(TAGGED_IMAGES_DIRECTORY);
    }

    public static File getSavedMemeImagesDirectory() {
        return new File(SAVED_MEME_IMAGES);
    }

    public static File getFacebookPageInfosDirectory() {
        return new File(FACEBOOK_PAGE_INFOS_DIRECTORY);
    }

    public static File getWatermarksDirectory() {
        return new File(WATERMARKS_DIRECTORY);
    }

    public static File getBackgroundFramesDirectory() {
        return new File(BACKGROUND_FRAMES);
    }

    public static File getTrendingWorksDirectory() {
        return new File(TRENDING_WORKS);
    }

    public static File getFavoriteWorksDirectory() {
        return new File(FAVORITE_WORKS);
    }

    public static File getDraftWorksDirectory() {
        return new File(DRAFT_WORKS);
    }

    public static File getErpUpdatesDirectory() {
        return new File(ERP_UPDATES);
    }


    /**
     * Does work only when the root is missing, so an existing root skips the whole tree even if
     * subfolders were removed. Returns false only when an exception is thrown. A failed mkdir is
     * just logged and the method still returns true. Frame extraction starts on a background task
     * and is not awaited.
     */
    public static boolean createRequiredDirectories(final Context context) {
        boolean result = true;

        File file = getRootDirectory();
        if (!file.exists()) {
            try {
                // mkdir creates only the root itself, and its result is what gets stored in the
                // flag below. The subfolders use mkdirs, which also makes missing parents.
                boolean isMkdirSuccess = file.mkdir();
                log("createRequiredDirectories ROOT_DIRECTORY  (" + ROOT_DIRECTORY + " == " + file.exists() + ") :  - " + isMkdirSuccess);
                getExportedImagesDirectory().mkdirs();
                getTrendingWorksDirectory().mkdirs();
                getFavoriteWorksDirectory().mkdirs();
                getWatermarksDirectory().mkdirs();
                getEditorAssetsDirectory().mkdirs();
                getCustomFontsDirectory().mkdirs();
                getBackgroundPatternsDirectory().mkdirs();
                getBackgroundFramesDirectory().mkdirs();
                getClipArtsDirectory().mkdirs();
                getTemplatesDirectory().mkdirs();
                getErpUpdatesDirectory().mkdirs();

                // The flag is set (only when the root could be made, so a launch without storage
                // permission retries) before frame extraction finishes. The background task resets
                // it to false if extraction throws, so the next initialize retries creation.
                // Because the root now exists, that retry does nothing further.
                FbbUtils.saveToSharedPreferences(context, FILE_SYSTEM_INITIALIZED, isMkdirSuccess);

                // Unpacks the bundled frames off the calling thread. A failure there clears the
                // flag so a later initialize tries again.
                AsyncTaskV2<Object, Object, Object> asyncTaskV2 = new AsyncTaskV2<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        try {
                            extractBackgroundFramesFromAssets(context);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionManager.processCaughtException(context, e, "During initialize Fbb Extracting from assets ");
                            FbbUtils.saveToSharedPreferences(context, FILE_SYSTEM_INITIALIZED, false);
                        }
                        return null;
                    }

                    // Returns null here, unlike the PARALLEL executor chosen by the clip-art
                    // tasks.
                    @Override
                    protected Executor getPreferredExecutor() {
                        return null;
                    }

                    // Cancellation does nothing for this task.
                    @Override
                    public void cancelAsyncTask(boolean mayInterruptIfRunning) {

                    }

                };
                asyncTaskV2.executeOnPreferredExecutor();
            } catch (Exception ioExp) {
                // Reported with a null context. A false result tells the caller that creation
                // threw part-way, after any folders already made.
                ExceptionManager.processCaughtException(null, ioExp, "FbbFileSystem createRequiredDirectories ");
                result = false;
            }
        }
        return result;
    }

    /**
     * Unpacks editor/patterns/patterns.zip into BACKGROUND_PATTERNS and records success under its
     * own preferences key. Directory entries get no special handling here, unlike the frame and
     * clip-art extractors. The result starts true and turns false on IOException.
     */
    public static boolean extractBackgroundPatternsFromAssets(Context context) {
        boolean result = true;
        getBackgroundPatternsDirectory().mkdirs();
        try {
            log("extractBackgroundPatternsFromAssets : " + "editor" + File.separator + "patterns" + File.separator + "configuration.json");
            InputStream is = context.getAssets().open("editor" + File.separator + "patterns" + File.separator + "patterns.zip");
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                // The match is case-insensitive and on the whole entry name. So "icon.png" keeps
                // its name, while "sub/icon.png" and every other entry get the editor-asset
                // extension.
                if (!filename.equalsIgnoreCase("icon.png")) {
                    filename = FileIconLoader.changeFileExtensionToEditorAsset(filename);
                }

                FileOutputStream fout = new FileOutputStream(BACKGROUND_PATTERNS + File.separator + filename);
                // Copies the current entry in 1024-byte chunks. read returns -1 at the end of this
                // entry, not of the whole zip.
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }
                fout.close();
                zis.closeEntry();
            }
            zis.close();
            // Reached only if every entry was written without an IOException.
            FbbUtils.saveToSharedPreferences(context, "IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_PATTERNS_MANAGER", true);
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Extracts the bundled background frames into the background frames directory
     *
     * @param context Context used to open the assets
     * @return returns true if background frame extraction is successful
     */
    public static boolean extractBackgroundFramesFromAssets(Context context) {
        // Starts false and becomes true only after the loop and close complete. Any IOException
        // leaves it false.
        boolean result = false;
        // The target folder is made first so that top-level entries can be opened for writing.
        getBackgroundFramesDirectory().mkdirs();

        try {
            log("extractBackgroundFramesFromAssets : " + "editor" + File.separator + "backgroundFrames" + File.separator + "frames.zip");
            InputStream is = context.getAssets().open("editor" + File.separator + "backgroundFrames" + File.separator + "frames.zip");
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                log("extracting Item : " + BACKGROUND_FRAMES + File.separator + filename);
                // Folders come only from directory entries. A file entry is opened directly, so
                // its parent folder must already exist from an earlier entry, or FileOutputStream
                // throws.
                if (ze.isDirectory()) {
                    File fmd = new File(BACKGROUND_FRAMES + File.separator + filename);
                    fmd.mkdirs();
                    continue;
                } else {
                    //Favour png's icon.png file and do not change it's extension
                    if (!filename.equalsIgnoreCase("icon.png")) {
                        filename = FileIconLoader.changeFileExtensionToEditorAsset(filename);
                    }
                    FileOutputStream fout = new FileOutputStream(BACKGROUND_FRAMES + File.separator + filename);
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                    fout.close();
                    // closeEntry is skipped for directory entries. getNextEntry closes the
                    // previous entry itself, so the loop still advances.
                    zis.closeEntry();
                }

            }
            zis.close();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @SuppressLint("StaticFieldLeak")
    public static boolean extractGeneralClipArtsFromAssetsIfRequired(final Context context) {
        boolean result = false;
        final String generalClipArtsDirectory = CLIP_ARTS_DIRECTORY + File.separator + "General";

        File generalClipArtsFolder = new File(generalClipArtsDirectory);

        log("extractGeneralClipArtsFromAssetsIfRequired : " + generalClipArtsDirectory);
        if (generalClipArtsFolder == null || !generalClipArtsFolder.exists()) {
            generalClipArtsFolder.mkdirs();
        } else {
            // list returns null when the path is not a readable directory, and that case falls
            // through to extraction.
            String[] files = generalClipArtsFolder.list();
            if (files != null) {
                if (files.length > 5) {
                    return result;
                }
            }
        }

        // The task captures the context and directory string. An IOException is only printed, so a
        // caller that already got true never learns of a failure.
        AsyncTaskV2<String, String, String> asyncTaskV2 = new AsyncTaskV2<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    log("extractGeneralClipArtsFromAssetsIfRequired : " + "editor" + File.separator + "clipArts" + File.separator + "general_cliparts.zip");
                    InputStream is = context.getAssets().open("editor" + File.separator + "clipArts" + File.separator + "general_cliparts.zip");
                    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
                    ZipEntry ze;
                    int count;
                    byte[] buffer = new byte[1024];
                    while ((ze = zis.getNextEntry()) != null) {
                        String filename = ze.getName();
                        log("extracting Item : " + generalClipArtsDirectory + File.separator + filename);
                        if (ze.isDirectory()) {
                            File fmd = new File(generalClipArtsDirectory + File.separator + filename);
                            fmd.mkdirs();
                            continue;
                        } else {
                            //Favour png's icon.png file and do not change it's extension
                            if (!filename.equalsIgnoreCase("icon.png")) {
                                // Same naming rule as the other extractors: only an entry named
                                // exactly icon.png, ignoring case, keeps its extension.
                                filename = FileIconLoader.changeFileExtensionToEditorAsset(filename);
                            }
                            FileOutputStream fout = new FileOutputStream(generalClipArtsDirectory + File.separator + filename);
                            while ((count = zis.read(buffer)) != -1) {
                                fout.write(buffer, 0, count);
                            }
                            fout.close();
                            zis.closeEntry();
                        }

                    }
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected Executor getPreferredExecutor() {
                // Same executor as the Change_Image_Bases extraction, so both can be started back
                // to back.
                return AsyncTaskV2.EXECUTORS.PARALLEL;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {

            }

        };

        asyncTaskV2.executeOnPreferredExecutor();
        return true;
    }

    @SuppressLint("StaticFieldLeak")
    public static boolean extractChangeImageBasesClipArtsFromAssetsIfRequired(final Context context) {
        boolean result = false;
        final String changeImageBasesClipArtsDirectory = CLIP_ARTS_DIRECTORY + File.separator + "Change_Image_Bases";

        File changeImageBasesClipArtsFolder = new File(changeImageBasesClipArtsDirectory);

        log("extractChangeImageBasesClipArtsFromAssetsIfRequired : " + changeImageBasesClipArtsDirectory);
        if (changeImageBasesClipArtsFolder == null || !changeImageBasesClipArtsFolder.exists()) {
            changeImageBasesClipArtsFolder.mkdirs();
        } else {
            String[] files = changeImageBasesClipArtsFolder.list();
            if (files != null) {
                if (files.length > 5) {
                    return result;
                }
            }
        }

        AsyncTaskV2<String, String, String> asyncTaskV2 = new AsyncTaskV2<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    log("extractChangeImageBasesClipArtsFromAssetsIfRequired : " + "editor" + File.separator + "clipArts" + File.separator + "changeImageBases.zip");
                    InputStream is = context.getAssets().open("editor" + File.separator + "clipArts" + File.separator + "changeImageBases.zip");
                    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
                    ZipEntry ze;
                    int count;
                    byte[] buffer = new byte[1024];
                    while ((ze = zis.getNextEntry()) != null) {
                        String filename = ze.getName();
                        log("extracting Item : " + changeImageBasesClipArtsDirectory + File.separator + filename);
                        if (ze.isDirectory()) {
                            File fmd = new File(changeImageBasesClipArtsDirectory + File.separator + filename);
                            fmd.mkdirs();
                            continue;
                        } else {
                            //Favour png's icon.png file and do not change it's extension
                            if (!filename.equalsIgnoreCase("icon.png")) {
                                filename = FileIconLoader.changeFileExtensionToEditorAsset(filename);
                            }
                            FileOutputStream fout = new FileOutputStream(changeImageBasesClipArtsDirectory + File.separator + filename);
                            while ((count = zis.read(buffer)) != -1) {
                                fout.write(buffer, 0, count);
                            }
                            fout.close();
                            zis.closeEntry();
                        }

                    }
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTaskV2.EXECUTORS.PARALLEL;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {

            }

        };

        asyncTaskV2.executeOnPreferredExecutor();
        return true;
    }

    /**
     * Runs on the calling thread, so the caller blocks until the whole clipArts.zip is written
     * into the clip-arts root. Returns true only when every entry succeeded.
     */
    public static boolean extractClipArtsFromAssets(Context context) {
        boolean result = false;
        getClipArtsDirectory().mkdirs();

        try {
            log("extractClipArtsFromAssets : " + "editor" + File.separator + "clipArts" + File.separator + "clipArts.zip");
            InputStream is = context.getAssets().open("editor" + File.separator + "clipArts" + File.separator + "clipArts.zip");
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                log("extracting Item : " + CLIP_ARTS_DIRECTORY + File.separator + filename);
                if (ze.isDirectory()) {
                    File fmd = new File(CLIP_ARTS_DIRECTORY + File.separator + filename);
                    fmd.mkdirs();
                    continue;
                } else {
                    //Favour png's icon.png file and do not change it's extension
                    if (!filename.equalsIgnoreCase("icon.png")) {
                        filename = FileIconLoader.changeFileExtensionToEditorAsset(filename);
                    }
                    FileOutputStream fout = new FileOutputStream(CLIP_ARTS_DIRECTORY + File.separator + filename);
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                    fout.close();
                    zis.closeEntry();
                }

            }
            zis.close();
            result = true;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }




    /**
     * Every log line from this class uses the FbbFileSystem tag.
     */
    public static void log(String data) {
        FbbUtils.log("FbbFileSystem", data);
    }

    /**
     * Writes the bitmap to the name from getCacheIdOfFile. PNG is used for png and apk sources and
     * JPEG otherwise; PNG ignores the quality value of 50. The name always ends in .jpg, and
     * BitmapFactory decodes by content, so both formats read back. Errors, including
     * OutOfMemoryError, are caught and yield false.
     */
    public static boolean saveFileThumbnailToCache(Context context, File file, Bitmap bitmap) {
        try {
            int quality = 50;
            File cacheDirectory = getCacheDirectoryForFiles(context);
            String cacheFilePath = cacheDirectory.getAbsolutePath() + File.separator + getCacheIdOfFile(file);
            FileOutputStream outputStream = new FileOutputStream(cacheFilePath);
            String fileExtension = FbbUtils.getFileExtension(file);
            if ("png".equalsIgnoreCase(fileExtension) || "apk".equalsIgnoreCase(fileExtension))
                bitmap.compress(Bitmap.CompressFormat.PNG, quality, outputStream);
            else
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.close();
            return true;
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when nothing is cached, when decoding fails, or when an Error or Exception is
     * thrown while reading.
     */
    public static Bitmap getThumbnailOfFileFromCache(Context context, File file) {
        Bitmap thumbnail = null;
        try {
            File cacheDirectory = getCacheDirectoryForFiles(context);
            String cacheFilePath = cacheDirectory.getAbsolutePath() + File.separator + getCacheIdOfFile(file);
            if (new File(cacheFilePath).exists()) {
                thumbnail = BitmapFactory.decodeFile(cacheFilePath);
            }
        } catch (Error | Exception e) {

        }
        return thumbnail;
    }

    /**
     * Uses the same key as the save. For non-mp3 files the key includes the length, so a file
     * whose size changed counts as a miss.
     */
    public static boolean doesThumbnailExistInCacheForFile(Context context, File file) {
        File cacheDirectory = getCacheDirectoryForFiles(context);
        String cacheFilePath = cacheDirectory.getAbsolutePath() + File.separator + getCacheIdOfFile(file);
        return new File(cacheFilePath).exists();
    }

    /**
     * Key format is extension_name_length_parent.jpg, and mp3 files omit the length. Example:
     * /music/a/song.mp3 gives mp3_song_a.jpg, and a 2048-byte /pics/b/cat.png gives
     * png_cat_2048_b.jpg. Files with the same name, extension and size in same-named parent
     * folders share one entry.
     */
    private static String getCacheIdOfFile(File file) {
        File parentFile = file.getParentFile();
        String fileExtension = FbbUtils.getFileExtension(file);
        String fileName = FbbUtils.getFileNameWithoutExtension(file.getName());
        if (fileExtension.equalsIgnoreCase("mp3")) {
            return parentFile != null ? fileExtension + "_" + fileName + "_" + parentFile.getName() + ".jpg" : fileExtension + "_" + fileName + "_" + "nullParent" + ".jpg";
        } else {
            return parentFile != null ? fileExtension + "_" + fileName + "_" + file.length() + "_" + parentFile.getName() + ".jpg" : fileExtension + "_" + fileName + "_" + file.length() + "_" + "nullParent" + ".jpg";
        }
    }

    /**
     * Like getCacheDirectoryForFiles, but it uses an exportedEditorImages folder under the
     * external files directory rather than the cache directory, which the system may clear. The
     * fallback folder is shared with file thumbnails. The two key forms differ, so names don't
     * overlap in practice.
     */
    public static File getCacheDirectoryForExportedEditorImage(Context context) {
        File file = context.getExternalFilesDir(null);
        File directory;
        if (file != null && file.exists()) {
            directory = new File(file.getAbsolutePath(),"exportedEditorImages");
            directory.mkdirs();
        } else {
            directory = new File(CACHE_DIRECTORY_FOR_FALL_BACK);
            if (!directory.exists()) {
                directory.mkdirs();
            }
        }
        return directory;
    }

    /**
     * Always JPEG at quality 60, keyed only by the image's unique id, so a later save for the same
     * id overwrites the earlier thumbnail.
     */
    public static boolean saveExportedEditorImageThumbnailToCache(Context context, ExportedEditorImage exportedEditorImage, Bitmap bitmap) {
        try {
            int quality = 60;
            File cacheDirectory = getCacheDirectoryForExportedEditorImage(context);
            String cacheFilePath = cacheDirectory.getAbsolutePath() + File.separator + getCacheIdOfExportedEditorImage(exportedEditorImage);
            FileOutputStream outputStream = new FileOutputStream(cacheFilePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.close();
            return true;
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when nothing is cached, or when decoding fails or throws.
     */
    public static Bitmap getThumbnailOfExportedEditorImageFromCache(Context context, ExportedEditorImage exportedEditorImage) {
        Bitmap thumbnail = null;
        try {
            File cacheDirectory = getCacheDirectoryForExportedEditorImage(context);
            String cacheFilePath = cacheDirectory.getAbsolutePath() + File.separator + getCacheIdOfExportedEditorImage(exportedEditorImage);
            if (new File(cacheFilePath).exists()) {
                thumbnail = BitmapFactory.decodeFile(cacheFilePath);
            }
        } catch (Error | Exception e) {
        }
        return thumbnail;
    }

    /**
     * Checks presence only, so a partly written file still counts as cached.
     */
    public static boolean doesThumbnailExistInCacheForVaultItem(Context context, ExportedEditorImage exportedEditorImage) {
        File cacheDirectory = getCacheDirectoryForExportedEditorImage(context);
        String cacheFilePath = cacheDirectory.getAbsolutePath() + File.separator + getCacheIdOfExportedEditorImage(exportedEditorImage);
        return new File(cacheFilePath).exists();
    }

    /**
     * Example: unique id 42 gives 42.jpg.
     */
    private static String getCacheIdOfExportedEditorImage(ExportedEditorImage exportedEditorImage) {
        return exportedEditorImage.getUniqueId() + ".jpg";
    }

    /**
     * Works depth-first, deleting children before their parent, because File.delete removes only
     * empty directories. With deleteSelf false the directory is emptied but kept. The results of
     * delete are not checked.
     */
    public static void deleteRecursive(File fileOrDirectory, boolean deleteSelf) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child, true);
        }
        if (deleteSelf) {
            fileOrDirectory.delete();
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns 0 or less. Opening dst creates it or truncates
     * existing content.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }


    /**
     * The disk-cache rule of TrendingWorksManager for other image folders: at most once per 12
     * hours, and only when more than 10 files are cached, files older than 12 hours are deleted.
     */
    public static void removePreviousDaysFilesIfRequired(Context context, File directory, String lastRemovedAtPrefsKey) {
        // 12 hours in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000.
        long twelveHours = 12 * 60 * 60 * 1000L;
        long dateLong = FbbUtils.getLongFromSharedPreferences(context, lastRemovedAtPrefsKey, 0);
        // A stored 0 means no earlier run. Example: a last run 5 hours ago returns here, while 13
        // hours ago proceeds to the scan.
        if (dateLong != 0 && new Date().getTime() - dateLong <= twelveHours) {
            log("removePreviousDaysFilesIfRequired: Checked already true for " + directory);
            return;
        }
        // The cutoff is now minus 12 hours, not the start of the previous day.
        long yesterdaysMillis = new Date().getTime() - twelveHours;
        File[] files = directory.listFiles();
        // With 10 or fewer files nothing is deleted, but the timestamp is still saved. The next
        // scan therefore waits another 12 hours.
        if (files != null && files.length > 10) {
            for (File file : files) {
                // lastModified returns 0 when it cannot be read, so such entries count as old. A
                // non-empty subdirectory survives, because delete fails on it.
                if (file.lastModified() < yesterdaysMillis) {
                    log("This file should be deleted : " + file.getName() + " : " + file.lastModified());
                    file.delete();
                }
            }
        }
        FbbUtils.saveToSharedPreferences(context, lastRemovedAtPrefsKey, new Date().getTime());
    }

    @SuppressLint("StaticFieldLeak")
    public static boolean extractInitialTemplatesIfRequired(Context context) {
        boolean result = false;
        try {
            log("extractTemplatesFromAssets : " + "editor" + File.separator + "templates" + File.separator + "templates.zip");
            InputStream is = context.getAssets().open("editor" + File.separator + "templates" + File.separator + "templates.zip");
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                if (ze.isDirectory()) {
                    File fmd = new File(TEMPLATES + File.separator + filename);
                    fmd.mkdirs();
                    continue;
                } else {
                    //Keep icon and configuration files under their original names
                    if (filename.contains("icon.png") || filename.contains("configuration.json")) {
                        log(" ,,,,, not changing name : " + TEMPLATES + File.separator + filename);
                    } else {
                        filename = FileIconLoader.changeFileExtensionToEditorAsset(filename);
                        log("extracting Item by changing name : " + TEMPLATES + File.separator + filename);
                    }
                    FileOutputStream fout = new FileOutputStream(TEMPLATES + File.separator + filename);
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                    fout.close();
                    zis.closeEntry();
                }
            }
            zis.close();
            result = true;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

}
