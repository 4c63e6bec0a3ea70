/*
 * Wraps one template folder by reading its configuration.json once in the constructor and
 * answering queries about it on demand. Each has method checks an optional key, and the matching
 * get method reads that key and throws JSONException when the key is absent, so callers pair the
 * two. Layers are not parsed up front: getLayerAt builds each one when asked, using the Editor
 * given through setUpWithEditor, so that call has to come before layers are requested.
 */
package com.meldelia.bharatiya_janata_party_election_tool.models;

import com.meldelia.bharatiya_janata_party_election_tool.editor.Editor;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Layer;
import com.meldelia.bharatiya_janata_party_election_tool.utils.GradientDrawableV2;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.Size;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One template folder (Templates/<categoryId>/<templateFolderName>/) whose configuration.json holds
 * the Editor JSON written by Editor.toTemplate(): size, background, animation settings and the
 * layers in z-order.
 */
public class Template {
    File templateFolder;
    JSONObject configuration;
    Editor editor;

    public Template(File templateFolder) throws JSONException {
        this.templateFolder = templateFolder;
        // Text that is not a JSON object makes the constructor throw JSONException.
        this.configuration = new JSONObject(FbbUtils.getJsonFromFile(new File(templateFolder, "configuration.json")));
    }

    public void setUpWithEditor(Editor editor) {
        // Until this is set, getLayerAt passes null as the editor to Layer.from.
        this.editor = editor;
    }

    public JSONObject getConfiguration() {
        return configuration;
    }

    /**
     * size has no has-check, so a configuration without it throws here.
     */
    public Size getEditorSize() throws JSONException {
        return Size.from(configuration.getJSONObject("size"));
    }

    public boolean hasEditorBackgroundPattern() {
        return configuration.has("backgroundPattern");
    }

    public String getEditorBackgroundPattern() throws JSONException {
        return configuration.getString("backgroundPattern");
    }

    public boolean hasEditorBackgroundGradient() {
        return configuration.has("backgroundGradient");
    }

    public GradientDrawableV2 getEditorBackgroundGradient() throws JSONException {
        return GradientDrawableV2.from(configuration.getJSONObject("backgroundGradient"));
    }

    public boolean hasEditorBackgroundColor() {
        return configuration.has("backgroundColor");
    }

    public int getEditorBackgroundColor() throws JSONException {
        return configuration.getInt("backgroundColor");
    }

    public int getNumberOfLayers() {
        JSONArray layers = configuration.optJSONArray("layers");
        // A configuration without a layers array counts as zero layers instead of throwing.
        return layers == null ? 0 : layers.length();
    }

    /**
     * Builds the layer from its template JSON through Layer.from (by className); unknown class
     * names give null.
     */
    public Layer getLayerAt(int index, Layer.SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        // Unlike getNumberOfLayers, this throws when layers is missing or the index is outside 0
        // to getNumberOfLayers() - 1, and each call parses a new Layer.
        return Layer.from(editor, configuration.getJSONArray("layers").getJSONObject(index), simpleLayerCallbacks);
    }

    public boolean hasEditorAnimationPreset() {
        return configuration.has("selectedEditorAnimationPreset");
    }

    /**
     * Named as Editor calls it (Editor:501).
     */
    public JSONObject gasEditorAnimationPreset() throws JSONException {
        return configuration.getJSONObject("selectedEditorAnimationPreset");
    }

    public boolean hasAnimationLastFrameDelay() {
        return configuration.has("selectedEditorAnimationLastFrameDelay");
    }

    public int getAnimationLastFrameDelay() throws JSONException {
        return configuration.getInt("selectedEditorAnimationLastFrameDelay");
    }

    public boolean hasAnimationRepeatCount() {
        return configuration.has("selectedEditorAnimationRepeatCount");
    }

    public int getAnimationRepeatCount() throws JSONException {
        return configuration.getInt("selectedEditorAnimationRepeatCount");
    }

    @Override
    public String toString() {
        // The folder's absolute path identifies the template.
        return templateFolder.getAbsolutePath();
    }
}
