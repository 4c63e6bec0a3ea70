/*
 * Fades a layer's root view in while sliding it diagonally from 100 pixels right and below back to
 * its laid-out position. The single root view is the only animated child. The text pattern
 * animations begin and end together with it and share the same start delay.
 */
package com.meldelia.bharatiya_janata_party_election_tool.layer_animations;

import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.meldelia.bharatiya_janata_party_election_tool.editor.Layer;

public class SlideInFromBottomRightOverallLayerAnimation extends OverallBasedLayerAnimation {

    public SlideInFromBottomRightOverallLayerAnimation(Layer layerToAnimate) {
        super(layerToAnimate, "Slide From Bottom Right");

    }

    @Override
    public void doPreInitAnimation() {
        View innerLinearLayout = layerToAnimate.getRootView();
        innerLinearLayout.setAlpha(0.0f);
        // Positive X and Y offsets put the starting point at the bottom-right.
        innerLinearLayout.setTranslationX(100);
        innerLinearLayout.setTranslationY(100);

    }

    @Override
    public void beginChildrenAnimations(int startDelayRequired) {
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
        View innerLinearLayout = layerToAnimate.getRootView();
        // clearAnimation removes a view Animation and cancel() halts the ViewPropertyAnimator, so
        // neither kind keeps moving the view after stop.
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
        // For example, a speed value of 4 and a step factor of 250 give 1000.
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

    @Override
    public Interpolator getPreferredInterpolator() {
        return new OvershootInterpolator();
    }

}
