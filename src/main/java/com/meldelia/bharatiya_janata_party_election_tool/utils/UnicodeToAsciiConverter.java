package com.meldelia.bharatiya_janata_party_election_tool.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meldelia.boilerplate.utils.FbbUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Converts Devanagari (Hindi) Unicode text to the legacy ASCII encoding of the Kruti Dev 010
 * family of fonts, which is what ASCII-only Hindi fonts (CustomFont.isUnicodeSupported() false)
 * draw. Example: "नमस्ते" gives "ueLrs", "पार्टी" gives "ikVhZ".
 * <p>
 * Steps: the short i matra (ि), drawn before its consonant cluster, is moved in front of the
 * cluster ("f"); a reph (र् before a consonant) is moved behind the syllable it sits on ("Z");
 * then the table below is applied in order (conjuncts and half forms before single letters).
 * Characters the table does not know (Latin letters, digits, spaces) are kept.
 */
public class UnicodeToAsciiConverter {
    /**
     * Created lazily in the synchronized getSharedInstance and kept for the life of the process.
     */
    private static UnicodeToAsciiConverter sharedInstance;

    private static final char HALANT = '\u094d';
    private static final char NUKTA = '\u093c';
    private static final char I_MATRA = '\u093f';
    private static final char RA = '\u0930';
    /**
     * Vowel matras, candrabindu, anusvara and visarga stay with the syllable. The reph moves
     * behind them, e.g. "र्टी" gives "टीZ".
     */
    private static final String MATRAS_AND_SIGNS_AFTER_REPH = "\u093e\u093f\u0940\u0941\u0942\u0943\u0944\u0947\u0948\u094b\u094c\u0949\u0945\u0902\u0903\u0901";

    /**
     * Precomposed letters with nukta, split into letter + nukta so one rule set covers both forms.
     */
    private static final String[][] NUKTA_DECOMPOSITIONS = {
            {"\u0929", "\u0928\u093c"}, {"\u0931", "\u0930\u093c"}, {"\u0934", "\u0933\u093c"},
            {"\u0958", "\u0915\u093c"}, {"\u0959", "\u0916\u093c"}, {"\u095a", "\u0917\u093c"},
            {"\u095b", "\u091c\u093c"}, {"\u095c", "\u0921\u093c"}, {"\u095d", "\u0922\u093c"},
            {"\u095e", "\u092b\u093c"}, {"\u095f", "\u092f\u093c"},
    };

