/*
 * Shows a three-column grid of tagged images, first from the manager's cached list and then from
 * the server's list when that call returns a non-empty one. Binding a cell whose full-size file is
 * missing starts its download, and tapping such a cell starts the same download.
 * downloadsInProgress keeps one download per file path. When a download ends, onDownloadAlways
 * refreshes that cell and, if it was the last image tapped, either passes it to the listener or
 * shows a failure toast. doInitIfNecessary may be called before the view exists; it then sets
 * isInitRequested, and initialize replays the call once onCreateView runs.
 */
package com.meldelia.bharatiya_janata_party_election_tool.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.TaggedImagesManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.TaggedImage;
import com.meldelia.boilerplate.base.FbbFragment;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Start-screen page with the meme images of TaggedImagesManager. An image is downloaded to its
 * full-size file when its cell is first shown (or when it is tapped), and handed to the listener
 * only once that file exists.
 */
public class SelectTaggedImageInViewPagerFragment extends FbbFragment {

    /**
     * Receives an image only after an exists() check on its full-size file, both on tap and at the
     * end of a download.
     */
    public interface SelectTaggedImageFragmentListener {
        void onTaggedImageSelected(TaggedImage taggedImage);
    }

    /**
     * The listener is kept only in a field, so this method is how a caller gets selections from
     * the page.
     */
    public static SelectTaggedImageInViewPagerFragment newInstance(SelectTaggedImageFragmentListener listener) {
        SelectTaggedImageInViewPagerFragment fragment = new SelectTaggedImageInViewPagerFragment();
        fragment.parentListener = listener;
        return fragment;
    }

    /**
     * Set only by newInstance; called on both selection paths.
     */
    SelectTaggedImageFragmentListener parentListener;

    RecyclerView rvTaggedImages;
    TextView tvNothingFound;
    TaggedImagesAdapter taggedImagesAdapter;
    /**
     * Backing list of the adapter; showTaggedImages refills it in place, so the adapter keeps
     * reading the same list object.
     */
    ArrayList<TaggedImage> taggedImages = new ArrayList<>();

    /**
     * Full-size files being downloaded, by path, so each starts once.
     */
    HashSet<String> downloadsInProgress = new HashSet<>();
    /**
     * The image tapped while its file was still downloading; it is handed on when that ends.
     */
    TaggedImage taggedImageWaitingForDownload = null;

    /**
     * Records a doInitIfNecessary call that came before the view existed, so initialize can run it
     * once the views and adapter are ready.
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
        rootView = inflater.inflate(R.layout.fragment_select_tagged_image_in_view_pager, container, false);
        return rootView;
    }

    /**
     * Views are found before the adapter is built, and both exist before doInitIfNecessary,
     * because showTaggedImages notifies the adapter and uses tvNothingFound. isInitialized is
     * reset so a newly created view is filled again.
     */
    @Override
    protected void initialize() {
        initializeVariables();
        initializeRecyclerViews();
        isInitialized = false;
        if (isInitRequested) {
            doInitIfNecessary();
        }
    }

    @Override
    protected void initializeVariables() {
        rvTaggedImages = (RecyclerView) rootView.findViewById(R.id.rvSelectTaggedImages);
        tvNothingFound = (TextView) rootView.findViewById(R.id.tvSelectTaggedImagesNothingFound);
    }

    @Override
    protected void initializeRecyclerViews() {
        // Three images per row.
        rvTaggedImages.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        taggedImagesAdapter = new TaggedImagesAdapter();
        rvTaggedImages.setAdapter(taggedImagesAdapter);
    }

    /**
     * Lists the images once (asking the server for a newer catalogue when due). Returns true when
     * it listed them now.
     */
    public boolean doInitIfNecessary() {
        // A null rootView means onCreateView has not run yet, so the call is deferred rather than
        // touching missing views.
        if (rootView == null) {
            isInitRequested = true;
            return false;
        }
        if (isInitialized) {
            return false;
        }
        isInitialized = true;
        // The cached list is shown at once, so the grid is filled before the server answers.
        showTaggedImages(TaggedImagesManager.getInstance(getActivity().getApplicationContext()).getTaggedImages());
        TaggedImagesManager.getInstance(getActivity().getApplicationContext()).getLatestTaggedImagesDataFromServerIfRequired(false, new TaggedImagesManager.GetAllTaggedImagesDataListener() {
            @Override
            public void onGetAllTaggedImagesDataSuccessful(ArrayList<TaggedImage> newTaggedImages) {
                // A null or empty server result keeps the cached list on screen. The
                // finished-activity check stops views from being touched after the activity is
                // gone.
                if (!isActivityFinished() && newTaggedImages != null && !newTaggedImages.isEmpty()) {
                    showTaggedImages(newTaggedImages);
                }
            }

            @Override
            public void onGetAllTaggedImagesDataError(String errorMessage) {
                log("onGetAllTaggedImagesDataError : " + errorMessage);
            }
        });
        return true;
    }

