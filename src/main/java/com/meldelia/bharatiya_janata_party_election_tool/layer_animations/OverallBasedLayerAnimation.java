/*
 * Base for animations that report overall-based timing.
 */
package com.meldelia.bharatiya_janata_party_election_tool.layer_animations;

import com.meldelia.bharatiya_janata_party_election_tool.editor.Layer;

public abstract class OverallBasedLayerAnimation extends LayerAnimation {
    public OverallBasedLayerAnimation(Layer layerToAnimate, String animationFriendlyName) {
        super(layerToAnimate, animationFriendlyName);
    }

    @Override
    public LayerAnimationTimingType getTimingType() {
        return LayerAnimationTimingType.OVERALL_BASED;
    }

    @Override
    public boolean shallSkipFrame(long elapsedMilliSeconds) {
        // A frame is kept only when elapsed time is an exact multiple of factor times 30; with
        // factor 10, elapsed 600 passes and 601 is skipped.
        long maxFrames = getAnimationStepFactor() * 10 * 3;
        return ((elapsedMilliSeconds % maxFrames) != 0);
    }


}
