package com.meldelia.bharatiya_janata_party_election_tool.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category (e.g. a movie) of tagged images: {id, name}. toString() is the name, which the spinners
 * show.
 */
public class TaggedImageCategory {
    long id;
    String name;

    public TaggedImageCategory(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public static TaggedImageCategory from(JSONObject jsonObject) throws JSONException {
        // id and name are both required. Either one missing throws JSONException.
        return new TaggedImageCategory(jsonObject.getLong("id"), jsonObject.getString("name"));
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
