/*
 * Holds one named quote category parsed from JSON, with the quote items listed under its
 * "quoteItems" array. Each item is built with a back-reference to this category. Items are found
 * by id with a linear scan, and categories compare equal by id alone.
 */
package com.meldelia.bharatiya_janata_party_election_tool.models;

import com.meldelia.boilerplate.utils.FbbUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuoteCategory {
    long id;
    String displayName;
    ArrayList<QuoteItem> quoteItems;

    public String getDisplayName() {
        return displayName;
    }

    public int getNumberOfItems(){
        return  quoteItems.size();
    }

    public QuoteCategory(long id, String displayName, JSONArray jsonArray) {
        this.id = id;
        this.displayName = displayName;
        parseQuoteItemsArr(jsonArray);

    }

    /**
     * Requires the keys "id", "name" and "quoteItems"; a missing one throws JSONException.
     */
    public static QuoteCategory from(JSONObject jsonObject) throws JSONException {
        return new QuoteCategory(jsonObject.getLong("id"), jsonObject.getString("name"),
                jsonObject.getJSONArray("quoteItems"));
    }

    /**
     * Replaces any existing list. An entry that fails to parse is logged and skipped, so the item
     * count can be lower than the array length.
     */
    public void parseQuoteItemsArr(JSONArray quoteItemsArr) {
        quoteItems = new ArrayList<>();
        for (int i = 0; i < quoteItemsArr.length(); i++){
            try {
                quoteItems.add(new QuoteItem(quoteItemsArr.getJSONObject(i), this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public ArrayList<QuoteItem> getQuoteItems() {
        if(quoteItems == null) quoteItems = new ArrayList<>();
        return quoteItems;
    }

    /**
     * Returns the first item with this id, or null when none matches.
     */
    public QuoteItem getQuoteItem(long id) {
        QuoteItem toReturn = null;
        QuoteItem quoteItem;
        for (int i = 0; i < quoteItems.size(); i++) {
            quoteItem = quoteItems.get(i);
            if(quoteItem.getId() == id) {
                toReturn = quoteItem;
                break;
            }
        }
        return toReturn;
    }

    @Override
    public boolean equals(Object obj) {
        // Any other argument, including null, throws a RuntimeException instead of returning
        // false.
        if(obj instanceof QuoteCategory){
            QuoteCategory test = (QuoteCategory) obj;
            return (test.id == id);
        } else {
            log("QuoteCategory equals, this should not happen");
            throw new RuntimeException("QuoteCategory equals, this should not happen : "+ this+",, "+obj);
        }
    }

    @Override
    public String toString() {
        // For id 5, name "Unity" and two items this gives "5 --- Unity ,, 2".
        return id+ " --- "+ displayName+ " ,, "+ getNumberOfItems();
    }

    public static void log(String message){
        FbbUtils.log("QuoteCategory", message);
    }

    public long getId() {
        return id;
    }
}
