/*
 * Wraps a catalogue image as an editor layer. All three constructors pass straight to ImageLayer,
 * loading from a file path, or from template and saved-state JSON with or without a bitmap already
 * decoded. The two overrides let the base build its controls first, then hide the change-image
 * button in the panel and the inline choose-image label, so the picture can never be swapped.
 */
package com.meldelia.bharatiya_janata_party_election_tool.editor;

import android.graphics.Bitmap;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A meme image from the tagged images catalogue; it can be duplicated but not replaced.
 */
public class TaggedImageLayer extends ImageLayer {

    /**
     * From the tagged image's file (TaggedImage.getAvailableFullSizeImageFile()).
     */
    public TaggedImageLayer(Editor editor, String filePath, SimpleLayerCallbacks simpleLayerCallbacks) {
        super(editor, filePath, simpleLayerCallbacks);
    }

    public TaggedImageLayer(Editor editor, JSONObject templateConfiguration, JSONObject savedInstanceStateConfiguration, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(editor, templateConfiguration, savedInstanceStateConfiguration, simpleLayerCallbacks);
    }

    /**
     * Takes a bitmap the caller already holds, alongside the two JSON configurations, and hands
     * both to the base.
     */
    public TaggedImageLayer(Editor editor, JSONObject templateConfiguration, JSONObject savedInstanceStateConfiguration, Bitmap bitmap, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(editor, templateConfiguration, savedInstanceStateConfiguration, bitmap, simpleLayerCallbacks);
    }

    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        llButtonPanelChangeImageButton.setVisibility(View.GONE);
    }

    @Override
    protected void initializeInlineControls_ChooseImageButton() {
        super.initializeInlineControls_ChooseImageButton();
        tvInlineChooseImageButton.setVisibility(View.GONE);
    }
}
