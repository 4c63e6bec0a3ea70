/*
 * Describes one social page: its id, name, hashtag and page URL, plus a logo whose absolute URL is
 * built from a relative path in the logo JSON. The first time the logo is needed it is fetched
 * over the network and cached as a file in the page-info directory; later calls decode it from
 * that file. getLogoImageAsync wraps the same lookup in a background task, and toJsonObject and
 * from() convert to and from the JSON form.
 */
package com.meldelia.bharatiya_janata_party_election_tool.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.network.NetworkImageLoader;
import com.meldelia.boilerplate.utils.AsyncTaskV2;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPageInfo {
    long id;
    String displayName;
    String uniqueId;
    String hashtag;
    String url;



    JSONObject logoImageJson;
    private String logoImageUrl;

    public long getId() {
        return id;
    }


    public String getDisplayName() {
        return displayName;
    }


    public String getUniqueId() {
        return uniqueId;
    }


    public String getHashtag() {
        return hashtag;
    }

    public String getUrl() {
        return url;
    }


    /**
     * If the logo JSON has no url string, the JSONException is caught here and logoImageUrl and
     * logoImageJson stay null; the object is still built.
     */
    public FacebookPageInfo(long id, String displayName, String uniqueId, String url, String hashtag, JSONObject logoImageJson) {
        this.id = id;
        this.displayName = displayName;
        this.uniqueId = uniqueId;
        this.hashtag = hashtag;
        this.url = url;
        try {
            parseThumbnailImageJson(logoImageJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    public String getLogoImageUrl() {
        return logoImageUrl;
    }

    /**
     * The JSON url is relative and is appended directly to FbbApi.ERP_TRIMMED_ROOT, so url
     * /logos/a.png gives that root followed by /logos/a.png. logoImageJson is stored only after
     * the url was read successfully.
     */
    private void parseThumbnailImageJson(JSONObject logoImageJson) throws JSONException {
        this.logoImageUrl = FbbApi.ERP_TRIMMED_ROOT + logoImageJson.getString("url");
        this.logoImageJson = logoImageJson;
    }

    public boolean isDownloaded() {
        return getOriginalImageFile().exists();
    }


    /**
     * The name starts as uniqueId plus .jpg and is passed through
     * changeFileExtensionToEditorAsset, so isDownloaded and the cache lookup both depend on what
     * that helper returns.
     */
    public File getOriginalImageFile() {
        return new File(getWorkingFolder(), FileIconLoader.changeFileExtensionToEditorAsset(getUniqueId() + ".jpg"));
    }

    public File getWorkingFolder() {
        return FbbFileSystem.getFacebookPageInfosDirectory();
    }

    /**
     * The stream is closed after writing. A failure to write the file is only printed, so callers
     * cannot tell whether the cache was written.
     */
    public void createFilesAndFolders(Bitmap bitmap) {
        try {
            //create folder
            getWorkingFolder().mkdirs();

            //create file
            File f = getOriginalImageFile();
            FileOutputStream fos = new FileOutputStream(f.getAbsolutePath());
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing cache file means a blocking download. A non-null result is saved for next time and
     * returned as is, while an IOException yields null. An existing file is decoded at HIGH
     * thumbnail size rather than full size.
     */
    public Bitmap getLogoImageSync(Context context) {
        Bitmap returnBmp;
        if (!getOriginalImageFile().exists()) {
            try {
                returnBmp = NetworkImageLoader.getBitmapSync(getLogoImageUrl());
                if (returnBmp != null) {
                    createFilesAndFolders(returnBmp);
                }
            } catch (IOException e) {
                e.printStackTrace();
                returnBmp = null;
            }
        } else {
            returnBmp = FileIconLoader.getBitmapIcon(context, getOriginalImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.HIGH);
        }
        return returnBmp;
    }

    /**
     * A non-null bitmap goes to onFileIconLoadingComplete and a null to onFileIconLoadingError;
     * nothing is reported after a cancel.
     */
    public void getLogoImageAsync(final android.content.Context context, final com.meldelia.boilerplate.media.FileIconLoader.OnFileIconLoaderListener listener) {
        AsyncTaskV2<String, String, Bitmap> asyncTaskV2 = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                return getLogoImageSync(context);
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

    @Override
    public String toString() {
        return id + " ,, " + uniqueId;
    }


    /**
     * Uses the same keys that from() reads, so the output can be passed back to from(). logoImage
     * is an empty object when parsing failed.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("displayName", displayName);
        jsonObject.put("uniqueId", uniqueId);
        jsonObject.put("hashtag", hashtag);
        jsonObject.put("url", url);
        jsonObject.put("logoImage", logoImageJson != null ? logoImageJson : new JSONObject());

        return jsonObject;
    }

    /**
     * id, displayName, uniqueId, hashtag and logoImage are required and throw JSONException when
     * absent or of the wrong type. Only url falls back to a default page address.
     */
    public static FacebookPageInfo from(JSONObject jsonObject) throws JSONException {
        FacebookPageInfo facebookPageInfo = new FacebookPageInfo(
                jsonObject.getLong("id"),
                jsonObject.getString("displayName"),
                jsonObject.getString("uniqueId"),
                jsonObject.optString("url", "https://facebook.com/"),
                jsonObject.getString("hashtag"),
                jsonObject.getJSONObject("logoImage")
        );

        return facebookPageInfo;
    }

    public static void log(String message) {
        FbbUtils.log("FacebookPageInfo", message);
    }

}
