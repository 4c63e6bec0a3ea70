/*
 * Each entry point wraps its listener in an AsyncTaskV2 subclass and starts it on
 * AsyncTask.THREAD_POOL_EXECUTOR. Its doInBackground does the blocking work through postToEndpoint
 * or downloadFile, which share one lazily built OkHttpClient. Results are packed into an ApiResult
 * or a result JSON string and posted to the main looper with a Handler rather than handed to
 * onPostExecute. Upload progress comes from ProgressRequestBody wrapping the listener's body, and
 * download progress is counted inside the copy loop of downloadFile. Both reach the listener
 * through the same main-thread posting, and each post checks isCancelled when it runs.
 */
package com.meldelia.boilerplate.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.meldelia.boilerplate.base.FbbApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Client of the app server. A call is a POST to WEB_API_ROOT + "/" + the endpoint's path: either
 * the listener's JSON payload plus "appId" and the app version's identifier key, or the listener's
 * multipart body. Every request carries the app version's identifier header set to "1".
 * <p>
 * An HTTP 200 answer holding a JSON object goes to onApiRequestDone as it is. A non-200 answer, a
 * body {"success":false,"message":..}, a body that is not a JSON object or an IOException goes to
 * onApiRequestError with the message (or "HTTP code"). onApiRequestAlways follows with the raw
 * body on success and the message on error. All callbacks run on the UI thread and are dropped
 * once the task is cancelled.
 */
public class FbbApi {

    /**
     * Host root without a trailing "/"; server-relative paths such as "/uploads/a.png" are
     * appended to it.
     */
    public static final String ERP_TRIMMED_ROOT = System.getProperty("fbb.server.root", "http://127.0.0.1:8089");
    public static final String WEB_API_ROOT = ERP_TRIMMED_ROOT + "/api";

    /**
     * Media type of the body for plain JSON requests; multipart requests keep the media type of
     * their own body.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Set once by getOkHttpClient under the class lock and then reused by every API call and
     * download.
     */
    private static OkHttpClient okHttpClient;

    /**
     * Each endpoint's path is the lowerCamelCase of its name.
     */
    public enum ApiEndpoints {
        GET_TRENDING_WORKS("getTrendingWorks"),
        GET_FACEBOOK_PAGE_POSTS("getFacebookPagePosts"),
        TOGGLE_FAVORITE_STATUS_OF_TRENDING_WORK("toggleFavoriteStatusOfTrendingWork"),
        TOGGLE_VERIFIED_STATUS_OF_TRENDING_WORK("toggleVerifiedStatusOfTrendingWork"),
        ADD_EXPORTED_IMAGE_AS_TRENDING("addExportedImageAsTrending"),
        REMOVE_EXPORTED_IMAGE_FROM_TRENDING("removeExportedImageFromTrending"),
        INSERT_USER_SUBMITTED_TAGGED_IMAGE("insertUserSubmittedTaggedImage"),
        GET_WATERMARKS("getWatermarks"),
        GET_ALL_TEMPLATES_DATA("getAllTemplatesData"),
        TRACK_ERP_UPDATE_ACTION_STATUS("trackErpUpdateActionStatus"),
        REGISTER_USER("registerUser"),
        UPDATE_USER_CURRENT_APP_VERSION("updateUserCurrentAppVersion"),
        POST_EXCEPTION_REPORT("postExceptionReport"),
        GET_LATEST_ERP_UPDATE("getLatestErpUpdate"),
        GET_LATEST_DAILY_ERP_UPDATE("getLatestDailyErpUpdate"),
        GET_ALL_CLIP_ARTS_DATA("getAllClipArtsData"),
        GET_ALL_BACKGROUND_FRAMES_DATA("getAllBackgroundFramesData"),
        GET_ALL_PATTERNS_DATA("getAllPatternsData"),
        GET_ALL_QUOTES_DATA("getAllQuotesData"),
        GET_ALL_TAGGED_IMAGES_DATA("getAllTaggedImagesData"),
        GET_ALL_FONTS_DATA("getAllFontsData");

