package com.meldelia.bharatiya_janata_party_election_tool.utils;

import android.content.Context;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.boilerplate.base.FbbApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The languages a text layer can be typed in (ENGLISH, HINDI), plus the character sets that
 * CharacterLayer draws from (ANIMAL ... VALENTINE). Each value has its own set of fonts in
 * CustomFontsManager. toString() is what gets stored in prefs, JSON and the database, and what the
 * language spinner shows; from(String) reads it back.
 */
public enum CustomFontLanguage {
    ENGLISH, HINDI,
    ANIMAL, ANONYMOUS, ARROW, BUBBLE, EMOTICON, GENERAL, HUMAN, MEME, SIGN, SKULL, VALENTINE;

    @Override
    public String toString() {
        // name() is the stored form, so renaming a constant breaks values already saved in prefs,
        // JSON and the database: from() would read them back as ENGLISH.
        return this.name();
    }

    /**
     * Matching ignores case. An unknown or empty string gives ENGLISH, so old or foreign values
     * still open as plain text.
     */
    public static CustomFontLanguage from(String str) {
        if (str != null) {
            for (CustomFontLanguage customFontLanguage : values()) {
                // The input is trimmed before matching, so " hindi " gives HINDI. A null string
                // skips the loop and gives ENGLISH.
                if (customFontLanguage.name().equalsIgnoreCase(str.trim())) {
                    return customFontLanguage;
                }
            }
        }
        return ENGLISH;
    }

    /**
     * The languages text can be typed in, in spinner order. The character sets are left out.
     */
    public static List<CustomFontLanguage> getValuesAsList() {
        List<CustomFontLanguage> list = new ArrayList<>();
        list.add(ENGLISH);
        // HINDI is offered only when getLocaleLanguage() would also give HINDI.
        if (!FbbApplication.isEnglishBasedVersionOnly()) {
            list.add(HINDI);
        }
        return list;
    }

    /**
     * The language of this app's audience: HINDI, or ENGLISH for an English-only version.
     */
    public static CustomFontLanguage getLocaleLanguage() {
        if (FbbApplication.isEnglishBasedVersionOnly()) {
            return ENGLISH;
        }
        return HINDI;
    }

    /**
     * The name of the language in its own script followed by the English name, e.g. "हिंदी (Hindi)".
     */
    public String getPlusEnglishCallingName(Context context) {
        switch (this) {
            case ENGLISH:
                return context.getString(R.string.edutil_customFontLanguageCallingName_english);
            case HINDI:
                return context.getString(R.string.edutil_customFontLanguageCallingName_hindi);
            default:
                // Character sets have no calling name, so their constant name is shown.
                return toString();
        }
    }

    /**
     * Sample text shown in each font of this language, e.g. by the font chooser.
     */
    public String getDefaultDisplayText() {
        switch (this) {
            case ENGLISH:
                return "Hello";
            case HINDI:
                return "\u0928\u092e\u0938\u094d\u0924\u0947";   // नमस्ते
            default:
                // This takes the first three characters of the set. Every character set needs at
                // least three, or the String constructor throws IndexOutOfBoundsException.
                return new String(CustomFontsManager.getSupportedCharactersOf(this), 0, 3);
        }
    }

    /**
     * getDefaultDisplayText() in the legacy ASCII encoding of the ASCII-only fonts of this
     * language (the same text for languages that have none).
     */
    public String getDefaultDisplayTextInAscii() {
        switch (this) {
            case HINDI:
                return "ueLrs";   // नमस्ते in the Kruti Dev layout, as UnicodeToAsciiConverter gives it
            default:
                return getDefaultDisplayText();
        }
    }
}
