/*
 * Models one trending post parsed from server JSON and manages its image in device storage.
 * TrendingWork.from reads the JSON object, filling in defaults for optional keys, and passes the
 * nested image objects to the constructor, whose parse helpers turn relative URLs into absolute
 * ones. The original image is cached as one file, named from uniqueId, in the trending works
 * directory. The sync loaders read that file when it exists and otherwise fetch from the network.
 * Each async wrapper runs its sync counterpart on a background executor and reports to a
 * FileIconLoader listener, and getSharingMessage builds share text from the caption.
 */
package com.meldelia.bharatiya_janata_party_election_tool.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.meldelia.bharatiya_janata_party_election_tool.controllers.HashtagManager;
import com.meldelia.bharatiya_janata_party_election_tool.presenters.SimpleShareMenuFactory;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontLanguage;
import com.meldelia.boilerplate.base.FbbApplication;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.network.NetworkImageLoader;
import com.meldelia.boilerplate.utils.AsyncTaskV2;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.Orientation;
import com.meldelia.boilerplate.utils.Size;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class TrendingWork {

    protected long id;
    protected String uniqueId;
    private String caption;
    private CustomFontLanguage captionLanguage;
    /**
     * isGif is filled from the JSON key showInGifFeedOnly in from. It decides whether the original
     * image is downloaded as a raw file or decoded as a bitmap.
     */
    protected boolean isGif, isAddedToFavorites, hasTransparency;
    protected boolean isVerified, isPinnedPost;
    protected int numberOfFavorites;
    protected Orientation imageOrientation;
    protected Size imageSize;
    protected String originalImageUrl, thumbnailImageUrl;
    protected JSONObject originalImageJsonObject, thumbnailImageJsonObject;
    protected ArrayList<Hashtag> hashtags;
    protected ErpUpdate linkedErpUpdate; //May be null


    public JSONObject getOriginalImageJsonObject() {
        return originalImageJsonObject;
    }

    public JSONObject getThumbnailImageJsonObject() {
        return thumbnailImageJsonObject;
    }

    public long getId() {
        return id;
    }

    public boolean isAddedToFavorites() {
        return isAddedToFavorites;
    }

    public void setIsAddedToFavorites(boolean newValue) {
        isAddedToFavorites = newValue;
    }

    public int getNumberOfFavorites() {
        return numberOfFavorites;
    }

    public void setNumberOfFavorites(int numberOfFavorites) {
        this.numberOfFavorites = numberOfFavorites;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setIsVerified(boolean newValue) {
        isVerified = newValue;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getCaption() {
        return caption;
    }

    public CustomFontLanguage getCaptionLanguage() {
        return captionLanguage;
    }

    public boolean hasTransparency() {
        return hasTransparency;
    }

    public boolean isGif() {
        return isGif;
    }

    public boolean isPinnedPost() {
        return isPinnedPost;
    }

    public ErpUpdate getLinkedErpUpdate() {
        return linkedErpUpdate;
    }

    public String getOriginalImageUrl() {
        return originalImageUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailImageUrl;
    }

    public Size getImageSize() {
        return imageSize;
    }

    public Orientation getImageOrientation() {
        return imageOrientation;
    }

    /**
     * Replaces a null list with an empty one, so this never returns null, even after
     * setHashtags(null). The new list is kept in the field, so items added to it stay.
     */
    public ArrayList<Hashtag> getHashtags() {
        if (hashtags == null) {
            hashtags = new ArrayList<>();
        }
        return hashtags;
    }

    public void setHashtags(ArrayList<Hashtag> hashtags) {
        this.hashtags = hashtags;
    }


    private String readMoreButtonText;
    private String readMoreUrlToOpen;

    /**
     * True only when the text is neither null nor empty.
     */
    public boolean hasReadMoreButtonText() {
        return !TextUtils.isEmpty(readMoreButtonText);
    }

    public String getReadMoreButtonText() {
        return readMoreButtonText;
    }

    public String getReadMoreUrlToOpen() {
        return readMoreUrlToOpen;
    }


    /**
     * Stores the values and parses the two image objects. A JSONException from either parse is
     * printed and swallowed, so the object is still built. Both parses share one try, so a failure
     * in the original image also skips the thumbnail parse, and every image field not yet set
     * stays null. The hashtags argument is a comma-separated string that
     * HashtagManager.fromCsvString turns into a list.
     */
    public TrendingWork(long id,
                        String uniqueId,
                        String caption,
                        CustomFontLanguage captionLanguage,
                        int numberOfFavorites,
                        boolean isAddedToFavorites,
                        boolean isVerified,
                        boolean hasTransparency,
                        boolean isGif,
                        boolean isPinnedPost,
                        ErpUpdate linkedErpUpdate,
                        JSONObject originalImageObj,
                        JSONObject thumbnailImageObj,
                        String hashtags,
                        String readMoreButtonText,
                        String readMoreUrlToOpen) {
        this.id = id;
        this.uniqueId = uniqueId;
        this.caption = caption;
        this.captionLanguage = captionLanguage;
        this.numberOfFavorites = numberOfFavorites;
        try {
            parseOriginalImageJson(originalImageObj);
            parseThumbnailImageJson(thumbnailImageObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.hashtags = HashtagManager.fromCsvString(hashtags);
        this.isAddedToFavorites = isAddedToFavorites;
        this.hasTransparency = hasTransparency;
        this.isGif = isGif;
        this.isPinnedPost = isPinnedPost;
        this.linkedErpUpdate = linkedErpUpdate;
        this.isVerified = isVerified;
        this.readMoreButtonText = readMoreButtonText;
        this.readMoreUrlToOpen = readMoreUrlToOpen;
    }

    /**
     * Keeps the raw object and requires "url" and "orientation", so a missing key throws
     * JSONException to the constructor. Size.from reads the dimensions from the same object.
     */
    protected void parseOriginalImageJson(JSONObject originalImageObj) throws JSONException {
        originalImageJsonObject = originalImageObj;

        String baseUrl = originalImageObj.getString("url");

        // A URL starting with a slash is relative and gets FbbApi.ERP_TRIMMED_ROOT in front. For
        // example, "/img/a.jpg" becomes ERP_TRIMMED_ROOT followed by "/img/a.jpg".
        if (baseUrl.startsWith("/")) {
            originalImageUrl = FbbApi.ERP_TRIMMED_ROOT + baseUrl;
        } else {
            //External image URLs coming from the server are used as is
            originalImageUrl = baseUrl;
        }

        imageOrientation = Orientation.from(originalImageObj.getString("orientation"));

        imageSize = Size.from(originalImageObj);
    }

    /**
     * Uses the same URL rule as parseOriginalImageJson, but reads only "url". No orientation or
     * size comes from the thumbnail.
     */
    protected void parseThumbnailImageJson(JSONObject thumbnailImageObj) throws JSONException {
        thumbnailImageJsonObject = thumbnailImageObj;

        String baseUrl = thumbnailImageObj.getString("url");

        if (baseUrl.startsWith("/")) {
            thumbnailImageUrl = FbbApi.ERP_TRIMMED_ROOT + baseUrl;
        } else {
            //External image URLs coming from the server are used as is
            thumbnailImageUrl = baseUrl;
        }
    }

    /**
     * Builds a post from one JSON item; isAddedToFavorites comes from the caller, not from the
     * JSON. The keys id, uniqueId, caption, captionLanguage, numberOfFavorites, originalImage,
     * thumbnailImage and hashtags are required, and a missing one throws JSONException out of this
     * method. isVerified, hasTransparency, showInGifFeedOnly and isPinnedPost default to false
     * when absent.
     */
    public static TrendingWork from(JSONObject jsonObject,
                                    boolean isAddedToFavorites) throws JSONException {

        boolean isVerified = false;
        if (jsonObject.has("isVerified") && jsonObject.getBoolean("isVerified")) {
            //If verified property does not exists in the response, it is considered as false
            isVerified = true;
        }

        boolean hasTransparency = false;
        if (jsonObject.has("hasTransparency") && jsonObject.getBoolean("hasTransparency")) {
            //If 'hasTransparency' property does not exists in the response, it is considered as false
            hasTransparency = true;
        }

        // linkedErpUpdate stays null unless the key exists and holds a non-null value.
        ErpUpdate linkedErpUpdate = null;
        if (jsonObject.has("linkedErpUpdate")
                && !jsonObject.isNull("linkedErpUpdate")) {
            linkedErpUpdate = ErpUpdate.from(jsonObject.optJSONObject("linkedErpUpdate"));
        }

        // isNull is true both for a missing key and for a JSON null, so either case gives a null
        // Java string.
        String readMoreButtonText = jsonObject.isNull("readMoreButtonText") ? null : jsonObject.optString("readMoreButtonText", null);
        String readMoreUrlToOpen = jsonObject.isNull("readMoreUrlToOpen") ? null : jsonObject.optString("readMoreUrlToOpen", null);

        TrendingWork trendingWork = new TrendingWork(jsonObject.getLong("id"),
                jsonObject.getString("uniqueId"),
                jsonObject.getString("caption"),
                CustomFontLanguage.from(jsonObject.getString("captionLanguage")),
                jsonObject.getInt("numberOfFavorites"),
                isAddedToFavorites,
                isVerified,
                hasTransparency,
                jsonObject.optBoolean("showInGifFeedOnly", false),
                jsonObject.optBoolean("isPinnedPost", false),
                linkedErpUpdate,
                jsonObject.getJSONObject("originalImage"),
                jsonObject.getJSONObject("thumbnailImage"),
                jsonObject.getString("hashtags"),
                readMoreButtonText,
                readMoreUrlToOpen);
        return trendingWork;
    }

    /**
     * Two posts are equal when their ids match, and a String argument is compared with uniqueId.
     * An argument of any other type, null included, is logged and throws a RuntimeException.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof TrendingWork) {
            return ((TrendingWork) o).getId() == getId();
        } else if (o instanceof String) {
            return getUniqueId().equals(o);
        } else {
            log("TrendingWork equals, this should not happen");
            throw new RuntimeException("TrendingWork equals, this should not happen : " + this + ",, " + o);
        }
    }

    @Override
    public String toString() {
        return id + " --- " + uniqueId + " --  -- "
                + hashtags + " ,, " + imageSize + " ,, " + imageOrientation + ", " + isGif + ", " + hasTransparency + " -- " + isPinnedPost + " :: " + linkedErpUpdate;
    }

    /**
     * Creates the trending works directory. When a bitmap is given, it writes the bitmap at full
     * quality to getOriginalImageFile: PNG when the post has transparency, JPEG otherwise. A null
     * bitmap only creates the directory, which the GIF branch of getOriginalImageSync needs before
     * downloading the raw file. A FileNotFoundException is printed and swallowed, and the finally
     * block closes the stream whenever it was opened.
     */
    public void createFilesAndFolders(Bitmap originalImageBitmap) {
        FileOutputStream out = null;
        try {
            getWorkingFolder().mkdirs();

            File originalFile = this.getOriginalImageFile();

            //Save the bitmap to the trending item's original image file
            if (originalImageBitmap != null) {
                out = new FileOutputStream(originalFile.getAbsolutePath());

                if (hasTransparency()) {
                    originalImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    originalImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * getOriginalImageFile builds its path from the same directory, so the folder and the file
     * always agree.
     */
    public File getWorkingFolder() {
        return FbbFileSystem.getTrendingWorksDirectory();
    }

    public File getOriginalImageFile() {
        File folder = FbbFileSystem.getTrendingWorksDirectory();
        return new File(folder.getAbsolutePath(), getFileName());
    }

    /**
     * There is one file per post, keyed by uniqueId; for example, uniqueId "abc" gives "abc.jpg".
     */
    public String getFileName() {
        return uniqueId + ".jpg";
    }

    /**
     * Blocks the calling thread. When the original image is already cached, it decodes a MEDIUM
     * icon from that file instead of fetching the thumbnail. Otherwise it downloads the thumbnail
     * URL without saving it. An IOException is printed and null is returned.
     */
    public Bitmap getThumbnailSync(final Context context) {
        Bitmap bitmapIcon = null;

        if (!getOriginalImageFile().exists()) {
            try {
                bitmapIcon = NetworkImageLoader.getBitmapSync(getThumbnailUrl());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            bitmapIcon = FileIconLoader.getBitmapIcon(context, getOriginalImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.MEDIUM);
        }
        return bitmapIcon;
    }


    /**
     * Runs getThumbnailSync on the PARALLEL executor. Unless the task was cancelled, a non-null
     * bitmap is reported as complete and null as an error.
     */
    public void getThumbnailAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {
        final AsyncTaskV2<String, String, Bitmap> asyncTask = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                return getThumbnailSync(context);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return EXECUTORS.PARALLEL;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                // The mayInterruptIfRunning argument is ignored; the task is always cancelled with
                // interruption allowed.
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (!isCancelled()) {
                    if (result != null) {
                        listener.onFileIconLoadingComplete(result);
                    } else {
                        listener.onFileIconLoadingError();
                    }
                }
            }
        };
        asyncTask.executeOnPreferredExecutor();
    }


    /**
     * Blocks the calling thread, and its behaviour depends on isGif. For a GIF, the raw file is
     * downloaded to the cache when missing, and null is always returned because no bitmap is
     * decoded. For other images, a missing cache file is filled by downloading a bitmap and saving
     * it through createFilesAndFolders, and that downloaded bitmap is returned. An existing file
     * is decoded at HIGH size with the hasTransparency flag. A download IOException is printed and
     * gives null.
     */
    public Bitmap getOriginalImageSync(final Context context) {
        Bitmap bitmapIcon = null;
        if (isGif()) {
            if (!getOriginalImageFile().exists()) {
                // The null bitmap only creates the directory, so the download has a folder to
                // write into.
                createFilesAndFolders(null);
                FbbApi.downloadFileFromNetworkSync(getOriginalImageUrl(), getOriginalImageFile().getAbsolutePath());
            }
        } else {
            if (!getOriginalImageFile().exists()) {
                try {
                    bitmapIcon = NetworkImageLoader.getBitmapSync(getOriginalImageUrl());
                    if (bitmapIcon != null) {
                        //save the bitmap icon as original image
                        createFilesAndFolders(bitmapIcon);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                //We need maximum possible bitmap quality, so SIZE.HIGH is applied
                bitmapIcon = FileIconLoader.getBitmapIcon(context, getOriginalImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.HIGH, hasTransparency);
            }
        }

        return bitmapIcon;
    }

    /**
     * Runs getOriginalImageSync on the PARALLEL executor. The listener hears nothing if the task
     * was cancelled, and the mayInterruptIfRunning argument is ignored as in getThumbnailAsync.
     */
    public void getOriginalImageAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {
        final AsyncTaskV2<String, String, Bitmap> asyncTask = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                return getOriginalImageSync(context);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return EXECUTORS.PARALLEL;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (!isCancelled()) {
                    if (isGif()) {
                        //In case of gif, result could be null but the file will get downloaded
                        //so we must check for file here for gif
                        if (getOriginalImageFile().exists()) {
                            listener.onFileIconLoadingComplete(result);
                        } else {
                            listener.onFileIconLoadingError();
                        }
                    } else if (result != null) {
                        listener.onFileIconLoadingComplete(result);
                    } else {
                        listener.onFileIconLoadingError();
                    }

                }
            }
        };
        asyncTask.executeOnPreferredExecutor();
    }


    public String getSharingMessage() {
        String shareText = "";
        if (!TextUtils.isEmpty(getCaption())) {
            shareText += getCaption() + "\n";
        }

        shareText += SimpleShareMenuFactory.getShareMessageToAppend(FbbApplication.getSharedApplicationContext());

        shareText = shareText.replace("@uniqueId@", uniqueId);

        return shareText;
    }

    /**
     * Logs through FbbUtils under the tag "TrendingWork".
     */
    public static void log(String message) {
        FbbUtils.log("TrendingWork", message);
    }

}
