/*
 * Describes one template category and supplies the archive download-and-unzip routine that the
 * clip art and background frame categories reuse. A background task fetches the archive into a
 * temporary zip, extracts it entry by entry into the target folder, and deletes the temp file
 * whichever way that ends. The task returns one string, null for success and an error message
 * otherwise, and onPostExecute turns that string into listener calls. Every directory and file
 * path is checked against the target folder before it is created.
 */
package com.meldelia.bharatiya_janata_party_election_tool.models;

import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.AsyncTaskV2;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbFileSystem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category of templates from the catalogue: {id, name, isInstantTemplate, archive:{url, size}}.
 * Its archive is a zip of template folders ("<templateFolderName>/configuration.json", icon.png
 * and assets) extracted into Templates/<id>/. Equality is by id only.
 */
public class TemplateCategory {
    long id;
    String displayName;
    boolean isInstantTemplate;
    String archiveUrl;

    public TemplateCategory(long id, String displayName, boolean isInstantTemplate, String archiveUrl) {
        this.id = id;
        this.displayName = displayName;
        this.isInstantTemplate = isInstantTemplate;
        this.archiveUrl = archiveUrl;
    }

    public static TemplateCategory from(JSONObject jsonObject) throws JSONException {
        // isInstantTemplate is optional and defaults to false, while id, name and archive.url are
        // required.
        return new TemplateCategory(jsonObject.getLong("id"), jsonObject.getString("name"),
                jsonObject.optBoolean("isInstantTemplate", false),
                jsonObject.getJSONObject("archive").getString("url"));
    }

    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isInstantTemplate() {
        return isInstantTemplate;
    }

    public File getWorkingFolder() {
        return new File(FbbFileSystem.getTemplatesDirectory(), String.valueOf(id));
    }

    /**
     * Downloaded means the category folder holds at least one template folder.
     */
    public boolean isDownloaded() {
        // list() returns null when the folder is missing or is not a directory, which counts as
        // not downloaded, and any single entry is enough to count as downloaded.
        String[] list = getWorkingFolder().list();
        return list != null && list.length > 0;
    }

    /**
     * In the shown code, progress is reported only once, as 100, just before success.
     */
    public interface DownloadAndExtractArchiveListener {
        void onDownloadAndExtractArchiveProgress(int progress);

        void onDownloadAndExtractArchiveSuccess();

        void onDownloadAndExtractArchiveError(String errorMessage);
    }

    /**
     * Downloads the archive to a temp file and unzips it into the working folder on a background
     * thread. The listener is called on the UI thread.
     */
    public void downloadArchiveFromServerAndExtract(final DownloadAndExtractArchiveListener listener) {
        downloadAndExtractArchive(archiveUrl, getWorkingFolder(), listener);
    }

    /**
     * Shared by the clip art and background frame categories. A "/"-relative url is prefixed with
     * FbbApi.ERP_TRIMMED_ROOT. Entries keep their names when they are icon.png or
     * configuration.json; every other file gets the editor-asset extension, as in
     * FbbFileSystem.extractInitialTemplatesIfRequired.
     */
    static void downloadAndExtractArchive(final String url, final File targetFolder, final DownloadAndExtractArchiveListener listener) {
        AsyncTaskV2<String, String, String> asyncTaskV2 = new AsyncTaskV2<String, String, String>() {
            @Override
            protected String doInBackground(String... strings) {
                File tempFile = null;
                try {
                    // Extraction starts only after the whole download has succeeded into this temp
                    // file, and the finally block deletes the file on every path.
                    tempFile = File.createTempFile("archive_", ".zip");
                    String downloadUrl = url.startsWith("/") ? FbbApi.ERP_TRIMMED_ROOT + url : url;
                    // The download blocks this worker thread, and only the presence of a success
                    // key in the returned JSON is checked, not its value.
                    JSONObject downloadResponse = new JSONObject(FbbApi.downloadFileFromNetworkSync(downloadUrl, tempFile.getAbsolutePath()));
                    if (!downloadResponse.has("success")) {
                        return "Download failed : " + downloadResponse;
                    }
                    extractArchive(tempFile, targetFolder);
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception's toString, e.g. "java.io.IOException: Archive entry outside
                    // target folder: x", becomes the error message.
                    return "" + e;
                } finally {
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                }
            }

            @Override
            protected Executor getPreferredExecutor() {
                return EXECUTORS.PARALLEL;
            }

            @Override
            public void cancelAsyncTask(boolean interrupt) {
                // The interrupt argument is ignored, and cancellation always requests
                // interruption.
                cancel(true);
            }

            @Override
            protected void onPostExecute(String errorMessage) {
                if (errorMessage == null) {
                    listener.onDownloadAndExtractArchiveProgress(100);
                    listener.onDownloadAndExtractArchiveSuccess();
                } else {
                    listener.onDownloadAndExtractArchiveError(errorMessage);
                }
            }
        };
        asyncTaskV2.executeOnPreferredExecutor();
    }

    static void extractArchive(File zipFile, File targetFolder) throws IOException {
        targetFolder.mkdirs();
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        ZipEntry ze;
        int count;
        byte[] buffer = new byte[1024];
        while ((ze = zis.getNextEntry()) != null) {
            String filename = ze.getName();
            // Files also create their own parent folders, so archives without directory entries
            // still extract.
            if (ze.isDirectory()) {
                File dir = new File(targetFolder, filename);
                ensureInsideFolder(targetFolder, dir);
                dir.mkdirs();
                continue;
            }
            // contains is tested on the full entry path, so "t1/icon.png" keeps its name while
            // "t1/bg.png" gets the editor-asset extension.
            if (!filename.contains("icon.png") && !filename.contains("configuration.json")) {
                filename = FileIconLoader.changeFileExtensionToEditorAsset(filename);
            }
            File outFile = new File(targetFolder, filename);
            // An entry such as "../other/x" throws IOException before anything is written for it,
            // which stops extraction of the later entries.
            ensureInsideFolder(targetFolder, outFile);
            outFile.getParentFile().mkdirs();
            FileOutputStream fout = new FileOutputStream(outFile);
            // read returns -1 at the end of the current entry, so each pass of this loop copies
            // exactly one file.
            while ((count = zis.read(buffer)) != -1) {
                fout.write(buffer, 0, count);
            }
            fout.close();
            zis.closeEntry();
        }
        zis.close();
    }

    private static void ensureInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The added separator rejects siblings that share a prefix: with base /d/5, the path
        // /d/5/t1/a passes but /d/55/a fails. The folder itself is allowed, for a root directory
        // entry.
        if (!path.equals(base) && !path.startsWith(base + File.separator)) {
            throw new IOException("Archive entry outside target folder: " + file.getName());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TemplateCategory) {
            return ((TemplateCategory) obj).id == id;
        }
        return false;
    }

    @Override
    public String toString() {
        return id + " --- " + displayName + " ,, instant : " + isInstantTemplate;
    }
}