    /**
     * Unicode -> Kruti Dev, applied top to bottom. Punctuation comes first, because later rules
     * produce ASCII punctuation.
     */
    private static final String[][] UNICODE_TO_ASCII = {
            // punctuation
            {"\u2018", "^"}, {"\u2019", "*"}, {"\u201c", "\u00de"}, {"\u201d", "\u00df"},
            {"(", "\u00bc"}, {")", "\u00bd"}, {"{", "\u00bf"}, {"}", "\u00c0"}, {"=", "\u00be"},
            {"\u0965", "AA"}, {"\u0964", "A"}, {"?", "\\"}, {"-", "&"}, {"\u0970", "\u0152"}, {",", "]"}, {".", "-"},
            {"\u094d ", "~ "},
            // digits
            {"\u0966", "\u00e5"}, {"\u0967", "\u0192"}, {"\u0968", "\u201e"}, {"\u0969", "\u2026"}, {"\u096a", "\u2020"},
            {"\u096b", "\u2021"}, {"\u096c", "\u02c6"}, {"\u096d", "\u2030"}, {"\u096e", "\u0160"}, {"\u096f", "\u2039"},
            // letters with nukta ("+" is the nukta of the font)
            {"\u092b\u093c\u094d", "\u00b6+"}, {"\u091c\u093c\u094d", "T+"}, {"\u0915\u093c", "d+"}, {"\u0916\u093c", "[+k"},
            {"\u0917\u093c", "x+"}, {"\u091c\u093c", "t+"}, {"\u0921\u093c", "M+"}, {"\u0922\u093c", "<+"},
            {"\u092b\u093c", "Q+"}, {"\u092f\u093c", ";+"}, {"\u0930\u093c", "j+"}, {"\u0928\u093c", "u+"},
            // conjuncts with their own glyphs
            {"\u0924\u094d\u0924\u094d", "\u00d9"}, {"\u0924\u094d\u0924", "\u00d9k"}, {"\u0915\u094d\u0924", "Dr"},
            {"\u0926\u0943", "\u2013"}, {"\u0915\u0943", "\u2014"},
            {"\u0939\u094d\u0928", "\u00e0"}, {"\u0939\u094d\u092f", "\u00e1"}, {"\u0939\u0943", "\u00e2"}, {"\u0939\u094d\u092e", "\u00e3"},
            {"\u0939\u094d\u0930", "\u00baz"}, {"\u0939\u094d", "\u00ba"}, {"\u0926\u094d\u0926", "\u00ed"},
            {"\u0915\u094d\u0937\u094d", "{"}, {"\u0915\u094d\u0937", "{k"}, {"\u0924\u094d\u0930\u094d", "\u00ab"}, {"\u0924\u094d\u0930", "="},
            {"\u091c\u094d\u091e", "K"},
            {"\u091b\u094d\u092f", "N\u00ee"}, {"\u091f\u094d\u092f", "V\u00ee"}, {"\u0920\u094d\u092f", "B\u00ee"}, {"\u0921\u094d\u092f", "M\u00ee"},
            {"\u0922\u094d\u092f", "<\u00ee"}, {"\u0926\u094d\u092f", "|"}, {"\u0926\u094d\u0935", "}"},
            {"\u0936\u094d\u0930", "J"}, {"\u091f\u094d\u0930", "V\u00aa"}, {"\u0921\u094d\u0930", "M\u00aa"}, {"\u0922\u094d\u0930", "<\u00aa"},
            {"\u091b\u094d\u0930", "N\u00aa"}, {"\u0915\u094d\u0930", "\u00d8"}, {"\u092b\u094d\u0930", "\u00dd"}, {"\u0926\u094d\u0930", "\u00e6"},
            {"\u092a\u094d\u0930", "\u00e7"}, {"\u0917\u094d\u0930", "xz"}, {"\u0930\u0941", "#"}, {"\u0930\u0942", ":"},
            {"\u094d\u0930", "z"},
            // vowels
            {"\u0911", "v\u201a"}, {"\u0913", "vks"}, {"\u0914", "vkS"}, {"\u0906", "vk"}, {"\u0905", "v"}, {"\u0908", "bZ"},
            {"\u0907", "b"}, {"\u0909", "m"}, {"\u090a", "\u00c5"}, {"\u0910", ",s"}, {"\u090f", ","}, {"\u090b", "_"},
            // consonants: doubled forms, then half forms before full forms
            {"\u0915\u094d\u0915", "\u00f4"}, {"\u0915\u094d", "D"}, {"\u0915", "d"}, {"\u0916\u094d", "["}, {"\u0916", "[k"},
            {"\u0917\u094d", "X"}, {"\u0917", "x"}, {"\u0918\u094d", "?"}, {"\u0918", "?k"}, {"\u0919", "\u00b3"},
            {"\u091a\u094d", "P"}, {"\u091a", "p"}, {"\u091b", "N"}, {"\u091c\u094d", "T"}, {"\u091c", "t"},
            {"\u091d\u094d", "\u00f7"}, {"\u091d", ">"}, {"\u091e", "\u00a5"},
            {"\u091f\u094d\u091f", "\u00ea"}, {"\u091f\u094d\u0920", "\u00eb"}, {"\u091f", "V"}, {"\u0920", "B"},
            {"\u0921\u094d\u0921", "\u00ec"}, {"\u0921\u094d\u0922", "\u00ef"}, {"\u0921", "M"}, {"\u0922", "<"},
            {"\u0923\u094d", "."}, {"\u0923", ".k"},
            {"\u0924\u094d", "R"}, {"\u0924", "r"}, {"\u0925\u094d", "F"}, {"\u0925", "Fk"}, {"\u0926\u094d\u0927", ")"},
            {"\u0926", "n"}, {"\u0927\u094d", "/"}, {"\u0927", "/k"}, {"\u0928\u094d", "U"}, {"\u0928", "u"},
            {"\u092a\u094d", "I"}, {"\u092a", "i"}, {"\u092b\u094d", "\u00b6"}, {"\u092b", "Q"}, {"\u092c\u094d", "C"},
            {"\u092c", "c"}, {"\u092d\u094d", "H"}, {"\u092d", "Hk"}, {"\u092e\u094d", "E"}, {"\u092e", "e"},
            {"\u092f\u094d", "\u00b8"}, {"\u092f", ";"}, {"\u0930", "j"}, {"\u0932\u094d", "Y"}, {"\u0932", "y"},
            {"\u0933", "G"}, {"\u0935\u094d", "O"}, {"\u0935", "o"},
            {"\u0936\u094d", "'"}, {"\u0936", "'k"}, {"\u0937\u094d", "\""}, {"\u0937", "\"k"}, {"\u0938\u094d", "L"},
            {"\u0938", "l"}, {"\u0939", "g"},
            // matras and signs
            {"\u0949", "\u201a"}, {"\u094b", "ks"}, {"\u094c", "kS"}, {"\u093e", "k"}, {"\u0940", "h"}, {"\u0941", "q"},
            {"\u0942", "w"}, {"\u0943", "`"}, {"\u0947", "s"}, {"\u0948", "S"}, {"\u0902", "a"}, {"\u0901", "\u00a1"},
            {"\u0903", "%"}, {"\u0945", "W"}, {"\u093d", "\u00b7"}, {"\u094d", "~"}, {"\u093f", "f"}, {"\u093c", "+"},
    };

