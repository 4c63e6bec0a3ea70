/*
 * Parses one tagged-image catalogue entry and maps it to its local full-size file. from makes
 * server-relative urls absolute. getAvailableFullSizeImageFile derives the path from the id alone,
 * so it names where the file belongs whether or not it has been downloaded.
 */
package com.meldelia.bharatiya_janata_party_election_tool.models;

import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbFileSystem;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A meme base image from the catalogue: {id, personId, categoryId, image:{url}}. The full-size file
 * is kept in Tagged_Images/<id>.<editor-asset extension> once downloaded.
 */
public class TaggedImage {
    long id;
    long personId;
    long categoryId;
    String imageUrl;

    public TaggedImage(long id, long personId, long categoryId, String imageUrl) {
        this.id = id;
        this.personId = personId;
        this.categoryId = categoryId;
        this.imageUrl = imageUrl;
    }

    public static TaggedImage from(JSONObject jsonObject) throws JSONException {
        String url = jsonObject.getJSONObject("image").getString("url");
        // A url such as "/x.jpg" becomes FbbApi.ERP_TRIMMED_ROOT + "/x.jpg", and absolute urls
        // pass through unchanged.
        if (url.startsWith("/")) {
            url = FbbApi.ERP_TRIMMED_ROOT + url;
        }
        // personId and categoryId are optional and default to -1, while id and image.url are
        // required.
        return new TaggedImage(jsonObject.getLong("id"), jsonObject.optLong("personId", -1),
                jsonObject.optLong("categoryId", -1), url);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public File getAvailableFullSizeImageFile() {
        // The name is always built from "<id>.jpg", e.g. id 42 gives "42.jpg" with the
        // editor-asset extension applied.
        return new File(FbbFileSystem.getTaggedImagesDirectory(), FileIconLoader.changeFileExtensionToEditorAsset(id + ".jpg"));
    }

    @Override
    public String toString() {
        return id + " --- " + imageUrl;
    }
}
