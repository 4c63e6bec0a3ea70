/*
 * Hosts a poster editor and acts as the single callback target for it, its layers and its dialogs.
 * Once the container is laid out, a start is chosen: saved rotation state, an exported work's
 * encrypted configuration, an image, shared text, or a choice from the start picker. Every start
 * ends in buildEditor, which replaces the editor field. The add dialog, the chooser grids and the
 * fragments create layers and hand them to editor.addLayer, while double taps reopen a layer's own
 * editor. The export, draft, template and watermark-removal routes report back through the same
 * callbacks, and the back key asks to keep unsaved work as a draft.
 */
package com.meldelia.bharatiya_janata_party_election_tool.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AdNetworkManager;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AdmobInfo;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AudienceNetworkInfo;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.BackgroundFramesManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.ClipArtsManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.ExportedEditorImagesManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.WatermarksManager;
import com.meldelia.bharatiya_janata_party_election_tool.editor.BackgroundFrameLayer;
import com.meldelia.bharatiya_janata_party_election_tool.editor.CharacterLayer;
import com.meldelia.bharatiya_janata_party_election_tool.editor.ClipArtLayer;
import com.meldelia.bharatiya_janata_party_election_tool.editor.DefaultWatermarkLayer;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Editor;
import com.meldelia.bharatiya_janata_party_election_tool.editor.EditorLayoutPreset;
import com.meldelia.bharatiya_janata_party_election_tool.editor.ImageLayer;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Layer;
import com.meldelia.bharatiya_janata_party_election_tool.editor.PencilSketchLayer;
import com.meldelia.bharatiya_janata_party_election_tool.editor.TaggedImageLayer;
import com.meldelia.bharatiya_janata_party_election_tool.editor.TextLayer;
import com.meldelia.bharatiya_janata_party_election_tool.editor.WatermarkLayer;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.AddOrEditPencilSketchFragment;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.AddOrEditTextFragment;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.MyWorksFragment;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.SelectCharacterFragment;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.SelectTaggedImageInViewPagerFragment;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.StartNewEditorFragment;
import com.meldelia.bharatiya_janata_party_election_tool.layer_animations.FadeInAndRotate3DHorizontalOverallLayerAnimation;
import com.meldelia.bharatiya_janata_party_election_tool.layer_animations.FadeInAndRotate3DVerticalOverallLayerAnimation;
import com.meldelia.bharatiya_janata_party_election_tool.layer_animations.FadeInOverallLayerAnimation;
import com.meldelia.bharatiya_janata_party_election_tool.layer_animations.LayerAnimation;
import com.meldelia.bharatiya_janata_party_election_tool.layer_animations.SlideInFromBottomLeftOverallLayerAnimation;
import com.meldelia.bharatiya_janata_party_election_tool.layer_animations.SlideInFromBottomOverallLayerAnimation;
import com.meldelia.bharatiya_janata_party_election_tool.layer_animations.SlideInFromBottomRightOverallLayerAnimation;
import com.meldelia.bharatiya_janata_party_election_tool.layer_animations.SlideInFromLeftOverallLayerAnimation;
import com.meldelia.bharatiya_janata_party_election_tool.layer_animations.SlideInFromRightOverallLayerAnimation;
import com.meldelia.bharatiya_janata_party_election_tool.layer_animations.SlideInFromTopLeftOverallLayerAnimation;
import com.meldelia.bharatiya_janata_party_election_tool.layer_animations.SlideInFromTopOverallLayerAnimation;
import com.meldelia.bharatiya_janata_party_election_tool.layer_animations.SlideInFromTopRightOverallLayerAnimation;
import com.meldelia.bharatiya_janata_party_election_tool.models.BackgroundFrame;
import com.meldelia.bharatiya_janata_party_election_tool.models.BackgroundFrameCategory;
import com.meldelia.bharatiya_janata_party_election_tool.models.ClipArt;
import com.meldelia.bharatiya_janata_party_election_tool.models.ClipArtCategory;
import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImage;
import com.meldelia.bharatiya_janata_party_election_tool.models.RemoveDefaultWatermarkType;
import com.meldelia.bharatiya_janata_party_election_tool.models.TaggedImage;
import com.meldelia.bharatiya_janata_party_election_tool.models.Template;
import com.meldelia.bharatiya_janata_party_election_tool.models.TemplateCategory;
import com.meldelia.bharatiya_janata_party_election_tool.models.WatermarkItem;
import com.meldelia.bharatiya_janata_party_election_tool.utils.AESHelper;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFont;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontLanguage;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontsManager;
import com.meldelia.bharatiya_janata_party_election_tool.utils.LocaleTransliterator;
import com.meldelia.bharatiya_janata_party_election_tool.utils.UnicodeToAsciiConverter;
import com.meldelia.boilerplate.base.FbbAppCompatActivity;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.BasicNetworkType;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.Size;
import com.meldelia.boilerplate.utils.UserRegistrationManager;
import com.meldelia.boilerplate.widgets.zoomablelayout.ZoomLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts one Editor. Without a start handed over in the intent it shows StartNewEditorFragment
 * first; the editor is built from the choice made there (or from the intent, or from the state
 * saved before a rotation).
 */