    private Handler uiHandler;
    private ExecutorService executorService;

    private UnicodeToAsciiConverter() {
        uiHandler = new Handler(Looper.getMainLooper());
        executorService = Executors.newSingleThreadExecutor();
    }

    public static synchronized UnicodeToAsciiConverter getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new UnicodeToAsciiConverter();
        }
        return sharedInstance;
    }

    /**
     * Converts on a background thread and hands both strings to the listener on the UI thread.
     */
    public void doConversion(final String unicodeStr, final DoConversionListener doConversionListener) {
        // The executor has a single thread, so conversions run one at a time in the order
        // requested, and their results are posted in that same order.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                final String asciiStr = convert(unicodeStr);
                log("doConversion : " + unicodeStr + " -> " + asciiStr);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The original string is handed back as well, so a caller with several
                        // requests can match each result to its input.
                        doConversionListener.onConverted(unicodeStr, asciiStr);
                    }
                });
            }
        });
    }

    static String convert(String unicodeStr) {
        // Zero-width joiner and non-joiner are dropped. Left in place, they would sit between a
        // halant and the next consonant and stop the conjunct and half-form rules from matching.
        String text = unicodeStr.replace("\u200d", "").replace("\u200c", "");
        // Runs before the reordering so that every nukta is a separate character, which both
        // passes step over as part of the cluster.
        for (String[] decomposition : NUKTA_DECOMPOSITIONS) {
            text = text.replace(decomposition[0], decomposition[1]);
        }

        StringBuilder sb = new StringBuilder(text);
        // The ि pass runs first and counts a leading र् as part of the cluster: "र्कि" becomes
        // "fर्क", and the reph pass then gives "fकZ", which maps to "fdZ".
        moveShortIMatrasBeforeTheirClusters(sb);
        moveRephsAfterTheirSyllables(sb);

        text = sb.toString();
        // Each rule rewrites the whole string before the next rule runs, so the order matters.
        // Longer keys must stay above their prefixes: with "क" above "क्", the input "क्" would
        // come out as "d~" instead of "D".
        for (String[] rule : UNICODE_TO_ASCII) {
            text = text.replace(rule[0], rule[1]);
        }
        return text;
    }

    private static boolean isConsonant(char c) {
        // The range क to ह. The precomposed nukta letters inside it are already split by the time
        // this is used.
        return c >= '\u0915' && c <= '\u0939';
    }

    /**
     * ि follows its cluster (consonant, nukta, and any half consonants before it) in Unicode but
     * is typed before it in the legacy layout: "कि" -> "fक", "स्थि" -> "fस्थ".
     */
    private static void moveShortIMatrasBeforeTheirClusters(StringBuilder sb) {
        for (int p = 0; p < sb.length(); p++) {
            if (sb.charAt(p) != I_MATRA) {
                continue;
            }
            int start = p;
            // A nukta belongs to the consonant before it, so the cluster start steps back over it
            // first.
            if (start > 0 && sb.charAt(start - 1) == NUKTA) {
                start--;
            }
            if (start > 0 && isConsonant(sb.charAt(start - 1))) {
                start--;
                // Walks back over each further "consonant, optional nukta, halant" group: "स्थि"
                // takes in स् and becomes "fस्थ". It needs at least two characters before start.
                while (start >= 2 && sb.charAt(start - 1) == HALANT) {
                    int t = start - 1;
                    if (t > 0 && sb.charAt(t - 1) == NUKTA) {
                        t--;
                    }
                    if (t > 0 && isConsonant(sb.charAt(t - 1))) {
                        start = t - 1;
                    } else {
                        break;
                    }
                }
                // The deletion is at p and the insertion at start <= p, so p ends on the last
                // cluster character and the loop's p++ moves past it. A ि with no consonant before
                // it stays where it is and becomes "f" through the table.
                sb.deleteCharAt(p);
                sb.insert(start, 'f');
            }
        }
    }

    /**
     * A reph (र् before a consonant) is drawn over the end of the syllable it precedes and is typed
     * after that syllable and its matras in the legacy layout: "र्म" -> "मZ", "र्टी" -> "टीZ".
     */
    private static void moveRephsAfterTheirSyllables(StringBuilder sb) {
        int i = 0;
        // A reph needs three characters (र, halant, consonant). A "र्" at the end of the text
        // stays and is mapped as "j~".
        while (i + 2 < sb.length()) {
            if (sb.charAt(i) == RA && sb.charAt(i + 1) == HALANT && isConsonant(sb.charAt(i + 2))
                    && (i == 0 || sb.charAt(i - 1) != HALANT)) {
                int end = i + 3;
                if (end < sb.length() && sb.charAt(end) == NUKTA) {
                    end++;
                }
                // Takes in half consonants that follow, e.g. "र्त्य" moves as a whole: "त्यZ".
                while (end + 1 < sb.length() && sb.charAt(end) == HALANT && isConsonant(sb.charAt(end + 1))) {
                    end += 2;
                    if (end < sb.length() && sb.charAt(end) == NUKTA) {
                        end++;
                    }
                }
                while (end < sb.length() && MATRAS_AND_SIGNS_AFTER_REPH.indexOf(sb.charAt(end)) != -1) {
                    end++;
                }
                String syllable = sb.substring(i + 2, end);
                sb.replace(i, end, syllable + "Z");
                // Skips past the moved syllable and its "Z", so the rewritten text is not scanned
                // again.
                i += syllable.length() + 1;
            } else {
                i++;
            }
        }
    }

    private static void log(String data) {
        FbbUtils.log("UnicodeToAsciiConverter", data);
    }

    public interface DoConversionListener {
        void onConverted(String originalStr, String asciiStr);
    }
}
