package com.meldelia.bharatiya_janata_party_election_tool.editor;

import android.view.ViewGroup;
import android.widget.SeekBar;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.activities.EditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The plus and minus buttons beside the editor's seek bars: each press moves by the step that the
 * code names, and the curving angle stops at the ends of its bar.
 */
@RunWith(AppTestRunner.class)
public class OptionStepsTest {

    @Test
    public void plusAndMinusMoveByTheNamedStepAndStopAtTheEnds() throws Exception {
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class,
                EditorActivity.getIntentToStartWithText(RuntimeEnvironment.getApplication(), "Hello", false)).setup().get();
        Editor editor = Editor.getSharedInstance();
        TextLayer text = (TextLayer) editor.getLayers().get(0);

        int textSize = text.sbTextSize.getProgress();
        press(text.sbTextSize, +1);
        assertEquals(textSize + 2, text.textSize);
        int shadowX = text.sbOuterShadowX.getProgress();
        press(text.sbOuterShadowX, +1);
        assertEquals(shadowX + 1, text.sbOuterShadowX.getProgress());

        press(text.sbCurvingAngle, -1);
        assertEquals(-10, text.selectedCurvingAngle);
        for (int i = 0; i < 40; i++) {
            press(text.sbCurvingAngle, +1);
        }
        assertEquals(360, text.selectedCurvingAngle);

        editor.sbWidth.setProgress(50);
        press(editor.sbWidth, -1);
        assertEquals(48, editor.sbWidth.getProgress());
    }

    /**
     * The minus button stands just before the bar, the plus button just after it.
     */
    private static void press(SeekBar seekBar, int direction) {
        ViewGroup parent = (ViewGroup) seekBar.getParent();
        parent.getChildAt(parent.indexOfChild(seekBar) + direction).performClick();
    }
}
