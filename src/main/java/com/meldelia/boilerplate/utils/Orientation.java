package com.meldelia.boilerplate.utils;

/**
 * Image orientation. toString gives the server's lower-case form ("landscape"/"portrait"), which
 * from(String) parses back.
 */
public enum Orientation {
    LANDSCAPE,
    PORTRAIT;

    /**
     * Wider than tall is LANDSCAPE; square counts as PORTRAIT.
     */
    public static Orientation from(Size size) {
        return size.getWidth() > size.getHeight() ? LANDSCAPE : PORTRAIT;
    }

    /**
     * Case-insensitive; throws IllegalArgumentException for any other value.
     */
    public static Orientation from(String orientation) {
        // Trimming accepts " landscape "; the English locale keeps the upper-casing stable under
        // locales such as Turkish, where "i" would not become "I".
        return valueOf(orientation.trim().toUpperCase(java.util.Locale.ENGLISH));
    }

    @Override
    public String toString() {
        return name().toLowerCase(java.util.Locale.ENGLISH);
    }
}
