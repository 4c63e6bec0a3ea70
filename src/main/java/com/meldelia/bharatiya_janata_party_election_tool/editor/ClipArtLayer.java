/*
 * Shows a clip-art image as an editor layer built on the image layer. The clip art comes either
 * from a ClipArt object or is rebuilt from a "clipArt" JSON entry holding a category id and a
 * filename, and toJsonObject writes that entry back. Because toTemplateJsonObject returns the full
 * toJsonObject, saved templates carry the entry that parseTemplateConfiguration reads.
 * updateThumbnail loads the file at the PX_512 thumbnail size through FileIconLoader, and on a
 * load while the view is still default-sized it sizes the view from the bitmap. The choose-image
 * and change-image controls are hidden, while duplication stays available.
 */
package com.meldelia.bharatiya_janata_party_election_tool.editor;

import android.graphics.Bitmap;
import android.support.annotation.CallSuper;
import android.text.TextUtils;
import android.view.View;

import com.meldelia.bharatiya_janata_party_election_tool.controllers.ClipArtsManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.ClipArt;
import com.meldelia.bharatiya_janata_party_election_tool.models.ClipArtCategory;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.Size;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipArtLayer extends ImageLayer {
    /**
     * Clip art shown by this layer; it stays null for a JSON-built layer without a "clipArt"
     * entry.
     */
    protected ClipArt clipArt;

    public ClipArtLayer(Editor editor, ClipArt clipArt, SimpleLayerCallbacks simpleLayerCallbacks) {
        // The clip art's absolute path becomes filePath, so clipArt must be non-null here.
        super(editor, clipArt.getFile().getAbsolutePath(), simpleLayerCallbacks);
        this.clipArt = clipArt;
    }

    public ClipArtLayer(Editor editor, JSONObject templateConfiguration, JSONObject layerConfiguration, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(editor, templateConfiguration, layerConfiguration, simpleLayerCallbacks);
        log("New ClipArtLayer " + templateConfiguration);
    }

    @Override
    protected Size getDefaultBitmapSize() {
        // Clip art loads at the PX_512 thumbnail size instead of the base default.
        return FileIconLoader.THUMBNAIL_SIZE.PX_512;
    }

    @Override
    protected void updateThumbnail() {
        File file = null;
        // filePath wins over the clip art's own file, so a draft payload path set during restore
        // is tried first.
        if(!TextUtils.isEmpty(filePath)) {
            file = getFile();
        } else if(clipArt != null) {
            file = clipArt.getFile();
        }
        if (file != null) {
            // Fall back to the clip art's own file when the resolved file is missing
            if (!file.exists() && clipArt != null) {
                // Skipped if clipArt is null, which happens when filePath came from JSON without a
                // "clipArt" entry.
                file = clipArt.getFile();
            }
            // Final copy so the error callback can log which file was attempted.
            final File finalFile = file;
            FileIconLoader fileIconLoader = new FileIconLoader(context, file, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(final Bitmap bitmap) {
                    // Only a view still at the default size is resized, so a restored or
                    // user-changed size survives a reload.
                    if (elementView.getHeight() == ImageLayer.DEFAULT_SIZE.height &&
                            ImageLayer.DEFAULT_SIZE.getWidth() == elementView.getWidth()) {
                        // The view still has its default size, so size it from the loaded bitmap
                        setElementViewSizeBasedOnBitmap(bitmap);
                    }
                    ClipArtLayer.this.bitmap = bitmap;
                    removeImageIconIfNoImageIsSelected();
                    elementView.setImageBitmap(bitmap);
                }

                @Override
                public void onFileIconLoadingError() {
                    // A failed load clears the view instead of keeping an older image.
                    elementView.setImageBitmap(null);
                    log("onFileIconLoadingError in clipArt : " + filePath + "," + String.valueOf(finalFile));
                }
            }, true, getDefaultBitmapSize());
            fileIconLoader.executeOnPreferredExecutor();
        }
    }

    @Override
    protected void initializeInlineControls_ChooseImageButton() {
        super.initializeInlineControls_ChooseImageButton();
        tvInlineChooseImageButton.setVisibility(View.GONE);
    }

    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        // Clip art cannot be swapped for another image from the button panel.
        llButtonPanelChangeImageButton.setVisibility(View.GONE);
    }

    @Override
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        super.initializeCommonOptionsPopupControls_DuplicateButton();
        // Duplication is offered for clip art, so both duplicate controls are made visible.
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.VISIBLE);
        llDuplicateLayerButton.setVisibility(View.VISIBLE);
    }

    @Override
    @CallSuper
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        // A failed base parse stops here and is passed on as false.
        if (!super.parseSavedInstanceStateConfiguration())
            return false;

        JSONObject layerConfiguration = savedInstanceStateConfiguration;

        if (layerConfiguration.has("clipArt")) {
            JSONObject jsonObject = layerConfiguration.getJSONObject("clipArt");
            // The category comes from ClipArtsManager by its stored id and is paired with the
            // stored filename; a missing key throws JSONException.
            ClipArtCategory category = ClipArtsManager.getInstance(editor.parentActivity).getClipArtCategory(jsonObject.getLong("clipArtCategoryId"));
            clipArt = new ClipArt(jsonObject.getString("filename"), category);
            filePath = clipArt.getFile().getAbsolutePath();
                /*
                When editing an existing draft (there is a baseDraftTemplateId), the filePath refers to the
                payload file inside the draft directory rather than to the clip art's own file.
                */
            if (editor.hasBaseDraftTemplate()) {
                File imageFile = new File(editor.getDraftDirectoryFor(editor.baseDraftTemplateId), getDraftPayloadFilename());
                filePath = imageFile.getAbsolutePath();
            }
            log("layerConfiguration setting new clipArt file path : " + filePath);
            // Reloads with the resolved path, which may be the draft payload.
            updateThumbnail();
        }
        return true;

    }

    @Override
    protected JSONObject toTemplateJsonObject() throws JSONException {
        // Templates get the same JSON as saved state, including the "clipArt" entry.
        return toJsonObject();
    }

    @Override
    protected boolean parseTemplateConfiguration() throws JSONException {
        if (!super.parseTemplateConfiguration())
            return false;
        JSONObject layerConfiguration = templateConfiguration;


        if (layerConfiguration.has("clipArt")) {
            JSONObject jsonObject = layerConfiguration.getJSONObject("clipArt");
            ClipArtCategory category = ClipArtsManager.getInstance(editor.parentActivity).getClipArtCategory(jsonObject.getLong("clipArtCategoryId"));
            clipArt = new ClipArt(jsonObject.getString("filename"), category);
            // Template loads always point at the clip art's own file, with no draft payload
            // redirect.
            filePath = clipArt.getFile().getAbsolutePath();
            log("layerConfiguration setting new clipArt file path : " + filePath);
            updateThumbnail();
        }
        return true;
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject config = super.toJsonObject();

        // clipArt must be set before saving, since its JSON is always stored under "clipArt".
        config.put("clipArt", clipArt.toJsonObject());
        return config;
    }
}
