/*
 * Shows a full-screen dialog grid of the image files in the background patterns directory, reports
 * the tapped file's name to parentListener and then closes. On view creation,
 * initializeBackgroundPatternsGridView lists that directory and extracts the patterns again from
 * assets when the listing is empty or a shared-preferences flag reads false. It then builds the
 * adapter over the resulting array. The adapter loads each thumbnail asynchronously, keeps one
 * view per file name and highlights the entry whose name equals selectedPattern. parentListener
 * must be set before the user taps, because the click handler calls it directly.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.boilerplate.base.FbbDialogFragment;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbUtils;

import java.io.File;
import java.util.HashMap;

public class SelectBackgroundPatternFragment extends FbbDialogFragment {

    /**
     * Shared-preferences key read with a default of false; while it reads false, every opening
     * recreates the directory and extracts again.
     */
    public static String IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_UPDATE = "IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_PATTERNS_MANAGER";

    public interface SelectBackgroundPatternFragmentListener {
        public void onBackgroundPatternSelected(String pattern);

        public void onBackgroundPatternCancelled();
    }

    SelectBackgroundPatternFragmentListener parentListener;

    String selectedPattern;

    GridView gvBackgroundPatterns;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestFeature has to run before the dialog gets its content, which is why the title is
        // dropped here rather than after the view is built.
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
            // By onStart the window exists, so this size replaces the default wrap-content dialog
            // size and the picker fills the screen; getDialog returns null when the fragment is
            // not shown as a dialog.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateRootView must run first because initialize looks up the grid through rootView.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_background_pattern, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
        initializeBackgroundPatternsGridView();
    }

    private void initializeBackgroundPatternsGridView() {
        gvBackgroundPatterns = (GridView) rootView.findViewById(R.id.gvBackgroundPatterns);
        File backgroundPatternsDirectory = FbbFileSystem.getBackgroundPatternsDirectory();
        File[] files = backgroundPatternsDirectory.listFiles();
        if (backgroundPatternsDirectory == null) {
            files = new File[0];
        }

        // Any exception from the preference read or directory calls is swallowed, and files then
        // keeps the listing taken above.
        try {
            boolean isBackgroundPatternsExtractedForUpdate = FbbUtils.
                    getBooleanFromSharedPreferences(getActivity(), IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_UPDATE, false);
            if (!isBackgroundPatternsExtractedForUpdate) {
                backgroundPatternsDirectory.delete();
                backgroundPatternsDirectory.mkdirs();
                // Clearing files forces the extraction branch below even when old pattern files
                // were listed.
                files = null;
            }
        } catch (Exception e) {

        }

        // listFiles returns null on an I/O error and an empty array for an empty directory; both
        // lead to extraction and a fresh listing.
        if (files == null || files.length == 0) {
            FbbFileSystem.extractBackgroundPatternsFromAssets(getActivity().getApplicationContext());
            files = backgroundPatternsDirectory.listFiles();
        }
        final BackgroundPatternsAdapter backgroundPatternsAdapter = new BackgroundPatternsAdapter(getActivity(), files, selectedPattern);
        gvBackgroundPatterns.setAdapter(backgroundPatternsAdapter);
        gvBackgroundPatterns.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the file name, not the full path, is passed on, matching how
                // selectedPattern is compared.
                parentListener.onBackgroundPatternSelected(backgroundPatternsAdapter.getItem(position).getName());
                dismiss();
            }
        });

        // Linear search for the selected file's position; with files [a.png, b.png, c.png] and
        // selectedPattern "b.png", count reaches 1, so the grid scrolls to index 1. Null entries
        // are skipped but still counted, so positions stay aligned with the adapter.
        if (selectedPattern != null) {
            int index = -1;
            int count = 0;
            for (File file : files) {
                if (file != null && file.getName().equals(selectedPattern)) {
                    index = count;
                    break;
                }
                count++;
            }
            log("smoothScrollToPosition index  : " + index + " , " + selectedPattern);
            if (index != -1) {
                gvBackgroundPatterns.smoothScrollToPosition(index);
            }
        }
    }

    /**
     * Keeps its own reference to the array and answers getCount and getItem from it, so positions
     * match the array the fragment searched.
     */
    static class BackgroundPatternsAdapter extends ArrayAdapter<File> {
        Context context;
        File files[];
        String selectedPattern;
        LayoutInflater layoutInflater;
        /**
         * Maps a file name to its inflated cell, so each thumbnail is loaded once per adapter.
         */
        HashMap<String, View> viewsCache;

        public BackgroundPatternsAdapter(Context context, File[] files, String selectedPattern) {
            super(context, 0, files);
            this.context = context;
            this.files = files;
            this.selectedPattern = selectedPattern;
            this.layoutInflater = LayoutInflater.from(context);
            this.viewsCache = new HashMap<>();
        }

        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public File getItem(int position) {
            return files[position];
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; clicks are resolved by position, not by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final File item = getItem(position);
            View viewToReturn = null;
            // convertView is ignored. A name seen for the first time gets a new cell and an async
            // thumbnail load, and later calls return the cached cell with its bitmap already set.
            // A load error leaves the image empty.
            if (!viewsCache.containsKey(item.getName())) {
                viewToReturn = layoutInflater.inflate(R.layout.item_fl_select_pattern, parent, false);
                final ImageView imageView = (ImageView) viewToReturn.findViewById(R.id.imageView);
                new FileIconLoader(context, item, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap b) {
                        imageView.setImageBitmap(b);
                    }

                    @Override
                    public void onFileIconLoadingError() {

                    }
                }, true, FileIconLoader.THUMBNAIL_SIZE.LOW).executeOnPreferredExecutor();
                viewsCache.put(item.getName(), viewToReturn);
            } else {
                viewToReturn = viewsCache.get(item.getName());
            }
            // selectedPattern is fixed for the adapter's life, so the highlight is only ever added
            // and never needs clearing on cached cells.
            if (selectedPattern != null && selectedPattern.equals(item.getName())) {
                viewToReturn.setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
            }
            return viewToReturn;
        }
    }
}
