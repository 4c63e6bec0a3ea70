package com.meldelia.bharatiya_janata_party_election_tool.layer_animations;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.meldelia.bharatiya_janata_party_election_tool.editor.Layer;
import com.meldelia.bharatiya_janata_party_election_tool.editor.TextLayer;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.widgets.textview.MagicTextView;

import java.util.ArrayList;

/**
 * Base of the per-layer animations. The step factor stretches an animation: a step lasts
 * getSpeed() x factor milliseconds, so rendering (which samples frames slowly) uses a larger factor
 * than the preview.
 */
public abstract class LayerAnimation {

    public enum Speed {
        /**
         * The only speed. 100 is the base in milliseconds that the step factor multiplies.
         */
        NORMAL(100);

        private final int intValue;

        Speed(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }
    }

    /**
     * Preview runs in real time: 100 x 6 = 600 ms per layer.
     */
    private static final int DEFAULT_ANIMATION_STEP_FACTOR_FOR_PREVIEW = 6;
    /**
     * Rendering grabs a frame every 300 ms (GIF) and plays them back 40 ms apart, so the animation
     * runs 7.5 times slower while rendering: 100 x 45 = 4500 ms per layer.
     */
    private static final int DEFAULT_ANIMATION_STEP_FACTOR_FOR_RENDERING = 45;

    protected Layer layerToAnimate;
    protected String animationFriendlyName;
    /**
     * Starts at the preview factor; rendering needs setAnimationStepFactor with the rendering
     * value.
     */
    protected int animationStepFactor = DEFAULT_ANIMATION_STEP_FACTOR_FOR_PREVIEW;

    /**
     * Rotations (degrees) the text pattern steps through; null means the text layer's own settings.
     */
    protected ArrayList<Integer> textPatternAnimationSettings;
    private ValueAnimator textPatternAnimator;

    public LayerAnimation(Layer layerToAnimate, String animationFriendlyName) {
        this.layerToAnimate = layerToAnimate;
        this.animationFriendlyName = animationFriendlyName;
    }

    public abstract LayerAnimationTimingType getTimingType();

    public abstract boolean shallSkipFrame(long elapsedMilliSeconds);

    public abstract void doPreInitAnimation();

    public abstract void beginChildrenAnimations(int startDelayRequired);

    public abstract void stopChildrenAnimations();

    public abstract int calculateNumberOfChildren();

    public abstract long calculateTotalAnimationDuration();

    public abstract Interpolator getPreferredInterpolator();

    /**
     * Returns the subclass's preferred interpolator unless a subclass overrides this method.
     */
    public Interpolator getInterpolator() {
        return getPreferredInterpolator();
    }

    public int getAnimationStepFactor() {
        return animationStepFactor;
    }

    public void setAnimationStepFactor(int animationStepFactor) {
        this.animationStepFactor = animationStepFactor;
    }

    public int getDefaultAnimationStepFactorForPreview() {
        return DEFAULT_ANIMATION_STEP_FACTOR_FOR_PREVIEW;
    }

    public int getDefaultAnimationStepFactorForRendering() {
        return DEFAULT_ANIMATION_STEP_FACTOR_FOR_RENDERING;
    }

    /**
     * Equals calculateTotalAnimationDuration of the one-step animations, so the next layer starts
     * when this one ends.
     */
    public long getAnimationStepToIncreaseInMilliSeconds() {
        // Example: NORMAL while rendering gives 100 x 45 = 4500 ms.
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

    public Speed getSpeed() {
        return Speed.NORMAL;
    }

    public void setTextPattenAnimationSettings(ArrayList<Integer> textPatternAnimationSettings) {
        // Copies the list, so later changes by the caller do not affect this animation.
        this.textPatternAnimationSettings = new ArrayList<>(textPatternAnimationSettings);
    }

    /**
     * For a text layer with a pattern and pattern animation enabled, turns the pattern through the
     * configured rotations, one after another, over one animation step.
     */
    public void beginTextPatternAnimations(int startDelayRequired) {
        // Stops any earlier run first, so two animators never swap the same view's pattern.
        stopTextPatternAnimations();
        if (!(layerToAnimate instanceof TextLayer)) {
            return;
        }
        final TextLayer textLayer = (TextLayer) layerToAnimate;
        if (!textLayer.isTextPatternAnimationEnabled() || textLayer.getTextPatternDrawable() == null) {
            return;
        }
        // Settings given to this animation take precedence over the text layer's own.
        final ArrayList<Integer> rotations = (textPatternAnimationSettings != null) ? textPatternAnimationSettings : textLayer.getTextPatternAnimationSettings();
        if (rotations.isEmpty()) {
            return;
        }
        final Bitmap patternBitmap = textLayer.getTextPatternDrawable().getBitmap();
        final MagicTextView magicTextView = (MagicTextView) textLayer.getElementView();

        // Steps linearly through indices 0 to n - 1 over one step; for example, 4 rotations go 0,
        // 1, 2, 3. A single rotation stays at index 0.
        textPatternAnimator = ValueAnimator.ofInt(0, rotations.size() - 1);
        textPatternAnimator.setInterpolator(new LinearInterpolator());
        textPatternAnimator.setStartDelay(startDelayRequired);
        textPatternAnimator.setDuration(getAnimationStepToIncreaseInMilliSeconds());
        textPatternAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // The drawable is rebuilt only when the index changes, not on every animation frame.
            int lastIndex = -1;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int index = (Integer) animation.getAnimatedValue();
                if (index != lastIndex) {
                    lastIndex = index;
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotations.get(index));
                    // Rotates a new copy each time, leaving the layer's pattern bitmap unchanged
                    // so a stop can put it back.
                    Bitmap rotated = Bitmap.createBitmap(patternBitmap, 0, 0, patternBitmap.getWidth(), patternBitmap.getHeight(), matrix, true);
                    BitmapDrawable drawable = new BitmapDrawable(magicTextView.getResources(), rotated);
                    // Tiles the rotated pattern across the text in both directions.
                    drawable.setTileModeX(Shader.TileMode.REPEAT);
                    drawable.setTileModeY(Shader.TileMode.REPEAT);
                    magicTextView.setForegroundDrawable(drawable);
                    magicTextView.invalidate();
                }
            }
        });
        textPatternAnimator.start();
    }

    /**
     * Cancels the pattern animation and puts the layer's own pattern back.
     */
    public void stopTextPatternAnimations() {
        // Set only after beginTextPatternAnimations passed its TextLayer check, so the cast below
        // holds.
        if (textPatternAnimator != null) {
            textPatternAnimator.cancel();
            textPatternAnimator = null;
            TextLayer textLayer = (TextLayer) layerToAnimate;
            ((MagicTextView) textLayer.getElementView()).setForegroundDrawable(textLayer.getTextPatternDrawable());
            textLayer.getElementView().invalidate();
        }
    }

    public void log(String log) {
        FbbUtils.log(getClass().getSimpleName(), log);
    }
}
