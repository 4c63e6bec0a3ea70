/*
 * Turns one catalogue entry into a category that owns its frames and knows where they live on
 * disk. The constructor wraps each listed filename in a BackgroundFrame that points back at this
 * category, so each frame's getFile resolves under getWorkingFolder. isDownloaded checks those
 * files, and downloadArchiveFromServerAndExtract hands the archive url and folder to the shared
 * downloader in TemplateCategory.
 */
package com.meldelia.bharatiya_janata_party_election_tool.models;

import com.meldelia.boilerplate.utils.FbbFileSystem;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category of background frames from the catalogue: {id, name, archive:{url, size}, backgroundFrames:["a.png"]}.
 * Its files live in Background_Frames/<id>/ under the editor-asset extension. Equality is by id only.
 */
public class BackgroundFrameCategory {
    long id;
    String displayName;
    String archiveUrl;
    ArrayList<BackgroundFrame> backgroundFrames;

    public BackgroundFrameCategory(long id, String displayName, String archiveUrl, JSONArray backgroundFramesArr) throws JSONException {
        this.id = id;
        this.displayName = displayName;
        this.archiveUrl = archiveUrl;
        backgroundFrames = new ArrayList<>();
        // An empty backgroundFrames array gives a category with no frames.
        for (int i = 0; i < backgroundFramesArr.length(); i++) {
            backgroundFrames.add(new BackgroundFrame(backgroundFramesArr.getString(i), this));
        }
    }

    public static BackgroundFrameCategory from(JSONObject jsonObject) throws JSONException {
        // getLong, getString and the nested archive lookup throw JSONException when a key is
        // missing, so an entry without id, name, archive.url or backgroundFrames is rejected as a
        // whole.
        return new BackgroundFrameCategory(jsonObject.getLong("id"), jsonObject.getString("name"),
                jsonObject.getJSONObject("archive").getString("url"), jsonObject.getJSONArray("backgroundFrames"));
    }

    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ArrayList<BackgroundFrame> getBackgroundFrames() {
        return backgroundFrames;
    }

    public File getWorkingFolder() {
        // The path is computed afresh from the id on each call, and nothing is created on disk
        // here.
        return new File(FbbFileSystem.getBackgroundFramesDirectory(), String.valueOf(id));
    }

    /**
     * Downloaded means every listed frame is on disk.
     */
    public boolean isDownloaded() {
        // With no frames listed, the loop does nothing and the category counts as downloaded.
        for (BackgroundFrame backgroundFrame : backgroundFrames) {
            if (!backgroundFrame.getFile().exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Downloads the archive of flat image files and unzips it into the working folder.
     */
    public void downloadArchiveFromServerAndExtract(TemplateCategory.DownloadAndExtractArchiveListener listener) {
        TemplateCategory.downloadAndExtractArchive(archiveUrl, getWorkingFolder(), listener);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BackgroundFrameCategory) {
            return ((BackgroundFrameCategory) obj).id == id;
        }
        return false;
    }

    @Override
    public String toString() {
        // Debug form such as "7 --- Flags ,, 12", where the last number is the frame count.
        return id + " --- " + displayName + " ,, " + backgroundFrames.size();
    }
}
