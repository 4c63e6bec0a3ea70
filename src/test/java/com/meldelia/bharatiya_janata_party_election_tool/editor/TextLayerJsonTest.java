/*
 * Gives one text layer a full set of style settings, writes the editor's template JSON into a
 * template folder, and opens that folder in a second EditorActivity. The reopened layer's style
 * JSON, without its timestamp, must match the original's. Its view must also show the same text,
 * colour, paint flags, gravity and letter spacing. The two editors share only
 * Editor.getSharedInstance(), which the second activity replaces.
 */
package com.meldelia.bharatiya_janata_party_election_tool.editor;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.activities.EditorActivity;
import com.meldelia.bharatiya_janata_party_election_tool.models.Template;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontLanguage;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontsManager;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * A styled text layer written into the editor's template JSON and read back by a new editor
 * opened from that template.
 */
@RunWith(AppTestRunner.class)
public class TextLayerJsonTest {

    @Test
    public void styledTextLayerComesBackFromTheTemplateJsonWithItsStyle() throws Exception {
        // The first editor exists only after a layout preset is chosen.
        EditorActivity activity = startEditorActivity();
        activity.onStartNewEditorLayoutPresetSelected(EditorLayoutPreset.SQUARE);
        Editor editor = Editor.getSharedInstance();
        // The font at index 1 of the built-in list is used rather than the default, so the font
        // choice must also survive the template.
        TextLayer styled = new TextLayer(editor, "Vote for change", "Vote for change", Color.RED, 52,
                CustomFontsManager.getSharedInstance(activity, CustomFontLanguage.ENGLISH).getInbuiltCustomFonts().get(1), activity);
        editor.addLayer(styled);
        // Every style setter is called after the layer is added; the comparison below shows that
        // the template carries these later changes.
        styled.setSelectedOutlineColor(Color.BLUE);
        styled.setSelectedOutlineWidth(6);
        styled.setSelectedOuterShadowRadius(8);
        styled.setSelectedOuterShadowX(3);
        styled.setSelectedOuterShadowY(-2);
        styled.setSelectedOuterShadowColor(Color.GREEN);
        styled.setIsUnderline(true);
        styled.setIsStrikeThrough(true);
        styled.setSelectedLineSpacing(1.5f);
        styled.setSelectedLetterSpacing(0.25f);
        styled.setSelectedTextAlignmentHorizontal("left");
        styled.setSelectedTextAlignmentVertical("bottom");
        // A negative angle checks that the curving angle keeps its sign through the JSON.
        styled.setSelectedCurvingAngle(-90);

        // The admin's template export, stored as a template folder and opened in a new editor.
        File templateFolder = new File(FbbFileSystem.getTemplatesDirectory(), "styledText");
        // The template JSON is written as configuration.json inside the folder that Template
        // reads.
        FbbUtils.createAndSaveFile(new File(templateFolder, "configuration.json").getAbsolutePath(), editor.toTemplate().toString());
        EditorActivity reopening = startEditorActivity();
        // Opening from a template replaces the shared Editor, so the original editor stays
        // reachable only through the local variable.
        reopening.onStartNewEditorFromTemplateSelected(new Template(templateFolder));
        Editor reopened = Editor.getSharedInstance();
        // A separate instance shows that the layer below was rebuilt from JSON rather than read
        // back from the first editor.
        assertNotSame(editor, reopened);

        TextLayer restored = (TextLayer) reopened.getLayers().get(0);
        // Both sides go through styleOf, so any style field the template drops or changes makes
        // the strings differ.
        assertEquals(styleOf(styled), styleOf(restored));
        // ... and the view draws it.
        assertEquals("Vote for change", restored.getElementView().getText().toString());
        assertEquals(Color.RED, restored.getElementView().getCurrentTextColor());
        // Both bits must be set: underline and strike-through are checked together on the restored
        // view's paint flags.
        int paintFlags = restored.getElementView().getPaintFlags();
        assertTrue((paintFlags & Paint.UNDERLINE_TEXT_FLAG) != 0 && (paintFlags & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // The "left" and "bottom" alignment strings must map to LEFT combined with BOTTOM gravity
        // on the view.
        assertEquals(Gravity.LEFT | Gravity.BOTTOM, restored.getElementView().getGravity());
        // Allows a difference of 0.001 when comparing the float letter spacing read from the view.
        assertEquals(0.25f, restored.getElementView().getLetterSpacing(), 0.001f);
    }

    private static EditorActivity startEditorActivity() {
        return Robolectric.buildActivity(EditorActivity.class, EditorActivity.getIntentToStart(RuntimeEnvironment.getApplication())).setup().get();
    }

    /**
     * The layer's style as a text preset stores it, without the preset's timestamp.
     */
    private static String styleOf(TextLayer textLayer) throws Exception {
        // The timestamp differs between the original and restored layers, so it is removed before
        // comparing.
        JSONObject style = textLayer.toStyleJsonObject();
        style.remove("timestamp");
        // Reparsing the text and printing it again gives both sides the form a parsed JSONObject
        // prints.
        return new JSONObject(style.toString()).toString();
    }
}
