/*
 * Presents a full-screen dialog in which the user picks a character layer type from a spinner and
 * then a character from a grid drawn in that type's default custom font, passes both to the
 * listener and closes. newInstance stores the listener and the current selections. initialize
 * builds the spinner and grid, then sets the spinner position, which leads to
 * setSelectedCharacterLayerType. That method refills the supportedCharacters list shared with
 * CustomFontTextAdapter, gives the adapter the new font and notifies it, so the grid shows the
 * characters of the most recently chosen type. The grid must exist before that selection fires,
 * since the handler uses customFontTextAdapter and gvItems.
 */
package com.meldelia.bharatiya_janata_party_election_tool.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.editor.CharacterLayer;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFont;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontsManager;
import com.meldelia.boilerplate.base.FbbDialogFragment;
import com.meldelia.boilerplate.utils.FbbUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectCharacterFragment extends FbbDialogFragment {
    public interface SelectCharacterFragmentListener {
        public void onCharacterSelected(CharacterLayer.CharacterLayerType selectedCharacterLayerType, Character character);

        public void onCharacterCancelled();
    }

    /**
     * Null here makes onCreate dismiss the dialog; it is called directly when a character is
     * tapped.
     */
    SelectCharacterFragmentListener parentListener;

    CharacterLayer.CharacterLayerType selectedCharacterLayerType;
    Character selectedCharacter;

    Spinner spSelectedCharacterLayerType;
    GridView gvItems;

    ArrayAdapter<CharacterLayer.CharacterLayerType> characterLayerTypeArrayAdapter;
    List<CharacterLayer.CharacterLayerType> characterLayerTypes;
    CustomFontTextAdapter customFontTextAdapter;

    /**
     * Same list instance the grid adapter reads, refilled in place on each type change.
     */
    List<Character> supportedCharacters;
    CustomFont customFont;

    /**
     * Listener and selections live only in fields, not arguments, so they are lost if the system
     * recreates the fragment, which then closes in onCreate.
     */
    public static SelectCharacterFragment newInstance(CharacterLayer.CharacterLayerType selectedCharacterLayerType, Character selectedCharacter, SelectCharacterFragmentListener parentListener) {
        SelectCharacterFragment fragment = new SelectCharacterFragment();
        fragment.parentListener = parentListener;
        fragment.selectedCharacterLayerType = selectedCharacterLayerType;
        fragment.selectedCharacter = selectedCharacter;
        return fragment;
    }

    /**
     * A picker the system recreates, for example on rotation, has no listener, so it closes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (parentListener == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_character, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeCharacterLayerTypesSpinner();
        initializeMemeGridView();

        // indexOf gives -1 when selectedCharacterLayerType is null or absent, and the spinner then
        // falls back to position 2 of the enum's declaration order.
        int selection = characterLayerTypes.indexOf(selectedCharacterLayerType);
        if (selection != -1) {
            spSelectedCharacterLayerType.setSelection(selection);
        } else {
            spSelectedCharacterLayerType.setSelection(2);
        }
    }

    @Override
    protected void initializeVariables() {
        // Created fresh on each view creation before the adapter receives it; later changes mutate
        // this instance instead of replacing it, so the adapter sees them.
        supportedCharacters = new ArrayList<>();
    }

    protected void initializeCharacterLayerTypesSpinner() {
        spSelectedCharacterLayerType = (Spinner) rootView.findViewById(R.id.spSelectedCharacterLayerType);
        // Spinner positions follow enum declaration order, so a position maps straight back to a
        // type through this list.
        characterLayerTypes = Arrays.asList(CharacterLayer.CharacterLayerType.values());
        // Resource id 0 is passed because both overrides inflate their own row. Each call inflates
        // a fresh row showing the enum constant's name, without reusing convertView.
        characterLayerTypeArrayAdapter = new ArrayAdapter<CharacterLayer.CharacterLayerType>(getActivity(), 0, characterLayerTypes) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                CharacterLayer.CharacterLayerType characterLayerType = characterLayerTypes.get(position);
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_character_layer_type, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.textView);
                textView.setText(characterLayerType.name());
                return convertView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CharacterLayer.CharacterLayerType characterLayerType = characterLayerTypes.get(position);
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_character_layer_type, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.textView);
                textView.setText(characterLayerType.name());
                return convertView;
            }
        };
        // The listener is attached before the adapter, so the selection set later in initialize
        // reaches setSelectedCharacterLayerType.
        spSelectedCharacterLayerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setSelectedCharacterLayerType(characterLayerTypes.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spSelectedCharacterLayerType.setAdapter(characterLayerTypeArrayAdapter);
    }

    public void setSelectedCharacterLayerType(CharacterLayer.CharacterLayerType selectedCharacterLayerType) {
        this.selectedCharacterLayerType = selectedCharacterLayerType;
        // The font comes from the shared manager for the type's language, so changing the type can
        // change both the glyphs and the character set.
        customFont = CustomFontsManager.getSharedInstance(getActivity(), this.selectedCharacterLayerType.getCustomFontLanguage()).getDefaultCustomFont();
        supportedCharacters.clear();
        // Each char is boxed to Character, so the indexOf below compares with equals; if
        // selectedCharacter is 'A' and it is the third supported character, selection is 2 and the
        // grid scrolls there.
        for (char character : customFont.getSupportedCharacters()) {
            supportedCharacters.add(character);
        }
        // The font is set before notifying so that rows rebuilt by the refresh use the new
        // typeface.
        customFontTextAdapter.setCustomFont(customFont);
        customFontTextAdapter.notifyDataSetChanged();
        if (selectedCharacter != null) {
            int selection = supportedCharacters.indexOf(selectedCharacter);
            if (selection != -1) {
                gvItems.smoothScrollToPosition(selection);
            }
        }
    }

    private void initializeMemeGridView() {
        gvItems = (GridView) rootView.findViewById(R.id.gvItems);
        customFontTextAdapter = new CustomFontTextAdapter(getActivity(), supportedCharacters, selectedCharacter);
        gvItems.setAdapter(customFontTextAdapter);
        gvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns Object, so the cast restores the Character the list holds; the
                // type reported is the one currently chosen in the spinner.
                parentListener.onCharacterSelected(selectedCharacterLayerType, (Character) customFontTextAdapter.getItem(position));
                dismiss();
            }
        });

        if (selectedCharacter != null) {
            int index = supportedCharacters.indexOf(selectedCharacter);
            log("smoothScrollToPosition index  : " + index + " , " + selectedCharacter);
            if (index != -1) {
                gvItems.smoothScrollToPosition(index);
            }
        }
    }

    /**
     * Reads the list it was given by reference, so clearing and refilling it in the fragment
     * followed by notifyDataSetChanged updates the grid.
     */
    static class CustomFontTextAdapter extends BaseAdapter {
        Context context;
        List<Character> items;
        CustomFont customFont;
        Character selectedCharacter;
        LayoutInflater layoutInflater;

        public CustomFontTextAdapter(Context context, List<Character> items, Character selectedCharacter) {
            this.context = context;
            this.items = items;
            // No font until the first type selection; rows built before then are only logged and
            // keep the default typeface.
            this.customFont = null;
            this.selectedCharacter = selectedCharacter;
            this.layoutInflater = LayoutInflater.from(context);
        }

        public void setCustomFont(CustomFont customFont) {
            this.customFont = customFont;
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
            // All items report id 0; selection is resolved by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Character item = (Character) getItem(position);
            // A new TextView is inflated on every call and convertView is never reused, so each
            // row picks up the current font.
            TextView viewToReturn = (TextView) layoutInflater.inflate(R.layout.item_tv_select_meme, parent, false);
            // Concatenating with an empty string turns the Character into its one-character
            // String.
            viewToReturn.setText("" + item);
            if (customFont != null) {
                viewToReturn.setTypeface(customFont.getTypeface(context));
            } else {
                FbbUtils.log("CustomFont is null   -- " + customFont + "  -- " + selectedCharacter);
            }
            // equals compares the boxed values, so a different Character instance holding the same
            // char is still highlighted.
            if (selectedCharacter != null && item.equals(selectedCharacter)) {
                viewToReturn.setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
            }
            return viewToReturn;
        }
    }
}
