/*
 * Places a watermark from the cache as an editor image layer and keeps its identity in the layer
 * JSON. The item constructor points filePath at the watermark's original image and loads it. The
 * JSON constructors let the base parse first, then parseWatermark looks the id up in the
 * WatermarksManager cache. updateThumbnail uses the base loader when the file is on disk or no
 * item is known, and otherwise fetches the image asynchronously. toJsonObject writes the id back
 * so a reload finds the same item.
 */
package com.meldelia.bharatiya_janata_party_election_tool.editor;

import android.graphics.Bitmap;
import android.support.annotation.CallSuper;
import android.view.View;

import com.meldelia.bharatiya_janata_party_election_tool.controllers.WatermarksManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.WatermarkItem;
import com.meldelia.boilerplate.media.FileIconLoader;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A watermark logo the user placed from the watermarks catalogue. Its image is downloaded when
 * missing; it cannot be duplicated or replaced.
 */
public class WatermarkLayer extends ImageLayer {

    /**
     * Null when no "watermark" key was read or the cache lookup returned null; then no id is
     * written back and updateThumbnail only uses the base loader.
     */
    protected WatermarkItem watermarkItem;

    public WatermarkLayer(Editor editor, WatermarkItem watermarkItem, SimpleLayerCallbacks simpleLayerCallbacks) {
        // The base gets a null path because filePath can only be worked out once the item is
        // stored; the cast selects the String-path constructor.
        super(editor, (String) null, simpleLayerCallbacks);
        this.watermarkItem = watermarkItem;
        this.filePath = watermarkItem.getOriginalImageFile().getAbsolutePath();
        // Loads the image now that both watermarkItem and filePath are set.
        updateThumbnail();
    }

    public WatermarkLayer(Editor editor, JSONObject templateConfiguration, JSONObject savedInstanceStateConfiguration, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(editor, templateConfiguration, savedInstanceStateConfiguration, simpleLayerCallbacks);
    }

    /**
     * A draft payload file is loaded as it is; otherwise the watermark's own image, downloading it
     * first if needed.
     */
    @Override
    protected void updateThumbnail() {
        // With no item there is nothing to download, and an existing file, whether a draft payload
        // or an earlier download, is decoded by the base.
        if (watermarkItem == null || new File(filePath).exists()) {
            super.updateThumbnail();
            return;
        }
        watermarkItem.getOriginalImageAsync(context, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                // Only a layer still at DEFAULT_SIZE takes the bitmap's dimensions, so a size
                // already set on the layer is kept.
                if (size == DEFAULT_SIZE) {
                    setElementViewSizeBasedOnBitmap(bitmap);
                }
                WatermarkLayer.this.bitmap = bitmap;
                removeImageIconIfNoImageIsSelected();
                elementView.setImageBitmap(bitmap);
            }

            @Override
            public void onFileIconLoadingError() {
                // On failure the view is cleared and the item logged; the bitmap field keeps
                // whatever it held before.
                elementView.setImageBitmap(null);
                log("onFileIconLoadingError for watermark : " + watermarkItem);
            }
        });
    }

    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        llButtonPanelChangeImageButton.setVisibility(View.GONE);
    }

    @Override
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        super.initializeCommonOptionsPopupControls_DuplicateButton();
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.GONE);
        llDuplicateLayerButton.setVisibility(View.GONE);
    }

    @Override
    protected void initializeInlineControls_ChooseImageButton() {
        super.initializeInlineControls_ChooseImageButton();
        tvInlineChooseImageButton.setVisibility(View.GONE);
    }

    @Override
    @CallSuper
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        if (!super.parseSavedInstanceStateConfiguration())
            return false;
        // Runs after the base parse so that a draft payload path set by the base can be checked
        // before it is replaced.
        parseWatermark(savedInstanceStateConfiguration);
        return true;
    }

    @Override
    @CallSuper
    protected boolean parseTemplateConfiguration() throws JSONException {
        if (!super.parseTemplateConfiguration())
            return false;
        parseWatermark(templateConfiguration);
        return true;
    }

    /**
     * Reads "watermark" {id}; the watermark must be in the watermarks cache. A draft payload path
     * set by the base parse is kept.
     */
    private void parseWatermark(JSONObject layerConfiguration) throws JSONException {
        if (layerConfiguration.has("watermark")) {
            // getLong throws JSONException when "id" is missing, which fails the whole parse; a
            // null from the cache leaves filePath untouched.
            watermarkItem = WatermarksManager.getInstance(context).getWatermarkFromCache(layerConfiguration.getJSONObject("watermark").getLong("id"));
            if (watermarkItem != null && (filePath == null || !new File(filePath).exists())) {
                filePath = watermarkItem.getOriginalImageFile().getAbsolutePath();
            }
        }
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject config = super.toJsonObject();
        if (watermarkItem != null) {
            JSONObject watermarkObj = new JSONObject();
            // Only the id is stored; on reload the image is found again through the cache.
            watermarkObj.put("id", watermarkItem.getId());
            config.put("watermark", watermarkObj);
        }
        return config;
    }
}
