/*
 * Builds a full-screen grid of background patterns and reports the tapped PatternItem, or a
 * cancel, to the listener from newInstance. The grid starts from the files in the background
 * patterns directory, re-extracting the bundled ones when needed. It then merges in the categories
 * that PatternsManager delivers asynchronously. Every entry is keyed by its original image file
 * name. That key drives de-duplication, finding the previously selected item for scrolling and
 * highlighting, and the adapter's view cache. isSelectionInProgress blocks further taps while a
 * missing item is downloading.
 */
package com.meldelia.bharatiya_janata_party_election_tool.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.PatternsManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.PatternCategory;
import com.meldelia.bharatiya_janata_party_election_tool.models.PatternItem;
import com.meldelia.boilerplate.base.FbbDialogFragment;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Grid of pattern items: first the pattern files already on disk (extracted from the assets or
 * downloaded before), then the items of PatternsManager's categories that are not on disk yet. An
 * item that is not on disk is downloaded before it is handed to the listener, so the listener can
 * read its file right away.
 */
public class SelectPatternFragment extends FbbDialogFragment {

    /**
     * The flag FbbFileSystem.extractBackgroundPatternsFromAssets writes once the bundled patterns
     * are on disk.
     */
    private static final String IS_BACKGROUND_PATTERNS_EXTRACTED = "IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_PATTERNS_MANAGER";

    public interface SelectPatternFragmentListener {
        void onPatternSelected(PatternItem patternItem);

        void onPatternCancelled();
    }

    /**
     * selectedPatternItem may be null (nothing selected yet). Both live in fields, not arguments.
     */
    public static SelectPatternFragment newInstance(PatternItem selectedPatternItem, SelectPatternFragmentListener listener) {
        SelectPatternFragment selectPatternFragment = new SelectPatternFragment();
        selectPatternFragment.selectedPatternItem = selectedPatternItem;
        selectPatternFragment.parentListener = listener;
        return selectPatternFragment;
    }

    /**
     * Used only to scroll to and highlight the matching entry. It is compared by file name, so it
     * need not be the same object as any entry in the list.
     */
    PatternItem selectedPatternItem;
    SelectPatternFragmentListener parentListener;

    GridView gvPatterns;
    PatternItemsAdapter patternItemsAdapter;
    /**
     * Backs the adapter directly. Entries are only ever appended, never removed or reordered, so
     * positions already shown stay valid.
     */
    ArrayList<PatternItem> patternItems = new ArrayList<>();

