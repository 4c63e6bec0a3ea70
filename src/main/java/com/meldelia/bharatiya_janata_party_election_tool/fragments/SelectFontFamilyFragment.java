/*
 * Shows one language's fonts as a full-screen list of samples. It reports the tapped CustomFont, a
 * cancel, or a request for more fonts to the listener passed to newInstance. customFonts is both
 * the list the click handler indexes and the backing list of CustomFontsAdapter. loadCustomFonts
 * therefore refills it in place and then notifies the adapter. The first load happens while the
 * view is built, and later loads come through reloadDownloadedFonts.
 */
package com.meldelia.bharatiya_janata_party_election_tool.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFont;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontLanguage;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontsManager;
import com.meldelia.boilerplate.base.FbbDialogFragment;

import java.util.ArrayList;

/**
 * Lists the fonts of one language (inbuilt first, then downloaded), each showing the caller's
 * sample text in that font: the Unicode form, or the ASCII form for legacy-encoded fonts. "Get
 * more fonts" leaves this open and asks the listener to open the font browser, which then calls
 * reloadDownloadedFonts.
 */
public class SelectFontFamilyFragment extends FbbDialogFragment {

    public interface SelectFontFamilyFragmentListener {
        void onFontFamilySelected(CustomFont customFont);

        void onGetMoreFontsClicked();

        void onFontFamilyCancelled();
    }

    /**
     * Language, both sample strings and the listener are kept in fields only. A recreated instance
     * therefore has none of them and closes in onCreate.
     */
    public static SelectFontFamilyFragment newInstance(CustomFontLanguage customFontLanguage, String displayTextInUnicode, String displayTextInAscii, SelectFontFamilyFragmentListener listener) {
        SelectFontFamilyFragment selectFontFamilyFragment = new SelectFontFamilyFragment();
        selectFontFamilyFragment.customFontLanguage = customFontLanguage;
        selectFontFamilyFragment.displayTextInUnicode = displayTextInUnicode;
        selectFontFamilyFragment.displayTextInAscii = displayTextInAscii;
        selectFontFamilyFragment.parentListener = listener;
        return selectFontFamilyFragment;
    }

    CustomFontLanguage customFontLanguage;
    /**
     * Either sample may be null. getView then only skips the upper-casing step for it.
     */
    String displayTextInUnicode;
    String displayTextInAscii;
    SelectFontFamilyFragmentListener parentListener;

    ListView lvCustomFonts;
    CustomFontsAdapter customFontsAdapter;
    /**
     * This same list object is handed to CustomFontsAdapter's constructor. It must be changed in
     * place (clear, addAll) and never replaced, or the adapter and the click handler would see
     * different lists.
     */
    ArrayList<CustomFont> customFonts = new ArrayList<>();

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
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // Must be requested before the dialog gets its content view, hence here rather than in
        // onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the dialog window to full screen once it exists. getDialog is null when
            // the fragment is not shown as a dialog.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        // initialize looks views up in rootView, so inflation must come first.
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_font_family, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeButtons();
        // initializeListViews comes last because it needs lvCustomFonts from initializeVariables
        // and it runs the first load.
        initializeListViews();
    }

    @Override
    protected void initializeVariables() {
        lvCustomFonts = (ListView) rootView.findViewById(R.id.lvSelectFontFamilyItems);
    }

    @Override
    protected void initializeButtons() {
        rootView.findViewById(R.id.imgSelectFontFamilyCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackPressed();
            }
        });
        rootView.findViewById(R.id.tvSelectFontFamilyGetMoreFonts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker is not dismissed here. It is still open when the caller later calls
                // reloadDownloadedFonts.
                parentListener.onGetMoreFontsClicked();
            }
        });
    }

    @Override
    protected void initializeListViews() {
        customFontsAdapter = new CustomFontsAdapter();
        lvCustomFonts.setAdapter(customFontsAdapter);
        lvCustomFonts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match customFonts because the adapter reads that same list. Inbuilt
                // fonts take the first positions and downloaded ones follow.
                parentListener.onFontFamilySelected(customFonts.get(position));
                dismiss();
            }
        });
        loadCustomFonts();
    }

    /**
     * Lists the language's fonts again, picking up the ones downloaded since this was opened.
     */
    public void reloadDownloadedFonts() {
        log("reloadDownloadedFonts");
        // Before onCreateView has run there is no adapter to notify, so such calls are skipped.
        // The first load in initializeListViews then picks up whatever has been downloaded by that
        // time.
        if (customFontsAdapter != null) {
            loadCustomFonts();
        }
    }

    private void loadCustomFonts() {
        CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(getActivity().getApplicationContext(), customFontLanguage);
        // Cleared first so that a reload replaces the entries instead of appending duplicates.
        customFonts.clear();
        customFonts.addAll(customFontsManager.getInbuiltCustomFonts());
        customFonts.addAll(customFontsManager.getDownloadedCustomFonts());
        customFontsAdapter.notifyDataSetChanged();
    }

    private void handleBackPressed() {
        // Both the close button and back come here, so the listener sees a cancel either way.
        parentListener.onFontFamilyCancelled();
        dismiss();
    }

    class CustomFontsAdapter extends ArrayAdapter<CustomFont> {
        CustomFontsAdapter() {
            // customFonts becomes the adapter's backing list. Resource id 0 is not used because
            // getView is overridden and inflates item_picker_font_family itself.
            super(getActivity(), 0, customFonts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused as is; only its typeface and text are reset below.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_picker_font_family, parent, false);
            }
            CustomFont customFont = getItem(position);
            // Unicode-capable fonts show the Unicode sample, the others the ASCII one. For an
            // upper-case-only font, a sample such as "Vote" is shown as "VOTE".
            String text = customFont.isUnicodeSupported() ? displayTextInUnicode : displayTextInAscii;
            if (text != null && customFont.isUpperCaseOnly()) {
                text = text.toUpperCase();
            }
            TextView tvSample = (TextView) view.findViewById(R.id.tvSelectFontFamilyItemSample);
            tvSample.setTypeface(customFont.getTypeface(getContext()));
            tvSample.setText(text);
            return view;
        }
    }
}
