/*
 * Preset that replaces every layer's animation with a new fade-in and starts the layers one after
 * another, top to bottom by default. beginLayerAnimations assigns these animations before it hides
 * and starts the layers. That order is why every layer has a non-null selected animation inside
 * its loop.
 */
package com.meldelia.bharatiya_janata_party_election_tool.layer_animations;

import com.meldelia.bharatiya_janata_party_election_tool.editor.Editor;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Layer;

import java.util.ArrayList;

public class FadeInAllLayersEditorAnimationPreset extends EditorAnimationPreset {
    public FadeInAllLayersEditorAnimationPreset(Editor editor) {
        super(editor, "Fade In");
    }

    @Override
    public long calculateTotalAnimationDuration() {
        // Same sum as the custom preset, except that a mode-1 first layer still counts, since no
        // earlier layer exists for it to overlap.
        int delayOffset = 0;
        ArrayList<Layer> layers = getOrderType().getAnimatableLayersInOrder(editor);
        for (Layer layer : layers) {
            LayerAnimation layerAnimation = layer.getSelectedAnimation();
            if (layerAnimation != null) {
                // timing mode 1 runs alongside the previous layer, so it adds no time
                if (layer.getAnimationTimingMode() == 1 && layer != layers.get(0)) {
                    continue;
                }
                delayOffset += layerAnimation.calculateTotalAnimationDuration();
            }
        }
        return delayOffset;
    }

    @Override
    public void setAnimationToAllLayers(boolean isForPreview) {
        ArrayList<Layer> layers = getOrderType().getAnimatableLayersInOrder(editor);
        for (Layer layer : layers) {
            // Creates a new animation object per layer on each call and overwrites whatever the
            // layer had selected.
            LayerAnimation fadeInOverallLayerAnimation = new FadeInOverallLayerAnimation(layer);
            layer.setSelectedAnimation(fadeInOverallLayerAnimation);
            if (isForPreview) {
                fadeInOverallLayerAnimation.setAnimationStepFactor(fadeInOverallLayerAnimation.getDefaultAnimationStepFactorForPreview());
            } else {
                fadeInOverallLayerAnimation.setAnimationStepFactor(fadeInOverallLayerAnimation.getDefaultAnimationStepFactorForRendering());
            }
        }
    }

    @Override
    protected EditorAnimationOrderType getDefaultOrderTypeToSet() {
        return EditorAnimationOrderType.TOP_TO_BOTTOM;
    }

    @Override
    public void beginLayerAnimations(boolean isForPreview) {
        log("beginLayerAnimations : " + isForPreview);
        setAnimationToAllLayers(isForPreview);
        setOpacityZeroToAllAnimatableLayers();

        ArrayList<Layer> layers = getOrderType().getAnimatableLayersInOrder(editor);
        // The delay advances by this layer's duration only when the next layer is not in mode 1,
        // so a mode-1 layer starts together with its predecessor. For example, A, B (mode 1) and
        // C, each 1000, start at 0, 0 and 1000, which matches a total of 2000.
        int startDelay = 0;
        int i = -1;
        for (Layer layer : layers) {
            i++;
            Layer nextLayer = null;
            if ((i + 1 < layers.size())){
                nextLayer = layers.get(i + 1);
            }

            layer.getSelectedAnimation().beginChildrenAnimations(startDelay);
            // The last layer never advances the delay, because no layer follows it.
            if (nextLayer != null) {
                if (nextLayer.getAnimationTimingMode() != 1) {
                    startDelay += layer.getSelectedAnimation().calculateTotalAnimationDuration();
                }
            }
            log("animation (" + i + ") : " + startDelay);
        }
    }

    @Override
    public void stopLayerAnimations() {
        stopLayerTextPresetAnimations();
    }
}
