/*
 * Models one image exported from the editor, built either from a database cursor row by from() or
 * directly by the constructor, and ties it to files in the exported-images directory. The uniqueId
 * prefix decides both the file extension and the encoding. createFilesAndFolders writes the image
 * there, either by moving a ready file or by compressing a bitmap and adding EXIF tags.
 * getOriginalImageFile, the thumbnail methods and the sharing text read it back. A per-id
 * subfolder holds a small file with the category id, which the constructor reads once and
 * updateCategoryIdToFile rewrites.
 */
package com.meldelia.bharatiya_janata_party_election_tool.models;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.HashtagManager;
import com.meldelia.bharatiya_janata_party_election_tool.presenters.SimpleShareMenuFactory;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontLanguage;
import com.meldelia.boilerplate.base.FbbApplication;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.AsyncTaskV2;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.Orientation;
import com.meldelia.boilerplate.utils.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

public class ExportedEditorImage {
    protected long id;
    private String uniqueId;
    private String caption;
    private CustomFontLanguage captionLanguage;
    private int numberOfFavorites;
    private boolean isSharedAsTrending;
    private ArrayList<Hashtag> hashtags;
    private Size imageSize;
    private Orientation imageOrientation;

    protected int categoryId;//Duplicate stored in FS to support offline mode info....

    public Size getImageSize() {
        return imageSize;
    }

    public long getId() {
        return id;
    }

    public String getUniqueId() {
        return uniqueId;
    }


    public Orientation getImageOrientation() {
        return imageOrientation;
    }

    public String getCaption() {
        return caption;
    }

    public CustomFontLanguage getCaptionLanguage() {
        return captionLanguage;
    }

    public void setCaption(String caption) {
        this.caption = caption;

    }

    public void setCaptionLanguage(CustomFontLanguage captionLanguage) {
        this.captionLanguage = captionLanguage;
    }

    public int getNumberOfFavorites() {
        return numberOfFavorites;
    }

    public void setNumberOfFavorites(int numberOfFavorites) {
        this.numberOfFavorites = numberOfFavorites;
    }


    public boolean isSharedAsTrending() {
        return isSharedAsTrending;
    }

    public boolean setIsSharedAsTrending(boolean isSharedAsTrending){
        this.isSharedAsTrending = isSharedAsTrending;
        return isSharedAsTrending;
    }



    /**
     * A null list is replaced by an empty one and stored, so items a caller adds to the returned
     * list stay on this object.
     */
    public ArrayList<Hashtag> getHashtags() {
        if(hashtags == null){
            hashtags = new ArrayList<>();
        }
        return hashtags;
    }

    public void setHashtags(ArrayList<Hashtag> hashtagsList) {
        this.hashtags = hashtagsList;
    }


    public int getCategoryId() {
        return categoryId;
    }

    /**
     * Fields are assigned before initCategoryId runs at the end, because that method finds the
     * category file through id. HashtagManager turns the CSV hashtag string into a list. imageSize
     * is dereferenced here, so it must not be null.
     */
    public ExportedEditorImage(long id, String uniqueId, String caption, CustomFontLanguage captionLanguage, Size imageSize,
                               int numberOfFavorites, boolean isSharedAsTrending, String hashtags) {
        this.id = id;
        this.uniqueId = uniqueId;
        this.caption = caption;
        this.captionLanguage = captionLanguage;
        this.numberOfFavorites = numberOfFavorites;
        this.isSharedAsTrending = isSharedAsTrending;
        this.hashtags = HashtagManager.fromCsvString(hashtags);
        this.imageSize = imageSize;
        // Only a strictly wider image is landscape: 1920x1080 gives LANDSCAPE, while a square
        // 1080x1080 falls through to PORTRAIT.
        if(imageSize.width > imageSize.height){
            this.imageOrientation = Orientation.LANDSCAPE;
        }else{
            this.imageOrientation = Orientation.PORTRAIT;
        }
        categoryId = initCategoryId();
    }

    /**
     * Folder named by the decimal id inside the exported-images directory, so id 42 gives a
     * subfolder "42". The image file itself sits beside it in the working folder, not inside it.
     */
    public File getTemplateFolder() {
        return new File(getWorkingFolder(), "" + id);
    }

