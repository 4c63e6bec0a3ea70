/*
 * Holds one user-named category of exported images and converts it to and from its JSON record.
 * from reads id and displayName, and toJsonObject writes the same two keys back. After
 * construction, only the name can change, through setDisplayName or the public field, so the id
 * that equality uses stays fixed.
 */
package com.meldelia.bharatiya_janata_party_election_tool.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user-named category of exported editor images, stored in My_Works/categories.json as
 * {id, displayName}. Equality is by id only.
 */
public class ExportedEditorImageCategory {
    int id;
    public String displayName;

    public ExportedEditorImageCategory(int id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public static ExportedEditorImageCategory from(JSONObject jsonObject) throws JSONException {
        // getInt and getString throw JSONException for a missing key, so a record that lacks
        // either key is not loaded.
        return new ExportedEditorImageCategory(jsonObject.getInt("id"), jsonObject.getString("displayName"));
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        // A JSONException is caught and logged here, so callers get the keys put before the
        // failure instead of an exception.
        try {
            jsonObject.put("id", id);
            jsonObject.put("displayName", displayName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public int getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ExportedEditorImageCategory) {
            return ((ExportedEditorImageCategory) obj).id == id;
        }
        return false;
    }

    @Override
    public String toString() {
        return id + " --- " + displayName;
    }
}
