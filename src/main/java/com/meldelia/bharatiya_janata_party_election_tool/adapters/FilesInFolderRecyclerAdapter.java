/*
 * Lists a folder's files in a RecyclerView grid, using one big-item layout per file. The row count
 * comes from the fileNames array, while each bind fetches the File for its position from
 * folderInfo, so the two must describe the same files in the same order. loadRealImagesForItems
 * lets the caller ask only the currently visible holders to load their images.
 */
package com.meldelia.bharatiya_janata_party_election_tool.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldelia.bharatiya_janata_party_election_tool.FolderInfo;
import com.meldelia.bharatiya_janata_party_election_tool.FolderInfo.FilesInFolderViewHolder;
import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.boilerplate.utils.FbbUtils;

import java.io.File;

public class FilesInFolderRecyclerAdapter extends RecyclerView.Adapter<FilesInFolderViewHolder> {
    public String[] fileNames;
    public FolderInfo folderInfo;
    public Context context;
    public RecyclerView parentRecyclerView;
    private boolean forceUseThumbnailUtils;
    private LayoutInflater inflater;
    private ItemTypeFilesInFolderRecyclerAdapterListener listener;
    public RecyclerView.LayoutManager parentLayoutManager;

    public FilesInFolderRecyclerAdapter(final Context context,
                                        RecyclerView.LayoutManager parentLayoutManager,
                                        RecyclerView parentRecyclerView,
                                        String[] fileNames,
                                        FolderInfo folderInfo,
                                        ItemTypeFilesInFolderRecyclerAdapterListener listener) {
        this.parentLayoutManager = parentLayoutManager;
        this.parentRecyclerView = parentRecyclerView;
        this.context = context;
        this.fileNames = fileNames;
        this.inflater = LayoutInflater.from(context);
        this.folderInfo = folderInfo;
        this.listener = listener;
    }

    @Override
    public FilesInFolderViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.item_rv_files_in_folder_big, viewGroup, false);
        // Only one layout is used, so viewType is ignored.
        FilesInFolderViewHolder holder = new FilesInFolderViewHolder(view, this, listener);
        return holder;
    }

    @Override
    public void onBindViewHolder(FilesInFolderViewHolder folderViewHolder, int position) {
        File imageFile = folderInfo.getChildFile(position);
        folderViewHolder.setFileAndLoadImage(imageFile);
    }

    @Override
    public void onViewRecycled(FilesInFolderViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return fileNames.length;
    }

    /**
     * Walks the positions from the first visible one to the last and calls loadImageIfNecessary on
     * each holder that has a laid-out view.
     */
    public void loadRealImagesForItems(GridLayoutManager parentLayoutManager, RecyclerView recyclerView) {
        try {
            int start = parentLayoutManager.findFirstVisibleItemPosition();
            int end = parentLayoutManager.findLastVisibleItemPosition();

            if (end > getItemCount()) {
                end = getItemCount();
            }

            for (int position = start; position <= end; position++) {
                View view = parentLayoutManager.findViewByPosition(position);

                // findViewByPosition returns null for positions that are not currently laid out,
                // so those positions get no load.
                if (view != null) {
                    FilesInFolderViewHolder holder = (FilesInFolderViewHolder) recyclerView.getChildViewHolder(view);

                    if (holder != null) {
                        holder.loadImageIfNecessary();
                    }
                }
            }

        } catch (Exception e) {
            // An IndexOutOfBoundsException is dropped without logging, while any other exception
            // is logged with its stack trace; in both cases the remaining positions are not
            // visited.
            if (!(e instanceof IndexOutOfBoundsException)) {
                FbbUtils.log("Error in loadRealImagesForItems");
                e.printStackTrace();
            }
        }
    }


    /**
     * Callback for item taps, carrying the tapped file and a drawable.
     */
    public interface ItemTypeFilesInFolderRecyclerAdapterListener {
        void onItemClicked(File file, Drawable drawable);
    }
}
