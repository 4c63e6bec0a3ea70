/*
 * Reads saved editor folders from two directories and shows them in one three-column grid, all
 * drafts first and then all editable exported works, each group sorted on its own. Nothing is read
 * until the host calls doInitIfNecessary; a call made before the view exists is remembered through
 * isInitRequested and replayed by initialize. A tap is checked here before the listener sees it,
 * and a folder that fails the check ends in a toast. Preview thumbnails load asynchronously and
 * each holder drops a result that arrives after it was rebound.
 */
package com.meldelia.bharatiya_janata_party_election_tool.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.ExportedEditorImagesManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImage;
import com.meldelia.bharatiya_janata_party_election_tool.utils.AESHelper;
import com.meldelia.boilerplate.base.FbbFragment;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

/**
 * Start-screen page listing the user's drafts (.DRAFT_WORKS/<sessionId>/) and editable exported
 * works (My_Works/<id>/), newest first. Each folder holds config.dat, the editor JSON encrypted
 * with the folder name as key. A folder whose config.dat decrypts to JSON is handed to the
 * listener; the listener's side reads it again to build the editor.
 */
public class SelectOwnDraftsAndTemplatesFragment extends FbbFragment {

    /**
     * Set when a draft is saved (Editor.saveAsDraft), so the next doInitIfNecessary lists the
     * folders again.
     */
    public static boolean reloadOwnTemplatesOnShow = false;

    /**
     * Both names are looked up inside each listed folder; a folder without config.dat is not
     * listed.
     */
    private static final String CONFIG_FILE_NAME = "config.dat";
    private static final String UNIQUE_ID_FILE_NAME = "uniqueId.dat";

    public interface SelectOwnDraftsAndTemplatesFragmentListener {
        void onOwnDraftTemplateSelected(File selectedFolder);
    }

    public static SelectOwnDraftsAndTemplatesFragment newInstance(SelectOwnDraftsAndTemplatesFragmentListener listener) {
        SelectOwnDraftsAndTemplatesFragment fragment = new SelectOwnDraftsAndTemplatesFragment();
        fragment.parentListener = listener;
        return fragment;
    }

    SelectOwnDraftsAndTemplatesFragmentListener parentListener;

    RecyclerView rvOwnDrafts;
    TextView tvNothingFound;
    OwnDraftsAdapter ownDraftsAdapter;
    ArrayList<OwnDraft> ownDrafts = new ArrayList<>();

