/*
 * Keeps one manager per CustomFontLanguage, created on first request. Each manager lists the fonts
 * that language can be drawn with and turns a stored font id back into a CustomFont. Inbuilt fonts
 * are built once, in the constructor, from a fixed table of asset paths. Downloaded fonts are
 * rebuilt from a folder listing on every call, so a font saved into the language's folder is found
 * without any registration step. Id lookup searches the inbuilt list before the folder. For the
 * character-set languages, getSupportedCharactersOf supplies the characters both to their single
 * inbuilt font and to CustomFontLanguage for its sample text.
 */
package com.meldelia.bharatiya_janata_party_election_tool.utils;

import android.content.Context;

import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The fonts of one CustomFontLanguage (one shared instance per language).
 * <p>
 * Inbuilt fonts are bundled under assets/fonts/; the first one of a language is its default.
 * Downloaded fonts live in FbbFileSystem.getCustomFontsDirectory()/&lt;language toString()&gt;/&lt;font id&gt;.ttf
 * (or .otf): whoever downloads a font (BrowseNewFontsFragment) saves it there, and it is found
 * from then on, by its id, like an inbuilt one.
 */
public class CustomFontsManager {
    /**
     * Size in dp given to every inbuilt and downloaded text font; character-set fonts use
     * DEFAULT_CHARACTER_FONT_SIZE_IN_DP instead.
     */
    private static final int DEFAULT_TEXT_FONT_SIZE_IN_DP = 44;
    private static final int DEFAULT_CHARACTER_FONT_SIZE_IN_DP = 100;
    /**
     * One asset shared by all eleven character-set languages; each manager wraps it in its own
     * CustomFont, differing only in id, language and characters.
     */
    private static final String CHARACTERS_FONT_ASSET = "fonts/characters/characters.ttf";

    /**
     * Filled on the first request for each language and never cleared, so a manager and its
     * inbuilt CustomFont objects, with their loaded typefaces, are reused for the life of the
     * process.
     */
    private static HashMap<CustomFontLanguage, CustomFontsManager> sharedInstances = new HashMap<>();

    private CustomFontLanguage language;
    /**
     * Built once in the constructor and never empty, because every branch of
     * initInbuiltCustomFonts adds at least one font; getDefaultCustomFont relies on this.
     */
    private List<CustomFont> inbuiltCustomFonts = new ArrayList<>();

    private CustomFontsManager(CustomFontLanguage language) {
        this.language = language;
        initInbuiltCustomFonts();
    }

    /**
     * Synchronized, so two threads asking for the same language get the same manager rather than
     * two.
     */
    public static synchronized CustomFontsManager getSharedInstance(Context context, CustomFontLanguage language) {
        CustomFontsManager customFontsManager = sharedInstances.get(language);
        if (customFontsManager == null) {
            customFontsManager = new CustomFontsManager(language);
            sharedInstances.put(language, customFontsManager);
        }
        return customFontsManager;
    }

    private void initInbuiltCustomFonts() {
        switch (language) {
            case ENGLISH:
                addInbuiltFont("english_sans", "fonts/english/english_sans.ttf", true);
                addInbuiltFont("english_serif_bold", "fonts/english/english_serif_bold.ttf", true);
                break;
            case HINDI:
                addInbuiltFont("hindi_unicode", "fonts/hindi/hindi_unicode.ttf", true);
                // legacy-encoded font: shows the Kruti Dev ASCII form of the text
                addInbuiltFont("kruti_dev_010", "fonts/hindi/kruti_dev_010.ttf", false);
                break;
            // Ids come out as the lower-cased language name plus "_characters"; for example,
            // ANIMAL gives "animal_characters".
            default:
                // every character set draws from the same symbol font
                inbuiltCustomFonts.add(new CustomFont(language.toString().toLowerCase() + "_characters", language,
                        CHARACTERS_FONT_ASSET, null, true, false, DEFAULT_CHARACTER_FONT_SIZE_IN_DP,
                        getSupportedCharactersOf(language)));
                break;
        }
    }

    /**
     * Used only for the text languages: each font is mixed-case, has no file, uses the default
     * text size and carries an empty character list.
     */
    private void addInbuiltFont(String id, String assetPath, boolean isUnicodeSupported) {
        inbuiltCustomFonts.add(new CustomFont(id, language, assetPath, null, isUnicodeSupported, false,
                DEFAULT_TEXT_FONT_SIZE_IN_DP, new char[0]));
    }

    /**
     * Returns the manager's own list rather than a copy, so changing it changes what
     * getDefaultCustomFont and getCustomFontFromId see.
     */
    public List<CustomFont> getInbuiltCustomFonts() {
        return inbuiltCustomFonts;
    }

    /**
     * The first font added in initInbuiltCustomFonts: english_sans for ENGLISH, hindi_unicode for
     * HINDI, the single symbol font for a character set.
     */
    public CustomFont getDefaultCustomFont() {
        return inbuiltCustomFonts.get(0);
    }

