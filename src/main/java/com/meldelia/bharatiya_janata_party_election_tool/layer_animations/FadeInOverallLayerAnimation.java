/*
 * Fades a layer's root view from alpha 0 to 1 in a single animation step. doPreInitAnimation hides
 * the view, and beginChildrenAnimations starts the fade after the given delay, together with the
 * text pattern animation on the same delay. stopChildrenAnimations cancels both and leaves the
 * layer fully opaque. The total duration is one step: 100 x 6 = 600 ms in preview, 100 x 45 = 4500
 * ms while rendering.
 */
package com.meldelia.bharatiya_janata_party_election_tool.layer_animations;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.meldelia.bharatiya_janata_party_election_tool.editor.Layer;

/**
 * Fades the whole layer in from fully transparent; the default animation of every layer.
 */
public class FadeInOverallLayerAnimation extends OverallBasedLayerAnimation {

    public FadeInOverallLayerAnimation(Layer layerToAnimate) {
        super(layerToAnimate, "Fade In");
    }

    @Override
    public void doPreInitAnimation() {
        View innerLinearLayout = layerToAnimate.getRootView();
        innerLinearLayout.setAlpha(0.0f);
    }

    @Override
    public void beginChildrenAnimations(int startDelayRequired) {
        // Hiding first keeps the layer invisible during the start delay, so it does not show fully
        // before its fade begins.
        doPreInitAnimation();

        View innerLinearLayout = layerToAnimate.getRootView();
        // The listener is cleared because the view's animator may still hold one from a 3D rotation.
        innerLinearLayout.animate()
                .setInterpolator(getInterpolator())
                .setStartDelay(startDelayRequired)
                .alpha(1.0f)
                .setDuration(getAnimationStepToIncreaseInMilliSeconds())
                .setListener(null);

        beginTextPatternAnimations(startDelayRequired);
    }

    @Override
    public void stopChildrenAnimations() {
        View innerLinearLayout = layerToAnimate.getRootView();
        // Both the view animation and the property animator are cancelled, then alpha is set to 1,
        // so a stopped layer is shown in full rather than hidden or mid-fade.
        innerLinearLayout.clearAnimation();
        innerLinearLayout.animate().cancel();
        innerLinearLayout.setAlpha(1.0f);

        stopTextPatternAnimations();
    }

    @Override
    public int calculateNumberOfChildren() {
        // Only the layer's root view is animated.
        return 1;
    }

    @Override
    public long calculateTotalAnimationDuration() {
        // One step long, equal to getAnimationStepToIncreaseInMilliSeconds, so the fade ends
        // exactly when the duration reports.
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

    @Override
    public Interpolator getPreferredInterpolator() {
        // The fade starts quickly and slows as it nears full opacity.
        return new DecelerateInterpolator();
    }
}
