/*
 * Covers the draft round trip in one test: building an editor with a text layer, a character layer
 * and a gradient, saving it as a draft, and checking that config.dat is not readable JSON. It then
 * saves two works to My Works, deletes one, and opens the draft from the Drafts page of a second
 * EditorActivity. The restored layers and background are compared with what was built. Both
 * activities share state only through Editor.getSharedInstance() and the works manager, so the
 * steps must run in this order.
 */
package com.meldelia.bharatiya_janata_party_election_tool.editor;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.TestSupport;
import com.meldelia.bharatiya_janata_party_election_tool.activities.EditorActivity;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.ExportedEditorImagesManager;
import com.meldelia.bharatiya_janata_party_election_tool.utils.AESHelper;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontLanguage;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontsManager;
import com.meldelia.bharatiya_janata_party_election_tool.utils.GradientDrawableV2;
import com.meldelia.boilerplate.utils.FbbUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A draft saved from the editor (encrypted config.dat) and reopened from the start picker's
 * Drafts tab, which lists beside it the works saved to My Works and not deleted.
 */
@RunWith(AppTestRunner.class)
public class EditorDraftTest {

    @Test
    public void draftIsSavedEncryptedAndReopensWithItsLayersFromTheDraftsTab() throws Exception {
        // Clears the manager's static shared instance before the activity starts, so the works
        // counted and deleted later are not mixed with an instance held from an earlier test in
        // the same run.
        ExportedEditorImagesManager.sharedInstance = null;
        // The editor is built only after a layout preset is chosen, so the preset call must come
        // before Editor.getSharedInstance().
        EditorActivity activity = startEditorActivity();
        activity.onStartNewEditorLayoutPresetSelected(EditorLayoutPreset.SQUARE);
        final Editor editor = Editor.getSharedInstance();
        // The same string is passed for both text arguments, so the restored layer can be checked
        // against "Jai Hind" through getTextContentInUnicode.
        TextLayer text = new TextLayer(editor, "Jai Hind", "Jai Hind", Color.RED, 50,
                CustomFontsManager.getSharedInstance(activity, CustomFontLanguage.ENGLISH).getDefaultCustomFont(), activity);
        editor.addLayer(text);
        // Underline and right alignment are set after the layer is added; the reopened layer must
        // carry both, which shows the draft stores these later changes.
        text.setIsUnderline(true);
        text.setSelectedTextAlignmentHorizontal("right");
        editor.addLayer(new CharacterLayer(editor, "\u2605", Color.BLUE, CharacterLayer.DEFAULT_CHARACTER_TEXT_SIZE_IN_DP, CharacterLayer.CharacterLayerType.VALENTINE, activity));
        GradientDrawableV2 background = new GradientDrawableV2(GradientDrawable.Orientation.TL_BR, 3, Color.YELLOW, Color.MAGENTA, Color.CYAN, -1, -1, 250);
        editor.updateBackgroundGradient(background);
        // Runs the tasks that the layer and background updates posted to the main looper, so the
        // draft written next includes them.
        shadowOf(Looper.getMainLooper()).idle();

        // Saving a draft shows the first of three toasts; the wait further down counts on that
        // total.
        activity.onExportAsDraftButtonClicked();
        assertEquals("Saved as draft", ShadowToast.getTextOfLatestToast());

        // The draft folder's name is what the test uses to build a wrong key below.
        File draftFolder = editor.getDraftDirectory();
        String savedConfiguration = FbbUtils.getJsonFromFile(new File(draftFolder, "config.dat"));
        // Fails if the saved text contains the layer's plain text or opens like a JSON object,
        // either of which would mean it was written unencrypted.
        assertFalse("config.dat must not be plain JSON", savedConfiguration.contains("Jai Hind") || savedConfiguration.trim().startsWith("{"));
        // A wrong key must make either the decryption or the JSON parse throw. fail() throws
        // AssertionError, which is an Error and not an Exception, so the catch below does not
        // swallow it.
        try {
            new JSONObject(AESHelper.doDecryption(savedConfiguration, "1" + draftFolder.getName()));
            fail("decrypted with a wrong key");
        } catch (Exception expected) {
            // the key is the draft's session id
        }

        // Two works saved to My Works, one deleted again: only the other is listed as editable.
        activity.onExportToDiskButtonClicked();
        // Two exports give two works, one to keep and one to delete.
        activity.onExportToDiskButtonClicked();
        ExportedEditorImagesManager works = ExportedEditorImagesManager.getInstance(activity);
        // The saves finish asynchronously. The draft toast plus the two "Saved to My Works" toasts
        // make three, so a count of 3 with that latest text means both works are saved.
        TestSupport.waitFor("both works saved to My Works", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Saved to My Works".equals(ShadowToast.getTextOfLatestToast()) && ShadowToast.shownToastCount() == 3;
            }
        });
        // Deletes the first work the manager lists and requires the synchronous delete to report
        // success, leaving exactly one work for the Drafts page.
        assertTrue(works.deleteSingleExportedEditorImageFromVaultSync(works.getAllExportedEditorImages(-1).get(0)));

        // A new session opens the draft from the Drafts tab of its start picker.
        EditorActivity reopening = startEditorActivity();
        ((ViewPager) reopening.findViewById(R.id.vpStartNewEditor)).setCurrentItem(2);
        // Items are added to the list asynchronously, so the child count is polled rather than
        // read once.
        final RecyclerView drafts = reopening.findViewById(R.id.rvSelectOwnDrafts);
        TestSupport.waitFor("the draft and the kept work to be listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two children are expected: the draft and the one work that was not deleted.
                return drafts.getChildCount() == 2;
            }
        });
        // The second child is the kept work, and its label must contain today's date in the "dd
        // MMM yyyy" form; the label text doubles as the failure message.
        TextView editableWork = drafts.getChildAt(1).findViewById(R.id.tvSelectOwnDraftLabel);
        assertTrue(editableWork.getText().toString(), editableWork.getText().toString().contains(DateFormat.format("dd MMM yyyy", new Date())));
        // The first child is the draft; clicking it builds a new editor in the reopening activity.
        drafts.getChildAt(0).performClick();
        TestSupport.waitFor("the draft to open", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The reopened draft installs a different shared Editor, so a change of instance
                // means the draft has loaded.
                return Editor.getSharedInstance() != editor;
            }
        });

        Editor reopened = Editor.getSharedInstance();
        // Three layers are expected: the text layer, the character layer and a default watermark
        // layer at the end.
        assertEquals(3, reopened.getLayers().size());
        TextLayer restoredText = (TextLayer) reopened.getLayers().get(0);
        assertEquals("Jai Hind", restoredText.getTextContentInUnicode());
        assertEquals(Color.RED, restoredText.getTextColor());
        assertTrue(restoredText.isUnderline);
        assertEquals("right", restoredText.selectedTextAlignmentHorizontal);
        CharacterLayer restoredCharacter = (CharacterLayer) reopened.getLayers().get(1);
        assertEquals("\u2605", restoredCharacter.getTextContentInUnicode());
        assertEquals(CharacterLayer.CharacterLayerType.VALENTINE, restoredCharacter.characterLayerType);
        assertTrue(reopened.getLayers().get(2) instanceof DefaultWatermarkLayer);
        // The gradients are compared through their JSON text, so orientation, colours and every
        // other stored field must all survive the draft.
        assertEquals(background.toJsonObject().toString(), reopened.getBackgroundGradient().toJsonObject().toString());
        // An editor opened from a draft is expected to report a base draft template.
        assertTrue(reopened.hasBaseDraftTemplate());
    }

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private static EditorActivity startEditorActivity() {
        return Robolectric.buildActivity(EditorActivity.class, EditorActivity.getIntentToStart(RuntimeEnvironment.getApplication())).setup().get();
    }
}
