package com.meldelia.bharatiya_janata_party_election_tool.models;

import com.meldelia.boilerplate.utils.FbbFileSystem;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category of clip arts from the catalogue: {id, name, archive:{url, size}, clipArts:["a.png"]}.
 * Its files live in Clip_Arts/<id>/ under the editor-asset extension. Equality is by id only.
 */
public class ClipArtCategory {
    long id;
    String displayName;
    String archiveUrl;
    ArrayList<ClipArt> clipArts;

    /**
     * Each catalogue name becomes a ClipArt that points back to this category, so its file
     * resolves under this working folder. An empty array gives a category with no clip arts.
     */
    public ClipArtCategory(long id, String displayName, String archiveUrl, JSONArray clipArtsArr) throws JSONException {
        this.id = id;
        this.displayName = displayName;
        this.archiveUrl = archiveUrl;
        clipArts = new ArrayList<>();
        for (int i = 0; i < clipArtsArr.length(); i++) {
            clipArts.add(new ClipArt(clipArtsArr.getString(i), this));
        }
    }

    public static ClipArtCategory from(JSONObject jsonObject) throws JSONException {
        // id, name, archive.url and clipArts are all required. Any of them missing throws
        // JSONException, since there are no defaults.
        return new ClipArtCategory(jsonObject.getLong("id"), jsonObject.getString("name"),
                jsonObject.getJSONObject("archive").getString("url"), jsonObject.getJSONArray("clipArts"));
    }

    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ArrayList<ClipArt> getClipArts() {
        return clipArts;
    }

    public File getWorkingFolder() {
        return new File(FbbFileSystem.getClipArtsDirectory(), String.valueOf(id));
    }

    /**
     * Downloaded means every listed clip art is on disk.
     */
    public boolean isDownloaded() {
        // An empty clip art list returns true, so a category that lists nothing counts as
        // downloaded with no file on disk.
        for (ClipArt clipArt : clipArts) {
            if (!clipArt.getFile().exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Downloads the archive of flat image files and unzips it into the working folder.
     */
    public void downloadArchiveFromServerAndExtract(TemplateCategory.DownloadAndExtractArchiveListener listener) {
        // This reuses the template routine, so the same url prefixing, extension renaming and
        // UI-thread callbacks apply.
        TemplateCategory.downloadAndExtractArchive(archiveUrl, getWorkingFolder(), listener);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ClipArtCategory) {
            return ((ClipArtCategory) obj).id == id;
        }
        return false;
    }

    @Override
    public String toString() {
        return id + " --- " + displayName + " ,, " + clipArts.size();
    }
}
