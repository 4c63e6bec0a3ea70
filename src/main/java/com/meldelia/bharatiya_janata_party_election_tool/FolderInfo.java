package com.meldelia.bharatiya_janata_party_election_tool;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.adapters.FilesInFolderRecyclerAdapter;
import com.meldelia.boilerplate.media.FileIconLoader;

import java.io.File;

/**
 * A folder whose children are shown by FilesInFolderRecyclerAdapter. The child names are listed
 * once, in File.list() order; pass the same folder.list() to the adapter as its fileNames.
 */
public class FolderInfo {
    File folder;
    String[] fileNames;

    public FolderInfo(File folder) {
        this.folder = folder;
        // File.list() returns null when the folder is not a directory or cannot be read. The empty
        // array then gives zero children, so callers need no null check.
        this.fileNames = folder.list();
        if (this.fileNames == null) {
            this.fileNames = new String[0];
        }
    }

    /**
     * position must be below fileNames.length. A name is only joined to the folder here, so a file
     * deleted since the listing still yields a File.
     */
    public File getChildFile(int position) {
        return new File(folder, fileNames[position]);
    }

    /**
     * One grid cell (R.layout.item_rv_files_in_folder_big): the file's thumbnail and its name. A
     * click reports the file and the drawable shown.
     */
    public static class FilesInFolderViewHolder extends RecyclerView.ViewHolder {
        ImageView imgFileInFolderThumbnail;
        TextView tvFileInFolderName;
        FilesInFolderRecyclerAdapter parentAdapter;
        File file;
        boolean isImageLoaded;

        public FilesInFolderViewHolder(View itemView, FilesInFolderRecyclerAdapter parentAdapter, final FilesInFolderRecyclerAdapter.ItemTypeFilesInFolderRecyclerAdapterListener listener) {
            super(itemView);
            this.parentAdapter = parentAdapter;
            imgFileInFolderThumbnail = (ImageView) itemView.findViewById(R.id.imgFileInFolderThumbnail);
            tvFileInFolderName = (TextView) itemView.findViewById(R.id.tvFileInFolderName);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click before the first bind has no file and reports nothing.
                    if (listener != null && file != null) {
                        listener.onItemClicked(file, imgFileInFolderThumbnail.getDrawable());
                    }
                }
            });
        }

        public void setFileAndLoadImage(File file) {
            this.file = file;
            // A new file needs its own load. Clearing the bitmap keeps a recycled cell from
            // showing the previous file's thumbnail meanwhile.
            this.isImageLoaded = false;
            tvFileInFolderName.setText(file.getName());
            imgFileInFolderThumbnail.setImageBitmap(null);
            loadImageIfNecessary();
        }

        /**
         * Loads the thumbnail in the background once per bound file. A result that arrives after the
         * holder was rebound to another file is dropped.
         */
        public void loadImageIfNecessary() {
            if (isImageLoaded || file == null) {
                return;
            }
            // Set before the load starts, so another call while it runs does not start a second
            // one.
            isImageLoaded = true;
            // Kept so the callbacks can tell whether the holder still shows this file. File.equals
            // compares paths.
            final File fileToLoad = file;
            FileIconLoader fileIconLoader = new FileIconLoader(parentAdapter.context, fileToLoad, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap bitmap) {
                    if (fileToLoad.equals(file)) {
                        imgFileInFolderThumbnail.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onFileIconLoadingError() {
                    if (fileToLoad.equals(file)) {
                        // Only a failure for the current file lets a later call retry.
                        isImageLoaded = false;
                    }
                }
            }, true, FileIconLoader.THUMBNAIL_SIZE.PX_200);
            fileIconLoader.executeOnPreferredExecutor();
        }
    }
}
