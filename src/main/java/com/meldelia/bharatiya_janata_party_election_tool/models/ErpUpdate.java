/*
 * Models one update pushed by the remote server, built from JSON by from, which reads the common
 * fields plus one target that depends on the update's Type (a package name, a link or a category
 * id), leaving the other targets null or -1. The thumbnail URL is resolved at construction. The
 * thumbnail image is cached on disk as thumb_<id>.png in the shared updates directory:
 * getThumbnailSync downloads it on first use, and getThumbnailAsync runs that on a pool thread.
 * getPictureAndShowNotification loads that image and posts a big-picture notification whose tap
 * opens MainActivity with either the update id or its timing method, and it broadcasts locally
 * that the notification is being shown. The numeric id alone is the update's identity: equals, the
 * cache file name and the notification id all use it.
 */
package com.meldelia.bharatiya_janata_party_election_tool.models;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.activities.MainActivity;
import com.meldelia.bharatiya_janata_party_election_tool.presenters.SimpleShareMenuFactory;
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
import java.util.Date;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ErpUpdate class to model the ErpUpdates sent to us by the remote ERP
 * Instances can be created from JSONObjects
 */
public class ErpUpdate {

    public JSONObject getThumbnailImageJsonObject() {
        return thumbnailImageJsonObject;
    }

    /**
     * Raw thumbnail JSON exactly as passed to the constructor; it is stored before the url is
     * read, so it is kept even when that read fails.
     */
    protected JSONObject thumbnailImageJsonObject;

    public long getId() {
        return id;
    }

    /**
     * Server id; it drives equality, the cached file name, the pending intent request code and the
     * notification id.
     */
    protected long id;

    public Type getType() {
        return type;
    }

    protected Type type;

    public String getPrimaryActionText() {
        return primaryActionText;
    }

    protected String primaryActionText;

    public String getTitle() {
        return title;
    }

    protected String title;

    public String getDescription() {
        return description;
    }

    protected String description;

    public long getTemplateCategoryToDownloadId() {
        return templateCategoryToDownloadId;
    }

    /**
     * from fills this only for NEW_TEMPLATE_AVAILABLE updates and passes -1 for every other type.
     */
    protected long templateCategoryToDownloadId;

    public long getClipArtCategoryToDownloadId() {
        return clipArtCategoryToDownloadId;
    }

    public long getQuoteCategoryToShowId() {
        return quoteCategoryToShowId;
    }

    /**
     * from fills this only for NEW_QUOTE_AVAILABLE updates and passes -1 otherwise.
     */
    protected long quoteCategoryToShowId;

    public long getFacebookPageToShowId() {
        return facebookPageToShowId;
    }

    /**
     * from fills this only for NEW_PAGE_POST_AVAILABLE updates and passes -1 otherwise.
     */
    protected long facebookPageToShowId;

    /**
     * from fills this only for NEW_CLIP_ART_AVAILABLE updates and passes -1 otherwise.
     */
    protected long clipArtCategoryToDownloadId;

    public String getAppPackageNameToOpen() {
        return appPackageNameToOpen;
    }

    /**
     * from reads this only for OPEN_CUSTOM_APP_IN_PLAY_STORE updates and leaves it null for other
     * types.
     */
    protected String appPackageNameToOpen;

    public String getWebsiteLinkToOpen() {
        return websiteLinkToOpen;
    }

    /**
     * from reads this only for OPEN_CUSTOM_WEBSITE_IN_BROWSER updates and leaves it null for other
     * types.
     */
    protected String websiteLinkToOpen;

    public int getMinimumAppVersionCode() {
        return minimumAppVersionCode;
    }

    protected int minimumAppVersionCode;

    public int getMaximumAppVersionCode() {
        return maximumAppVersionCode;
    }

    protected int maximumAppVersionCode;

    public long getMaxDateInUtcMilliseconds() {
        return maxDateInUtcMilliseconds;
    }

