/*
 * Fades a layer's root view in while sliding it 100 pixels up and to the right, from below-left
 * into its laid-out position, using an overshoot interpolator. beginChildrenAnimations resets the
 * start state, queues the property animation with the caller's delay and starts the text pattern
 * animations. stopChildrenAnimations cancels the motion and snaps the view to rest.
 */
package com.meldelia.bharatiya_janata_party_election_tool.layer_animations;

import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.meldelia.bharatiya_janata_party_election_tool.editor.Layer;

public class SlideInFromBottomLeftOverallLayerAnimation extends OverallBasedLayerAnimation {

    public SlideInFromBottomLeftOverallLayerAnimation(Layer layerToAnimate) {
        super(layerToAnimate, "Slide From Bottom Left");

    }

    @Override
    public void doPreInitAnimation() {
        View innerLinearLayout = layerToAnimate.getRootView();
        innerLinearLayout.setAlpha(0.0f);
        innerLinearLayout.setTranslationX(-100);
        innerLinearLayout.setTranslationY(100);

    }

    @Override
    public void beginChildrenAnimations(int startDelayRequired) {
        // The reset runs first, so a repeated start slides from the offset rather than from
        // wherever the previous run left the view.
        doPreInitAnimation();

        View innerLinearLayout = layerToAnimate.getRootView();

        innerLinearLayout.animate()
                .setInterpolator(getInterpolator())
                .setStartDelay(startDelayRequired)
                .alpha(1.0f)
                .translationX(0)
                .translationY(0)
                .setDuration(getAnimationStepToIncreaseInMilliSeconds());

        beginTextPatternAnimations(startDelayRequired);

    }

    @Override
    public void stopChildrenAnimations() {
        // Cancelling the animator and then setting the resting values leaves the layer fully
        // visible in place.
        View innerLinearLayout = layerToAnimate.getRootView();
        innerLinearLayout.clearAnimation();
        innerLinearLayout.animate().cancel();
        innerLinearLayout.setAlpha(1.0f);
        innerLinearLayout.setTranslationX(0);
        innerLinearLayout.setTranslationY(0);

        stopTextPatternAnimations();
    }

    @Override
    public int calculateNumberOfChildren() {
        return 1;
    }

    @Override
    public long calculateTotalAnimationDuration() {
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

    @Override
    public Interpolator getPreferredInterpolator() {
        return new OvershootInterpolator();
    }

}
