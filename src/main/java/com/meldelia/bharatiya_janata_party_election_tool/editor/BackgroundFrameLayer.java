/*
 * Shows a background frame image as an editor layer built on the image layer. The frame comes
 * either from a BackgroundFrame object or is rebuilt from a "backgroundFrame" JSON entry holding a
 * category id and a filename. toJsonObject writes that entry back so both parse methods can
 * restore it. updateThumbnail loads the file at high thumbnail size through FileIconLoader. On a
 * load while the view still has the default size, it stretches the view to full width and then to
 * full height. The change-image, choose-image and duplicate controls are hidden.
 */
package com.meldelia.bharatiya_janata_party_election_tool.editor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.text.TextUtils;
import android.view.View;

import com.meldelia.bharatiya_janata_party_election_tool.controllers.BackgroundFramesManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.BackgroundFrame;
import com.meldelia.bharatiya_janata_party_election_tool.models.BackgroundFrameCategory;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.Size;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundFrameLayer extends ImageLayer {

    /**
     * Frame shown by this layer. It is set by the object constructor, or by either parser when the
     * JSON has a "backgroundFrame" entry, and updateThumbnail and toJsonObject read it.
     */
    protected BackgroundFrame backgroundFrame;

    public BackgroundFrameLayer(Editor editor, BackgroundFrame backgroundFrame, SimpleLayerCallbacks simpleLayerCallbacks) {
        // The frame's absolute path becomes the base layer's filePath, so backgroundFrame must be
        // non-null here.
        super(editor, backgroundFrame.getFile().getAbsolutePath(), simpleLayerCallbacks);
        this.backgroundFrame = backgroundFrame;

    }

    /**
     * Leaves backgroundFrame unset; it is rebuilt only when the configuration being parsed
     * contains a "backgroundFrame" object.
     */
    public BackgroundFrameLayer(Editor editor, JSONObject templateConfiguration, JSONObject layerConfiguration, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(editor, templateConfiguration, layerConfiguration, simpleLayerCallbacks);
    }

    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        // A frame layer offers neither image replacement nor duplication from the button panel.
        llButtonPanelChangeImageButton.setVisibility(View.GONE);
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.GONE);
    }

    @Override
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        super.initializeCommonOptionsPopupControls_DuplicateButton();
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.GONE);
        // Both duplicate controls stay hidden even after the base class has set them up.
        llDuplicateLayerButton.setVisibility(View.GONE);
    }

    @Override
    protected void initializeInlineControls_ChooseImageButton() {
        super.initializeInlineControls_ChooseImageButton();
        tvInlineChooseImageButton.setVisibility(View.GONE);
    }

    @Override
    protected Size getDefaultBitmapSize() {
        // Frames load at the high thumbnail size rather than the base layer's default size.
        return FileIconLoader.THUMBNAIL_SIZE.HIGH;
    }

    @Override
    protected void updateThumbnail() {
        // filePath wins over the frame's own file, so a draft payload path set by
        // parseSavedInstanceStateConfiguration is tried first.
        File file = null;
        if(!TextUtils.isEmpty(filePath)) {
            file = getFile();
        } else if(backgroundFrame != null) {
            file = backgroundFrame.getFile();
        }
        log("updateThumbnail in BgFrameLayer : " + file);
        if (file != null) {
            // Fall back to the background frame's own file when the resolved file is missing
            if (!file.exists()) {
                file = backgroundFrame.getFile();
            }
            FileIconLoader fileIconLoader = new FileIconLoader(context, file, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(final Bitmap bitmap) {
                    // Only a view still at exactly the default width and height is resized, so a
                    // layer whose size was restored or changed keeps it.
                    if (elementView.getHeight() == ImageLayer.DEFAULT_SIZE.height &&
                            elementView.getWidth() == DEFAULT_SIZE.getWidth()) {
                        // The view still has its default size, so stretch it to full width and then full height
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setPositionAndSizeToUseFullWidth();
                            }
                        }, 500);
                        // Both runnables are posted on the current thread's looper; the extra 25
                        // ms orders the full-height step after the full-width step (500 ms, then
                        // 525 ms).
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setPositionAndSizeToUseFullHeight();
                            }
                        }, 500+25);
                    }
                    // The loaded bitmap is kept in the base field before the placeholder-icon
                    // check and the view update.
                    BackgroundFrameLayer.this.bitmap = bitmap;
                    removeImageIconIfNoImageIsSelected();
                    elementView.setImageBitmap(bitmap);
                }

                @Override
                public void onFileIconLoadingError() {
                    // A failed load clears the view instead of leaving an older image in place.
                    elementView.setImageBitmap(null);
                    log("onFileIconLoadingError in BackgroundFrameLayer");
                }
            }, true, getDefaultBitmapSize());
            fileIconLoader.executeOnPreferredExecutor();
        }
    }

    @Override
    @CallSuper
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        // Nothing more is parsed when the base parse reports failure; the false is passed on.
        if (!super.parseSavedInstanceStateConfiguration())
            return false;
        JSONObject layerConfiguration = savedInstanceStateConfiguration;

        if (layerConfiguration.has("backgroundFrame")) {
            JSONObject jsonObject = layerConfiguration.getJSONObject("backgroundFrame");
            // The category is looked up by its stored id and paired with the stored filename to
            // recreate the frame; a missing key throws JSONException.
            BackgroundFrameCategory category = BackgroundFramesManager.getInstance(editor.parentActivity).getBackgroundFrameCategory(jsonObject.getLong("backgroundFrameCategoryId"));
            backgroundFrame = new BackgroundFrame(jsonObject.getString("filename"), category);
                /*
                When editing an existing draft (there is a baseDraftTemplateId), the filePath refers to the
                payload file inside the draft directory rather than to the background frame's own file.
                */
            filePath = backgroundFrame.getFile().getAbsolutePath();
            if (editor.hasBaseDraftTemplate()) {
                File imageFile = new File(editor.getDraftDirectoryFor(editor.baseDraftTemplateId), getDraftPayloadFilename());
                filePath = imageFile.getAbsolutePath();
            }
            // Reloads the image now that filePath points at the restored file.
            updateThumbnail();
        }
        return true;
    }

    @Override
    protected boolean parseTemplateConfiguration() throws JSONException {
        if (!super.parseTemplateConfiguration())
            return false;
        JSONObject layerConfiguration = templateConfiguration;

        if (layerConfiguration.has("backgroundFrame")) {
            JSONObject jsonObject = layerConfiguration.getJSONObject("backgroundFrame");
            BackgroundFrameCategory category = BackgroundFramesManager.getInstance(editor.parentActivity).getBackgroundFrameCategory(jsonObject.getLong("backgroundFrameCategoryId"));
            backgroundFrame = new BackgroundFrame(jsonObject.getString("filename"), category);
            // Template loads always use the frame's own file; only saved state can redirect to a
            // draft payload.
            filePath = backgroundFrame.getFile().getAbsolutePath();
            updateThumbnail();
        }
        return true;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject config = super.toJsonObject();

        // The frame is serialised under the key that both parsers read, so backgroundFrame must be
        // set before saving.
        config.put("backgroundFrame", backgroundFrame.toJsonObject());
        return config;
    }
}