    /**
     * Expiry instant in epoch milliseconds, compared with System.currentTimeMillis by isExpired.
     */
    protected long maxDateInUtcMilliseconds;

    public Date getMaxDate() {
        return maxDate;
    }

    protected Date maxDate;

    public boolean isNotificationShown() {
        return isNotificationShown;
    }

    public void setNotificationShown(boolean notificationShown) {
        isNotificationShown = notificationShown;
    }

    /**
     * from always passes false here, and setNotificationShown changes it later.
     */
    protected boolean isNotificationShown;

    public String getThumbnailUrl() {
        return thumbnailImageUrl;
    }

    /**
     * Absolute thumbnail URL built by parseThumbnailImageJson; it stays null if the thumbnail JSON
     * had no readable url.
     */
    protected String thumbnailImageUrl;

    public Size getImageSize() {
        return imageSize;
    }

    protected Size imageSize;

    public Orientation getImageOrientation() {
        return imageOrientation;
    }

    protected Orientation imageOrientation;

    public TimingMethod getTimingMethod() {
        return timingMethod;
    }

    /**
     * The time when this update should be shown to user
     */
    protected TimingMethod timingMethod;

    /**
     * Read by from from the optional "doActionDirectly" key, defaulting to false, and exposed
     * through doActionDirectly().
     */
    protected boolean doActionDirectly;