    /**
     * The fonts of this language found in the downloaded-fonts folder, read afresh on every call.
     */
    public List<CustomFont> getDownloadedCustomFonts() {
        List<CustomFont> downloadedCustomFonts = new ArrayList<>();
        // If the language folder is missing or cannot be listed, listFiles returns null and the
        // result is an empty list.
        File[] files = new File(FbbFileSystem.getCustomFontsDirectory(), language.toString()).listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                String lowerCaseName = name.toLowerCase();
                // Directories are skipped, and the extension test ignores case, so "Font.TTF" is
                // accepted too.
                if (file.isFile() && (lowerCaseName.endsWith(".ttf") || lowerCaseName.endsWith(".otf"))) {
                    // Both extensions are four characters long, so dropping the last four gives an
                    // id that keeps its original case: "my_font.ttf" gives "my_font". Every
                    // downloaded font counts as Unicode and mixed-case.
                    downloadedCustomFonts.add(new CustomFont(name.substring(0, name.length() - 4), language, null, file,
                            true, false, DEFAULT_TEXT_FONT_SIZE_IN_DP, new char[0]));
                }
            }
        }
        return downloadedCustomFonts;
    }

    /**
     * Inbuilt fonts first, then downloaded ones; null if no font of this language has the id.
     */
    public CustomFont getCustomFontFromId(String id) {
        // Ids are compared exactly and case-sensitively. A null id matches nothing and ends in
        // null. A downloaded file whose id equals an inbuilt id is never returned, because the
        // inbuilt list is searched first.
        for (CustomFont customFont : inbuiltCustomFonts) {
            if (customFont.getId().equals(id)) {
                return customFont;
            }
        }
        // Rescans the folder on every lookup that the inbuilt fonts miss.
        for (CustomFont customFont : getDownloadedCustomFonts()) {
            if (customFont.getId().equals(id)) {
                return customFont;
            }
        }
        log("getCustomFontFromId : no " + language + " font " + id);
        return null;
    }

    /**
     * The characters each character set offers. All are in the Basic Multilingual Plane (the
     * callers handle them as single chars) and drawn by the shared symbol font.
     */
    static char[] getSupportedCharactersOf(CustomFontLanguage language) {
        // The text languages fall through to the default and get an empty array, which matches the
        // empty lists their fonts carry.
        switch (language) {
            case ANIMAL:
                return "\u2648\u2649\u264b\u264c\u264f\u2651\u2653\u2658\u265e".toCharArray();
            case ANONYMOUS:
                return "\u263b\u2688\u2689\u2687\u2686\u25d5\u25d4\u25d1\u25d0\u25d2\u25d3\u25cf\u25cd\u25ce".toCharArray();
            case ARROW:
                // charRange includes both ends, so this gives 112 chars from the first range and
                // 24 from the second, 136 in all.
                return (charRange(0x2190, 0x21ff) + charRange(0x2798, 0x27af)).toCharArray();
            case BUBBLE:
                return (charRange(0x2460, 0x2469) + charRange(0x2776, 0x2793) + "\u25cb\u25ef\u25cc\u25cd\u25ce\u25cf\u274d").toCharArray();
            case EMOTICON:
                return "\u263a\u263b\u2639\u2687\u2686\u2688\u2689\u263c\u2600\u2605\u2606\u2661\u2665\u270c\u261d\u261c\u261e\u270d".toCharArray();
            case GENERAL:
                return ("\u2701\u2702\u2703\u2704\u2706\u2707\u2708\u2709" + charRange(0x270c, 0x2727)
                        + charRange(0x2729, 0x274b) + "\u274d" + charRange(0x274f, 0x2752) + "\u2756"
                        + charRange(0x2758, 0x275e) + charRange(0x2761, 0x2767)).toCharArray();
            case HUMAN:
                return ("\u263a\u263b\u2639\u2640\u2642\u26a2\u26a3\u26a4\u26a5\u26a6\u26a7\u26a8\u26a9\u261d\u261e\u261c\u261f"
                        + "\u270c\u270d\u2654\u2655\u265a\u265b\u2659\u265f").toCharArray();
            case MEME:
                return "\u0298\u203f\u0296\u25d5\u00b0\u00af\u256f\u253b\u2501\u25a1\u2310\u25a0\u2580\u2584\u2639\u263a\u266a\u266b\u266c".toCharArray();
            case SIGN:
                return ("\u260e\u260f\u2706\u26a0\u2622\u2623\u267b\u26a1\u2713\u2714\u2717\u2718\u00a9\u00ae\u2122\u262e\u262f\u262a"
                        + "\u262d\u2624\u2695\u2693\u2691\u2690\u2611\u2612\u2610\u267f\u269b\u2709\u2708\u2638\u2721\u2626\u2625"
                        + "\u2692\u2694\u2696\u2697\u2699").toCharArray();
            case SKULL:
                return "\u2620\u26b0\u26b1\u2617\u2616\u271d\u271e\u271f\u2628\u2020\u2021\u2694".toCharArray();
            case VALENTINE:
                return ("\u2665\u2661\u2764\u2765\u2763\u2766\u2767\u2619\u2762\u2761\u273f\u2740\u2741\u273e\u2743\u273d"
                        + "\u263e\u263d\u2727\u2726\u2605\u2606\u26ad\u26af").toCharArray();
            default:
                return new char[0];
        }
    }

    /**
     * Builds the run of chars from first to last inclusive; for example, (0x2460, 0x2469) gives
     * ten chars. The cast to char keeps the value only while last stays below 0x10000.
     */
    private static String charRange(int first, int last) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int c = first; c <= last; c++) {
            stringBuilder.append((char) c);
        }
        return stringBuilder.toString();
    }

    private static void log(String data) {
        FbbUtils.log("CustomFontsManager", data);
    }
}