public class EditorActivity extends FbbAppCompatActivity implements
        Editor.EditorCallbacks,
        Layer.SimpleLayerCallbacks,
        StartNewEditorFragment.StartNewEditorFragmentListener,
        AddOrEditTextFragment.AddOrEditTextFragmentListener,
        AddOrEditPencilSketchFragment.AddOrEditPencilSketchFragmentListener {

    /**
     * Intent extra holding the exported work's id as a long; the id in decimal names its folder
     * under the exported images directory, where a config.dat may make it reopen as an editor.
     */
    private static final String EXPORTED_EDITOR_IMAGE_ID = "EXPORTED_EDITOR_IMAGE_ID";
    /**
     * Intent extra with the shared text; its presence is what selects the shared-text start in
     * startEditor.
     */
    private static final String PROCESS_TEXT_CONTENT = "PROCESS_TEXT_CONTENT";
    /**
     * Boolean intent extra; when it is missing, getBooleanExtra reads it as false and the text is
     * inserted as it is.
     */
    private static final String PROCESS_TEXT_TRANSLITERATE = "PROCESS_TEXT_TRANSLITERATE";
    /**
     * The key Editor.onSaveInstanceState writes.
     */
    private static final String EDITOR_CONFIGURATION = "editorConfiguration";
    /**
     * Name of the encrypted configuration file inside a draft or exported-work folder; whether it
     * exists decides if an exported work reopens as an editable poster or only as its image.
     */
    private static final String DRAFT_CONFIGURATION_FILE_NAME = "config.dat";
    /**
     * Tag that initializeFragments adds the text fragment under, and by which it finds the
     * restored fragment again after the activity is recreated.
     */
    private static final String FRAGMENT_ADD_OR_EDIT_TEXT = "fragment_add_or_edit_text";
    /**
     * Ends a word for the transliterator (as LocaleTransliterator's word-end punctuation).
     */
    private static final String AFTER_WORD_END_REGEX = "(?<=[\\s.,!?;:)\"'\u0964])";

    /**
     * Null until startEditor or a start picker callback builds it. Most handlers dereference it
     * without a check; only onStartNewEditorCancelled, onBackPressed and onSaveInstanceState test
     * it for null first.
     */
    Editor editor;
    /**
     * Its laid-out width and height are the maximum size passed to the editor, so it must be
     * measured before buildEditor runs.
     */
    FrameLayout flEditorContainer;
    /**
     * The zoomable view the editor builds its canvas in.
     */
    ZoomLayout zlEditor;
    /**
     * This panel and the floating overlay panel below are handed to Editor, which places its own
     * buttons in them.
     */
    FrameLayout flEditorButtonPanel;
    FrameLayout flEditorLayerFloatingOverlayButtonPanel;
    /**
     * Container of the embedded text fragment; showAddOrEditTextFragment makes it visible and
     * onAddOrEditTextFragmentAlways sets it back to GONE.
     */
    View flAddOrEditTextFragmentContainer;

    /**
     * Set in onCreate by initializeFragments and kept for the whole session; onBackPressed calls
     * it without a null check, relying on that order.
     */
    AddOrEditTextFragment addOrEditTextFragment;
    /**
     * Created on first use and then reused, so every later return to the picker shows the same
     * instance.
     */
    StartNewEditorFragment startNewEditorFragment;
    /**
     * The purchase currently in progress, if any; a new purchase releases the previous one first,
     * onDestroy releases it, and onActivityResult offers results to it before the default
     * handling.
     */
    MainActivity.InAppBillingPurchase inAppBillingPurchase;

    /**
     * The add dialog lists these in declaration order, leaving out TAGGED_IMAGE when meme images
     * are disabled, so a dialog index maps through that filtered list and not through values().
     */
    enum AddItemType {
        TEXT("Text"), CHARACTER("Character"), IMAGE("Image from Gallery"), CLIP_ART("Clip Art"),
        BACKGROUND_FRAME("Background Frame"), TAGGED_IMAGE("Meme Image"), WATERMARK("Watermark"),
        PENCIL_SKETCH("Pencil Sketch");

        /**
         * Shown in the add dialog, and reused as the title of the chooser grid for that type.
         */
        final String displayName;

        AddItemType(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * Opens the start picker.
     */
    public static Intent getIntentToStart(Context context) {
        // Carries no extras, so startEditor falls through every branch to the start picker.
        return new Intent(context, EditorActivity.class);
    }

    /**
     * Starts with the image as the canvas (the CUSTOM size).
     */
    public static Intent getIntentToStartWithImage(Context context, String imageFileAbsolutePath) {
        // With only this extra, startEditor takes the image branch and the picture becomes the
        // base of a CUSTOM-sized canvas.
        return getIntentToStart(context).putExtra(Editor.BASE_IMAGE_FILE_PATH, imageFileAbsolutePath);
    }

    /**
     * Opens an exported work: its saved editor when it has one, otherwise its image.
     */
    public static Intent getIntentToStartWithExportedEditorImage(Context context, long exportedEditorImageId, String imageFileAbsolutePath) {
        // Carries the id and the image path together: startEditor prefers the id when the work's
        // folder has a config.dat, and otherwise opens the image through the path set by
        // getIntentToStartWithImage.
        return getIntentToStartWithImage(context, imageFileAbsolutePath).putExtra(EXPORTED_EDITOR_IMAGE_ID, exportedEditorImageId);
    }

    /**
     * Starts a portrait editor holding the text shared through PROCESS_TEXT, transliterated to the
     * locale language or as it is.
     */
    public static Intent getIntentToStartWithText(Context context, String textContent, boolean transliterate) {
        // The text extra alone selects the shared-text start; the flag picks between
        // transliteration and inserting the text unchanged.
        return getIntentToStart(context).putExtra(PROCESS_TEXT_CONTENT, textContent).putExtra(PROCESS_TEXT_TRANSLITERATE, transliterate);
    }

    @Override
    public FbbAppCompatActivity getActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        // Views, the text fragment and the banner are all set up synchronously here, before the
        // posted start below can run.
        initialize();

        // Only a recreated activity has a bundle; the string is read now so the runnable posted
        // below can use it after layout.
        final String savedEditorConfiguration = savedInstanceState == null ? null : savedInstanceState.getString(EDITOR_CONFIGURATION);
        // The editor reads its maximum size from the laid out container.
        flEditorContainer.post(new Runnable() {
            @Override
            public void run() {
                // If the activity was finished before the post ran, no editor is built and no
                // picker is shown.
                if (!isFinishing()) {
                    startEditor(savedEditorConfiguration);
                }
            }
        });
    }

    @Override
    protected void initialize() {
        // The view fields are bound first, because the posted startEditor and later callbacks read
        // them.
        initializeVariables();
        initializeFragments();
        startLoadingBannerAds();
    }

    @Override
    protected void initializeVariables() {
        // The editor screen runs without an action bar; the check covers themes that provide none.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        flEditorContainer = (FrameLayout) findViewById(R.id.flEditorContainer);
        zlEditor = (ZoomLayout) findViewById(R.id.zlEditor);
        flEditorButtonPanel = (FrameLayout) findViewById(R.id.flEditorButtonPanel);
        flEditorLayerFloatingOverlayButtonPanel = (FrameLayout) findViewById(R.id.flEditorLayerFloatingOverlayButtonPanel);
        flAddOrEditTextFragmentContainer = findViewById(R.id.flAddOrEditTextFragmentContainer);
    }

    /**
     * The text fragment stays embedded (hidden) for the whole session; a recreated activity gets
     * its restored instance back.
     */
    @Override
    protected void initializeFragments() {
        // After recreation the fragment manager restores the fragment under its tag; reusing it
        // keeps a second copy out of the container.
        addOrEditTextFragment = (AddOrEditTextFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_ADD_OR_EDIT_TEXT);
        if (addOrEditTextFragment == null) {
            addOrEditTextFragment = AddOrEditTextFragment.newInstance();
            // commitNow adds the fragment synchronously, so it exists before any later setMode,
            // clearFocusIfRequired or handleBackPressed call.
            getSupportFragmentManager().beginTransaction().add(R.id.flAddOrEditTextFragmentContainer, addOrEditTextFragment, FRAGMENT_ADD_OR_EDIT_TEXT).commitNow();
        }
    }

    /**
     * The saved state of a rotation comes first, then a start handed over in the intent, then the
     * start picker.
     */
    private void startEditor(String savedEditorConfiguration) {
        // Branches are tried in order and exactly one start runs; any failure in a branch ends at
        // the start picker.
        Intent intent = getIntent();
        try {
            if (savedEditorConfiguration != null) {
                buildEditorFromConfiguration(new JSONObject(savedEditorConfiguration));
            } else if (intent.hasExtra(EXPORTED_EDITOR_IMAGE_ID) && new File(getExportedEditorImageFolder(intent), DRAFT_CONFIGURATION_FILE_NAME).exists()) {
                onStartNewEditorFromDraftSelected(getExportedEditorImageFolder(intent));
            } else if (intent.hasExtra(Editor.BASE_IMAGE_FILE_PATH)) {
                // The path extra becomes a File and goes through the same route as an image picked
                // in the start picker, including its failure toast.
                onStartNewEditorFromImageSelected(new File(intent.getStringExtra(Editor.BASE_IMAGE_FILE_PATH)));
            } else if (intent.hasExtra(PROCESS_TEXT_CONTENT)) {
                // Shared text first gets an empty portrait editor, because insertProcessText adds
                // its layer to an editor that must already exist.
                buildEditor(null, null, Editor.EditorSizeType.PORTRAIT, null, null);
                insertProcessText(intent.getStringExtra(PROCESS_TEXT_CONTENT), intent.getBooleanExtra(PROCESS_TEXT_TRANSLITERATE, false));
            } else {
                showStartNewEditorFragment();
            }
        } catch (JSONException e) {
            // A saved configuration that fails to parse is dropped, and the user gets the start
            // picker instead of the restored poster.
            e.printStackTrace();
            showStartNewEditorFragment();
        }
    }

    private File getExportedEditorImageFolder(Intent intent) {
        // The folder name is the id in decimal, for example id 42 gives the folder 42 in the
        // exported images directory; startEditor calls this only after hasExtra, so the -1 default
        // is not reached from there.
        return new File(FbbFileSystem.getExportedImagesDirectory(), "" + intent.getLongExtra(EXPORTED_EDITOR_IMAGE_ID, -1));
    }

    private void showStartNewEditorFragment() {
        // Lazily created, so a picker started once is reused for later returns.
        if (startNewEditorFragment == null) {
            startNewEditorFragment = new StartNewEditorFragment();
        }
        startNewEditorFragment.show(this);
    }

    private void buildEditor(Template template, JSONObject savedInstanceStateConfiguration, Editor.EditorSizeType editorSizeType, Editor.EditorLayoutType editorLayoutType, EditorLayoutPreset editorLayoutPreset) {
        // Each call creates a new Editor and replaces the field; the size handed over comes from
        // the container laid out before onCreate's posted start ran.
        editor = new Editor(this, zlEditor, template, savedInstanceStateConfiguration, editorSizeType, editorLayoutType, editorLayoutPreset,
                flEditorButtonPanel, flEditorLayerFloatingOverlayButtonPanel, new Size(flEditorContainer.getWidth(), flEditorContainer.getHeight()), this);
    }

    /**
     * A CUSTOM editor is sized from its base bitmap, which only the session that picked the image
     * has; the saved size replaces the starting size anyway, so PORTRAIT stands in for it.
     */
    private void buildEditorFromConfiguration(JSONObject configuration) {
        // A configuration without the key starts as PORTRAIT; a name that from cannot resolve
        // yields null and is replaced below.
        Editor.EditorSizeType editorSizeType = Editor.EditorSizeType.from(configuration.optString("editorSizeType", Editor.EditorSizeType.PORTRAIT.toString()));
        // CUSTOM keeps its bitmap in a static field of the enum constant, set only when an image
        // is picked in this process; without it a saved CUSTOM state falls back to PORTRAIT.
        if (editorSizeType == null || (editorSizeType == Editor.EditorSizeType.CUSTOM && editorSizeType.baseBitmap == null)) {
            editorSizeType = Editor.EditorSizeType.PORTRAIT;
        }
        // No template or preset is passed; the configuration itself supplies the poster's content,
        // and a missing layout type is passed on as whatever from returns for null.
        buildEditor(null, configuration, editorSizeType, Editor.EditorLayoutType.from(configuration.optString("editorLayoutType", null)), null);
    }

    /* ------------------------------- Start picker ------------------------------- */

    @Override
    public void onStartNewEditorFromInstantTemplateSelected(Template instantTemplateSelected) {
        // An instant template and a regular template both start in PORTRAIT with the template as
        // the only content source.
        buildEditor(instantTemplateSelected, null, Editor.EditorSizeType.PORTRAIT, null, null);
    }

    @Override
    public void onStartNewEditorLayoutTypeSelected(Editor.EditorLayoutType layoutTypeSelected) {
        // A layout type carries its own size type, so the canvas shape follows the chosen layout.
        buildEditor(null, null, layoutTypeSelected.getEditorSizeType(), layoutTypeSelected, null);
    }

    @Override
    public void onStartNewEditorLayoutPresetSelected(EditorLayoutPreset layoutPresetSelected) {
        // A layout preset always starts on a PORTRAIT canvas.
        buildEditor(null, null, Editor.EditorSizeType.PORTRAIT, null, layoutPresetSelected);
    }

    @Override
    public void onStartNewEditorFromTemplateSelected(Template selectedTemplate) {
        buildEditor(selectedTemplate, null, Editor.EditorSizeType.PORTRAIT, null, null);
    }

    /**
     * The folder is a draft (.DRAFT_WORKS/<sessionId>) or an editable exported work
     * (My_Works/<id>); its config.dat is encrypted with the folder name.
     */
    @Override
    public void onStartNewEditorFromDraftSelected(File draftSelected) {
        try {
            // The folder's own name is the key passed to AESHelper for decrypting config.dat; a
            // missing file, a wrong key or broken JSON all land in the catch below.
            JSONObject configuration = new JSONObject(AESHelper.doDecryption(FbbUtils.getJsonFromFile(new File(draftSelected, DRAFT_CONFIGURATION_FILE_NAME)), draftSelected.getName()));
            // Only folders directly under the draft works directory count as drafts; every other
            // parent is treated as an exported work.
            boolean isDraft = draftSelected.getParentFile().equals(FbbFileSystem.getDraftWorksDirectory());
            // Exactly one flag is added to the configuration, telling the Editor which kind of
            // saved work it came from.
            configuration.put(isDraft ? "isFromDraftTemplate" : "isFromExportedEditorImageTemplate", true);
            buildEditorFromConfiguration(configuration);
        } catch (Exception e) {
            // Any exception, including one from reading the parent folder, ends with a toast and
            // the start picker.
            e.printStackTrace();
            FbbUtils.showShortToast(this, "Failed to open this draft");
            showStartNewEditorFragment();
        }
    }

    @Override
    public void onStartNewEditorFromImageSelected(File imageFileSelected) {
        // The picture is decoded at the HIGH thumbnail size and not at its full resolution; a null
        // result means the file could not be read as an image.
        Bitmap baseBitmap = FileIconLoader.getBitmapIcon(this, imageFileSelected, true, FileIconLoader.THUMBNAIL_SIZE.HIGH);
        if (baseBitmap == null) {
            FbbUtils.showShortToast(this, "Failed to open this image");
            showStartNewEditorFragment();
            return;
        }
        // The bitmap and path are stored on the CUSTOM enum constant, where Editor reads them;
        // they stay there for the rest of the process, which is what buildEditorFromConfiguration
        // checks.
        Editor.EditorSizeType.CUSTOM.baseBitmap = baseBitmap;
        Editor.EditorSizeType.CUSTOM.baseImageFilePath = imageFileSelected.getAbsolutePath();
        buildEditor(null, null, Editor.EditorSizeType.CUSTOM, null, null);
    }

    @Override
    public void onStartNewEditorCancelled() {
        // Cancelling with no editor yet closes the activity; with an editor already built, the
        // user simply returns to it.
        if (editor == null) {
            finish();
        }
    }

    /* ------------------------------- Shared text ------------------------------- */

    private void insertProcessText(String textContent, boolean transliterate) {
        if (transliterate) {
            new ProcessTextTransliteration(textContent).start();
        } else {
            // Without transliteration, ASCII-only text is taken as English and anything else as
            // the locale language, for example "Vote" becomes an ENGLISH layer.
            insertTextLayer(textContent, FbbUtils.isStringAsciiOnly(textContent) ? CustomFontLanguage.ENGLISH : CustomFontLanguage.getLocaleLanguage());
        }
    }

    /**
     * Types the shared text into a hidden field that LocaleTransliterator watches, one word (with
     * the character ending it) at a time: each finished Latin word is replaced by its best
     * suggestion before the next is typed, as while typing in AddOrEditTextFragment. The result
     * becomes a text layer in the locale language.
     */
    class ProcessTextTransliteration implements LocaleTransliterator.LocaleTransliteratorListener {
        /**
         * The shared text split into words, each keeping the space or punctuation that ended it,
         * so appending them in order rebuilds the whole text.
         */
        final String[] words;
        /**
         * Never attached to the layout; it only receives the typed words and the transliterator's
         * replacements, and its final text becomes the layer.
         */
        final EditText etTransliteratedText = new EditText(EditorActivity.this);
        final CustomFontLanguage language = CustomFontLanguage.getLocaleLanguage();
        /**
         * Index of the next word to append; it only ever increases.
         */
        int nextWordIndex = 0;
        /**
         * Set by onStartTransliterate while an answer for the last word is pending; it stops the
         * typing loop until onWordDone clears it.
         */
        boolean isWordBeingTransliterated = false;
        /**
         * True only while typeNextWords' loop runs, so an answer that arrives during append just
         * clears the pending flag instead of starting a nested loop.
         */
        boolean isTyping = false;

        ProcessTextTransliteration(String textContent) {
            // The added space gives the last word an ending too, so it is also looked up; the
            // lookbehind splits after each ending and keeps it, for example "vote for" plus the
            // space gives "vote " and "for ".
            words = (textContent + " ").split(AFTER_WORD_END_REGEX);
        }

        void start() {
            // The progress dialog stays until typeNextWords has appended every word.
            showProgressDialog("Transliterating", "Please wait...");
            // Listening starts before the first append, so the watcher sees every word that is
            // typed.
            LocaleTransliterator.getSharedInstance(EditorActivity.this).startListening(etTransliteratedText, null, this, language);
            typeNextWords();
        }

        /**
         * A cached word is answered while it is typed, so the loop may go on at once; otherwise the
         * answer's callback continues it.
         */
        void typeNextWords() {
            isTyping = true;
            // The loop stops either after the last word or as soon as a word's lookup is pending;
            // the answer's callback resumes it from nextWordIndex.
            while (!isWordBeingTransliterated && nextWordIndex < words.length) {
                etTransliteratedText.append(words[nextWordIndex++]);
            }
            isTyping = false;
            // Reaching this with no lookup pending means every word has been appended and
            // answered, so the field holds the final text.
            if (!isWordBeingTransliterated) {
                // Listening stops before the text is read, so no late replacement changes it after
                // the layer is made.
                LocaleTransliterator.getSharedInstance(EditorActivity.this).stopListening();
                dismissProgressDialog();
                // trim removes the space added in the constructor along with any outer whitespace
                // of the shared text.
                insertTextLayer(etTransliteratedText.getText().toString().trim(), language);
            }
        }

        private void onWordDone() {
            isWordBeingTransliterated = false;
            // The loop is resumed only when no loop is already running and the activity is still
            // alive; an answer given during append lets the running loop continue by itself.
            if (!isTyping && !isFinishing()) {
                typeNextWords();
            }
        }

        @Override
        public void onStartTransliterate(String queryText) {
            isWordBeingTransliterated = true;
        }

        @Override
        public void onTransliterateError(String queryText, String errorMessage) {
            // A failed lookup still counts as finished, so one error moves on to the next word
            // instead of stalling the rest.
            onWordDone();
        }

        @Override
        public void onTransliterateSuccessful(String queryText, String newWord, ArrayList<String> suggestions) {
            // The suggestions are not used here; only the continuation of the typing is needed.
            onWordDone();
        }
    }

    /* ------------------------------- Adding layers ------------------------------- */

    @Override
    public void onAddItemButtonClicked() {
        // Rebuilt on every click, so a change to the meme image setting shows up the next time the
        // dialog opens.
        final ArrayList<AddItemType> addItemTypes = new ArrayList<>();
        for (AddItemType addItemType : AddItemType.values()) {
            if (addItemType != AddItemType.TAGGED_IMAGE || !Editor.isMemeImagesDisabled(this)) {
                addItemTypes.add(addItemType);
            }
        }
        // The names are kept parallel to addItemTypes by index, which is how the click below maps
        // back to a type.
        String[] displayNames = new String[addItemTypes.size()];
        for (int i = 0; i < displayNames.length; i++) {
            displayNames[i] = addItemTypes.get(i).displayName;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.addItem)
                .setItems(displayNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is a position in the filtered list, so it is resolved through
                        // addItemTypes and not through AddItemType.values().
                        onAddItemTypeSelected(addItemTypes.get(which));
                    }
                })
                .show();
    }

    private void onAddItemTypeSelected(AddItemType addItemType) {
        // Any selected layer is deselected before the chosen route opens its picker or dialog.
        editor.clearSelectedLayer();
        switch (addItemType) {
            case TEXT:
                showAddOrEditTextFragment(AddOrEditTextFragment.Mode.INSERT, null);
                break;
            case CHARACTER:
                showSelectCharacterFragment();
                break;
            case IMAGE:
                // The picked file becomes a new ImageLayer; cancelling adds nothing.
                showSelectImageFragment(new SelectImageFragment.SelectImageFragmentListener() {
                    @Override
                    public void onImageSelected(String fileAbsolutePath) {
                        editor.addLayer(new ImageLayer(editor, fileAbsolutePath, EditorActivity.this));
                    }

                    @Override
                    public void onImageCancelled() {
                    }
                });
                break;
            case CLIP_ART:
                // The chooser opens on success and on error alike, so a failed refresh still
                // offers the categories already held by ClipArtsManager.
                ClipArtsManager.getInstance(this).getLatestClipArtDataFromServerIfRequired(false, new ClipArtsManager.GetAllClipArtsDataListener() {
                    @Override
                    public void onGetAllClipArtsDataSuccessful(ArrayList<ClipArtCategory> clipArtCategories) {
                        showImageChooserDialog(AddItemType.CLIP_ART.displayName, getClipArtChooserItems());
                    }

                    @Override
                    public void onGetAllClipArtsDataError(String errorMessage) {
                        showImageChooserDialog(AddItemType.CLIP_ART.displayName, getClipArtChooserItems());
                    }
                });
                break;
            case BACKGROUND_FRAME:
                // As for clip arts, a failed server refresh still opens the chooser with the
                // locally known frame categories.
                BackgroundFramesManager.getInstance(this).getLatestBackgroundFrameDataFromServerIfRequired(false, new BackgroundFramesManager.GetAllBackgroundFramesDataListener() {
                    @Override
                    public void onGetAllBackgroundFramesDataSuccessful(ArrayList<BackgroundFrameCategory> backgroundFrameCategories) {
                        showImageChooserDialog(AddItemType.BACKGROUND_FRAME.displayName, getBackgroundFrameChooserItems());
                    }

                    @Override
                    public void onGetAllBackgroundFramesDataError(String errorMessage) {
                        showImageChooserDialog(AddItemType.BACKGROUND_FRAME.displayName, getBackgroundFrameChooserItems());
                    }
                });
                break;
            case TAGGED_IMAGE:
                showSelectTaggedImageFragment();
                break;
            case WATERMARK:
                // As for clip arts, a failed server refresh still opens the chooser with the
                // watermark items already known.
                WatermarksManager.getInstance(this).getLatestWatermarkItemsFromServerIfRequired(false, new WatermarksManager.GetAllWatermarkItemsListener() {
                    @Override
                    public void onGetAllWatermarkItemsSuccessful(ArrayList<WatermarkItem> watermarkItems) {
                        showImageChooserDialog(AddItemType.WATERMARK.displayName, getWatermarkChooserItems());
                    }

                    @Override
                    public void onGetAllWatermarkItemsError(String errorMessage) {
                        showImageChooserDialog(AddItemType.WATERMARK.displayName, getWatermarkChooserItems());
                    }
                });
                break;
            case PENCIL_SKETCH:
                // Insert mode starts with no layer and no bitmap; the result comes back through
                // the pencil sketch callbacks of this activity.
                AddOrEditPencilSketchFragment.newInstance(AddOrEditPencilSketchFragment.Mode.INSERT, null, null, this).show(getSupportFragmentManager(), "fragment_add_or_edit_pencil_sketch");
                break;
        }
    }

    private void showAddOrEditTextFragment(AddOrEditTextFragment.Mode mode, TextLayer textLayer) {
        // The container is shown before setMode hands over the layer, which is null when
        // inserting, and this listener.
        flAddOrEditTextFragmentContainer.setVisibility(View.VISIBLE);
        addOrEditTextFragment.setMode(mode, textLayer, this);
    }

    private void showSelectCharacterFragment() {
        // The picker opens on the emoticon type; the chosen character becomes a CharacterLayer in
        // the latest text colour at the default character size.
        SelectCharacterFragment.newInstance(CharacterLayer.CharacterLayerType.EMOTICON, null, new SelectCharacterFragment.SelectCharacterFragmentListener() {
            @Override
            public void onCharacterSelected(CharacterLayer.CharacterLayerType selectedCharacterLayerType, Character character) {
                editor.addLayer(new CharacterLayer(editor, "" + character, TextLayer.LATEST_TEXT_COLOR, CharacterLayer.DEFAULT_CHARACTER_TEXT_SIZE_IN_DP, selectedCharacterLayerType, EditorActivity.this));
            }

            @Override
            public void onCharacterCancelled() {
            }
        }).show(getSupportFragmentManager(), "fragment_select_character");
    }

    private void showSelectImageFragment(SelectImageFragment.SelectImageFragmentListener listener) {
        SelectImageFragment selectImageFragment = SelectImageFragment.newInstance(listener);
        // Not cancelable, so it closes only through its own selection or cancel paths and one of
        // the listener's methods always runs.
        selectImageFragment.setCancelable(false);
        // Styled with the app theme, the same way the tagged image picker is.
        selectImageFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
        selectImageFragment.show(getSupportFragmentManager(), "fragment_select_image");
    }

    /**
     * The start screen's meme page, shown as a dialog; it downloads an image before handing it on.
     */
    private void showSelectTaggedImageFragment() {
        final SelectTaggedImageInViewPagerFragment selectTaggedImageFragment = SelectTaggedImageInViewPagerFragment.newInstance(new SelectTaggedImageInViewPagerFragment.SelectTaggedImageFragmentListener() {
            @Override
            public void onTaggedImageSelected(TaggedImage taggedImage) {
                // The fragment is found by tag because the listener is built inside the expression
                // that assigns selectTaggedImageFragment, where that variable cannot yet be read.
                DialogFragment shownFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("fragment_select_tagged_image");
                if (shownFragment != null) {
                    shownFragment.dismiss();
                }
                // The layer is made from the image's full-size file, which the picker has
                // downloaded before calling back.
                editor.addLayer(new TaggedImageLayer(editor, taggedImage.getAvailableFullSizeImageFile().getAbsolutePath(), EditorActivity.this));
            }
        });
        selectTaggedImageFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
        selectTaggedImageFragment.show(getSupportFragmentManager(), "fragment_select_tagged_image");
        selectTaggedImageFragment.doInitIfNecessary();
    }

    /**
     * A choice of showImageChooserDialog: its label, its thumbnail and what choosing it adds.
     */
    abstract class ImageChooserItem {
        /**
         * Text shown under the thumbnail in the chooser grid.
         */
        final String label;
        /**
         * Null for download items, whose loadThumbnail does nothing.
         */
        final File thumbnailFile;

        ImageChooserItem(String label, File thumbnailFile) {
            this.label = label;
            this.thumbnailFile = thumbnailFile;
        }

        void loadThumbnail(FileIconLoader.OnFileIconLoaderListener listener) {
            // Grid cells use the LOW thumbnail size; the listener decides whether the result is
            // still wanted.
            new FileIconLoader(EditorActivity.this, thumbnailFile, listener, false, FileIconLoader.THUMBNAIL_SIZE.LOW).executeOnPreferredExecutor();
        }

        /**
         * Called after the chooser dialog has been dismissed.
         */
        abstract void onChosen();
    }

    /**
     * A catalogue category not on the device yet: choosing it downloads its archive, as the
     * template picker does, and the download's success opens the chooser again with its items.
     */
    abstract class DownloadCategoryChooserItem extends ImageChooserItem implements TemplateCategory.DownloadAndExtractArchiveListener {
        DownloadCategoryChooserItem(String displayName) {
            // The label names the category, for example "Download Festivals"; there is no
            // thumbnail file.
            super("Download " + displayName, null);
        }

        @Override
        void loadThumbnail(FileIconLoader.OnFileIconLoaderListener listener) {
        }

        @Override
        public void onDownloadAndExtractArchiveProgress(int progress) {
        }

        @Override
        public void onDownloadAndExtractArchiveError(String errorMessage) {
            // The chooser is not reopened after a failed download; the user starts again from the
            // add dialog.
            FbbUtils.showShortToast(EditorActivity.this, "Failed to download. Please check your internet connection");
        }
    }

    /**
     * The general clip arts from the assets, those of every downloaded category of the catalogue,
     * and a download item for each category not downloaded yet.
     */
    private ArrayList<ImageChooserItem> getClipArtChooserItems() {
        // Clip arts from every source are gathered first and turned into items at the end, so all
        // download entries come before any picture in the grid.
        ArrayList<ClipArt> clipArts = new ArrayList<>();
        // A missing "General" folder makes listFiles return null, and the general part is then
        // skipped.
        File[] generalClipArtFiles = new File(FbbFileSystem.getClipArtsDirectory(), "General").listFiles();
        if (generalClipArtFiles != null) {
            for (File generalClipArtFile : generalClipArtFiles) {
                clipArts.add(new ClipArt(generalClipArtFile.getName(), null));
            }
        }
        ArrayList<ImageChooserItem> items = new ArrayList<>();
        for (final ClipArtCategory clipArtCategory : ClipArtsManager.getInstance(this).getClipArtCategories()) {
            // A downloaded category adds its clip arts to the shared list and gets no download
            // entry.
            if (clipArtCategory.isDownloaded()) {
                clipArts.addAll(clipArtCategory.getClipArts());
                continue;
            }
            items.add(new DownloadCategoryChooserItem(clipArtCategory.getDisplayName()) {
                @Override
                void onChosen() {
                    // The item passes itself as the download listener, so success and error come
                    // back to the two methods of this entry.
                    clipArtCategory.downloadArchiveFromServerAndExtract(this);
                }

                @Override
                public void onDownloadAndExtractArchiveSuccess() {
                    // The list is rebuilt after the download, so the category now adds its clip
                    // arts instead of a download entry.
                    showImageChooserDialog(AddItemType.CLIP_ART.displayName, getClipArtChooserItems());
                }
            });
        }

        for (final ClipArt clipArt : clipArts) {
            // Only clip arts whose file exists on disk get an item; the rest are left out quietly.
            if (clipArt.getFile().exists()) {
                items.add(new ImageChooserItem(clipArt.toString(), clipArt.getFile()) {
                    @Override
                    void onChosen() {
                        editor.addLayer(new ClipArtLayer(editor, clipArt, EditorActivity.this));
                    }
                });
            }
        }
        return items;
    }

    private ArrayList<ImageChooserItem> getBackgroundFrameChooserItems() {
        ArrayList<ImageChooserItem> items = new ArrayList<>();
        // Unlike clip arts, items follow catalogue order: each category adds either its download
        // entry or its existing frames in place.
        for (final BackgroundFrameCategory backgroundFrameCategory : BackgroundFramesManager.getInstance(this).getBackgroundFrameCategories()) {
            if (!backgroundFrameCategory.isDownloaded()) {
                items.add(new DownloadCategoryChooserItem(backgroundFrameCategory.getDisplayName()) {
                    @Override
                    void onChosen() {
                        backgroundFrameCategory.downloadArchiveFromServerAndExtract(this);
                    }

                    @Override
                    public void onDownloadAndExtractArchiveSuccess() {
                        showImageChooserDialog(AddItemType.BACKGROUND_FRAME.displayName, getBackgroundFrameChooserItems());
                    }
                });
                continue;
            }
            for (final BackgroundFrame backgroundFrame : backgroundFrameCategory.getBackgroundFrames()) {
                if (backgroundFrame.getFile().exists()) {
                    items.add(new ImageChooserItem(backgroundFrame.toString(), backgroundFrame.getFile()) {
                        @Override
                        void onChosen() {
                            addBackgroundFrameLayer(backgroundFrame);
                        }
                    });
                }
            }
        }
        return items;
    }

    /**
     * A canvas holds one frame (Editor.addLayer keeps a single framed layer on top), so a new
     * frame replaces the old one.
     */
    private void addBackgroundFrameLayer(BackgroundFrame backgroundFrame) {
        // The loop walks a copy, so removing layers during it cannot disturb the iteration even if
        // getLayers returns the editor's live list.
        for (Layer layer : new ArrayList<>(editor.getLayers())) {
            if (layer.isFramedLayer()) {
                editor.removeLayer(layer);
            }
        }
        editor.addLayer(new BackgroundFrameLayer(editor, backgroundFrame, this));
    }

    /**
     * The logo of a watermark is downloaded when it is first shown.
     */
    private ArrayList<ImageChooserItem> getWatermarkChooserItems() {
        ArrayList<ImageChooserItem> items = new ArrayList<>();
        for (final WatermarkItem watermarkItem : WatermarksManager.getInstance(this).getWatermarkItems(false)) {
            // The watermark's original image file is given as the thumbnail file, but the
            // thumbnail is loaded through the override below.
            items.add(new ImageChooserItem(watermarkItem.getName(), watermarkItem.getOriginalImageFile()) {
                @Override
                void loadThumbnail(FileIconLoader.OnFileIconLoaderListener listener) {
                    // The watermark item fetches its own image, instead of going through the
                    // shared FileIconLoader path.
                    watermarkItem.getOriginalImageAsync(EditorActivity.this, listener);
                }

                @Override
                void onChosen() {
                    editor.addLayer(new WatermarkLayer(editor, watermarkItem, EditorActivity.this));
                }
            });
        }
        return items;
    }

    /**
     * Also called back after a server answer or a download, so a finished activity shows nothing.
     */
    private void showImageChooserDialog(String title, final ArrayList<ImageChooserItem> items) {
        // This also runs from server and download callbacks, so a finishing activity must not open
        // a dialog.
        if (isFinishing()) {
            return;
        }
        // An empty list happens, for example, when there are no general clip arts and no catalogue
        // categories yet.
        if (items.isEmpty()) {
            FbbUtils.showShortToast(this, "Nothing to choose from yet");
            return;
        }
        // The grid is inflated with no parent because it becomes the dialog's content view.
        GridView gvItems = (GridView) getLayoutInflater().inflate(R.layout.dialog_editor_image_chooser, null);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(gvItems)
                .setNegativeButton(R.string.cancel, null)
                .create();
        gvItems.setAdapter(new ArrayAdapter<ImageChooserItem>(this, R.layout.item_editor_image_chooser, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused, otherwise a new one is inflated into the grid.
                View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.item_editor_image_chooser, parent, false);
                final ImageChooserItem item = getItem(position);
                final ImageView ivThumbnail = (ImageView) view.findViewById(R.id.ivEditorImageChooserThumbnail);
                ((TextView) view.findViewById(R.id.tvEditorImageChooserLabel)).setText(item.label);
                // The old picture is cleared at once, so the cell stays blank until its own
                // thumbnail arrives.
                ivThumbnail.setImageBitmap(null);
                // A recycled cell shows only the thumbnail of the item it holds now.
                ivThumbnail.setTag(item);
                item.loadThumbnail(new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap bitmap) {
                        // Compared by identity with the tag set above, so a result for an item the
                        // cell no longer holds is dropped.
                        if (ivThumbnail.getTag() == item) {
                            ivThumbnail.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onFileIconLoadingError() {
                    }
                });
                return view;
            }
        });
        gvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog closes before the choice runs, so a chooser reopened after a finished
                // download appears on its own.
                dialog.dismiss();
                items.get(position).onChosen();
            }
        });
        dialog.show();
    }

    /* ------------------------------- Text layers ------------------------------- */

    /**
     * Hindi text also gets its legacy-font (ASCII) form; other languages use the text for both.
     */
    private void insertTextLayer(String textContentInUnicode, final CustomFontLanguage customFontLanguage) {
        // Hindi text is added only when the converter calls back with its ASCII form, so the layer
        // may appear after this method returns.
        if (customFontLanguage == CustomFontLanguage.HINDI) {
            UnicodeToAsciiConverter.getSharedInstance(this).doConversion(textContentInUnicode, new UnicodeToAsciiConverter.DoConversionListener() {
                @Override
                public void onConverted(String originalStr, String asciiStr) {
                    // The converter's original string is used as the Unicode content, next to the
                    // converted ASCII form.
                    addTextLayer(originalStr, asciiStr, customFontLanguage);
                }
            });
        } else {
            // Non-Hindi text uses one string for both forms.
            addTextLayer(textContentInUnicode, textContentInUnicode, customFontLanguage);
        }
    }

    /**
     * The font last chosen for the language, or the language's default font.
     */
    private void addTextLayer(String textContentInUnicode, String textContentInAscii, CustomFontLanguage customFontLanguage) {
        // English and non-English text each remember their own last font, so switching languages
        // does not mix them.
        CustomFont customFont = (customFontLanguage == CustomFontLanguage.ENGLISH) ? TextLayer.LATEST_CUSTOM_FONT_ENGLISH : TextLayer.LATEST_CUSTOM_FONT_LOCALE;
        // A remembered font in another language, or none at all, is replaced by the default font
        // of the text's language.
        if (customFont == null || customFont.getLanguage() != customFontLanguage) {
            customFont = CustomFontsManager.getSharedInstance(this, customFontLanguage).getDefaultCustomFont();
        }
        // New text always uses the latest text colour and the fragment's default size.
        editor.addLayer(new TextLayer(editor, textContentInUnicode, textContentInAscii, TextLayer.LATEST_TEXT_COLOR, AddOrEditTextFragment.DEFAULT_TEXT_SIZE, customFont, this));
    }

    @Override
    public void onAddOrEditTextFragmentInserted(String textContentInUnicode, CustomFontLanguage customFontLanguage) {
        // Inserted text goes through insertTextLayer, so Hindi also gets its ASCII form.
        insertTextLayer(textContentInUnicode, customFontLanguage);
    }

    @Override
    public void onAddOrEditTextFragmentUpdated(TextLayer textLayer) {
        // The fragment has already changed the layer's content; only its view is refreshed here.
        textLayer.updateElementViewUi();
    }

    @Override
    public void onAddOrEditTextFragmentDeleted(TextLayer textLayer) {
        editor.removeLayer(textLayer);
    }

    @Override
    public void onAddOrEditTextFragmentCancelled() {
        log("onAddOrEditTextFragmentCancelled");
    }

    @Override
    public void onAddOrEditTextFragmentAlways() {
        // Runs after every outcome of the text fragment, undoing what showAddOrEditTextFragment
        // did: focus is cleared and the container hidden.
        addOrEditTextFragment.clearFocusIfRequired();
        flAddOrEditTextFragmentContainer.setVisibility(View.GONE);
    }

    /* ------------------------------- Pencil sketches ------------------------------- */

    @Override
    public void onAddOrEditPencilSketchFragmentInserted(Bitmap updatedBitmap) {
        // A new sketch becomes a layer added at the editor's default place.
        editor.addLayer(new PencilSketchLayer(editor, updatedBitmap, this));
    }

    /**
     * The redrawn sketch replaces the old layer in its place.
     */
    @Override
    public void onAddOrEditPencilSketchFragmentUpdated(Layer oldLayer, Bitmap updatedBitmap) {
        // The index is read before the removal, so the new layer goes back into the same stacking
        // position.
        int index = editor.getIndexOfLayer(oldLayer);
        editor.removeLayer(oldLayer);
        PencilSketchLayer pencilSketchLayer = new PencilSketchLayer(editor, updatedBitmap, this);
        editor.addLayer(pencilSketchLayer, index);
        // Position and size are copied from the removed layer after the new one is added, so the
        // redrawn sketch keeps its place and scale.
        pencilSketchLayer.setPosition(oldLayer.getPosition());
        pencilSketchLayer.updateElementViewSize(oldLayer.getSize());
    }

    @Override
    public void onAddOrEditPencilSketchFragmentCancelled() {
        log("onAddOrEditPencilSketchFragmentCancelled");
    }

    @Override
    public void onAddOrEditPencilSketchFragmentAlways() {
    }

    /* ------------------------------- Layer callbacks ------------------------------- */

    @Override
    public void onClick(Layer layer) {
        // A tap on the default watermark opens the removal options instead of selecting it.
        if (layer instanceof DefaultWatermarkLayer) {
            onRemoveDefaultWatermarkClicked();
        } else if (editor.getSelectedLayer() != layer) {
            editor.setSelectedLayer(layer);
        }
    }

    /**
     * Edits the layer's content: the text, the sketch, or the picture of a plain image layer.
     */
    @Override
    public void onDoubleTap(final Layer layer) {
        // A CharacterLayer is a TextLayer but is excluded, so a double tap on it only selects it
        // through the last branch.
        if (layer instanceof TextLayer && !(layer instanceof CharacterLayer)) {
            editor.clearSelectedLayer();
            showAddOrEditTextFragment(AddOrEditTextFragment.Mode.UPDATE, (TextLayer) layer);
        } else if (layer instanceof PencilSketchLayer) {
            editor.clearSelectedLayer();
            // The sketch's current picture, exported at scale 1, is handed to the fragment along
            // with the layer that the update callback replaces.
            AddOrEditPencilSketchFragment.newInstance(AddOrEditPencilSketchFragment.Mode.UPDATE, layer, layer.exportAsBitmap(1f), this).show(getSupportFragmentManager(), "fragment_add_or_edit_pencil_sketch");
        } else if (layer.getClass() == ImageLayer.class) {
            showSelectImageFragment(new SelectImageFragment.SelectImageFragmentListener() {
                @Override
                public void onImageSelected(String fileAbsolutePath) {
                    ((ImageLayer) layer).onImageSelected(new File(fileAbsolutePath));
                }

                @Override
                public void onImageCancelled() {
                }
            });
        } else {
            // Every other layer behaves as on a single tap.
            onClick(layer);
        }
    }

    @Override
    public void onDeleteButtonClicked(Layer layer) {
        // The selection is cleared before the layer is removed, so the editor never keeps a
        // removed layer selected.
        editor.clearSelectedLayer();
        editor.removeLayer(layer);
    }

    @Override
    public void onDuplicateButtonClicked(Layer layer) {
        Layer duplicatedLayer = editor.duplicateLayer(layer);
        // Null means this layer type offers no copy, and the user is told so.
        if (duplicatedLayer == null) {
            FbbUtils.showShortToast(this, "This item can't be duplicated");
        } else {
            editor.clearSelectedLayer();
            // The copy is added as a new layer, without being selected.
            editor.addLayer(duplicatedLayer);
        }
    }

    /**
     * A chosen animation makes the editor's order custom first, so the default preset does not
     * overwrite it.
     */
    @Override
    public void onAnimationSettingsButtonClicked(final Layer layer) {
        // The order here must match displayNames below, because the dialog index picks from both
        // arrays; each animation is created for this layer.
        final LayerAnimation[] layerAnimations = {
                new FadeInOverallLayerAnimation(layer),
                new SlideInFromLeftOverallLayerAnimation(layer),
                new SlideInFromRightOverallLayerAnimation(layer),
                new SlideInFromTopOverallLayerAnimation(layer),
                new SlideInFromBottomOverallLayerAnimation(layer),
                new SlideInFromTopLeftOverallLayerAnimation(layer),
                new SlideInFromTopRightOverallLayerAnimation(layer),
                new SlideInFromBottomLeftOverallLayerAnimation(layer),
                new SlideInFromBottomRightOverallLayerAnimation(layer),
                new FadeInAndRotate3DHorizontalOverallLayerAnimation(layer),
                new FadeInAndRotate3DVerticalOverallLayerAnimation(layer)
        };
        String[] displayNames = {"Fade In", "Slide From Left", "Slide From Right", "Slide From Top", "Slide From Bottom",
                "Slide From Top Left", "Slide From Top Right", "Slide From Bottom Left", "Slide From Bottom Right",
                "Rotate 3D Horizontal", "Rotate 3D Vertical"};
        new AlertDialog.Builder(this)
                .setTitle(R.string.direction)
                .setItems(displayNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The preset is switched to custom before the layer changes, so the
                        // default preset does not overwrite the chosen animation.
                        editor.setSelectedEditorAnimationPresetToCustom();
                        layer.setSelectedAnimation(layerAnimations[which]);
                    }
                })
                .show();
    }

    /* ------------------------------- Saving ------------------------------- */

    @Override
    public void onExportToDiskButtonClicked() {
        // The normal export to My Works.
        exportToMyWorks(false);
    }

    @Override
    public void onExportToDiskHDButtonClicked() {
        // The same export with the HD flag set.
        exportToMyWorks(true);
    }

    private void exportToMyWorks(boolean asHdImage) {
        // The selection is cleared before any export starts, as on every other export path.
        editor.clearSelectedLayer();
        showProgressDialog("Saving Image", "Please wait...");
        // Success goes to onEditorExported, which also dismisses the progress dialog; a failure
        // dismisses it here and shows the message.
        ExportedEditorImagesManager.getInstance(this).exportEditorInstanceAsync(editor, asHdImage, new ExportedEditorImagesManager.ExportEditorInstanceListener() {
            @Override
            public void onEditorInstanceExportSuccessful(ExportedEditorImage exportedEditorImage) {
                onEditorExported(exportedEditorImage);
            }

            @Override
            public void onEditorInstanceExportFailed(String errorMessage) {
                dismissProgressDialog();
                FbbUtils.showLongToast(EditorActivity.this, errorMessage);
            }
        });
    }

    @Override
    public void onExportAsGifImageButtonClicked() {
        editor.clearSelectedLayer();
        // true renders a GIF and false an MP4; the done and failed callbacks report the result.
        editor.doRenderAnimation(true);
    }

    @Override
    public void onExportAsGifImageDone(File file, Bitmap lastFrame, Size imageSize) {
        // A GIF export passes its last frame along and is not marked as video.
        exportRenderedAnimation(file, lastFrame, false, imageSize);
    }

    @Override
    public void onExportAsGifImageFailed(final String errorMessage) {
        // The failure may arrive on the render thread, so the dialog and toast are posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                FbbUtils.showLongToast(EditorActivity.this, errorMessage);
            }
        });
    }

    @Override
    public void onExportAsMp4VideoButtonClicked() {
        editor.clearSelectedLayer();
        editor.doRenderAnimation(false);
    }

    @Override
    public void onExportAsMp4VideoDone(File file, Size imageSize) {
        // A video has no last frame to pass.
        exportRenderedAnimation(file, null, true, imageSize);
    }

    /**
     * Runs on the render thread, which the GIF and MP4 callbacks arrive on.
     */
    private void exportRenderedAnimation(File file, Bitmap lastFrame, boolean isVideo, Size imageSize) {
        // The export runs synchronously on the calling thread; the result is either an
        // ExportedEditorImage or, otherwise, an error shown through String.valueOf.
        final Object result = ExportedEditorImagesManager.getInstance(this).exportEditorInstanceSync(file, lastFrame, isVideo, imageSize);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result instanceof ExportedEditorImage) {
                    onEditorExported((ExportedEditorImage) result);
                } else {
                    dismissProgressDialog();
                    FbbUtils.showLongToast(EditorActivity.this, String.valueOf(result));
                }
            }
        });
    }

    /**
     * The work stays editable from My Works, and the new image opens in its viewer (share, delete).
     */
    private void onEditorExported(ExportedEditorImage exportedEditorImage) {
        dismissProgressDialog();
        // The work is marked as no longer in progress, so leaving afterwards does not offer a
        // draft.
        editor.setWorkInProgress(false, exportedEditorImage);
        try {
            // A failure to keep the editable copy is only logged; the exported image itself still
            // stands.
            editor.saveAsEditableExportedEditorImage(exportedEditorImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Static flag that makes My Works reload its list the next time it is shown.
        MyWorksFragment.reloadMyWorksOnShow = true;
        FbbUtils.showShortToast(this, "Saved to My Works");
        startActivity(ViewExportedImagesInViewPagerActivity.getIntentToStart(this, exportedEditorImage));
    }

    @Override
    public void onExportAsDraftButtonClicked() {
        saveAsDraft();
    }

    /**
     * Returns whether the draft was written; onBackPressed finishes the activity only on true.
     */
    private boolean saveAsDraft() {
        editor.clearSelectedLayer();
        boolean isSaved = false;
        try {
            // An exception counts as not saved, and no toast is shown then.
            isSaved = editor.saveAsDraft();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isSaved) {
            FbbUtils.showShortToast(this, "Saved as draft");
        }
        return isSaved;
    }

    /**
     * Template admins share the template JSON to put it on the server.
     */
    @Override
    public void onExportAsTemplateButtonClicked() {
        try {
            // The template JSON is indented by 2 spaces and shared as text through the system
            // share menu.
            FbbUtils.showNativeShareMenuForSharingText(this, editor.toTemplate().toString(2), "Share Template Json", true, false);
        } catch (JSONException e) {
            e.printStackTrace();
            FbbUtils.showShortToast(this, "Failed to export as template");
        }
    }

    /* ------------------------------- Default watermark ------------------------------- */

    /**
     * Lists the ways of RemoveDefaultWatermarkType that remove the watermark (the ads-only
     * purchase does not; the video only while the server has not disabled it). A purchase goes
     * through Google Play and a watched video removes it from this poster; the other ways only do
     * their action, nothing is unlocked here without the server.
     */
    @Override
    public void onRemoveDefaultWatermarkClicked() {
        // The types and the names below are parallel lists, and the dialog index picks the type at
        // the same position.
        final ArrayList<RemoveDefaultWatermarkType> removeDefaultWatermarkTypes = new ArrayList<>(Arrays.asList(
                RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_MONTH,
                RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_YEAR,
                RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_LIFE_TIME,
                RemoveDefaultWatermarkType.WATCH_REWARDED_VIDEO,
                RemoveDefaultWatermarkType.INVITE_FRIENDS_IN_CONTACTS,
                RemoveDefaultWatermarkType.SHARE_ABOUT_MTM_ON_FACEBOOK
        ));
        ArrayList<String> displayNames = new ArrayList<>(Arrays.asList(
                "Premium for one month (Rs. " + RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_MONTH.getPriceInInr() + ")",
                "Premium for one year (Rs. " + RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_YEAR.getPriceInInr() + ")",
                "Premium for life time (Rs. " + RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_LIFE_TIME.getPriceInInr() + ")",
                "Watch a video",
                "Invite friends",
                "Share about the app on Facebook"
        ));
        // The index is read before the type is removed, and both lists lose the entry at that
        // position, for example index 3, leaving five aligned entries.
        if (UserRegistrationManager.getInstance(this).isWatchVideoToRemoveWatermarkDisabled()) {
            displayNames.remove(removeDefaultWatermarkTypes.indexOf(RemoveDefaultWatermarkType.WATCH_REWARDED_VIDEO));
            removeDefaultWatermarkTypes.remove(RemoveDefaultWatermarkType.WATCH_REWARDED_VIDEO);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.removeWatermark)
                .setItems(displayNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the possibly shortened list, so it still maps to the
                        // matching type.
                        removeDefaultWatermark(removeDefaultWatermarkTypes.get(which));
                    }
                })
                .show();
    }

    private void removeDefaultWatermark(RemoveDefaultWatermarkType removeDefaultWatermarkType) {
        switch (removeDefaultWatermarkType) {
            case WATCH_REWARDED_VIDEO:
                loadRewardedVideoForWatermark();
                break;
            case INVITE_FRIENDS_IN_CONTACTS:
            case SHARE_ABOUT_MTM_ON_FACEBOOK:
                // Inviting friends and sharing both open the share menu with the same text: the
                // app's name followed by its download link.
                FbbUtils.showNativeShareMenuForSharingText(this, getString(R.string.app_name_latest_standard) + " " + getString(R.string.app_download_url_standard),
                        getString(R.string.share), true, false);
                break;
            default:
                // Any earlier purchase is released before a new one replaces it in the field.
                if (inAppBillingPurchase != null) {
                    inAppBillingPurchase.release();
                }
                // The runnable runs once the purchase completes and hides the default watermark
                // layer where needed.
                inAppBillingPurchase = MainActivity.InAppBillingPurchase.start(this, removeDefaultWatermarkType, new Runnable() {
                    @Override
                    public void run() {
                        editor.hideDefaultWatermarkLayerIfNecessary();
                    }
                });
        }
    }

    private void loadRewardedVideoForWatermark() {
        // The shared rewarded ad instance; a new listener is set on each request, replacing the
        // previous one.
        final RewardedVideoAd rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // The video is shown as soon as it has loaded, without waiting for another tap.
                rewardedVideoAd.show();
            }

            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            @Override
            public void onRewardedVideoAdClosed() {
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                // Only the reward hides the watermark; closing the video early leaves it in place.
                editor.hideDefaultWatermarkLayer();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                // The error code is only logged, and the user is told to try later.
                log("admob rewarded video onRewardedVideoAdFailedToLoad : " + errorCode);
                FbbUtils.showShortToast(EditorActivity.this, "No video is available right now. Please try again later.");
            }
        });
        // The request registers the test device id given by AdmobInfo.
        rewardedVideoAd.loadAd(AdmobInfo.getRewardedVideoForWatermark(), new AdRequest.Builder().addTestDevice(AdmobInfo.getTestDeviceId()).build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An active purchase gets the result first; only when it does not handle it does the
        // default handling run.
        if (inAppBillingPurchase == null || !inAppBillingPurchase.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void showContactUsToResolveIssuesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Contact Us Via Phone?");

        String dialogDescription = getResources().getString(R.string.callUsDialogDescription);
        // The placeholder in the string resource is replaced with the primary support number
        // before the message is shown.
        dialogDescription = dialogDescription.replace("@primarySupportNumber@", FbbUtils.getPrimarySupportPhoneNumber(this));

        builder.setMessage(dialogDescription);
        builder.setPositiveButton("Call", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                FbbUtils.callToPhoneNo(EditorActivity.this, FbbUtils.getPrimarySupportPhoneNumber(EditorActivity.this));
            }
        });
        builder.setNeutralButton("Copy Phone No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // The number is copied to the clipboard, and a toast confirms it.
                FbbUtils.setClipboardData(EditorActivity.this, FbbUtils.getPrimarySupportPhoneNumber(EditorActivity.this));
                FbbUtils.showShortToast(EditorActivity.this, "Phone Number copied to clipboard");
            }
        });

        builder.show();
    }

    /* ------------------------------- Banner ------------------------------- */

    /**
     * As the start picker's banner: hidden when turned off, for users without ads or without a
     * connection; when no ad comes the panel shows its error message.
     */
    private void startLoadingBannerAds() {
        final View llBannerAdInsideEditor = findViewById(R.id.llBannerAdInsideEditor);
        // Any one of these hides the panel: the banner is turned off, the user has no ads, or
        // there is no connection.
        if (!AdNetworkManager.isBannerInsideEditorEnabled(this) || UserRegistrationManager.getInstance(this).isInterstitialRemoved() || !BasicNetworkType.isConnectedToInternet(this)) {
            llBannerAdInsideEditor.setVisibility(View.GONE);
            return;
        }
        // The ad goes into the container inside the panel, using the chosen ad network and that
        // network's unit id for the editor banner.
        AdNetworkManager.loadBannerAd(this, (LinearLayout) llBannerAdInsideEditor.findViewById(R.id.adViewPanelAdContainer), AdNetworkManager.getBannerInsideEditorAdNetworkToUse(this),
                AdmobInfo.getBannerInsideEditor(), AudienceNetworkInfo.getBannerInsideEditor(), new AdNetworkManager.BannerAdListener() {
                    @Override
                    public void onBannerAdLoadingDone(boolean isLoaded) {
                        EditorActivity.this.onBannerAdLoadingDone(llBannerAdInsideEditor, isLoaded);
                    }
                });
    }

    private void onBannerAdLoadingDone(View llBannerAdInsideEditor, boolean isLoaded) {
        // A result arriving after the activity is finishing changes nothing.
        if (!isFinishing()) {
            // The loading indicator is always hidden; the error text is shown only when no ad
            // loaded.
            llBannerAdInsideEditor.findViewById(R.id.gpbAdView).setVisibility(View.GONE);
            llBannerAdInsideEditor.findViewById(R.id.tvAdViewErrorMessage).setVisibility(isLoaded ? View.GONE : View.VISIBLE);
        }
    }

    /* ------------------------------- Back and rotation ------------------------------- */

    /**
     * The start picker, the text screen, the animation order popup and the editor's own state
     * (selection, preview) take the back key first. Leaving with unsaved work offers a draft.
     */
    @Override
    public void onBackPressed() {
        // Each handler gets the key in order, and the first that consumes it ends the method.
        if (startNewEditorFragment != null && startNewEditorFragment.handleBackPressed()) {
            return;
        }
        if (addOrEditTextFragment.handleBackPressed()) {
            return;
        }
        // An open animation order popup is closed before the editor's own back handling is asked.
        if (editor != null && (editor.hideAnimationOrderPopup(false) || editor.handleBackPressed())) {
            return;
        }
        // With no editor or nothing unsaved, back leaves at once.
        if (editor == null || !editor.isWorkInProgress()) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.saveYourWork)
                .setMessage("Save the poster as a draft before leaving? You can continue it later from Drafts.")
                .setPositiveButton(R.string.saveAsDraft, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A failed draft save keeps the activity open, so the work is not lost.
                        if (saveAsDraft()) {
                            finish();
                        }
                    }
                })
                .setNegativeButton("Leave", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (editor != null) {
            // The editor writes its configuration under EDITOR_CONFIGURATION, which onCreate reads
            // back and hands to startEditor after layout.
            editor.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        // The purchase is released before the activity goes away.
        if (inAppBillingPurchase != null) {
            inAppBillingPurchase.release();
        }
        super.onDestroy();
    }
}
