package com.meldelia.bharatiya_janata_party_election_tool.layer_animations;

/**
 * How a layer animation is timed; OVERALL_BASED animates the layer as one piece.
 */
public enum LayerAnimationTimingType {
    /**
     * The only timing type defined.
     */
    OVERALL_BASED
}