    /**
     * Nothing on this page consumes back.
     */
    @Override
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * Copies first, so passing taggedImages itself still works; clearing it before addAll would
     * otherwise leave it empty. A null argument gives an empty grid and shows the nothing-found
     * text.
     */
    private void showTaggedImages(ArrayList<TaggedImage> newTaggedImages) {
        ArrayList<TaggedImage> copy = new ArrayList<>();
        if (newTaggedImages != null) {
            copy.addAll(newTaggedImages);
        }
        taggedImages.clear();
        taggedImages.addAll(copy);
        taggedImagesAdapter.notifyDataSetChanged();
        tvNothingFound.setVisibility(taggedImages.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the last tapped image waits: a second tap on another missing image replaces the first
     * one. If the tapped image's download is already running, downloadFullSizeImage returns at
     * once, and that running download's onDownloadAlways still finds the image waiting.
     */
    private void onTaggedImageClicked(TaggedImage taggedImage) {
        if (taggedImage.getAvailableFullSizeImageFile().exists()) {
            taggedImageWaitingForDownload = null;
            parentListener.onTaggedImageSelected(taggedImage);
        } else {
            taggedImageWaitingForDownload = taggedImage;
            FbbUtils.showShortToast(getActivity(), "Downloading the image");
            downloadFullSizeImage(taggedImage);
        }
    }

    /**
     * FbbApi creates the file only once it is complete, so an existing full-size file is whole.
     */
    private void downloadFullSizeImage(final TaggedImage taggedImage) {
        final File file = taggedImage.getAvailableFullSizeImageFile();
        // Keyed on the absolute path, so two TaggedImage objects for the same file share one
        // download. An existing file needs no download.
        if (file.exists() || downloadsInProgress.contains(file.getAbsolutePath())) {
            return;
        }
        downloadsInProgress.add(file.getAbsolutePath());
        FbbApi.downloadFileFromNetwork(new FbbApi.DownloadFileListener() {
            @Override
            public void onBeforeStart() {
            }

            @Override
            public String getDownloadUrl() {
                return taggedImage.getImageUrl();
            }

            @Override
            public String getFilePathToSave() {
                // The parent folders are created so the download can write to this path.
                file.getParentFile().mkdirs();
                return file.getAbsolutePath();
            }

            @Override
            public int getFileLengthInBytes() {
                return 0;
            }

            @Override
            public void onDownloadProgress(int progress) {
            }

            @Override
            public void onDownloadSuccessful() {
            }

            @Override
            public void onDownloadFailed(String errorMessage) {
                log("onDownloadFailed : " + taggedImage + " : " + errorMessage);
            }

            @Override
            public void onDownloadAlways(String data) {
                // Removed before the finished-activity check, so a later bind or tap can retry a
                // failed download even after this page is gone. Success and failure are told apart
                // by whether the file now exists.
                downloadsInProgress.remove(file.getAbsolutePath());
                if (isActivityFinished()) {
                    return;
                }
                // indexOf finds the image by equals. The cell is refreshed only while it is still
                // listed and the file exists, so its rebind loads the thumbnail instead of
                // starting another download.
                int index = taggedImages.indexOf(taggedImage);
                if (index != -1 && file.exists()) {
                    taggedImagesAdapter.notifyItemChanged(index);
                }
                // Compares by reference: only the exact image the user last tapped is handed on or
                // reported as failed.
                if (taggedImageWaitingForDownload == taggedImage) {
                    taggedImageWaitingForDownload = null;
                    if (file.exists()) {
                        parentListener.onTaggedImageSelected(taggedImage);
                    } else {
                        FbbUtils.showShortToast(getActivity(), "Failed to download the image. Please check your internet connection");
                    }
                }
            }
        });
    }

    /**
     * Grid cell. The click listener is attached once and reads whichever image the cell is
     * currently bound to.
     */
    class TaggedImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imgTaggedImage;
        /**
         * Null until the first bind, so a tap before then is ignored.
         */
        TaggedImage taggedImage;

        TaggedImageViewHolder(View itemView) {
            super(itemView);
            imgTaggedImage = (ImageView) itemView.findViewById(R.id.imgSelectTaggedImageItem);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (taggedImage != null) {
                        onTaggedImageClicked(taggedImage);
                    }
                }
            });
        }

        /**
         * The bitmap is cleared first so a reused cell never shows its previous image. For a
         * missing file the cell stays blank; onDownloadAlways later calls notifyItemChanged, which
         * binds the cell again once the file exists.
         */
        void bind(final TaggedImage taggedImage) {
            this.taggedImage = taggedImage;
            imgTaggedImage.setImageBitmap(null);
            File file = taggedImage.getAvailableFullSizeImageFile();
            if (!file.exists()) {
                downloadFullSizeImage(taggedImage);
                return;
            }
            new FileIconLoader(getActivity(), file, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap bitmap) {
                    // The holder may have been rebound to another image meanwhile.
                    if (TaggedImageViewHolder.this.taggedImage == taggedImage) {
                        imgTaggedImage.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onFileIconLoadingError() {
                }
            }, true, FileIconLoader.THUMBNAIL_SIZE.LOW).executeOnPreferredExecutor();
        }
    }

    /**
     * Reads taggedImages directly, so every refill must be followed by a notify call.
     */
    class TaggedImagesAdapter extends RecyclerView.Adapter<TaggedImageViewHolder> {
        @Override
        public TaggedImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TaggedImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picker_tagged_image, parent, false));
        }

        @Override
        public void onBindViewHolder(TaggedImageViewHolder holder, int position) {
            holder.bind(taggedImages.get(position));
        }

        @Override
        public int getItemCount() {
            return taggedImages.size();
        }
    }
}