    public File getCategoryIdFile() {
        return new File(getTemplateFolder(), "categoryId.dat");
    }
    /**
     * Returns 1000 when the category file does not exist, or when reading it or Integer.parseInt
     * fails; the exception is only printed. A file holding "7" yields 7.
     */
    private int initCategoryId() {
        int itemId = 1000;
        try {
            if(getCategoryIdFile().exists()) {
                String jsonStr = FbbUtils.getJsonFromFile(getCategoryIdFile());
                itemId = Integer.parseInt(jsonStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return itemId;
    }

    /**
     * mkdirs runs first so the per-id folder exists before the write. The field is set after the
     * write so the in-memory value matches what later constructions will read from the file.
     */
    public void updateCategoryIdToFile(int category) {
        log("updateCategoryIdToFile : "+getCategoryIdFile().getAbsolutePath() + " : " + category);
        getTemplateFolder().mkdirs();
        FbbUtils.createAndSaveFile(getCategoryIdFile().getAbsolutePath(), "" + category);
        categoryId = category;
    }

    /**
     * Expects the cursor already positioned on a row whose columns are, in order: id, uniqueId,
     * caption, caption language, size string, favorites count, trending flag and hashtag CSV. An
     * empty or null language column falls back to ENGLISH, and the trending flag is true only for
     * the value 1.
     */
    public static ExportedEditorImage from(Cursor data) throws JSONException {
        CustomFontLanguage captionLanguage;
        if (TextUtils.isEmpty(data.getString(3))) {
            captionLanguage = CustomFontLanguage.ENGLISH;
        } else {
            captionLanguage = CustomFontLanguage.from(data.getString(3));
        }

        return new ExportedEditorImage(
                data.getLong(0), //ID
                data.getString(1), //uniqueId
                data.getString(2), //caption
                captionLanguage,    //captionLanguage
                Size.from(data.getString(4)), //image size
                data.getInt(5), //numberOfLikes
                data.getInt(6) == 1, //isSharedAsTrending
                data.getString(7) //hashtags
        );
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        // Two images are equal when their ids match, whatever their other fields; a String
        // argument is compared with uniqueId instead.
        if (obj instanceof ExportedEditorImage) {
            ExportedEditorImage other = (ExportedEditorImage) obj;
            isEqual = other.getId() == this.getId();
        } else if (obj instanceof String) {
            log("ExportedEditorImage equals, String must be unique Id");
            isEqual = this.uniqueId.equals("" + obj);
        } else {
            log("ExportedEditorImage equals, this should not happen");
            throw new RuntimeException("ExportedEditorImage equals, this should not happen : " + this + ",, " + obj);
        }
        return isEqual;
    }

    @Override
    public String toString() {
        return id + " --- " + uniqueId + " -- " + caption + " ,, " + captionLanguage + isSharedAsTrending + " -- " + hashtags + " ,, " + imageSize + " ,, " + imageOrientation;
    }

    /**
     * These three type checks test uniqueId prefixes, so an image's format is fixed once its
     * uniqueId is chosen.
     */
    public boolean hasTransparency() {
        return uniqueId.startsWith("eipng");
    }
    public boolean hasAnimation() {
        return uniqueId.startsWith("eigif");
    }
    public boolean hasVideoMp4() {
        return uniqueId.startsWith("eimp4");
    }

    /**
     * Rename is tried first, and FbbUtils.moveFile is used when rename returns false or throws, as
     * File.renameTo can do across file systems. The target name comes from getFileName, so the
     * uniqueId prefix, not the source file, decides the extension.
     */
    public void createFilesAndFolders(File gifFile) {
        getWorkingFolder().mkdirs();
        File gifFileToSave = getOriginalImageFile();
        try {
            boolean status = gifFile.renameTo(gifFileToSave);
            log("rename gifFile status : " + status);
            if(!status){
                FbbUtils.moveFile(gifFile, gifFileToSave);
            }
        }catch (Exception e){
            FbbUtils.moveFile(gifFile, gifFileToSave);
        }
    }

    /**
     * The stream is closed once compression ends. PNG is kept only for transparent images;
     * everything else is written as JPEG at quality 100.
     */
    public void createFilesAndFolders(Bitmap bitmap, Context context, String uniqueId) {
        // The uniqueId parameter only feeds the EXIF unique-id tag; the file name still comes from
        // the field through getOriginalImageFile.
        try {
            //create folder
            getWorkingFolder().mkdirs();

            //create file
            File f = getOriginalImageFile();
            FileOutputStream fos = new FileOutputStream(f.getAbsolutePath());
            if (hasTransparency()) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            fos.close();
            // EXIF tags are written after the stream is closed because ExifInterface reopens the
            // saved file by path. A failure here is only logged, so the image stays written
            // without the tags.
            try {
                Date dateNow = new Date();
                // Colons in the date part follow the EXIF date-time layout.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                ExifInterface exifInterface = new ExifInterface(f.getAbsolutePath());
                exifInterface.setAttribute(ExifInterface.TAG_MAKE, context.getString(R.string.app_name_latest_standard) + " ( 7.915)");
                exifInterface.setAttribute(ExifInterface.TAG_MODEL, context.getString(R.string.app_download_url_standard));
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME, sdf.format(dateNow));
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, sdf.format(dateNow));
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, sdf.format(dateNow));

                exifInterface.setAttribute(ExifInterface.TAG_IMAGE_UNIQUE_ID, "mtm_" + uniqueId);
                // Dimensions come from the bitmap that was compressed, not from imageSize.
                exifInterface.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, "" + bitmap.getHeight());
                exifInterface.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, "" + bitmap.getWidth());
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_NORMAL);
                exifInterface.saveAttributes();
            } catch (Exception ex) {
                log("Error saving exif attributes " + ex);
                ex.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public File getWorkingFolder() {
        return FbbFileSystem.getExportedImagesDirectory();
    }

    public File getOriginalImageFile() {
        File filesDir = FbbFileSystem.getExportedImagesDirectory();
        return new File(filesDir.getAbsolutePath(), getFileName());
    }

    /**
     * Prefixes are checked in the order png, gif, mp4, with jpg as the fallback: uniqueId eigif12
     * gives eigif12.gif, and abc gives abc.jpg.
     */
    public String getFileName() {
        if (hasTransparency()) {
            return uniqueId + ".png";
        } else if (hasAnimation()) {
            return  uniqueId + ".gif";
        } else if (hasVideoMp4()) {
            return  uniqueId + ".mp4";
        } else {
            return  uniqueId + ".jpg";
        }
    }


    /**
     * Blocks while decoding. Only the GOOD size uses the thumbnail cache: a miss loads the image
     * without size limits and stores it, while a null result is logged and returned. ICON_SIZE is
     * compared by reference, so a different Size object holding the same values as GOOD takes the
     * uncached path with that size.
     */
    public Bitmap getThumbnailSync(Context context, final Size ICON_SIZE) {
        Bitmap bmp;
        if (ICON_SIZE == FileIconLoader.THUMBNAIL_SIZE.GOOD) {
            bmp = FbbFileSystem.getThumbnailOfExportedEditorImageFromCache(context, this);

            if (bmp == null) {
                //get without size constraints
                bmp = FileIconLoader.getBitmapIcon(context, this);

                //save to cache
                if (bmp != null) {
                    FbbFileSystem.saveExportedEditorImageThumbnailToCache(context, this, bmp);
                } else {
                    log("Bitmap is null for " + this + " - " + getOriginalImageFile().getAbsolutePath() +" -- " );
                }
            }
        } else {
            bmp = FileIconLoader.getBitmapIcon(context, this, ICON_SIZE);
        }
        return bmp;
    }

    /**
     * Runs getThumbnailSync on the thread pool. A bitmap then goes to onFileIconLoadingComplete
     * and a null to onFileIconLoadingError; a cancelled task reports nothing.
     */
    public void getThumbnailAsync(final Context context, final Size ICON_SIZE, final FileIconLoader.OnFileIconLoaderListener listener) {
        AsyncTaskV2<String, String, Bitmap> asyncTaskV2 = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                return getThumbnailSync(context, ICON_SIZE);
            }

            @Override
            protected java.util.concurrent.Executor getPreferredExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap resBmp) {
                if (!isCancelled()) {
                    if (resBmp != null) {
                        listener.onFileIconLoadingComplete(resBmp);
                    } else {
                        listener.onFileIconLoadingError();
                    }
                }
            }
        };
        asyncTaskV2.executeOnPreferredExecutor();
    }

    /**
     * A non-empty caption is followed by a newline before the app-wide share text, so caption
     * Hello gives "Hello\n" plus that text. With no caption, only the share text is returned.
     */
    public String getSharingMessage() {
        String message = "";
        if (!TextUtils.isEmpty(getCaption())) {
            message += getCaption() + "\n";
        }
        message += SimpleShareMenuFactory.getShareMessageToAppend(FbbApplication.getSharedApplicationContext());
        return message;
    }

    public static void log(String message) {
        FbbUtils.log("ExportedEditorImage", message);
    }
}
