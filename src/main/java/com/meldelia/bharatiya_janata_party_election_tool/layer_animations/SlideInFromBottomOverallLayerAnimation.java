/*
 * Fades a layer's root view in while it rises 100 pixels from below to its laid-out position,
 * easing with an overshoot. Starting resets the hidden, lowered state, then animates alpha and Y
 * with the given delay alongside the text pattern animations. Stopping cancels both and restores
 * full opacity at rest.
 */
package com.meldelia.bharatiya_janata_party_election_tool.layer_animations;

import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.meldelia.bharatiya_janata_party_election_tool.editor.Layer;

public class SlideInFromBottomOverallLayerAnimation extends OverallBasedLayerAnimation {

    public SlideInFromBottomOverallLayerAnimation(Layer layerToAnimate) {
        super(layerToAnimate, "Slide From Bottom");

    }

    @Override
    public void doPreInitAnimation() {
        View innerLinearLayout = layerToAnimate.getRootView();
        innerLinearLayout.setAlpha(0.0f);
        // Positive Y places the view below its layout position; X is left untouched.
        innerLinearLayout.setTranslationY(100);

    }

    @Override
    public void beginChildrenAnimations(int startDelayRequired) {
        doPreInitAnimation();

        View innerLinearLayout = layerToAnimate.getRootView();

        // ViewPropertyAnimator needs no explicit start call; it begins by itself once the start
        // delay has passed.
        innerLinearLayout.animate()
                .setInterpolator(getInterpolator())
                .setStartDelay(startDelayRequired)
                .alpha(1.0f)
                .translationY(0)
                .setDuration(getAnimationStepToIncreaseInMilliSeconds());

        beginTextPatternAnimations(startDelayRequired);

    }

    @Override
    public void stopChildrenAnimations() {
        View innerLinearLayout = layerToAnimate.getRootView();
        innerLinearLayout.clearAnimation();
        innerLinearLayout.animate().cancel();
        innerLinearLayout.setAlpha(1.0f);
        innerLinearLayout.setTranslationY(0);

        stopTextPatternAnimations();
    }

    @Override
    public int calculateNumberOfChildren() {
        return 1;
    }

    @Override
    public long calculateTotalAnimationDuration() {
        // The total is the speed value times the step factor, so 5 and 200 give 1000. It is
        // computed separately from the duration set on the animator.
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

    @Override
    public Interpolator getPreferredInterpolator() {
        return new OvershootInterpolator();
    }

}
