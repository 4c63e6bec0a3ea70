/*
 * Exercises each picker the editor opens, starting it from EditorActivity, the Editor or a layer,
 * and checks the pick on the editor, a layer or the file system. Tests start through
 * startEditorControllerWithText, which builds the activity from an intent carrying text and waits
 * until the shared Editor belongs to it and has layers. Pickers are fragments found by tag through
 * dialogView, which drains the main looper first; work that completes off the main thread, such as
 * downloads, quote lists and list rows, is polled with TestSupport.waitFor. Rotation tests
 * recreate the activity through its controller and check whether a picker survives.
 */
package com.meldelia.bharatiya_janata_party_election_tool.editor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.TestSupport;
import com.meldelia.bharatiya_janata_party_election_tool.activities.EditorActivity;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.QuotesManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.PatternItem;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFont;
import com.meldelia.bharatiya_janata_party_election_tool.utils.GradientDrawableV2;
import com.meldelia.boilerplate.utils.FbbFileSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pickers the editor opens (patterns, fonts, colour from the canvas, quotes, gallery images),
 * each shown from its real caller in EditorActivity, with the choice checked where it lands.
 */
@RunWith(AppTestRunner.class)
public class EditorPickersTest {

    /**
     * Grants both storage permissions to the application before every test, so code that checks
     * them finds them granted.
     */
    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * A bundled pattern reaches the background; one only the server has is downloaded by the
     * picker and reaches the text layer.
     */
    @Test
    // A chooser thumbnail may read a pattern file while its download is still writing it: as on a
    // device, that decodes to null here, where the legacy decoder threw on the loader's thread.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void patternsReachTheBackgroundAndTheTextLayer() throws Exception {
        EditorActivity activity = startEditorWithText("Jai Hind");
        Editor editor = Editor.getSharedInstance();
        final TextLayer textLayer = onlyTextLayer(editor);

        editor.showBackgroundPatternChooserDialog();
        // The prefix ends with a dot, so "1_2." matches that file whatever its extension but not a
        // name such as "1_21.png".
        clickPattern(activity, "1_2.");
        assertTrue(editor.backgroundPattern, editor.backgroundPattern.startsWith("1_2."));

