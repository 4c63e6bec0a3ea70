/*
 * Fades a layer's root view in while sliding it 100 pixels leftward, from the right into its
 * laid-out position. Begin resets the offset state, animates alpha and X after the given delay and
 * launches the text pattern animations. Stop cancels them and snaps the view back to full opacity
 * at zero offset.
 */
package com.meldelia.bharatiya_janata_party_election_tool.layer_animations;

import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.meldelia.bharatiya_janata_party_election_tool.editor.Layer;

public class SlideInFromRightOverallLayerAnimation extends OverallBasedLayerAnimation {

    public SlideInFromRightOverallLayerAnimation(Layer layerToAnimate) {
        super(layerToAnimate, "Slide From Right");

    }

    @Override
    public void doPreInitAnimation() {
        View innerLinearLayout = layerToAnimate.getRootView();
        innerLinearLayout.setAlpha(0.0f);
        // Positive X starts the view to the right of where it is laid out.
        innerLinearLayout.setTranslationX(100);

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

                .setDuration(getAnimationStepToIncreaseInMilliSeconds());

        beginTextPatternAnimations(startDelayRequired);

    }

    @Override
    public void stopChildrenAnimations() {
        View innerLinearLayout = layerToAnimate.getRootView();

        innerLinearLayout.clearAnimation();
        innerLinearLayout.animate().cancel();
        // Without these resets, a stop during the start delay would leave the view transparent and
        // offset.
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
        // The product of speed value and step factor; a speed of 3 with a factor of 100 yields
        // 300.
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

    @Override
    public Interpolator getPreferredInterpolator() {
        return new OvershootInterpolator();
    }



}
