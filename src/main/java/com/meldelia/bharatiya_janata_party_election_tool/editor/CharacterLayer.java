/*
 * Shows a single glyph from a character font as a resizable text layer. CharacterLayerType links
 * each character category to a CustomFontLanguage, and the default font of that language becomes
 * the layer's typeface, both at construction and when a template names a type. Resizing changes
 * the text size in 3 dp steps within 40 to 200 dp while the view wraps its content. Width and
 * height therefore follow the glyph, and the separate width and height handles stay hidden. A
 * panel button opens SelectCharacterFragment, whose result swaps the type, font and character.
 * toJsonObject stores the type under "characterLayerType" for both parsers to read back.
 */
package com.meldelia.bharatiya_janata_party_election_tool.editor;

import android.support.annotation.CallSuper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.SelectCharacterFragment;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontLanguage;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CharacterLayer extends TextLayer {
    protected View imgButtonPanelChooseCharacterButton;
    /**
     * Category of the shown glyph; it stays null for a layer rebuilt from JSON that lacks
     * "characterLayerType".
     */
    CharacterLayerType characterLayerType;

    /**
     * Default, minimum and maximum glyph sizes in dp; the minimum and maximum bound
     * doResizeByDelta through the two getters below.
     */
    public static final int DEFAULT_CHARACTER_TEXT_SIZE_IN_DP = 90;
    public static final int MIN_CHARACTER_TEXT_SIZE_IN_DP = 40;
    public static final int MAX_CHARACTER_TEXT_SIZE_IN_DP = 200;

    @Override
    protected int getMinTextSizeInDp() {
        return MIN_CHARACTER_TEXT_SIZE_IN_DP;
    }

    @Override
    protected int getMaxTextSizeInDp() {
        return MAX_CHARACTER_TEXT_SIZE_IN_DP;
    }

    @Override
    protected void doResizeByDelta(int deltaX, int deltaY) {
        // The larger drag component picks the axis, with ties going to deltaY, and a move beyond 1
        // in either direction changes the size by 3 dp. For deltaX 10 and deltaY -4, the
        // horizontal branch adds 3 and takes 90 to 93. Deltas of -1, 0 or 1 leave the size
        // unchanged.
        float newTextSize = textSize;
        if(Math.abs(deltaX)>Math.abs(deltaY)) {
            if(deltaX>1) {
                newTextSize += 3;
            } else if(deltaX<-1) {
                newTextSize -= 3;
            }

        } else {
            if(deltaY>1) {
                newTextSize += 3;
            } else if(deltaY<-1) {
                newTextSize -= 3;
            }
        }
        // Clamps to the getter bounds: 199 + 3 = 202 becomes 200, and 41 - 3 = 38 becomes 40.
        if(newTextSize < getMinTextSizeInDp()) {
            newTextSize = getMinTextSizeInDp();
        } else if(newTextSize > getMaxTextSizeInDp()) {
            newTextSize = getMaxTextSizeInDp() ;
        }
        // The int field and the view's dp size are kept equal, then the size reference is
        // refreshed from the view.
        textSize = (int) newTextSize;
        elementView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newTextSize);
        updateSizeReferenceFromElementView();
    }


    /**
     * Character categories; each constant maps to the CustomFontLanguage of the same name.
     */
    public enum CharacterLayerType {
        ANIMAL, ANONYMOUS, ARROW, BUBBLE, EMOTICON, GENERAL, HUMAN, MEME, SIGN, SKULL, VALENTINE;


        @Override
        public String toString() {
            // The upper-cased name matches the labels that from() accepts, so a value written
            // through toString parses back to the same constant.
            return this.name().toUpperCase();
        }

        /**
         * Case-insensitive lookup by name. Any unmatched string returns null, and a null argument
         * throws NullPointerException from toUpperCase.
         */
        public static CharacterLayerType from(String str) {
            CharacterLayerType ret = null;
            switch (str.toUpperCase()) {
                case "ANIMAL":
                    ret = ANIMAL;
                    break;
                case "ANONYMOUS":
                    ret = ANONYMOUS;
                    break;
                case "ARROW":
                    ret = ARROW;
                    break;
                case "BUBBLE":
                    ret = BUBBLE;
                    break;
                case "EMOTICON":
                    ret = EMOTICON;
                    break;
                case "GENERAL":
                    ret = GENERAL;
                    break;
                case "HUMAN":
                    ret = HUMAN;
                    break;
                case "MEME":
                    ret = MEME;
                    break;
                case "SIGN":
                    ret = SIGN;
                    break;
                case "SKULL":
                    ret = SKULL;
                    break;
                case "VALENTINE":
                    ret = VALENTINE;
                    break;
            }
            return ret;
        }

        public CustomFontLanguage getCustomFontLanguage() {
            // Each current constant has a case below, so the result is non-null for every value of
            // this enum.
            CustomFontLanguage customFontLanguage = null;
            switch (this) {
                case ANIMAL:
                    customFontLanguage = CustomFontLanguage.ANIMAL;
                    break;
                case ANONYMOUS:
                    customFontLanguage = CustomFontLanguage.ANONYMOUS;
                    break;
                case ARROW:
                    customFontLanguage = CustomFontLanguage.ARROW;
                    break;
                case BUBBLE:
                    customFontLanguage = CustomFontLanguage.BUBBLE;
                    break;
                case EMOTICON:
                    customFontLanguage = CustomFontLanguage.EMOTICON;
                    break;
                case GENERAL:
                    customFontLanguage = CustomFontLanguage.GENERAL;
                    break;
                case HUMAN:
                    customFontLanguage = CustomFontLanguage.HUMAN;
                    break;
                case MEME:
                    customFontLanguage = CustomFontLanguage.MEME;
                    break;
                case SIGN:
                    customFontLanguage = CustomFontLanguage.SIGN;
                    break;
                case SKULL:
                    customFontLanguage = CustomFontLanguage.SKULL;
                    break;
                case VALENTINE:
                    customFontLanguage = CustomFontLanguage.VALENTINE;
                    break;
            }
            return customFontLanguage;
        }
    }

    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        // Adds the choose-character button and hides the change-text and text-presets buttons, so
        // content is changed through the character chooser.
        initializeButtonPanelControls_ChooseCharacterButton();
        llButtonPanelChangeTextButton.setVisibility(View.GONE);
        llButtonPanelTextPresetsButton.setVisibility(View.GONE);
    }

    @Override
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        super.initializeCommonOptionsPopupControls_DuplicateButton();
        // Character layers can be duplicated, so both duplicate controls are shown after the base
        // setup.
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.VISIBLE);
        llDuplicateLayerButton.setVisibility(View.VISIBLE);
    }

    @CallSuper
    protected void initializeButtonPanelControls_ChooseCharacterButton() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        imgButtonPanelChooseCharacterButton = layoutInflater.inflate(R.layout.partial_ll_layer_select_character_button, null);
        // Inserted at index 1 so it sits right after the panel's first child.
        llLayerButtonPanelControls.addView(imgButtonPanelChooseCharacterButton, 1);
        imgButtonPanelChooseCharacterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCharacterChooserDialog();
            }
        });
    }

    private void showCharacterChooserDialog() {
        // Preselects the first char of textContentInUnicode, so that content must be non-empty
        // when the button is tapped.
        SelectCharacterFragment dialogFragment = SelectCharacterFragment.newInstance(characterLayerType, this.textContentInUnicode.charAt(0), new SelectCharacterFragment.SelectCharacterFragmentListener() {
            @Override
            public void onCharacterSelected(CharacterLayerType characterLayerType, Character character) {
                CharacterLayer.this.characterLayerType = characterLayerType;
                customFont = CustomFontsManager.getSharedInstance(context, characterLayerType.getCustomFontLanguage()).getDefaultCustomFont();    // Automatically assign the required custom font
                // Text and Unicode content get the same one-character string, and the view's text
                // and typeface are updated directly to match.
                CharacterLayer.this.setTextContent("" + character, "" + character);
                elementView.setText("" + character);
                elementView.setTypeface(customFont.getTypeface(context));
            }

            // Cancelling keeps the current character, type and font.
            @Override
            public void onCharacterCancelled() {

            }
        });
        // Shown through the parent activity's support fragment manager under a fixed tag.
        dialogFragment.show(editor.parentActivity.getSupportFragmentManager(), "fragment_select_character");
    }

    @Override
    protected void initializeButtonPanelControls_CommonOptionItems() {
        super.initializeButtonPanelControls_CommonOptionItems();
        // The full-width/height option is hidden because the view wraps its glyph.
        llLayerCommonOptionUseFullWidthOrHeight.setVisibility(View.GONE);
        llLayerCommonOptionUseFullWidthOrHeight.setVisibility(View.GONE);
    }

    @Override
    @CallSuper
    protected void initializeInlineControls() {
        super.initializeInlineControls();
        // Wrap content so the view's size follows the glyph, which text size controls.
        elementViewLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        elementViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getElementView().setLayoutParams(elementViewLayoutParams);
    }

    @Override
    @CallSuper
    protected void showAllInlineButtons() {
        super.showAllInlineButtons();
        // The width and height handles are hidden on show as well as on hide, leaving sizing to
        // doResizeByDelta.
        imgInlineResizeHeightButton.setVisibility(View.GONE);
        imgInlineResizeWidthButton.setVisibility(View.GONE);
    }

    @Override
    @CallSuper
    protected void hideAllInlineButtons() {
        super.hideAllInlineButtons();
        imgInlineResizeHeightButton.setVisibility(View.GONE);
        imgInlineResizeWidthButton.setVisibility(View.GONE);

    }

    @Override
    protected void initializeButtonPanelControls_TextOptionItems() {
        super.initializeButtonPanelControls_TextOptionItems();
    }

    @Override
    protected void initializeButtonPanelControls_AdvancedTextOptionItems() {
        super.initializeButtonPanelControls_AdvancedTextOptionItems();
    }

    @Override
    protected boolean parseTemplateConfiguration() throws JSONException {
        if (!super.parseTemplateConfiguration())
            return false;

        // A template naming a type also gets the default font of that type's language. The name
        // must match a constant, because from returns null otherwise and the next line
        // dereferences the result.
        if (templateConfiguration.has("characterLayerType")) {
            characterLayerType = CharacterLayerType.from(templateConfiguration.getString("characterLayerType"));
            customFont = CustomFontsManager.getSharedInstance(context, characterLayerType.getCustomFontLanguage()).getDefaultCustomFont();    // Automatically assign the required custom font
        }

        // Wrap-content is re-applied after parsing so the view keeps wrapping its glyph whatever
        // the base parse set.
        elementViewLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        elementViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        getElementView().setLayoutParams(elementViewLayoutParams);

        return true;
    }

    // Drafts, rotation restore and duplicates come through here; the font comes from "customFont".
    @Override
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        if (!super.parseSavedInstanceStateConfiguration())
            return false;
        if (savedInstanceStateConfiguration.has("characterLayerType")) {
            // Unlike parseTemplateConfiguration, no default font is assigned from the type here.
            characterLayerType = CharacterLayerType.from(savedInstanceStateConfiguration.getString("characterLayerType"));
        }
        elementViewLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        elementViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getElementView().setLayoutParams(elementViewLayoutParams);
        return true;
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject config = super.toJsonObject();

        // The enum is stored as an object; JSONObject renders it through toString, the upper-case
        // name that CharacterLayerType.from reads back.
        config.put("characterLayerType", characterLayerType);
        return config;
    }

    public CharacterLayer(Editor editor, String text, int color, int textSize, CharacterLayerType characterLayerType, SimpleLayerCallbacks simpleLayerCallbacks) {
        // The text is passed as both display text and Unicode content, and the font is the default
        // of the type's language, so characterLayerType must be non-null.
        super(editor, text, text, color, textSize, CustomFontsManager.getSharedInstance(editor.context, characterLayerType.getCustomFontLanguage())
                .getDefaultCustomFont(), simpleLayerCallbacks);
        // The field is assigned only after the super constructor returns.
        this.characterLayerType = characterLayerType;
    }

    public CharacterLayer(Editor editor, JSONObject templateConfiguration, JSONObject layerConfiguration, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        // The type is set only if the parsed configuration contains "characterLayerType".
        super(editor, templateConfiguration, layerConfiguration, simpleLayerCallbacks);
    }
}
