/*
 * Drives each page of EditorActivity's start picker and checks that a choice there builds the
 * shared Editor for that activity. The helpers wait for the ViewPager's adapter, select a page,
 * and wait for list items that arrive asynchronously from the server. They then click an item and
 * poll until Editor.getSharedInstance() belongs to the activity under test. Page 0 holds layouts,
 * page 1 templates and page 3 memes.
 */
package com.meldelia.bharatiya_janata_party_election_tool.fragments;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.TestSupport;
import com.meldelia.bharatiya_janata_party_election_tool.activities.EditorActivity;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Editor;
import com.meldelia.bharatiya_janata_party_election_tool.editor.EditorLayoutPreset;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Layer;
import com.meldelia.bharatiya_janata_party_election_tool.editor.TextLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start pickers of EditorActivity (StartNewEditorFragment's pages): a choice on a page builds
 * the editor from it.
 */
@RunWith(AppTestRunner.class)
public class StartNewEditorPickersTest {

    /**
     * Runs before each test, since the pickers read and write downloaded files in storage.
     */
    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Templates page: the tapped category is downloaded from the server and opened; its first
     * template ("greeting") starts the editor.
     */
    @Test
    public void templateOfADownloadedCategoryStartsTheEditor() throws Exception {
        // The templates page is at index 1.
        final EditorActivity activity = startPickerOnPage(1);
        final RecyclerView rvTemplates = activity.findViewById(R.id.rvSelectTemplateItems);
        // Matches the first item whose name starts with "Greetings", so a name followed by more
        // text still matches.
        clickChildWithText(rvTemplates, R.id.tvSelectTemplateItemName, "Greetings");
        final View llOpenedCategoryHeader = activity.findViewById(R.id.llSelectTemplateOpenedCategoryHeader);
        // Both conditions are needed: the opened-category header must show and the list must hold
        // the downloaded templates, not the category list.
        TestSupport.waitFor("the downloaded templates", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return llOpenedCategoryHeader.getVisibility() == View.VISIBLE && rvTemplates.getChildCount() > 0;
            }
        });
        // The category's first template is the one whose single text layer is checked below.
        rvTemplates.getChildAt(0).performClick();

        // onlyTextLayer also asserts that the template gives exactly one plain TextLayer.
        assertEquals("जय हिंद", onlyTextLayer(waitForEditor(activity)).getTextContentInUnicode());
    }

    /**
     * Layouts page: the instant templates downloaded when the picker opens are added to the
     * shown grid, and the one tapped starts the editor.
     */
    @Test
    public void downloadedInstantTemplateAppearsOnTheLayoutsPageAndStartsTheEditor() throws Exception {
        // The layouts page is at index 0.
        final EditorActivity activity = startPickerOnPage(0);
        final RecyclerView rvLayouts = activity.findViewById(R.id.rvSelectLayoutToInitialize);
        // The adapter's count before any download is taken as the presets, the layout types and
        // two more items; a larger count means downloaded instant templates were added.
        final int presetsAndLayoutTypes = 2 + EditorLayoutPreset.values().length + Editor.EditorLayoutType.values().length;
        TestSupport.waitFor("the instant templates", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rvLayouts.getAdapter() != null && rvLayouts.getAdapter().getItemCount() > presetsAndLayoutTypes;
            }
        });
        // The last item is taken to be an added instant template, and its text layer must read
        // "Your text here".
        clickItemAt(rvLayouts, rvLayouts.getAdapter().getItemCount() - 1);

        assertEquals("Your text here", onlyTextLayer(waitForEditor(activity)).getTextContentInUnicode());
    }

    /**
     * Memes page: the tapped image (downloaded from the server) becomes the editor's canvas.
     */
    @Test
    public void memeImageIsDownloadedAndBecomesTheCanvas() throws Exception {
        // The memes page is at index 3.
        final EditorActivity activity = startPickerOnPage(3);
        RecyclerView rvTaggedImages = activity.findViewById(R.id.rvSelectTaggedImages);
        waitForChildren("the meme images", rvTaggedImages);
        View first = rvTaggedImages.getChildAt(0);
        // The image file is read from the view holder before the click, so it can be compared with
        // the path the editor keeps.
        File imageFile = ((SelectTaggedImageInViewPagerFragment.TaggedImageViewHolder) rvTaggedImages.getChildViewHolder(first)).taggedImage.getAvailableFullSizeImageFile();
        first.performClick();

        waitForEditor(activity);
        // The CUSTOM size type keeps the base image path on the enum constant, and it must point
        // at the downloaded full-size file, which must also exist.
        assertEquals(imageFile.getAbsolutePath(), Editor.EditorSizeType.CUSTOM.baseImageFilePath);
        assertTrue(imageFile.exists());
    }

    /**
     * Layouts page restored with the activity after a rotation: a tap still starts the editor.
     */
    @Test
    public void layoutsPageRestoredAfterARotationStartsTheEditor() throws Exception {
        // recreate() destroys and rebuilds the activity as a rotation would, so the picker shown
        // afterwards is the restored one.
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class).setup().recreate().get();
        RecyclerView rvLayouts = startPicker(activity).findViewById(R.id.rvSelectLayoutToInitialize);
        waitForChildren("the layouts", rvLayouts);
        // Item 1 is clicked; the test only needs the tap to start an editor for this activity.
        clickItemAt(rvLayouts, 1);

        waitForEditor(activity);
    }

    /**
     * The page is selected only after the ViewPager has an adapter, which startPicker waits for.
     */
    private static EditorActivity startPickerOnPage(int page) throws Exception {
        final EditorActivity activity = startPicker(Robolectric.buildActivity(EditorActivity.class).setup().get());
        ((ViewPager) activity.findViewById(R.id.vpStartNewEditor)).setCurrentItem(page);
        return activity;
    }

    /**
     * The ViewPager's adapter is set after setup returns, so the view pager is looked up on every
     * poll until its adapter exists.
     */
    private static EditorActivity startPicker(final EditorActivity activity) throws Exception {
        TestSupport.waitFor("the start picker", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ViewPager vp = activity.findViewById(R.id.vpStartNewEditor);
                return vp.getAdapter() != null;
            }
        });
        return activity;
    }

    /**
     * Waits until the list has at least one child view, which means items have been bound.
     */
    private static void waitForChildren(String what, final RecyclerView recyclerView) throws Exception {
        TestSupport.waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recyclerView.getChildCount() > 0;
            }
        });
    }

    /**
     * Scrolling alone does not bind the item. Idling the main looper runs the layout, and only
     * then does findViewHolderForAdapterPosition return a holder rather than null.
     */
    private static void clickItemAt(RecyclerView recyclerView, int position) {
        recyclerView.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * The found view is kept in a one-element array because the anonymous Callable can only
     * capture final locals. A row is matched when its text view exists and its text starts with
     * the given text.
     */
    private static void clickChildWithText(final RecyclerView recyclerView, final int textViewId, final String text) throws Exception {
        final View[] found = new View[1];
        TestSupport.waitFor("an item " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                    TextView tv = recyclerView.getChildAt(i).findViewById(textViewId);
                    if (tv != null && tv.getText().toString().startsWith(text)) {
                        found[0] = recyclerView.getChildAt(i);
                        return true;
                    }
                }
                return false;
            }
        });
        // waitFor returns only after a match, so found[0] is set here.
        found[0].performClick();
    }

    /**
     * A shared Editor may remain from an earlier activity, so the wait also requires that the
     * editor's parent is this activity.
     */
    private static Editor waitForEditor(final EditorActivity activity) throws Exception {
        TestSupport.waitFor("the editor", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Editor editor = Editor.getSharedInstance();
                return editor != null && editor.getParentActivity() == activity;
            }
        });
        return Editor.getSharedInstance();
    }

    /**
     * Comparing exact classes skips any subclass of TextLayer. The assertion then requires exactly
     * one plain TextLayer and returns it.
     */
    private static TextLayer onlyTextLayer(Editor editor) {
        ArrayList<TextLayer> textLayers = new ArrayList<>();
        for (Layer layer : editor.getLayers()) {
            if (layer.getClass() == TextLayer.class) {
                textLayers.add((TextLayer) layer);
            }
        }
        assertEquals(1, textLayers.size());
        return textLayers.get(0);
    }
}
