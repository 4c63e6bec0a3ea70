/*
 * Holds one named pattern category parsed from JSON, with the pattern items listed under its
 * "patternItems" array. Each item gets a back-reference to the category and later uses its id to
 * name the item's cached image file. The id is therefore assigned before the items are parsed.
 * Items are found by id with a linear scan, and categories compare equal by id alone.
 */
package com.meldelia.bharatiya_janata_party_election_tool.models;

import com.meldelia.boilerplate.utils.FbbUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatternCategory {
    long id;
    String displayName;
    ArrayList<PatternItem> patternItems;

    public String getDisplayName() {
        return displayName;
    }

    public int getNumberOfItems(){
        return  patternItems.size();
    }

    public PatternCategory(long id, String displayName, JSONArray jsonArray) {
        this.id = id;
        this.displayName = displayName;
        parsePatternItemsArr(jsonArray);

    }

    /**
     * Requires the keys "id", "name" and "patternItems"; a missing one throws JSONException.
     */
    public static PatternCategory from(JSONObject jsonObject) throws JSONException {
        return new PatternCategory(jsonObject.getLong("id"), jsonObject.getString("name"),
                jsonObject.getJSONArray("patternItems"));
    }

    /**
     * Replaces any existing list. An entry that fails to parse is logged and skipped, so the item
     * count can be lower than the array length.
     */
    public void parsePatternItemsArr(JSONArray patternArr) {
        patternItems = new ArrayList<>();
        for (int i = 0; i < patternArr.length(); i++){
            try {
                patternItems.add(new PatternItem(patternArr.getJSONObject(i), this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public ArrayList<PatternItem> getPatternItems() {
        if(patternItems == null) patternItems = new ArrayList<>();
        return patternItems;
    }

    /**
     * Returns the first item with this id, or null when none matches.
     */
    public PatternItem getPatternItem(long id) {
        PatternItem toReturn = null;
        PatternItem patternItem;
        for (int i = 0; i < patternItems.size(); i++) {
            patternItem = patternItems.get(i);
            if(patternItem.getId() == id) {
                toReturn = patternItem;
                break;
            }
        }
        return toReturn;
    }

    @Override
    public boolean equals(Object obj) {
        // Any other argument, including null, throws a RuntimeException instead of returning
        // false.
        if(obj instanceof PatternCategory){
            PatternCategory test = (PatternCategory) obj;
            return (test.id == id);
        } else {
            log("PatternCategory equals, this should not happen");
            throw new RuntimeException("PatternCategory equals, this should not happen : "+ this+",, "+obj);
        }
    }

    @Override
    public String toString() {
        return id+ " --- "+ displayName+ " ,, "+ getNumberOfItems();
    }

    public static void log(String message){
        FbbUtils.log("PatternCategory", message);
    }

    public long getId() {
        return id;
    }
}
