/*
 * Represents one background pattern: its id, its category and the server URL of its original
 * image. The image is cached in the background-patterns directory under a name built from the
 * category and item ids. getOriginalImageSync downloads and writes the image when that file is
 * missing, and decodes the file otherwise. getOriginalImageAsync runs the same work on a
 * background executor and reports to a FileIconLoader listener. fromFileName rebuilds an item from
 * a cached file name, provided its category is in the PatternsManager cache.
 */
package com.meldelia.bharatiya_janata_party_election_tool.models;

import android.content.Context;
import android.graphics.Bitmap;

import com.meldelia.bharatiya_janata_party_election_tool.controllers.PatternsManager;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.network.NetworkImageLoader;
import com.meldelia.boilerplate.utils.AsyncTaskV2;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class PatternItem {
    long id;
    private String originalImageUrl;
    PatternCategory patternCategory;

    public PatternItem(JSONObject jsonObject, PatternCategory patternCategory) throws JSONException {
        id = jsonObject.getLong("id");
        this.patternCategory = patternCategory;
        // The URL uses the id and the optional "extension" key, which defaults to png. For id 42
        // with no extension the path ends "/uploads/patterns/patterns/42_originalImage.png".
        originalImageUrl = FbbApi.ERP_TRIMMED_ROOT + "/uploads/patterns/patterns/"+
                this.id + "_originalImage."+ jsonObject.optString("extension", "png");
    }


    // File names have the form "<categoryId>_<itemId>.<extension>"
    public static PatternItem fromFileName(Context context,String nameOfFile){
        PatternItem patternItem = null;
        try {
            // Names without "_" give null. For "7_42.png" the extension is dropped, category 7 is
            // looked up in the cache, and item 42 is built. An uncached category also gives null,
            // and any parse or index error is caught and returns null. The rebuilt item has no
            // extension, so its URL ends in png.
            if(nameOfFile.contains("_")){
                String path = FbbUtils.getFileNameWithoutExtension(nameOfFile);
                String [] array = path.split("_");
                PatternCategory patternCategory = PatternsManager.getInstance(context).getPatternCategoryFromCache(Long.parseLong(array[0]));
                if(patternCategory != null){
                    long itemId = Long.parseLong(array[1]);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id",itemId);
                    patternItem = new PatternItem(jsonObject,patternCategory);
                }
            }
        } catch (Exception e) {
            FbbUtils.log("Error @ fromFIleName pattern Item : "+ e);
            e.printStackTrace();
        }
        return patternItem;
    }

    public long getId() {
        return id;
    }

    public String getOriginalImageUrl(){
        return originalImageUrl;
    }

    public boolean isDownloaded(){
        return getOriginalImageFile().exists();
    }

    public File getOriginalImageFile(){
        // The name starts as "<categoryId>_<itemId>.jpg" before the extension change, so two items
        // share a file only when both ids match. The category must be set, or this throws
        // NullPointerException.
        return new File(getWorkingFolder(), FileIconLoader.changeFileExtensionToEditorAsset(patternCategory.getId()+"_"+ getId()+".jpg"));
    }
    public File getWorkingFolder() {
        return FbbFileSystem.getBackgroundPatternsDirectory();
    }

    @Override
    public boolean equals(Object obj) {
        // Items compare by id. Any other object has its toString() compared with the id in
        // decimal, so an item with id 42 equals the string "42"; null throws NullPointerException.
        if(obj instanceof PatternItem){
            PatternItem test = (PatternItem) obj;
            return (id == test.getId());
        } else {
            return toString().equals(obj.toString());
        }
    }

    @Override
    public String toString() {
        return id+"";
    }

    /**
     * The bitmap is always written as PNG at quality 100, whatever the file name says. Passing
     * null throws NullPointerException.
     */
    public void createFilesAndFolders(Bitmap originalBitmap){
        try {
            // Creates the working folder on first write. An IOException is logged and swallowed,
            // and the caller later finds the file missing.
            if(!getWorkingFolder().exists()) {
                getWorkingFolder().mkdirs();
            }
            File originalFile = getOriginalImageFile();
            FileOutputStream fos = new FileOutputStream(originalFile.getAbsolutePath());
            originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Bitmap getOriginalImageSync(Context context) {
        Bitmap bitmap;
        if(!getOriginalImageFile().exists()){
            try {
                // The first load returns the full downloaded bitmap and writes it to disk when not
                // null. Later loads decode the file at PX_200 size, so the two paths can return
                // different sizes.
                bitmap = NetworkImageLoader.getBitmapSync(getOriginalImageUrl());
                if(bitmap != null){
                    createFilesAndFolders(bitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
                bitmap = null;
            }
        } else {
            log("Getting getOriginalImageSync for "+ getOriginalImageFile().getAbsolutePath());
            bitmap = FileIconLoader.getBitmapIcon(context, getOriginalImageFile(),
                    true, FileIconLoader.THUMBNAIL_SIZE.PX_200);
        }
        return bitmap;
    }

    public void getOriginalImageAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {
        AsyncTaskV2<String, String, Bitmap> asyncTaskV2 = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                Bitmap bitmap = PatternItem.this.getOriginalImageSync(context);
                return bitmap;
            }

            @Override
            protected Executor getPreferredExecutor() {
                // Uses EXECUTORS.PARALLEL, not the AsyncTask.THREAD_POOL_EXECUTOR that
                // FavoriteWork uses.
                return EXECUTORS.PARALLEL;
            }

            @Override
            public void cancelAsyncTask(boolean interrupt) {
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A cancelled task calls neither listener method; a null bitmap is reported as an
                // error.
                if (!isCancelled()) {
                    if (bitmap != null) {
                        listener.onFileIconLoadingComplete(bitmap);
                    } else {
                        listener.onFileIconLoadingError();
                    }
                }
            }
        };
        asyncTaskV2.executeOnPreferredExecutor();
    }

    public PatternCategory getPatternCategory(){
        return patternCategory;
    }

    public void log(String message){
        // Tags log lines with the runtime class's simple name, so a subclass logs under its own
        // name.
        FbbUtils.log(this.getClass().getSimpleName(), message);
    }
    public void logError(String message){
        FbbUtils.logError(this.getClass().getSimpleName(), message);
    }
    public void logWarning(String message){
        FbbUtils.logWarning(this.getClass().getSimpleName(), message);
    }

}
