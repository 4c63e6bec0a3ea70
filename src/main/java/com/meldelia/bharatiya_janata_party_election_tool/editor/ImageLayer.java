package com.meldelia.bharatiya_janata_party_election_tool.editor;

import android.graphics.Bitmap;
import android.support.annotation.CallSuper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.interfaces.OnImageSelectedListener;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.Size;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A picture on the canvas, from a file (loaded in the background) or a bitmap. Without either it
 * is an empty slot (e.g. a collage cell) showing a "choose image" placeholder; choosing or
 * changing the image goes to the activity as a double tap, which hands the picked file back
 * through onImageSelected.
 * <p>
 * Every constructor calls initialize(), as the subclasses do not. Subclass fields set while
 * parsing must therefore have no initialisers.
 */
public class ImageLayer extends Layer implements OnImageSelectedListener {

    /**
     * Element size in px until the bitmap is known.
     */
    public static Size DEFAULT_SIZE = new Size(300, 300);

    protected String filePath;
    protected Bitmap bitmap;
    protected ImageView elementView;
    protected View tvInlineChooseImageButton;
    protected View llButtonPanelChangeImageButton;

    public ImageLayer(Editor editor, String filePath, SimpleLayerCallbacks simpleLayerCallbacks) {
        this(editor, filePath, null, simpleLayerCallbacks);
    }

    public ImageLayer(Editor editor, String filePath, Bitmap bitmap, SimpleLayerCallbacks simpleLayerCallbacks) {
        super(editor, LayerType.IMAGE, simpleLayerCallbacks);
        this.filePath = filePath;
        this.bitmap = bitmap;
        // initialize runs after filePath and bitmap are set, because parsing and loading read
        // them.
        initialize();
    }

    public ImageLayer(Editor editor, JSONObject templateConfiguration, JSONObject savedInstanceStateConfiguration, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        this(editor, templateConfiguration, savedInstanceStateConfiguration, null, simpleLayerCallbacks);
    }

    public ImageLayer(Editor editor, JSONObject templateConfiguration, JSONObject savedInstanceStateConfiguration, Bitmap bitmap, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(editor, LayerType.IMAGE, templateConfiguration, savedInstanceStateConfiguration, simpleLayerCallbacks);
        // The bitmap is assigned before initialize; filePath comes from parsing inside it.
        this.bitmap = bitmap;
        initialize();
    }

    /**
     * A given bitmap is shown at once (sized from it unless the configuration gave a size);
     * otherwise the file is loaded.
     */
    @Override
    @CallSuper
    protected void initialize() {
        super.initialize();
        // The element view and its DEFAULT_SIZE must exist before parsing, so that a parsed size
        // can replace them.
        initializeElementView();
        try {
            // Saved state takes precedence over the template; only one of them is parsed.
            if (savedInstanceStateConfiguration != null) {
                parseSavedInstanceStateConfiguration();
            } else {
                parseTemplateConfiguration();
            }
        } catch (JSONException e) {
            // A parse error is logged, and the layer carries on with whatever was read before it.
            e.printStackTrace();
        }

        // A given bitmap wins over filePath; the file is not loaded then.
        if (bitmap != null) {
            // This is a reference comparison. It is true only while size is still the DEFAULT_SIZE
            // object, meaning neither parsing nor a resize set a size.
            if (size == DEFAULT_SIZE) {
                setElementViewSizeBasedOnBitmap(bitmap);
            }
            elementView.setImageBitmap(bitmap);
        } else if (!TextUtils.isEmpty(filePath)) {
            updateThumbnail();
        }
        updateElementViewUi();
    }

