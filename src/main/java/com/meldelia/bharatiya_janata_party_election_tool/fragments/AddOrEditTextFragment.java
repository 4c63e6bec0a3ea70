/*
 * A panel for typing the text of a text layer, either as a new layer (INSERT) or as an edit of an
 * existing one (UPDATE). The host calls setMode with a mode, a layer and a listener, and resetUi
 * then shows the matching buttons. The language chosen in the spinner flows through
 * setSelectedLanguage into setEtTextContentType. That method sets the input type, hooks the shared
 * LocaleTransliterator to the field or unhooks it, and shows or hides the quote and
 * transliteration controls. Insert, update, delete and cancel each report to parentListener, then
 * call onAddOrEditTextFragmentAlways, then set mode back to NONE. State outlives the fragment in
 * shared preferences (last language, tutorial flag, ASCII rule) and in TextLayer's static
 * latest-font fields.
 */
package com.meldelia.bharatiya_janata_party_election_tool.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.QuotesManager;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Editor;
import com.meldelia.bharatiya_janata_party_election_tool.editor.TextLayer;
import com.meldelia.bharatiya_janata_party_election_tool.models.QuoteItem;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFont;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontLanguage;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontsManager;
import com.meldelia.bharatiya_janata_party_election_tool.utils.LocaleTransliterator;
import com.meldelia.bharatiya_janata_party_election_tool.utils.UnicodeToAsciiConverter;
import com.meldelia.boilerplate.base.FbbAppCompatActivity;
import com.meldelia.boilerplate.base.FbbApplication;
import com.meldelia.boilerplate.base.FbbFragment;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.ArrayList;

/**
 * setMode must run before any action button is used, because every action reports through
 * parentListener and only setMode assigns it.
 */
public class AddOrEditTextFragment extends FbbFragment {

    /**
     * Shared-preferences key holding the toString of the last language used. It is written after
     * each insert or update and read back by setDefaultLanguage through CustomFontLanguage.from.
     */
    private static final String PREVIOUSLY_USED_LANGUAGE_STR = "PREVIOUSLY_USED_LANGUAGE_STR";
    public static final int DEFAULT_TEXT_SIZE = 44;
    /**
     * Empty text that setToInsertMode puts in the field, so each new insert session starts blank.
     */
    public static final String DEFAULT_TEXT_CONTENT = "";
    TextView tvHeaderDisplayName;

    /**
     * NONE means no edit session is open. In that state handleBackPressed lets the back press pass
     * through, setEtTextContentType does not grab focus, and the done button does nothing. Every
     * finishing action returns the mode to NONE.
     */
    public enum Mode {
        INSERT, UPDATE, NONE
    }

    /**
     * Preferences key for the rule that turns an all-ASCII insert into ENGLISH. It reads as true
     * when never stored.
     */
    private static final String SHALL_USE_ENGLISH_FONT_IF_ALL_ASCII = "SHALL_USE_ENGLISH_FONT_IF_ALL_ASCII";

    Mode mode;

    public EditText etTextContent;
    private View imgBackButton;
    private View imgDoneButton;

    private View llInsertButton;
    private View llUpdateButton;
    private View llDeleteButton;
    private View llChooseTextFromQuotes;
    private View llChooseFontFamily;

