/*
 * Describes one watermark logo read from JSON and caches its image in device storage.
 * WatermarkItem.from reads the flags and passes the logoImage object to the constructor, which
 * extracts the URL, byte size and dimensions. getOriginalImageSync downloads the logo to the
 * watermarks directory on first use and decodes it from that file. getOriginalImageAsync runs that
 * on a thread pool and reports to a FileIconLoader listener. Equality and hashing both use id.
 */
package com.meldelia.bharatiya_janata_party_election_tool.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.AsyncTaskV2;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.Size;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class WatermarkItem {

    long id;
    String name;
    boolean isShownInDefaultWatermarkList;
    Size imageSize;

    long logoImageFileSize;

    private String logoImageUrl;


    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isShownInDefaultWatermarkList() {
        return isShownInDefaultWatermarkList;
    }

    public WatermarkItem(long id,
                        String name,
                        boolean isShownInDefaultWatermarkList,
                        JSONObject logoImageObj) {
        this.id = id;
        this.name = name;
        this.isShownInDefaultWatermarkList = isShownInDefaultWatermarkList;

        // A JSONException from the logo object is printed and swallowed. Logo fields not yet set
        // stay at their defaults, null for the URL and size object and 0 for the byte size.
        try {
            parseLogoImageJson(logoImageObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public Size getImageSize() {
        return imageSize;
    }

    public long getLogoImageFileSize() {
        return logoImageFileSize;
    }

    public String getLogoImageUrl() {
        return logoImageUrl;
    }

    /**
     * Requires "url" and "size". Every URL gets FbbApi.ERP_TRIMMED_ROOT in front, with no
     * leading-slash check.
     */
    private void parseLogoImageJson(JSONObject originalImageObj) throws JSONException {
        logoImageUrl = FbbApi.ERP_TRIMMED_ROOT + originalImageObj.getString("url");
        logoImageFileSize = originalImageObj.getLong("size");
        imageSize = Size.from(originalImageObj);
    }

    /**
     * The name is built from id, starting from "mtm_7.png" for id 7, and is then passed through
     * FileIconLoader.changeFileExtensionToEditorAsset.
     */
    public File getOriginalImageFile() {
        return new File(getWorkingFolder(), FileIconLoader.changeFileExtensionToEditorAsset("mtm_" + id + ".png"));
    }

    public File getWorkingFolder() {
        return FbbFileSystem.getWatermarksDirectory();
    }


    /**
     * Downloads the logo only when the file is missing, creating the directory first. The download
     * call returns a JSON string, and only whether it has a "success" key is checked, not its
     * value. A missing key, or any exception including unparsable JSON, returns null. Once the
     * file exists, it is decoded at MEDIUM size.
     */
    public Bitmap getOriginalImageSync(final Context context) {
        Bitmap bitmapIcon = null;

        if (!getOriginalImageFile().exists()) {
            try {
                getWorkingFolder().mkdirs();
                String responseString = FbbApi.downloadFileFromNetworkSync(getLogoImageUrl(), getOriginalImageFile().getAbsolutePath());
                JSONObject downloadResponseObj = new JSONObject(responseString);
                if (!downloadResponseObj.has("success")) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        bitmapIcon = FileIconLoader.getBitmapIcon(context, getOriginalImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.MEDIUM);


        return bitmapIcon;
    }

    public void getOriginalImageAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {
        final AsyncTaskV2<String, String, Bitmap> asyncTask = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                return getOriginalImageSync(context);
            }

            @Override
            protected Executor getPreferredExecutor() {
                // AsyncTask.THREAD_POOL_EXECUTOR lets several logos load at the same time.
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                // The flag is ignored; cancellation always allows interruption.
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

    @Override
    public String toString() {
        return id + " ,, " + name;
    }

    @Override
    public boolean equals(Object obj) {
        // WatermarkItems are equal when their ids match. Any other argument falls back to Object
        // identity, so it is never equal to a non-WatermarkItem.
        if (obj instanceof WatermarkItem) {
            return getId() == ((WatermarkItem) obj).getId();
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its high and low halves, which matches equals
        // on id. For example, id 5 gives 5, and id 4294967297 (high half 1, low half 1) gives 0.
        return (int) (id ^ (id >>> 32));
    }
    public static void log(String message) {
        FbbUtils.log("WatermarkItem", message);
    }

    public static WatermarkItem from(JSONObject jsonObject) throws JSONException {

        // isShownInDefaultWatermarkList is false when the key is absent. id, name and logoImage
        // are required, and a missing one throws JSONException.
        boolean isShownInDefaultWatermarkList = false;
        if (jsonObject.has("isShownInDefaultWatermarkList") && jsonObject.getBoolean("isShownInDefaultWatermarkList")) {
            isShownInDefaultWatermarkList = true;
        }

        WatermarkItem watermark = new WatermarkItem(jsonObject.getLong("id"),
                jsonObject.getString("name"),
                isShownInDefaultWatermarkList,
                jsonObject.getJSONObject("logoImage"));
        return watermark;
    }
}