        /**
         * Appended after WEB_API_ROOT and "/" by postToEndpoint.
         */
        private final String path;

        ApiEndpoints(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * The answer of a JSON or multipart request: done or error, then always.
     */
    public interface ApiRequestResultListener {
        /**
         * Reached only for an HTTP 200 JSON object whose "success" flag is absent or true.
         */
        void onApiRequestDone(JSONObject result);

        void onApiRequestError(String errorMessage);

        void onApiRequestAlways(String responseOrMessage);
    }

    public interface SimpleApiRequestExpectingObjectListener extends ApiRequestResultListener {
        /**
         * Called on a background thread.
         */
        JSONObject getApiRequestPayloadConfig() throws JSONException;

        /**
         * Read on the background thread as well, right after the payload is built.
         */
        ApiEndpoints getApiRequestEndPoint();
    }

    public interface SimpleMultipartApiRequestExpectingObjectListener extends ApiRequestResultListener {
        /**
         * Upload progress from 0 to 100.
         */
        void onApiRequestProgress(int progressPercent);

        /**
         * Called on a background thread.
         */
        RequestBody getApiRequestPayloadBody();

        /**
         * Read on the background thread after the body is wrapped for progress counting.
         */
        ApiEndpoints getApiRequestEndPoint();
    }

    /**
     * Callbacks come in the order onBeforeStart, progress, then success or failure, then always;
     * each one is posted to the main thread and skipped if the task is cancelled by then.
     */
    public interface DownloadFileListener {
        void onBeforeStart();

        /**
         * Read on the background thread; a value starting with "/" is resolved against
         * ERP_TRIMMED_ROOT.
         */
        String getDownloadUrl();

        String getFilePathToSave();

        /**
         * 0 when unknown; the response's Content-Length is used then.
         */
        int getFileLengthInBytes();

        /**
         * Reported only when a total length is known, and only when the whole percent changes.
         */
        void onDownloadProgress(int progressPercent);

        void onDownloadSuccessful();

        void onDownloadFailed(String errorMessage);

        /**
         * Receives the same JSON string that downloadFileFromNetworkSync returns.
         */
        void onDownloadAlways(String resultJson);
    }

    /**
     * The returned task lets the caller cancel; cancelling suppresses callbacks that have not yet
     * run, but nothing here cancels the OkHttp call itself.
     */
    public static ExecuteApiRequestAsyncTask executeApiRequest(SimpleApiRequestExpectingObjectListener listener) {
        ExecuteApiRequestAsyncTask executeApiRequestAsyncTask = new ExecuteApiRequestAsyncTask(listener);
        executeApiRequestAsyncTask.executeOnPreferredExecutor();
        return executeApiRequestAsyncTask;
    }

    public static ExecuteMultipartApiRequestAsyncTask executeMultipartApiRequest(SimpleMultipartApiRequestExpectingObjectListener listener) {
        ExecuteMultipartApiRequestAsyncTask executeMultipartApiRequestAsyncTask = new ExecuteMultipartApiRequestAsyncTask(listener);
        executeMultipartApiRequestAsyncTask.executeOnPreferredExecutor();
        return executeMultipartApiRequestAsyncTask;
    }

    public static DownloadFileAsyncTask downloadFileFromNetwork(DownloadFileListener listener) {
        DownloadFileAsyncTask downloadFileAsyncTask = new DownloadFileAsyncTask(listener);
        downloadFileAsyncTask.executeOnPreferredExecutor();
        return downloadFileAsyncTask;
    }

    /**
     * Blocking GET of url into absolutePathToSave; a url starting with "/" gets ERP_TRIMMED_ROOT
     * prefixed. The folder must already exist. The file appears only once complete. Returns
     * {"success":true,"path":..} or {"error":".."}.
     */
    public static String downloadFileFromNetworkSync(String url, String absolutePathToSave) {
        // Length 0 and a null callback mean no size hint and no progress reporting.
        String errorMessage = downloadFile(url, absolutePathToSave, 0, null);
        return toDownloadResultJson(errorMessage, absolutePathToSave);
    }

    public static class ExecuteApiRequestAsyncTask extends AsyncTaskV2<String, Integer, String> {
        private final SimpleApiRequestExpectingObjectListener listener;

        ExecuteApiRequestAsyncTask(SimpleApiRequestExpectingObjectListener listener) {
            this.listener = listener;
        }

        /**
         * Runs the request and posts the result instead of returning it, so the listener gets done
         * or error and then always, in one main-thread run.
         */
        @Override
        protected String doInBackground(String... params) {
            ApiResult apiResult;
            try {
                JSONObject payload = listener.getApiRequestPayloadConfig();
                // A null payload is replaced so the app id and version key can still be added.
                if (payload == null) {
                    payload = new JSONObject();
                }
                payload.put("appId", FbbApplication.getAppId());
                // For example, a payload {"page":1} is sent as {"page":1,"appId":..,<version
                // key>:true}.
                payload.put(FbbApplication.getAppVersionType().getApiIdentifierKey(), true);
                apiResult = postToEndpoint(listener.getApiRequestEndPoint(), RequestBody.create(JSON_MEDIA_TYPE, payload.toString()));
            } catch (JSONException e) {
                apiResult = ApiResult.error("Invalid request payload : " + e.getMessage());
            }
            final ApiResult finalApiResult = apiResult;
            // isCancelled is checked when the runnable runs, so a cancel that lands after the
            // request finished still drops the callbacks.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled()) {
                        finalApiResult.deliverTo(listener);
                    }
                }
            });
            return null;
        }

        @Override
        protected Executor getPreferredExecutor() {
            // Returns a non-null executor, so the PARALLEL fallback of AsyncTaskV2 is not used by
            // this task.
            return AsyncTask.THREAD_POOL_EXECUTOR;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            cancel(mayInterruptIfRunning);
        }
    }

    public static class ExecuteMultipartApiRequestAsyncTask extends AsyncTaskV2<String, Integer, String> {
        private final SimpleMultipartApiRequestExpectingObjectListener listener;

        ExecuteMultipartApiRequestAsyncTask(SimpleMultipartApiRequestExpectingObjectListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            // Progress is computed on the thread writing the body and each percent is posted
            // separately to the main thread.
            RequestBody requestBody = new ProgressRequestBody(listener.getApiRequestPayloadBody(), new ProgressCallback() {
                @Override
                public void onProgress(final int progressPercent) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCancelled()) {
                                listener.onApiRequestProgress(progressPercent);
                            }
                        }
                    });
                }
            });
            // Progress posts are queued while the body is written, so they all run before the
            // result post on the same main-thread queue.
            final ApiResult apiResult = postToEndpoint(listener.getApiRequestEndPoint(), requestBody);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled()) {
                        apiResult.deliverTo(listener);
                    }
                }
            });
            return null;
        }

        @Override
        protected Executor getPreferredExecutor() {
            return AsyncTask.THREAD_POOL_EXECUTOR;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            cancel(mayInterruptIfRunning);
        }
    }

    public static class DownloadFileAsyncTask extends AsyncTaskV2<String, Integer, String> {
        private final DownloadFileListener listener;

        DownloadFileAsyncTask(DownloadFileListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            // Only posted, not awaited, so onBeforeStart may run after the download has already
            // started.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled()) {
                        listener.onBeforeStart();
                    }
                }
            });
            String absolutePathToSave = listener.getFilePathToSave();
            // The int hint widens to long; 0 or a negative value makes downloadFile use the
            // response's Content-Length.
            final String errorMessage = downloadFile(listener.getDownloadUrl(), absolutePathToSave, listener.getFileLengthInBytes(), new ProgressCallback() {
                @Override
                public void onProgress(final int progressPercent) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCancelled()) {
                                listener.onDownloadProgress(progressPercent);
                            }
                        }
                    });
                }
            });
            final String resultJson = toDownloadResultJson(errorMessage, absolutePathToSave);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A cancelled task gets neither the success or failure callback nor
                    // onDownloadAlways.
                    if (isCancelled()) {
                        return;
                    }
                    if (errorMessage == null) {
                        listener.onDownloadSuccessful();
                    } else {
                        listener.onDownloadFailed(errorMessage);
                    }
                    listener.onDownloadAlways(resultJson);
                }
            });
            // The same string the listener gets in onDownloadAlways.
            return resultJson;
        }

        @Override
        protected Executor getPreferredExecutor() {
            return AsyncTask.THREAD_POOL_EXECUTOR;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            cancel(mayInterruptIfRunning);
        }
    }

    /**
     * Synchronized so pool threads making their first call at once still build a single client;
     * the timeouts apply to every API call and download.
     */
    private static synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();
        }
        return okHttpClient;
    }

    /**
     * Exactly one of response and errorMessage is set; rawResponse is the body text, if any.
     */
    private static final class ApiResult {
        JSONObject response;
        String errorMessage;
        String rawResponse;

        /**
         * Leaves response null, so deliverTo takes the error branch.
         */
        static ApiResult error(String errorMessage) {
            ApiResult apiResult = new ApiResult();
            apiResult.errorMessage = errorMessage;
            return apiResult;
        }

        /**
         * On error the listener gets the same message twice, once as the error and once as the
         * always value.
         */
        void deliverTo(ApiRequestResultListener listener) {
            if (response != null) {
                listener.onApiRequestDone(response);
                listener.onApiRequestAlways(rawResponse);
            } else {
                listener.onApiRequestError(errorMessage);
                listener.onApiRequestAlways(errorMessage);
            }
        }
    }

    private static ApiResult postToEndpoint(ApiEndpoints endpoint, RequestBody requestBody) {
        Request request = new Request.Builder()
                .url(WEB_API_ROOT + "/" + endpoint.getPath())
                .header(FbbApplication.getAppVersionType().getApiIdentifierHeader(), "1")
                .post(requestBody)
                .build();
        ApiResult apiResult = new ApiResult();
        Response response = null;
        try {
            response = getOkHttpClient().newCall(request).execute();
            ResponseBody responseBody = response.body();
            // The body is read fully here, before the finally block closes the response; a missing
            // body becomes "", which fails parsing below.
            apiResult.rawResponse = responseBody != null ? responseBody.string() : "";
            JSONObject jsonObject = null;
            // Parsed even for non-200 answers so the server's "message" can be used as the error
            // text.
            try {
                jsonObject = new JSONObject(apiResult.rawResponse);
            } catch (JSONException e) {
                // not a JSON object; handled below
            }
            if (response.code() != 200) {
                // For example, a 500 with {"message":"boom"} gives "boom", and a 500 with an HTML
                // page gives "HTTP 500".
                apiResult.errorMessage = jsonObject != null && jsonObject.has("message") ? jsonObject.optString("message") : "HTTP " + response.code();
            } else if (jsonObject == null) {
                apiResult.errorMessage = "Invalid response from server";
            } else if (!jsonObject.optBoolean("success", true)) {
                apiResult.errorMessage = jsonObject.optString("message", "Request failed");
            } else {
                apiResult.response = jsonObject;
            }
        } catch (IOException e) {
            // Some IOExceptions carry no message, so toString is the fallback.
            apiResult.errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return apiResult;
    }

    private interface ProgressCallback {
        void onProgress(int progressPercent);
    }

    /**
     * Streams to a ".part" file next to the target and renames it when complete, so a failed
     * download never leaves a file that looks finished. Returns null on success, otherwise the
     * error message.
     */
    private static String downloadFile(String url, String absolutePathToSave, long expectedLengthInBytes, ProgressCallback progressCallback) {
        String fullUrl = url.startsWith("/") ? ERP_TRIMMED_ROOT + url : url;
        File fileToSave = new File(absolutePathToSave);
        // For a target "/d/a.png" the bytes go to "/d/a.png.part" first.
        File partFile = new File(absolutePathToSave + ".part");
        Response response = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            response = getOkHttpClient().newCall(new Request.Builder().url(fullUrl).get().build()).execute();
            ResponseBody responseBody = response.body();
            if (response.code() != 200 || responseBody == null) {
                // Returning here still runs the finally block, which closes the response.
                return "HTTP " + response.code();
            }
            // contentLength is -1 when the server sends no length, and progress is then never
            // reported.
            long totalBytes = expectedLengthInBytes > 0 ? expectedLengthInBytes : responseBody.contentLength();
            inputStream = responseBody.byteStream();
            outputStream = new FileOutputStream(partFile);
            byte[] buffer = new byte[8192];
            long bytesRead = 0;
            // Starts at -1 so the first computed percent, even 0, is reported.
            int lastProgressPercent = -1;
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
                bytesRead += length;
                if (progressCallback != null && totalBytes > 0) {
                    // With a total of 1,000,000 bytes, the first 8192-byte read gives 0 percent
                    // and 123 reads give 100; the cap keeps a too-small hint from going past 100.
                    int progressPercent = (int) Math.min(100, bytesRead * 100 / totalBytes);
                    if (progressPercent != lastProgressPercent) {
                        lastProgressPercent = progressPercent;
                        progressCallback.onProgress(progressPercent);
                    }
                }
            }
            // Closed before the rename so every byte is on disk, then nulled so the finally block
            // does not close it again.
            outputStream.close();
            outputStream = null;
            // The old target is deleted first so the rename puts the new file in its place.
            if (fileToSave.exists()) {
                fileToSave.delete();
            }
            if (!partFile.renameTo(fileToSave)) {
                return "Could not save the file to " + absolutePathToSave;
            }
            return null;
        } catch (IOException | IllegalArgumentException e) {
            return e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
            if (response != null) {
                response.close();
            }
            // After a successful rename the part file is gone; on any failure this removes the
            // partial bytes.
            if (partFile.exists()) {
                partFile.delete();
            }
        }
    }

    private static String toDownloadResultJson(String errorMessage, String absolutePathToSave) {
        if (errorMessage == null) {
            // JSONObject.quote escapes the path, so quotes or backslashes in it still give valid
            // JSON.
            return "{\"success\":true,\"path\":" + JSONObject.quote(absolutePathToSave) + "}";
        }
        // For example, a 404 gives {"error":"HTTP 404"}.
        return "{\"error\":" + JSONObject.quote(errorMessage) + "}";
    }

    /**
     * A failed close is only printed, so it does not replace the result that was already decided.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports how much of the wrapped body has been written, in whole percent.
     */
    private static final class ProgressRequestBody extends RequestBody {
        private final RequestBody requestBody;
        private final ProgressCallback progressCallback;

        ProgressRequestBody(RequestBody requestBody, ProgressCallback progressCallback) {
            this.requestBody = requestBody;
            this.progressCallback = progressCallback;
        }

        @Override
        public MediaType contentType() {
            return requestBody.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return requestBody.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The wrapped body's length; -1 (unknown) or 0 turns progress reporting off.
            final long totalBytes = contentLength();
            // The forwarding sink counts bytes on their way to the real sink; a fresh counter is
            // built on each writeTo call, so progress restarts if the body is written again.
            BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
                private long bytesWritten = 0;
                private int lastProgressPercent = -1;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    bytesWritten += byteCount;
                    if (totalBytes > 0) {
                        // For example, 8192 of 200,000 bytes gives 819200 / 200000 = 4 percent.
                        int progressPercent = (int) Math.min(100, bytesWritten * 100 / totalBytes);
                        if (progressPercent != lastProgressPercent) {
                            lastProgressPercent = progressPercent;
                            progressCallback.onProgress(progressPercent);
                        }
                    }
                }
            });
            requestBody.writeTo(countingSink);
            // The counting sink buffers, so without this flush the last bytes would not reach the
            // real sink and the final percent would not be reported.
            countingSink.flush();
        }
    }
}
