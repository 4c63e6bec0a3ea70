/*
 * Tests the conversion of Devanagari text into the Kruti Dev legacy encoding in two ways. One test
 * drives the editor: it inserts Hindi text as a layer, waits for the layer to appear, switches the
 * layer's font to Kruti Dev by id and checks the displayed text. The other sends eight words
 * through the shared converter, whose answers come back through a listener. It collects them by
 * original word and compares them with the expected spellings once all eight have arrived.
 */
package com.meldelia.bharatiya_janata_party_election_tool.utils;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.TestSupport;
import com.meldelia.bharatiya_janata_party_election_tool.activities.EditorActivity;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Editor;
import com.meldelia.bharatiya_janata_party_election_tool.editor.EditorLayoutPreset;
import com.meldelia.bharatiya_janata_party_election_tool.editor.TextLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * Hindi (Devanagari Unicode) text and its Kruti Dev 010 (legacy ASCII font) form.
 */
@RunWith(AppTestRunner.class)
public class UnicodeToAsciiConverterTest {

    @Test
    public void hindiTextAddedToTheEditorShowsItsKrutiDevFormInTheLegacyFont() throws Exception {
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, EditorActivity.getIntentToStart(RuntimeEnvironment.getApplication())).setup().get();
        // A square layout preset is chosen first, so the editor has a canvas before any text layer
        // is added.
        activity.onStartNewEditorLayoutPresetSelected(EditorLayoutPreset.SQUARE);
        final Editor editor = Editor.getSharedInstance();

        // The text layer is added asynchronously, so the next step polls until the first layer is
        // a TextLayer.
        activity.onAddOrEditTextFragmentInserted("नमस्ते भारत", CustomFontLanguage.HINDI);
        TestSupport.waitFor("the text layer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editor.getLayers().get(0) instanceof TextLayer;
            }
        });
        TextLayer textLayer = (TextLayer) editor.getLayers().get(0);
        // With the default font, the layer shows the Unicode text unchanged.
        assertEquals("नमस्ते भारत", textLayer.getElementView().getText().toString());

        textLayer.setCustomFont(CustomFontsManager.getSharedInstance(activity, CustomFontLanguage.HINDI).getCustomFontFromId("kruti_dev_010"));
        // Setting the font alone does not change the view. updateElementViewUi re-renders the
        // text, and after that it should show the converted form.
        textLayer.updateElementViewUi();
        assertEquals("ueLrs Hkkjr", textLayer.getElementView().getText().toString());
    }

    @Test
    public void hindiWordsConvertToTheirKrutiDevSpelling() throws Exception {
        // A LinkedHashMap keeps the words in their listed order for iteration; Map.equals at the
        // end does not depend on that order.
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("हिंदी", "fganh");            // short i typed before its consonant
        expected.put("स्थिति", "fLFkfr");          // ... and before a half-consonant cluster
        expected.put("कार्यकर्ता", "dk;ZdrkZ");     // reph typed after its syllable
        expected.put("सूर्य", "lw;Z");
        expected.put("श्री", "Jh");                // conjuncts with their own glyphs
        expected.put("क्षेत्र", "{ks=");
        expected.put("\u095bिंदगी", "ft+anxh");    // precomposed ज़ (nukta) with a short i
        expected.put("चुनाव।", "pqukoA");           // danda

        final Map<String, String> converted = new LinkedHashMap<>();
        for (String word : expected.keySet()) {
            // Every word goes to the same shared converter instance. Each result arrives through
            // onConverted, keyed by the original string it was given.
            UnicodeToAsciiConverter.getSharedInstance(RuntimeEnvironment.getApplication()).doConversion(word, new UnicodeToAsciiConverter.DoConversionListener() {
                @Override
                public void onConverted(String originalStr, String asciiStr) {
                    converted.put(originalStr, asciiStr);
                }
            });
        }
        TestSupport.waitFor("the conversions", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count of 8 matches the number of expected words. A word converted twice
                // would land on the same key and would not raise the count.
                return converted.size() == 8;
            }
        });
        assertEquals(expected, converted);
    }
}