        TextLayer.showTextPatternChooserDialog(textLayer);
        clickPattern(activity, "2_4.");
        // This pattern is only on the server, so the layer gets it only after the download
        // finishes; the test polls instead of asserting at once.
        TestSupport.waitFor("the downloaded text pattern", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return textLayer.textPattern != null;
            }
        });
        assertTrue(textLayer.textPattern, textLayer.textPattern.startsWith("2_4."));
        // The downloaded file is expected in the background patterns directory even though it was
        // picked for text.
        assertTrue(new File(FbbFileSystem.getBackgroundPatternsDirectory(), textLayer.textPattern).exists());
    }

    /**
     * "Get more fonts" opens the font browser; a font downloaded there shows up in the still open
     * font picker, and choosing it sets the layer's font.
     */
    @Test
    public void fontDownloadedInTheBrowserIsChosenForTheTextLayer() throws Exception {
        EditorActivity activity = startEditorWithText("Jai Hind");
        TextLayer textLayer = onlyTextLayer(Editor.getSharedInstance());

        TextLayer.showFontFamilyChooserDialog(textLayer);
        View fontPicker = dialogView(activity, "fragment_select_font_family");
        ListView lvFonts = fontPicker.findViewById(R.id.lvSelectFontFamilyItems);
        // Counting before the download fixes where the new font should appear: at index
        // inbuiltFonts, one past the last inbuilt entry.
        int inbuiltFonts = lvFonts.getCount();
        fontPicker.findViewById(R.id.tvSelectFontFamilyGetMoreFonts).performClick();

        View fontBrowser = dialogView(activity, "fragment_browse_new_fonts");
        childWithText((ViewGroup) fontBrowser.findViewById(R.id.lvBrowseNewFontsItems), R.id.tvBrowseNewFontsItemName, "Serif")
                .findViewById(R.id.tvBrowseNewFontsItemAction).performClick();
        // The browser stores the font under a language folder, so the Serif entry is expected at
        // ENGLISH/en_serif_1.ttf.
        final File fontFile = new File(new File(FbbFileSystem.getCustomFontsDirectory(), "ENGLISH"), "en_serif_1.ttf");
        TestSupport.waitFor("the font download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fontFile.exists();
            }
        });
        fontBrowser.findViewById(R.id.tvBrowseNewFontsDoneButton).performClick();
        // Draining after Done lets the still open font picker refresh its list before it is
        // counted.
        idle();

        assertEquals(inbuiltFonts + 1, lvFonts.getCount());
        // Clicking position inbuiltFonts picks the added row; its font id must be the file name
        // without the .ttf extension.
        lvFonts.performItemClick(null, inbuiltFonts, inbuiltFonts);
        assertEquals("en_serif_1", textLayer.getCustomFont().toJsonObject().getString("id"));
    }

    /**
     * The tapped pixel of the canvas snapshot becomes the background colour, replacing the gradient.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void colourPickedFromTheCanvasReplacesTheBackgroundGradient() throws Exception {
        EditorActivity activity = startEditorWithText("Jai Hind");
        Editor editor = Editor.getSharedInstance();
        int saffron = 0xFFFF9933;
        // Both stops are the same saffron, so whatever pixel is tapped on the snapshot has that
        // exact colour.
        editor.updateBackgroundGradient(new GradientDrawableV2(GradientDrawable.Orientation.TOP_BOTTOM, 2, saffron, saffron, 0, 0, 0, 0));

        editor.showPickColorFromImageToSetAsEditorBackgroundFragment();
        ImageView imgCanvas = dialogView(activity, "fragment_pick_color_from_image").findViewById(R.id.imgPickColorFromImage);
        float[] point = {2, 2};
        // mapPoints turns the bitmap point (2, 2) into view coordinates using the image matrix;
        // padding is added next because touch positions are measured from the view's own edge.
        imgCanvas.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at that spot is enough to make the pick here.
        imgCanvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                point[0] + imgCanvas.getPaddingLeft(), point[1] + imgCanvas.getPaddingTop(), 0));

        // Picking a colour clears the gradient, so the plain colour is the background that shows.
        assertNull(editor.backgroundGradient);
        assertEquals(saffron, editor.backgroundColor);
    }

    /**
     * From the text screen: a quote fills the text field and a font chosen there is the font of
     * the inserted layer. The quotes come from the server even when a daily "new quotes" update
     * made the quotes manager first.
     */
    @Test
    public void quoteAndFontChosenOnTheTextScreenMakeTheNewLayer() throws Exception {
        final EditorActivity activity = startEditorWithText("Jai Hind");
        // Creating the QuotesManager before the text screen opens stands in for the daily update;
        // the quotes must still be fetched from the server afterwards.
        QuotesManager.getInstance(activity);
        chooseFromAddMenu(activity, "Text");

        activity.findViewById(R.id.llChooseTextFromQuotes).performClick();
        // The quote list arrives asynchronously, so the test waits for its fragment to be added
        // rather than only idling.
        TestSupport.waitFor("the quotes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag("fragment_select_quote_in_add_or_edit_text_fragment") != null;
            }
        });
        ListView lvQuotes = dialogView(activity, "fragment_select_quote_in_add_or_edit_text_fragment").findViewById(R.id.lvSelectQuoteItems);
        lvQuotes.performItemClick(null, 0, 0);
        String quote = "सबका साथ, सबका विकास";
        assertEquals(quote, ((EditText) activity.findViewById(R.id.etTextContent)).getText().toString());

        activity.findViewById(R.id.llChooseFontFamily).performClick();
        ListView lvFonts = dialogView(activity, "fragment_select_font_family_direct").findViewById(R.id.lvSelectFontFamilyItems);
        // The item at position 1 is taken before the click so the inserted layer can be compared
        // with that same CustomFont.
        CustomFont legacyFont = (CustomFont) lvFonts.getItemAtPosition(1);
        lvFonts.performItemClick(null, 1, 1);
        activity.findViewById(R.id.llInsertButton).performClick();

        // A one-element array lets the anonymous Callable hand the found layer back to the test.
        final TextLayer[] inserted = new TextLayer[1];
        TestSupport.waitFor("the new text layer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Layer layer : Editor.getSharedInstance().getLayers()) {
                    // The new layer is recognised by its unicode text equal to the quote; if
                    // several match, the last one wins.
                    if (layer instanceof TextLayer && quote.equals(((TextLayer) layer).getTextContentInUnicode())) {
                        inserted[0] = (TextLayer) layer;
                    }
                }
                return inserted[0] != null;
            }
        });
        assertEquals(legacyFont, inserted[0].getCustomFont());
    }

    /**
     * "Image from Gallery" in the add menu: the image tapped in the folder browser is added.
     */
    @Test
    public void galleryImageChosenFromTheAddMenuBecomesAnImageLayer() throws Exception {
        EditorActivity activity = startEditorWithText("Jai Hind");
        File image = new File(Environment.getExternalStorageDirectory(), "poster.png");
        // ImageIO writes a real 8 by 8 PNG into Robolectric's external storage so the folder
        // browser has a file to list; write returns false when no writer is found, which fails
        // here.
        assertTrue(ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", image));

        chooseFromAddMenu(activity, "Image from Gallery");
        View imagePicker = dialogView(activity, "fragment_select_image");
        childWithText((ViewGroup) imagePicker.findViewById(R.id.rvSelectImageFilesInFolder), R.id.tvFileInFolderName, "poster.png").performClick();

        ImageLayer imageLayer = null;
        for (Layer layer : Editor.getSharedInstance().getLayers()) {
            // Comparing the exact class skips layers whose class only extends ImageLayer.
            if (layer.getClass() == ImageLayer.class) {
                imageLayer = (ImageLayer) layer;
            }
        }
        assertNotNull("no image layer", imageLayer);
        assertEquals(image, imageLayer.getFile());
    }

    /**
     * On a fresh install the frame and clip-art choosers ask the server for the catalogue and offer
     * its categories that are not on the device; picking one downloads it and its images are offered.
     */
    @Test
    public void catalogueCategoriesAreDownloadedWhenPickedInTheChoosers() throws Exception {
        EditorActivity activity = startEditorWithText("Jai Hind");
        chooseFromAddMenu(activity, "Background Frame");
        // Each chooser is picked twice: first the category that is not on the device, which
        // downloads it, then an image from that category once it is offered.
        pickFromImageChooser("Download More Frames");
        pickFromImageChooser("frame3.png");
        chooseFromAddMenu(activity, "Clip Art");
        pickFromImageChooser("Download Shapes");
        pickFromImageChooser("block.png");

        String layers = layerClassNames();
        // Names are padded with spaces, so " ClipArtLayer " cannot match inside a longer class
        // name.
        assertTrue(layers, layers.contains(" BackgroundFrameLayer ") && layers.contains(" ClipArtLayer "));
    }

    /**
     * On a fresh install the watermark chooser loads the server's list before it opens.
     */
    @Test
    public void watermarkChooserOffersTheServersWatermarks() throws Exception {
        EditorActivity activity = startEditorWithText("Jai Hind");
        chooseFromAddMenu(activity, "Watermark");
        pickFromImageChooser("Tiranga");
        assertTrue(layerClassNames(), layerClassNames().contains(" WatermarkLayer "));
    }

    /**
     * Builds a string like " TextLayer ClipArtLayer " with a space before and after every simple
     * class name, so callers can search for whole names.
     */
    private static String layerClassNames() {
        StringBuilder names = new StringBuilder(" ");
        for (Layer layer : Editor.getSharedInstance().getLayers()) {
            names.append(layer.getClass().getSimpleName()).append(' ');
        }
        return names.toString();
    }

    /**
     * Waits for the latest AlertDialog to be showing, takes the first child of its custom content
     * as the item list and clicks the entry whose label matches; getPositionForView supplies its
     * adapter position and the id passed is 0.
     */
    private static void pickFromImageChooser(String label) throws Exception {
        TestSupport.waitFor("the chooser", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AdapterView<?> gvItems = (AdapterView<?>) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom)).getChildAt(0);
        View item = childWithText(gvItems, R.id.tvEditorImageChooserLabel, label);
        gvItems.performItemClick(item, gvItems.getPositionForView(item), 0);
        idle();
    }

    /**
     * Closing the font picker tells the text screen, which can then open it again.
     */
    @Test
    public void cancelledFontPickerOpensAgainFromTheTextScreen() throws Exception {
        EditorActivity activity = startEditorWithText("Jai Hind");
        chooseFromAddMenu(activity, "Text");
        String tag = "fragment_select_font_family_direct";

        activity.findViewById(R.id.llChooseFontFamily).performClick();
        dialogView(activity, tag).findViewById(R.id.imgSelectFontFamilyCloseButton).performClick();
        idle();
        // A null lookup means the closed picker was removed from the fragment manager, not only
        // hidden.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(tag));

        activity.findViewById(R.id.llChooseFontFamily).performClick();
        // dialogView fails unless the picker is shown again; closing it clears the text screen's
        // static reference for the other tests.
        dialogView(activity, tag).findViewById(R.id.imgSelectFontFamilyCloseButton).performClick();
    }

    /**
     * A pencil sketch open during a rotation comes back with the activity and adds its sketch to
     * the rebuilt editor.
     */
    @Test
    public void pencilSketchOpenDuringARotationStillAddsTheSketch() throws Exception {
        ActivityController<EditorActivity> controller = startEditorControllerWithText("Jai Hind");
        chooseFromAddMenu(controller.get(), "Pencil Sketch");

        EditorActivity activity = controller.recreate().get();
        // idleFor advances the main looper clock by one second, so work the rebuilt activity
        // delays runs before the sketch is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The sketch screen is found in the new activity under the same tag, and its insert button
        // must reach the rebuilt editor.
        dialogView(activity, "fragment_add_or_edit_pencil_sketch").findViewById(R.id.llInsertButton).performClick();
        String layers = layerClassNames();
        assertTrue(layers, layers.contains(" PencilSketchLayer "));
    }

    /**
     * A pattern chooser open during a rotation has lost its listener, so it closes instead of
     * taking a pick that would reach no one.
     */
    @Test
    public void patternChooserOpenDuringARotationCloses() throws Exception {
        ActivityController<EditorActivity> controller = startEditorControllerWithText("Jai Hind");
        Editor.getSharedInstance().showBackgroundPatternChooserDialog();
        dialogView(controller.get(), "fragment_select_pattern");

        EditorActivity activity = controller.recreate().get();
        idle();
        // The picker must be gone from the rebuilt activity's fragment manager after the looper is
        // drained.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_select_pattern"));
    }

    /**
     * Opens the add menu through the activity's own handler, clicks the item whose text equals the
     * label and drains the looper; a label not in the menu fails with an AssertionError naming it.
     */
    private static void chooseFromAddMenu(EditorActivity activity, String item) {
        activity.onAddItemButtonClicked();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(menu).getItems();
        for (int i = 0; i < items.length; i++) {
            if (item.contentEquals(items[i])) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /**
     * Polls until some attached child of the list has a TextView with that id showing exactly the
     * text, and returns the first such child; only child views are searched, so a row that is not
     * laid out is not found.
     */
    private static View childWithText(final ViewGroup list, final int textViewId, final String text) throws Exception {
        final View[] found = new View[1];
        TestSupport.waitFor("an item " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView tv = list.getChildAt(i).findViewById(textViewId);
                    if (tv != null && text.contentEquals(tv.getText())) {
                        found[0] = list.getChildAt(i);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /**
     * Searches the grid's adapter items rather than its child views, so a pattern is found even
     * when its thumbnail is not laid out, then clicks its position and drains the looper.
     */
    private static void clickPattern(EditorActivity activity, final String fileNamePrefix) throws Exception {
        final AdapterView<?> gvPatterns = dialogView(activity, "fragment_select_pattern").findViewById(R.id.gvSelectPatternItems);
        final int[] position = {-1};
        TestSupport.waitFor("pattern " + fileNamePrefix, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < gvPatterns.getCount(); i++) {
                    if (((PatternItem) gvPatterns.getItemAtPosition(i)).getOriginalImageFile().getName().startsWith(fileNamePrefix)) {
                        position[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        gvPatterns.performItemClick(null, position[0], position[0]);
        idle();
    }

    /**
     * Draining first lets a fragment whose transaction was only committed be added; a missing
     * fragment fails with the tag in the message.
     */
    private static View dialogView(EditorActivity activity, String tag) {
        idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " is not shown", fragment);
        return fragment.getView();
    }

    private static EditorActivity startEditorWithText(String text) throws Exception {
        return startEditorControllerWithText(text).get();
    }

    /**
     * The wait requires the shared Editor to belong to this very activity, since it can still
     * refer to an earlier one, and to have at least one layer, from the text the intent carries.
     */
    private static ActivityController<EditorActivity> startEditorControllerWithText(String text) throws Exception {
        Intent intent = EditorActivity.getIntentToStartWithText(RuntimeEnvironment.getApplication(), text, false);
        final ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        final EditorActivity activity = controller.get();
        TestSupport.waitFor("the editor", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Editor editor = Editor.getSharedInstance();
                return editor != null && editor.getParentActivity() == activity && !editor.getLayers().isEmpty();
            }
        });
        return controller;
    }

    /**
     * Counts layers whose class is exactly TextLayer and fails unless there is one, so a test
     * never picks among several.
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

    /**
     * Runs the main-looper tasks that are due now; delayed tasks need idleFor, as the pencil
     * sketch test uses.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