    CheckBox chkEnableTransliteration;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_add_or_edit_text, container, false);
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
        // The order of these calls matters. initializeLanguageArea ends in setEtTextContentType,
        // which uses llChooseTextFromQuotes from initializeButtons and llTransliterationOptions
        // from initializeTextContentArea, so those two must run first.
        mode = Mode.NONE;
        initializeTextViews();
        initializeButtons();
        initializeTextContentArea();
        initializeLanguageArea();
    }

    @Override
    protected void initializeTextViews() {
        tvHeaderDisplayName = (TextView) rootView.findViewById(R.id.tvHeaderDisplayName);
    }

    /**
     * The layer being edited in UPDATE mode; it is set to null in INSERT mode. doUpdate modifies
     * it, and doUpdate and doDelete hand it to the listener.
     */
    private TextLayer selectedTextLayer;

    Spinner spLanguage;
    ArrayAdapter<CustomFontLanguage> customFontLanguageArrayAdapter;
    /**
     * The current language. It drives the input setup, is the language reported on insert, and is
     * what gets saved as the previous language.
     */
    CustomFontLanguage selectedCustomFontLanguage;
    /**
     * The font picked in the font dialog during this session, or null. Insert and update apply it
     * and then clear it, so a pick never carries into the next session.
     */
    CustomFont selectedCustomFontToUse;


    protected void initializeLanguageArea() {
        spLanguage = (Spinner) rootView.findViewById(R.id.spLanguage);

        // The spinner lists CustomFontLanguage.getValuesAsList in order. Every setSelection in
        // this class finds its index in that same list, so positions match the adapter.
        customFontLanguageArrayAdapter = new ArrayAdapter<CustomFontLanguage>(getActivity(), R.layout.item_custom_font_language, R.id.textView, CustomFontLanguage.getValuesAsList());
        spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Any spinner change, whether by the user or by setSelection, goes through
                // setSelectedLanguage, so the input type follows the spinner.
                setSelectedLanguage((CustomFontLanguage) spLanguage.getAdapter().getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spLanguage.setAdapter(customFontLanguageArrayAdapter);
        // Runs after setAdapter, so the setSelection calls inside have items to select.
        setDefaultLanguage();


        // if only English, Hide the language layout
        if (FbbApplication.isEnglishBasedVersionOnly()) {
            ((View) spLanguage.getParent()).setVisibility(View.INVISIBLE);
        }

    }


    /**
     * Picks the starting language: the saved previous language if one is stored, otherwise the
     * device locale's language. It sets both the field state and the spinner position so the two
     * agree.
     */
    private void setDefaultLanguage() {
        String previousLanguage = FbbUtils.getStringFromSharedPreferences(getActivity(), PREVIOUSLY_USED_LANGUAGE_STR, null);
        log("setDefaultLanguage : " + previousLanguage);

        // if a previous saved value is there, use that
        if (!TextUtils.isEmpty(previousLanguage)) {
            CustomFontLanguage toSet = CustomFontLanguage.from(previousLanguage);
            setSelectedLanguage(toSet);
            spLanguage.setSelection(CustomFontLanguage.getValuesAsList().indexOf(toSet));
        }
        // else, use the locale language as default
        else {
            setSelectedLanguage(CustomFontLanguage.getLocaleLanguage());
            spLanguage.setSelection(CustomFontLanguage.getValuesAsList().indexOf(CustomFontLanguage.getLocaleLanguage()));
        }
    }

    /**
     * The single place the language changes. It stores the value, then immediately reapplies the
     * text field setup for it.
     */
    private void setSelectedLanguage(CustomFontLanguage customFontLanguage) {
        log("setSelectedLanguage : " + customFontLanguage);
        selectedCustomFontLanguage = customFontLanguage;
        setEtTextContentType();
    }

    /**
     * Non-null only while the tutorial is on screen. This stops a second tutorial being stacked on
     * top, and lets the back button close it.
     */
    private ShowcaseView showcaseViewForTypeLocaleLanguageTutorial;
    String IS_TYPE_LOCALE_LANGUAGE_TUTORIAL_SHOWN_ALREADY = "IS_TYPE_LOCALE_LANGUAGE_TUTORIAL_SHOWN_ALREADY";

    /**
     * Shows a one-time tutorial pointing at the quotes button. It is skipped in English-only
     * builds, skipped once the flag is saved, and skipped while one is already showing.
     */
    private void showTypeLocaleLanguageTutorialIfRequired() {
        // show only for actual versions, and only if not already shown
        if (!FbbApplication.isEnglishBasedVersionOnly()
                && !FbbUtils.getBooleanFromSharedPreferences(getActivity(), IS_TYPE_LOCALE_LANGUAGE_TUTORIAL_SHOWN_ALREADY, false)
                && showcaseViewForTypeLocaleLanguageTutorial == null
                ) {
            // The flag is saved before the tutorial is built, so it will not reappear later
            // however this one ends.
            FbbUtils.saveToSharedPreferences(getActivity(), IS_TYPE_LOCALE_LANGUAGE_TUTORIAL_SHOWN_ALREADY, true);

            // Targets the quotes button by its id in the activity's view tree.
            ViewTarget target = new ViewTarget(R.id.llChooseTextFromQuotes, getActivity());

            showcaseViewForTypeLocaleLanguageTutorial = new ShowcaseView.Builder(getActivity())
                    .setTarget(target)
                    .blockAllTouches()
                    .setContentTitle(getResources().getString(R.string.typeLocaleLanguageTutorialTitle))
                    .setContentText(getResources().getString(R.string.typeLocaleLanguageTutorialDescription))
                    .setStyle(R.style.CustomShowcaseTheme)
                    .setShowcaseEventListener(new OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                            log("onShowcaseViewHide");
                        }

                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                            FbbUtils.saveToSharedPreferences(getActivity(), IS_TYPE_LOCALE_LANGUAGE_TUTORIAL_SHOWN_ALREADY, true);
                            log("onShowcaseViewDidHide");
                            // Clearing the reference lets a later back press reach the normal back
                            // handling.
                            showcaseViewForTypeLocaleLanguageTutorial = null;
                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {
                            log("onShowcaseViewShow");
                        }

                        @Override
                        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                        }
                    })
                    .build();


            // setting a custom margin around button
            {
                // The dismiss button is placed at the bottom-right, 120 by 40 dp, with a 20 dp
                // margin on every side.
                RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(FbbUtils.convertDpToPixels(getActivity(), 120), FbbUtils.convertDpToPixels(getActivity(), 40));
                lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                int margin = FbbUtils.convertDpToPixels(getActivity(), 20);
                lps.setMargins(margin, margin, margin, margin);
                showcaseViewForTypeLocaleLanguageTutorial.setButtonPosition(lps);
            }

            // The title and description are forced above the highlighted button.
            showcaseViewForTypeLocaleLanguageTutorial.forceTextPosition(ShowcaseView.ABOVE_SHOWCASE);


        }
    }

    /**
     * Returns true only when a tutorial was showing and has now been hidden, so handleBackPressed
     * uses up that back press just to close it.
     */
    private boolean hideShowcaseViewForTypeLocaleLanguageTutorial() {
        if (showcaseViewForTypeLocaleLanguageTutorial != null) {
            showcaseViewForTypeLocaleLanguageTutorial.hide();
            showcaseViewForTypeLocaleLanguageTutorial = null;
            return true;
        }
        return false;
    }

    /**
     * Static and non-null while the font picker is open. This keeps a second picker from opening,
     * and lets the browse-fonts callback refresh the open one. Either the select callback or the
     * cancel callback clears it.
     */
    static SelectFontFamilyFragment selectFontFamilyFragment;

    private void showChooseFontFamilyDialog() {

        if (selectFontFamilyFragment == null) {
            // The picker gets the current language and its sample text in both Unicode and ASCII
            // form, for previewing fonts.
            selectFontFamilyFragment = SelectFontFamilyFragment
                    .newInstance(selectedCustomFontLanguage,
                            selectedCustomFontLanguage.getDefaultDisplayText(),
                            selectedCustomFontLanguage.getDefaultDisplayTextInAscii(),
                            new SelectFontFamilyFragment.SelectFontFamilyFragmentListener() {
                                @Override
                                public void onFontFamilySelected(CustomFont customFont) {
                                    // The font is only remembered here. doInsert and doUpdate
                                    // apply it later.
                                    selectedCustomFontToUse = customFont;
                                    selectFontFamilyFragment = null;
                                }

                                @Override
                                public void onGetMoreFontsClicked() {
                                    showDownloadedFontsManagerDialog();
                                }

                                @Override
                                public void onFontFamilyCancelled() {
                                    selectFontFamilyFragment = null;
                                }
                            });

            selectFontFamilyFragment.show(getActivity().getSupportFragmentManager(), "fragment_select_font_family_direct");
        }
    }


    /**
     * Opens the font-browsing dialog as a full-screen-style dialog that cannot be dismissed by
     * touching outside or pressing back. When it finishes, the font picker reloads its downloaded
     * fonts, but only if that picker is still visible.
     */
    protected void showDownloadedFontsManagerDialog() {
        BrowseNewFontsFragment browseNewFontsFragment = BrowseNewFontsFragment.newInstance(new BrowseNewFontsFragment.BrowseNewFontsFragmentListener() {
            @Override
            public void onBrowseNewFontsFragmentDone() {

                if (selectFontFamilyFragment != null && selectFontFamilyFragment.isVisible()) {
                    selectFontFamilyFragment.reloadDownloadedFonts();
                }
            }
        });
        browseNewFontsFragment.setCancelable(false);
        browseNewFontsFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
        browseNewFontsFragment.show(getFragmentManager(), "fragment_browse_new_fonts");
    }


    LinearLayout llTransliterationSuggestions;
    /**
     * Passed to the transliterator when listening starts. Its callbacks only log.
     */
    LocaleTransliterator.LocaleTransliteratorListener localeTransliteratorListener;


    View llTransliterationOptions;
    View llMoveCursorToLeftButton;
    View llMoveCursorToRightButton;
    /**
     * Follows the checkbox. It starts true, matching the checkbox's initial checked state.
     */
    protected boolean isTransliterationEnabled = true;

    protected void initializeTextContentArea() {
        etTextContent = (EditText) rootView.findViewById(R.id.etTextContent);

        llTransliterationSuggestions = (LinearLayout) rootView.findViewById(R.id.llTransliterationSuggestions);
        localeTransliteratorListener = new LocaleTransliterator.LocaleTransliteratorListener() {
            @Override
            public void onStartTransliterate(String queryText) {
                log("onStartTransliterate : " + queryText);
            }

            @Override
            public void onTransliterateError(String queryText, String errorMessage) {
                log("onTransliterateError : " + queryText + " , " + errorMessage);
            }

            @Override
            public void onTransliterateSuccessful(String queryText, String newWord, ArrayList<String> suggestions) {
                log("onTransliterateSuccessful : " + queryText + "," + newWord);
            }
        };

        llTransliterationOptions = rootView.findViewById(R.id.llTransliterationOptions);
        llMoveCursorToLeftButton = rootView.findViewById(R.id.llMoveCursorToLeftButton);
        llMoveCursorToRightButton = rootView.findViewById(R.id.llMoveCursorToRightButton);
        chkEnableTransliteration = (CheckBox) rootView.findViewById(R.id.chkEnableTransliteration);
        // Checked before its listener is attached, so this initial state does not call
        // setEtTextContentType.
        chkEnableTransliteration.setChecked(true);


        // Each ACTION_DOWN and each ACTION_MOVE steps the cursor one character, so sliding a held
        // finger keeps moving it. Returning true on ACTION_DOWN is what makes the view receive the
        // MOVE events that follow.
        llMoveCursorToLeftButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        moveEditTextCursorToLeft();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveEditTextCursorToLeft();
                        break;
                }
                return true;
            }
        });

        llMoveCursorToRightButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        moveEditTextCursorToRight();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveEditTextCursorToRight();
                        break;
                }
                return true;
            }
        });

        chkEnableTransliteration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isTransliterationEnabled = b;
                setEtTextContentType();
            }
        });

    }

    /**
     * Moves a collapsed cursor one place left from the selection start. For example, 3 becomes 2,
     * and at 0 it returns false. Any selected range collapses to a single cursor.
     */
    protected boolean moveEditTextCursorToLeft() {
        int selectionStart = etTextContent.getSelectionStart();
        if (selectionStart > 0) {
            etTextContent.setSelection(selectionStart - 1);
            return true;
        }
        return false;
    }

    /**
     * Moves one place right, up to the text length. For example, with 5 characters the cursor goes
     * from 4 to 5, but at 5 it returns false.
     */
    protected boolean moveEditTextCursorToRight() {
        int selectionStart = etTextContent.getSelectionStart();
        if (selectionStart < etTextContent.getText().length()) {
            etTextContent.setSelection(selectionStart + 1);
            return true;
        }
        return false;
    }


    /**
     * Reapplies the hint, input type, transliteration hookup and control visibility for the
     * current language and checkbox state. It runs on every language change and on every checkbox
     * toggle.
     */
    public void setEtTextContentType() {
        log("setEtTextContentType : " + selectedCustomFontLanguage);

        // The cursor position is remembered so it can be put back after the input type and
        // listeners change.
        int index = etTextContent.getSelectionStart();
        etTextContent.setHint("Type " + selectedCustomFontLanguage.getPlusEnglishCallingName(getActivity()) + " Here");

        switch (selectedCustomFontLanguage) {
            // transliteration is disabled for English
            case ENGLISH:
                // English stops the shared transliterator from watching the field, whatever the
                // checkbox says.
                LocaleTransliterator.getSharedInstance(getActivity()).stopListening();

                etTextContent.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                llChooseTextFromQuotes.setVisibility(View.GONE);
                llTransliterationOptions.setVisibility(View.GONE);
                break;

            // transliteration is available for all other languages
            default:
                // Outside English, the keyboard's own suggestions are turned off. The
                // transliterator's suggestion strip is the suggestion source here when
                // transliteration is enabled.
                etTextContent.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                if (isTransliterationEnabled) {
                    // The shared transliterator is bound to this field, the suggestion container
                    // and the chosen language. It is then asked to run a request for the current
                    // content if one is needed.
                    LocaleTransliterator.getSharedInstance(getActivity()).startListening(etTextContent, llTransliterationSuggestions, localeTransliteratorListener, selectedCustomFontLanguage);
                    LocaleTransliterator.getSharedInstance(getActivity()).doTransliterateRequestIfRequired(selectedCustomFontLanguage);
                } else {
                    LocaleTransliterator.getSharedInstance(getActivity()).stopListening();
                }

                // The quotes button appears only for non-English languages, and only while quotes
                // are not disabled.
                llChooseTextFromQuotes.setVisibility(Editor.isQuotesDisabled(getActivity()) ? View.GONE : View.VISIBLE);

                llTransliterationOptions.setVisibility(View.VISIBLE);
                break;

        }

        // getSelectionStart can be -1 when the field has no cursor, or beyond the new text, and
        // setSelection throws in those cases. The exception is logged and the cursor is left where
        // it is.
        try {
            etTextContent.setSelection(index);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The field grabs focus and the keyboard only during an open session, not during
        // initialisation when the mode is NONE.
        if (mode != Mode.NONE) {
            requestFocusIfRequired();
        }
    }


    private void setDefaultTextContent() {
        etTextContent.setText(DEFAULT_TEXT_CONTENT);
    }


    @Override
    protected void initializeButtons() {
        imgBackButton = rootView.findViewById(R.id.imgBackButton);
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doCancel();
            }
        });

        imgDoneButton = rootView.findViewById(R.id.imgDoneButton);
        imgDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The done button sends the action by mode and does nothing in NONE. doInsert and
                // doUpdate each check for empty text themselves.
                if (mode == Mode.INSERT) {
                    doInsert();
                } else if (mode == Mode.UPDATE) {
                    doUpdate();
                }
            }
        });

        llInsertButton = rootView.findViewById(R.id.llInsertButton);
        llInsertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(etTextContent.getText())) {
                    FbbUtils.showShortToast(getActivity(), "Text can't be empty");
                } else {
                    doInsert();
                }
            }
        });

        llUpdateButton = rootView.findViewById(R.id.llUpdateButton);
        llUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doUpdate();
            }
        });

        llCancelButton = rootView.findViewById(R.id.llCancelButton);
        llCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doCancel();
            }
        });

        llDeleteButton = rootView.findViewById(R.id.llDeleteButton);
        llDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doDelete();
            }
        });

        llChooseTextFromQuotes = rootView.findViewById(R.id.llChooseTextFromQuotes);
        llChooseTextFromQuotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChooseTextFromQuotesDialog();
            }
        });

        llChooseFontFamily = rootView.findViewById(R.id.llChooseFontFamily);
        llChooseFontFamily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChooseFontFamilyDialog();
            }
        });

    }

    /**
     * The quotes manager is loaded on first use behind a progress dialog. When loading finishes,
     * this method calls itself again; that second call finds the instance and opens the quote
     * picker.
     */
    private void showChooseTextFromQuotesDialog() {
        if (!QuotesManager.hasSharedInstance()) {
            log("Loading Quotes Manager instance");
            ((FbbAppCompatActivity) getActivity()).showProgressDialog("Loading Quotes", "Just a moment");
            QuotesManager.initSharedInstanceAsync(getActivity().getApplicationContext(), new QuotesManager.InitSingletonAsyncListener() {
                @Override
                public void onInitialized() {
                    log("onInitialized");
                    ((FbbAppCompatActivity) getActivity()).dismissProgressDialog();
                    showChooseTextFromQuotesDialog();
                }
            });
        } else {
            log("showChooseTextFromQuotesDialog already has quotes instance");

            SelectQuoteFragment selectQuoteFragment = SelectQuoteFragment.newInstance(null, new SelectQuoteFragment.SelectQuoteFragmentListener() {
                @Override
                public void onQuoteSelected(QuoteItem quoteItem) {
                    try {
                        // A chosen quote replaces the whole field with its Unicode text. Any
                        // failure is only logged.
                        etTextContent.setText(quoteItem.getTextContentInUnicode());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onQuoteCancelled() {

                }
            });

            selectQuoteFragment.show(getActivity().getSupportFragmentManager(), "fragment_select_quote_in_add_or_edit_text_fragment");
        }
    }

    /**
     * Order of back handling: first close a showing tutorial, then ignore the press when no
     * session is open, otherwise cancel the session and use up the press.
     */
    @Override
    public boolean handleBackPressed() {
        if (hideShowcaseViewForTypeLocaleLanguageTutorial()) {
            return true;
        } else if (mode == Mode.NONE) {
            return false;
        } else {
            doCancel();
            return true;
        }
    }


    AddOrEditTextFragmentListener parentListener;

    /**
     * Saves the transliterator's cached words, reports the cancel and then the always-callback,
     * and leaves the session.
     */
    private void doCancel() {
        log("doCancel");
        LocaleTransliterator.getSharedInstance(getActivity()).doSaveCurrentCachedWordsToSharedPrefs();
        parentListener.onAddOrEditTextFragmentCancelled();
        parentListener.onAddOrEditTextFragmentAlways();
        mode = Mode.NONE;
    }

    private void doInsert() {
        String textContent = etTextContent.getText().toString();

        log("doInsert  : " + textContent + " , " + selectedCustomFontLanguage);

        if (TextUtils.isEmpty(textContent)) {
            FbbUtils.showShortToast(getActivity(), "Text can't be empty");
        } else {
            // Trimming happens only if something remains afterwards. For example, "  Hi " becomes
            // "Hi", but "   " is kept as it is, because the empty check above has already passed.
            if (textContent.trim().length() != 0) {
                textContent = textContent.trim();
                log("Trimming text Content on Insert");
            }

            // In builds that are not English-only, with the rule on, the locale language selected
            // and all-ASCII text, the language switches to ENGLISH. For example, typing "Hello"
            // with the locale language selected is inserted and saved as ENGLISH.
            if (!FbbApplication.isEnglishBasedVersionOnly() // this setting should be used only if not a English only version
                    && shallUseEnglishFontIfTextIsAllAsciiInAddTextLayerLogic(getActivity())
                    && selectedCustomFontLanguage == CustomFontLanguage.getLocaleLanguage()
                    && FbbUtils.isStringAsciiOnly(textContent)) {

                selectedCustomFontLanguage = CustomFontLanguage.ENGLISH;
            }

            // A picked font becomes the static latest font for its own language, which may differ
            // from the language being inserted.
            if (selectedCustomFontToUse != null) {
                // even if it is same as current 'selectedCustomFontLanguage' , we save it in as new default so that the option persists
                if (selectedCustomFontToUse.getLanguage() == CustomFontLanguage.ENGLISH) {
                    TextLayer.LATEST_CUSTOM_FONT_ENGLISH = selectedCustomFontToUse;
                } else {
                    TextLayer.LATEST_CUSTOM_FONT_LOCALE = selectedCustomFontToUse;
                }

            }

            // Saves the final language, after any ASCII switch, so the next session starts with
            // it.
            FbbUtils.saveToSharedPreferences(getActivity(), PREVIOUSLY_USED_LANGUAGE_STR, selectedCustomFontLanguage.toString());
            selectedCustomFontToUse = null;
            LocaleTransliterator.getSharedInstance(getActivity()).doSaveCurrentCachedWordsToSharedPrefs();
            parentListener.onAddOrEditTextFragmentInserted(textContent,
                    selectedCustomFontLanguage);
            parentListener.onAddOrEditTextFragmentAlways();
            mode = Mode.NONE;
        }

    }

    /**
     * Splits by language. HINDI converts the text to ASCII asynchronously and finishes the update
     * in the callback. Other non-English languages and English store the Unicode text as both
     * forms. The English branch also saves the transliterator's cache and does not clear the
     * picked font.
     */
    private void doUpdate() {
        log("doUpdate");

        if (TextUtils.isEmpty(etTextContent.getText())) {
            FbbUtils.showShortToast(getActivity(), "Text can't be empty");
        } else {

            String textContentInUnicode = etTextContent.getText().toString();
            if (textContentInUnicode.trim().length() != 0) {
                textContentInUnicode = textContentInUnicode.trim();
                log("Trimming text Content on Update");
            }


            if (selectedCustomFontLanguage == CustomFontLanguage.HINDI) {
                UnicodeToAsciiConverter.getSharedInstance(getActivity()).doConversion(textContentInUnicode, new UnicodeToAsciiConverter.DoConversionListener() {
                    @Override
                    public void onConverted(String originalStr, String asciiStr) {
                        // The layer gets both forms: the original Unicode and its ASCII
                        // conversion.
                        selectedTextLayer.setTextContent(originalStr, asciiStr);

                        // Font rule: a picked font wins if its language matches; otherwise, if the
                        // layer's font belongs to another language, it gets that language's
                        // default font; otherwise the font is kept. For example, a layer with an
                        // English font updated as Hindi with nothing picked gets the default Hindi
                        // font.
                        if (selectedCustomFontToUse != null && selectedCustomFontToUse.getLanguage() == selectedCustomFontLanguage) {
                            selectedTextLayer.setCustomFont(selectedCustomFontToUse);
                        } else if (selectedTextLayer.getCustomFont().getLanguage() != selectedCustomFontLanguage) {
                            selectedTextLayer.setCustomFont(CustomFontsManager.getSharedInstance(getActivity(), selectedCustomFontLanguage).getDefaultCustomFont());
                        }

                        selectedCustomFontToUse = null;
                        parentListener.onAddOrEditTextFragmentUpdated(selectedTextLayer);
                        parentListener.onAddOrEditTextFragmentAlways();
                        mode = Mode.NONE;

                    }
                });
            } else if (selectedCustomFontLanguage != CustomFontLanguage.ENGLISH) {

                selectedTextLayer.setTextContent(textContentInUnicode, textContentInUnicode);

                if (selectedCustomFontToUse != null && selectedCustomFontToUse.getLanguage() == selectedCustomFontLanguage) {
                    selectedTextLayer.setCustomFont(selectedCustomFontToUse);
                } else if (selectedTextLayer.getCustomFont().getLanguage() != selectedCustomFontLanguage) {
                    selectedTextLayer.setCustomFont(CustomFontsManager.getSharedInstance(getActivity(), selectedCustomFontLanguage).getDefaultCustomFont());
                }

                selectedCustomFontToUse = null;
                parentListener.onAddOrEditTextFragmentUpdated(selectedTextLayer);
                parentListener.onAddOrEditTextFragmentAlways();
                mode = Mode.NONE;
            } else {
                selectedTextLayer.setTextContent(textContentInUnicode, textContentInUnicode);

                if (selectedCustomFontToUse != null && selectedCustomFontToUse.getLanguage() == selectedCustomFontLanguage) {
                    selectedTextLayer.setCustomFont(selectedCustomFontToUse);
                } else if (selectedTextLayer.getCustomFont().getLanguage() != selectedCustomFontLanguage) {
                    selectedTextLayer.setCustomFont(CustomFontsManager.getSharedInstance(getActivity(), selectedCustomFontLanguage).getDefaultCustomFont());
                }

                LocaleTransliterator.getSharedInstance(getActivity()).doSaveCurrentCachedWordsToSharedPrefs();

                parentListener.onAddOrEditTextFragmentUpdated(selectedTextLayer);
                parentListener.onAddOrEditTextFragmentAlways();
                mode = Mode.NONE;
            }


            // Runs straight away for every branch, so for HINDI the language is saved before the
            // conversion callback finishes the update.
            FbbUtils.saveToSharedPreferences(getActivity(), PREVIOUSLY_USED_LANGUAGE_STR, selectedCustomFontLanguage.toString());
        }
    }

    /**
     * Reports the edited layer for removal, then the always-callback, and leaves the session. No
     * confirmation is asked.
     */
    private void doDelete() {
        log("doDelete");
        parentListener.onAddOrEditTextFragmentDeleted(selectedTextLayer);
        parentListener.onAddOrEditTextFragmentAlways();
        mode = Mode.NONE;
    }

    /**
     * Hides the keyboard only when the field actually has focus. Otherwise nothing happens.
     */
    public void clearFocusIfRequired() {
        if (etTextContent != null && etTextContent.hasFocus()) {
            etTextContent.clearFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etTextContent.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the field at once, but shows the keyboard 100 ms later, and only if the activity has
     * not finished by then.
     */
    public void requestFocusIfRequired() {
        if (etTextContent != null) {
            etTextContent.requestFocus();
            // not immediately, but after a small delay
            etTextContent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isActivityFinished()) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(etTextContent, 0); // 0 => Means that it will not use an 'implicit flag'
                    }
                }
            }, 100);
        }
    }

    /**
     * Entry point for a session. Mode and listener are stored before resetUi, because the UI setup
     * reads the mode.
     */
    public void setMode(Mode mode, TextLayer textLayer, AddOrEditTextFragmentListener parentListener) {
        this.mode = mode;
        this.parentListener = parentListener;
        resetUi(textLayer);
    }

    /**
     * All action buttons and the quotes button are hidden first, and the mode-specific setup shows
     * the ones it needs. In NONE they all stay hidden. The quotes button comes back through
     * setEtTextContentType for non-English languages.
     */
    private void resetUi(TextLayer textLayer) {

        llInsertButton.setVisibility(View.GONE);
        llUpdateButton.setVisibility(View.GONE);
        llDeleteButton.setVisibility(View.GONE);
        llChooseTextFromQuotes.setVisibility(View.GONE);

        switch (mode) {

            case INSERT:
                setToInsertMode();
                break;

            case UPDATE:
                setToUpdateMode(textLayer);
                break;

        }
    }

    private View llCancelButton;

    /**
     * Clears any edited layer, blanks the text, restores the default language and, after 500 ms,
     * offers the tutorial if the activity is still alive.
     */
    private void setToInsertMode() {

        selectedTextLayer = null;

        tvHeaderDisplayName.setText("Add New Text");
        llInsertButton.setVisibility(View.VISIBLE);

        setDefaultTextContent();
        setDefaultLanguage();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isActivityFinished()) {
                    showTypeLocaleLanguageTutorialIfRequired();
                }
            }
        }, 500);
    }

    /**
     * Loads the layer's Unicode text and takes the language from the layer's font, not from the
     * saved previous language.
     */
    private void setToUpdateMode(TextLayer textLayer) {
        selectedTextLayer = textLayer;

        tvHeaderDisplayName.setText("Update Text");
        llUpdateButton.setVisibility(View.VISIBLE);
        llDeleteButton.setVisibility(View.VISIBLE);

        etTextContent.setText(textLayer.getTextContentInUnicode());
        // The spinner is moved and the language is also set directly, so the state is correct now
        // rather than only when the spinner's listener fires.
        spLanguage.setSelection(CustomFontLanguage.getValuesAsList().indexOf(textLayer.getCustomFont().getLanguage()));
        setSelectedLanguage(textLayer.getCustomFont().getLanguage());

        log("setToUpdateMode (" + textLayer.getCustomFont() + ") : " + CustomFontsManager.getSharedInstance(getActivity(), selectedCustomFontLanguage).getInbuiltCustomFonts().indexOf(textLayer.getCustomFont()));
    }


    public static AddOrEditTextFragment newInstance() {
        AddOrEditTextFragment fragment = new AddOrEditTextFragment();
        return fragment;
    }

    /**
     * Reads the ASCII-to-English rule used by doInsert. It defaults to true when never set.
     */
    public static Boolean shallUseEnglishFontIfTextIsAllAsciiInAddTextLayerLogic(Context context) {
        return FbbUtils.getBooleanFromSharedPreferences(context, SHALL_USE_ENGLISH_FONT_IF_ALL_ASCII, true);
    }

    public static void setUseEnglishFontIfTextIsAllAsciiInAddTextLayerLogic(Context context, boolean enabled) {
        FbbUtils.saveToSharedPreferences(context, SHALL_USE_ENGLISH_FONT_IF_ALL_ASCII, enabled);
    }


    /**
     * Each finishing action calls one of the first four methods and then
     * onAddOrEditTextFragmentAlways, so the host can do shared cleanup in one place.
     */
    public interface AddOrEditTextFragmentListener {
        /**
         * Gets the trimmed text and the final language, which may already be switched to ENGLISH.
         * No layer exists yet for an insert.
         */
        public void onAddOrEditTextFragmentInserted(String textContentInUnicode, CustomFontLanguage customFontLanguage);

        public void onAddOrEditTextFragmentUpdated(TextLayer textLayer);

        public void onAddOrEditTextFragmentDeleted(TextLayer textLayer);

        public void onAddOrEditTextFragmentCancelled();

        public void onAddOrEditTextFragmentAlways();
    }
}