    /**
     * Set while a tapped item is downloading and cleared in both download callbacks. While it is
     * set, further taps are ignored.
     */
    boolean isSelectionInProgress = false;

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
        // initialize looks views up in rootView, so inflation has to come first.
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_pattern, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeButtons();
        // The grid gets the on-disk items synchronously before the asynchronous category load
        // starts. The load's callback depends on patternItemsAdapter having been created in the
        // step before.
        initializePatternsGridView();
        loadPatternCategoriesFromPatternsManager();
    }

    @Override
    protected void initializeVariables() {
        gvPatterns = (GridView) rootView.findViewById(R.id.gvSelectPatternItems);
    }

    @Override
    protected void initializeButtons() {
        rootView.findViewById(R.id.imgSelectPatternCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackPressed();
            }
        });
    }

    private void initializePatternsGridView() {
        File backgroundPatternsDirectory = FbbFileSystem.getBackgroundPatternsDirectory();
        File[] files = backgroundPatternsDirectory.listFiles();
        boolean isExtracted = FbbUtils.getBooleanFromSharedPreferences(getActivity(), IS_BACKGROUND_PATTERNS_EXTRACTED, false);
        // Extraction runs when the directory is missing (listFiles returns null), when it is
        // empty, or when the flag is unset. The directory is then listed again so the extracted
        // files are picked up.
        if (files == null || files.length == 0 || !isExtracted) {
            FbbFileSystem.extractBackgroundPatternsFromAssets(getActivity().getApplicationContext());
            files = backgroundPatternsDirectory.listFiles();
        }

        if (files != null) {
            // Disk items are added before any server item, so when both have the same file name
            // the on-disk entry is the one kept.
            for (File file : files) {
                PatternItem patternItem = getPatternItemFromFile(file);
                if (patternItem != null) {
                    addPatternItemIfNew(patternItem);
                }
            }
        }

        patternItemsAdapter = new PatternItemsAdapter(getActivity());
        gvPatterns.setAdapter(patternItemsAdapter);
        gvPatterns.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPatternItemClicked(patternItems.get(position));
            }
        });

        // Scrolls only if the selected item's file is already listed. Otherwise the scroll is
        // tried again when the categories arrive.
        scrollToSelectedPatternItem();
    }

    /**
     * File names have the form "<categoryId>_<itemId>.<extension>" (see PatternItem.fromFileName).
     * When the category is not in PatternsManager's cache, the item is rebuilt from the two ids
     * alone, which is all its file name needs. Other files (icon.png and the like) give null.
     */
    private PatternItem getPatternItemFromFile(File file) {
        // Directories and names without an underscore are rejected before any parsing.
        if (!file.isFile() || !file.getName().contains("_")) {
            return null;
        }
        PatternItem patternItem = PatternItem.fromFileName(getActivity(), file.getName());
        if (patternItem == null) {
            try {
                // Example: "3_17.png" gives ids ["3", "17"], a category with id 3, an empty name
                // and no items, and an item whose JSON holds only id 17. Names like "a_17.png"
                // (bad number) or "3_.png" (no second id) throw and end in the catch.
                String[] ids = FbbUtils.getFileNameWithoutExtension(file.getName()).split("_");
                PatternCategory patternCategory = new PatternCategory(Long.parseLong(ids[0]), "", new JSONArray());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", Long.parseLong(ids[1]));
                patternItem = new PatternItem(jsonObject, patternCategory);
            } catch (Exception e) {
                log("Not a pattern file : " + file.getName());
                return null;
            }
        }
        return patternItem;
    }

    /**
     * Items are told apart by their file name, which holds both the category and the item id.
     */
    private boolean addPatternItemIfNew(PatternItem patternItem) {
        // Each call scans the whole list. The boolean result tells the categories callback whether
        // the grid needs a refresh.
        String fileName = patternItem.getOriginalImageFile().getName();
        for (PatternItem existing : patternItems) {
            if (existing.getOriginalImageFile().getName().equals(fileName)) {
                return false;
            }
        }
        patternItems.add(patternItem);
        return true;
    }

    private void loadPatternCategoriesFromPatternsManager() {
        PatternsManager.getInstance(getActivity().getApplicationContext()).getLatestPatternCategoriesFromServerIfRequired(false, new PatternsManager.GetAllPatternCategoriesListener() {
            @Override
            public void onGetAllPatternCategoriesSuccessful(ArrayList<PatternCategory> patternCategories) {
                // The callback can arrive after the dialog has closed or before the grid exists,
                // so it returns early in those cases and for a null result.
                if (isActivityFinished() || patternItemsAdapter == null || patternCategories == null) {
                    return;
                }
                boolean isChanged = false;
                for (PatternCategory patternCategory : patternCategories) {
                    for (PatternItem patternItem : patternCategory.getPatternItems()) {
                        if (addPatternItemIfNew(patternItem)) {
                            isChanged = true;
                        }
                    }
                }
                // The adapter is notified and the scroll retried only when something was added,
                // since the selected item may be one of the new entries.
                if (isChanged) {
                    patternItemsAdapter.notifyDataSetChanged();
                    scrollToSelectedPatternItem();
                }
            }

            @Override
            public void onGetAllPatternCategoriesError(String errorMessage) {
                // On failure the grid keeps only the on-disk items.
                log("onGetAllPatternCategoriesError : " + errorMessage);
            }
        });
    }

    private void scrollToSelectedPatternItem() {
        int index = getIndexOfSelectedPatternItem();
        // -1 means nothing was selected or the selected file is not listed yet. The grid is then
        // left where it is.
        if (index != -1) {
            gvPatterns.smoothScrollToPosition(index);
        }
    }

    private int getIndexOfSelectedPatternItem() {
        if (selectedPatternItem != null) {
            // Matched by file name, the same key used for de-duplication and the view cache.
            String selectedFileName = selectedPatternItem.getOriginalImageFile().getName();
            for (int i = 0; i < patternItems.size(); i++) {
                if (patternItems.get(i).getOriginalImageFile().getName().equals(selectedFileName)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * A pattern that is not on disk yet is downloaded first; a failed download leaves the picker
     * open with a toast.
     */
    private void onPatternItemClicked(final PatternItem patternItem) {
        // A tap during a running download is dropped, so overlapping downloads cannot each report
        // a selection.
        if (isSelectionInProgress) {
            return;
        }
        if (patternItem.isDownloaded()) {
            // Already on disk: it is reported at once and the dialog closes.
            parentListener.onPatternSelected(patternItem);
            dismiss();
        } else {
            isSelectionInProgress = true;
            FbbUtils.showShortToast(getActivity(), "Downloading pattern");
            patternItem.getOriginalImageAsync(getActivity().getApplicationContext(), new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap bitmap) {
                    isSelectionInProgress = false;
                    // By the time the download ends, the fragment may be detached or the activity
                    // finishing, and then nothing is reported. If the file is still not on disk,
                    // the picker simply stays open.
                    if (!isActivityFinished() && isAdded() && patternItem.isDownloaded()) {
                        parentListener.onPatternSelected(patternItem);
                        dismiss();
                    }
                }

                @Override
                public void onFileIconLoadingError() {
                    // Cleared before the toast so that a later tap starts a new download.
                    isSelectionInProgress = false;
                    if (!isActivityFinished()) {
                        FbbUtils.showShortToast(getActivity(), "Failed to download the pattern");
                    }
                }
            });
        }
    }

    private void handleBackPressed() {
        // Unlike the listener call, dismiss runs even when no listener was set.
        if (parentListener != null) {
            parentListener.onPatternCancelled();
        }
        dismiss();
    }

    /**
     * One cell view per item, kept for the adapter's lifetime, so each thumbnail loads once.
     * Items not on disk are downloaded by PatternItem.getOriginalImageAsync, which also saves them.
     */
    class PatternItemsAdapter extends BaseAdapter {
        Context context;
        LayoutInflater layoutInflater;
        /**
         * Keyed by file name. convertView is ignored so that each item keeps its own view and its
         * thumbnail is loaded once and never lands in another item's cell.
         */
        HashMap<String, View> viewsCache = new HashMap<>();

        PatternItemsAdapter(Context context) {
            this.context = context;
            this.layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return patternItems.size();
        }

        @Override
        public PatternItem getItem(int position) {
            return patternItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids. Entries are only appended, so an item keeps its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PatternItem patternItem = getItem(position);
            String key = patternItem.getOriginalImageFile().getName();
            // A cached view is returned unchanged, keeping the image and highlight set when it was
            // built.
            View view = viewsCache.get(key);
            if (view == null) {
                view = layoutInflater.inflate(R.layout.item_picker_select_pattern, parent, false);
                final ImageView imageView = (ImageView) view.findViewById(R.id.imgSelectPatternItem);
                FileIconLoader.OnFileIconLoaderListener onFileIconLoaderListener = new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onFileIconLoadingError() {
                    }
                };
                // Files on disk get a low-size thumbnail through FileIconLoader. Others are
                // fetched with getOriginalImageAsync, and the cell's image is set when that
                // completes. A loading error leaves the cell blank.
                if (patternItem.isDownloaded()) {
                    new FileIconLoader(context, patternItem.getOriginalImageFile(), onFileIconLoaderListener, true, FileIconLoader.THUMBNAIL_SIZE.LOW).executeOnPreferredExecutor();
                } else {
                    patternItem.getOriginalImageAsync(context.getApplicationContext(), onFileIconLoaderListener);
                }
                // The highlight is decided only when the view is first built, by comparing against
                // the selected item's position at that moment.
                if (position == getIndexOfSelectedPatternItem()) {
                    view.setBackgroundColor(context.getResources().getColor(R.color.pickersSelectedItemOverlay));
                }
                viewsCache.put(key, view);
            }
            return view;
        }
    }
}
