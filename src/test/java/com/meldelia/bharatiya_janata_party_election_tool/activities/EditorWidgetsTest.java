/*
 * Opens EditorActivity under Robolectric with native graphics and exercises its widgets. The tests
 * draw views into bitmaps and count pixels near a colour, send hand-built multi-finger
 * MotionEvents, and read an exported file back. Every test goes through openEditor, which waits
 * until the text layer is laid out, because drawing and the touch coordinates both need its
 * measured size. Background work is awaited with TestSupport.waitFor, which idles the main looper
 * between polls; the GIF test also moves the looper clock on.
 */
package com.meldelia.bharatiya_janata_party_election_tool.activities;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.TestSupport;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.BackgroundFramesManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.ExportedEditorImagesManager;
import com.meldelia.bharatiya_janata_party_election_tool.editor.BackgroundFrameLayer;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Layer;
import com.meldelia.bharatiya_janata_party_election_tool.editor.TextLayer;
import com.meldelia.bharatiya_janata_party_election_tool.models.BackgroundFrame;
import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImage;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.widgets.textview.MagicTextView;
import com.meldelia.boilerplate.widgets.zoomablelayout.ZoomLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor's widgets as EditorActivity builds them: the text layer's MagicTextView drawing its
 * pattern, stroke, shadow and curve, a frame passing touches to the layer below, the ZoomLayout
 * around the layers, and the GIF export read back by Android's own decoder.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorWidgetsTest {

    @Before
    public void grantStorage() {
        // Runs before each test, so storage permission is already held when any activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void textLayerDrawsItsStrokeShadowAndCurve() throws Exception {
        EditorActivity activity = openEditor(EditorActivity.getIntentToStartWithText(RuntimeEnvironment.getApplication(), "Hello World", false), null);
        TextLayer layer = textLayerOf(activity);
        final TextView view = layer.getElementView();

        Bitmap plain = draw(view);
        // Baseline: nothing red or blue before styling, so the red and blue counts further down
        // come from the stroke and the shadow alone.
        assertEquals(0, countPixels(plain, Color.RED));
        assertEquals(0, countPixels(plain, Color.BLUE));

        // A pattern (handed on as the layer's pattern is) fills the letters only, not the box.
        ((MagicTextView) view).setForegroundDrawable(new ColorDrawable(Color.GREEN));
        int patterned = countPixels(draw(view), Color.GREEN);
        // At least 50 green pixels shows the pattern was drawn, and fewer than half the view's
        // area shows it stayed inside the glyphs; for example, a 400 by 100 view allows at most
        // 19999.
        assertTrue("pattern pixels: " + patterned, patterned > 50 && patterned < view.getWidth() * view.getHeight() / 2);
        ((MagicTextView) view).setForegroundDrawable(null);

        // A saved style, as the text presets apply it.
        JSONObject style = new JSONObject()
                .put("customFont", layer.getCustomFont().toJsonObject())
                .put("outlineColor", Color.RED)
                .put("selectedOutlineWidth", "thick")
                .put("outerShadowRadius", 2)
                .put("outerShadowX", 5)
                .put("outerShadowY", 5)
                .put("outerShadowColor", Color.BLUE);
        // The font is the layer's own, so only the red outline and the blue shadow, offset 5 px
        // right and down, are new; the preset can request a fresh layout, hence the wait before
        // drawing.
        layer.setCurrentPreset(style);
        waitForLayout(view);
        Bitmap styled = draw(view);
        assertTrue("stroke pixels", countPixels(styled, Color.RED) > 50);
        assertTrue("shadow pixels", countPixels(styled, Color.BLUE) > 20);
        final Rect straight = inkBounds(styled);

        final int straightHeight = view.getHeight();
        // put() changes the same JSONObject and returns it, so the curve is added on top of the
        // stroke and shadow style.
        layer.setCurrentPreset(style.put("selectedCurvingAngle", 180));
        TestSupport.waitFor("the curved text measured", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The curve changes the view's measured height; waiting for both the new height
                // and no pending layout keeps draw from using the old size.
                return view.getHeight() != straightHeight && !view.isLayoutRequested();
            }
        });
        Bitmap curved = draw(view);
        Rect arch = inkBounds(curved);
        // With the 180 angle the ink must be more than twice as tall as the straight line's ink,
        // and the red stroke must still be drawn along the arch.
        assertTrue("arch: " + arch + ", straight: " + straight, arch.height() > straight.height() * 2);
        assertTrue("stroke follows the arch", countPixels(curved, Color.RED) > 50);
    }

    @Test
    public void zoomLayoutPinchesPansAndDeselectsOnLift() throws Exception {
        EditorActivity activity = openEditor(EditorActivity.getIntentToStartWithText(RuntimeEnvironment.getApplication(), "Hello", false), null);
        ZoomLayout zoomLayout = activity.zlEditor;
        View layers = zoomLayout.getChildAt(0);
        // Selecting a layer first lets the final lift show that the selection is cleared only when
        // the last finger goes up.
        activity.editor.setSelectedLayer(textLayerOf(activity));

        // Two fingers spread from 100 px to 300 px apart, above the centred text.
        float x = zoomLayout.getWidth() / 2f;
        float y = zoomLayout.getHeight() / 5f;
        long downTime = SystemClock.uptimeMillis();
        // The layout must claim the first down; the later events of the gesture are sent without
        // checking their return values.
        assertTrue(zoomLayout.dispatchTouchEvent(event(downTime, MotionEvent.ACTION_DOWN, x - 50, y)));
        // The pointer index shifted into the action marks finger 1 as the one going down; event()
        // gives pointer i the id i.
        zoomLayout.dispatchTouchEvent(event(downTime, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 50, y, x + 50, y));
        for (int i = 1; i <= 5; i++) {
            // Each step moves both fingers 20 px outward, so after step 5 they sit at x - 150 and
            // x + 150, 300 px apart, three times the starting 100 px.
            zoomLayout.dispatchTouchEvent(event(downTime, MotionEvent.ACTION_MOVE, x - 50 - 20 * i, y, x + 50 + 20 * i, y));
        }
        zoomLayout.dispatchTouchEvent(event(downTime, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 150, y, x + 150, y));
        assertTrue("zoomed: " + layers.getScaleX(), layers.getScaleX() > 1.5f);
        assertEquals(layers.getScaleX(), layers.getScaleY(), 0.001f);
        assertNotNull("still selected while a finger is down", activity.editor.getSelectedLayer());

        // The remaining finger pans the zoomed layers.
        float translationX = layers.getTranslationX();
        float translationY = layers.getTranslationY();
        // Finger 0 moves from x - 150 to x - 120 and down 20, so the translation must change by 30
        // and 20, one to one with the finger even at the zoomed scale.
        zoomLayout.dispatchTouchEvent(event(downTime, MotionEvent.ACTION_MOVE, x - 120, y + 20));
        assertEquals(translationX + 30, layers.getTranslationX(), 0.5f);
        assertEquals(translationY + 20, layers.getTranslationY(), 0.5f);

        // Lifting the last finger reaches the editor's listener, which clears the selection.
        zoomLayout.dispatchTouchEvent(event(downTime, MotionEvent.ACTION_UP, x - 120, y + 20));
        assertNull(activity.editor.getSelectedLayer());
    }

    @Test
    public void touchOnTheMiddleOfAFrameDragsTheLayerBelow() throws Exception {
        final EditorActivity activity = openEditor(EditorActivity.getIntentToStartWithText(RuntimeEnvironment.getApplication(), "Hello", false), null);
        // Extracts the bundled frames first, then takes the first frame of category 1 to add over
        // the text.
        FbbFileSystem.extractBackgroundFramesFromAssets(activity);
        BackgroundFrame frame = BackgroundFramesManager.getInstance(activity).getBackgroundFrameCategory(1).getBackgroundFrames().get(0);
        final BackgroundFrameLayer frameLayer = new BackgroundFrameLayer(activity.editor, frame, activity);
        // The frame joins the same editor as the text; the wait holds until its image is set and
        // its root view is laid out, so the touch meets the frame at full size.
        activity.editor.addLayer(frameLayer);
        TestSupport.waitFor("the frame laid out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return frameLayer.getElementView().getDrawable() != null && !frameLayer.getRootView().isLayoutRequested();
            }
        });

        TextLayer text = textLayerOf(activity);
        // Copied so the starting point stays fixed even if getPosition hands back the layer's own
        // Point.
        Point before = new Point(text.getPosition());
        View layers = (View) text.getRootView().getParent();
        // The centre of the text's root view, taken in the coordinates of the parent that holds
        // the layers, which is where the events are sent.
        float x = before.x + text.getRootView().getWidth() / 2f;
        float y = before.y + text.getRootView().getHeight() / 2f;
        long downTime = SystemClock.uptimeMillis();
        assertTrue(layers.dispatchTouchEvent(event(downTime, MotionEvent.ACTION_DOWN, x, y)));
        layers.dispatchTouchEvent(event(downTime, MotionEvent.ACTION_MOVE, x + 40, y + 30));
        layers.dispatchTouchEvent(event(downTime, MotionEvent.ACTION_UP, x + 40, y + 30));
        // The layer must follow the finger exactly: a drag of 40, 30 moves its position by 40, 30.
        assertEquals(new Point(before.x + 40, before.y + 30), text.getPosition());
    }

    @Test
    public void gifExportWritesAnAnimatedGifWithThePatchedLoopCount() throws Exception {
        ActivityController<EditorActivity> first = Robolectric.buildActivity(EditorActivity.class,
                EditorActivity.getIntentToStartWithText(RuntimeEnvironment.getApplication(), "Hello", false)).setup();
        // The first editor only supplies a saved state; it is destroyed once the state is saved.
        waitForTextLayer(first.get());
        Bundle saved = new Bundle();
        first.saveInstanceState(saved);
        first.pause().stop().destroy();

        // Restored as after a rotation, with a red background and a repeat count of 2.
        JSONObject configuration = new JSONObject(saved.getString("editorConfiguration"))
                .put("backgroundColor", Color.RED)
                .put("selectedEditorAnimationRepeatCount", 2);
        // Only the edited editorConfiguration string goes into the bundle, so the restored editor
        // takes its red background and its repeat count of 2 from it.
        Bundle state = new Bundle();
        state.putString("editorConfiguration", configuration.toString());
        final EditorActivity activity = openEditor(EditorActivity.getIntentToStart(RuntimeEnvironment.getApplication()), state);

        // Clicking export starts the render; the started viewer activity is the only sign of
        // completion the test waits for.
        activity.onExportAsGifImageButtonClicked();
        TestSupport.waitFor("the GIF saved to My Works", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The render is timed by an animation and delayed posts: move the clock on.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        // The viewer intent carries the new image's unique id, which is looked up in the manager
        // to find the written file.
        File gif = exportedImage(viewer.getStringExtra(ViewExportedImagesInViewPagerActivity.EXPORTED_EDITOR_IMAGE_UNIQUE_ID)).getOriginalImageFile();

        byte[] bytes = Files.readAllBytes(gif.toPath());
        // A GIF89a header, then the Netscape looping block's 11-byte identifier at offset 784; 784
        // + 11 = 795 holds its sub-block length, 796 its sub-block id, and 797 the low byte of the
        // loop count, which must be 2.
        assertEquals("GIF89a", new String(bytes, 0, 6, "US-ASCII"));
        assertEquals("NETSCAPE2.0", new String(bytes, 784, 11, "US-ASCII"));
        assertEquals(2, bytes[797]);

        Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(gif));
        // An AnimatedImageDrawable means the decoder found an animated GIF, and its repeat count
        // must read back as the 2 set above.
        assertTrue("more than one frame: " + drawable, drawable instanceof AnimatedImageDrawable);
        assertEquals(2, ((AnimatedImageDrawable) drawable).getRepeatCount());

        Bitmap firstFrame = ImageDecoder.decodeBitmap(ImageDecoder.createSource(gif), new ImageDecoder.OnHeaderDecodedListener() {
            @Override
            public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
                // A software allocation lets getPixel read the frame; a hardware bitmap would
                // throw on it.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            }
        });
        // The background colour must reach the first frame: the corner pixel must be within 70 of
        // red on every channel.
        assertTrue("red corner: " + Integer.toHexString(firstFrame.getPixel(1, 1)), isNear(firstFrame.getPixel(1, 1), Color.RED));
    }

    // ------------------------------------------------------------------------------------------

    private static EditorActivity openEditor(Intent intent, Bundle savedInstanceState) throws Exception {
        // setup() creates, starts, resumes and shows the activity; setup(Bundle) also passes the
        // state to creation and restore.
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, intent);
        EditorActivity activity = (savedInstanceState == null ? controller.setup() : controller.setup(savedInstanceState)).get();
        waitForTextLayer(activity);
        return activity;
    }

    private static void waitForTextLayer(final EditorActivity activity) throws Exception {
        TestSupport.waitFor("the text layer laid out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // editor stays null until the activity creates it, and a layer with no width or
                // with a pending layout is not ready to draw or touch.
                TextLayer layer = activity.editor == null ? null : textLayerOf(activity);
                return layer != null && layer.getElementView().getWidth() > 0 && !layer.getElementView().isLayoutRequested();
            }
        });
    }

    private static void waitForLayout(final View view) throws Exception {
        TestSupport.waitFor("the view laid out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !view.isLayoutRequested();
            }
        });
    }

    private static TextLayer textLayerOf(EditorActivity activity) {
        for (Layer layer : activity.editor.getLayers()) {
            // The class must match exactly, so any subclass of TextLayer is skipped; the first
            // plain TextLayer wins, and null means there is none yet.
            if (layer.getClass() == TextLayer.class) {
                return (TextLayer) layer;
            }
        }
        return null;
    }

    private static MotionEvent event(long downTime, int action, float... xy) {
        // Values come as x, y pairs, one pair per finger; an odd trailing value is dropped by the
        // integer division.
        int pointerCount = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointerCount];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointerCount];
        for (int i = 0; i < pointerCount; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The shared downTime ties the events into one gesture, while each event takes the current
        // uptime; the remaining arguments set no meta or button state, precision 1, and device,
        // edge flags, source and flags 0.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointerCount, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Scans every image the manager lists and throws an AssertionError, failing the test, when
     * none has the id.
     */
    private static ExportedEditorImage exportedImage(String uniqueId) {
        for (ExportedEditorImage image : ExportedEditorImagesManager.getInstance(RuntimeEnvironment.getApplication()).getAllExportedEditorImages(-1)) {
            if (image.getUniqueId().equals(uniqueId)) {
                return image;
            }
        }
        throw new AssertionError("no exported image " + uniqueId);
    }

    private static Bitmap draw(View view) {
        // Sized to the view's current bounds; a zero width or height would make createBitmap
        // throw, which is why every caller waits for layout first.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int countPixels(Bitmap bitmap, int color) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // Pixels with alpha at or below 64, such as faint antialiased edges, are not
                // counted.
                if (Color.alpha(pixel) > 64 && isNear(pixel, color)) {
                    count++;
                }
            }
        }
        return count;
    }

    private static boolean isNear(int pixel, int color) {
        // Each channel must differ by less than 70; for example, 0xFFD03030 is near red, 47 off in
        // red and 48 off in green and blue.
        return Math.abs(Color.red(pixel) - Color.red(color)) < 70
                && Math.abs(Color.green(pixel) - Color.green(color)) < 70
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 70;
    }

    private static Rect inkBounds(Bitmap bitmap) {
        Rect bounds = null;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Uses the same alpha cut as countPixels; the box starts at the first inked pixel
                // and grows to take in each later one.
                if (Color.alpha(bitmap.getPixel(x, y)) > 64) {
                    if (bounds == null) {
                        bounds = new Rect(x, y, x + 1, y + 1);
                    } else {
                        bounds.union(x, y);
                    }
                }
            }
        }
        assertNotNull("nothing drawn", bounds);
        return bounds;
    }
}
