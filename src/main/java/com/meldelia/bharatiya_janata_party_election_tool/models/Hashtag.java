/*
 * Holds a hashtag name stored without any '#' characters, plus a flag for whether the tag is
 * custom, and renders it back with a leading '#' on request.
 */
package com.meldelia.bharatiya_janata_party_election_tool.models;

public class Hashtag {

    public static final int MIN_LENGTH = 2;
    private String name;
    private boolean isCustom;

    public boolean isCustom() {
        return isCustom;
    }

    public Hashtag(String hashtagName, boolean isCustom) {
        // Every '#' is removed, not just a leading one, so "#a#b" becomes "ab".
        if(hashtagName.contains("#")) {
            this.name = hashtagName.replace("#", "");
        } else {
            this.name = hashtagName;
        }
        this.isCustom = isCustom;
    }

    public Hashtag(String hashtagName) {
        if(hashtagName.contains("#")) {
            this.name = hashtagName.replace("#", "");
        } else {
            this.name = hashtagName;
        }
        this.isCustom = false;
    }

    public String getName() {
        return name;
    }

    /**
     * Stores the name as given, without removing any '#'.
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return toString().equals(o.toString());
    }

    @Override
    public String toString() {
        return name;
    }

    public String toHashtagString(){
        return "#"+ name;
    }

    public static Hashtag from(String str){
        // The constructor strips '#' again, and the result is never custom.
        if(str.contains("#")) {
            str = str.replace("#", "");
        }
        return new Hashtag(str);
    }

}