    /**
     * The constructor for ErpUpdate
     *
     * @param id                                    the id
     * @param type                                  the type
     * @param title                                 the title
     * @param description                           the description
     * @param primaryActionText
     * @param templateCategoryToDownloadId
     * @param appPackageNameToOpen                  the name of custom app to open
     * @param websiteLinkToOpen                     the web link to open
     * @param clipArtCategoryToDownloadId           the category id to download after clicking on this erp update item
     * @param quoteCategoryToShowId                 the category id of quotes to show after clicking on this erp update item
     * @param facebookPageToShowId                  the facebook page id of fan page post to show after clicking on this erp update item
     * @param minimumAppVersionCode                 the minimum version code of application
     * @param maximumAppVersionCode                 the maximum version code of application
     * @param maxDateInUtcMilliseconds              the maximum date for notification to be shown
     * @param isNotificationShown
     * @param thumbnailImageObj
     */
    public ErpUpdate(long id, Type type, String title, String description, String primaryActionText, long templateCategoryToDownloadId, String appPackageNameToOpen, String websiteLinkToOpen, long clipArtCategoryToDownloadId, long quoteCategoryToShowId, long facebookPageToShowId, int minimumAppVersionCode, int maximumAppVersionCode, long maxDateInUtcMilliseconds, boolean isNotificationShown, JSONObject thumbnailImageObj, TimingMethod timingMethod, boolean doActionDirectly) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.description = description;
        this.primaryActionText = primaryActionText;
        this.templateCategoryToDownloadId = templateCategoryToDownloadId;
        this.appPackageNameToOpen = appPackageNameToOpen;
        this.websiteLinkToOpen = websiteLinkToOpen;
        this.clipArtCategoryToDownloadId = clipArtCategoryToDownloadId;
        this.quoteCategoryToShowId = quoteCategoryToShowId;
        this.facebookPageToShowId = facebookPageToShowId;
        this.minimumAppVersionCode = minimumAppVersionCode;
        this.maximumAppVersionCode = maximumAppVersionCode;
        this.maxDateInUtcMilliseconds = maxDateInUtcMilliseconds;
        this.isNotificationShown = isNotificationShown;
        this.doActionDirectly = doActionDirectly;
        this.timingMethod = timingMethod;
        // A thumbnail without a url is only logged, leaving thumbnailImageUrl null, instead of
        // failing construction the way other missing keys fail in from.
        try {
            parseThumbnailImageJson(thumbnailImageObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Protected method to parse the original image json
     * @param originalImageObj the original image json obj
     * @throws JSONException when parsing errors occur
     */
    protected void parseOriginalImageJson(JSONObject originalImageObj) throws JSONException {
        // Orientation comes from the "orientation" string, and Size.from reads its values from the
        // same JSON object.
        this.imageOrientation = Orientation.from(originalImageObj.getString("orientation"));
        this.imageSize = Size.from(originalImageObj);
    }

    /**
     * Protected method to parse the thumbnail image json
     * @param thumbnailImageObj the thumbnail image json obj
     * @throws JSONException when parsing errors occur
     */
    protected void parseThumbnailImageJson(JSONObject thumbnailImageObj) throws JSONException {
        this.thumbnailImageJsonObject = thumbnailImageObj;
        // getString throws JSONException when the url key is absent, which the constructor
        // catches.
        String url = thumbnailImageObj.getString("url");
        // Server-relative paths get the API root prepared in front, so "/img/a.png" becomes
        // ERP_TRIMMED_ROOT + "/img/a.png"; full URLs are kept unchanged.
        if(url.startsWith("/"))
            this.thumbnailImageUrl = FbbApi.ERP_TRIMMED_ROOT + url;
        else
            this.thumbnailImageUrl = url;
    }


    @Override
    public boolean equals(Object obj) {
        // Each branch below either reassigns this or throws, so the initial true is never returned
        // as it stands.
        boolean ret = true;
        if(obj instanceof ErpUpdate){
            // Two updates are equal when their ids match, whatever their other fields hold.
            ret = ((ErpUpdate) obj).getId() == this.getId();
        }
        else if(obj instanceof Long){
            // A boxed id also compares equal, so an update with id 5 equals Long.valueOf(5).
            ret = this.getId() == ((Long) obj).longValue();
        }else{
            // Any other argument, including null, is logged and then rejected with a
            // RuntimeException instead of returning false.
            log("ErpUpdate equals, this should not happen");
            throw new RuntimeException("ErpUpdate equals, this should not happen : " + this + ",, " + obj);
        }
        return ret;
    }

    /**
     * A comprehensive string representation of this {@link ErpUpdate} instance
     * @return the string representation
     */
    @Override
    public String toString() {
        return id + " --- " + description + " --  -- " + title + " ,, " + imageSize + " ,, " + type + " ,, " + maxDateInUtcMilliseconds;
    }

    /**
     * Method creates the files and folders if they don't exist
     */
    public void createFilesAndFolders(Bitmap bitmap){
        File imagFolder = getWorkingFolder();
        // mkdirs simply returns false when the folder already exists, so calling this for each
        // download is harmless.
        imagFolder.mkdirs();
        FileOutputStream originalImageStream = null;
        try {
            File originalImageFile = getOriginalImageFile();
            originalImageStream = new FileOutputStream(originalImageFile.getAbsolutePath());
            // PNG is lossless, so the quality of 100 does not change the output; bitmap must be
            // non-null, which getThumbnailSync checks before calling.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, originalImageStream);
        } catch (FileNotFoundException e) {
            // A file that cannot be opened is only logged, so no cached file appears and the next
            // getThumbnailSync call downloads again.
            e.printStackTrace();
        } finally {
            if (originalImageStream != null) {
                try {
                    originalImageStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Method to get the working folder
     * @return the working folder
     */
    public File getWorkingFolder(){
        // This is the same directory getOriginalImageFile resolves, so creating it here creates
        // the folder the cached image is written into.
        return FbbFileSystem.getErpUpdatesDirectory();
    }

    /**
     * Method to get the original image file for previews
     * @return the original image file object to use for previewing etc
     */
    public File getOriginalImageFile(){
        File imageFolder = FbbFileSystem.getErpUpdatesDirectory();
        File imageFile = new File(imageFolder.getAbsolutePath(), getFileName());
        return imageFile;
    }

    /**
     * Gets the original file name(the one on eRP)
     * @return the file name
     */
    public String getFileName(){
        // The name is derived from the id alone, so id 42 gives "thumb_42.png" and two updates
        // with equal ids share one cached file.
        return "thumb_" + id + ".png";
    }

    public static void log(String msg){
        FbbUtils.log("ErpUpdate", msg);
    }

    /**
     * Sends this update's id and type to the tracking endpoint; each callback only logs, so the
     * caller gets no result or error back.
     */
    public void doSendActionStatusToServer(final Context appInstance){
        log("doSendActionStatusToServer : ");

        FbbApi.SimpleApiRequestExpectingObjectListener apiRequestExpectingObjectCallback = new FbbApi.SimpleApiRequestExpectingObjectListener() {

            @Override
            public void onApiRequestDone(JSONObject response) {
                log("onApiRequestDone : doSendActionStatusToServer");
            }

            @Override
            public void onApiRequestError(String errorDetails) {
                log("onApiRequestError : " + errorDetails);
            }

            @Override
            public void onApiRequestAlways(String status) {
                log("onApiRequestAlways : doSendActionStatusToServer");
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject customerDetailsJsonObject = new JSONObject();
                // The payload carries the id under "erpUpdateId" and the Type enum value under
                // "erpUpdateType".
                customerDetailsJsonObject.put("erpUpdateId", getId());
                customerDetailsJsonObject.put("erpUpdateType", getType());
                return customerDetailsJsonObject;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.TRACK_ERP_UPDATE_ACTION_STATUS;
            }
        };

        FbbApi.executeApiRequest(apiRequestExpectingObjectCallback);
    }

    /**
     * A synchronous(background thread required) method to get the thumbnail bitmap icon for this erpUpdate
     * @param appInstance the application instance
     * @param preferredSize the preferred icon size
     * @return the bitmap when available else null
     */
    public Bitmap getThumbnailSync(Context appInstance, Size preferredSize){
        // The cached file acts as the download marker: once it exists, the network is skipped on
        // later calls.
        if(!this.getOriginalImageFile().exists()){
            // fetch image from web
            try {
                // If the download yields null, nothing is written, and the method still goes on to
                // ask FileIconLoader for the missing file.
                Bitmap bitmap = NetworkImageLoader.getBitmapSync(getThumbnailUrl());
                if(bitmap != null) createFilesAndFolders(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
                // Only a network IOException returns null directly from here.
                return null;
            }
        }
        // A null size falls back to FileIconLoader's GOOD thumbnail size, which is how
        // getPictureAndShowNotification calls this.
        if(preferredSize == null) preferredSize = FileIconLoader.THUMBNAIL_SIZE.GOOD;
        log("Getting getThumbnailSync for " + getOriginalImageFile().getAbsolutePath());
        // The icon is always decoded from the disk copy, even right after a download, so the file
        // and the returned bitmap come from the same source.
        return FileIconLoader.getBitmapIcon(appInstance, getOriginalImageFile(), true, preferredSize);
    }

    /**
     * An asynchronous method get the bitmap for the erpUpdate
     * @param appInstance the context
     * @param preferredSize the preferredSize
     * @param onFileIconLoaderListener the listener
     */
    public void getThumbnailAsync(final Context appInstance, final Size preferredSize, final FileIconLoader.OnFileIconLoaderListener onFileIconLoaderListener) {

        // Wraps getThumbnailSync so the network and disk work runs on the shared AsyncTask pool
        // rather than the caller's thread.
        AsyncTaskV2<String, String, Bitmap> asyncTask = new AsyncTaskV2<String, String, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... strings) {
                return getThumbnailSync(appInstance, preferredSize);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean shouldInterrupt) {
                // cancel(true) is used whatever shouldInterrupt says, so a running load is always
                // asked to interrupt.
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // A cancelled task calls neither listener method; otherwise a null result is
                // reported as an error rather than passed on.
                if(!isCancelled()){
                    if(result != null) onFileIconLoaderListener.onFileIconLoadingComplete(result);
                    else onFileIconLoaderListener.onFileIconLoadingError();
                }
            }
        };
        asyncTask.executeOnPreferredExecutor();
    }

    /**
     * Method to check whether erp update is expired.
     * @return returns True if erp update is expired else false
     */
    public boolean isExpired() {
        boolean isErpUpdateExpired = false;
        long currentDeviceTime = System.currentTimeMillis();
        long maxDeviceTime = getMaxDateInUtcMilliseconds();
        FbbUtils.log(" time diff : currentDeviceTime - " + currentDeviceTime + " , maxDeviceTime - " + maxDeviceTime);
        // The comparison is strict: with a max of 1000 the update is still live at time 1000 and
        // expired from 1001.
        if (currentDeviceTime > maxDeviceTime) {
            isErpUpdateExpired = true;
            FbbUtils.log("Erp update is isExpired : " + getTitle());
        }
        return isErpUpdateExpired;
    }

    protected void postBigPictureStyleNotification(Context appInstance, Bitmap bitmap){
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // All updates share this one channel id and name.
        String CHANNEL_ID = "channel-01";
        CharSequence CHANNEL_NAME = "Seasonal Updates";
        int importance = NotificationManager.IMPORTANCE_HIGH;

        // Notification channels exist only from Android O; calling createNotificationChannel again
        // on every post with the same id does not add a second channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) appInstance.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Sets the big view "big picture" style
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.setBigContentTitle(getTitle());
        // The summary goes through Html.fromHtml, so "<b>Rally</b> today" shows as "Rally today",
        // while setContentText below gets the raw description.
        bigPictureStyle.setSummaryText(Html.fromHtml(getDescription()).toString());
        // A null bitmap, as passed from the loading-error path, is replaced by the bundled default
        // notification image.
        bigPictureStyle.bigPicture((bitmap == null)?FbbUtils.loadBitmapFromResources(appInstance, R.drawable.default_notification_big_image):bitmap);

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(appInstance, MainActivity.class);
        // Only DEFAULT updates pass their id to MainActivity; MORNING and EVENING updates pass the
        // timing method's toString instead and no id.
        if(this.timingMethod == TimingMethod.DEFAULT) {
            resultIntent.putExtra("INCOMING_ERP_UPDATE_ID", this.getId());
        }
        else {
            resultIntent.putExtra("INCOMING_ERP_UPDATE_TIMING_METHOD", this.timingMethod.toString());
        }

        // The update's id as request code gives each notification its own PendingIntent, so a
        // later post does not replace the extras of one still in the tray.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(appInstance, (int) this.getId(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) appInstance.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appInstance, CHANNEL_ID);
        // setAutoCancel removes the notification when tapped, and setOngoing(false) lets the user
        // swipe it away.
        mBuilder.setContentTitle(getTitle()).
                setContentText(getDescription()).
                setStyle(bigPictureStyle).
                setSound(defaultSoundUri).
                setSmallIcon(R.drawable.ic_notification).
                setLargeIcon(BitmapFactory.decodeResource(appInstance.getResources(), R.drawable.ic_launcher)).
                setAutoCancel(true).
                setOngoing(false);
        mBuilder.setContentIntent(resultPendingIntent);

        Notification notification = mBuilder.build();
        // The notification id is the update id cast to int, keeping its low 32 bits, so posting
        // the same update again replaces its earlier notification.
        notificationManager.notify((int) getId(), notification);
    }

    public void getPictureAndShowNotification(final Context appInstance){
        // A null size makes getThumbnailSync use its default thumbnail size.
        getThumbnailAsync(appInstance, null, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                try{
                    // Any exception while posting is only logged.
                    postBigPictureStyleNotification(appInstance, bitmap);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFileIconLoadingError() {
                log("onFileIconLoadingError, showing notification without bitmap");
                try{
                    // The notification is still posted without a downloaded image, so the default
                    // picture is shown.
                    postBigPictureStyleNotification(appInstance, null);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // The broadcast is sent right after the load starts, not after posting, so receivers may
        // get it before the notification appears or even if posting fails.
        Intent intent = new Intent("NEW_ERP_UPDATE_SHOWING_NOTIFICATION");
        intent.putExtra("erpUpdateId", this.id);
        LocalBroadcastManager.getInstance(appInstance).sendBroadcast(intent);
    }

    public static ErpUpdate from(JSONObject jo) throws JSONException {
        // An unrecognised type string gives Type.OTHER rather than an error.
        ErpUpdate.Type type = ErpUpdate.Type.from(jo.getString("type"));
        // timingMethod is optional; a missing or unknown value becomes DEFAULT.
        ErpUpdate.TimingMethod tt = ErpUpdate.TimingMethod.from(jo.optString("timingMethod", "DEFAULT"));
        String appPackageNameToOpen = null, websiteLinkToOpen=null;
        // -1 and null mark targets that do not apply to this update's type.
        long templateCategoryToDownloadId=-1, clipArtCategoryToDownloadId=-1, quoteCategoryToShowId=-1, facebookPageToShowId=-1;
        // OTHER matches no case and leaves every target unset; each listed case requires its key,
        // and getString or getLong throws JSONException when it is missing.
        switch (type){
            case OPEN_CUSTOM_APP_IN_PLAY_STORE:
                appPackageNameToOpen = jo.getString("appPackageNameToOpen");
                break;
            case OPEN_CUSTOM_WEBSITE_IN_BROWSER:
                websiteLinkToOpen = jo.getString("websiteLinkToOpen");
                break;
            case NEW_TEMPLATE_AVAILABLE:
                templateCategoryToDownloadId = jo.getLong("templateCategoryToDownload");
                break;
            case NEW_CLIP_ART_AVAILABLE:
                clipArtCategoryToDownloadId = jo.getLong("clipArtCategoryToDownload");
                break;
            case NEW_QUOTE_AVAILABLE:
                quoteCategoryToShowId = jo.getLong("quoteCategoryToShow");
                break;
            case NEW_PAGE_POST_AVAILABLE:
                facebookPageToShowId = jo.getLong("facebookPageToShow");
                break;

        }
        // All the remaining keys are required, and getJSONObject throws on a missing
        // thumbnailImage, so the constructor never receives a null thumbnail object from here.
        ErpUpdate erpUpdate = new ErpUpdate(
                jo.getLong("id"),
                type,
                jo.getString("title"),
                jo.getString("description"),
                jo.getString("primaryActionText"),
                templateCategoryToDownloadId,
                appPackageNameToOpen,
                websiteLinkToOpen,
                clipArtCategoryToDownloadId,
                quoteCategoryToShowId,
                facebookPageToShowId,
                jo.getInt("minimumAppVersionCode"),
                jo.getInt("maximumAppVersionCode"),
                jo.getLong("maxDateInUtcMilliseconds"),
                false, // isNotification already shown flag
                jo.getJSONObject("thumbnailImage"),
                tt,
                jo.optBoolean("doActionDirectly", false)
        );
        return erpUpdate;
    }

    /**
     * Reports the flag read from "doActionDirectly" in from.
     */
    public boolean doActionDirectly() {
        return doActionDirectly;
    }

    /**
     * Method to get the message to share on fb, twitter
     * @return the message to share
     */
    public String getSharingMessage() {
        // Title and description are added only when non-empty, each followed by a newline.
        String result = "";
        if(!TextUtils.isEmpty(title)) result += title + "\n";
        if(!TextUtils.isEmpty(description)) result += description + "\n";
        // The app's standard share suffix comes next.
        result += SimpleShareMenuFactory.getShareMessageToAppend(FbbApplication.getSharedApplicationContext());
        // Every "@uniqueId@" placeholder in the combined text is then replaced by the id, so title
        // "Hi", empty description, suffix "Get app @uniqueId@" and id 7 give "Hi\nGet app 7".
        result = result.replace("@uniqueId@", "" + id);
        return result;
    }


    /**
     * Kind of update; it decides which target field from reads and is part of the tracking
     * payload.
     */
    public enum Type {
        OPEN_CUSTOM_APP_IN_PLAY_STORE, NEW_TEMPLATE_AVAILABLE,
        OPEN_CUSTOM_WEBSITE_IN_BROWSER, OTHER,
        NEW_CLIP_ART_AVAILABLE, NEW_QUOTE_AVAILABLE, NEW_PAGE_POST_AVAILABLE;

        public static Type from(String type){
            Type result;
            // Input is upper-cased and matched against the space-separated form that toString
            // produces, so "New Clip Art Available" maps back to NEW_CLIP_ART_AVAILABLE.
            switch (type.toUpperCase()){
                // synchronize with Type#toString()
                case "OPEN CUSTOM APP IN PLAY STORE":
                    result = OPEN_CUSTOM_APP_IN_PLAY_STORE;
                    break;
                case "NEW TEMPLATE AVAILABLE":
                    result = NEW_TEMPLATE_AVAILABLE;
                    break;
                case "OPEN CUSTOM WEBSITE IN BROWSER":
                    result = OPEN_CUSTOM_WEBSITE_IN_BROWSER;
                    break;
                case "NEW CLIP ART AVAILABLE":
                    result = NEW_CLIP_ART_AVAILABLE;
                    break;
                case "NEW QUOTE AVAILABLE":
                    result = NEW_QUOTE_AVAILABLE;
                    break;
                case "NEW PAGE POST AVAILABLE":
                    result = NEW_PAGE_POST_AVAILABLE;
                    break;
                // Any other text, including the underscore constant names, maps to OTHER.
                default:
                    result = OTHER;
            }
            return result;
        }

        @Override
        public String toString() {
            // Produces title-case names with spaces, which from accepts after upper-casing, so
            // from(t.toString()) returns t for each constant.
            String result = null;
            switch (this){
                case OPEN_CUSTOM_APP_IN_PLAY_STORE:
                    result = "Open Custom App In Play Store";
                    break;
                case OPEN_CUSTOM_WEBSITE_IN_BROWSER:
                    result = "Open Custom Website In Browser";
                    break;
                case NEW_TEMPLATE_AVAILABLE:
                    result = "New Template Available";
                    break;
                case NEW_CLIP_ART_AVAILABLE:
                    result = "New Clip Art Available";
                    break;
                case NEW_QUOTE_AVAILABLE:
                    result = "New Quote Available";
                    break;
                case NEW_PAGE_POST_AVAILABLE:
                    result = "New Page Post Available";
                    break;
                case OTHER:
                    result = "Other";
                    break;
            }
            return result;
        }
    }

    public enum TimingMethod {

        /**
         * Controls which extra the notification's intent carries: the id for DEFAULT, the timing
         * name for the others.
         */
        MORNING, EVENING, DEFAULT;

        public static TimingMethod from(String tm){
            TimingMethod result;
            // Matching ignores case, so "evening" gives EVENING; anything else, including
            // "DEFAULT", gives DEFAULT.
            switch (tm.toUpperCase()){
                // synchronize with TimingMethod#toString()
                case "MORNING":
                    result = MORNING;
                    break;
                case "EVENING":
                    result = EVENING;
                    break;
                default:
                    result = DEFAULT;
            }
            return result;
        }

        @Override
        public String toString() {
            // Output equals each constant's name, so from(toString()) returns the same constant;
            // this is the string put into the notification intent.
            String result = null;
            switch (this){
                case MORNING:
                    result = "MORNING";
                    break;
                case EVENING:
                    result = "EVENING";
                    break;
                case DEFAULT:
                    result = "DEFAULT";
                    break;
            }
            return result;
        }
    }
}
