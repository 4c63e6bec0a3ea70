/*
 * A single shared instance serves one watched EditText at a time. The TextWatcher records where a
 * character was just inserted. onTextEdited then decides whether that finished a Latin word or
 * extends the word at the cursor, and requestSuggestions answers from the cache or through an
 * OkHttp call. Network callbacks send their results back through a main-looper Handler, so fetched
 * answers update the cache, the tracked positions and the views on the main thread. The text can
 * change while a request is out, so each answer is checked against the text at its possibly
 * shifted start before anything is replaced or shown. New answers reach prefs only when
 * doSaveCurrentCachedWordsToSharedPrefs is called.
 */
package com.meldelia.bharatiya_janata_party_election_tool.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Phonetic typing for a locale language: while the user types a Latin word ("namaste") into the
 * EditText, its transliterations are fetched (GET &lt;url&gt;?text=&lt;word&gt;&amp;lang=&lt;hi&gt;, answer
 * {"query", "suggestions":[best, ...]}) and shown as tappable TextViews in the suggestions
 * LinearLayout, together with the word as typed. Typing a space or punctuation after a Latin word
 * replaces it with the best suggestion; tapping a suggestion puts that one in its place instead.
 * Answers are cached in memory and, through doSaveCurrentCachedWordsToSharedPrefs(), in prefs.
 * The request URL is WEB_API_ROOT/transliterate unless the server sets another one.
 */
public class LocaleTransliterator {
    /**
     * This prefs key is read again for every network request, so a URL saved through
     * setTransliterationRequestUrl applies to the next word; an empty value also falls back to the
     * default.
     */
    private static final String TRANSLITERATION_REQUEST_URL_STR = "TRANSLITERATION_REQUEST_URL_STR";
    private static final String CACHED_TRANSLITERATION_WORDS_JSON_STR = "CACHED_TRANSLITERATION_WORDS_JSON_STR";
    /**
     * Enforced by removeEldestEntry: when a put takes the cache to 1001 entries, the least
     * recently used entry is dropped.
     */
    private static final int MAX_NUMBER_OF_CACHED_WORDS = 1000;
    private static final String WORD_END_PUNCTUATION = ".,!?;:)\"'\u0964";

    private static LocaleTransliterator sharedInstance;

    private Context applicationContext;
    private OkHttpClient okHttpClient = new OkHttpClient();
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Keys have the form "<lang code>:<lower-cased query>", e.g. "hi:namaste"; values are
     * suggestion lists with the best one first. The map is access-ordered, so a get also marks an
     * entry as recently used.
     */
    private LinkedHashMap<String, ArrayList<String>> cachedWords;
    /**
     * Set whenever a fetched answer is cached; lets the save method skip writing when nothing has
     * arrived since the last save.
     */
    private boolean hasUnsavedCachedWords = false;

    private EditText etText;
    private LinearLayout llSuggestions;
    private LocaleTransliteratorListener parentListener;
    private CustomFontLanguage language;
    /**
     * True only during replaceWord's own edit, so the watcher neither records a typed index nor
     * reacts to text this class inserted.
     */
    private boolean isReplacingText = false;
    /**
     * Index of the last char of the most recent insertion that grew the text, or -1; onTextEdited
     * reads it and resets it.
     */
    private int lastTypedCharIndex = -1;
    // Start positions of words whose answers are still on the way; moved along by replaceWord().
    private ArrayList<int[]> pendingWordStarts = new ArrayList<>();

