/*
 * Lists the shapes a layer can take, each with a drawable used as its thumbnail, and parses a
 * shape back from its name.
 */
package com.meldelia.bharatiya_janata_party_election_tool.models;

import com.meldelia.bharatiya_janata_party_election_tool.R;

public enum  ShapeOfLayerType {
    CIRCLE, ARC, DIAGONAL, POLYGON, STAR;
    @Override
    public String toString() {
        return name().toUpperCase();
    }

    public static ShapeOfLayerType from(String name){
        ShapeOfLayerType ret = null;
        // Matching ignores case, so "star" and "Star" both give STAR. An unknown name gives null,
        // and a null name throws NullPointerException.
        switch (name.toUpperCase()) {
            case "CIRCLE":
                ret = CIRCLE;
                break;
            case "ARC":
                ret = ARC;
                break;
            case "DIAGONAL":
                ret = DIAGONAL;
                break;
            case "POLYGON":
                ret = POLYGON;
                break;
            case "STAR":
                ret = STAR;
                break;
        }
        return ret;
    }

    public int getThumbnailResource(){
        // Every constant has its own case, so no constant returns the default 0.
        int ret = 0;
        switch (this){
            case CIRCLE:
                ret = R.drawable.ic_shape_of_layer_circle;
                break;
            case ARC:
                ret = R.drawable.ic_shape_of_layer_arc;
                break;
            case DIAGONAL:
                ret = R.drawable.ic_shape_of_layer_diagonal;
                break;
            case POLYGON:
                ret = R.drawable.ic_shape_of_layer_polygon;
                break;
            case STAR:
                ret = R.drawable.ic_shape_of_layer_star;
                break;
        }
        return ret;
    }
}
