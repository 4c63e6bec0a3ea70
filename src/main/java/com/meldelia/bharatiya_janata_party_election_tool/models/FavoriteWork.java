/*
 * Models a favorite work whose image lives in the favorite-works directory. On first use the image
 * is fetched from its original URL and written there; after that it is read back from disk. The
 * sync getters do the network and file work. The async getters run those getters on
 * AsyncTask.THREAD_POOL_EXECUTOR and report to a FileIconLoader listener. GIF works are handled
 * apart: their bytes are downloaded straight to the file and no original bitmap is decoded.
 * Instances are built from a database row by from(Cursor).
 */
package com.meldelia.bharatiya_janata_party_election_tool.models;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontLanguage;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.network.NetworkImageLoader;
import com.meldelia.boilerplate.utils.AsyncTaskV2;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteWork extends TrendingWork {
    public FavoriteWork(long id, String displayName, String nation, CustomFontLanguage language, int numberOfLikes,
                         JSONObject originalImageObj, JSONObject thumbnailImageObj, String tags) {
        // Besides fixed true, true and false values, two superclass arguments come from the
        // display-name prefix: "twpng" sets the first and "twgif" the second, and any other name
        // leaves both false. A null displayName throws NullPointerException.
        super(id, displayName, nation, language, numberOfLikes, true, true,
                displayName.startsWith("twpng"),
                displayName.startsWith("twgif"), false, null, originalImageObj, thumbnailImageObj, tags,
                null, null);
    }

    @Override
    public File getWorkingFolder() {
        return FbbFileSystem.getFavoriteWorksDirectory();
    }

    @Override
    public File getOriginalImageFile() {
        // The path depends on getFileName(), so a work is looked up at the same place the
        // downloads below write it.
        return new File(FbbFileSystem.getFavoriteWorksDirectory().getAbsolutePath(), getFileName());
    }


    @Override
    public void getOriginalImageAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {
        AsyncTaskV2<String, String, Bitmap> asyncTaskV2 = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                Bitmap bitmap = FavoriteWork.this.getOriginalImageSync(context);
                return bitmap;
            }
            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }
            @Override
            public void cancelAsyncTask(boolean interrupt) {
                // The interrupt argument is ignored; the task is always cancelled with
                // interruption.
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A cancelled task calls neither listener method, so the listener may never hear
                // back.
                if (!isCancelled()) {
                    // For a GIF the sync call returns null even on success, so success is judged
                    // by whether the downloaded file now exists, and the listener then receives a
                    // null bitmap.
                    if(FavoriteWork.this.isGif()) {
                        if (FavoriteWork.this.getOriginalImageFile().exists()) {
                            listener.onFileIconLoadingComplete(bitmap);
                        } else {
                            listener.onFileIconLoadingError();
                        }
                    } else {
                        if (bitmap != null) {
                            listener.onFileIconLoadingComplete(bitmap);
                        } else {
                            listener.onFileIconLoadingError();
                        }
                    }
                }
            }
        };
        asyncTaskV2.executeOnPreferredExecutor();
    }


    @Override
    public Bitmap getOriginalImageSync(Context context) {
        Bitmap bitmap = null;
        // GIFs are saved by a direct download and never decoded here, so this branch always
        // returns null and callers must check the file instead.
        if(isGif()){
            if(!getOriginalImageFile().exists()) {
                createFilesAndFolders(null);
                FbbApi.downloadFileFromNetworkSync(getOriginalImageUrl(), getOriginalImageFile().getAbsolutePath());
            }
        } else {
            if (!getOriginalImageFile().exists()) {
                // On the first load the network bitmap is returned as is, and it is also written
                // to disk when not null; later loads decode the saved file instead.
                try {
                    bitmap = NetworkImageLoader.getBitmapSync(getOriginalImageUrl());
                    if (bitmap != null) {
                        createFilesAndFolders(bitmap);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    bitmap = null;
                }
            } else {
                log("Getting getOriginalImageSync for "+ getOriginalImageFile().getAbsolutePath());
                // Decodes at HIGH size and passes the inherited hasTransparency flag through.
                bitmap = FileIconLoader.getBitmapIcon(context, getOriginalImageFile(),
                        true, FileIconLoader.THUMBNAIL_SIZE.HIGH, hasTransparency);
            }
        }
        return bitmap;
    }


    @Override
    public Bitmap getThumbnailSync(Context context) {
        Bitmap bitmap = null;
        if(isGif()){
            if(!getOriginalImageFile().exists()) {
                createFilesAndFolders(null);
                FbbApi.downloadFileFromNetworkSync(getOriginalImageUrl(), getOriginalImageFile().getAbsolutePath());
            }
            // The download can fail without an exception, so a file still missing here means no
            // thumbnail.
            if(!getOriginalImageFile().exists()) {
                return bitmap;
            }
        } else {
            if (!getOriginalImageFile().exists()) {
                try {
                    bitmap = NetworkImageLoader.getBitmapSync(getOriginalImageUrl());
                    if (bitmap != null) {
                        createFilesAndFolders(bitmap);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return bitmap;
                }
            }
        }
        // Every path that gets this far decodes from the saved file at MEDIUM size. The network
        // bitmap fetched above is used only to write that file.
        bitmap = FileIconLoader.getBitmapIcon(context, getOriginalImageFile(),
                true, FileIconLoader.THUMBNAIL_SIZE.MEDIUM);
        return bitmap;
    }

    @Override
    public void getThumbnailAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {
        AsyncTaskV2<String, String, Bitmap> asyncTaskV2 = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                Bitmap bitmap = FavoriteWork.this.getThumbnailSync(context);
                return bitmap;
            }

            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean interrupt) {
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // No GIF special case is needed here, because getThumbnailSync decodes GIFs from
                // the file as well.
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

    /**
     * Reads columns by position: id, display name, nation, language, number of likes,
     * original-image JSON, thumbnail JSON and tags. The query feeding this must select them in
     * exactly that order. Columns 5 and 6 must hold JSON object text, or a JSONException is
     * thrown.
     */
    public static FavoriteWork from(Cursor cursor) throws JSONException {
        FavoriteWork favoriteWork = new FavoriteWork(
                cursor.getLong(0),
                cursor.getString(1),
                cursor.getString(2),
                CustomFontLanguage.from(cursor.getString(3)),
                cursor.getInt(4),
                new JSONObject(cursor.getString(5)),
                new JSONObject(cursor.getString(6)),
                cursor.getString(7));
        return favoriteWork;
    }

    public static void log(String message){
        FbbUtils.log("FavoriteWork", message);
    }

}
