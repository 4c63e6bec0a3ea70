/*
 * Resolves one background frame's catalogue name to a file on disk and turns it into JSON for
 * saving. getFile builds the path from the owning category's working folder, or from the shared
 * frames directory when there is no category, and toJsonObject records the category id with the
 * name.
 */
package com.meldelia.bharatiya_janata_party_election_tool.models;

import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.FbbFileSystem;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One frame image of a category, named as in the catalogue (e.g. "f1.png"). Without a known
 * category the file is looked up directly in Background_Frames.
 */
public class BackgroundFrame {
    String filename;
    BackgroundFrameCategory backgroundFrameCategory;

    public BackgroundFrame(String filename, BackgroundFrameCategory backgroundFrameCategory) {
        this.filename = filename;
        this.backgroundFrameCategory = backgroundFrameCategory;
    }

    public File getFile() {
        File folder = backgroundFrameCategory != null ? backgroundFrameCategory.getWorkingFolder()
                : FbbFileSystem.getBackgroundFramesDirectory();
        // The JSON keeps the catalogue name, while the name on disk carries the editor-asset
        // extension.
        return new File(folder, FileIconLoader.changeFileExtensionToEditorAsset(filename));
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // -1 marks a frame with no category, which matches the fallback folder that getFile uses.
        jsonObject.put("backgroundFrameCategoryId", backgroundFrameCategory != null ? backgroundFrameCategory.getId() : -1);
        jsonObject.put("filename", filename);
        return jsonObject;
    }

    @Override
    public String toString() {
        return filename;
    }
}
