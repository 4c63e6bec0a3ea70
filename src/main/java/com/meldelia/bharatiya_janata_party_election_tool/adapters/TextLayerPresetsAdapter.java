/*
 * Backs a list of saved text presets, stored as JSON objects, by drawing each one as a live
 * TextLayer preview with at most four characters of text. Finished row views are cached by the
 * preset's "timestamp" value, so each preset is built once and then returned again. Tapping the
 * preview sends the layer's selected preset to the listener's select callback, and the delete icon
 * sends the row's JSON object to its remove callback. The default font is English or Hindi, chosen
 * by the application's language setting.
 */
package com.meldelia.bharatiya_janata_party_election_tool.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Editor;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Layer;
import com.meldelia.bharatiya_janata_party_election_tool.editor.TextLayer;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFont;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontLanguage;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontsManager;
import com.meldelia.boilerplate.base.FbbApplication;
import com.meldelia.boilerplate.utils.FbbUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TextLayerPresetsAdapter extends BaseAdapter {

    /**
     * Shared by every preview layer; only click reports a selection, and the delete, duplicate and
     * animation-settings callbacks do nothing.
     */
    Layer.SimpleLayerCallbacks simpleLayerCallbacks;
    /**
     * Maps a preset's "timestamp" value to its built row, so presets with the same timestamp share
     * one view.
     */
    HashMap<String, FrameLayout> viewsCache = new HashMap<>();
    ArrayList<JSONObject> items;
    LayoutInflater layoutInflater;
    Editor editor;
    Context context;
    CustomFont defaultCustomFont;
    TextLayerPresetsAdapterListener parentListener;

    public TextLayerPresetsAdapter(Context context, Editor editor, ArrayList<JSONObject> items, TextLayerPresetsAdapterListener textLayerPresetsAdapterListener) {
        this.context = context;
        this.editor = editor;
        this.parentListener = textLayerPresetsAdapterListener;
        this.items = items;
        this.layoutInflater = LayoutInflater.from(context);
        if (FbbApplication.isEnglishBasedVersionOnly()) {
            defaultCustomFont = CustomFontsManager.getSharedInstance(context, CustomFontLanguage.ENGLISH).getDefaultCustomFont();
        } else {
            defaultCustomFont = CustomFontsManager.getSharedInstance(context, CustomFontLanguage.HINDI).getDefaultCustomFont();
        }

        simpleLayerCallbacks = new Layer.SimpleLayerCallbacks() {
            @Override
            public void onClick(Layer textLayer) {
                log("onClick : text preset layer : " + textLayer);
                parentListener.onSelectClicked(textLayer.getSelectedPreset());
            }

            @Override
            public void onDoubleTap(Layer textLayer) {
                log("onDoubleTap : text preset layer : " + textLayer);
            }

            @Override
            public void onDeleteButtonClicked(Layer textLayer) {

            }

            @Override
            public void onAnimationSettingsButtonClicked(Layer textLayer) {

            }

            @Override
            public void onDuplicateButtonClicked(Layer textLayer) {

            }
        };
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        final JSONObject presetConfiguration = (JSONObject) getItem(position);
        final FrameLayout viewToReturn;

        try {
            // A cached row is returned at once, and convertView is never used. If "timestamp" is
            // missing, the exception is printed and a new row is built.
            if (viewsCache.containsKey(presetConfiguration.getString("timestamp"))) {
                return viewsCache.get(presetConfiguration.getString("timestamp"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        viewToReturn = (FrameLayout) layoutInflater.inflate(R.layout.item_tv_text_preset, parent, false);

        // The click handler captures this row's JSON object, so removal reports the preset that
        // was shown here.
        viewToReturn.findViewById(R.id.imgDeleteTextPresetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentListener.onRemoveClicked(presetConfiguration);
            }
        });
        try {

            // The layer is built with default placeholder values, then the preset is applied and
            // setTextContent is called with the preset's own text.
            TextLayer textLayer = new TextLayer(editor, "A", "a", Color.BLACK, 10, defaultCustomFont, simpleLayerCallbacks);
            textLayer.setCurrentPreset(presetConfiguration);
            String textToSetInUnicode = presetConfiguration.getString("textContentInUnicode");
            // Both text forms are cut to their first four characters, so a ten-character text
            // keeps only its first four.
            if (textToSetInUnicode.length() > 4) {
                textToSetInUnicode = textToSetInUnicode.substring(0, 4);
            }
            String textToSetInAscii = presetConfiguration.getString("textContentInAscii");
            if (textToSetInAscii.length() > 4) {
                textToSetInAscii = textToSetInAscii.substring(0, 4);
            }
            textLayer.setTextContent(textToSetInUnicode, textToSetInAscii);
            // Index 0 puts the preview under the views already in the inflated layout, such as the
            // delete icon.
            viewToReturn.addView(textLayer.getRootView(), 0);

            // The row is cached only after the text and layer are in place. If a JSON key is
            // missing, the exception is thrown before this point, so that row is not cached and
            // gets rebuilt on the next call.
            viewsCache.put(presetConfiguration.getString("timestamp"), viewToReturn);

            textLayer.updateElementViewUi();

            // After addView, the root has layout params, which are set to fill the row cell; the
            // text element is then centered and stretched to full width.
            textLayer.getRootView().getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
            textLayer.getRootView().getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;

            ((FrameLayout.LayoutParams) textLayer.getElementView().getLayoutParams()).gravity = Gravity.CENTER;
            ((FrameLayout.LayoutParams) textLayer.getElementView().getLayoutParams()).width = FrameLayout.LayoutParams.MATCH_PARENT;
        } catch (Exception e) {
            // Any failure is printed, and the row built so far is still returned.
            e.printStackTrace();
        }

        // Return the completed view to render on screen
        return viewToReturn;
    }

    public void log(String logString) {
        FbbUtils.log(getClass().getSimpleName(), logString);
    }

    public interface TextLayerPresetsAdapterListener {
        void onSelectClicked(JSONObject preset);

        void onRemoveClicked(JSONObject preset);
    }
}
