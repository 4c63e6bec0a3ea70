package com.meldelia.bharatiya_janata_party_election_tool.editor;

import android.graphics.Bitmap;
import android.view.View;

/**
 * A freehand drawing from the pencil sketch screen. It is never saved with the editor and cannot
 * be duplicated or given another image.
 */
public class PencilSketchLayer extends ImageLayer {

    public PencilSketchLayer(Editor editor, Bitmap sketchBitmap, SimpleLayerCallbacks simpleLayerCallbacks) {
        // The second argument is null, so the layer is built from the sketch bitmap alone, with no
        // file behind it.
        super(editor, null, sketchBitmap, simpleLayerCallbacks);
    }

    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        // A sketch has no image to swap, so the change-image button is hidden once the base has
        // set up the panel.
        llButtonPanelChangeImageButton.setVisibility(View.GONE);
    }

    @Override
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        super.initializeCommonOptionsPopupControls_DuplicateButton();
        // Both the popup icon and the duplicate row are hidden, so no path to duplicating is left.
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.GONE);
        llDuplicateLayerButton.setVisibility(View.GONE);
    }

    @Override
    protected void initializeInlineControls_ChooseImageButton() {
        super.initializeInlineControls_ChooseImageButton();
        tvInlineChooseImageButton.setVisibility(View.GONE);
    }
}
