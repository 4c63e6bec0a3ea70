/*
 * Holds one quote read from JSON: its id, its text in Unicode and in ASCII form, and the category
 * it belongs to.
 */
package com.meldelia.bharatiya_janata_party_election_tool.models;

import org.json.JSONException;
import org.json.JSONObject;

public class QuoteItem {
    long id;
    private String textContentInUnicode;
    private String textContentInAscii;
    QuoteCategory quoteCategory;

    /**
     * The keys "id", "textContentInUnicode" and "textContentInAscii" are all required. A missing
     * one throws JSONException, and QuoteCategory then skips the item.
     */
    public QuoteItem(JSONObject jsonObject, QuoteCategory quoteCategory) throws JSONException {
        id = jsonObject.getLong("id");
        textContentInUnicode = jsonObject.getString("textContentInUnicode");
        textContentInAscii = jsonObject.getString("textContentInAscii");
        this.quoteCategory = quoteCategory;
    }

    public long getId() {
        return id;
    }

    public String getTextContentInUnicode(){
        return textContentInUnicode;
    }

    public String getTextContentInAscii(){
        return textContentInAscii;
    }

    @Override
    public boolean equals(Object obj) {
        return toString().equals(obj.toString());
    }

    @Override
    public String toString() {
        return textContentInUnicode;
    }

    public QuoteCategory getQuoteCategory(){
        return quoteCategory;
    }
}