    @Override
    protected void initializeElementView() {
        elementView = new ImageView(context);
        // Frames are drawn over the whole canvas as designed; pictures fill their box.
        elementView.setScaleType(isFramedLayer() ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DEFAULT_SIZE.getWidth(), DEFAULT_SIZE.getHeight());
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // The same margin is set on all four sides.
        layoutParams.leftMargin = getDefaultMarginOfElementViewInPx();
        layoutParams.topMargin = getDefaultMarginOfElementViewInPx();
        layoutParams.rightMargin = getDefaultMarginOfElementViewInPx();
        layoutParams.bottomMargin = getDefaultMarginOfElementViewInPx();

        elementViewLayoutParams = layoutParams;
        elementView.setLayoutParams(layoutParams);
        // size is left as the DEFAULT_SIZE object itself. initialize and updateThumbnail compare
        // by reference to tell that no size was chosen yet.
        size = DEFAULT_SIZE;
        rootView.addView(elementView);
    }

    @Override
    public ImageView getElementView() {
        return elementView;
    }

    public File getFile() {
        // Requires filePath to be set, since new File(null) throws NullPointerException.
        return new File(filePath);
    }

    protected Size getDefaultBitmapSize() {
        return FileIconLoader.THUMBNAIL_SIZE.HIGH;
    }