    /**
     * doInitIfNecessary may come before the view exists; the listing then runs once it does.
     */
    boolean isInitRequested = false;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_own_drafts_and_templates, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeRecyclerViews();
        // A freshly created view starts with an empty grid, so the listing has to run again even
        // if it ran for an earlier view of this fragment.
        isInitialized = false;
        // Replays a doInitIfNecessary call that came before the view existed.
        if (isInitRequested) {
            doInitIfNecessary();
        }
    }

    @Override
    protected void initializeVariables() {
        rvOwnDrafts = (RecyclerView) rootView.findViewById(R.id.rvSelectOwnDrafts);
        tvNothingFound = (TextView) rootView.findViewById(R.id.tvSelectOwnDraftsNothingFound);
    }

    @Override
    protected void initializeRecyclerViews() {
        rvOwnDrafts.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        ownDraftsAdapter = new OwnDraftsAdapter();
        rvOwnDrafts.setAdapter(ownDraftsAdapter);
    }

    /**
     * Lists the folders the first time, and again after a draft was saved. Returns true when it
     * listed them now.
     */
    public boolean doInitIfNecessary() {
        if (rootView == null) {
            isInitRequested = true;
            return false;
        }
        // Example: a second call with no draft saved meanwhile returns false and keeps the grid as
        // it is; after a save the flag is set and both directories are read again.
        if (isInitialized && !reloadOwnTemplatesOnShow) {
            return false;
        }
        isInitialized = true;
        reloadOwnTemplatesOnShow = false;
        loadOwnDrafts();
        return true;
    }

    /**
     * Nothing on this page consumes back.
     */
    @Override
    public boolean handleBackPressed() {
        return false;
    }

    private void loadOwnDrafts() {
        ownDrafts.clear();
        ArrayList<OwnDraft> drafts = new ArrayList<>();
        // listFiles gives null when the directory is missing or unreadable; the drafts group then
        // stays empty.
        File[] draftFolders = FbbFileSystem.getDraftWorksDirectory().listFiles();
        if (draftFolders != null) {
            for (File folder : draftFolders) {
                if (new File(folder, CONFIG_FILE_NAME).isFile()) {
                    // The preview file's name is derived from editor.png inside the folder;
                    // whether it exists is only checked when the row is bound.
                    drafts.add(new OwnDraft(folder, new File(folder, FileIconLoader.changeFileExtensionToEditorAsset("editor.png")), true));
                }
            }
        }
        ArrayList<OwnDraft> editableWorks = new ArrayList<>();
        // A deleted work keeps its folder, so only the ids still in the database are listed.
        ArrayList<String> existingWorkIds = new ArrayList<>();
        // Ids become strings so they can be compared with folder names; example: a row with id 12
        // keeps the folder named 12.
        for (ExportedEditorImage exportedEditorImage : ExportedEditorImagesManager.getInstance(getActivity()).getAllExportedEditorImages(-1)) {
            existingWorkIds.add(String.valueOf(exportedEditorImage.getId()));
        }
        File exportedImagesDirectory = FbbFileSystem.getExportedImagesDirectory();
        File[] exportedFolders = exportedImagesDirectory.listFiles();
        if (exportedFolders != null) {
            for (File folder : exportedFolders) {
                if (new File(folder, CONFIG_FILE_NAME).isFile() && existingWorkIds.contains(folder.getName())) {
                    // The image is searched among this same listing of the exported directory,
                    // beside the folder rather than inside it.
                    editableWorks.add(new OwnDraft(folder, getExportedImageFileOf(folder, exportedFolders), false));
                }
            }
        }
        Comparator<OwnDraft> newestFirst = new Comparator<OwnDraft>() {
            @Override
            public int compare(OwnDraft a, OwnDraft b) {
                // Compares b to a, so larger timestamps come first; comparing the longs avoids the
                // overflow that subtracting them into an int could cause.
                return Long.valueOf(b.getTimestamp()).compareTo(a.getTimestamp());
            }
        };
        Collections.sort(drafts, newestFirst);
        Collections.sort(editableWorks, newestFirst);
        // Drafts always precede editable works whatever their times, because the groups are sorted
        // apart and appended in this order.
        ownDrafts.addAll(drafts);
        ownDrafts.addAll(editableWorks);
        log("loadOwnDrafts : " + drafts.size() + " drafts, " + editableWorks.size() + " editable works");

        ownDraftsAdapter.notifyDataSetChanged();
        // With both groups empty only the nothing-found text shows.
        tvNothingFound.setVisibility(ownDrafts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * An editable work's image sits beside its folder as "<uniqueId>.<png|gif|mp4|jpg>", the
     * uniqueId being stored in the folder's uniqueId.dat.
     */
    private File getExportedImageFileOf(File folder, File[] siblings) {
        File uniqueIdFile = new File(folder, UNIQUE_ID_FILE_NAME);
        if (uniqueIdFile.isFile()) {
            try {
                // The file's content is trimmed so a trailing newline does not break the match.
                // Example: uniqueId abc matches abc.png but not abcd.png, since the dot is part of
                // the prefix.
                String uniqueId = FbbUtils.getJsonFromFile(uniqueIdFile).trim();
                for (File sibling : siblings) {
                    if (sibling.isFile() && sibling.getName().startsWith(uniqueId + ".")) {
                        return sibling;
                    }
                }
            } catch (Exception e) {
                // A failed read leaves the work without a preview; it is still listed.
                e.printStackTrace();
            }
        }
        // A null previewFile makes bind skip loading and leave the image empty.
        return null;
    }

    /**
     * Checks that config.dat decrypts (key = folder name) to JSON before handing the folder on.
     */
    private void onOwnDraftClicked(OwnDraft ownDraft) {
        try {
            String encryptedJson = FbbUtils.getJsonFromFile(new File(ownDraft.folder, CONFIG_FILE_NAME));
            // The parsed object is thrown away; this only proves that decryption and parsing
            // succeed, and since the key is the folder name, a renamed folder fails here.
            new JSONObject(AESHelper.doDecryption(encryptedJson, ownDraft.folder.getName()));
        } catch (Exception e) {
            e.printStackTrace();
            FbbUtils.showShortToast(getActivity(), "Failed to open this draft");
            return;
        }
        parentListener.onOwnDraftTemplateSelected(ownDraft.folder);
    }

    static class OwnDraft {
        File folder;
        File previewFile;
        boolean isDraft;

        OwnDraft(File folder, File previewFile, boolean isDraft) {
            this.folder = folder;
            this.previewFile = previewFile;
            this.isDraft = isDraft;
        }

        /**
         * A draft's folder name is the editor's session id, its creation time in ms; an editable
         * work's folder is named by its database id, so the folder's own time is used.
         */
        long getTimestamp() {
            try {
                // Example: a draft folder named 12345 gives 12345; a draft folder whose name is
                // not a number falls to the catch and uses lastModified.
                return isDraft ? Long.parseLong(folder.getName()) : folder.lastModified();
            } catch (NumberFormatException e) {
                return folder.lastModified();
            }
        }
    }

    class OwnDraftViewHolder extends RecyclerView.ViewHolder {
        ImageView imgPreview;
        TextView tvLabel;
        OwnDraft ownDraft;

        OwnDraftViewHolder(View itemView) {
            super(itemView);
            imgPreview = (ImageView) itemView.findViewById(R.id.imgSelectOwnDraftPreview);
            tvLabel = (TextView) itemView.findViewById(R.id.tvSelectOwnDraftLabel);
            // Set once per holder; it reads the ownDraft field at tap time, so bind only has to
            // replace that field, and a holder never bound ignores taps.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ownDraft != null) {
                        onOwnDraftClicked(ownDraft);
                    }
                }
            });
        }

        void bind(final OwnDraft ownDraft) {
            this.ownDraft = ownDraft;
            String kind = getString(ownDraft.isDraft ? R.string.pickersDrafts : R.string.pickersEditableWorks);
            tvLabel.setText(kind + "\n" + DateFormat.format("dd MMM yyyy, HH:mm", new Date(ownDraft.getTimestamp())));
            // Cleared first so a recycled holder does not keep the previous draft's picture while
            // the new one loads or when there is none.
            imgPreview.setImageBitmap(null);
            if (ownDraft.previewFile != null && ownDraft.previewFile.exists()) {
                // Loads a low-size thumbnail; on error the preview simply stays blank.
                new FileIconLoader(getActivity(), ownDraft.previewFile, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap bitmap) {
                        // The holder may have been rebound to another draft meanwhile.
                        if (OwnDraftViewHolder.this.ownDraft == ownDraft) {
                            imgPreview.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onFileIconLoadingError() {
                    }
                }, true, FileIconLoader.THUMBNAIL_SIZE.LOW).executeOnPreferredExecutor();
            }
        }
    }

    class OwnDraftsAdapter extends RecyclerView.Adapter<OwnDraftViewHolder> {
        @Override
        public OwnDraftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new OwnDraftViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picker_own_draft, parent, false));
        }

        @Override
        public void onBindViewHolder(OwnDraftViewHolder holder, int position) {
            holder.bind(ownDrafts.get(position));
        }

        @Override
        public int getItemCount() {
            return ownDrafts.size();
        }
    }
}
