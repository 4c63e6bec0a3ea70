package com.meldelia.bharatiya_janata_party_election_tool.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.meldelia.boilerplate.utils.FbbUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * One font a text or character layer can use: either bundled in assets (fonts/...) or downloaded
 * into FbbFileSystem.getCustomFontsDirectory(). Fonts are identified by id within their language;
 * CustomFontsManager creates them.
 */
public class CustomFont {
    private String id;
    private CustomFontLanguage language;
    private String assetPath;          // set for inbuilt fonts
    private File file;                 // set for downloaded fonts
    private boolean isUnicodeSupported;
    private boolean isUpperCaseOnly;
    private int defaultFontSize;
    private char[] supportedCharacters;
    private Typeface typeface;

    /**
     * getTypeface uses assetPath when it is set and only otherwise uses file.
     */
    CustomFont(String id, CustomFontLanguage language, String assetPath, File file, boolean isUnicodeSupported,
               boolean isUpperCaseOnly, int defaultFontSize, char[] supportedCharacters) {
        this.id = id;
        this.language = language;
        this.assetPath = assetPath;
        this.file = file;
        this.isUnicodeSupported = isUnicodeSupported;
        this.isUpperCaseOnly = isUpperCaseOnly;
        this.defaultFontSize = defaultFontSize;
        this.supportedCharacters = supportedCharacters;
    }

    String getId() {
        return id;
    }

    public CustomFontLanguage getLanguage() {
        return language;
    }

    /**
     * Loaded once and kept. A font file that cannot be read gives the default typeface.
     */
    public Typeface getTypeface(Context context) {
        // The DEFAULT fallback is cached too, so a failed load is not retried for this instance.
        if (typeface == null) {
            try {
                if (assetPath != null) {
                    typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                } else {
                    typeface = Typeface.createFromFile(file);
                }
            } catch (Exception e) {
                FbbUtils.log("CustomFont", "Failed to load font " + id + " : " + e.getMessage());
                typeface = Typeface.DEFAULT;
            }
        }
        return typeface;
    }

    /**
     * Text size in dp that this font looks right at.
     */
    public int getDefaultFontSize() {
        return defaultFontSize;
    }

    /**
     * False for legacy-encoded fonts (e.g. Kruti Dev), which must be given the ASCII form of the
     * text (see UnicodeToAsciiConverter).
     */
    public boolean isUnicodeSupported() {
        return isUnicodeSupported;
    }

    public boolean isUpperCaseOnly() {
        return isUpperCaseOnly;
    }

    /**
     * The characters of a character-set font (CharacterLayer); empty for text fonts.
     */
    public char[] getSupportedCharacters() {
        return supportedCharacters;
    }

    /**
     * Only the identity pair is written. Size, paths and characters are not.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("language", language.toString());
        return jsonObject;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CustomFont)) {
            return false;
        }
        CustomFont other = (CustomFont) o;
        // Only id and language count, matching hashCode. A null id makes both of them throw.
        return id.equals(other.id) && language == other.language;
    }

    @Override
    public int hashCode() {
        return id.hashCode() * 31 + language.hashCode();
    }

    @Override
    public String toString() {
        return language + "/" + id;
    }
}
