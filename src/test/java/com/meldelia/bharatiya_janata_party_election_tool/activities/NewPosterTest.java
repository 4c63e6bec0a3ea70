/*
 * Builds EditorActivity and MainActivity with Robolectric along two routes to a poster. One picks
 * the "1:1" layout preset, adds text, exports, and finds the work in My Works. The other sends
 * text to MainActivity with ACTION_PROCESS_TEXT, recreates the activity as a rotation would, and
 * follows the dialog's action into the editor. Storage permissions are granted before each test,
 * and helpers find a preset row by its name and check that the editor holds exactly one TextLayer.
 */
package com.meldelia.bharatiya_janata_party_election_tool.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.TestSupport;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Layer;
import com.meldelia.bharatiya_janata_party_election_tool.editor.TextLayer;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontLanguage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Making a poster in EditorActivity: from the start picker's layout preset, and from text shared
 * through PROCESS_TEXT.
 */
@RunWith(AppTestRunner.class)
public class NewPosterTest {

    @Before
    public void grantStorage() {
        // Granted before every test so that export and the My Works listing run with storage
        // access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void posterFromLayoutPresetWithOneTextIsExportedAndShownInMyWorks() throws Exception {
        // Started without extras, the editor waits for a layout choice, which is why the preset
        // list is polled.
        final EditorActivity editorActivity = Robolectric.buildActivity(EditorActivity.class).setup().get();
        final RecyclerView rvLayouts = editorActivity.findViewById(R.id.rvSelectLayoutToInitialize);
        TestSupport.waitFor("the layout presets", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than one child means the list has been filled and laid out;
                // findChildWithText searches only laid-out children, so "1:1" must be among them.
                return rvLayouts != null && rvLayouts.getChildCount() > 1;
            }
        });
        findChildWithText(rvLayouts, "1:1").performClick();
        TestSupport.waitFor("the editor", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The editor field is set only after the preset has been applied, asynchronously.
                return editorActivity.editor != null;
            }
        });

        // Calls the callback directly, as the text fragment does when its text is inserted,
        // instead of going through the fragment's UI.
        editorActivity.onAddOrEditTextFragmentInserted("Vote for change", CustomFontLanguage.ENGLISH);
        assertEquals("Vote for change", onlyTextLayer(editorActivity).getTextContentInUnicode());

        editorActivity.onExportToDiskButtonClicked();
        TestSupport.waitFor("the export", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity
                // below can still take it.
                return shadowOf(editorActivity).peekNextStartedActivity() != null;
            }
        });
        Intent viewerIntent = shadowOf(editorActivity).getNextStartedActivity();
        assertEquals(ViewExportedImagesInViewPagerActivity.class.getName(), viewerIntent.getComponent().getClassName());

        // A fresh MainActivity reads My Works from storage, so it proves the export was saved.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView rvMyWorks = mainActivity.findViewById(R.id.rvMyWorks);
        TestSupport.waitFor("the work in My Works", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rvMyWorks.getAdapter() != null && rvMyWorks.getChildCount() > 0
                        && rvMyWorks.getChildAt(0).findViewById(R.id.llViewButton) != null;
            }
        });
        // Exactly one item, since this test exported only one work.
        assertEquals(1, rvMyWorks.getAdapter().getItemCount());
    }

    /** The choice dialog restored after a rotation still shows the text and hands it to the editor. */
    @Test
    public void sharedTextOpensTheEditorWithThatTextAfterARotation() throws Exception {
        Intent processText = new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "Jai Hind");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, processText).setup();
        // Idling the main looper runs posted tasks, so the process-text dialog fragment is added
        // before the recreate.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity mainActivity = controller.recreate().get();
        // Idling again lets the restored fragment build its view, which the lookup by tag needs.
        shadowOf(Looper.getMainLooper()).idle();
        View handleProcessText = mainActivity.getSupportFragmentManager().findFragmentByTag("fragment_handle_process_text").getView();
        assertEquals("Jai Hind", ((TextView) handleProcessText.findViewById(R.id.tvIncomingText)).getText().toString());
        handleProcessText.findViewById(R.id.llProcessTextAction_NewEditorWithSameText).performClick();

        Intent editorIntent = shadowOf(mainActivity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editorIntent.getComponent().getClassName());
        final EditorActivity editorActivity = Robolectric.buildActivity(EditorActivity.class, editorIntent).setup().get();
        TestSupport.waitFor("the editor", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Text layers are added after the editor is created, so the wait also needs a
                // non-empty layer list.
                return editorActivity.editor != null && !editorActivity.editor.getLayers().isEmpty();
            }
        });
        assertEquals("Jai Hind", onlyTextLayer(editorActivity).getTextContentInUnicode());
    }

    private static TextLayer onlyTextLayer(EditorActivity editorActivity) {
        TextLayer textLayer = null;
        int textLayers = 0;
        for (Layer layer : editorActivity.editor.getLayers()) {
            // The exact class comparison skips subclasses of TextLayer; the assertion below then
            // requires exactly one match, so a missing or duplicated text fails the test.
            if (layer.getClass() == TextLayer.class) {
                textLayer = (TextLayer) layer;
                textLayers++;
            }
        }
        assertEquals(1, textLayers);
        return textLayer;
    }

    private static View findChildWithText(RecyclerView recyclerView, String text) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            TextView tvName = child.findViewById(R.id.tvSelectLayoutToInitializeItemName);
            // contentEquals compares the CharSequence directly, and a row without the name view is
            // skipped; if no row matches, an AssertionError naming the text ends the test.
            if (tvName != null && text.contentEquals(tvName.getText())) {
                return child;
            }
        }
        throw new AssertionError("no item " + text);
    }
}
