/*
 * Part of a small replacement of the app's backend server (the real one can't be had), for local
 * runs and tests. This file: the transliteration service, a small phonetic rule set turning Latin
 * (Hinglish) spellings into Devanagari: consonants with their inherent vowel, vowel signs (matras),
 * halant between consonants (conjuncts such as "st" or "rt"), anusvara for n/m before a consonant,
 * and a few common clusters (ksh, chh, gny). Alternatives vary the choices a Latin spelling leaves
 * open (dental or retroflex t/d, anusvara or half n, long or short final vowel, one short "a" read
 * long, as in "bharat").
 * Devanagari is written as unicode escapes so the source stays ASCII.
 */
package com.meldelia.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Transliterator {

    private static final String HALANT = "\u094D";
    private static final String ANUSVARA = "\u0902";
    private static final String NUKTA = "\u093C";

    /** Latin consonant spellings, longest first, to Devanagari (dental t/d). */
    private static final Map<String, String> CONSONANTS = new LinkedHashMap<String, String>();
    /** The same spellings with retroflex t/d. */
    private static final Map<String, String> RETROFLEX = new LinkedHashMap<String, String>();
    /** Latin vowel spellings, longest first: {independent vowel, matra}. */
    private static final Map<String, String[]> VOWELS = new LinkedHashMap<String, String[]>();

    static {
        CONSONANTS.put("ksh", "\u0915" + HALANT + "\u0937");
        CONSONANTS.put("chh", "\u091B");
        CONSONANTS.put("gny", "\u091C" + HALANT + "\u091E");
        CONSONANTS.put("kh", "\u0916");
        CONSONANTS.put("gh", "\u0918");
        CONSONANTS.put("ch", "\u091A");
        CONSONANTS.put("jh", "\u091D");
        CONSONANTS.put("th", "\u0925");
        CONSONANTS.put("dh", "\u0927");
        CONSONANTS.put("ph", "\u092B");
        CONSONANTS.put("bh", "\u092D");
        CONSONANTS.put("sh", "\u0936");
        CONSONANTS.put("ck", "\u0915");
        CONSONANTS.put("k", "\u0915");
        CONSONANTS.put("g", "\u0917");
        CONSONANTS.put("c", "\u0915");
        CONSONANTS.put("j", "\u091C");
        CONSONANTS.put("t", "\u0924");
        CONSONANTS.put("d", "\u0926");
        CONSONANTS.put("n", "\u0928");
        CONSONANTS.put("p", "\u092A");
        CONSONANTS.put("f", "\u092B" + NUKTA);
        CONSONANTS.put("b", "\u092C");
        CONSONANTS.put("m", "\u092E");
        CONSONANTS.put("y", "\u092F");
        CONSONANTS.put("r", "\u0930");
        CONSONANTS.put("l", "\u0932");
        CONSONANTS.put("v", "\u0935");
        CONSONANTS.put("w", "\u0935");
        CONSONANTS.put("s", "\u0938");
        CONSONANTS.put("h", "\u0939");
        CONSONANTS.put("x", "\u0915" + HALANT + "\u0937");
        CONSONANTS.put("z", "\u091C" + NUKTA);
        CONSONANTS.put("q", "\u0915" + NUKTA);

        RETROFLEX.putAll(CONSONANTS);
        RETROFLEX.put("th", "\u0920");
        RETROFLEX.put("dh", "\u0922");
        RETROFLEX.put("t", "\u091F");
        RETROFLEX.put("d", "\u0921");

        VOWELS.put("aa", new String[]{"\u0906", "\u093E"});
        VOWELS.put("ai", new String[]{"\u0910", "\u0948"});
        VOWELS.put("au", new String[]{"\u0914", "\u094C"});
        VOWELS.put("ee", new String[]{"\u0908", "\u0940"});
        VOWELS.put("ii", new String[]{"\u0908", "\u0940"});
        VOWELS.put("oo", new String[]{"\u090A", "\u0942"});
        VOWELS.put("uu", new String[]{"\u090A", "\u0942"});
        VOWELS.put("a", new String[]{"\u0905", ""});
        VOWELS.put("i", new String[]{"\u0907", "\u093F"});
        VOWELS.put("u", new String[]{"\u0909", "\u0941"});
        VOWELS.put("e", new String[]{"\u090F", "\u0947"});
        VOWELS.put("o", new String[]{"\u0913", "\u094B"});
    }

    /** Consonants before which n/m stay a half letter instead of becoming an anusvara. */
    private static final Set<String> NO_ANUSVARA_BEFORE = new LinkedHashSet<String>();

    static {
        String[] spellings = {"h", "y", "r", "l", "v", "w", "n", "m"};
        for (String s : spellings) {
            NO_ANUSVARA_BEFORE.add(s);
        }
    }

    private static final class Token {
        final String latin;
        final boolean isConsonant;
        final boolean isVowel;

        Token(String latin, boolean isConsonant, boolean isVowel) {
            this.latin = latin;
            this.isConsonant = isConsonant;
            this.isVowel = isVowel;
        }
    }

    private static final class Options {
        final boolean retroflex;
        final boolean anusvara;
        final boolean longFinalVowel;
        /** Which inside-word short "a" of the text (0-based) is written long; -1 for none. */
        final int lengthenedA;
        int shortAsSeen;

        Options(boolean retroflex, boolean anusvara, boolean longFinalVowel, int lengthenedA) {
            this.retroflex = retroflex;
            this.anusvara = anusvara;
            this.longFinalVowel = longFinalVowel;
            this.lengthenedA = lengthenedA;
        }
    }

    private Transliterator() {
    }

    private static final int MAX_SUGGESTIONS = 8;

    /** Best suggestion first, then distinct alternatives. For "en" the text itself. */
    static List<String> suggestions(String text, String lang) {
        List<String> result = new ArrayList<String>();
        if (text == null) {
            return result;
        }
        if (lang != null && !lang.equalsIgnoreCase("hi")) {
            result.add(text);
            return result;
        }
        Options best = new Options(false, true, true, -1);
        Set<String> unique = new LinkedHashSet<String>();
        unique.add(transliterateText(text, best));
        int shortAs = best.shortAsSeen;
        List<Options> variants = new ArrayList<Options>();
        variants.add(new Options(true, true, true, -1));
        for (int i = 0; i < shortAs; i++) {
            variants.add(new Options(false, true, true, i));
        }
        variants.add(new Options(false, false, true, -1));
        variants.add(new Options(false, true, false, -1));
        variants.add(new Options(true, false, true, -1));
        for (Options options : variants) {
            if (unique.size() >= MAX_SUGGESTIONS) {
                break;
            }
            unique.add(transliterateText(text, options));
        }
        result.addAll(unique);
        return result;
    }

    private static String transliterateText(String text, Options options) {
        StringBuilder out = new StringBuilder();
        StringBuilder word = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                word.append(Character.toLowerCase(c));
            } else {
                out.append(transliterateWord(word.toString(), options));
                word.setLength(0);
                out.append(c);
            }
        }
        out.append(transliterateWord(word.toString(), options));
        return out.toString();
    }

    private static List<Token> tokenize(String word) {
        List<Token> tokens = new ArrayList<Token>();
        int i = 0;
        while (i < word.length()) {
            Token token = null;
            for (String latin : VOWELS.keySet()) {
                if (word.startsWith(latin, i)) {
                    token = new Token(latin, false, true);
                    break;
                }
            }
            if (token == null) {
                for (String latin : CONSONANTS.keySet()) {
                    if (word.startsWith(latin, i)) {
                        token = new Token(latin, true, false);
                        break;
                    }
                }
            }
            if (token == null) {
                token = new Token(word.substring(i, i + 1), false, false);
            }
            tokens.add(token);
            i += token.latin.length();
        }
        // a final "y" after a consonant is a long i, as in "party"
        int last = tokens.size() - 1;
        if (last >= 1 && tokens.get(last).latin.equals("y") && tokens.get(last - 1).isConsonant) {
            tokens.set(last, new Token("ee", false, true));
        }
        return tokens;
    }

    private static String transliterateWord(String word, Options options) {
        if (word.isEmpty()) {
            return word;
        }
        Map<String, String> consonants = options.retroflex ? RETROFLEX : CONSONANTS;
        List<Token> tokens = tokenize(word);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            Token next = i + 1 < tokens.size() ? tokens.get(i + 1) : null;
            Token previous = i > 0 ? tokens.get(i - 1) : null;
            if (token.isConsonant) {
                if (next != null && next.isVowel) {
                    out.append(consonants.get(token.latin));
                    boolean isFinal = i + 2 == tokens.size();
                    out.append(matra(next.latin, isFinal, options));
                    i++;
                } else if (next != null && next.isConsonant) {
                    boolean nasal = token.latin.equals("n") || token.latin.equals("m");
                    if (options.anusvara && nasal && previous != null && previous.isVowel
                            && !NO_ANUSVARA_BEFORE.contains(next.latin)) {
                        out.append(ANUSVARA);
                    } else {
                        out.append(consonants.get(token.latin)).append(HALANT);
                    }
                } else {
                    // word end: the inherent vowel is silent, as Hindi is written
                    out.append(consonants.get(token.latin));
                }
            } else if (token.isVowel) {
                out.append(VOWELS.get(token.latin)[0]);
            } else {
                out.append(token.latin);
            }
        }
        return out.toString();
    }

    private static String matra(String vowel, boolean isFinal, Options options) {
        if (vowel.equals("a") && !isFinal) {
            boolean lengthen = options.shortAsSeen == options.lengthenedA;
            options.shortAsSeen++;
            if (lengthen) {
                return VOWELS.get("aa")[1];
            }
        }
        if (isFinal && options.longFinalVowel) {
            // Hinglish writes a final long a or i short ("janata", "modi"); a final u stays short ("guru")
            if (vowel.equals("a")) {
                return VOWELS.get("aa")[1];
            }
            if (vowel.equals("i")) {
                return VOWELS.get("ii")[1];
            }
        }
        return VOWELS.get(vowel)[1];
    }
}
