/*
 * Base class for whole-editor animation presets. It picks which layers animate and in what order,
 * derives timing values from a step factor, and saves or restores the preset type as JSON.
 * Subclasses supply the default order and decide how animations are assigned, started, stopped and
 * timed. The base class gives them shared helpers that list layers through getOrderType, run
 * pre-start setup and stop child animations. The step factor and order type are per-instance state
 * read by the timing helpers and the layer queries.
 */
package com.meldelia.bharatiya_janata_party_election_tool.layer_animations;

import android.content.Context;

import com.meldelia.bharatiya_janata_party_election_tool.editor.Editor;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Layer;
import com.meldelia.boilerplate.utils.FbbUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EditorAnimationPreset {
    /**
     * Shared-preferences keys for the base sleep values that getSleepTimeoutForMainWhileLoop
     * reads.
     */
    public static String SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_GIF = "SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_GIF";
    public static String SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_MP4 = "SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_MP4";
    /**
     * Scales every derived timing below; the default of 6 gives a 3600 ms step.
     */
    protected int animationStepFactor = 6;
    Editor editor;
    protected String friendlyName;
    protected EditorAnimationOrderType orderType;

    public String getFriendlyName() {
        return friendlyName;
    }

    public EditorAnimationPreset(Editor editor, String friendlyName) {
        log("EditorAnimationPreset : " + editor);
        this.editor = editor;
        this.friendlyName = friendlyName;
    }

    public int getAnimationStepFactor() {
        return animationStepFactor;
    }

    public void setAnimationStepFactor(int animationStepFactor) {
        this.animationStepFactor = animationStepFactor;
    }

    /**
     * Step length is the factor times 600 ms, so 6 gives 3600.
     */
    public long getAnimationStepToIncreaseInMilliSeconds() {
        return getAnimationStepFactor() * 100 * 6;
    }

    public int getFrameDelay() {
        return 30;
    }

    /**
     * Two steps, so 7200 ms at factor 6.
     */
    public long getDelayToWaitOnAnimationEndForStopCachingBitmaps() {
        return getAnimationStepToIncreaseInMilliSeconds() * 2;
    }

    public static void setSleepTimeoutForMainWhileLoop_Gif(Context context, int newTimeoutValue) {
        FbbUtils.saveToSharedPreferences(context, SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_GIF, newTimeoutValue);
    }

    public static void setSleepTimeoutForMainWhileLoop_Mp4(Context context, int newTimeoutValue) {
        FbbUtils.saveToSharedPreferences(context, SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_MP4, newTimeoutValue);
    }

    /**
     * Takes the stored base value, or 50 for GIF and 40 for MP4 when none is saved, and multiplies
     * it by the step factor. For example, 50 × 6 = 300.
     */
    public int getSleepTimeoutForMainWhileLoop(Context context, boolean shallRenderGif) {
        int sleepTimeout = -1;
        if (shallRenderGif) {
            sleepTimeout = FbbUtils.getIntFromSharedPreferences(context, SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_GIF, 50);
            sleepTimeout = sleepTimeout * getAnimationStepFactor();
        } else {
            sleepTimeout = FbbUtils.getIntFromSharedPreferences(context, SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_MP4, 40);
            sleepTimeout = sleepTimeout * getAnimationStepFactor();
        }
        return sleepTimeout;
    }

    /**
     * Keeps only steps that are multiples of factor × 50 for GIF or factor × 40 for MP4, which is
     * 300 or 240 at factor 6, and marks every other step to skip. The factor must be nonzero,
     * since a zero modulus throws ArithmeticException.
     */
    public boolean shallSkipFrame(long animationStep, boolean shallRenderGif) {
        boolean retVal = false;
        if (shallRenderGif) {
            if (animationStep % ((getAnimationStepFactor() * 10) * 5) != 0) {
                retVal = true;
            }
        }
        if (!shallRenderGif) {
            if (animationStep % ((getAnimationStepFactor() * 8) * 5) != 0) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * For non-custom orders, sets each layer's animation index to its position × 10 (0, 10, 20 and
     * so on) and keeps its timing mode. The custom order leaves the existing indexes as they are.
     */
    public void setAnimationOrderToAllLayers() {
        if (getOrderType() == EditorAnimationOrderType.CUSTOM) {
            // do nothing
        } else {
            ArrayList<Layer> layers = getOrderType().getAnimatableLayersInOrder(editor);
            {
                int i = -1;
                for (Layer layer : layers) {
                    i++;
                    layer.setAnimationIndexAndMode(i * 10, layer.getAnimationTimingMode());
                }
            }
        }
    }

    /**
     * Layers without a selected animation are left untouched.
     */
    public void stopLayerTextPresetAnimations() {
        ArrayList<Layer> layers = getOrderType().getAnimatableLayersInOrder(editor);
        int i = -1;
        for (Layer layer : layers) {
            i++;
            LayerAnimation fadeInOverallLayerAnimation = layer.getSelectedAnimation();
            if (fadeInOverallLayerAnimation != null) {
                fadeInOverallLayerAnimation.stopChildrenAnimations();
            }
        }
    }

    public void setOrderType(EditorAnimationOrderType orderType) {
        this.orderType = orderType;
    }

    /**
     * Falls back to the subclass default whenever no order has been set.
     */
    public EditorAnimationOrderType getOrderType() {
        return (orderType == null) ? getDefaultOrderTypeToSet() : orderType;
    }

    protected abstract EditorAnimationOrderType getDefaultOrderTypeToSet();

    public abstract void beginLayerAnimations(boolean isForPreview);

    /**
     * Runs doPreInitAnimation on each selected animation so the layers sit in their pre-start
     * state before any delay begins.
     */
    public void setOpacityZeroToAllAnimatableLayers() {
        ArrayList<Layer> layers = getOrderType().getAnimatableLayersInOrder(editor);

        for (Layer layer : layers) {
            if (layer.getSelectedAnimation() != null) {
                layer.getSelectedAnimation().doPreInitAnimation();
            }
        }
    }

    public abstract void stopLayerAnimations();

    public abstract void setAnimationToAllLayers(boolean isForPreview);

    public abstract long calculateTotalAnimationDuration();

    /**
     * Fixed choices from 0 to 3000 in steps of 1000.
     */
    public static ArrayList<Integer> getAllAvailableEditorAnimationLastFrameDelays() {
        ArrayList<Integer> delays = new ArrayList<>();
        delays.add(0);
        delays.add(1000);
        delays.add(2000);
        delays.add(3000);
        return delays;
    }

    /**
     * Builds a fresh preset of each known type for the given editor, with fade-in first.
     */
    public static ArrayList<EditorAnimationPreset> getAllAvailableEditorAnimationPresets(Editor editor) {
        ArrayList<EditorAnimationPreset> presets = new ArrayList<>();
        presets.add(new FadeInAllLayersEditorAnimationPreset(editor));
        presets.add(new CustomEditorAnimationPreset(editor));
        return presets;
    }

    public enum EditorAnimationOrderType {
        CUSTOM, TOP_TO_BOTTOM;

        /**
         * CUSTOM returns the editor's list as given. TOP_TO_BOTTOM sorts the returned list in
         * place by ascending y, so the smallest y comes first, and each call sorts again using the
         * current positions.
         */
        public ArrayList<Layer> getAnimatableLayersInOrder(final Editor editor) {
            ArrayList<Layer> retLayersToReturn;

            if (this == CUSTOM) {
                retLayersToReturn = editor.getAnimatableLayers();
            } else if (this == TOP_TO_BOTTOM) {
                retLayersToReturn = editor.getAnimatableLayers();

                Collections.sort(retLayersToReturn, new Comparator<Layer>() {
                    @Override
                    public int compare(Layer lhs, Layer rhs) {
                        log("Diff compare : " + rhs.getLayerType().name() + " | " + lhs.getLayerType().name() + " || " + (rhs.getPosition().y - lhs.getPosition().y));
                        return lhs.getPosition().y - rhs.getPosition().y;
                    }
                });
            } else {
                retLayersToReturn = editor.getAnimatableLayers();
            }
            return retLayersToReturn;
        }

        public static EditorAnimationOrderType getDefault() {
            return TOP_TO_BOTTOM;
        }

        public static void log(String log) {
            FbbUtils.log("EditorAnimationOrderType", log);
        }
    }

    /**
     * Maps a saved class name back to a new preset. An unknown name yields null and a missing key
     * throws JSONException.
     */
    public static EditorAnimationPreset from(Editor editor, JSONObject jo) throws JSONException {
        String className = jo.getString("className");
        EditorAnimationPreset editorAnimationPreset = null;
        switch (className) {
            case "FadeInAllLayersEditorAnimationPreset":
                editorAnimationPreset = new FadeInAllLayersEditorAnimationPreset(editor);
                break;
            case "CustomEditorAnimationPreset":
                editorAnimationPreset = new CustomEditorAnimationPreset(editor);
                break;
            default:
                break;
        }
        return editorAnimationPreset;
    }

    /**
     * Writes the simple class name that from switches on; the friendly name is stored too, but
     * from does not read it.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject retJo = new JSONObject();
        retJo.put("className", getClass().getSimpleName());
        retJo.put("friendlyName", getFriendlyName());
        return retJo;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /* Logging */
    public void log(String log) {
        FbbUtils.log(getClass().getSimpleName(), log);
    }

    public static EditorAnimationPreset getDefault(Editor editor) {
        return new FadeInAllLayersEditorAnimationPreset(editor);
    }
}
