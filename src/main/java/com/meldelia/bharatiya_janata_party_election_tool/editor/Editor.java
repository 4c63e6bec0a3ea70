/*
 * Runs one poster-editing session on Android. It builds the canvas, the main button row and a
 * draggable tool panel for the selected layer, and it keeps an ordered list of Layer objects
 * matched one-to-one with the child views of the layer container. An editor is filled from saved
 * state first, else from a template, else from a fresh size and layout choice, and it can be
 * written back out as template JSON or as encrypted draft JSON. Static export renders the layer
 * container into bitmaps at normal, HD or temporary scale. Animated export runs the chosen preset
 * while a worker loop captures frames, keeps them in capture order and encodes them to GIF or MP4
 * on worker threads. Button actions and export results go to the EditorCallbacks listener, and the
 * newest editor is reachable through a static shared instance.
 */
package com.meldelia.bharatiya_janata_party_election_tool.editor;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.activities.EditorActivity;
import com.meldelia.bharatiya_janata_party_election_tool.adapters.AnimationOrderRecyclerAdapter;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.CreateGradientFragment;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.PickColorFromImageFragment;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.SelectOwnDraftsAndTemplatesFragment;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.SelectPatternFragment;
import com.meldelia.bharatiya_janata_party_election_tool.layer_animations.BitmapForGif;
import com.meldelia.bharatiya_janata_party_election_tool.layer_animations.CustomEditorAnimationPreset;
import com.meldelia.bharatiya_janata_party_election_tool.layer_animations.EditorAnimationPreset;
import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImage;
import com.meldelia.bharatiya_janata_party_election_tool.models.PatternItem;
import com.meldelia.bharatiya_janata_party_election_tool.models.Template;
import com.meldelia.bharatiya_janata_party_election_tool.utils.AESHelper;
import com.meldelia.bharatiya_janata_party_election_tool.utils.GradientDrawableV2;
import com.meldelia.bharatiya_janata_party_election_tool.utils.Mp4Maker;
import com.meldelia.bharatiya_janata_party_election_tool.widgets.colorpicker.AmbilWarnaDialogV2;
import com.meldelia.boilerplate.base.FbbAppCompatActivity;
import com.meldelia.boilerplate.base.FbbApplication;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.ExceptionManager;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.Size;
import com.meldelia.boilerplate.utils.UserRegistrationManager;
import com.meldelia.boilerplate.widgets.recyclerview.FbbRecyclerView;
import com.meldelia.boilerplate.widgets.zoomablelayout.ZoomLayout;
import com.michael.easydialog.EasyDialog;
import com.waynejo.androidndkgif.GifEncoder;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialogV1;

public class Editor {
    /**
     * Chooses how initializeRootView derives the first canvas size: PORTRAIT keeps the root view's
     * current size, LANDSCAPE applies 4:3 to maxSize, and CUSTOM fits the base bitmap into the
     * root view.
     */
    public enum EditorSizeType {
        PORTRAIT, LANDSCAPE, CUSTOM;

        @Override
        public String toString() {
            // name() is already upper case, so this returns exactly the strings that from()
            // matches.
            return "" + name().toUpperCase();
        }

        /**
         * These fields belong to the enum constant itself, so every use of that constant anywhere
         * in the process shares them. A caller choosing CUSTOM has to set them before constructing
         * an Editor, because initializeRootView and addBaseBitmapAsLayerIfRequired read them.
         */
        public Bitmap baseBitmap;
        public String baseImageFilePath;

        /**
         * Maps a stored name back to a constant and returns null for unknown text. There is no
         * null guard, and a switch on a null String throws NullPointerException.
         */
        public static EditorSizeType from(String name) {
            switch (name) {
                case "PORTRAIT":
                    return PORTRAIT;
                case "LANDSCAPE":
                    return LANDSCAPE;
                case "CUSTOM":
                    return CUSTOM;
            }
            return null;
        }
    }

    /**
     * Collage layouts. P and L add no preset slots. The suffixed forms split the canvas into equal
     * image slots in addLayoutTypeLayers, and name() also selects the preview asset.
     */
    public enum EditorLayoutType {
        P, P_1X_1X, P_1X_1X_1X,
        L, L_2X;

        @Override
        public String toString() {
            // Same result as name(), since every constant name is upper case.
            return "" + name().toUpperCase();
        }

        /**
         * Unlike EditorSizeType.from, this accepts null; null and unknown names both give null.
         */
        public static EditorLayoutType from(String name) {
            if (name == null)
                return null;
            switch (name) {
                case "P":
                    return P;
                case "P_1X_1X":
                    return P_1X_1X;
                case "P_1X_1X_1X":
                    return P_1X_1X_1X;
                case "L":
                    return L;
                case "L_2X":
                    return L_2X;
            }
            return null;
        }

        public EditorSizeType getEditorSizeType() {
            switch (this) {
                case P:
                case P_1X_1X:
                case P_1X_1X_1X:
                    return EditorSizeType.PORTRAIT;
            }
            return EditorSizeType.PORTRAIT;
        }


        /**
         * Reads editor/layoutTypes/collages/<NAME>.png from the app assets. Any failure, such as
         * an absent asset, is printed and null is returned, so callers have to handle a null
         * preview.
         */
        public Bitmap getPreviewImage(Context context) {
            Bitmap bitmap = null;
            String assetsFilePath = "editor/layoutTypes/collages/" + name() + ".png";
            try {
                InputStream iconInputStream = context.getAssets().open(assetsFilePath);
                bitmap = BitmapFactory.decodeStream(iconInputStream);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Creates empty ImageLayers that tile the current editor size. P_1X_1X halves the height,
         * P_1X_1X_1X thirds it, and L_2X halves the width; P and L add nothing. Only the first
         * layer measures its slot with calculateMaxSizeForElementView, and that size is reused for
         * the others, which are offset by whole slot steps. For a 1080×1920 editor, P_1X_1X_1X
         * gives 1080×640 slots at y = 0, 640 and 1280. The parent activity is cast to
         * Layer.SimpleLayerCallbacks for each layer.
         */
        public void addLayoutTypeLayers(Editor editor) {
            Size editorSize = editor.getSize();

            Size imageLayerSizeWithPadding = null;
            ImageLayer imageLayer1 = null;
            ImageLayer imageLayer2 = null;
            ImageLayer imageLayer3 = null;
            Size imageLayerSize = null;
            switch (this) {
                case P_1X_1X:
                    imageLayerSizeWithPadding = new Size(editorSize.getWidth(), editorSize.getHeight() / 2);

                    imageLayer1 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), (Layer.SimpleLayerCallbacks) editor.parentActivity);
                    imageLayerSize = imageLayer1.calculateMaxSizeForElementView(imageLayerSizeWithPadding);
                    imageLayer1.updateElementViewSize(imageLayerSize);
                    imageLayer1.setPosition(new Point(0, 0));

                    imageLayer2 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), (Layer.SimpleLayerCallbacks) editor.parentActivity);
                    imageLayer2.updateElementViewSize(imageLayerSize);
                    imageLayer2.setPosition(new Point(0, imageLayerSizeWithPadding.getHeight()));


                    // Layers are added only after they are sized and placed. addLayer inserts each
                    // one below the default watermark, so list order follows slot order.
                    editor.addLayer(imageLayer1);
                    editor.addLayer(imageLayer2);
                    break;

                case P_1X_1X_1X:
                    imageLayerSizeWithPadding = new Size(editorSize.getWidth(), editorSize.getHeight() / 3);

