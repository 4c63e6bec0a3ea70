/*
 * Reveals a layer's whole root view by fading it in while swinging it about the vertical axis from
 * −70° to flat. doPreInitAnimation hides and tilts the view, saves its camera distance and then
 * enlarges it. beginChildrenAnimations applies that setup again, then animates alpha, z and
 * rotation after the start delay. When the animation ends or is cancelled it restores the saved
 * distance. stopChildrenAnimations cancels the animation and shows the view at full opacity.
 */
package com.meldelia.bharatiya_janata_party_election_tool.layer_animations;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;

import com.meldelia.bharatiya_janata_party_election_tool.editor.Layer;

public class FadeInAndRotate3DHorizontalOverallLayerAnimation extends OverallBasedLayerAnimation {
    /**
     * Camera distance saved before the override; -1 means doPreInitAnimation has not run yet, in
     * which case stopping leaves the distance alone.
     */
    float previousCameraDistanceOfView = -1;

    public FadeInAndRotate3DHorizontalOverallLayerAnimation(Layer layerToAnimate) {
        super(layerToAnimate, "Rotate 3D Horizontal");
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void doPreInitAnimation() {
        final View innerLinearLayout = layerToAnimate.getRootView();
        {
            innerLinearLayout.setAlpha(0.0f);
            innerLinearLayout.setRotationY(-70f);
            previousCameraDistanceOfView = innerLinearLayout.getCameraDistance();
            log("previousCameraDistanceOfView : " + previousCameraDistanceOfView);
            // The distance is scaled by display density, so density 2 gives 2000.
            float distance = 1000;
            final float scale = innerLinearLayout.getContext().getResources().getDisplayMetrics().density;
            innerLinearLayout.setCameraDistance(scale * distance);
            log("newCameraDistanceOfView : " + innerLinearLayout.getCameraDistance());
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void beginChildrenAnimations(int startDelayRequired) {
        // Applies the hidden, tilted start pose again so the animator moves from −70° and alpha 0.
        doPreInitAnimation();

        final View innerLinearLayout = layerToAnimate.getRootView();
        {
            // z() on the property animator needs API 21, hence the TargetApi mark. The run time
            // comes from getAnimationStepToIncreaseInMilliSeconds, not from
            // calculateTotalAnimationDuration.
            innerLinearLayout.animate()
                    .setInterpolator(getInterpolator())
                    .setStartDelay(startDelayRequired)
                    .alpha(1.0f)
                    .z(1.0f)
                    .rotationY(0f)
                    .setDuration(getAnimationStepToIncreaseInMilliSeconds())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            innerLinearLayout.setCameraDistance(previousCameraDistanceOfView);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            innerLinearLayout.setCameraDistance(previousCameraDistanceOfView);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
        }
    }

    @Override
    public void stopChildrenAnimations() {
        final View innerLinearLayout = layerToAnimate.getRootView();
        {
            // Cancels both view animations and property animations before forcing the view
            // visible.
            innerLinearLayout.clearAnimation();
            innerLinearLayout.animate().cancel();
            innerLinearLayout.setAlpha(1.0f);
            innerLinearLayout.setTranslationX(0.0f);
            innerLinearLayout.setTranslationY(0.0f);
            if (previousCameraDistanceOfView != -1) {
                innerLinearLayout.setCameraDistance(previousCameraDistanceOfView);
            }
        }
    }

    @Override
    public int calculateNumberOfChildren() {
        return 1;
    }

    @Override
    public long calculateTotalAnimationDuration() {
        // Speed value times step factor, so 100 × 6 = 600; presets add this value up when they
        // build start delays.
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

    @Override
    public Interpolator getPreferredInterpolator() {
        return new AnticipateOvershootInterpolator();
    }
}