    /**
     * Loads filePath in the background; a layer still at the default size takes the bitmap's
     * proportions.
     */
    protected void updateThumbnail() {
        FileIconLoader fileIconLoader = new FileIconLoader(context, getFile(), new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                // The same reference check as in initialize, so a sized layer keeps its box when
                // the image loads or changes.
                if (size == DEFAULT_SIZE) {
                    setElementViewSizeBasedOnBitmap(bitmap);
                }
                // The field is set before removeImageIconIfNoImageIsSelected, which reads it to
                // hide the placeholder.
                ImageLayer.this.bitmap = bitmap;
                removeImageIconIfNoImageIsSelected();
                elementView.setImageBitmap(bitmap);
            }

            @Override
            public void onFileIconLoadingError() {
                // Only the view is cleared; a bitmap loaded earlier stays in the field.
                elementView.setImageBitmap(null);
                log("onFileIconLoadingError : " + filePath);
            }
        }, true, getDefaultBitmapSize());
        fileIconLoader.executeOnPreferredExecutor();
    }

    /**
     * The picked file replaces the image; the layer keeps its box.
     */
    @Override
    public void onImageSelected(File selectedImage) {
        this.filePath = selectedImage.getAbsolutePath();
        updateThumbnail();
    }

    /**
     * Sizes the element to the bitmap: its own pixel size, shrunk to at most 80% of the editor.
     */
    public void setElementViewSizeBasedOnBitmap(Bitmap bitmap) {
        Size editorSize = editor.getSize();
        // Never enlarges the bitmap. Worked example: a 2000x1000 bitmap in a 1000x800 editor gives
        // max 800x640 and scale min(0.4, 0.64) = 0.4, so the result is 800x400. A 200x100 bitmap
        // stays 200x100.
        Size maxSize = new Size((int) (Math.min(bitmap.getWidth(), editorSize.getWidth() * 0.8)), (int) (Math.min(bitmap.getHeight(), editorSize.getHeight() * 0.8)));
        updateElementViewSize(getSizeToFit(bitmap, maxSize));
    }

    @Override
    public Size calculateMaxSizeForElementView(Size maxSize) {
        // With no bitmap there are no proportions to keep, so the base rule applies.
        if (bitmap == null) {
            return super.calculateMaxSizeForElementView(maxSize);
        }
        return getSizeToFit(bitmap, maxSize);
    }

    private static Size getSizeToFit(Bitmap bitmap, Size maxSize) {
        // The smaller ratio makes both sides fit while keeping proportions. The int casts round
        // down.
        double scale = Math.min(maxSize.getWidth() * 1.0 / bitmap.getWidth(), maxSize.getHeight() * 1.0 / bitmap.getHeight());
        return new Size((int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale));
    }

    /* Inline controls and button panel */

    @Override
    @CallSuper
    protected void initializeInlineControls() {
        super.initializeInlineControls();
        initializeInlineControls_ChooseImageButton();
    }

    /**
     * The placeholder covering an empty slot; it stays visible while no image is set.
     */
    @CallSuper
    protected void initializeInlineControls_ChooseImageButton() {
        TextView tvChooseImage = new TextView(context);
        tvChooseImage.setText("Tap to choose image");
        tvChooseImage.setGravity(Gravity.CENTER);
        tvChooseImage.setBackgroundResource(R.drawable.layer_bg_choose_image);
        tvInlineChooseImageButton = tvChooseImage;
        tvInlineChooseImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleLayerCallbacks.onDoubleTap(ImageLayer.this);
            }
        });
        // Above the element view, below the handles.
        rootView.addView(tvInlineChooseImageButton, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // A bitmap passed to the constructor is already set here, so the placeholder starts
        // hidden.
        removeImageIconIfNoImageIsSelected();
    }

    /**
     * Shows the choose-image placeholder only while the layer has no bitmap.
     */
    public void removeImageIconIfNoImageIsSelected() {
        if (tvInlineChooseImageButton != null) {
            tvInlineChooseImageButton.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    @CallSuper
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        llButtonPanelChangeImageButton = addButtonPanelButton(android.R.drawable.ic_menu_gallery, "Change Image");
        // Removing and re-adding at index 1 moves the button to second place in the panel.
        llLayerButtonPanelControls.removeView(llButtonPanelChangeImageButton);
        llLayerButtonPanelControls.addView(llButtonPanelChangeImageButton, 1);
        llButtonPanelChangeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleLayerCallbacks.onDoubleTap(ImageLayer.this);
            }
        });
    }

    @Override
    @CallSuper
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        super.initializeCommonOptionsPopupControls_DuplicateButton();
        // Image layers show the duplicate controls in both places.
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.VISIBLE);
        llDuplicateLayerButton.setVisibility(View.VISIBLE);
    }

    /* JSON */

    /**
     * When a draft is reopened the image comes from the payload written with the draft, if there
     * is one.
     */
    @Override
    @CallSuper
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        if (!super.parseSavedInstanceStateConfiguration())
            return false;

        // An absent key gives null, not an empty string.
        filePath = savedInstanceStateConfiguration.optString("filePath", null);
        // The payload file overrides the saved path only if it exists. A draft saved without a
        // bitmap keeps the saved filePath.
        if (editor.hasBaseDraftTemplate()) {
            File payloadFile = new File(editor.getDraftDirectoryFor(editor.baseDraftTemplateId), getDraftPayloadFilename());
            if (payloadFile.exists()) {
                filePath = payloadFile.getAbsolutePath();
            }
        }
        return true;
    }

    @Override
    @CallSuper
    protected boolean parseTemplateConfiguration() throws JSONException {
        if (!super.parseTemplateConfiguration())
            return false;

        filePath = templateConfiguration.optString("filePath", null);
        return true;
    }

    /**
     * Adds "filePath" when the image came from a file.
     */
    @Override
    @CallSuper
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject config = super.toJsonObject();
        // A layer built only from a bitmap has no "filePath" key.
        if (filePath != null) {
            config.put("filePath", filePath);
        }
        return config;
    }

    /**
     * Writes the bitmap as the layer's payload file into the editor's draft directory.
     */
    @Override
    protected JSONObject toDraftJsonObject() throws JSONException {
        if (bitmap != null) {
            // A layer without a bitmap writes no payload, so reopening falls back to its saved
            // filePath. PNG is lossless; the 100 quality value does not reduce it.
            FbbUtils.saveBitmapToFile(new File(editor.getDraftDirectory(), getDraftPayloadFilename()), bitmap, Bitmap.CompressFormat.PNG, 100);
        }
        return toJsonObject();
    }

    public String getDraftPayloadFilename() {
        // The name comes from the layer id, so the id must be the same when saving and reopening
        // for the payload to be found.
        return FileIconLoader.changeFileExtensionToEditorAsset("layer_" + getId() + ".png");
    }
}