                    imageLayer1 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), (Layer.SimpleLayerCallbacks) editor.parentActivity);
                    imageLayerSize = imageLayer1.calculateMaxSizeForElementView(imageLayerSizeWithPadding);
                    imageLayer1.updateElementViewSize(imageLayerSize);
                    imageLayer1.setPosition(new Point(0, 0));

                    imageLayer2 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), (Layer.SimpleLayerCallbacks) editor.parentActivity);
                    imageLayer2.updateElementViewSize(imageLayerSize);
                    imageLayer2.setPosition(new Point(0, imageLayerSizeWithPadding.getHeight()));

                    imageLayer3 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), (Layer.SimpleLayerCallbacks) editor.parentActivity);
                    imageLayer3.updateElementViewSize(imageLayerSize);
                    imageLayer3.setPosition(new Point(0, imageLayerSizeWithPadding.getHeight() * 2));


                    editor.addLayer(imageLayer1);
                    editor.addLayer(imageLayer2);
                    editor.addLayer(imageLayer3);
                    break;

                case L_2X:
                    imageLayerSizeWithPadding = new Size(editorSize.getWidth() / 2, editorSize.getHeight());

                    imageLayer1 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), (Layer.SimpleLayerCallbacks) editor.parentActivity);
                    imageLayerSize = imageLayer1.calculateMaxSizeForElementView(imageLayerSizeWithPadding);
                    imageLayer1.updateElementViewSize(imageLayerSize);
                    imageLayer1.setPosition(new Point(0, 0));

                    imageLayer2 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), (Layer.SimpleLayerCallbacks) editor.parentActivity);
                    imageLayer2.updateElementViewSize(imageLayerSize);
                    imageLayer2.setPosition(new Point(imageLayerSizeWithPadding.getWidth(), 0));


                    editor.addLayer(imageLayer1);
                    editor.addLayer(imageLayer2);
                    break;
            }

        }

        /**
         * Always returns null, so every slot layer starts without a bitmap.
         */
        public static Bitmap getDefaultBitmapForImageLayer(Editor editor) {
            return null;
        }
    }

    /**
     * Shared-preference keys for the feature switches that the static is/set helpers near the end
     * of the class read and write.
     */
    public static final String IS_QUOTES_DISABLED_STR = "IS_QUOTES_DISABLED_STR";
    public static final String IS_MEME_IMAGES_DISABLED_STR = "IS_MEME_IMAGES_DISABLED_STR";
    public static final String IS_EXPORT_AS_GIF_ENABLED = "IS_EXPORT_AS_GIF_ENABLED";
    public static final String IS_ANIMATION_REPEAT_COUNT_ENABLED = "IS_ANIMATION_REPEAT_COUNT_ENABLED";
    public static final String IS_EXPORT_AS_MP4_ENABLED = "IS_EXPORT_AS_MP4_ENABLED";

    /**
     * Preference keys for stored scale overrides. A stored 0, which is also the read default,
     * makes getRequiredScalingFactor or getScalingFactorForGifCanvas fall back to their built-in
     * size ladders.
     */
    public static final String EDITOR_CANVAS_SCALING_TO_USE = "EDITOR_CANVAS_SCALING_TO_USE";
    public static final String EDITOR_CANVAS_SCALING_TO_USE_FOR_GIF_CANVAS = "EDITOR_CANVAS_SCALING_TO_USE_FOR_GIF_CANVAS";

    /**
     * White is also what updateBackgroundTypeHint labels "default", so an explicitly chosen white
     * shows the same hint as the default background.
     */
    protected static final int DEFAULT_BACKGROUND_COLOR = Color.WHITE;
    /**
     * Pixel margin for the gravity rule. A canvas shorter than the maximum height by more than
     * this is centred; otherwise it is pinned to the top. With a max height of 1600, a height of
     * 1200 is centred and 1300 is top-aligned.
     */
    private static final int DIFFERENCE_TO_GRAVITY_CALCULATION = 350;

    /**
     * Set by the constructor to the newest editor and cleared by setWorkInProgress(true), so
     * getSharedInstance can return null.
     */
    private static Editor sharedInstance = null;

    public static Editor getSharedInstance() {
        return sharedInstance;
    }

    public static final String TEMPLATE_CATEGORY_ID = "TEMPLATE_CATEGORY_ID";
    public static final String BASE_IMAGE_FILE_PATH = "BASE_IMAGE_FILE_PATH";
    public static final String TEMPLATE_FILENAME = "TEMPLATE_FILENAME";
    public static final String TEMPLATE_IS_INSTANT = "TEMPLATE_IS_INSTANT";

    /**
     * The constructor casts this to FbbAppCompatActivity, and layer creation casts it to
     * Layer.SimpleLayerCallbacks, so the host activity has to be both.
     */
    FbbAppCompatActivity parentActivity;
    /**
     * Application context, used for resources, preferences and most inflation. Dialogs, fragments
     * and popup item views are built from parentActivity instead.
     */
    Context context;

    EditorCallbacks parentListener;
    Template template;
    /**
     * When non-null, initialize restores from this JSON and ignores the template. It needs a size
     * object and a layers array whose entries carry className, plus optional background and
     * animation keys.
     */
    JSONObject savedInstanceStateConfiguration;

    EditorLayoutType editorLayoutType;
    EditorLayoutPreset editorLayoutPreset;
    EditorSizeType editorSizeType;
    /**
     * Zoomable frame whose first child is the layer container. Its layout params carry the canvas
     * size and gravity.
     */
    ZoomLayout rootView;
    FrameLayout buttonPanel;
    /**
     * Tool panel for the selected layer. Its first child is a LinearLayout whose tagged buttons
     * are shown or hidden by the selected layer's class name, and the panel is dragged by its
     * header.
     */
    FrameLayout floatingOverlayLayerButtonPanel;
    /**
     * Holds one child view per entry of layers, in the same order. Exports draw this view, so its
     * background is the canvas background.
     */
    FrameLayout layerContainer;

    /**
     * Captured once in initializeRootView and changed in place by every resize. setLayoutParams
     * has to be called after each change for the new values to apply.
     */
    protected FrameLayout.LayoutParams rootViewLayoutParams;

    // Instance Properties
    protected long sessionId;
    /**
     * At most one of the two template-origin flags is set, from the saved configuration.
     * isWorkInProgress chooses between the drafts folder and the exported-images folder in
     * getDraftDirectory.
     */
    protected boolean isFromDraftTemplate;
    protected boolean isFromExporedEditorImageTemplate;
    protected boolean isWorkInProgress;

    /**
     * Session id read from a restored draft or exported image. It stays 0 for fresh or
     * template-started editors, and hasBaseDraftTemplate treats any value above 0 as present.
     */
    protected long baseDraftTemplateId;

    /**
     * size is the current canvas size. maxSize is the constructor's size and bounds the sliders
     * and aspect ratios. Both start as the same Size object, but the shown code only ever assigns
     * a new object to size, so maxSize keeps the starting bounds.
     */
    Size size;
    Size maxSize;

    // Layers
    ArrayList<Layer> layers;
    /**
     * Null when nothing is selected. It is set only by setSelectedLayer and cleared by
     * clearSelectedLayer, which also restore clickability and alpha across all layers.
     */
    Layer selectedLayer;
    /**
     * Added first in initialize, so it starts as the last entry of layers. Every later addLayer
     * inserts before it, which keeps it drawn on top. Serialization and the animation order list
     * both leave it out.
     */
    DefaultWatermarkLayer defaultWatermarkLayer;

    /**
     * Horizontal row of main buttons inside buttonPanel; it is INVISIBLE while a layer is
     * selected.
     */
    protected LinearLayout llButtonPanelControls;
    protected View llButtonPanelAddItemButton;
    protected View llButtonPanelExportButton;
    protected View llButtonPanelExportAsTemplateButton;
    protected View llButtonPanelCommonOptionsButton;
    protected View llButtonPanelBackgroundOptionsButton;
    protected View llButtonPanelAnimationOrderButton;
    View llButtonPanelAnimationPreviewButton;
    protected View llButtonPanelRemoveDefaultWatermarkButton;

    // Common Options
    EasyDialog commonOptionsPopup;
    /**
     * Built once and reused each time the common options popup opens. On dismiss it is detached
     * from its parent so the next popup can attach it again.
     */
    protected LinearLayout llEditorCommonOptionsDialogView = null;
    protected SeekBar sbWidth = null;
    protected SeekBar sbHeight = null;
    /**
     * Ratio string such as "4:3" that was applied last, or null after any manual width or height
     * change.
     */
    protected String selectedAspectRatio = null;
    SegmentedGroup sgAspectRatio;

    // Background Options
    EasyDialog backgroundOptionsPopup;
    protected LinearLayout llEditorBackgroundOptionsDialogView = null;
    /**
     * One background kind is active at a time. updateBackgroundColor clears pattern and gradient,
     * updateBackgroundPattern clears the gradient, and updateBackgroundGradient clears the
     * pattern. backgroundColor keeps its last value under a pattern or gradient, and both
     * serializers still write it.
     */
    protected int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    protected String backgroundPattern = null;
    protected GradientDrawableV2 backgroundGradient = null;


    // Animation Order
    View llAnimationOrderContainer;
    FbbRecyclerView rvAnimationOrder;
    ItemTouchHelper rvAnimationOrderItemTouchHelper;
    AnimationOrderRecyclerAdapter animationOrderRecyclerAdapter;
    /**
     * Working copy shown in the order list. Drag moves reorder it, and
     * hideAnimationOrderPopup(true) turns its positions into animation indexes.
     */
    ArrayList<Layer> layersToShowInAnimationOrderRecyclerView;
    ArrayList<EditorAnimationPreset> allEditorAnimationPresets;
    Spinner spEditorAnimationRepeatCount;
    Spinner spEditorAnimationLastFrameDelay;
    /**
     * Last-frame hold durations in milliseconds, indexed like the delay spinner's items.
     */
    ArrayList<Integer> allEditorAnimationDelays;
    View llSetAnimationOrderDoneButton;
    View llSetAnimationOrderCancelButton;
    EditorAnimationPreset selectedEditorAnimationPreset;
    /**
     * The repeat count is the spinner position: 0 is "Forever" and 1–3 are literal counts. A
     * non-zero value is written into the GIF by tryChangeLoopCountOfGifFile.
     */
    int selectedEditorAnimationRepeatCount = 0;
    /**
     * Hold time for the final frame in ms. saveGifToTempFolder turns it into repeated 400 ms
     * frames, so the default 2000 adds five.
     */
    int selectedEditorAnimationLastFrameDelay = 2000;

    boolean isAnimationPreviewRunning = false;
    /**
     * Becomes true when the order popup is closed with Done. Until then, previews and renders set
     * the preset's order type to CUSTOM before starting.
     */
    boolean isSetAnimationIndexDoneAtLeaseOnce = false;
    /**
     * Chooses the encoder in stopCachingBitmaps: true means GIF, false means MP4.
     */
    boolean isRendingForGif = false;

    /**
     * Full-screen overlays looked up from the activity. While the first is visible,
     * handleBackPressed consumes back presses. The second covers a render and hides itself when
     * tapped.
     */
    View flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations;
    View flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations;

    long totalAnimationDuration;

    /**
     * Flags shared across threads. continueBitmapRecording keeps the capture loop running until
     * the timer animation ends. isStopCachingDone makes encoding start once, even though both the
     * animator end handler and the last capture thread can trigger it.
     */
    boolean continueBitmapRecording = false;
    boolean isStopCachingDone = false;
    /**
     * Parallel lists kept sorted by capture index. Both are guarded by synchronizing on
     * bitmapsForGifs.
     */
    ArrayList<BitmapForGif> bitmapsForGifs;
    ArrayList<Integer> bitmapsForGifsFrameIndexes;
    /**
     * Final encoded frame. It is not recycled and is handed to onExportAsGifImageDone.
     */
    Bitmap lastGifFrameBitmap = null;
    /**
     * maxNumberOfThreads counts captures posted by the loop thread. currentThreadIndex counts
     * captures actually drawn on the UI thread and doubles as the 1-based frame index. The last
     * frame is recognised when the two match after recording stops.
     */
    int maxNumberOfThreads = 0;
    int currentThreadIndex = 0;
    /**
     * Passed to Bitmap.compress for cached frames and embedded in output file names.
     */
    int compressionQuality = 100;


    /**
     * Raised during saveAsDraft and saveAsEditableExportedEditorImage, and lowered before the
     * final file write or on failure.
     */
    public boolean isSavingDraftInProgress = false;

    boolean isResetDefaultValueOfLayerOptionTutorialShown = false;

    /**
     * Returns true when the back press is consumed. A selection is cleared first. While the
     * preview overlay is visible the press is only logged. While the animation order popup is
     * visible the press is consumed without closing the popup. Only when none of these hold does
     * it return false, leaving back to the activity.
     */
    public boolean handleBackPressed() {
        boolean eventHandled = true;
        if (getSelectedLayer() != null) {
            clearSelectedLayer();
        } else if (isTouchBlockedForAnimationPreview()) {
            log("isTouchBlockedForAnimationPreview is true");
        } else if (!isAnimationOrderPopupVisible()) {
            eventHandled = false;
        }
        return eventHandled;
    }

    /**
     * rootView's first child has to be a FrameLayout, and parentActivity has to implement
     * Layer.SimpleLayerCallbacks. The editor registers itself as the shared instance before
     * building anything, so code run during initialization can already reach it.
     */
    public Editor(Activity parentActivity, ZoomLayout rootView, Template template, JSONObject savedInstanceStateConfiguration, EditorSizeType editorSizeType, EditorLayoutType editorLayoutType, EditorLayoutPreset editorLayoutPreset, FrameLayout buttonPanel, FrameLayout llEditorLayerFloatingOverlayButtonPanel, Size size, EditorCallbacks editorCallbacks) {
        sharedInstance = this;
        this.parentActivity = (FbbAppCompatActivity) parentActivity;
        this.context = parentActivity.getApplicationContext();

        this.template = template;
        this.savedInstanceStateConfiguration = savedInstanceStateConfiguration;
        this.rootView = rootView;
        this.editorSizeType = editorSizeType;
        this.editorLayoutType = editorLayoutType;
        this.editorLayoutPreset = editorLayoutPreset;
        this.buttonPanel = buttonPanel;
        this.floatingOverlayLayerButtonPanel = llEditorLayerFloatingOverlayButtonPanel;
        this.size = size;
        // size and maxSize begin as the same object. Later resizes assign a new Size to size, so
        // maxSize keeps the starting bounds.
        this.maxSize = size;

        this.parentListener = editorCallbacks;

        this.isFromDraftTemplate = false;
        this.isFromExporedEditorImageTemplate = false;
        this.isWorkInProgress = true;
        // Creation time in ms becomes the session id. It names the draft folder and is the key
        // text for draft encryption.
        this.sessionId = new Date().getTime();

        initialize();
    }

    /**
     * Order matters. The root view is sized first. The button panel has to exist before
     * addDefaultWatermarkLayer, because hiding the watermark also hides its panel button. The
     * watermark layer goes in before any content, so later addLayer calls insert below it. Content
     * then comes from saved state, else the template, else a fresh base image and layout slots. A
     * restore failure is logged and leaves the editor with whatever was added before it.
     */
    private void initialize() {
        this.layers = new ArrayList<>();

        initializeRootView();
        initializeButtonPanel();
        initializeFloatingOverlayLayerButtonPanel();

        // The first child of the zoom layout is the canvas. Turning off child clipping lets a
        // layer's view draw beyond the container's bounds.
        this.layerContainer = (FrameLayout) this.rootView.getChildAt(0);
        this.layerContainer.setClipChildren(false);
        this.layerContainer.setClipToPadding(false);
        this.layerContainer.setBackgroundColor(DEFAULT_BACKGROUND_COLOR);

        addDefaultWatermarkLayer();

        if (this.savedInstanceStateConfiguration != null) {
            try {
                initializeFromSavedInstanceStateConfiguration();
            } catch (Exception e) {
                log("Error initialing editor from savedInstanceStateConfiguration " + e);
                e.printStackTrace();
            }
        } else if (this.template != null) {
            try {
                initializeFromTemplate();
            } catch (Exception e) {
                log("Error initialing editor from template " + e);
                e.printStackTrace();
            }
        } else {
            addBaseBitmapAsLayerIfRequired();
            addLayoutTypeLayersIfRequired();
        }
        isResetDefaultValueOfLayerOptionTutorialShown = false;
    }

    /**
     * Template.setUpWithEditor runs before anything is read from the template. The background uses
     * the first present of pattern, gradient and color. Layers are added in template order,
     * skipping nulls, and only then does a built-in preset apply its order, because it has to see
     * every layer. Delay and repeat count are copied only when present; otherwise the field
     * defaults of 2000 ms and 0 stay.
     */
    protected void initializeFromTemplate() throws JSONException {
        this.template.setUpWithEditor(this);
        log("initializeFromTemplate : " + this.template.getConfiguration());
        updateRootViewSize(this.template.getEditorSize());
        if (this.template.hasEditorBackgroundPattern()) {
            updateBackgroundPattern(this.template.getEditorBackgroundPattern());
        } else if (this.template.hasEditorBackgroundGradient()) {
            updateBackgroundGradient(this.template.getEditorBackgroundGradient());
        } else if (this.template.hasEditorBackgroundColor()) {
            updateBackgroundColor(this.template.getEditorBackgroundColor());
        }

        // Wrapped so a failure in the hint cannot abort the layer loading that follows.
        try {
            updateBackgroundTypeHint();
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < this.template.getNumberOfLayers(); i++) {
            Layer layer = this.template.getLayerAt(i, (Layer.SimpleLayerCallbacks) this.parentActivity);
            if (layer != null) {
                addLayer(layer);
            }
        }

        if (this.template.hasEditorAnimationPreset()) {
            this.selectedEditorAnimationPreset = EditorAnimationPreset.from(this, this.template.gasEditorAnimationPreset());
            if (!(this.selectedEditorAnimationPreset instanceof CustomEditorAnimationPreset)) {
                this.selectedEditorAnimationPreset.setAnimationOrderToAllLayers();
            }
        }

        if (this.template.hasAnimationLastFrameDelay()) {
            setSelectedEditorAnimationLastFrameDelay(this.template.getAnimationLastFrameDelay());
        }

        if (this.template.hasAnimationRepeatCount()) {
            setSelectedEditorAnimationRepeatCount(this.template.getAnimationRepeatCount());
        }

    }

    /**
     * Adds the watermark directly rather than through addLayer, so it becomes the last child and
     * later addLayer calls place content beneath it. It sits 100 px from the right edge and 240 px
     * from the bottom: a 1080×1920 editor and a 200×80 layer put it at (780, 1600).
     */
    protected void addDefaultWatermarkLayer() {
        this.defaultWatermarkLayer = new DefaultWatermarkLayer(this, (Layer.SimpleLayerCallbacks) this.parentActivity);

        this.layers.add(this.defaultWatermarkLayer);
        this.layerContainer.addView(this.defaultWatermarkLayer.getRootView());

        Size currentEditorSize = getSize();
        Size layerSize = this.defaultWatermarkLayer.DEFAULT_SIZE;
        this.defaultWatermarkLayer.setSize(this.defaultWatermarkLayer.DEFAULT_SIZE);
        log(" addDefaultWatermarkLayer Size : " + currentEditorSize.getWidth() + " - " + layerSize.getWidth() + " ,,, " + currentEditorSize.getHeight() + " - " + layerSize.getHeight());
        this.defaultWatermarkLayer.setPosition(new Point(currentEditorSize.getWidth() - layerSize.getWidth() - 100, currentEditorSize.getHeight() - layerSize.getHeight() - 240));

        // Runs after llButtonPanelRemoveDefaultWatermarkButton exists, because hiding the
        // watermark also hides that button.
        hideDefaultWatermarkLayerIfNecessary();
    }

    public void hideDefaultWatermarkLayerIfNecessary() {
        if (UserRegistrationManager.getInstance(this.context).isWatermarkHiddenForDevice()) {
            hideDefaultWatermarkLayer();
        }
    }

    /**
     * The layer is hidden but stays in layers, so it still counts in addLayer's index arithmetic.
     * The remove-watermark button is hidden together with it.
     */
    public void hideDefaultWatermarkLayer() {
        log("Hiding default watermark layer");
        this.defaultWatermarkLayer.hideFromEditor();
        this.llButtonPanelRemoveDefaultWatermarkButton.setVisibility(View.GONE);
    }

    protected void addLayoutTypeLayersIfRequired() {
        if (this.editorLayoutType != null) {
            this.editorLayoutType.addLayoutTypeLayers(this);
        }
    }

    /**
     * CUSTOM only. The chosen base image becomes an ImageLayer that is stretched to the full
     * canvas size after being added, using the path and bitmap stored on the enum constant.
     */
    protected void addBaseBitmapAsLayerIfRequired() {
        if (this.editorSizeType == EditorSizeType.CUSTOM) {
            log("addBaseBitmapAsLayerIfRequired : " + this.editorSizeType.baseImageFilePath);
            ImageLayer layer = new ImageLayer(this, this.editorSizeType.baseImageFilePath, this.editorSizeType.baseBitmap, (Layer.SimpleLayerCallbacks) this.parentActivity);
            addLayer(layer);
            log("Setting size of base Layer : " + getSize());
            layer.updateElementViewSize(getSize());
        }
    }

    /**
     * A layout preset, when given, decides the size. Otherwise LANDSCAPE applies 4:3, CUSTOM fits
     * the base bitmap, and PORTRAIT keeps the root view's current size. rootView.getWidth and
     * getHeight are 0 until the view has been laid out.
     */
    @CallSuper
    protected void initializeRootView() {
        this.rootView.setClipChildren(true);
        this.rootView.setClipToPadding(true);
        this.rootViewLayoutParams = (FrameLayout.LayoutParams) this.rootView.getLayoutParams();

        if (this.editorLayoutPreset != null) {
            this.editorLayoutPreset.initEditor(this);
        } else if (this.editorSizeType == EditorSizeType.LANDSCAPE) {
            setSelectedAspectRatio("4:3");
        } else if (this.editorSizeType == EditorSizeType.CUSTOM) {
            // This path sets size and layout params directly and skips onRootViewSizeChanged. That
            // has no effect here because the watermark layer does not exist yet.
            Size newSize = FileIconLoader.getScaledSizeForBitmap(editorSizeType.baseBitmap, new Size(this.rootView.getWidth(), this.rootView.getHeight()));
            this.size = newSize;
            if (newSize.getHeight() < getMaxSize().getHeight() - DIFFERENCE_TO_GRAVITY_CALCULATION) {
                this.rootViewLayoutParams.gravity = Gravity.CENTER;
            } else {
                this.rootViewLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            }
            this.rootViewLayoutParams.width = newSize.width;
            this.rootViewLayoutParams.height = newSize.height;
            this.rootView.setLayoutParams(this.rootViewLayoutParams);
        } else if (this.editorSizeType == EditorSizeType.PORTRAIT) {
            updateRootViewSize(new Size(this.rootView.getWidth(), this.rootView.getHeight()));
        }

        // The root's motion-up callback clears the current selection.
        this.rootView.setOnMotionEventUpListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelectedLayer();
            }
        });
    }

    /**
     * The call order fixes the left-to-right button order: add item, common options, background,
     * preview, animation order, export, export-as-template (template admins only), then remove
     * watermark.
     */
    @CallSuper
    protected void initializeButtonPanel() {
        this.llButtonPanelControls = new LinearLayout(this.parentActivity);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        this.llButtonPanelControls.setLayoutParams(layoutParams);

        initializeButtonPanelControls_AddItemButton();
        initializeButtonPanelControls_CommonOptionsButton();
        initializeButtonPanelControls_BackgroundOptionsButton();
        initializeButtonPanelControls_AnimationPreview();
        initializeButtonPanelControls_AnimationOrder();
        initializeButtonPanelControls_ExportButton();


        initializeButtonPanelControls_ExportAsTemplateButton();
        initializeButtonPanelControls_RemoveDefaultWatermarkButton();

        this.buttonPanel.addView(this.llButtonPanelControls);
        this.llButtonPanelControls.setVisibility(View.VISIBLE);
    }

    protected void initializeFloatingOverlayLayerButtonPanel() {
        // Closing the panel only hides it; the layer stays selected.
        View llFloatingOverlayLayerButtonPanelCloseButton = this.floatingOverlayLayerButtonPanel.findViewById(R.id.imgCloseFloatingOverlayLayerButtonPanel);
        llFloatingOverlayLayerButtonPanelCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFloatingOverlayLayerButtonPanel();
            }
        });


        // Shrinks and disables the tapped button, then posts the real handling so the pressed look
        // can be drawn before the work runs. The button is restored afterwards, and while it is
        // disabled a second tap is not accepted.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setClickable(false);
                v.setScaleX(0.9f);
                v.setScaleY(0.9f);

                v.post(new Runnable() {
                    @Override
                    public void run() {
                        handleFloatingOverlayLayerButtonPanelButtonClick(v);

                        v.setClickable(true);
                        v.setScaleX(1);
                        v.setScaleY(1);
                    }
                });
            }
        };

        // set click listeners on tagged children inside linear layout
        LinearLayout innerButtonPanel = (LinearLayout) this.floatingOverlayLayerButtonPanel.getChildAt(0);
        for (int i = 0; i < innerButtonPanel.getChildCount(); i++) {
            Object tag = innerButtonPanel.getChildAt(i).getTag();
            if (tag != null) {
                innerButtonPanel.getChildAt(i).setOnClickListener(onClickListener);
            }
        }


        // Drags the panel by its header. On DOWN it records the panel's margins and the raw screen
        // touch point; on MOVE it adds the finger's travel to those margins. A left margin of 100,
        // a down at rawX 300 and a move to rawX 350 give a left margin of 150. Raw screen
        // coordinates are used because the header moves along with the panel.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            FrameLayout.LayoutParams floatingPanelLayoutParams;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean processed = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        floatingPanelLayoutParams = (FrameLayout.LayoutParams) floatingOverlayLayerButtonPanel.getLayoutParams();
                        initialX = floatingPanelLayoutParams.leftMargin;
                        initialY = floatingPanelLayoutParams.topMargin;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int newLeftMargin = initialX + (int) (event.getRawX() - initialTouchX);
                        int newTopMargin = initialY + (int) (event.getRawY() - initialTouchY);
                        floatingPanelLayoutParams.leftMargin = newLeftMargin;
                        floatingPanelLayoutParams.topMargin = newTopMargin;
                        floatingOverlayLayerButtonPanel.setLayoutParams(floatingPanelLayoutParams);
                        break;
                    default:
                        processed = false;
                        break;
                }
                return processed;
            }
        };
        View llTvFloatingOverlayLayerButtonPanelHeader = this.floatingOverlayLayerButtonPanel.findViewById(R.id.tvFloatingOverlayLayerButtonPanelHeader);
        llTvFloatingOverlayLayerButtonPanelHeader.setOnTouchListener(onTouchListener);
    }

    /**
     * Buttons act on the selected layer; with no selection a tap does nothing.
     */
    public void handleFloatingOverlayLayerButtonPanelButtonClick(View clickedView) {
        if (this.selectedLayer != null) {
            this.selectedLayer.handleFloatingOverlayLayerButtonPanelButtonClick(clickedView);
        }
    }

    public void hideFloatingOverlayLayerButtonPanel() {
        this.floatingOverlayLayerButtonPanel.setVisibility(View.GONE);
    }

    /**
     * Each tagged button's tag lists the layer class names it serves. A button is shown when the
     * selected layer's simple class name occurs anywhere in the tag, so matching is by substring:
     * a tag containing "TaggedImageLayer" also matches "ImageLayer". With no visible button the
     * panel is hidden; otherwise it is repositioned next to the layer. Does nothing when no layer
     * is selected.
     */
    public void updateFloatingOverlayButtonPanelBasedOnSelectedLayer() {
        if (this.selectedLayer != null) {
            LinearLayout innerButtonPanel = (LinearLayout) this.floatingOverlayLayerButtonPanel.getChildAt(0);
            boolean hasAtLeastOneButton = false;
            for (int i = 0; i < innerButtonPanel.getChildCount(); i++) {
                Object tag = innerButtonPanel.getChildAt(i).getTag();
                if (tag != null) {
                    if (tag.toString().indexOf(this.selectedLayer.getClass().getSimpleName()) == -1) {
                        innerButtonPanel.getChildAt(i).setVisibility(View.GONE);
                    } else {
                        innerButtonPanel.getChildAt(i).setVisibility(View.VISIBLE);
                        hasAtLeastOneButton = true;
                    }
                }
            }

            if (!hasAtLeastOneButton) {
                this.floatingOverlayLayerButtonPanel.setVisibility(View.GONE);
            } else {
                updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
            }
        }
    }

    public View getFloatingOverlayLayerButtonPanel() {
        return this.floatingOverlayLayerButtonPanel;
    }


    /**
     * Puts the panel below the layer when the screen space under it exceeds the expected height
     * (310 dp for text layers, 300 dp otherwise). Otherwise it goes above the layer, or else 5 px
     * from the top at the right edge when more than 120 dp remain right of the layer, or at the
     * left edge. At 3 px/dp the expected height is 900 px. A layer at top 600 with height 400 on a
     * 1920 px screen leaves 920 px below, so the panel goes at y = 1000. Any failure, such as no
     * selection, is printed and the panel stays where it was.
     */
    public void updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition() {
        try {
            Rect rectf = new Rect();
            this.selectedLayer.getElementView().getGlobalVisibleRect(rectf);
            // Vertical placement uses the element's visible rect in window coordinates, while
            // horizontal placement uses the layer's position inside the canvas.
            int elementViewPos_Y = rectf.top;

            int remainingWidthOnRight = FbbApplication.getDeviceScreenInfo().widthPixels - (this.selectedLayer.getPosition().x + this.selectedLayer.getSize().width);
            int remainingWidthOnBottom = FbbApplication.getDeviceScreenInfo().heightPixels - (this.selectedLayer.getSize().height + elementViewPos_Y);

            FrameLayout.LayoutParams floatingOverlayLayerButtonPanelLayoutParams = (FrameLayout.LayoutParams) this.floatingOverlayLayerButtonPanel.getLayoutParams();
            floatingOverlayLayerButtonPanelLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            int expectedViewHeight;
            if (this.selectedLayer instanceof TextLayer) {
                expectedViewHeight = FbbUtils.convertDpToPixels(getContext(), 310);
            } else {
                expectedViewHeight = FbbUtils.convertDpToPixels(getContext(), 300);
            }

            if (remainingWidthOnBottom > expectedViewHeight) {
                floatingOverlayLayerButtonPanelLayoutParams.topMargin = this.selectedLayer.getSize().height + elementViewPos_Y;
                floatingOverlayLayerButtonPanelLayoutParams.leftMargin = this.selectedLayer.getPosition().x;
            } else if (elementViewPos_Y > expectedViewHeight) {
                // Leaves a 5 px gap between the panel and the top of the layer.
                floatingOverlayLayerButtonPanelLayoutParams.topMargin = elementViewPos_Y - expectedViewHeight - 5;
                floatingOverlayLayerButtonPanelLayoutParams.leftMargin = this.selectedLayer.getPosition().x;
            } else {
                floatingOverlayLayerButtonPanelLayoutParams.topMargin = 5;
                int expectedViewWidth = FbbUtils.convertDpToPixels(getContext(), 120);
                if (remainingWidthOnRight > expectedViewWidth) {
                    floatingOverlayLayerButtonPanelLayoutParams.leftMargin = FbbApplication.getDeviceScreenInfo().widthPixels - expectedViewWidth - 20;
                } else {
                    floatingOverlayLayerButtonPanelLayoutParams.leftMargin = 0;
                }
            }

            this.floatingOverlayLayerButtonPanel.setLayoutParams(floatingOverlayLayerButtonPanelLayoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @CallSuper
    protected void initializeButtonPanelControls_AddItemButton() {
        this.llButtonPanelAddItemButton = LayoutInflater.from(this.context).inflate(R.layout.partial_ll_editor_add_item_button, null);
        this.llButtonPanelControls.addView(this.llButtonPanelAddItemButton);
        this.llButtonPanelAddItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentListener.onAddItemButtonClicked();
            }
        });
    }

    @CallSuper
    protected void initializeButtonPanelControls_RemoveDefaultWatermarkButton() {
        this.llButtonPanelRemoveDefaultWatermarkButton = LayoutInflater.from(this.context).inflate(R.layout.partial_ll_editor_remove_default_watermark_option, null);
        this.llButtonPanelControls.addView(this.llButtonPanelRemoveDefaultWatermarkButton);
        this.llButtonPanelRemoveDefaultWatermarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmRemoveDefaultWatermarkDialog();
            }
        });
    }

    /**
     * Only forwards to the listener; the host decides how to confirm.
     */
    protected void showConfirmRemoveDefaultWatermarkDialog() {
        this.parentListener.onRemoveDefaultWatermarkClicked();
    }

    @CallSuper
    protected void initializeButtonPanelControls_ExportButton() {
        this.llButtonPanelExportButton = LayoutInflater.from(this.context).inflate(R.layout.partial_ll_editor_export_button, null);
        this.llButtonPanelControls.addView(this.llButtonPanelExportButton);
        this.llButtonPanelExportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmExportDialog();
            }
        });
    }

    /**
     * Each option dismisses the dialog before calling the listener. The two size captions come
     * from getExpectedImageSize and getExpectedHighDefinitionImageSize, which match what the
     * normal and HD exports produce. The GIF and MP4 rows depend on stored switches. The contact
     * row appears only when a support phone number is configured, and the template row saves a
     * draft.
     */
    protected void showConfirmExportDialog() {
        final Dialog dialog = new Dialog(getParentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_ll_confirm_save_editor);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        View tvContactUsIfRequired = dialog.findViewById(R.id.tvContactUsIfRequired);
        if (!TextUtils.isEmpty(FbbUtils.getPrimarySupportPhoneNumber(this.parentActivity))) {
            tvContactUsIfRequired.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    ((EditorActivity) getParentActivity()).showContactUsToResolveIssuesDialog();
                }
            });
        } else {
            tvContactUsIfRequired.setVisibility(View.GONE);
        }

        View llSaveEditor_saveAsJpgOrPngImage = dialog.findViewById(R.id.llSaveEditor_saveAsJpgOrPngImage);
        TextView tvSaveEditor_saveAsJpgOrPngImageRightCaption = (TextView) llSaveEditor_saveAsJpgOrPngImage.findViewById(R.id.tvSaveEditor_saveAsJpgOrPngImageRightCaption);
        tvSaveEditor_saveAsJpgOrPngImageRightCaption.setText(getExpectedImageSize().toWidthXHeightString());
        llSaveEditor_saveAsJpgOrPngImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                parentListener.onExportToDiskButtonClicked();
            }
        });

        View llSaveEditor_saveAsJpgOrPngImageHD = dialog.findViewById(R.id.llSaveEditor_saveAsJpgOrPngImageHD);
        TextView tvSaveEditor_saveAsJpgOrPngImageHDRightCaption = (TextView) llSaveEditor_saveAsJpgOrPngImageHD.findViewById(R.id.tvSaveEditor_saveAsJpgOrPngImageHDRightCaption);
        tvSaveEditor_saveAsJpgOrPngImageHDRightCaption.setText(getExpectedHighDefinitionImageSize().toWidthXHeightString());
        llSaveEditor_saveAsJpgOrPngImageHD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                parentListener.onExportToDiskHDButtonClicked();
            }
        });

        View llSaveEditor_saveAsGifImage = dialog.findViewById(R.id.llSaveEditor_saveAsGifImage);
        if (Editor.isExportAsGifEnabled(context)) {
            llSaveEditor_saveAsGifImage.setVisibility(View.VISIBLE);
            llSaveEditor_saveAsGifImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    parentListener.onExportAsGifImageButtonClicked();
                }
            });
        } else {
            llSaveEditor_saveAsGifImage.setVisibility(View.GONE);
        }

        View llSaveEditor_saveAsMp4Video = dialog.findViewById(R.id.llSaveEditor_saveAsMp4Video);
        if (Editor.isExportAsMp4Enabled(context)) {
            llSaveEditor_saveAsMp4Video.setVisibility(View.VISIBLE);
            llSaveEditor_saveAsMp4Video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    parentListener.onExportAsMp4VideoButtonClicked();
                }
            });
        } else {
            llSaveEditor_saveAsMp4Video.setVisibility(View.GONE);
        }


        View llSaveEditor_saveAsTemplate = dialog.findViewById(R.id.llSaveEditor_saveAsTemplate);
        llSaveEditor_saveAsTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                parentListener.onExportAsDraftButtonClicked();
            }
        });

        View tvBackButton = dialog.findViewById(R.id.tvBackButton);
        tvBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The overwrite note appears when this session's draft folder already exists, because
     * saveAsDraft writes into the same sessionId folder.
     */
    protected void showConfirmExportAsDraftDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.parentActivity);
        builder.setTitle("Save As Draft/Template?");

        String msg = "You will be able to reuse the current editor as a template from New Editor Window.";
        if (getDraftDirectory().exists()) {
            msg += ("\n This will overwrite the last saved draft of the same session");
        }

        builder.setMessage(msg);
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                parentListener.onExportAsDraftButtonClicked();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.show();
    }

    /**
     * The button is inflated for everyone but attached and wired only for template admins; for
     * others the field holds a detached view.
     */
    @CallSuper
    protected void initializeButtonPanelControls_ExportAsTemplateButton() {
        this.llButtonPanelExportAsTemplateButton = LayoutInflater.from(this.context).inflate(R.layout.partial_ll_editor_export_as_template_button, null);
        if (UserRegistrationManager.getInstance(this.parentActivity).isTemplateAdmin()) {
            this.llButtonPanelControls.addView(this.llButtonPanelExportAsTemplateButton);
            this.llButtonPanelExportAsTemplateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConfirmExportAsTemplateDialog();
                }
            });
        }
    }

    protected void showConfirmExportAsTemplateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.parentActivity);
        builder.setTitle("Confirm Export As Template");

        String msg = "Export as Template...";

        builder.setMessage(msg);
        builder.setPositiveButton("Export", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                parentListener.onExportAsTemplateButtonClicked();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.show();
    }

    @CallSuper
    protected void initializeButtonPanelControls_CommonOptionsButton() {
        this.llButtonPanelCommonOptionsButton = LayoutInflater.from(this.context).inflate(R.layout.partial_ll_editor_common_options_button, null);
        this.llButtonPanelControls.addView(this.llButtonPanelCommonOptionsButton);
        this.llButtonPanelCommonOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChangeCommonOptionsPopup();
            }
        });

        initializeButtonPanelControls_CommonOptionItems();
    }

    /**
     * The dialog body is built once here, with width, height and aspect ratio rows appended in
     * that order.
     */
    @CallSuper
    protected void initializeButtonPanelControls_CommonOptionItems() {
        this.llEditorCommonOptionsDialogView = (LinearLayout) this.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_common_options, null);
        initializeButtonPanelControls_CommonOptionItem_Width();
        initializeButtonPanelControls_CommonOptionItem_Height();
        initializeButtonPanelControls_CommonOptionItem_AspectRatio();
    }

    /**
     * The slider value is a percentage of maxSize width, 0–100. Drags below 10 snap back to 10,
     * and setProgress then re-enters this listener with fromUser false, which only relabels. A
     * maxSize width of 1080 at progress 55 gives 1080 × 55 / 100 = 594 px. Any manual change
     * clears the chosen aspect ratio.
     */
    protected void initializeButtonPanelControls_CommonOptionItem_Width() {
        final View llWidth = this.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_common_option_width, null);

        final TextView tvDisplayNameAndValueLabel = (TextView) llWidth.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            // The label's starting text is kept in its tag so setTvDisplayNameAndValueLabelText
            // can rebuild "name (value)" on every change.
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }


        this.sbWidth = (SeekBar) llWidth.findViewById(R.id.sbWidth);

        this.sbWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);
                if (fromUser) {
                    if (progress < 10) {
                        sbWidth.setProgress(10);
                    } else {
                        int newWidth = getMaxSize().getWidth() * progress / 100;
                        updateRootViewSize(new Size(newWidth, getSize().getHeight()));
                        if (selectedAspectRatio != null) {
                            resetSgAspectRatio();
                            selectedAspectRatio = null;
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Makes the popup half-transparent while the thumb is dragged, so the canvas
                // behind it stays visible.
                setOptionsPopupToImmersiveMode(commonOptionsPopup, llWidth);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(commonOptionsPopup, llWidth);
            }
        });

        this.sbWidth.setMax(100);
        this.sbWidth.setKeyProgressIncrement(2);
        addPlusAndMinusButtonsToSeekBar(this.sbWidth, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps by the key increment of 2, but only when the result stays above 10. From
                // 12 the step to 10 is refused, so the buttons stop at 11 or 12 while dragging can
                // reach 10. The plus button likewise refuses to reach 100 and stops at 98 or 99.
                int oldProgress = sbWidth.getProgress();
                int progress = oldProgress - sbWidth.getKeyProgressIncrement();
                if (progress > 10) {
                    sbWidth.setProgress(progress);
                    int newWidth = getMaxSize().getWidth() * progress / 100;
                    updateRootViewSize(new Size(newWidth, getSize().getHeight()));
                    if (selectedAspectRatio != null) {
                        resetSgAspectRatio();
                        selectedAspectRatio = null;
                    }
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int oldProgress = sbWidth.getProgress();
                int progress = oldProgress + sbWidth.getKeyProgressIncrement();
                if (progress < sbWidth.getMax()) {
                    sbWidth.setProgress(progress);
                    int newWidth = getMaxSize().getWidth() * progress / 100;
                    updateRootViewSize(new Size(newWidth, getSize().getHeight()));
                    if (selectedAspectRatio != null) {
                        resetSgAspectRatio();
                        selectedAspectRatio = null;
                    }
                }
            }
        });

        this.llEditorCommonOptionsDialogView.addView(llWidth);
    }


    /**
     * Each radio button's tag holds a ratio string that setSelectedAspectRatio understands.
     * clearCheck reports checkedId -1, which is ignored, so resetSgAspectRatio does not resize
     * anything.
     */
    protected void initializeButtonPanelControls_CommonOptionItem_AspectRatio() {
        View llAspectRatio = this.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_common_option_aspect_ratio, null);


        sgAspectRatio = (SegmentedGroup) llAspectRatio.findViewById(R.id.sgAspectRatio);
        sgAspectRatio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId > -1) {
                    RadioButton rb = (RadioButton) radioGroup.findViewById(checkedId);
                    if (rb != null && rb.isChecked()) {
                        String textAlignment = rb.getTag().toString();
                        setSelectedAspectRatio(textAlignment);
                    }
                }
            }
        });

        this.llEditorCommonOptionsDialogView.addView(llAspectRatio);

    }


    protected void resetSgAspectRatio() {
        sgAspectRatio.clearCheck();
    }

    /**
     * "4:3" uses the full max width, "3:4" the full max height, and "1:1" the shorter side; any
     * other string leaves both sides at 0. A result larger than maxSize is passed to
     * getScaledSizeForBitmap with maxSize as the bound. With maxSize 1080×1600, "4:3" gives
     * 1080×810 and sets the sliders to 100 and 50, while "3:4" gives 1200×1600, which is wider
     * than 1080 and so is rescaled. initializeRootView can call this before the sliders exist,
     * hence the null checks.
     */
    protected void setSelectedAspectRatio(String newValue) {
        log("setSelectedAspectRatio : " + newValue);
        selectedAspectRatio = newValue;

        Size maxSize = getMaxSize();
        double newWidth = 0;
        double newHeight = 0;
        switch (newValue) {
            case "4:3":
                newWidth = maxSize.getWidth();
                newHeight = newWidth * 0.75;
                break;
            case "3:4":
                newHeight = maxSize.getHeight();
                newWidth = newHeight * 0.75;
                break;
            case "1:1":
                if (maxSize.getHeight() > maxSize.getWidth()) {
                    newWidth = maxSize.getWidth();
                    newHeight = maxSize.getWidth();
                } else {
                    newWidth = maxSize.getHeight();
                    newHeight = maxSize.getHeight();
                }
                break;
        }

        Size newSize = new Size(newWidth, newHeight);
        if ((newWidth > maxSize.getWidth()) || (newHeight > maxSize.getHeight())) {
            newSize = FileIconLoader.getScaledSizeForBitmap(new Size(newWidth, newHeight), maxSize);
        }

        if (sbWidth != null) {
            // This progress change comes from code, so the slider listener only relabels and does
            // not resize again.
            sbWidth.setProgress((int) (newSize.getWidth() * 1.0 / maxSize.getWidth() * 100));
        }

        if (sbHeight != null) {
            sbHeight.setProgress((int) (newSize.getHeight() * 1.0 / maxSize.getHeight() * 100));
        }

        updateRootViewSize(newSize);
    }


    /**
     * Mirrors the width row on the height axis: a percentage of maxSize height with a minimum of
     * 10, and buttons stepping by 2 strictly between 10 and 100.
     */
    protected void initializeButtonPanelControls_CommonOptionItem_Height() {
        final View llHeight = this.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_common_option_height, null);

        final TextView tvDisplayNameAndValueLabel = (TextView) llHeight.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }

        this.sbHeight = (SeekBar) llHeight.findViewById(R.id.sbHeight);

        this.sbHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);
                if (fromUser) {
                    if (progress < 10) {
                        sbHeight.setProgress(10);
                    } else {
                        int newHeight = getMaxSize().getHeight() * progress / 100;
                        updateRootViewSize(new Size(getSize().getWidth(), newHeight));
                        if (selectedAspectRatio != null) {
                            resetSgAspectRatio();
                            selectedAspectRatio = null;
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(commonOptionsPopup, llHeight);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(commonOptionsPopup, llHeight);
            }
        });

        this.sbHeight.setMax(100);
        this.sbHeight.setKeyProgressIncrement(2);
        addPlusAndMinusButtonsToSeekBar(this.sbHeight, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int oldProgress = sbHeight.getProgress();
                int progress = oldProgress - sbHeight.getKeyProgressIncrement();
                if (progress > 10) {
                    sbHeight.setProgress(progress);
                    int newHeight = getMaxSize().getHeight() * progress / 100;
                    updateRootViewSize(new Size(getSize().getWidth(), newHeight));
                    if (selectedAspectRatio != null) {
                        resetSgAspectRatio();
                        selectedAspectRatio = null;
                    }
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int oldProgress = sbHeight.getProgress();
                int progress = oldProgress + sbHeight.getKeyProgressIncrement();
                if (progress < sbHeight.getMax()) {
                    sbHeight.setProgress(progress);
                    int newHeight = getMaxSize().getHeight() * progress / 100;
                    updateRootViewSize(new Size(getSize().getWidth(), newHeight));
                    if (selectedAspectRatio != null) {
                        resetSgAspectRatio();
                        selectedAspectRatio = null;
                    }
                }
            }
        });

        this.llEditorCommonOptionsDialogView.addView(llHeight);
    }

    /**
     * A new popup is built on each opening around the same content view. A non-null field means
     * one is showing, so repeated taps are ignored. On dismiss the content view is removed from
     * its parent, because a view can have only one parent and the next popup attaches it again.
     */
    protected void showChangeCommonOptionsPopup() {
        if (this.commonOptionsPopup == null) {
            this.commonOptionsPopup = new EasyDialog(this.parentActivity)
                    .setLayout(this.llEditorCommonOptionsDialogView)
                    .setBackgroundColor(this.context.getResources().getColor(R.color.blackWithOpacityDarkest))
                    .setLocationByAttachedView(this.llButtonPanelCommonOptionsButton)
                    .setGravity(0)
                    .setAnimationAlphaShow(200, 0.3f, 1.0f)
                    .setAnimationAlphaDismiss(200, 1.0f, 0.0f)
                    .setTouchOutsideDismiss(true)
                    .setMatchParent(false)
                    .setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                        @Override
                        public void onShow() {
                            onCommonOptionsPopupShown();
                        }
                    })
                    .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                        @Override
                        public void onDismissed() {
                            log("showChangeCommonOptionsPopup : onDismissed");
                            ((ViewGroup) llEditorCommonOptionsDialogView.getParent()).removeView(llEditorCommonOptionsDialogView);
                            commonOptionsPopup = null;
                        }
                    }).setMarginLeftAndRight(24, 24)
                    .setOutsideColor(context.getResources().getColor(R.color.transparent))
                    .show();
        } else {
            log("Ignoring double click on show common options popup ");
        }
    }

    /**
     * Syncs the sliders to the current size as whole percentages, for example 810 × 100 / 1600 =
     * 50. These changes come from code, so no resize follows.
     */
    @CallSuper
    protected void onCommonOptionsPopupShown() {
        this.sbWidth.setProgress((getSize().getWidth() * 100) / getMaxSize().getWidth());
        this.sbHeight.setProgress((getSize().getHeight() * 100) / getMaxSize().getHeight());
    }

    @CallSuper
    protected void initializeButtonPanelControls_BackgroundOptionsButton() {
        this.llButtonPanelBackgroundOptionsButton = LayoutInflater.from(this.context).inflate(R.layout.partial_ll_editor_background_options_button, null);
        this.llButtonPanelControls.addView(this.llButtonPanelBackgroundOptionsButton);
        this.llButtonPanelBackgroundOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChangeBackgroundOptionsPopup();
            }
        });

        initializeButtonPanelControls_BackgroundOptionItems();
    }

    /**
     * Rows are appended in display order: default, transparent, pattern, gradient, color, pick
     * from editor.
     */
    @CallSuper
    protected void initializeButtonPanelControls_BackgroundOptionItems() {
        this.llEditorBackgroundOptionsDialogView = (LinearLayout) this.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_options, null);

        initializeButtonPanelControls_BackgroundOptionItem_SetDefaultBackground();
        initializeButtonPanelControls_BackgroundOptionItem_SetTransparentBackground();
        initializeButtonPanelControls_BackgroundOptionItem_Pattern();
        initializeButtonPanelControls_BackgroundOptionItem_Gradient();
        initializeButtonPanelControls_BackgroundOptionItem_Color();
        initializeButtonPanelControls_BackgroundOptionItem_PickColorFromEditor();
    }


    protected void initializeButtonPanelControls_BackgroundOptionItem_SetTransparentBackground() {
        View llSetTransparentBackground = this.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_option_set_transparent_background, null);

        llSetTransparentBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateBackgroundColor(Color.TRANSPARENT);
                updateBackgroundTypeHint();
            }
        });

        this.llEditorBackgroundOptionsDialogView.addView(llSetTransparentBackground);
    }

    protected void initializeButtonPanelControls_BackgroundOptionItem_SetDefaultBackground() {
        View llSetDefaultBackground = this.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_option_set_default_background, null);

        llSetDefaultBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateBackgroundColor(DEFAULT_BACKGROUND_COLOR);
                updateBackgroundTypeHint();
            }
        });

        this.llEditorBackgroundOptionsDialogView.addView(llSetDefaultBackground);
    }

    protected void initializeButtonPanelControls_BackgroundOptionItem_Color() {
        View llSetBackgroundColor = this.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_option_color, null);

        llSetBackgroundColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackgroundColorChooserDialog();
            }
        });

        this.llEditorBackgroundOptionsDialogView.addView(llSetBackgroundColor);
    }

    /**
     * The picker opens at the current background color; cancelling leaves everything as it was.
     */
    protected void showBackgroundColorChooserDialog() {
        AmbilWarnaDialogV2 dialog = new AmbilWarnaDialogV2(this, this.backgroundColor, false, new AmbilWarnaDialogV1.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialogV1 dialog, int color) {
                updateBackgroundColor(color);
                updateBackgroundTypeHint();
            }

            @Override
            public void onCancel(AmbilWarnaDialogV1 dialog) {
                // cancelled
            }
        });
        dialog.show();
    }

    protected void initializeButtonPanelControls_BackgroundOptionItem_PickColorFromEditor() {
        View llSetBackgroundColor = this.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_option_pick_color_from_editor, null);

        llSetBackgroundColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPickColorFromImageToSetAsEditorBackgroundFragment();
            }
        });

        this.llEditorBackgroundOptionsDialogView.addView(llSetBackgroundColor);
    }

    /**
     * Renders the canvas at half size with the selection highlight turned off, so the highlight
     * cannot be picked as a color, then turns it back on. If rendering throws, the picker is not
     * opened. A white pick is ignored, so this picker never sets white.
     */
    protected void showPickColorFromImageToSetAsEditorBackgroundFragment() {
        Layer selectedLayer = getSelectedLayer();
        if (selectedLayer != null) {
            selectedLayer.setRootViewBackgroundForSelection(false);
        }

        Bitmap bitmap;
        try {
            bitmap = exportAsBitmapForTemporaryUse(0.5f);
        } catch (Error e) {
            e.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (selectedLayer != null) {
            selectedLayer.setRootViewBackgroundForSelection(true);
        }


        PickColorFromImageFragment pickColorFromImageFragment = PickColorFromImageFragment.newInstance(bitmap, new PickColorFromImageFragment.PickColorFromImageFragmentListener() {
            @Override
            public void onColorPickedFromImage(int newColor) {
                if (newColor != Color.WHITE) {
                    updateBackgroundColor(newColor);
                    updateBackgroundTypeHint();
                }
            }

            @Override
            public void onPickColorFromImageCancelled() {
                log("onPickColorFromImageCancelled");
            }
        });

        pickColorFromImageFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
        pickColorFromImageFragment.show(this.getParentActivity().getSupportFragmentManager(), "fragment_pick_color_from_image");
    }


    /**
     * Setting a plain color on the container replaces any pattern or gradient drawable, so
     * clearing those fields keeps the state and the view in step.
     */
    protected void updateBackgroundColor(int color) {
        this.backgroundColor = color;
        this.backgroundPattern = null;
        this.backgroundGradient = null;
        log("onOK : " + color);
        this.layerContainer.setBackgroundColor(this.backgroundColor);
    }

    protected void initializeButtonPanelControls_BackgroundOptionItem_Pattern() {
        View llSetBackgroundPattern = this.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_option_pattern, null);

        llSetBackgroundPattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackgroundPatternChooserDialog();
            }
        });

        this.llEditorBackgroundOptionsDialogView.addView(llSetBackgroundPattern);
    }

    public GradientDrawableV2 getBackgroundGradient() {
        return backgroundGradient;
    }

    protected void initializeButtonPanelControls_BackgroundOptionItem_Gradient() {
        final View llBackgroundColor = LayoutInflater.from(this.context).inflate(R.layout.dialog_ll_editor_background_option_gradient, null);
        this.llEditorBackgroundOptionsDialogView.addView(llBackgroundColor);
        llBackgroundColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackgroundGradientChooserDialog();
            }
        });

    }

    public void showBackgroundGradientChooserDialog() {
        CreateGradientFragment createGradientFragment = CreateGradientFragment.newInstance(this, null, new CreateGradientFragment.CreateGradientFragmentListener() {
            @Override
            public void onCreateGradientDone(GradientDrawableV2 gradientDrawableV2) {
                FbbUtils.log("onCreateGradientDone Simple : " + gradientDrawableV2);
                updateBackgroundGradient(gradientDrawableV2);
                updateBackgroundTypeHint();
            }

            @Override
            public void onCreateGradientCancelled() {
                log("onCreateGradientCancelled Simple");
            }
        });
        createGradientFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
        createGradientFragment.show(this.parentActivity.getSupportFragmentManager(), "fragment_create_gradient");
    }

    /**
     * Pre-selects the current pattern when one is set. The choice is stored as its image file's
     * name, which is what updateBackgroundPattern and the serializers use.
     */
    protected void showBackgroundPatternChooserDialog() {
        PatternItem toPass = null;

        if (this.backgroundPattern != null && (!TextUtils.isEmpty(this.backgroundPattern))) {
            toPass = PatternItem.fromFileName(this.context, this.backgroundPattern);
        }
        SelectPatternFragment selectPatternFragment = SelectPatternFragment.newInstance(toPass, new SelectPatternFragment.SelectPatternFragmentListener() {
            @Override
            public void onPatternSelected(PatternItem patternItem) {
                updateBackgroundPattern(patternItem.getOriginalImageFile().getName());
                updateBackgroundTypeHint();
            }

            @Override
            public void onPatternCancelled() {
                // cancelled
            }
        });
        selectPatternFragment.show(this.parentActivity.getSupportFragmentManager(), "fragment_select_pattern");
    }

    /**
     * Looks the file up in the extracted patterns folder and, if it is absent, extracts all
     * patterns from assets once before looking again. The bitmap is then tiled in both directions.
     * backgroundColor is left unchanged, so it is still serialized under the pattern.
     */
    protected void updateBackgroundPattern(String fileName) {
        this.backgroundPattern = fileName;
        this.backgroundGradient = null;
        log("onOK backgroundPattern : " + fileName);

        File patternFile = new File(FbbFileSystem.BACKGROUND_PATTERNS, fileName);
        if (!patternFile.exists()) {
            FbbFileSystem.extractBackgroundPatternsFromAssets(this.parentActivity);
            patternFile = new File(FbbFileSystem.BACKGROUND_PATTERNS, fileName);
        }

        Bitmap bitmap = FileIconLoader.getBitmapIcon(this.context, patternFile, true);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(this.context.getResources(), bitmap);
        bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
        bitmapDrawable.setTileModeY(Shader.TileMode.REPEAT);
        this.layerContainer.setBackground(bitmapDrawable);
    }

    /**
     * Forces a rectangle shape before applying, whatever shape the incoming drawable had.
     */
    protected void updateBackgroundGradient(GradientDrawableV2 gradientDrawableV2) {
        this.backgroundPattern = null;
        this.backgroundGradient = gradientDrawableV2;
        this.backgroundGradient.setShape(GradientDrawable.RECTANGLE);
        this.backgroundGradient.onBackgroundOf(this.layerContainer);
    }

    /**
     * Same lifecycle as showChangeCommonOptionsPopup, with the background options body.
     */
    protected void showChangeBackgroundOptionsPopup() {
        if (this.backgroundOptionsPopup == null) {
            this.backgroundOptionsPopup = new EasyDialog(this.parentActivity)
                    .setLayout(this.llEditorBackgroundOptionsDialogView)
                    .setBackgroundColor(this.context.getResources().getColor(R.color.blackWithOpacityDarkest))
                    .setLocationByAttachedView(this.llButtonPanelBackgroundOptionsButton)
                    .setGravity(0)
                    .setAnimationAlphaShow(200, 0.3f, 1.0f)
                    .setAnimationAlphaDismiss(200, 1.0f, 0.0f)
                    .setTouchOutsideDismiss(true)
                    .setMatchParent(false)
                    .setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                        @Override
                        public void onShow() {
                            onBackgroundOptionsPopupShown();
                        }
                    })
                    .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                        @Override
                        public void onDismissed() {
                            log("showChangeOpacityPopup : onDismissed");
                            ((ViewGroup) llEditorBackgroundOptionsDialogView.getParent()).removeView(llEditorBackgroundOptionsDialogView);
                            backgroundOptionsPopup = null;
                        }
                    }).setMarginLeftAndRight(24, 24)
                    .setOutsideColor(this.context.getResources().getColor(R.color.transparent))
                    .show();
        } else {
            log("Ignoring double click on show  backgroundOptionsPopup ");
        }
    }


    @CallSuper
    protected void onBackgroundOptionsPopupShown() {
        updateBackgroundTypeHint();
    }

    /**
     * Shows the active background kind, checked in the order gradient, pattern, color. A color
     * shows "transparent", "default" for white, or its RGBA text. Transparent mode gives the root
     * a separate background drawable. The 1 dp padding is set again afterwards, because
     * setBackgroundResource can replace a view's padding with the drawable's own. Any failure,
     * such as the hint view not being found, is printed and ignored.
     */
    protected void updateBackgroundTypeHint() {

        try {
            // updating hint TextView
            String rgbaStr = "";
            if (this.backgroundGradient != null) {
                rgbaStr = "gradient";
            } else if (!TextUtils.isEmpty(this.backgroundPattern)) {
                rgbaStr = "pattern";
            } else {
                if (this.backgroundColor == Color.TRANSPARENT) {
                    rgbaStr = "transparent";
                } else if (this.backgroundColor == Color.WHITE) {
                    rgbaStr = "default";
                } else {
                    rgbaStr = FbbUtils.getRgbaStringFromColor(new ColorDrawable(this.backgroundColor));
                }
            }
            TextView tvCurrentEditorBackgroundType = (TextView) this.llEditorBackgroundOptionsDialogView.findViewById(R.id.tvCurrentEditorBackgroundType);

            tvCurrentEditorBackgroundType.setText(rgbaStr);

            if (rgbaStr == "transparent") {
                this.rootView.setBackgroundResource(R.drawable.bg_editor_in_transparent_mode);
            } else {
                this.rootView.setBackgroundResource(R.drawable.bg_card_material_normal);
            }

            int oneDpInPx = FbbUtils.convertDpToPixels(this.parentActivity, 1);
            this.rootView.setPadding(oneDpInPx, oneDpInPx, oneDpInPx, oneDpInPx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Darkens the popup body, highlights the row being dragged and makes the dialog window
     * half-transparent; setOptionsPopupToNormalMode undoes each change. When the body background
     * is a GradientDrawable, its color is changed in place so its shape is kept.
     */
    protected void setOptionsPopupToImmersiveMode(EasyDialog easyDialog, View vLayerOptionItem) {
        if (easyDialog != null) {
            LinearLayout llContent = (LinearLayout) easyDialog.getDialog().getWindow().getDecorView().findViewById(R.id.llContent);
            GradientDrawable drawableRound = (GradientDrawable) llContent.getBackground();
            if (drawableRound != null) {
                drawableRound.setColor(this.context.getResources().getColor(R.color.blackWithOpacity));
            } else {
                llContent.setBackgroundColor(this.context.getResources().getColor(R.color.blackWithOpacity));
            }
            vLayerOptionItem.setBackgroundColor(this.context.getResources().getColor(R.color.blackWithOpacityDarkest));
            easyDialog.getDialog().getWindow().getDecorView().setAlpha(0.5f);
        }
    }

    protected void setOptionsPopupToNormalMode(EasyDialog easyDialog, View vLayerOptionItem) {
        if (easyDialog != null) {
            LinearLayout llContent = (LinearLayout) easyDialog.getDialog().getWindow().getDecorView().findViewById(R.id.llContent);
            GradientDrawable drawableRound = (GradientDrawable) llContent.getBackground();
            if (drawableRound != null) {
                drawableRound.setColor(this.context.getResources().getColor(R.color.blackWithOpacityDarkest));
            } else {
                llContent.setBackgroundColor(this.context.getResources().getColor(R.color.blackWithOpacityDarkest));
            }
            vLayerOptionItem.setBackgroundColor(this.context.getResources().getColor(R.color.transparent));
            easyDialog.getDialog().getWindow().getDecorView().setAlpha(1.0f);
        }
    }

    /**
     * Integers print as they are: 55 gives "Name (55)".
     */
    protected void setTvDisplayNameAndValueLabelText(TextView textView, int value) {
        String valueStr = String.valueOf(value);
        setTvDisplayNameAndValueLabelText(textView, valueStr);
    }

    /**
     * Truncates the text to four characters: 0.123456 shows as "0.12", 12.75 as "12.7" and 1234.5
     * as "1234".
     */
    protected void setTvDisplayNameAndValueLabelText(TextView textView, float value) {
        String valueStr = String.valueOf(value);
        if (valueStr.length() > 4) {
            valueStr = valueStr.substring(0, 4);
        }
        setTvDisplayNameAndValueLabelText(textView, valueStr);
    }

    /**
     * Builds the label from the name stored in the view's tag, drawn at 7 dp, followed by the
     * value in parentheses at 6 dp.
     */
    protected void setTvDisplayNameAndValueLabelText(TextView textView, String value) {
        if (textView != null) {
            String displayName = "" + textView.getTag();
            SpannableString displayNameSpan = new SpannableString(displayName);
            displayNameSpan.setSpan(new AbsoluteSizeSpan(FbbUtils.convertDpToPixels(this.context, 7)), 0, displayName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            String valueText = " (" + value + ") ";
            SpannableString valueSpan = new SpannableString(valueText);
            valueSpan.setSpan(new AbsoluteSizeSpan(FbbUtils.convertDpToPixels(this.context, 6)), 0, valueText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            CharSequence finalText = TextUtils.concat(displayNameSpan, " ", valueSpan);

            textView.setText(finalText);
        }
    }


    @CallSuper
    protected void initializeButtonPanelControls_AnimationOrder() {
        this.llButtonPanelAnimationOrderButton = LayoutInflater.from(this.context).inflate(R.layout.partial_ll_editor_animation_order_button, null);
        this.llButtonPanelControls.addView(this.llButtonPanelAnimationOrderButton);
        this.llButtonPanelAnimationOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAnimationOrderPopup();
            }
        });
    }

    /**
     * Built lazily by the first showAnimationOrderPopup, from views already in the activity
     * layout. It wires Done (save the order) and Cancel, fills the delay and repeat spinners,
     * preselects their current values, sets up the drag-sortable list, and finally applies the
     * current preset or, if none is set, the first available one.
     */
    public void initAnimationOrderPopup() {
        this.llAnimationOrderContainer = getParentActivity().findViewById(R.id.llAnimationOrderContainer);
        this.llAnimationOrderContainer.setVisibility(View.GONE);

        this.llSetAnimationOrderDoneButton = this.llAnimationOrderContainer.findViewById(R.id.llSetAnimationOrderDoneButton);
        this.llSetAnimationOrderDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAnimationOrderPopup(true);
            }
        });

        this.llSetAnimationOrderCancelButton = this.llAnimationOrderContainer.findViewById(R.id.llSetAnimationOrderCancelButton);
        this.llSetAnimationOrderCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAnimationOrderPopup(false);
            }
        });


        this.allEditorAnimationPresets = EditorAnimationPreset.getAllAvailableEditorAnimationPresets(this);
        this.spEditorAnimationLastFrameDelay = (Spinner) this.llAnimationOrderContainer.findViewById(R.id.spEditorAnimationLastFrameDelay);
        this.allEditorAnimationDelays = EditorAnimationPreset.getAllAvailableEditorAnimationLastFrameDelays();

        this.spEditorAnimationLastFrameDelay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected position indexes straight into allEditorAnimationDelays.
                setSelectedEditorAnimationLastFrameDelay(allEditorAnimationDelays.get(position));
                log("selectedEditorAnimationLastFrameDelay set : " + selectedEditorAnimationLastFrameDelay);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Items are milliseconds shown as whole seconds by integer division, so 2500 shows as
        // "2s".
        this.spEditorAnimationLastFrameDelay.setAdapter(new ArrayAdapter<Integer>(getParentActivity(), R.layout.simple_spinner_dropdown_item, allEditorAnimationDelays) {
            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                ((TextView) view).setText(allEditorAnimationDelays.get(position) / 1000 + "s");
                return view;
            }

            @Override
            @NonNull
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view).setText(allEditorAnimationDelays.get(position) / 1000 + "s");
                view.setPadding(6, 6, 6, 6);
                return view;
            }
        });

        this.spEditorAnimationRepeatCount = (Spinner) this.llAnimationOrderContainer.findViewById(R.id.spEditorAnimationRepeatCount);

        this.spEditorAnimationRepeatCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is the repeat count itself, with position 0 meaning
                // "Forever".
                setSelectedEditorAnimationRepeatCount(position);
                log("selectedEditorAnimationRepeatCount set : " + selectedEditorAnimationRepeatCount);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.spEditorAnimationRepeatCount.setAdapter(new ArrayAdapter<String>(getParentActivity(), R.layout.simple_spinner_dropdown_item, new String[]{"Forever", "1", "2", "3"}) {
            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                ((TextView) view).setText(getItem(position));
                return view;
            }

            @Override
            @NonNull
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view).setText(getItem(position));
                view.setPadding(6, 6, 6, 6);
                return view;
            }
        });

        log("selectedEditorAnimationLastFrameDelay is not null during init of order popup : " + selectedEditorAnimationLastFrameDelay);

        // Preselects the stored delay. Comparing an Integer with an int unboxes it, so the values
        // are compared by number.
        int index = -1;
        for (Integer delay :  allEditorAnimationDelays) {
            index++;
            log("delay compare exist index : " + delay + " : " + selectedEditorAnimationLastFrameDelay + " = " + (delay == selectedEditorAnimationLastFrameDelay));

            if (delay == selectedEditorAnimationLastFrameDelay) {
                log("delay Already exist index : " + index);
                this.spEditorAnimationLastFrameDelay.setSelection(index);
                break;
            }
        }

        // The repeat count is used directly as a spinner position, so it has to be between 0 and
        // 3.
        this.spEditorAnimationRepeatCount.setSelection(selectedEditorAnimationRepeatCount);
        if (Editor.isAnimationRepeatCountEnabled(getParentActivity())) {
            this.llAnimationOrderContainer.findViewById(R.id.tvEditorAnimationRepeatCountLabel).setVisibility(View.VISIBLE);
            ((View) this.spEditorAnimationRepeatCount.getParent()).setVisibility(View.VISIBLE);
        } else {
            this.llAnimationOrderContainer.findViewById(R.id.tvEditorAnimationRepeatCountLabel).setVisibility(View.GONE);
            ((View) this.spEditorAnimationRepeatCount.getParent()).setVisibility(View.GONE);
        }


        this.layersToShowInAnimationOrderRecyclerView = new ArrayList<>();

        this.rvAnimationOrder = (FbbRecyclerView) this.llAnimationOrderContainer.findViewById(R.id.rvAnimationOrder);
        this.rvAnimationOrder.setHasFixedSize(true);


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getParentActivity());
        this.rvAnimationOrder.setLayoutManager(linearLayoutManager);

        // doStartDrag lets the adapter start a drag from its own handle. Long-press dragging is
        // turned off below, so drags start only this way.
        this.animationOrderRecyclerAdapter = new AnimationOrderRecyclerAdapter(getParentActivity(), this.layersToShowInAnimationOrderRecyclerView, this.rvAnimationOrder, 100, new AnimationOrderRecyclerAdapter.AnimationOrderRecyclerAdapterListener() {
            @Override
            public void onLayerSelected(Layer layer) {
                log("onLayerSelected : " + layer);
            }

            @Override
            public void doStartDrag(Layer layer, RecyclerView.ViewHolder viewHolder) {
                log("doStartDrag : " + layer);
                rvAnimationOrderItemTouchHelper.startDrag(viewHolder);
            }
        });
        this.rvAnimationOrder.setAdapter(this.animationOrderRecyclerAdapter);

        this.rvAnimationOrderItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only vertical drags are allowed and swiping is off, matching the single-column
                // list.
                final int dragFlags = ItemTouchHelper.DOWN | ItemTouchHelper.UP;
                final int swipeFlags = 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                log("onMove");
                Collections.swap(layersToShowInAnimationOrderRecyclerView, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                animationOrderRecyclerAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                log("Swiped");
            }

            // After a drop, the preset switches to the last entry of allEditorAnimationPresets. If
            // that preset is not custom, it reapplies its own order and reloads the list.
            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                log("Moved");

                onSpEditorAnimationPresetChanged(allEditorAnimationPresets.get(allEditorAnimationPresets.size() - 1));
            }
        });

        this.rvAnimationOrderItemTouchHelper.attachToRecyclerView(this.rvAnimationOrder);

        if (this.selectedEditorAnimationPreset == null) {
            onSpEditorAnimationPresetChanged(this.allEditorAnimationPresets.get(0));
        } else {
            onSpEditorAnimationPresetChanged(this.selectedEditorAnimationPreset);
        }
    }

    /**
     * The container does not exist until the first showAnimationOrderPopup, so null counts as
     * hidden.
     */
    public boolean isAnimationOrderPopupVisible() {
        return this.llAnimationOrderContainer != null && this.llAnimationOrderContainer.getVisibility() != View.GONE;
    }

    /**
     * With save, list positions become animation indexes spaced by 10 (0, 10, 20, …) and each
     * layer keeps its timing mode. Without save the indexes stay as they were, and the next
     * opening re-sorts the list by them. Returns whether the popup was visible.
     */
    public boolean hideAnimationOrderPopup(boolean save) {
        boolean hidden = false;
        log("hideAnimationOrderPopup : " + save);

        if (this.llAnimationOrderContainer != null && this.llAnimationOrderContainer.getVisibility() != View.GONE) {
            if (save) {
                this.isSetAnimationIndexDoneAtLeaseOnce = true;
                // store the shown order as animation indexes of the layers
                int index = -1;
                for (Layer layer :  this.layersToShowInAnimationOrderRecyclerView) {
                    index++;
                    layer.setAnimationIndexAndMode(index * 10, layer.getAnimationTimingMode());
                }
            }
            this.llAnimationOrderContainer.setVisibility(View.GONE);
            hidden = true;
        }
        return hidden;
    }

    public void showAnimationOrderPopup() {
        if (this.llAnimationOrderContainer == null) {
            initAnimationOrderPopup();
        }
        this.llAnimationOrderContainer.setVisibility(View.VISIBLE);
        // Reloading on every show picks up layers added since the last opening.
        reloadAnimationOrderRecyclerView();
    }

    /**
     * The list is cleared and refilled in place because the adapter holds this same list object.
     */
    public void reloadAnimationOrderRecyclerView() {
        this.layersToShowInAnimationOrderRecyclerView.clear();
        this.layersToShowInAnimationOrderRecyclerView.addAll(getAnimatableLayers());
        this.animationOrderRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * A built-in preset overwrites the order and animations of every layer, and the list is
     * reloaded to match. A custom preset leaves the layers untouched.
     */
    private void onSpEditorAnimationPresetChanged(EditorAnimationPreset newValue) {
        this.selectedEditorAnimationPreset = newValue;
        log("onSpEditorAnimationPresetChanged : " + this.selectedEditorAnimationPreset.getFriendlyName());

        if (!(this.selectedEditorAnimationPreset instanceof CustomEditorAnimationPreset)) {
            this.selectedEditorAnimationPreset.setAnimationOrderToAllLayers();
            this.selectedEditorAnimationPreset.setAnimationToAllLayers(true);

            reloadAnimationOrderRecyclerView();
        }
    }

    public int getSelectedEditorAnimationRepeatCount() {
        return this.selectedEditorAnimationRepeatCount;
    }

    public void setSelectedEditorAnimationRepeatCount(int newRepeatCount) {
        this.selectedEditorAnimationRepeatCount = newRepeatCount;
    }

    public int getSelectedEditorAnimationLastFrameDelay() {
        return this.selectedEditorAnimationLastFrameDelay;
    }

    public void setSelectedEditorAnimationLastFrameDelay(int newDelay) {
        this.selectedEditorAnimationLastFrameDelay = newDelay;
    }

    public EditorAnimationPreset getSelectedEditorAnimationPreset() {
        return this.selectedEditorAnimationPreset;
    }

    /**
     * If no preset has been chosen yet, the default one is first applied to every layer so each
     * has an animation. It is then replaced by a custom preset.
     */
    public void setSelectedEditorAnimationPresetToCustom() {
        if (this.selectedEditorAnimationPreset == null) {
            this.selectedEditorAnimationPreset = EditorAnimationPreset.getDefault(this);
            this.selectedEditorAnimationPreset.setAnimationToAllLayers(true);
        }
        this.selectedEditorAnimationPreset = new CustomEditorAnimationPreset(this);
    }

    @CallSuper
    protected void initializeButtonPanelControls_AnimationPreview() {
        this.llButtonPanelAnimationPreviewButton = LayoutInflater.from(this.context).inflate(R.layout.partial_ll_editor_animation_preview_button, null);
        this.llButtonPanelControls.addView(this.llButtonPanelAnimationPreviewButton);
        this.llButtonPanelAnimationPreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAnimationPreview();
            }
        });
    }

    public boolean isTouchBlockedForAnimationPreview() {
        return this.flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations != null && flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations.getVisibility() != View.GONE;
    }

    /**
     * Blocks touches with the overlay and starts every layer animation through the preset. It then
     * runs a root-view alpha animation from 0.999 to 1 as a timer of the total duration; the alpha
     * change cannot be seen, and its end or cancel callback removes the overlay and stops the
     * animations. Until the order popup has been saved once, the preset's order type is set to
     * CUSTOM first.
     */
    public void showAnimationPreview() {
        log("showAnimationPreview");

        if (this.flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations == null) {
            this.flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations = getParentActivity().findViewById(R.id.flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations);
        }

        if (this.selectedEditorAnimationPreset == null) {
            this.selectedEditorAnimationPreset = EditorAnimationPreset.getDefault(this);
        }


        this.isAnimationPreviewRunning = true;
        if (!this.isSetAnimationIndexDoneAtLeaseOnce) {
            this.selectedEditorAnimationPreset.setOrderType(EditorAnimationPreset.EditorAnimationOrderType.CUSTOM);
        }

        flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations.setVisibility(View.VISIBLE);


        // Passed true here, and false when rendering in doRenderAnimation.
        this.selectedEditorAnimationPreset.beginLayerAnimations(true);

        // Calculating totalAnimationDuration
        this.totalAnimationDuration = this.selectedEditorAnimationPreset.calculateTotalAnimationDuration();

        log("totalAnimationDuration : " + this.totalAnimationDuration);

        rootView.setAlpha(0.999f);
        rootView.animate()
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .alpha(1.0f)
                .translationX(0)
                .setDuration(this.totalAnimationDuration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        log("onAnimationStart");
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        log("onAnimationEnd");
                        flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations.setVisibility(View.GONE);
                        // A normal end stops only the text preset animations, while a cancel stops
                        // all layer animations.
                        selectedEditorAnimationPreset.stopLayerTextPresetAnimations();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        log("onAnimationCancel");
                        flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations.setVisibility(View.GONE);
                        selectedEditorAnimationPreset.stopLayerAnimations();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        log("onAnimationRepeat");
                    }
                });
    }

    /**
     * Uses the same invisible timer animation as the preview, but frames are captured while the
     * layers animate. Capture runs from the timer's start until its end, and then encoding is
     * triggered. The render overlay is looked up on every call, unlike the preview overlay, which
     * is cached after first use.
     */
    public void doRenderAnimation(boolean isRendingForGif) {
        log("doRenderAnimation starting (" + isRendingForGif + ") \n\n\n\n --- ");

        this.isRendingForGif = isRendingForGif;
        if (this.selectedEditorAnimationPreset == null) {
            this.selectedEditorAnimationPreset = EditorAnimationPreset.getDefault(this);
        }


        this.flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations = getParentActivity().findViewById(R.id.flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations);

        this.flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.setVisibility(View.GONE);
            }
        });
        flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.setVisibility(View.VISIBLE);


        this.isAnimationPreviewRunning = true;
        if (!this.isSetAnimationIndexDoneAtLeaseOnce) {
            this.selectedEditorAnimationPreset.setOrderType(EditorAnimationPreset.EditorAnimationOrderType.CUSTOM);
        }


        FbbAppCompatActivity activity = getParentActivity();


        this.selectedEditorAnimationPreset.beginLayerAnimations(false);


        // Calculating totalAnimationDuration
        this.totalAnimationDuration = this.selectedEditorAnimationPreset.calculateTotalAnimationDuration();
        // A zero duration is replaced by 3000 ms, so the timer and the frame scaling have a real
        // length.
        if(this.totalAnimationDuration == 0) {
            log("totalAnimationDuration is 0  " +
                    "|| Need to use a temp holder "
            );
            this.totalAnimationDuration = 3000;
        }

        // The estimate is twice the duration plus 10 seconds. 3000 ms gives 3 × 2 + 10 = 16
        // seconds, while 30000 ms gives 70, which is shown as "up to 1 minute".
        int maxSeconds = (int) ((this.totalAnimationDuration / 1000) * 2 + 10);
        if (maxSeconds > 60) {
            activity.showIncrementableProgressDialog("Rendering Animation", "It may take up to 1 minute. Please do not press back/home button");
        } else {
            activity.showIncrementableProgressDialog("Rendering Animation", "It may take up to " + maxSeconds + " seconds. Please do not press back/home button");
        }

        log("totalAnimationDuration : " + this.totalAnimationDuration);
        log("maxSeconds : " + maxSeconds);

        rootView.setAlpha(0.999f);
        rootView.animate()
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .alpha(1.0f)
                .translationX(0)
                .setDuration(this.totalAnimationDuration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The capture loop sleeps between frames, so it runs on its own thread
                        // instead of the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                startCachingBitmapsSync();
                            }
                        }).start();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Stops the loop; normally the final capture thread then triggers
                        // encoding. The delayed call is a fallback for when that thread's check
                        // does not fire, and isStopCachingDone keeps encoding from starting twice.
                        continueBitmapRecording = false;

                        // The Handler binds to the current thread's looper, and this callback runs
                        // on the UI thread, so the fallback runs there too.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(isStopCachingDone == false) {
                                    stopCachingBitmaps(bitmapsForGifs);
                                }
                            }
                        }, selectedEditorAnimationPreset.getDelayToWaitOnAnimationEndForStopCachingBitmaps());
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        log("onAnimationCancel");
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        log("onAnimationRepeat");
                    }
                });
    }


    /**
     * Called on the UI thread and goes ahead once per render, because the flag is set before
     * encoding starts. It stops text preset animations and snapshots the frame list under its
     * lock, so late capture threads can still append without disturbing the encoder. The snapshot
     * then goes to the GIF or MP4 encoder on a worker thread.
     */
    private void stopCachingBitmaps(ArrayList<BitmapForGif> bitmapsForGifs) {
        if (isStopCachingDone == true) {
            log("isStopCachingDone is true. So skipping");
            return;
        }
        this.selectedEditorAnimationPreset.stopLayerTextPresetAnimations();
        isStopCachingDone = true;

        ArrayList<BitmapForGif> framesToEncode;
        synchronized (bitmapsForGifs) {
            framesToEncode = new ArrayList<>(bitmapsForGifs);
        }

        if (this.isRendingForGif) {
            stopCachingBitmaps_Gif(framesToEncode);

        } else {
            stopCachingBitmaps_Mp4(framesToEncode);
        }

        try {
            // Runs 2 s after encoding starts, not after it finishes, because encoding continues on
            // another thread.
            this.flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.setVisibility(View.GONE);

                    } catch (Exception e) {
                    }
                }
            }, 2000);
        } catch (Exception e1) {
        }
    }

    /**
     * Sizes the video from the first frame, then adds frames in capture order, loading each from
     * its cache file when needed. All frames but the last are added with 1 and false, and the last
     * with 50 and true. Progress moves to 75 and 85 on the UI thread. The listener receives the
     * file and size through Mp4Maker's onFinished callback.
     */
    private void stopCachingBitmaps_Mp4(final ArrayList<BitmapForGif> bitmapsForGifs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String filenameWithoutExtension = FbbUtils.replaceIllegalCharsInFileName("editor_" + compressionQuality + "_") + "_" + FbbUtils.getCurrentTimestamp();
                final File mp4VideoFile = new File(FbbFileSystem.getCacheDirectoryForFiles(getParentActivity()),  filenameWithoutExtension + ".mp4");
                log("Mp4 File save path : " + mp4VideoFile.getAbsolutePath());
                getParentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getParentActivity().updateProgressDialogContent("Saving Mp4 File", "Almost done", 75);
                    }
                });

                bitmapsForGifs.get(0).loadBitmapFromFileIfNecessary();
                final Size sizeOfImage = Size.from(bitmapsForGifs.get(0).bitmap);

                Mp4Maker mp4Maker = new Mp4Maker();
                mp4Maker.Init(sizeOfImage.width, sizeOfImage.height, mp4VideoFile.getAbsolutePath(), new Mp4Maker.Mp4MakerListener() {
                    @Override
                    public void onStarted() {
                        log("mp4 Video onStarted");
                    }

                    @Override
                    public void onFinished() {
                        log("mp4 Video onFinished");

                        parentListener.onExportAsMp4VideoDone(mp4VideoFile, sizeOfImage);
                    }
                });

                int bitmapIndex = -1;
                for (BitmapForGif bitmapForGif : bitmapsForGifs) {
                    bitmapIndex++;
                    bitmapForGif.loadBitmapFromFileIfNecessary();
                    if (bitmapIndex != bitmapsForGifs.size() - 1) {
                        mp4Maker.AddFrame(bitmapForGif.bitmap, 1, false);
                    } else {
                        mp4Maker.AddFrame(bitmapForGif.bitmap, 50, true);
                    }
                }

                log("Added all frames");

                getParentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getParentActivity().updateProgressDialogContent("Saving Mp4 File", "Almost done", 85);
                    }
                });
                mp4Maker.CreateVideo();
            }
        }).start();
    }

    /**
     * Runs on a new thread, so the done and failed callbacks reach the listener off the UI thread.
     * A null file from saveGifToTempFolder reports failure. Otherwise the repeat count is patched
     * in before onExportAsGifImageDone gets the file, the kept last frame and the frame size. An
     * empty frame list throws at get(0), which the catch turns into a failure callback. On an
     * Error the progress dialog is also dismissed here.
     */
    private void stopCachingBitmaps_Gif(final ArrayList<BitmapForGif> bitmapsForGifs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GifEncoder gifEncoder = new GifEncoder();
                try {
                    getParentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getParentActivity().updateProgressDialogContent("Saving Gif File", "Almost done", 75);
                        }
                    });
                    bitmapsForGifs.get(0).loadBitmapFromFileIfNecessary();
                    final Size sizeOfImage = Size.from(bitmapsForGifs.get(0).bitmap);
                    // for gif image
                    File file = saveGifToTempFolder(bitmapsForGifs, sizeOfImage, gifEncoder, selectedEditorAnimationPreset);
                    if (file == null) {
                        parentListener.onExportAsGifImageFailed("Failed to generate gif : File not generated");
                    } else {
                        tryChangeLoopCountOfGifFile(file);
                        parentListener.onExportAsGifImageDone(file, lastGifFrameBitmap, sizeOfImage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionManager.processCaughtException(context, e, "Gif Export Failed");
                    parentListener.onExportAsGifImageFailed("Failed to generate gif : " + e.toString());
                } catch (Error e) {
                    e.printStackTrace();
                    getParentActivity().dismissProgressDialog();
                    ExceptionManager.processCaughtException(context, e, "Gif Export Failed");
                    parentListener.onExportAsGifImageFailed("Failed to generate gif : " + e.toString());
                }
            }
        }).start();
    }

    /**
     * Used to edit the loop count byte of the gif file.
     */
    private void tryChangeLoopCountOfGifFile(File baseFile) {
        // A repeat count of 0 ("Forever") leaves the file as the encoder wrote it. Otherwise one
        // byte at a fixed offset is overwritten. RandomAccessFile.write(int) writes only the low 8
        // bits, and the spinner limits the value to 1–3. Failures are printed and the GIF is still
        // reported as done.
        log("baseFile ( " + this.selectedEditorAnimationRepeatCount + ") : " + baseFile.getName());
        if (this.selectedEditorAnimationRepeatCount == 0) {
            log("selectedEditorAnimationRepeatCount is already zero. No need to edit file");
        } else {
            try {
                RandomAccessFile randomAccessFile = new RandomAccessFile(baseFile, "rw");
                randomAccessFile.seek(797);
                randomAccessFile.write(this.selectedEditorAnimationRepeatCount);
                randomAccessFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on a worker thread until continueBitmapRecording becomes false. Each pass sleeps for
     * the preset's interval and then posts a capture to the UI thread, where views may be drawn.
     * There a bitmap of the scaled, even size is drawn from the layer container and handed to a
     * new thread, which keeps it in memory or writes it to a cache file. Counters and lists are
     * reset first so each render starts clean.
     */
    private void startCachingBitmapsSync() {
        log(" startCachingBitmapsSync  ");

        continueBitmapRecording = true;
        isStopCachingDone = false;
        this.maxNumberOfThreads = 0;
        this.currentThreadIndex = 0;

        this.bitmapsForGifs = new ArrayList<>();
        this.bitmapsForGifsFrameIndexes = new ArrayList<>();

        this.layerContainer.setDrawingCacheEnabled(true);
        this.layerContainer.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        this.layerContainer.buildDrawingCache();


        Size sizeOfLayerContainer = Size.from(this.layerContainer);
        final int width = sizeOfLayerContainer.width;
        final int height = sizeOfLayerContainer.height;
        // The scale comes from the stored override or, failing that, from the canvas size and the
        // total duration.
        final float scalingFactorForGifCanvas = getScalingFactorForGifCanvas(new Size(width, height), this.totalAnimationDuration);

        int scaledWidth = (int) (width * scalingFactorForGifCanvas);
        int scaledHeight = (int) (height * scalingFactorForGifCanvas);

        // round odd dimensions up to even ones
        final int scaledWidthToUse;
        // A width of 1081 at scale 1.0 becomes 1082, and the extra pixel column is not covered by
        // the scaled drawing.
        if (scaledWidth % 2 == 0) {
            scaledWidthToUse = scaledWidth;
        } else {
            scaledWidthToUse = scaledWidth + 1;
        }
        final int scaledHeightToUse;

        if (scaledHeight % 2 == 0) {
            scaledHeightToUse = scaledHeight;
        } else {
            scaledHeightToUse = scaledHeight + 1;
        }

        // Read once per render, so a change to the stored limit applies from the next render.
        final int threadIndexLimitForCachingBitmapInMemory = getThreadIndexLimitForCachingBitmapInMemory();

        log(" startCachingBitmapsSync : " + scalingFactorForGifCanvas);
        log(" threadIndexLimitForCachingBitmapInMemory : " + threadIndexLimitForCachingBitmapInMemory);
        log(" scaledWidthToUse : " + scaledWidthToUse);
        log(" scaledHeightToUse : " + scaledHeightToUse);
        String animationName = "anim_" + FbbUtils.getCurrentTimestamp();
        // Pause between capture requests, chosen by the preset for the render type.
        int mainThreadSleepTimeout = this.selectedEditorAnimationPreset.getSleepTimeoutForMainWhileLoop(getParentActivity(), this.isRendingForGif);

        // Each pass posts one capture. Captures drawn on the UI thread are counted separately, so
        // a busy UI thread can make currentThreadIndex lag behind maxNumberOfThreads.
        while (continueBitmapRecording) {
            try {
                Thread.sleep(mainThreadSleepTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            final int maxNumberOfThreads = this.maxNumberOfThreads;
            // The field is advanced here, on the loop thread, once per posted capture; capture
            // threads compare against it.
            this.maxNumberOfThreads++;
            log(" creating bitmap  : " + this.maxNumberOfThreads);

            final int bitmapWidth = scaledWidthToUse;
            final int bitmapHeight = scaledHeightToUse;


            getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Created on the UI thread. A null bitmap skips this capture without advancing
                    // currentThreadIndex, so frame indexes have no gaps.
                    final Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

                    if (bitmap == null) {
                        log("Bitmap is null . skipping main while loop");
                        return;
                    }

                    // Only ever advanced on the UI thread, so each drawn frame gets a distinct
                    // 1-based index in drawing order.
                    currentThreadIndex++;
                    final int currentThreadIndexForInnerThread = currentThreadIndex;

                    Canvas bitmapCanvas = new Canvas(bitmap);
                    // Lays the container out at full size and scales the canvas, so the whole
                    // container is drawn into the smaller bitmap. At scale 0.5, a 1080-wide
                    // container fills 540 px.
                    layerContainer.layout(0, 0, width, height);
                    bitmapCanvas.scale(scalingFactorForGifCanvas, scalingFactorForGifCanvas);
                    layerContainer.draw(bitmapCanvas);
                    log(" starting thread : " + currentThreadIndexForInnerThread + " / " + Editor.this.maxNumberOfThreads);


                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Frames are placed in bitmapsForGifs by capture index, whatever
                            // order their threads finish in. The file-saved frames are also
                            // added only after the PNG write has finished.
                            if (currentThreadIndexForInnerThread > threadIndexLimitForCachingBitmapInMemory) {
                                // Frames above the in-memory limit are named from their index, a
                                // random number and a timestamp. After the write, the in-memory
                                // bitmap is recycled and the frame is loaded back from the file at
                                // encode time. With the default limit of 0, every frame takes this
                                // path.
                                BitmapForGif bitmapForGif = new BitmapForGif(saveGifPartToTempFolder(bitmap, "editor_" + currentThreadIndexForInnerThread + "_" + FbbUtils.getRandomNumber(10, 50000)), FbbUtils.getCurrentTimestamp());
                                addBitmapForGifInCaptureOrder(bitmapForGif, currentThreadIndexForInnerThread);
                                bitmap.recycle();
                            } else {
                                addBitmapForGifInCaptureOrder(new BitmapForGif(bitmap, FbbUtils.getCurrentTimestamp()), currentThreadIndexForInnerThread);
                            }
                            log(" done thread using canvas draw : " + currentThreadIndexForInnerThread + " / " + Editor.this.maxNumberOfThreads);


                            // The frame whose index equals the number of posted captures, once
                            // recording has stopped, is treated as the last one: after waiting one
                            // animation step, it asks the UI thread to encode. An earlier frame
                            // that finishes later is still inserted in order, as long as encoding
                            // has not yet taken its snapshot.
                            if (currentThreadIndexForInnerThread == Editor.this.maxNumberOfThreads && continueBitmapRecording == false) {
                                try {
                                    Thread.sleep(selectedEditorAnimationPreset.getAnimationStepToIncreaseInMilliSeconds());
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                getParentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopCachingBitmaps(bitmapsForGifs);
                                    }
                                });
                            }
                        }
                    }).start();

                    // Progress advances to 20, 50 and 65 at the 20th, 50th and 80th frames; later
                    // stages set 75 to 95.
                    if (currentThreadIndex == 20) {
                        getParentActivity().updateProgressDialogContent(null, null, 20);
                    }

                    if (currentThreadIndex == 50) {
                        getParentActivity().updateProgressDialogContent(null, null, 50);
                    }

                    if (currentThreadIndex == 80) {
                        getParentActivity().updateProgressDialogContent(null, null, 65);
                    }
                }
            });


        }
    }

    /**
     * Inserts from the end under the list lock: it walks back past larger indexes and inserts both
     * entries at the same position. Indexes [1, 2, 4] with frame 3 arriving give position 2 and
     * [1, 2, 3, 4]. A frame arriving in order costs one comparison, and an equal index is placed
     * after the existing one.
     */
    private void addBitmapForGifInCaptureOrder(BitmapForGif bitmapForGif, int frameIndex) {
        synchronized (bitmapsForGifs) {
            int position = bitmapsForGifsFrameIndexes.size();
            while (position > 0 && bitmapsForGifsFrameIndexes.get(position - 1) > frameIndex) {
                position--;
            }
            bitmapsForGifsFrameIndexes.add(position, frameIndex);
            bitmapsForGifs.add(position, bitmapForGif);
        }
    }

    /**
     * Writes the frame into the cache folder under a name built from displayText and the current
     * timestamp. If opening or writing the file throws IOException, it returns null, and the
     * BitmapForGif then holds a null file.
     */
    public File saveGifPartToTempFolder(Bitmap bitmap, String displayText) {
        String filenameWithoutExtension = FbbUtils.replaceIllegalCharsInFileName(displayText) + "_" + FbbUtils.getCurrentTimestamp();
        File imageFile = new File(FbbFileSystem.getCacheDirectoryForFiles(getParentActivity()), filenameWithoutExtension + ".jpg");
        try {
            FileOutputStream os = new FileOutputStream(imageFile.getAbsolutePath());
            log("Saving bitmap to temp cache : " + imageFile.getName());
            bitmap.compress(Bitmap.CompressFormat.PNG, compressionQuality, os);
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
            imageFile = null;
        }
        return imageFile;
    }

    /**
     * Encodes each frame with the stored normal delay (40 ms by default), skipping null entries
     * and frames whose bitmap cannot be loaded. Every bitmap but the last is recycled once
     * encoded. The last is kept because it is encoded again as 400 ms frames, lastGifFrameDelay /
     * 400 times, to hold the final image, and it is then exposed as lastGifFrameBitmap; a 2000 ms
     * delay adds five copies. Any exception is reported and null is returned.
     */
    public File saveGifToTempFolder(ArrayList<BitmapForGif> bitmapsForGifs, final Size sizeOfImage, GifEncoder gifEncoder, EditorAnimationPreset editorAnimationPreset) {
        File imageFile = null;
        try {
            String filenameWithoutExtension = (FbbUtils.replaceIllegalCharsInFileName("editor_" + compressionQuality + "_")) + "_" + FbbUtils.getCurrentTimestamp();
            imageFile = new File(FbbFileSystem.getCacheDirectoryForFiles(getParentActivity()),  filenameWithoutExtension + ".gif");


            log("Gif File save path : " + imageFile.getAbsolutePath());

            // The encoder's frame size is taken from the first frame.
            gifEncoder.init(sizeOfImage.getWidth(), sizeOfImage.getHeight(), imageFile.getAbsolutePath(), GifEncoder.EncodingType.ENCODING_TYPE_SIMPLE_FAST);

            int bitmapsCount = bitmapsForGifs.size();
            int currentIndex = 0;

            int normalGifFrameDelay = getNormalGifFrameDelay();
            for (BitmapForGif bitmapForGif : bitmapsForGifs) {

                if (bitmapForGif == null) {
                    currentIndex++;
                    continue;
                }

                bitmapForGif.loadBitmapFromFileIfNecessary();
                if (bitmapForGif.bitmap == null) {
                    currentIndex++;
                    continue;
                }

                gifEncoder.encodeFrame(bitmapForGif.bitmap, normalGifFrameDelay);

                // Progress goes to 85 at the middle frame, and to 95 where the index equals size /
                // 1.5. That comparison is done in floating point, so it matches only when the
                // quotient is whole, for example index 20 of 30 frames.
                if (currentIndex == bitmapsForGifs.size() / 2) {
                    getParentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getParentActivity().updateProgressDialogContent("Saving Gif File", "Almost done", 85);
                        }
                    });
                } else if (currentIndex == bitmapsForGifs.size() / 1.5) {
                    getParentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getParentActivity().updateProgressDialogContent("Saving Gif File", "Almost done", 95);
                        }
                    });
                }

                currentIndex++;

                // currentIndex has already been advanced, so this recycles every entry except the
                // final one.
                if (currentIndex != bitmapsCount) {
                    bitmapForGif.bitmap.recycle();
                }
            }

            int lastGifFrameDelay = getSelectedEditorAnimationLastFrameDelay();
            for (int i = 0; i < lastGifFrameDelay / 400; i++) {
                log("Encoding last frame : " + i);
                gifEncoder.encodeFrame(bitmapsForGifs.get(bitmapsForGifs.size() - 1).bitmap, 400);
            }
            lastGifFrameBitmap = bitmapsForGifs.get(bitmapsForGifs.size() - 1).bitmap;
            gifEncoder.close();

            log("created gif : " + imageFile.getAbsolutePath());

        } catch (Exception e) {
            ExceptionManager.processCaughtException(this.context, e, "Gif Export Failed During Encode");
            imageFile = null;
        }
        return imageFile;
    }

    /**
     * Read on every GIF encode; 40 ms per frame when never set.
     */
    public int getNormalGifFrameDelay() {
        return FbbUtils.getIntFromSharedPreferences(getParentActivity(), Constants.NORMAL_GIF_FRAME_DELAY, 40);
    }

    public static void setNormalGifFrameDelay(Context applicationContext, int delay) {
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.NORMAL_GIF_FRAME_DELAY, delay);
    }

    /**
     * Frames whose 1-based index exceeds this limit are written to files. The default of 0 sends
     * every frame to disk.
     */
    public int getThreadIndexLimitForCachingBitmapInMemory() {
        int limit = FbbUtils.getIntFromSharedPreferences(getParentActivity(), Constants.THREAD_INDEX_LIMIT_FOR_CACHING_BITMAP_IN_MEMORY, 0);
        if (limit == 0) {
            limit = 0;
        }
        return limit;
    }

    public static void setThreadIndexLimitForCachingBitmapInMemory(Context applicationContext, int limit) {
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.THREAD_INDEX_LIMIT_FOR_CACHING_BITMAP_IN_MEMORY, limit);
    }

    public static void setLastGifFrameDelay(Context applicationContext, int delay) {
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.LAST_GIF_FRAME_DELAY, delay);
    }

    /**
     * Dispatches on the runtime type, most specific first. CharacterLayer is a TextLayer and
     * TaggedImageLayer is an ImageLayer, so both are tested before those types. Watermark, default
     * watermark, background frame and pencil sketch layers are not copied and give null, as do a
     * JSON failure and an unlisted type. The copy moves 50 px up and left, clamped at 0, so (30,
     * 200) becomes (0, 150). The caller still has to add the copy to the editor.
     */
    public Layer duplicateLayer(Layer layerToDuplicate) {
        try {
            Layer layerToReturn = null;
            if (layerToDuplicate instanceof WatermarkLayer || layerToDuplicate instanceof DefaultWatermarkLayer || layerToDuplicate instanceof BackgroundFrameLayer || layerToDuplicate instanceof PencilSketchLayer) {
                return null;
            } else if (layerToDuplicate instanceof CharacterLayer) {
                layerToReturn = duplicateLayer((CharacterLayer) layerToDuplicate);
            } else if (layerToDuplicate instanceof TextLayer) {
                layerToReturn = duplicateLayer((TextLayer) layerToDuplicate);
            } else if (layerToDuplicate instanceof TaggedImageLayer) {
                layerToReturn = duplicateLayer((TaggedImageLayer) layerToDuplicate);
            } else if (layerToDuplicate instanceof ClipArtLayer) {
                layerToReturn = duplicateLayer((ClipArtLayer) layerToDuplicate);
            } else if (layerToDuplicate instanceof ImageLayer) {
                layerToReturn = duplicateLayer((ImageLayer) layerToDuplicate);
            }

            if (layerToReturn != null) {
                Point currentPosition = layerToReturn.getPosition();
                int newPosX = currentPosition.x;
                if (newPosX > 0) {
                    newPosX = newPosX - 50;
                    if (newPosX < 0) {
                        newPosX = 0;
                    }
                }

                int newPosY = currentPosition.y;
                if (newPosY > 0) {
                    newPosY = newPosY - 50;
                    if (newPosY < 0) {
                        newPosY = 0;
                    }
                }

                Point newPosition = new Point(newPosX, newPosY);
                layerToReturn.setPosition(newPosition);
            }
            return layerToReturn;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rebuilt from the template JSON with a fresh id, then given its own mutable copy of the
     * pixels, so pixel changes to either layer do not reach the other.
     */
    public ClipArtLayer duplicateLayer(ClipArtLayer clipArtLayerToCopyFrom) throws JSONException {
        JSONObject layerConfiguration = clipArtLayerToCopyFrom.toTemplateJsonObject();
        ClipArtLayer layerToAdd = new ClipArtLayer(this, null, layerConfiguration, (Layer.SimpleLayerCallbacks) this.parentActivity);
        layerToAdd.generateNewId();

        layerToAdd.bitmap = clipArtLayerToCopyFrom.bitmap.copy(clipArtLayerToCopyFrom.bitmap.getConfig(), true);
        layerToAdd.getElementView().setImageBitmap(layerToAdd.bitmap);
        return layerToAdd;
    }

    /**
     * The mutable pixel copy is made before construction and passed in, and the new layer gets a
     * fresh id.
     */
    public ImageLayer duplicateLayer(TaggedImageLayer taggedImageLayerToCopyFrom) throws JSONException {
        JSONObject layerConfiguration = taggedImageLayerToCopyFrom.toTemplateJsonObject();
        Bitmap bitmap = taggedImageLayerToCopyFrom.bitmap.copy(taggedImageLayerToCopyFrom.bitmap.getConfig(), true);
        TaggedImageLayer layerToAdd = new TaggedImageLayer(this, null, layerConfiguration, bitmap, (Layer.SimpleLayerCallbacks) this.parentActivity);
        layerToAdd.generateNewId();

        layerToAdd.getElementView().setImageBitmap(layerToAdd.bitmap);
        return layerToAdd;
    }

    public ImageLayer duplicateLayer(ImageLayer imageLayerToCopyFrom) throws JSONException {
        JSONObject layerConfiguration = imageLayerToCopyFrom.toTemplateJsonObject();
        Bitmap bitmap = imageLayerToCopyFrom.bitmap.copy(imageLayerToCopyFrom.bitmap.getConfig(), true);
        ImageLayer layerToAdd = new ImageLayer(this, null, layerConfiguration, bitmap, (Layer.SimpleLayerCallbacks) this.parentActivity);
        layerToAdd.generateNewId();

        layerToAdd.getElementView().setImageBitmap(layerToAdd.bitmap);
        return layerToAdd;
    }

    /**
     * Text-based layers are rebuilt entirely from their template JSON and given a new id.
     */
    public TextLayer duplicateLayer(CharacterLayer characterLayerToCopyFrom) throws JSONException {
        JSONObject layerConfiguration = characterLayerToCopyFrom.toTemplateJsonObject();
        CharacterLayer layerToAdd = new CharacterLayer(this, null, layerConfiguration, (Layer.SimpleLayerCallbacks) this.parentActivity);
        layerToAdd.generateNewId();
        return layerToAdd;
    }

    public TextLayer duplicateLayer(TextLayer textLayerToCopyFrom) throws JSONException {
        JSONObject layerConfiguration = textLayerToCopyFrom.toTemplateJsonObject();
        TextLayer layerToAdd = new TextLayer(this, null, layerConfiguration, (Layer.SimpleLayerCallbacks) this.parentActivity);
        layerToAdd.generateNewId();
        return layerToAdd;
    }

    public boolean hasFramedLayer() {
        boolean found = false;
        for (Layer layer : this.layers) {
            if (layer.isFramedLayer()) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Inserts before the last entry, which keeps the default watermark on top, or before the last
     * two when a framed layer exists, which keeps that layer just under the watermark. [A, F, W]
     * plus B gives [A, B, F, W]. The list and the container's children share indexes, and a later
     * child draws above earlier ones.
     */
    public void addLayer(Layer layer) {
        if (hasFramedLayer()) {
            addLayer(layer, this.layers.size() - 2);
        } else {
            addLayer(layer, this.layers.size() - 1);
        }
    }

    /**
     * Keeps layers and the container's children at the same index; the index has to be within 0 to
     * size.
     */
    public void addLayer(Layer layer, int index) {
        log("addLayer (" + index + ") : (" + this.layers.size() + ") " + (this.layers.size() - index));
        this.layers.add(index, layer);
        this.layerContainer.addView(layer.getRootView(), index);
    }

    public int getIndexOfLayer(Layer layer) {
        return this.layers.indexOf(layer);
    }

    /**
     * Removes the layer from both the list and the view tree. A layer that is not present leaves
     * both unchanged.
     */
    public void removeLayer(Layer layer) {
        this.layers.remove(layer);
        this.layerContainer.removeView(layer.getRootView());
    }

    /**
     * Returns the live list itself. Changing it directly skips the view syncing done by addLayer
     * and removeLayer.
     */
    public ArrayList<Layer> getLayers() {
        return this.layers;
    }

    /**
     * Builds a new list without the default watermark, sorted by ascending animation index.
     * Collections.sort is stable, so layers with equal indexes keep their stacking order.
     */
    public ArrayList<Layer> getAnimatableLayers() {
        ArrayList<Layer> animatableLayers = new ArrayList<>();
        for(Layer layer : this.layers) {
            if(layer instanceof DefaultWatermarkLayer) {
                continue;
            }
            animatableLayers.add(layer);
        }

        Collections.sort(animatableLayers, new Comparator<Layer>() {
            @Override
            public int compare(Layer o1, Layer o2) {
                return o1.getAnimationIndex() - o2.getAnimationIndex();
            }
        });

        return animatableLayers;
    }

    /**
     * Linear search by id; returns the first match or null.
     */
    public Layer getLayerById(int id) {
        Layer ret = null;
        for (Layer layer : this.layers) {
            if (layer.getId() == id) {
                ret = layer;
                break;
            }
        }
        return ret;
    }

    public FbbAppCompatActivity getParentActivity() {
        return this.parentActivity;
    }

    public Context getContext() {
        return this.context;
    }

    public Size getSize() {
        return this.size;
    }

    public Size getMaxSize() {
        return this.maxSize;
    }

    /**
     * Applies the new canvas size to the root's layout params and re-chooses gravity with the 350
     * px rule. It then lets the default watermark move back inside if the canvas shrank around it.
     */
    protected void updateRootViewSize(Size size) {
        this.size = size;

        this.rootViewLayoutParams.width = size.getWidth();
        this.rootViewLayoutParams.height = size.getHeight();

        log("updateRootViewSize " + size.getHeight() + "," + getMaxSize().getHeight() + " ,, " + (size.getHeight() < getMaxSize().getHeight() - 200));

        if (size.getHeight() < getMaxSize().getHeight() - DIFFERENCE_TO_GRAVITY_CALCULATION) {
            log("Setting to CENTER ");
            this.rootViewLayoutParams.gravity = Gravity.CENTER;
        } else {
            log("Setting to CENTER Gravity.TOP|Gravity.CENTER_HORIZONTAL");
            this.rootViewLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }

        this.rootView.setLayoutParams(this.rootViewLayoutParams);

        onRootViewSizeChanged();
    }

    protected void onRootViewSizeChanged() {
        // Only a visible default watermark is adjusted, and only when it no longer lies completely
        // inside the canvas.
        if (this.defaultWatermarkLayer != null && (!this.defaultWatermarkLayer.isHidden())) {
            if (!this.defaultWatermarkLayer.isCompletelyInsideEditor()) {
                this.defaultWatermarkLayer.adjustPositionToFitInsideEditor();
            }
        }
    }

    /**
     * Clears any old selection, then highlights this layer. Every other non-framed layer becomes
     * unclickable so touches reach only the selection; framed layers keep their clickable state.
     * All other layers fade to 75% alpha, and the main button row gives way to the floating panel.
     * Tutorials appear after 100 ms, but only if the layer is still selected by then. A null
     * argument throws at setSelected.
     */
    public void setSelectedLayer(final Layer selectedLayer) {
        clearSelectedLayer();

        this.selectedLayer = selectedLayer;
        this.selectedLayer.setSelected(true);

        this.llButtonPanelControls.setVisibility(View.INVISIBLE);

        for (Layer layer : this.layers) {
            if (layer != null) {
                if (!layer.isFramedLayer()) {
                    layer.getRootView().setClickable(false);
                }
                layer.getRootView().setAlpha(0.75f);
            }
        }
        this.selectedLayer.getRootView().setClickable(true);
        this.selectedLayer.getRootView().setAlpha(1.0f);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (selectedLayer != null && selectedLayer.isSelected) {
                        selectedLayer.showTutorialsIfNecessary();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);

        this.floatingOverlayLayerButtonPanel.setVisibility(View.VISIBLE);
        updateFloatingOverlayButtonPanelBasedOnSelectedLayer();
    }

    public boolean hasSelectedLayer() {
        return this.selectedLayer != null;
    }

    /**
     * Works with no selection too: it still restores every layer's clickability and alpha, shows
     * the button row and hides the floating panel.
     */
    public void clearSelectedLayer() {
        for (Layer layer : this.layers) {
            if (layer != null) {
                if (!layer.isFramedLayer()) {
                    layer.getRootView().setClickable(true);
                }
                layer.getRootView().setAlpha(1.0f);
            }
        }

        if (this.selectedLayer != null) {
            this.selectedLayer.setSelected(false);
            this.selectedLayer = null;
        }

        this.llButtonPanelControls.setVisibility(View.VISIBLE);

        hideFloatingOverlayLayerButtonPanel();
    }

    public Layer getSelectedLayer() {
        return this.selectedLayer;
    }

    /**
     * GIF export is on unless it has been switched off.
     */
    public static Boolean isExportAsGifEnabled(Context applicationContext) {
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, IS_EXPORT_AS_GIF_ENABLED, true);
    }

    /**
     * The boolean argument is stored as the GIF export switch.
     */
    public static void setIsExportAsGifEnabled(Context applicationContext, boolean isMemeImagesDisabled) {
        FbbUtils.saveToSharedPreferences(applicationContext, IS_EXPORT_AS_GIF_ENABLED, isMemeImagesDisabled);
    }

    /**
     * Off unless it has been switched on.
     */
    public static Boolean isAnimationRepeatCountEnabled(Context applicationContext) {
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, IS_ANIMATION_REPEAT_COUNT_ENABLED, false);
    }

    public static void setAnimationRepeatCountEnabled(Context applicationContext, boolean isAnimationRepeatCountEnabled) {
        FbbUtils.saveToSharedPreferences(applicationContext, IS_ANIMATION_REPEAT_COUNT_ENABLED, isAnimationRepeatCountEnabled);
    }

    /**
     * Needs Android 5.0 or later whatever the stored switch says, and is off by default.
     */
    public static Boolean isExportAsMp4Enabled(Context applicationContext) {
        if (!FbbApplication.isAndroidLollipop5_0OrGreater) {
            return false;
        }

        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, IS_EXPORT_AS_MP4_ENABLED, false);
    }

    public static void setIsExportAsMp4Enabled(Context applicationContext, boolean isMemeImagesDisabled) {
        FbbUtils.saveToSharedPreferences(applicationContext, IS_EXPORT_AS_MP4_ENABLED, isMemeImagesDisabled);
    }

    /**
     * Implemented by the host screen. Button callbacks come from click handlers on the UI thread.
     * onExportAsGifImageDone and onExportAsGifImageFailed are called from a worker thread, and
     * onExportAsMp4VideoDone from Mp4Maker's finish callback.
     */
    public interface EditorCallbacks {
        void onAddItemButtonClicked();

        void onRemoveDefaultWatermarkClicked();

        void onExportAsDraftButtonClicked();

        void onExportAsTemplateButtonClicked();

        void onExportToDiskButtonClicked();

        void onExportToDiskHDButtonClicked();

        void onExportAsGifImageButtonClicked();

        void onExportAsGifImageDone(File file, Bitmap lastFrame, Size imageSize);

        void onExportAsGifImageFailed(String errorMessage);

        void onExportAsMp4VideoButtonClicked();

        void onExportAsMp4VideoDone(File file, Size imageSize);
    }


    /**
     * Fallback export path. The cache bitmap is copied before the cache is disabled, because
     * disabling it destroys the cache.
     */
    private Bitmap exportAsBitmapUsingDrawingCache() {
        this.layerContainer.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(this.layerContainer.getDrawingCache());
        this.layerContainer.setDrawingCacheEnabled(false);
        log("exportAsBitmapUsingDrawingCache using drawing cache : " + bitmap + " || " + bitmap.getByteCount());
        return bitmap;
    }


    /**
     * Renders at a fraction of the container size, so 0.5 turns 1080×1920 into 540×960. The layout
     * call keeps the container at its own size so draw covers its full bounds. Errors propagate to
     * the caller.
     */
    public Bitmap exportAsBitmapForTemporaryUse(float scalingFactor) {
        int width = this.layerContainer.getWidth();
        int height = this.layerContainer.getHeight();
        Bitmap bitmap = Bitmap.createBitmap((int) (width * scalingFactor), (int) (height * scalingFactor), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        this.layerContainer.layout(0, 0, width, height);
        bitmapCanvas.scale(scalingFactor, scalingFactor);
        this.layerContainer.draw(bitmapCanvas);
        return bitmap;
    }

    /**
     * Draws the container 1:1 into a new ARGB bitmap. Any Exception or Error, such as
     * OutOfMemoryError, triggers a garbage collection and switches to the drawing-cache path.
     */
    public Bitmap exportAsBitmap() {
        Bitmap b = null;
        try {
            //using canvas
            b = Bitmap.createBitmap(this.layerContainer.getWidth(), this.layerContainer.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            this.layerContainer.layout(0, 0, this.layerContainer.getWidth(), this.layerContainer.getHeight());
            this.layerContainer.draw(c);
        } catch (Exception e) {
            FbbUtils.triggerGarbageCollector();
            e.printStackTrace();
            b = exportAsBitmapUsingDrawingCache();
        } catch (Error e) {
            FbbUtils.triggerGarbageCollector();
            e.printStackTrace();
            b = exportAsBitmapUsingDrawingCache();
        }
        return b;
    }

    // Main Export Methods
    public Size getExpectedImageSize() {
        // The normal export size is simply the container's current size.
        Size originalSize = Size.from(this.layerContainer);
        return originalSize;
    }

    /**
     * Uses the same factor as exportAsBitmapWithScale, so the caption matches the saved file:
     * 1080×1080 × 2 = 2160×2160.
     */
    public Size getExpectedHighDefinitionImageSize() {
        Size originalSize = Size.from(this.layerContainer);
        return Size.multiplyBy(originalSize, getRequiredScalingFactor(originalSize));
    }

    public static void setRequiredScalingFactor(Context context, float newScalingFactor) {
        FbbUtils.saveToSharedPreferences(context, EDITOR_CANVAS_SCALING_TO_USE, newScalingFactor);
    }

    /**
     * A stored non-zero override takes precedence. Otherwise the factor grows as the canvas gets
     * smaller, and each threshold has to hold for both sides: up to 550 gives 3, 800 gives 2.5,
     * 1000 gives 2.25, 1500 gives 2, 1800 gives 1.5, and anything larger gives 1.25. A 700×900
     * canvas fails the 800 test but passes 1000, so 2.25 makes it 1575×2025.
     */
    public float getRequiredScalingFactor(Size originalSize) {
        float scalingFactor = FbbUtils.getFloatFromSharedPreferences(this.context, EDITOR_CANVAS_SCALING_TO_USE, 0);
        if (scalingFactor == 0) {
            if (originalSize.width <= 1800 && originalSize.height <= 1800) {

                if (originalSize.width <= 1500 && originalSize.height <= 1500) {

                    if (originalSize.width <= 1000 && originalSize.height <= 1000) {

                        if (originalSize.width <= 800 && originalSize.height <= 800) {

                            if (originalSize.width <= 550 && originalSize.height <= 550) {
                                scalingFactor = 3f;
                            } else {
                                scalingFactor = 2.5f;
                            }

                        } else {
                            scalingFactor = 2.25f;
                        }

                    } else {
                        scalingFactor = 2f;
                    }

                } else {
                    scalingFactor = 1.5f;
                }

            } else {
                scalingFactor = 1.25f;
            }
            log("Using Scaling Factor : " + scalingFactor + " for - " + originalSize + " to reach : " + Size.multiplyBy(originalSize, scalingFactor));
        }
        return scalingFactor;
    }

    public static void setRequiredScalingFactorForGifCanvas(Context context, float newScalingFactor) {
        FbbUtils.saveToSharedPreferences(context, EDITOR_CANVAS_SCALING_TO_USE_FOR_GIF_CANVAS, newScalingFactor);
    }

    /**
     * The stored override comes first. Otherwise the factor is 1.0 unless a side exceeds a square
     * bound chosen by duration: 1400 under 5 s, 900 over 15 s, and 1000 from 5 s to 15 s
     * inclusive. A larger canvas is then scaled toward that bound, so a 1080×1920 canvas animating
     * for 10 s is fitted toward 1000×1000.
     */
    public float getScalingFactorForGifCanvas(Size originalSize, long totalAnimationDuration) {
        float scalingFactor = FbbUtils.getFloatFromSharedPreferences(this.context, EDITOR_CANVAS_SCALING_TO_USE_FOR_GIF_CANVAS, 0);
        if (scalingFactor == 0) {

            scalingFactor = 1.0f;
            if (totalAnimationDuration < 5000) {
                if (originalSize.width > 1400 || originalSize.height > 1400) {
                    scalingFactor = (float) FileIconLoader.getScaleFactorForDesiredSize(originalSize.getWidth(), originalSize.getHeight(), new Size(1400, 1400));
                }
            } else if (totalAnimationDuration > 15000) {
                if (originalSize.width > 900 || originalSize.height > 900) {
                    scalingFactor = (float) FileIconLoader.getScaleFactorForDesiredSize(originalSize.getWidth(), originalSize.getHeight(), new Size(900, 900));
                }
            } else {
                if (originalSize.width > 1000 || originalSize.height > 1000) {
                    scalingFactor = (float) FileIconLoader.getScaleFactorForDesiredSize(originalSize.getWidth(), originalSize.getHeight(), new Size(1000, 1000));
                }
            }
            log("Using Scaling Factor : " + scalingFactor + " for - " + originalSize + " to reach : " + Size.multiplyBy(originalSize, scalingFactor));
        }
        return scalingFactor;
    }

    /**
     * Calls the listener synchronously with the result. A non-HD export uses exportAsBitmap. HD
     * draws at getRequiredScalingFactor, and on any Exception or Error it falls back to a 1:1
     * export, so the listener can receive a smaller image than the HD caption showed.
     */
    public void exportAsBitmapWithScale(boolean asHdImage, FileIconLoader.OnFileIconLoaderListener listener) {
        if (!asHdImage) {
            log("Scale factor is 1, not using scaling in view");
            listener.onFileIconLoadingComplete(exportAsBitmap());
        } else {
            try {
                int width = this.layerContainer.getWidth();
                int height = this.layerContainer.getHeight();
                float scalingFactor = getRequiredScalingFactor(new Size(width, height));
                Bitmap bitmap = Bitmap.createBitmap((int) (width * scalingFactor), (int) (height * scalingFactor), Bitmap.Config.ARGB_8888);
                Canvas bitmapCanvas = new Canvas(bitmap);
                this.layerContainer.layout(0, 0, width, height);
                bitmapCanvas.scale(scalingFactor, scalingFactor);
                this.layerContainer.draw(bitmapCanvas);

                log(" ~~~~~~~~~~\n - scalingFactor : " + scalingFactor);
                log("original Size : " + width + ", " + height);
                log("scaled Size : " + (width * scalingFactor) + ", " + (height * scalingFactor));
                log(" ~~~~~~~~~~\n\n exportWithScale - done : ");

                listener.onFileIconLoadingComplete(bitmap);
            } catch (Error e) {
                log("using backup exportAsBitmap due to Error : " + e);
                e.printStackTrace();
                listener.onFileIconLoadingComplete(exportAsBitmap());
            } catch (Exception e) {
                log("using backup exportAsBitmap due to Exception : " + e);
                e.printStackTrace();
                listener.onFileIconLoadingComplete(exportAsBitmap());
            }
        }
    }

    /**
     * Writes two files into this session's draft folder: a PNG of the canvas, and config.dat
     * holding the draft JSON encrypted with the session id as key text. Any exception shows a
     * toast and returns false; otherwise the result is whether config.dat was written. It also
     * tells the drafts and templates list to reload the next time it is shown.
     */
    public boolean saveAsDraft() throws Exception {
        boolean saved = false;
        log("saveAsDraft : " + this.isSavingDraftInProgress);

        try {
            this.isSavingDraftInProgress = true;
            File draftDirectory = getDraftDirectory();
            // mkdirs does nothing when the folder exists, so a repeat save overwrites the same
            // files.
            draftDirectory.mkdirs();

            JSONObject config = toDraftJsonObject();
            Bitmap bitmap = exportAsBitmap();

            // The preview name is passed through changeFileExtensionToEditorAsset before the file
            // is created.
            File imageFile = new File(draftDirectory, FileIconLoader.changeFileExtensionToEditorAsset("editor.png"));
            FbbUtils.saveBitmapToFile(imageFile, bitmap, Bitmap.CompressFormat.PNG, 100);

            File jsonFile = new File(draftDirectory, "config.dat");
            String encryptedJson = AESHelper.doEncryption(config.toString(), sessionId + "");
            this.isSavingDraftInProgress = false;

            SelectOwnDraftsAndTemplatesFragment.reloadOwnTemplatesOnShow = true;
            saved = FbbUtils.createAndSaveFile(jsonFile.getAbsolutePath(), encryptedJson);
        } catch (Exception e) {
            this.isSavingDraftInProgress = false;

            // show failure
            FbbUtils.showShortToast(this.parentActivity, "Failed to save as template");
        }
        return saved;
    }

    /**
     * Switches this editor's sessionId to the exported image's id before anything else, so the
     * folder and the encryption key both follow that id, and the change stays for later saves. It
     * writes uniqueId.dat with the image's unique id and config.dat with the encrypted draft JSON,
     * but no preview image. Failures return false without a message.
     */
    public boolean saveAsEditableExportedEditorImage(ExportedEditorImage exportedEditorImage) throws Exception {
        boolean saved = false;
        log("saveAsEditableExportedEditorImage : " + this.isSavingDraftInProgress);

        try {
            this.isSavingDraftInProgress = true;

            this.sessionId = exportedEditorImage.getId();
            File editableTemplateDirectory = getDraftDirectory();
            editableTemplateDirectory.mkdirs();

            JSONObject config = toDraftJsonObject();

            File jsonFile = new File(editableTemplateDirectory, "config.dat");
            String encryptedJson = AESHelper.doEncryption(config.toString(), sessionId + "");
            this.isSavingDraftInProgress = false;

            File uniqueIdFile = new File(editableTemplateDirectory, "uniqueId.dat");
            FbbUtils.createAndSaveFile(uniqueIdFile.getAbsolutePath(), exportedEditorImage.getUniqueId());

            saved = FbbUtils.createAndSaveFile(jsonFile.getAbsolutePath(), encryptedJson);
        } catch (Exception e) {
            this.isSavingDraftInProgress = false;
        }
        return saved;
    }

    /**
     * Draft form of the state. Like toJsonObject, but it also carries sessionId and
     * isWorkInProgress and stores each layer's draft JSON. JSONObject.put with a null value
     * removes the key, so an unset pattern or layout type is simply absent; restore relies on
     * has("backgroundPattern") for that. Pencil sketch and default watermark layers are skipped,
     * and the array stays contiguous without them.
     */
    @CallSuper
    protected JSONObject toDraftJsonObject() throws JSONException {
        JSONObject config = new JSONObject();
        config.put("sessionId", this.sessionId);
        config.put("isWorkInProgress", this.isWorkInProgress);
        config.put("maxSize", getMaxSize().toJsonObject());
        config.put("size", getSize().toJsonObject());
        config.put("editorSizeType", this.editorSizeType);
        config.put("editorLayoutType", this.editorLayoutType);

        config.put("backgroundColor", this.backgroundColor);
        config.put("backgroundPattern", this.backgroundPattern);
        if (this.selectedEditorAnimationPreset != null) {
            config.put("selectedEditorAnimationPreset", this.selectedEditorAnimationPreset.toJsonObject());
        }
        config.put("selectedEditorAnimationLastFrameDelay", this.selectedEditorAnimationLastFrameDelay);
        config.put("selectedEditorAnimationRepeatCount", this.selectedEditorAnimationRepeatCount);
        if (this.backgroundGradient != null) {
            config.put("backgroundGradient", this.backgroundGradient.toJsonObject());
        }

        JSONArray jsonArray = new JSONArray();
        int layerIndex = 0;
        for (Layer layer : getLayers()) {
            if (layer instanceof PencilSketchLayer || layer instanceof DefaultWatermarkLayer ) {
                continue;
            }
            jsonArray.put(layerIndex++, layer.toDraftJsonObject());
        }
        config.put("layers", jsonArray);
        return config;
    }


    /**
     * Work in progress lives under the drafts folder and finished work under exported images; both
     * use the session id as the folder name.
     */
    public File getDraftDirectory() {
        return this.isWorkInProgress ? new File(FbbFileSystem.getDraftWorksDirectory(), sessionId + "") : new File(FbbFileSystem.getExportedImagesDirectory(), sessionId + "");
    }

    /**
     * Chooses the folder family by isFromDraftTemplate rather than isWorkInProgress, for a session
     * id given by the caller.
     */
    public File getDraftDirectoryFor(long customSessionId) {
        return this.isFromDraftTemplate ? new File(FbbFileSystem.getDraftWorksDirectory(), customSessionId + "") : new File(FbbFileSystem.getExportedImagesDirectory(), customSessionId + "");
    }

    /**
     * Narrows the seek bar by 48 dp and puts a 24 dp minus button before it and a 24 dp plus
     * button after it in the same parent. The plus button is inserted first, so inserting the
     * minus button at the seek bar's old index shifts the seek bar and the plus button right
     * together. The seek bar needs a fixed pixel width for the subtraction to produce a usable
     * width.
     */
    protected void addPlusAndMinusButtonsToSeekBar(SeekBar seekBar, View.OnClickListener onMinusButtonClicked, View.OnClickListener onPlusButtonClicked) {
        ViewGroup parent = (ViewGroup) seekBar.getParent();
        int indexOfSeekBar = parent.indexOfChild(seekBar);

        ViewGroup.LayoutParams layoutParams = seekBar.getLayoutParams();
        layoutParams.width = layoutParams.width - FbbUtils.convertDpToPixels(this.context, 48);
        seekBar.setLayoutParams(layoutParams);

        View plusButton = LayoutInflater.from(this.context).inflate(R.layout.partial_popup_seekbar_plus_button, null, false);
        plusButton.setOnClickListener(onPlusButtonClicked);
        parent.addView(plusButton, indexOfSeekBar + 1);

        ViewGroup.LayoutParams plusButtonLayoutParams = plusButton.getLayoutParams();
        plusButtonLayoutParams.width = FbbUtils.convertDpToPixels(this.context, 24);
        plusButtonLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        plusButton.setLayoutParams(plusButtonLayoutParams);


        View minusButton = LayoutInflater.from(this.context).inflate(R.layout.partial_popup_seekbar_minus_button, null, false);
        minusButton.setOnClickListener(onMinusButtonClicked);
        parent.addView(minusButton, indexOfSeekBar);

        ViewGroup.LayoutParams minusButtonLayoutParams = minusButton.getLayoutParams();
        minusButtonLayoutParams.width = FbbUtils.convertDpToPixels(this.context, 24);
        minusButtonLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        minusButton.setLayoutParams(minusButtonLayoutParams);
    }


    /**
     * Restores state written by toJsonObject or toDraftJsonObject. Origin flags come first: a
     * draft or exported-image origin records the saved sessionId as baseDraftTemplateId. Then the
     * size is applied, the background is chosen as pattern, else gradient, else color, and layers
     * are rebuilt through addLayer so they stay under the watermark. Absent size or layers keys
     * throw JSONException, which initialize catches.
     */
    public void initializeFromSavedInstanceStateConfiguration() throws JSONException {
        if (this.savedInstanceStateConfiguration.optBoolean("isFromDraftTemplate", false)) {
            this.baseDraftTemplateId = this.savedInstanceStateConfiguration.getLong("sessionId");
            this.isFromDraftTemplate = true;
            this.isFromExporedEditorImageTemplate = false;
        } else if (this.savedInstanceStateConfiguration.optBoolean("isFromExportedEditorImageTemplate", false)) {
            this.baseDraftTemplateId = this.savedInstanceStateConfiguration.getLong("sessionId");
            this.isFromExporedEditorImageTemplate = true;
            this.isFromDraftTemplate = false;
        }

        updateRootViewSize(Size.from(this.savedInstanceStateConfiguration.getJSONObject("size")));
        if (this.savedInstanceStateConfiguration.has("backgroundPattern")) {
            updateBackgroundPattern(this.savedInstanceStateConfiguration.getString("backgroundPattern"));
        } else if (this.savedInstanceStateConfiguration.has("backgroundGradient")) {
            updateBackgroundGradient(GradientDrawableV2.from(this.savedInstanceStateConfiguration.getJSONObject("backgroundGradient")));
        } else if (this.savedInstanceStateConfiguration.has("backgroundColor")) {
            updateBackgroundColor(this.savedInstanceStateConfiguration.getInt("backgroundColor"));
        }

        try {
            updateBackgroundTypeHint();
        } catch (Exception e) {
            e.printStackTrace();
        }


        JSONArray layersArr = this.savedInstanceStateConfiguration.getJSONArray("layers");
        Layer.SimpleLayerCallbacks simpleLayerCallbacks = (Layer.SimpleLayerCallbacks) this.parentActivity;
        for (int i = 0; i < layersArr.length(); i++) {
            JSONObject layerConfiguration = layersArr.getJSONObject(i);
            log("layerConfiguration : " + layerConfiguration);
            Layer layerToAdd = null;
            // className comes from each layer's own JSON. Entries without it, or with a type not
            // listed here, are skipped.
            if (layerConfiguration.has("className")) {
                switch (layerConfiguration.getString("className")) {
                    case "TextLayer":
                        layerToAdd = new TextLayer(this, null, layerConfiguration, simpleLayerCallbacks);
                        break;
                    case "CharacterLayer":
                        layerToAdd = new CharacterLayer(this, null, layerConfiguration, simpleLayerCallbacks);
                        break;
                    case "ClipArtLayer":
                        layerToAdd = new ClipArtLayer(this, null, layerConfiguration, simpleLayerCallbacks);
                        break;
                    case "BackgroundFrameLayer":
                        layerToAdd = new BackgroundFrameLayer(this, null, layerConfiguration, simpleLayerCallbacks);
                        break;
                    case "ImageLayer":
                        layerToAdd = new ImageLayer(this, null, layerConfiguration, simpleLayerCallbacks);
                        break;
                    case "TaggedImageLayer":
                        layerToAdd = new TaggedImageLayer(this, null, layerConfiguration, simpleLayerCallbacks);
                        break;
                    case "WatermarkLayer":
                        layerToAdd = new WatermarkLayer(this, null, layerConfiguration, simpleLayerCallbacks);
                        break;
                }
                log("Added layer " + layerToAdd);
                if (layerToAdd != null) {
                    addLayer(layerToAdd);
                }
            }
        }

        // The preset is restored after the layers, because a built-in preset reapplies its order
        // to every layer present.
        if (this.savedInstanceStateConfiguration.has("selectedEditorAnimationPreset")) {
            this.selectedEditorAnimationPreset = EditorAnimationPreset.from(this, this.savedInstanceStateConfiguration.getJSONObject("selectedEditorAnimationPreset"));
            if (!(this.selectedEditorAnimationPreset instanceof CustomEditorAnimationPreset)) {
                this.selectedEditorAnimationPreset.setAnimationOrderToAllLayers();
            }
        }

        // The has() checks keep the field defaults when a key is absent. The optInt fallbacks
        // apply only when the key is present but its value is not a number.
        if (this.savedInstanceStateConfiguration.has("selectedEditorAnimationLastFrameDelay")) {
            setSelectedEditorAnimationLastFrameDelay(this.savedInstanceStateConfiguration.optInt("selectedEditorAnimationLastFrameDelay", 2000));
        }

        if (this.savedInstanceStateConfiguration.has("selectedEditorAnimationRepeatCount")) {
            setSelectedEditorAnimationRepeatCount(this.savedInstanceStateConfiguration.optInt("selectedEditorAnimationRepeatCount", 0));
        }
    }


    /**
     * Stores the template-form JSON, which has no sessionId or origin flags, under
     * "editorConfiguration". A JSON failure is printed and nothing is stored.
     */
    public void onSaveInstanceState(Bundle outState) {
        try {
            outState.putString("editorConfiguration", toJsonObject().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True for a transparent color with no pattern; the gradient field is not checked.
     */
    public boolean isTransparentBackground() {
        return this.backgroundColor == Color.TRANSPARENT && this.backgroundPattern == null;
    }

    /**
     * Tags each log line with the runtime class name, so subclasses log under their own name.
     */
    public void log(String data) {
        FbbUtils.log(getClass().getSimpleName(), data);
    }

    public void logError(String data) {
        FbbUtils.logError(getClass().getSimpleName(), data);
    }

    public void logWarning(String data) {
        FbbUtils.logWarning(getClass().getSimpleName(), data);
    }

    /**
     * Templates use the same JSON as saved instance state.
     */
    public JSONObject toTemplate() throws JSONException {
        return toJsonObject();
    }

    /**
     * Template form: size bounds, background, animation settings and each layer's template JSON,
     * skipping the default watermark and pencil sketch layers. Overrides that add keys have to
     * call this method.
     */
    @CallSuper
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject config = new JSONObject();
        config.put("maxSize", getMaxSize().toJsonObject());
        config.put("size", getSize().toJsonObject());
        config.put("editorSizeType", this.editorSizeType);
        config.put("editorLayoutType", this.editorLayoutType);
        config.put("backgroundColor", this.backgroundColor);
        config.put("backgroundPattern", this.backgroundPattern);
        if (this.selectedEditorAnimationPreset != null) {
            config.put("selectedEditorAnimationPreset", this.selectedEditorAnimationPreset.toJsonObject());
        }
        config.put("selectedEditorAnimationLastFrameDelay", this.selectedEditorAnimationLastFrameDelay);
        config.put("selectedEditorAnimationRepeatCount", this.selectedEditorAnimationRepeatCount);

        if (this.backgroundGradient != null) {
            config.put("backgroundGradient", this.backgroundGradient.toJsonObject());
        }

        JSONArray jsonArray = new JSONArray();
        int layerIndex = 0;
        for (Layer layer : getLayers()) {
            if (layer instanceof DefaultWatermarkLayer || layer instanceof PencilSketchLayer) {
                continue;
            }
            JSONObject layerJson = layer.toTemplateJsonObject();
            jsonArray.put(layerIndex++, layerJson);
        }
        config.put("layers", jsonArray);
        return config;
    }

    /**
     * Shows the reset tutorial toast at most once per editor instance.
     */
    public void showResetDefaultValueOfLayerOptionTutorialIfRequired() {
        if (!isResetDefaultValueOfLayerOptionTutorialShown) {
            isResetDefaultValueOfLayerOptionTutorialShown = true;
            FbbUtils.showLongToast(this.parentActivity, this.parentActivity.getResources().getString(R.string.resetDefaultValueOfLayerOptionTutorialTitle));
        }
    }

    public static Boolean isMemeImagesDisabled(Context applicationContext) {
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, IS_MEME_IMAGES_DISABLED_STR, false);
    }

    public static void setIsMemeImagesDisabled(Context applicationContext, boolean isMemeImagesDisabled) {
        FbbUtils.saveToSharedPreferences(applicationContext, IS_MEME_IMAGES_DISABLED_STR, isMemeImagesDisabled);
    }

    public static Boolean isQuotesDisabled(Context applicationContext) {
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, IS_QUOTES_DISABLED_STR, false);
    }

    public static void setIsQuotesDisabled(Context applicationContext, boolean isQuotesDisabled) {
        FbbUtils.saveToSharedPreferences(applicationContext, IS_QUOTES_DISABLED_STR, isQuotesDisabled);
    }

    /**
     * Returns 2000 ms for any context.
     */
    public static int getCustomDelayWhenMakingShapeOfLayerFromConfiguration(Context applicationContext) {
        return 2000;
    }

    /**
     * Marking the editor as work in progress clears the static shared instance. A non-null
     * exported image also replaces sessionId, which moves getDraftDirectory to that image's
     * folder.
     */
    public void setWorkInProgress(boolean workInProgress, ExportedEditorImage exportedEditorImage) {
        this.isWorkInProgress = workInProgress;
        if (this.isWorkInProgress) {
            Editor.sharedInstance = null;
        }

        if (exportedEditorImage != null) {
            this.sessionId = exportedEditorImage.getId();
        }
    }

    public boolean isWorkInProgress() {
        return this.isWorkInProgress;
    }

    public boolean hasBaseDraftTemplate() {
        // 0 means there is no base draft or exported image.
        return this.baseDraftTemplateId > 0;
    }

    /**
     * Preference keys for GIF timing and the in-memory frame limit, written through the static
     * setters above.
     */
    private static class Constants {
        static final String NORMAL_GIF_FRAME_DELAY = "NORMAL_GIF_FRAME_DELAY";
        static final String LAST_GIF_FRAME_DELAY = "LAST_GIF_FRAME_DELAY";
        static final String THREAD_INDEX_LIMIT_FOR_CACHING_BITMAP_IN_MEMORY = "THREAD_INDEX_LIMIT_FOR_CACHING_BITMAP_IN_MEMORY";
    }
}
