/*
 * Animation preset that keeps each layer's own selected animation and chains the layers in the
 * editor's custom order. Before starting, beginLayerAnimations sets each selected animation's step
 * factor for preview or rendering, puts the animated layers in their pre-start state, and then
 * gives each one a start delay. Layers without a selected animation are skipped throughout.
 * calculateTotalAnimationDuration applies the same timing-mode rule as the delay chain, so the
 * total matches when the last slot ends.
 */
package com.meldelia.bharatiya_janata_party_election_tool.layer_animations;

import com.meldelia.bharatiya_janata_party_election_tool.editor.Editor;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Layer;

import java.util.ArrayList;

public class CustomEditorAnimationPreset extends EditorAnimationPreset {
    public CustomEditorAnimationPreset(Editor editor) {
        super(editor, "Custom");
    }

    @Override
    public long calculateTotalAnimationDuration() {
        // Sums the durations of layers that open a new slot. For example, durations 1000, 500
        // (mode 1) and 800 give 1800.
        int delayOffset = 0;
        ArrayList<Layer> layers = getOrderType().getAnimatableLayersInOrder(editor);
        for (Layer layer : layers) {
            LayerAnimation layerAnimation = layer.getSelectedAnimation();
            if (layerAnimation != null) {
                // timing mode 1 runs alongside the previous layer, so it adds no time
                if (layer.getAnimationTimingMode() == 1) {
                    continue;
                }
                log("Animation calc : (" + delayOffset + ") : " + layerAnimation.calculateTotalAnimationDuration());
                delayOffset += layerAnimation.calculateTotalAnimationDuration();
            }
        }
        return delayOffset;
    }

    /**
     * Only tunes the step factor of animations already chosen per layer; it never replaces them.
     */
    @Override
    public void setAnimationToAllLayers(boolean isForPreview) {
        ArrayList<Layer> layers = getOrderType().getAnimatableLayersInOrder(editor);
        for (Layer layer : layers) {
            LayerAnimation fadeInOverallLayerAnimation = layer.getSelectedAnimation();
            if (fadeInOverallLayerAnimation != null) {
                if (isForPreview) {
                    fadeInOverallLayerAnimation.setAnimationStepFactor(fadeInOverallLayerAnimation.getDefaultAnimationStepFactorForPreview());
                } else {
                    fadeInOverallLayerAnimation.setAnimationStepFactor(fadeInOverallLayerAnimation.getDefaultAnimationStepFactorForRendering());
                }
            }
        }
    }

    @Override
    protected EditorAnimationOrderType getDefaultOrderTypeToSet() {
        return EditorAnimationOrderType.CUSTOM;
    }

    @Override
    public void beginLayerAnimations(boolean isForPreview) {
        log("beginLayerAnimations : " + isForPreview);
        setAnimationToAllLayers(isForPreview);
        // Hides every animated layer first so that none shows before its delayed start.
        setOpacityZeroToAllAnimatableLayers();
        ArrayList<Layer> layers = getOrderType().getAnimatableLayersInOrder(editor);
        // Each layer starts after the running total of earlier durations, unless it uses timing
        // mode 1, in which case it starts together with the previous animated layer.
        int startDelay = 0;
        // Delay given to the last layer that is not in mode 1, reused by a following mode-1 layer.
        // For example, A 1000, B mode 1 and C 800 start at 0, 0 and 1000, which leaves startDelay
        // at 1800.
        int previousStartDelay = 0;
        int i = -1;
        for (Layer layer : layers) {
            i++;
            if (layer.getSelectedAnimation() != null) {
                // A layer's duration only moves the delay forward when the layer does not use
                // timing mode 1.
                if (layer.getAnimationTimingMode() == 1) {
                    layer.getSelectedAnimation().beginChildrenAnimations(previousStartDelay);
                } else {
                    layer.getSelectedAnimation().beginChildrenAnimations(startDelay);
                    previousStartDelay = startDelay;
                    startDelay += layer.getSelectedAnimation().calculateTotalAnimationDuration();
                }
                log("animation (" + i + ") : " + startDelay);
            }
        }
    }

    @Override
    public void stopLayerAnimations() {
        stopLayerTextPresetAnimations();
    }
}
