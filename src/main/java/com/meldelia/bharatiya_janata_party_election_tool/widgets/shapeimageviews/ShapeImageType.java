/*
 * Defines four shape kinds, turns a shape name into one of them regardless of case, and maps each
 * kind to a drawable resource id used as its thumbnail. The method from is an instance method, so
 * it has to be called on an existing constant.
 */
package com.meldelia.bharatiya_janata_party_election_tool.widgets.shapeimageviews;

import com.meldelia.bharatiya_janata_party_election_tool.R;

public enum ShapeImageType {
    // With full name, must add it here and in "from" function and "getThumbnailResource"
    CIRCLE,
    HEART,
    STAR,
    DIAMOND;

    @Override
    public String toString() {
        // Constant names are already upper case, so this returns the same text as name().
        return name().toUpperCase();
    }

    /**
     * "heart" and "Heart" both give HEART; a name that matches no case returns null, and a null
     * value throws at toUpperCase.
     */
    public ShapeImageType from(String value) {
        ShapeImageType ret = null;
        switch (value.toUpperCase()) {
            case "CIRCLE":
                ret = CIRCLE;
                break;
            case "HEART":
                ret = HEART;
                break;
            case "STAR":
                ret = STAR;
                break;
            case "DIAMOND":
                ret = DIAMOND;
                break;
        }
        return ret;
    }

    public int getThumbnailResource() {
        // Stays 0 only for a constant with no case below; each of the four current constants has
        // one.
        int ret = 0;
        switch (this) {
            case CIRCLE:
                ret = R.drawable.ic_text_color_black;
                break;
            case HEART:
                ret = R.drawable.ic_close_black;
                break;
            case STAR:
                ret = R.drawable.ic_delete_black;
                break;
            case DIAMOND:
                ret = R.drawable.ic_arrow_bottom_black;
                break;
        }
        return ret;
    }
}
