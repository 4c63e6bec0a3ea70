package com.meldelia.bharatiya_janata_party_election_tool.models;

import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.FbbFileSystem;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One clip art image of a category, named as in the catalogue (e.g. "a.png"). Without a known
 * category the file is looked up in the bundled Clip_Arts/General folder.
 */
public class ClipArt {
    String filename;
    ClipArtCategory clipArtCategory;

    public ClipArt(String filename, ClipArtCategory clipArtCategory) {
        this.filename = filename;
        this.clipArtCategory = clipArtCategory;
    }

    /**
     * The folder comes from the category's working folder, or from the bundled General folder when
     * there is no category. The name gets the editor-asset extension because extracted archives
     * store files that way.
     */
    public File getFile() {
        File folder = clipArtCategory != null ? clipArtCategory.getWorkingFolder()
                : new File(FbbFileSystem.getClipArtsDirectory(), "General");
        return new File(folder, FileIconLoader.changeFileExtensionToEditorAsset(filename));
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // -1 stands for "no category", the General folder case.
        jsonObject.put("clipArtCategoryId", clipArtCategory != null ? clipArtCategory.getId() : -1);
        jsonObject.put("filename", filename);
        return jsonObject;
    }

    @Override
    public String toString() {
        return filename;
    }
}