    // The word the shown suggestions belong to: the Latin query and where the word now is in the text.
    private String suggestionsQuery = null;
    private int suggestionsWordStart = -1;
    private int suggestionsWordEnd = -1;
    // End of a Latin word the user chose to keep as typed; a separator right after it is left alone.
    private int keptLatinWordEnd = -1;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only insertions that grow the text count. Typing a space after "namaste" gives start
            // 7, before 0, count 1, so the index is 7; a deletion or a same-length replacement
            // gives -1.
            lastTypedCharIndex = (!isReplacingText && count > before) ? start + count - 1 : -1;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (!isReplacingText) {
                onTextEdited(editable);
            }
        }
    };

    private LocaleTransliterator(Context context) {
        this.applicationContext = context.getApplicationContext();
        loadCachedWordsFromSharedPrefs();
    }

    public static synchronized LocaleTransliterator getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new LocaleTransliterator(context);
        }
        return sharedInstance;
    }

    public static void setTransliterationRequestUrl(Context context, String transliterationRequestUrl) {
        FbbUtils.saveToSharedPreferences(context, TRANSLITERATION_REQUEST_URL_STR, transliterationRequestUrl);
    }

    private static String getTransliterationRequestUrl(Context context) {
        String url = FbbUtils.getStringFromSharedPreferences(context, TRANSLITERATION_REQUEST_URL_STR, null);
        if (TextUtils.isEmpty(url)) {
            url = FbbApi.WEB_API_ROOT + "/transliterate";
        }
        return url;
    }

    /**
     * Watches etText from now on (and stops watching any earlier EditText).
     */
    public void startListening(EditText etText, LinearLayout llSuggestions, LocaleTransliteratorListener localeTransliteratorListener, CustomFontLanguage language) {
        // Calling again with the same EditText only swaps the other arguments, so the watcher is
        // never added twice. A different EditText first detaches the old one and clears its row.
        if (this.etText != etText) {
            stopListening();
            etText.addTextChangedListener(textWatcher);
        }
        this.etText = etText;
        this.llSuggestions = llSuggestions;
        this.parentListener = localeTransliteratorListener;
        this.language = language;
    }

    public void stopListening() {
        if (etText != null) {
            etText.removeTextChangedListener(textWatcher);
        }
        // Runs while llSuggestions still points to the old row, so that row gets emptied.
        // keptLatinWordEnd is reset because it is a position in the old text.
        clearSuggestions();
        etText = null;
        llSuggestions = null;
        parentListener = null;
        keptLatinWordEnd = -1;
    }

    /**
     * Fetches suggestions for the Latin word in front of the cursor, if there is one (e.g. after
     * the language was switched to this one).
     */
    public void doTransliterateRequestIfRequired(CustomFontLanguage language) {
        // Stored even when no EditText is watched; later requests use it for the cache key and the
        // lang parameter.
        this.language = language;
        if (etText == null) {
            return;
        }
        Editable editable = etText.getText();
        int cursor = etText.getSelectionEnd();
        int start = findLatinWordStart(editable, cursor);
        // cursor > 0 covers empty text, and start < cursor means at least one Latin letter sits
        // directly before the cursor.
        if (cursor > 0 && start < cursor) {
            requestSuggestions(editable.subSequence(start, cursor).toString(), start, false);
        } else {
            clearSuggestions();
        }
    }

    public void doSaveCurrentCachedWordsToSharedPrefs() {
        if (!hasUnsavedCachedWords) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<String, ArrayList<String>> entry : cachedWords.entrySet()) {
                jsonObject.put(entry.getKey(), new JSONArray(entry.getValue()));
            }
            FbbUtils.saveToSharedPreferences(applicationContext, CACHED_TRANSLITERATION_WORDS_JSON_STR, jsonObject.toString());
            // Cleared only after a successful write, so a failed save is tried again on the next
            // call.
            hasUnsavedCachedWords = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadCachedWordsFromSharedPrefs() {
        // Arguments are initial capacity, load factor and access order. The anonymous subclass
        // turns the map into a least-recently-used cache.
        cachedWords = new LinkedHashMap<String, ArrayList<String>>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, ArrayList<String>> eldest) {
                return size() > MAX_NUMBER_OF_CACHED_WORDS;
            }
        };
        try {
            // A missing entry parses as an empty object. A malformed one throws, is caught below,
            // and leaves any entries read before the error.
            JSONObject jsonObject = new JSONObject(FbbUtils.getStringFromSharedPreferences(applicationContext, CACHED_TRANSLITERATION_WORDS_JSON_STR, "{}"));
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                cachedWords.put(key, toStringList(jsonObject.getJSONArray(key)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onTextEdited(Editable editable) {
        int typedIndex = lastTypedCharIndex;
        lastTypedCharIndex = -1;
        // A deletion can leave the kept position past the end of the text; it is dropped then.
        if (keptLatinWordEnd > editable.length()) {
            keptLatinWordEnd = -1;
        }

        // The separator branch runs only for a char that was just inserted. Typing inside a word,
        // or deleting, falls through to the cursor branch.
        if (typedIndex >= 0 && typedIndex < editable.length() && isWordSeparator(editable.charAt(typedIndex))) {
            // a word was finished: replace it if it is Latin
            int start = findLatinWordStart(editable, typedIndex);
            // start < typedIndex requires a Latin letter right before the separator, and the
            // keptLatinWordEnd test skips a word the user chose to keep as typed. For example,
            // "namaste " requests "namaste" from 0 with replacement on.
            if (start < typedIndex && typedIndex != keptLatinWordEnd) {
                requestSuggestions(editable.subSequence(start, typedIndex).toString(), start, true);
            } else {
                clearSuggestions();
            }
            return;
        }

        // Otherwise the word being typed is the Latin run that ends at the cursor; it is looked up
        // without replacement, only to fill the row.
        int cursor = etText.getSelectionEnd();
        int start = findLatinWordStart(editable, cursor);
        if (cursor > 0 && start < cursor) {
            requestSuggestions(editable.subSequence(start, cursor).toString(), start, false);
        } else {
            clearSuggestions();
        }
    }

    private void requestSuggestions(final String query, final int wordStart, final boolean shallReplaceWithBest) {
        // Set before any lookup, so only the most recent request's answer refreshes the row;
        // answers for earlier words can still replace text.
        suggestionsQuery = query;
        suggestionsWordStart = wordStart;
        suggestionsWordEnd = wordStart + query.length();

        // The listener hears of every request, cached or not, before any answer.
        final LocaleTransliteratorListener listener = parentListener;
        if (listener != null) {
            listener.onStartTransliterate(query);
        }

        String languageCode = getLanguageCode(language);
        // Lower-casing lets "Namaste" and "namaste" share one entry, while the server is still
        // asked with the query as typed.
        final String cacheKey = languageCode + ":" + query.toLowerCase();
        ArrayList<String> cachedSuggestions = cachedWords.get(cacheKey);
        // A cache hit is handled synchronously, on the calling thread, before this method returns.
        if (cachedSuggestions != null) {
            onSuggestionsReceived(query, wordStart, cachedSuggestions, shallReplaceWithBest);
            return;
        }

        // HttpUrl.parse gives null for a string it cannot parse as an http or https URL; that
        // error is reported directly, not posted.
        HttpUrl baseUrl = HttpUrl.parse(getTransliterationRequestUrl(applicationContext));
        if (baseUrl == null) {
            onTransliterateError(query, "Invalid transliteration request url");
            return;
        }
        HttpUrl url = baseUrl.newBuilder()
                .addQueryParameter("text", query)
                .addQueryParameter("lang", languageCode)
                .build();
        log("requestSuggestions : " + url);
        // A one-element array, so replaceWord can shift this word's start while the call is in
        // flight; the callback reads pendingWordStart[0] when the answer arrives.
        final int[] pendingWordStart = {wordStart};
        pendingWordStarts.add(pendingWordStart);

        // OkHttp runs these callbacks on a background thread, so each step that touches state or
        // the listener is posted to uiHandler.
        okHttpClient.newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                forgetPendingWordStart(pendingWordStart);
                postTransliterateError(query, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        postTransliterateError(query, "HTTP " + response.code());
                        return;
                    }
                    // A body that is not JSON, or that has no suggestions array, throws into the
                    // catch below. An empty array is treated as an error, so suggestions.get(0)
                    // later always has an element.
                    final ArrayList<String> suggestions = toStringList(new JSONObject(response.body().string()).getJSONArray("suggestions"));
                    if (suggestions.isEmpty()) {
                        postTransliterateError(query, "No suggestions");
                        return;
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cachedWords.put(cacheKey, suggestions);
                            hasUnsavedCachedWords = true;
                            onSuggestionsReceived(query, pendingWordStart[0], suggestions, shallReplaceWithBest);
                        }
                    });
                } catch (Exception e) {
                    postTransliterateError(query, e.getMessage());
                } finally {
                    // Posted after the success runnable, and the main looper runs posts in order,
                    // so the start stays tracked and shiftable until the answer has used it. The
                    // response is closed on every path.
                    forgetPendingWordStart(pendingWordStart);
                    response.close();
                }
            }
        });
    }

    private void forgetPendingWordStart(final int[] pendingWordStart) {
        // ArrayList.remove compares arrays by identity, so only this request's entry goes. The
        // removal runs on the main thread, where replaceWord walks the list.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                pendingWordStarts.remove(pendingWordStart);
            }
        });
    }

    private void postTransliterateError(final String query, final String errorMessage) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                onTransliterateError(query, errorMessage);
            }
        });
    }

    private void onTransliterateError(String query, String errorMessage) {
        log("onTransliterateError : " + query + " , " + errorMessage);
        // Skipped once stopListening has cleared the listener, e.g. for an answer that arrives
        // afterwards.
        if (parentListener != null) {
            parentListener.onTransliterateError(query, errorMessage);
        }
    }

    /**
     * UI thread. Answers for a word that is no longer where it was typed are dropped.
     */
    private void onSuggestionsReceived(String query, int wordStart, ArrayList<String> suggestions, boolean shallReplaceWithBest) {
        if (etText == null) {
            return;
        }
        Editable editable = etText.getText();
        int wordEnd = wordStart + query.length();
        // The start shifted by replaceWord keeps this check valid after earlier words were
        // replaced. A user edit in or before the word changes the slice at that start, so the
        // answer is dropped.
        if (wordEnd > editable.length() || !editable.subSequence(wordStart, wordEnd).toString().equals(query)) {
            return;
        }
        // The row is refreshed only for the word it belongs to, so a slow answer for an older word
        // cannot overwrite a newer list.
        boolean isCurrentWord = wordStart == suggestionsWordStart && query.equals(suggestionsQuery);
        String bestWord = suggestions.get(0);

        // Replacing before showing matters: replaceWord moves suggestionsWordEnd to the end of the
        // best word, so a later tap replaces that word and not the old Latin span.
        if (shallReplaceWithBest) {
            replaceWord(wordStart, wordEnd, bestWord);
        }
        if (isCurrentWord) {
            showSuggestions(query, suggestions);
        }
        if (parentListener != null) {
            parentListener.onTransliterateSuccessful(query, bestWord, suggestions);
        }
    }

    /**
     * Replaces text[start, end) and moves the remembered word positions after it along.
     */
    private void replaceWord(int start, int end, String newWord) {
        // Replacing "namaste" (7 chars) with its 6-char Devanagari form gives delta -1, so each
        // tracked position at or after 7 moves back by one.
        int delta = newWord.length() - (end - start);
        int selection = etText.getSelectionEnd();
        isReplacingText = true;
        etText.getText().replace(start, end, newWord);
        isReplacingText = false;
        // Only a cursor inside the old word, or at its end, is placed at the end of the new word.
        if (selection >= start && selection <= end) {
            etText.setSelection(start + newWord.length());
        }

        // An equal start means the row's own word was replaced, so only its end changes. A row
        // word further on moves by delta, and positions before start stay where they are.
        if (suggestionsWordStart == start) {
            suggestionsWordEnd = start + newWord.length();
        } else if (suggestionsWordStart > start) {
            suggestionsWordStart += delta;
            suggestionsWordEnd += delta;
        }
        // Compared with end, so a kept end equal to this word's end also moves.
        if (keptLatinWordEnd >= end) {
            keptLatinWordEnd += delta;
        }
        for (int[] pendingWordStart : pendingWordStarts) {
            if (pendingWordStart[0] >= end) {
                pendingWordStart[0] += delta;
            }
        }
    }

    private void showSuggestions(String query, ArrayList<String> suggestions) {
        if (llSuggestions == null) {
            return;
        }
        llSuggestions.removeAllViews();
        ArrayList<String> wordsToShow = new ArrayList<>(suggestions);
        // The Latin query is added last when the server did not return it, so the row always
        // offers the word as typed.
        if (!wordsToShow.contains(query)) {
            wordsToShow.add(query);
        }
        // Gives 10dp at the sides and 5dp at the top and bottom of each suggestion.
        int padding = FbbUtils.convertDpToPixels(llSuggestions.getContext(), 10);
        for (final String word : wordsToShow) {
            TextView tvSuggestion = new TextView(llSuggestions.getContext());
            tvSuggestion.setText(word);
            tvSuggestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tvSuggestion.setPadding(padding, padding / 2, padding, padding / 2);
            tvSuggestion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSuggestionClicked(word);
                }
            });
            llSuggestions.addView(tvSuggestion);
        }
    }

    private void onSuggestionClicked(String word) {
        // Also ignores a tap on a stale row whose span now runs past the end of a shorter text.
        if (etText == null || suggestionsWordStart < 0 || suggestionsWordEnd > etText.getText().length()) {
            return;
        }
        replaceWord(suggestionsWordStart, suggestionsWordEnd, word);
        // Choosing the Latin form records its end, so a separator at that position does not
        // replace the word again; any other choice clears it.
        keptLatinWordEnd = word.equals(suggestionsQuery) ? suggestionsWordEnd : -1;
        if (parentListener != null) {
            // The list is read from the cache again; if the entry has been evicted, the listener
            // gets an empty list.
            ArrayList<String> suggestions = cachedWords.get(getLanguageCode(language) + ":" + suggestionsQuery.toLowerCase());
            parentListener.onTransliterateSuccessful(suggestionsQuery, word, suggestions != null ? suggestions : new ArrayList<String>());
        }
    }

    private void clearSuggestions() {
        suggestionsQuery = null;
        suggestionsWordStart = -1;
        suggestionsWordEnd = -1;
        if (llSuggestions != null) {
            llSuggestions.removeAllViews();
        }
    }

    private static int findLatinWordStart(CharSequence text, int end) {
        int start = end;
        // Walks back over ASCII letters only. In "hi namaste", from 10 it stops at the space and
        // returns 3. A digit or Devanagari char also stops it, and with no letter before end it
        // returns end.
        while (start > 0 && isLatinLetter(text.charAt(start - 1))) {
            start--;
        }
        return start;
    }

    private static boolean isLatinLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    private static boolean isWordSeparator(char c) {
        return Character.isWhitespace(c) || WORD_END_PUNCTUATION.indexOf(c) != -1;
    }

    private static String getLanguageCode(CustomFontLanguage language) {
        // Every language other than HINDI, the character sets included, is sent and cached as
        // "en".
        if (language == CustomFontLanguage.HINDI) {
            return "hi";
        }
        return "en";
    }

    private static ArrayList<String> toStringList(JSONArray jsonArray) throws Exception {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.getString(i));
        }
        return list;
    }

    private static void log(String data) {
        FbbUtils.log("LocaleTransliterator", data);
    }

    /**
     * onStartTransliterate comes first for each request. onTransliterateSuccessful follows each
     * accepted answer and each tap, with the chosen word as newWord. Errors from the network path
     * arrive on the main thread.
     */
    public interface LocaleTransliteratorListener {
        void onStartTransliterate(String queryText);

        void onTransliterateError(String queryText, String errorMessage);

        void onTransliterateSuccessful(String queryText, String newWord, ArrayList<String> suggestions);
    }
}
