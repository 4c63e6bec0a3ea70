package com.meldelia.bharatiya_janata_party_election_tool.editor;

import android.view.ViewGroup;
import android.widget.SeekBar;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.activities.EditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The plus and minus buttons beside the editor's seek bars: each press moves by the step that the
 * code names, stops at the ends of its bar, and the first canvas width press after an aspect
 * ratio keeps the width it sets.
 */
@RunWith(AppTestRunner.class)
public class OptionStepsTest {

    @Test
    public void plusAndMinusMoveByTheNamedStepAndStopAtTheEnds() throws Exception {
        Editor editor = startEditor();
        TextLayer text = (TextLayer) editor.getLayers().get(0);

        int textSize = text.sbTextSize.getProgress();
        press(text.sbTextSize, +1);
        // The text size steps by 2, while the outer shadow X below steps by 1.
        assertEquals(textSize + 2, text.textSize);
        int shadowX = text.sbOuterShadowX.getProgress();
        press(text.sbOuterShadowX, +1);
        assertEquals(shadowX + 1, text.sbOuterShadowX.getProgress());

        press(text.sbCurvingAngle, -1);
        // One minus press from the start gives -10, so the curving step is 10.
        assertEquals(-10, text.selectedCurvingAngle);
        // A drag leaves the bars off the step grid; a press then stops at the bar's end.
        text.sbCurvingAngle.setProgress(715);
        press(text.sbCurvingAngle, +1);
        press(text.sbCurvingAngle, +1);
        assertEquals(360, text.selectedCurvingAngle);
        // One below the maximum: a step of 2 would pass the end, so the press must clamp to it.
        text.sbTextSize.setProgress(text.sbTextSize.getMax() - 1);
        press(text.sbTextSize, +1);
        assertEquals(text.sbTextSize.getMax(), text.textSize);
    }

    @Test
    public void theFirstWidthPressAfterAnAspectRatioKeepsTheNewWidth() throws Exception {
        Editor editor = startEditor();
        // The aspect ratio is chosen first, because the width press tested is the first one after
        // it.
        editor.sgAspectRatio.check(R.id.rbAspectRatio_4_3);
        int width = editor.sbWidth.getProgress();

        press(editor.sbWidth, -1);
        assertEquals(width - 2, editor.sbWidth.getProgress());
        // The width is a percentage of the maximum, using integer division; for example a maximum
        // of 1000 at 48 gives 480.
        assertEquals(editor.getMaxSize().getWidth() * (width - 2) / 100, editor.getSize().getWidth());
    }

    private static Editor startEditor() {
        Robolectric.buildActivity(EditorActivity.class,
                EditorActivity.getIntentToStartWithText(RuntimeEnvironment.getApplication(), "Hello", false)).setup();
        return Editor.getSharedInstance();
    }

    /**
     * The minus button stands just before the bar, the plus button just after it.
     */
    private static void press(SeekBar seekBar, int direction) {
        // The minus and plus buttons are the siblings right before and after the bar, so a
        // direction of ±1 picks one of them.
        ViewGroup parent = (ViewGroup) seekBar.getParent();
        parent.getChildAt(parent.indexOfChild(seekBar) + direction).performClick();
    }
}
