/*
 * Drives the editor's background gradient chooser through its real views under Robolectric and
 * checks where the chosen gradient lands. Each test starts an EditorActivity, picks the square
 * layout preset and only then fetches the shared Editor, since that instance belongs to whichever
 * activity set it up. showBackgroundGradientChooser opens the chooser from the Editor, drains the
 * main looper and returns the view of the fragment added under the tag "fragment_create_gradient".
 * Results are read back from the Editor's fields, the canvas container's drawable, the editor's
 * template JSON and the saved-gradients preference.
 */
package com.meldelia.bharatiya_janata_party_election_tool.editor;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.activities.EditorActivity;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.CreateGradientFragment;
import com.meldelia.bharatiya_janata_party_election_tool.utils.GradientDrawableV2;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A gradient made in the editor's background gradient chooser: kept in the saved gradients (JSON
 * in the preferences), set as the canvas background and written in the editor's JSON.
 */
@RunWith(AppTestRunner.class)
public class BackgroundGradientTest {

    @Test
    public void gradientMadeInTheChooserIsSavedForReuseAndBecomesTheBackground() throws Exception {
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, EditorActivity.getIntentToStart(RuntimeEnvironment.getApplication())).setup().get();
        activity.onStartNewEditorLayoutPresetSelected(EditorLayoutPreset.SQUARE);
        Editor editor = Editor.getSharedInstance();

        View chooser = showBackgroundGradientChooser(activity, editor);
        chooser.findViewById(R.id.imgGradientDirection_RADIAL).performClick();
        chooser.findViewById(R.id.rbGradientNumberOfColors_4).performClick();
        chooser.findViewById(R.id.llSaveToSampleGradients).performClick();
        chooser.findViewById(R.id.llOkButton).performClick();
        // Draining the main looper lets anything the OK click posts run before the editor is read.
        shadowOf(Looper.getMainLooper()).idle();

        GradientDrawableV2 chosen = editor.getBackgroundGradient();
        // A null orientation on GradientDrawableV2 is how a radial gradient is recorded, which is
        // why the message says radial.
        assertNull("radial", chosen.orientation);
        assertEquals(4, chosen.numberOfColors);
        // The container's background must be a plain GradientDrawable built from the chosen
        // gradient, with its type and all four colours.
        GradientDrawable shown = (GradientDrawable) editor.layerContainer.getBackground();
        assertEquals(GradientDrawable.RADIAL_GRADIENT, shown.getGradientType());
        assertEquals(4, shown.getColors().length);
        assertEquals("gradient", ((TextView) editor.llEditorBackgroundOptionsDialogView.findViewById(R.id.tvCurrentEditorBackgroundType)).getText().toString());
        // Comparing serialized strings checks every field of the template's backgroundGradient
        // entry against the chosen gradient at once.
        assertEquals(chosen.toJsonObject().toString(), editor.toTemplate().getJSONObject("backgroundGradient").toString());

        // Opened again, the chooser lists the saved gradient first, read back from its JSON.
        LinearLayout gradients = showBackgroundGradientChooser(activity, editor).findViewById(R.id.llSampleGradients);
        // Each entry in llSampleGradients carries its GradientDrawableV2 as the view tag, so the
        // saved gradient can be read back without parsing preferences.
        GradientDrawableV2 saved = (GradientDrawableV2) gradients.getChildAt(0).getTag();
        assertEquals(chosen.toJsonObject().toString(), saved.toJsonObject().toString());
    }

    @Test
    public void seventeenthSavedGradientIsListedFirstAndLongPressRemovesIt() throws Exception {
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, EditorActivity.getIntentToStart(RuntimeEnvironment.getApplication())).setup().get();
        activity.onStartNewEditorLayoutPresetSelected(EditorLayoutPreset.SQUARE);
        Editor editor = Editor.getSharedInstance();

        // 17 radial gradients that differ in their angle (radius 10, 20, ... 170), saved one by one.
        View chooser = showBackgroundGradientChooser(activity, editor);
        chooser.findViewById(R.id.imgGradientDirection_RADIAL).performClick();
        for (int i = 1; i <= 17; i++) {
            ((SeekBar) chooser.findViewById(R.id.sbGradientAngle)).setProgress(i);
            chooser.findViewById(R.id.llSaveToSampleGradients).performClick();
        }
        // Cancelling applies nothing, but the saves are kept, as the reopened chooser still lists
        // them.
        chooser.findViewById(R.id.llCancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Opened again, the newest (17th) saved gradient is listed first.
        LinearLayout gradients = showBackgroundGradientChooser(activity, editor).findViewById(R.id.llSampleGradients);
        assertEquals(170, ((GradientDrawableV2) gradients.getChildAt(0).getTag()).radius);

        // A long press on it removes the newest stored entry, leaving the 16th as the last one.
        gradients.getChildAt(0).performLongClick();
        // The stored list is read straight from preferences, falling back to an empty array;
        // entries are kept oldest first, so after the 17th is removed index 15 is the 16th save,
        // radius 160.
        JSONArray stored = new JSONArray(FbbUtils.getStringFromSharedPreferences(activity, "SAVED_GRADIENTS_JSON_SHARED_PREFS", "[]"));
        assertEquals(16, stored.length());
        assertEquals(160, stored.getJSONObject(15).getInt("radius"));
    }

    /**
     * A chooser open during a rotation cannot get its editor back, so it closes and the rebuilt
     * editor is left to use.
     */
    @Test
    public void chooserOpenDuringARotationClosesAndTheRebuiltEditorIsLeft() throws Exception {
        // The controller is kept so this same activity can be recreated as on a rotation.
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, EditorActivity.getIntentToStart(RuntimeEnvironment.getApplication())).setup();
        controller.get().onStartNewEditorLayoutPresetSelected(EditorLayoutPreset.SQUARE);
        showBackgroundGradientChooser(controller.get(), Editor.getSharedInstance());

        EditorActivity activity = controller.recreate().get();
        // Draining after recreate() lets the restored fragment manager and anything it posts
        // finish before the chooser is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_create_gradient"));
        // The shared Editor must now report the rebuilt activity, not the destroyed one.
        assertEquals(activity, Editor.getSharedInstance().getParentActivity());
    }

    /**
     * If no fragment was added under the tag, calling getView on null fails the test there.
     */
    private static View showBackgroundGradientChooser(EditorActivity activity, Editor editor) {
        editor.showBackgroundGradientChooserDialog();
        shadowOf(Looper.getMainLooper()).idle();
        return ((CreateGradientFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_create_gradient")).getView();
    }
}
