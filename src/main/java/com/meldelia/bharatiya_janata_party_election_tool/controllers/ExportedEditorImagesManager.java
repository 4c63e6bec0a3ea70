/*
 * Keeps a database record and image files for each image exported from the editor. It writes new
 * exports, deletes them, and tells the system media scanner about both. When the full list is
 * asked for and the table is empty, it rebuilds records from image files already in the exported
 * images folder. A trending toggle sends either a multipart upload (image, caption and hashtags)
 * or a small JSON request, and changes the local record only when the server reports success. It
 * also stores the editor scaling preference and the category list, and trims old files from a
 * cache folder at most once per check period. One shared instance holds the application context
 * and an open data source that every method uses.
 */
package com.meldelia.bharatiya_janata_party_election_tool.controllers;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.meldelia.bharatiya_janata_party_election_tool.database.ExportedEditorImagesDataSource;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Editor;
import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImage;
import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImageCategory;
import com.meldelia.bharatiya_janata_party_election_tool.models.Hashtag;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontLanguage;
import com.meldelia.boilerplate.base.FbbApplication;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.AsyncTaskV2;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbLogger;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.Size;
import com.meldelia.boilerplate.utils.UserRegistrationManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExportedEditorImagesManager implements FbbLogger {

    /**
     * The check period serves two purposes: it is the minimum gap between cache trims and the age
     * beyond which a cached file is deleted.
     */
    private static class Constants {
        public static final long EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_CHECK_DURATION = 43200000L; //in milliseconds (12 hours)
        public static final String EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT = "EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT";
    }

    /**
     * Shared-preferences key for the chosen scaling level. A stored 0 means no level has been
     * chosen yet, so getLastUsedScalingInEditor works one out from the screen height.
     */
    public static String LAST_USED_SCALING_IN_EDITOR = "LAST_USED_SCALING_IN_EDITOR";
    /**
     * Shared-preferences key for whether scaling is applied. It reads as true when nothing has
     * been stored.
     */
    public static String USE_SCALING_IN_EDITOR = "USE_SCALING_IN_EDITOR";

    /**
     * Set by the first getInstance call and returned by every later call.
     */
    public static ExportedEditorImagesManager sharedInstance;

    public Context applicationContext = null;
    private ExportedEditorImagesDataSource exportedEditorImagesDataSource = null;

    /**
     * An Activity is swapped for its application context so the long-lived instance does not hold
     * on to a screen. The data source is opened here and stays open for all later calls.
     */
    private ExportedEditorImagesManager(Context applicationContext) {
        this.applicationContext = (applicationContext instanceof Activity) ? applicationContext.getApplicationContext() : applicationContext;
        this.exportedEditorImagesDataSource = new ExportedEditorImagesDataSource(this.applicationContext);
        this.exportedEditorImagesDataSource.open();
    }

    /**
     * Once an instance exists, the context passed to later calls is ignored.
     */
    public static ExportedEditorImagesManager getInstance(Context applicationContext) {
        if(ExportedEditorImagesManager.sharedInstance != null) return ExportedEditorImagesManager.sharedInstance;
        ExportedEditorImagesManager.sharedInstance = new ExportedEditorImagesManager(applicationContext);
        return ExportedEditorImagesManager.sharedInstance;
    }

    /**
     * Cancels a posted notification by the id it was shown with, using the system notification
     * service.
     */
    public void cancelNotification(int notificationId) {
        NotificationManager notificationManager = (NotificationManager) this.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Plain lookup by database id, done by the data source.
     */
    public ExportedEditorImage getExportedEditorImageFromId(long exportedEditorImageId) {
        return this.exportedEditorImagesDataSource.getExportedEditorImageFromId(exportedEditorImageId);
    }

    /**
     * A categoryId of -1 means all categories. Only in that case, and only when the table is
     * empty, are existing files on disk imported first. Any other id filters by equality, so 2000
     * returns only items whose category id is 2000. A specific category never triggers the import,
     * so an empty table yields an empty list.
     */
    public ArrayList<ExportedEditorImage> getAllExportedEditorImages(int categoryId) {
        log("getAllExportedEditorImages : " + categoryId);
        ArrayList<ExportedEditorImage> exportedEditorImages = this.exportedEditorImagesDataSource.getAllExportedEditorImages();

        //Include existing "My works" images in the database
        if (exportedEditorImages.size() == 0 && categoryId == -1) {
            // The list is read again only if the import added something; otherwise the empty list
            // from the first read is returned.
            int insertedItemsCount = doInsertExistingMyWorksToDatabase();
            if (insertedItemsCount > 0) {
                exportedEditorImages = this.exportedEditorImagesDataSource.getAllExportedEditorImages();
            }
        }

        // Filtering builds a new list and leaves the data source's list as it was.
        if (categoryId != -1) {
            ArrayList<ExportedEditorImage> newItems = new ArrayList<>();
            for (ExportedEditorImage item : exportedEditorImages) {
                if (item.getCategoryId() == categoryId) {
                    newItems.add(item);
                }
            }
            exportedEditorImages = newItems;
        }
        return exportedEditorImages;
    }

    /**
     * Makes two passes over the exported images directory. The first pass handles subfolders: a
     * folder that holds uniqueId.dat maps that file's content to the folder name parsed as an int,
     * and a folder without it becomes a candidate for timestamp matching. The second pass handles
     * image files, takes the name without extension as the unique id, and finds a folder id
     * through the map or a nearby timestamp. Any exception ends the scan, and the count reached so
     * far is returned.
     */
    private int doInsertExistingMyWorksToDatabase() {
        int insertedItemsCount = 0;
        try {
            log("getAllExportedEditorImages  size is zero");
            // listFiles returns null when the directory is missing or cannot be read. That case
            // falls into the "no files" branch.
            File[] allFiles = FbbFileSystem.getExportedImagesDirectory().listFiles();

            if (allFiles == null || allFiles.length == 0) {
                log("No files found to insert");
            } else {
                // Key is the text read from a folder's uniqueId.dat, value is the folder name as
                // an int. A non-numeric folder name throws NumberFormatException, which is caught
                // by the outer catch and ends the whole import.
                HashMap<String, Integer> knownIdMap = new HashMap<>();
                // Folders without uniqueId.dat. They are matched to image files later by
                // modification time.
                ArrayList<File> folderToChecks = new ArrayList<>();

                for (int i = 0; i < allFiles.length; i++) {
                    File currentFile = allFiles[i];
                    if (currentFile == null || !currentFile.isDirectory()) {
                        continue;
                    }

                    // Only directories reach here; plain files are handled in the second pass.
                    File uniqueIdFile = new File(currentFile, "uniqueId.dat");
                    if (uniqueIdFile.exists() == false) {
                        folderToChecks.add(currentFile);
                        continue;
                    }

                    log("adding to knownIdMap : " + FbbUtils.getJsonFromFile(uniqueIdFile) + " | " + currentFile.getName());
                    // getJsonFromFile is used only to read the file as text for the key. The key
                    // must equal an image file's name without extension to match.
                    knownIdMap.put(FbbUtils.getJsonFromFile(uniqueIdFile), Integer.parseInt(currentFile.getName()));
                }

                for (int i = 0; i < allFiles.length; i++) {
                    File currentFile = allFiles[i];
                    // The second pass takes only plain files and skips every folder.
                    if (currentFile == null || currentFile.isDirectory()) {
                        continue;
                    }

                    String fileExtension = FbbUtils.getFileExtension(currentFile);
                    // The extension must be non-empty and be found in the "png,jpg,gif" list
                    // string; other files are ignored.
                    if (TextUtils.isEmpty(fileExtension) || "png,jpg,gif".indexOf(fileExtension) == -1) {
                        continue;
                    }

                    // For example, "abc.png" gives the unique id "abc", which is both the map
                    // lookup key and the stored unique id.
                    String uniqueId = FbbUtils.getFileNameWithoutExtension(currentFile);
                    // A size of null means the file could not be read as an image. That is checked
                    // below, after the id is chosen.
                    Size size = FileIconLoader.getSizeOfImageFile(currentFile);

                    // -1 means no existing folder id was found, so a new record id is used.
                    int idToInsert = -1;
                    if (knownIdMap.containsKey(uniqueId)) {
                        idToInsert = knownIdMap.get(uniqueId);
                    } else {
                        // File.lastModified returns 0 when the time is unknown, and such files
                        // skip timestamp matching.
                        long timeStamp = currentFile.lastModified();
                        if (timeStamp > 0) {
                            for (int j = 0; j < folderToChecks.size(); j++) {
                                File folderToCheck = folderToChecks.get(j);
                                long newTimeStamp = folderToCheck.lastModified();
                                // Times are in milliseconds. A file at 1,000,000 and a folder at
                                // 1,015,000 differ by 15,000, which is below 20,000, so that
                                // folder's name becomes the id. The first matching folder in
                                // listing order wins.
                                if (newTimeStamp > 0 && Math.abs(newTimeStamp - timeStamp) < 20000) {
                                    log(folderToCheck.getName() + " : " + newTimeStamp + "," + timeStamp);
                                    idToInsert = Integer.parseInt(folderToCheck.getName());
                                    break;
                                }
                            }
                        }
                    }

                    // Unreadable images are skipped and not counted.
                    if (size == null) {
                        log("Size is null, so not adding to database");
                    } else {
                        log("For inserting : " + uniqueId + " | " + size + " | " + idToInsert);
                        if (idToInsert == -1) {
                            // No folder matched, so the data source assigns a new id. The final
                            // false is the same flag the export methods pass.
                            this.exportedEditorImagesDataSource.insertExportedEditorImage(uniqueId, size, false);
                        } else {
                            // This inner catch lets one failed insert leave the loop running. The
                            // file is still counted below.
                            try {
                                this.exportedEditorImagesDataSource.insertExportedEditorImageForExistingImage(idToInsert, uniqueId, size);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The count only decides whether getAllExportedEditorImages reads the
                        // table again.
                        insertedItemsCount++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return insertedItemsCount;
    }

    /**
     * Each element needs the keys uniqueIdInDevice and numberOfFavorites. A missing key throws
     * JSONException to the caller, and elements already processed stay updated.
     */
    public void updateExportedEditorImageNumberOfFavorites(JSONArray trendingWorksInfo) throws JSONException {
        if (trendingWorksInfo == null || trendingWorksInfo.length() == 0) return;
        for (int i = 0; i < trendingWorksInfo.length(); i++) {
            JSONObject trendingWorkInfo = trendingWorksInfo.getJSONObject(i);
            updateExportedEditorImageNumberOfFavorites(trendingWorkInfo.getString("uniqueIdInDevice"), trendingWorkInfo.getInt("numberOfFavorites"));
        }
    }

    /**
     * Updates one record found by its unique id on the device.
     */
    public void updateExportedEditorImageNumberOfFavorites(String uniqueIdInDevice, int numberOfFavorites) {
        this.exportedEditorImagesDataSource.updateNumberOfFavorites(uniqueIdInDevice, numberOfFavorites);
    }

    /**
     * Same update, with the record object identifying the row.
     */
    public void updateExportedEditorImageNumberOfFavorites(ExportedEditorImage exportedEditorImage, int numberOfFavorites) {
        this.exportedEditorImagesDataSource.updateNumberOfFavorites(exportedEditorImage, numberOfFavorites);
    }


    /**
     * Caption, language and hashtags are saved together in one data-source call.
     */
    public void setExportedEditorImageCaptionAndHashtags(ExportedEditorImage exportedEditorImage, String caption, CustomFontLanguage captionLanguage, ArrayList<Hashtag> hashtags) {
        this.exportedEditorImagesDataSource.setExportedEditorImageCaptionAndHashtags(exportedEditorImage, caption, captionLanguage, hashtags);
    }

    /**
     * setAsTrending true sends a multipart upload built in getApiRequestPayloadBody; false sends a
     * JSON request to the removal endpoint. The local trending flag changes only in
     * onApiRequestDone, and the listener hears success or error. The listener is called without a
     * null check, so callers must pass one.
     */
    public void toggleTrendingStatusOfExportedEditorImageAsync(final ExportedEditorImage exportedEditorImage, final boolean setAsTrending, final ToggleTrendingStatusOfExportedEditorImageListener listener) {
        if (setAsTrending) {
            FbbApi.executeMultipartApiRequest(new FbbApi.SimpleMultipartApiRequestExpectingObjectListener() {
                @Override
                public void onApiRequestProgress(int progressPercent) {
                    // Progress is only logged; the listener hears only the final outcome.
                    log("onApiRequestProgress : " + progressPercent);
                }

                @Override
                public void onApiRequestDone(JSONObject responseJsonObject) {
                    log("onApiRequestDone : " + responseJsonObject);
                    // The record is marked with the requested status only once the server has
                    // accepted the upload.
                    exportedEditorImagesDataSource.setExportedEditorImageAsSharedAsTrending(exportedEditorImage, setAsTrending);
                    listener.onToggleTrendingStatusOfExportedEditorImageSuccessful();
                }

                @Override
                public void onApiRequestError(String errorMessage) {
                    log("onApiRequestError : " + errorMessage);
                    listener.onToggleTrendingStatusOfExportedEditorImageFailed(errorMessage);
                }

                @Override
                public void onApiRequestAlways(String optionalResponseMessage) {
                    log("onApiRequestAlways : " + optionalResponseMessage);
                }

                @Override
                public RequestBody getApiRequestPayloadBody() {
                    // Quality
                    int quality = 80;
                    // The default is 80, or 6 when the record is already marked as shared as
                    // trending. The value goes into the "quality" form field and the PNG compress
                    // call; the JPEG path uses a fixed 90.
                    if (exportedEditorImage.isSharedAsTrending()) {
                        quality = 6;
                    }

                    // This stays empty for animated images, which upload their original file bytes
                    // instead.
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Starts as the stored size and is replaced by the thumbnail's size whenever a
                    // thumbnail is made. That way width, height and orientation describe the
                    // bitmap actually sent.
                    Size imageSize = exportedEditorImage.getImageSize();
                    try {
                        if (!exportedEditorImage.hasAnimation()) {
                            // Images with transparency are sent as PNG to keep the alpha channel;
                            // others are sent as JPEG at 90.
                            if (exportedEditorImage.hasTransparency()) {
                                // getThumbnailSync loads the bitmap on the calling thread, at the
                                // PX_1200 thumbnail size.
                                Bitmap bitmap = exportedEditorImage.getThumbnailSync(applicationContext, FileIconLoader.THUMBNAIL_SIZE.PX_1200);
                                imageSize = Size.from(bitmap);
                                bitmap.compress(Bitmap.CompressFormat.PNG, quality, byteArrayOutputStream);
                            } else {
                                Bitmap bitmap = exportedEditorImage.getThumbnailSync(applicationContext, FileIconLoader.THUMBNAIL_SIZE.PX_1200);
                                imageSize = Size.from(bitmap);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
                            }
                        }
                    } catch (Exception e) {
                        // If the thumbnail fails, the stream stays empty and the size stays the
                        // stored one, but the request is still built and sent.
                        e.printStackTrace();
                    }

                    // "hashtags" carries every tag, while "hashtagsToInsert" carries only custom
                    // ones. Custom tags are also added to the HashtagManager cache while the
                    // payload is built, before the server answers.
                    ArrayList<Hashtag> hashtags = exportedEditorImage.getHashtags();
                    String hashtagsStr = HashtagManager.toCsvString(hashtags);

                    ArrayList<Hashtag> hashtagsToInsert = new ArrayList<>();
                    for (Hashtag hashtag : hashtags) {
                        if (hashtag.isCustom()) {
                            hashtagsToInsert.add(hashtag);
                            HashtagManager.getInstance(applicationContext).addHashtagToCache(hashtag);
                        }
                    }
                    String hashtagsToInsertStr = HashtagManager.toCsvString(hashtagsToInsert);

                    // Flags are sent as "1" or "0". Orientation is "landscape" only when width is
                    // greater than height, so a 1000x1000 image is sent as "portrait". Device id,
                    // secret and user id come from UserRegistrationManager.
                    MultipartBody.Builder builder = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("hashtags", hashtagsStr)
                            .addFormDataPart("hashtagsToInsert", hashtagsToInsertStr)
                            .addFormDataPart("caption", exportedEditorImage.getCaption())
                            .addFormDataPart("captionLanguage", exportedEditorImage.getCaptionLanguage().toString())
                            .addFormDataPart("setAsTrending", String.valueOf(setAsTrending ? 1 : 0))
                            .addFormDataPart("hasTransparency", String.valueOf(exportedEditorImage.hasTransparency() ? 1 : 0))
                            .addFormDataPart("width", String.valueOf(imageSize.getWidth()))
                            .addFormDataPart("height", String.valueOf(imageSize.getHeight()))
                            .addFormDataPart("quality", String.valueOf(quality))
                            .addFormDataPart("orientation", imageSize.getWidth() > imageSize.getHeight() ? "landscape" : "portrait")
                            .addFormDataPart("exportedEditorImageUniqueId", exportedEditorImage.getUniqueId())
                            .addFormDataPart("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId())
                            .addFormDataPart("deviceSecret", UserRegistrationManager.getInstance(applicationContext).getDeviceSecret())
                            .addFormDataPart("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(applicationContext).getUserId()));

                    // Animated images send the whole original file, read into an array of the
                    // file's length. If reading fails, no file part is added.
                    if (exportedEditorImage.hasAnimation()) {
                        try {
                            byte[] bytes = new byte[(int) exportedEditorImage.getOriginalImageFile().length()];
                            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(exportedEditorImage.getOriginalImageFile()));
                            DataInputStream dataInputStream = new DataInputStream(bufferedInputStream);
                            dataInputStream.readFully(bytes);
                            builder.addFormDataPart("file", "image.jpg", RequestBody.create(MediaType.parse("image/jpeg"), bytes));
                            bufferedInputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // For non-animated images, the compressed thumbnail bytes from above
                        // become the file part.
                        builder.addFormDataPart("file", "image.jpg", RequestBody.create(MediaType.parse("image/jpeg"), byteArrayOutputStream.toByteArray()));
                    }

                    RequestBody requestBody = builder.build();
                    return requestBody;
                }

                @Override
                public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                    // The endpoint is fixed; only the payload differs between image kinds.
                    log("getApiRequestEndPoint : " + FbbApi.ApiEndpoints.ADD_EXPORTED_IMAGE_AS_TRENDING.toString());
                    return FbbApi.ApiEndpoints.ADD_EXPORTED_IMAGE_AS_TRENDING;
                }

            });

        } else {
            // The removal request carries no image, only the unique id, the device credentials and
            // setAsTrending false.
            FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
                @Override
                public void onApiRequestDone(JSONObject responseJsonObject) {
                    log("onApiRequestDone : " + responseJsonObject);
                    // Clears the local trending flag only after the server confirms removal.
                    exportedEditorImagesDataSource.setExportedEditorImageAsSharedAsTrending(exportedEditorImage, false);
                    listener.onToggleTrendingStatusOfExportedEditorImageSuccessful();
                }

                @Override
                public void onApiRequestError(String errorMessage) {
                    log("onApiRequestError : " + errorMessage);
                    listener.onToggleTrendingStatusOfExportedEditorImageFailed(errorMessage);
                }

                @Override
                public void onApiRequestAlways(String optionalResponseMessage) {
                    log("onApiRequestAlways : " + optionalResponseMessage);
                }

                @Override
                public JSONObject getApiRequestPayloadConfig() throws JSONException {
                    JSONObject postData = new JSONObject();
                    postData.put("setAsTrending", false);
                    postData.put("exportedEditorImageUniqueId", exportedEditorImage.getUniqueId());
                    postData.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                    postData.put("deviceSecret", UserRegistrationManager.getInstance(applicationContext).getDeviceSecret());
                    postData.put("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(applicationContext).getUserId()));
                    return postData;
                }

                @Override
                public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                    return FbbApi.ApiEndpoints.REMOVE_EXPORTED_IMAGE_FROM_TRENDING;
                }
            });
        }
    }

    /**
     * Exports a ready-made file, with isVideo choosing the "eimp4" or "eigif" id prefix. Seconds
     * mod 100000 are appended: 1,234,567,890,123 ms becomes 1,234,567,890 s, then 67890. On
     * success the ExportedEditorImage is returned; otherwise the error string is returned, and
     * callers tell the two apart with instanceof.
     */
    public Object exportEditorInstanceSync(File fileToCopy, Bitmap lastFrameToSaveAsImage, boolean isVideo, Size size) {
        // Returned unchanged when fileToCopy is null or missing, so no record is created in that
        // case.
        Object result = "Error exporting editor file : ";
        String uniqueId = FbbUtils.getNextUniqueId(isVideo ? "eimp4" : "eigif", 2);
        uniqueId = uniqueId + FbbUtils.getCurrentTimestamp() / 1000 % 100000;

        if (fileToCopy != null && fileToCopy.exists()) {
            // The record is inserted before its files are made, and it becomes the result even if
            // a later step fails.
            ExportedEditorImage exportedEditorImage = this.exportedEditorImagesDataSource.insertExportedEditorImage(uniqueId, size, false);
            result = exportedEditorImage;
            exportedEditorImage.createFilesAndFolders(fileToCopy);
            if (lastFrameToSaveAsImage != null) {
                log("saving thumbnail image using last frame for Gif");
                try {
                    // The last frame becomes the cached thumbnail. It is recycled only after
                    // saving succeeds, since an exception skips the recycle.
                    FbbFileSystem.saveExportedEditorImageThumbnailToCache(applicationContext, exportedEditorImage, lastFrameToSaveAsImage);
                    lastFrameToSaveAsImage.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Scanning the new path makes the file visible to the system media store.
            scanFilesInMediaScanner(new String[]{exportedEditorImage.getOriginalImageFile().getAbsolutePath()});
        }
        return result;
    }

    /**
     * A stored 0 means unset, so a level is picked from the screen height and saved, and later
     * calls return the stored value. The rules are: at least 1700 px gives 1, 1400–1699 gives 3,
     * 1200–1399 gives 4, 1000–1199 gives 5, and anything lower gives 6. For example, 1300 px gives
     * 4.
     */
    public long getLastUsedScalingInEditor() {
        int scaling = (int) FbbUtils.getLongFromSharedPreferences(this.applicationContext, LAST_USED_SCALING_IN_EDITOR, 0);
        if (scaling == 0) {
            int screenHeightInPx = FbbApplication.getDeviceScreenInfo().heightPixels;
            if (screenHeightInPx >= 1700) {
                scaling = 1;
            } else if (screenHeightInPx >= 1400 && screenHeightInPx < 1700) {
                scaling = 3;
            } else if (screenHeightInPx >= 1200 && screenHeightInPx < 1400) {
                scaling = 4;
            } else if (screenHeightInPx >= 1000 && screenHeightInPx < 1200) {
                scaling = 5;
            } else if (screenHeightInPx >= 800 && screenHeightInPx < 1000) {
                scaling = 6;
            } else if (screenHeightInPx >= 500 && screenHeightInPx < 800) {
                scaling = 6;
            } else {
                scaling = 6;
            }
            setLastUsedScalingInEditor(scaling);
            log("screenHeightInPx : " + screenHeightInPx + " => " + scaling);
        }
        return scaling;
    }

    public void setLastUsedScalingInEditor(long value) {
        // Stored as a long; the getter casts it back to int.
        FbbUtils.saveToSharedPreferences(this.applicationContext, LAST_USED_SCALING_IN_EDITOR, value);
    }

    /**
     * Levels of 1 or below map to 1.0; higher levels map to 1 + level/20. For example, 4 gives 1.2
     * and 6 gives 1.3.
     */
    public float getFloatValueOfScaling(int scalingValue) {
        float scalingValueFloat = 1;
        if (scalingValue > 1) {
            scalingValueFloat = 1 + scalingValue / 20.0f;
        }
        return scalingValueFloat;
    }

    public boolean useScalingIfRequired() {
        // Defaults to true when the preference has never been saved.
        return FbbUtils.getBooleanFromSharedPreferences(this.applicationContext, USE_SCALING_IN_EDITOR, true);
    }

    /**
     * Turning scaling off while it is on resets the stored level to 1, which maps to 1.0. The
     * check must run before the new value is saved, because useScalingIfRequired reads the stored
     * value.
     */
    public void setUseScalingIfRequired(boolean value) {
        if (value == false && useScalingIfRequired()) {
            setLastUsedScalingInEditor(1);
        }
        FbbUtils.saveToSharedPreferences(this.applicationContext, USE_SCALING_IN_EDITOR, value);
    }

    /**
     * PNG exports use the "eipng" prefix with 2; others use "ei" with 5. The same seconds suffix
     * is appended as in the file-based export. A null bitmap returns the error string and creates
     * no record.
     */
    public Object exportEditorInstanceSync(boolean saveAsPng, Bitmap bitmap) {
        String uniqueId = saveAsPng ? FbbUtils.getNextUniqueId("eipng", 2) : FbbUtils.getNextUniqueId("ei", 5);
        uniqueId = uniqueId + FbbUtils.getCurrentTimestamp() / 1000 % 100000;

        Object result = "Error exporting editor as image";
        if (bitmap != null) {
            // The record's size is taken from the bitmap itself.
            ExportedEditorImage exportedEditorImage = this.exportedEditorImagesDataSource.insertExportedEditorImage(uniqueId, Size.from(bitmap), false);
            result = exportedEditorImage;
            exportedEditorImage.createFilesAndFolders(bitmap, this.applicationContext, uniqueId);
            scanFilesInMediaScanner(new String[]{exportedEditorImage.getOriginalImageFile().getAbsolutePath()});
        }

        return result;
    }

    /**
     * Asks the editor for a scaled bitmap and saves it on a background task. If scaling fails, it
     * falls back to editor.exportAsBitmap() without scaling. A transparent background chooses PNG.
     * onPostExecute turns the result into a listener call: a record means success, and anything
     * else is reported as a failure with its text.
     */
    public void exportEditorInstanceAsync(final Editor editor, boolean hdImage, final ExportEditorInstanceListener listener) {
        editor.exportAsBitmapWithScale(hdImage, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(final Bitmap bitmap) {
                AsyncTaskV2<File, Integer, Object> task = new AsyncTaskV2<File, Integer, Object>() {
                    @Override
                    protected Object doInBackground(File... params) {
                        return exportEditorInstanceSync(editor.isTransparentBackground(), bitmap);
                    }

                    @Override
                    protected Executor getPreferredExecutor() {
                        // The serial executor makes exports queued through these tasks run one
                        // after another.
                        return SERIAL_EXECUTOR;
                    }

                    @Override
                    public void cancelAsyncTask(boolean mayInterruptIfRunning) {

                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        if (result == null) {
                            listener.onEditorInstanceExportFailed("Error exporting image");
                        } else if (result instanceof ExportedEditorImage) {
                            listener.onEditorInstanceExportSuccessful((ExportedEditorImage) result);
                        } else {
                            // This branch receives the error string returned by
                            // exportEditorInstanceSync.
                            listener.onEditorInstanceExportFailed(result.toString());
                        }
                    }
                };
                task.executeOnPreferredExecutor();
            }

            @Override
            public void onFileIconLoadingError() {
                // The unscaled bitmap is made on the callback's thread, before the background task
                // starts.
                final Bitmap normalBitmap = editor.exportAsBitmap();
                AsyncTaskV2<File, Integer, Object> task = new AsyncTaskV2<File, Integer, Object>() {
                    @Override
                    protected Object doInBackground(File... params) {
                        return exportEditorInstanceSync(editor.isTransparentBackground(), normalBitmap);
                    }

                    @Override
                    protected Executor getPreferredExecutor() {
                        return SERIAL_EXECUTOR;
                    }

                    @Override
                    public void cancelAsyncTask(boolean mayInterruptIfRunning) {

                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        if (result == null) {
                            listener.onEditorInstanceExportFailed("Error exporting image, bitmap is null");
                        } else if (result instanceof ExportedEditorImage) {
                            listener.onEditorInstanceExportSuccessful((ExportedEditorImage) result);
                        } else {
                            listener.onEditorInstanceExportFailed(result.toString());
                        }
                    }
                };
                task.executeOnPreferredExecutor();
            }
        });
    }

    /**
     * Runs deleteSingleExportedEditorImageFromVaultSync on the serial executor and reports the
     * boolean to the listener on completion.
     */
    public void deleteSingleExportedEditorImageFromVaultAsync(final ExportedEditorImage exportedEditorImage, final DeleteSingleExportedEditorImageFromVaultListener listener) {
        AsyncTaskV2<File, Integer, Boolean> task = new AsyncTaskV2<File, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(File... params) {
                return deleteSingleExportedEditorImageFromVaultSync(exportedEditorImage);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return SERIAL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            }

            @Override
            protected void onPostExecute(Boolean status) {
                if (status) {
                    listener.onExportedEditorImageDeleteSuccessful();
                } else {
                    listener.onExportedEditorImageDeleteError();
                }
            }
        };
        task.executeOnPreferredExecutor();
    }

    /**
     * The database record is removed only if the original file is already gone or deletes
     * successfully. A file that cannot be deleted keeps its record, and the method returns false.
     */
    public boolean deleteSingleExportedEditorImageFromVaultSync(ExportedEditorImage exportedEditorImage) {
        boolean status = false;

        File lockedFile = exportedEditorImage.getOriginalImageFile();
        if (lockedFile.exists() == false || lockedFile.delete() == true) {
            exportedEditorImagesDataSource.deleteExportedEditorImage(exportedEditorImage);
            // The path is rescanned after deletion so the media store can drop its entry for the
            // missing file.
            scanFilesInMediaScanner(new String[]{exportedEditorImage.getOriginalImageFile().getAbsolutePath()});
            status = true;
        }

        return status;
    }

    public File getExportedEditorImageCategoriesJsonFile() {
        // The categories file sits in the exported images folder, alongside the images.
        return new File(FbbFileSystem.EXPORTED_IMAGES, "categories.json");
    }

    /**
     * Overwrites the whole categories file with the given list, in list order.
     */
    public void updateExportedEditorImageCategories(ArrayList<ExportedEditorImageCategory> categoriesToShowInExportedEditorImageCategoryRecyclerView) {
        JSONArray jsonArrayToSave = new JSONArray();
        for (ExportedEditorImageCategory category : categoriesToShowInExportedEditorImageCategoryRecyclerView) {
            jsonArrayToSave.put(category.toJsonObject());
        }
        FbbUtils.createAndSaveFile(getExportedEditorImageCategoriesJsonFile().getAbsolutePath(), jsonArrayToSave.toString());
    }

    /**
     * Reads the categories file. If it does not exist, nine default categories with ids 1000 to
     * 9000 are written first. A parse error keeps the categories parsed before it, or returns an
     * empty list if the text is not a JSON array.
     */
    public ArrayList<ExportedEditorImageCategory> getAllExportedEditorImageCategories() {
        ArrayList<ExportedEditorImageCategory> exportedEditorImageCategories = new ArrayList<>();

        String json;
        if (getExportedEditorImageCategoriesJsonFile().exists()) {
            json = FbbUtils.getJsonFromFile(getExportedEditorImageCategoriesJsonFile());
        } else {
            json = "[{\"id\":1000,\"displayName\":\"Mine\"}," +
                    "{\"id\":2000,\"displayName\":\"Cat 2\"}," +
                    "{\"id\":3000,\"displayName\":\"Cat 3\"}," +
                    "{\"id\":4000,\"displayName\":\"Cat 4\"}," +
                    "{\"id\":5000,\"displayName\":\"Cat 5\"}," +
                    "{\"id\":6000,\"displayName\":\"Cat 6\"}," +
                    "{\"id\":7000,\"displayName\":\"Cat 7\"}," +
                    "{\"id\":8000,\"displayName\":\"Cat 8\"}," +
                    "{\"id\":9000,\"displayName\":\"Cat 9\"}]";
            FbbUtils.createAndSaveFile(getExportedEditorImageCategoriesJsonFile().getAbsolutePath(), json);
        }
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                exportedEditorImageCategories.add(ExportedEditorImageCategory.from(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return exportedEditorImageCategories;
    }

    /**
     * Errors as well as exceptions are caught, so a media-scanner failure never reaches the
     * caller. Completion is only logged.
     */
    public void scanFilesInMediaScanner(String[] paths) {
        try {
            MediaScannerConnection.scanFile(this.applicationContext, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    log("Scan Completed : " + path + " -- " + uri);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when a trim time is stored and lies within the check period. A trim 5 hours ago
     * gives true, one 13 hours ago gives false, and 0 (never trimmed) gives false.
     */
    public boolean isDiskCacheTrimmingCheckedAlready() {
        long lastRemovedTimeStamp = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT, 0);
        return (lastRemovedTimeStamp != 0 && ((new Date()).getTime() - lastRemovedTimeStamp) <= Constants.EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_CHECK_DURATION);
    }

    /**
     * Deletes files in the cache folder that are older than one check period, but only when the
     * folder holds more than 10 entries. The current time is saved even when nothing was deleted,
     * so with 8 entries nothing is removed and the next check waits a full period.
     */
    public void removePreviousDaysImagesFromDiskCacheIfRequired() {
        try {
            if (isDiskCacheTrimmingCheckedAlready()) {
                log("isDiskCacheTrimmingCheckedAlready: Checked already true");
                return;
            }

            // Files last modified before this moment are the ones deleted.
            long thresholdTime = (new Date()).getTime() - Constants.EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_CHECK_DURATION;
            File folder = FbbFileSystem.getCacheDirectoryForFiles(applicationContext);
            File[] items = folder.listFiles();
            if (items != null && items.length > 10) {
                for (File item : items) {
                    if (item.lastModified() < thresholdTime) {
                        log("This file should be deleted : " + item.getName() + " : " + item.lastModified());
                        item.delete();
                    }
                }
            }
            // Saved only after the scan; an exception earlier skips the save, so the next call
            // tries again.
            FbbUtils.saveToSharedPreferences(applicationContext, Constants.EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT, (new Date()).getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for exportEditorInstanceAsync, called from onPostExecute.
     */
    public interface ExportEditorInstanceListener {
        void onEditorInstanceExportSuccessful(ExportedEditorImage exportedEditorImage);

        void onEditorInstanceExportFailed(String errorMessage);
    }

    /**
     * Callback for toggleTrendingStatusOfExportedEditorImageAsync, called from the API request
     * callbacks.
     */
    public interface ToggleTrendingStatusOfExportedEditorImageListener {
        void onToggleTrendingStatusOfExportedEditorImageSuccessful();

        void onToggleTrendingStatusOfExportedEditorImageFailed(String errorMessage);
    }

    /**
     * Callback for deleteSingleExportedEditorImageFromVaultAsync with the outcome of the
     * synchronous delete.
     */
    public interface DeleteSingleExportedEditorImageFromVaultListener {
        void onExportedEditorImageDeleteSuccessful();

        void onExportedEditorImageDeleteError();
    }

    /**
     * Log lines are tagged with this class's simple name.
     */
    public void log(String message) {
        FbbUtils.log(this.getClass().getSimpleName(), message);
    }

    public void logError(String message) {
        FbbUtils.logError(this.getClass().getSimpleName(), message);
    }

    public void logWarning(String message) {
        FbbUtils.logWarning(this.getClass().getSimpleName(), message);
    }
}
