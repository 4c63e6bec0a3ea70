/*
 * Shows one grid with two levels by swapping two adapters on the same RecyclerView: template
 * categories first, then the template folders of the opened category. openedTemplateCategory tells
 * which level is showing, and downloadingTemplateCategory blocks every category tap while one
 * archive downloads and extracts. Template folders are read from disk each time they are shown. A
 * tapped folder is turned into a Template and passed to the listener. The static
 * reloadGlobalTemplatesOnShow flag is shared by all instances and makes doInitIfNecessary list the
 * categories again even after the first listing.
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
import com.meldelia.bharatiya_janata_party_election_tool.controllers.TemplatesManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.Template;
import com.meldelia.bharatiya_janata_party_election_tool.models.TemplateCategory;
import com.meldelia.boilerplate.base.FbbFragment;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.FbbUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Start-screen page with two levels: the template categories of TemplatesManager, then the
 * templates of the opened category. A category that is not on disk yet is downloaded and
 * extracted first. Back on the second level returns to the categories.
 */
public class SelectTemplateFragment extends FbbFragment {

    /**
     * Set by TemplatesManager when a new catalogue arrived, so the next doInitIfNecessary lists
     * the categories again.
     */
    public static boolean reloadGlobalTemplatesOnShow = false;

    /**
     * Name of the icon inside each template folder, which is also the icon shown for that folder's
     * cell.
     */
    private static final String TEMPLATE_ICON_FILE_NAME = "icon.png";

    public interface SelectTemplateFragmentListener {
        void onTemplateSelected(Template template);
    }

    public static SelectTemplateFragment newInstance(SelectTemplateFragmentListener listener) {
        SelectTemplateFragment fragment = new SelectTemplateFragment();
        fragment.parentListener = listener;
        return fragment;
    }

    /**
     * Set only by newInstance; receives the Template built from a tapped folder.
     */
    SelectTemplateFragmentListener parentListener;

    RecyclerView rvTemplates;
    /**
     * Shown only on the templates level; tapping it returns to the categories.
     */
    View llOpenedCategoryHeader;
    TextView tvOpenedCategoryName;
    /**
     * Banner shown while a category downloads; its text carries the progress percentage.
     */
    View llDownloadingCategory;
    TextView tvDownloadingCategory;
    TextView tvNothingFound;

    /**
     * Backing list of templateCategoriesAdapter, refilled in place from TemplatesManager.
     */
    ArrayList<TemplateCategory> templateCategories = new ArrayList<>();
    /**
     * Backing list of templatesAdapter, holding the folders of the opened category.
     */
    ArrayList<File> templateFolders = new ArrayList<>();
    /**
     * Null while the categories are shown; set while a category's templates are shown.
     */
    TemplateCategory openedTemplateCategory = null;
    /**
     * Non-null only while a download runs; cleared on success, on error, and when starting the
     * download throws.
     */
    TemplateCategory downloadingTemplateCategory = null;

    TemplateCategoriesAdapter templateCategoriesAdapter;
    TemplatesAdapter templatesAdapter;

    /**
     * Records a doInitIfNecessary call that came before onCreateView, so initialize can replay it
     * once the views exist.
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
        rootView = inflater.inflate(R.layout.fragment_select_template, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeButtons();
        initializeRecyclerViews();
        // Reset so a newly created view is filled again by the next doInitIfNecessary.
        isInitialized = false;
        if (isInitRequested) {
            doInitIfNecessary();
        }
    }

    @Override
    protected void initializeVariables() {
        rvTemplates = (RecyclerView) rootView.findViewById(R.id.rvSelectTemplateItems);
        llOpenedCategoryHeader = rootView.findViewById(R.id.llSelectTemplateOpenedCategoryHeader);
        tvOpenedCategoryName = (TextView) rootView.findViewById(R.id.tvSelectTemplateOpenedCategoryName);
        llDownloadingCategory = rootView.findViewById(R.id.llSelectTemplateDownloadingCategory);
        tvDownloadingCategory = (TextView) rootView.findViewById(R.id.tvSelectTemplateDownloadingCategory);
        tvNothingFound = (TextView) rootView.findViewById(R.id.tvSelectTemplateNothingFound);
    }

    @Override
    protected void initializeButtons() {
        llOpenedCategoryHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTemplateCategories();
            }
        });
    }

    @Override
    protected void initializeRecyclerViews() {
        // Three items per row. The categories adapter is attached first because the page opens on
        // the category level.
        rvTemplates.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        templateCategoriesAdapter = new TemplateCategoriesAdapter();
        templatesAdapter = new TemplatesAdapter();
        rvTemplates.setAdapter(templateCategoriesAdapter);
    }

    /**
     * Lists the categories the first time, and again after TemplatesManager got a new catalogue.
     * Returns true when it listed them now.
     */
    public boolean doInitIfNecessary() {
        if (rootView == null) {
            isInitRequested = true;
            return false;
        }
        // Already initialized pages list the categories again only when the shared flag is set.
        if (isInitialized && !reloadGlobalTemplatesOnShow) {
            return false;
        }
        isInitialized = true;
        // Cleared before loading, so the server callback below can tell whether the flag was set
        // again while the request ran.
        reloadGlobalTemplatesOnShow = false;
        loadTemplateCategories();

        TemplatesManager.getInstance(getActivity().getApplicationContext()).getLatestTemplateDataFromServerIfRequired(new TemplatesManager.GetAllTemplatesDataListener() {
            @Override
            public void onGetAllTemplatesDataSuccessful(ArrayList<TemplateCategory> newTemplateCategories) {
                // Reloads only if the flag was set during the request, so a successful call that
                // leaves the flag unset leaves the list as it is.
                if (!isActivityFinished() && reloadGlobalTemplatesOnShow) {
                    reloadGlobalTemplatesOnShow = false;
                    loadTemplateCategories();
                }
            }

            @Override
            public void onGetAllTemplatesDataError(String errorMessage) {
                log("onGetAllTemplatesDataError : " + errorMessage);
            }
        });
        return true;
    }

    /**
     * Back on the templates of a category goes back to the categories.
     */
    @Override
    public boolean handleBackPressed() {
        // Consumes back only on the templates level.
        if (openedTemplateCategory != null) {
            showTemplateCategories();
            return true;
        }
        return false;
    }

    /**
     * contains() matches by equals, so an opened category that is still listed stays open and its
     * folders are read again. Otherwise the view goes back to the categories.
     */
    private void loadTemplateCategories() {
        templateCategories.clear();
        templateCategories.addAll(TemplatesManager.getInstance(getActivity().getApplicationContext()).getTemplateCategories());
        log("loadTemplateCategories : " + templateCategories.size());
        if (openedTemplateCategory != null && templateCategories.contains(openedTemplateCategory)) {
            showTemplatesOf(openedTemplateCategory);
        } else {
            showTemplateCategories();
        }
    }

    /**
     * Resets openedTemplateCategory, which also turns back into a plain category list what
     * handleBackPressed and loadTemplateCategories see.
     */
    private void showTemplateCategories() {
        openedTemplateCategory = null;
        llOpenedCategoryHeader.setVisibility(View.GONE);
        rvTemplates.setAdapter(templateCategoriesAdapter);
        templateCategoriesAdapter.notifyDataSetChanged();
        tvNothingFound.setVisibility(templateCategories.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The folders are listed from disk on every call, so a new extraction shows without any cached
     * state.
     */
    private void showTemplatesOf(TemplateCategory templateCategory) {
        openedTemplateCategory = templateCategory;
        templateFolders.clear();
        templateFolders.addAll(getTemplateFoldersOf(templateCategory));
        tvOpenedCategoryName.setText(templateCategory.getDisplayName());
        llOpenedCategoryHeader.setVisibility(View.VISIBLE);
        rvTemplates.setAdapter(templatesAdapter);
        templatesAdapter.notifyDataSetChanged();
        tvNothingFound.setVisibility(templateFolders.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The category's archive is extracted into its working folder, one folder per template, each
     * with configuration.json and icon.png.
     */
    static ArrayList<File> getTemplateFoldersOf(TemplateCategory templateCategory) {
        ArrayList<File> folders = new ArrayList<>();
        // listFiles gives null when the working folder is missing or unreadable, which yields an
        // empty list and the nothing-found text.
        File[] files = templateCategory.getWorkingFolder().listFiles();
        if (files != null) {
            // File sorts by path name, so the order is stable and the category's icon comes from
            // its alphabetically first template folder.
            Arrays.sort(files);
            for (File file : files) {
                // Only folders holding a configuration.json file count; stray files and other
                // folders are skipped.
                if (file.isDirectory() && new File(file, "configuration.json").isFile()) {
                    folders.add(file);
                }
            }
        }
        return folders;
    }

    static File getTemplateIconFile(File templateFolder) {
        return new File(templateFolder, TEMPLATE_ICON_FILE_NAME);
    }

    private void onTemplateCategoryClicked(final TemplateCategory templateCategory) {
        // Every category tap is ignored while any download runs, even a tap on a category that is
        // already downloaded.
        if (downloadingTemplateCategory != null) {
            return;
        }
        if (templateCategory.isDownloaded()) {
            showTemplatesOf(templateCategory);
            return;
        }
        // Set before the download starts, so a second tap during it is blocked.
        downloadingTemplateCategory = templateCategory;
        tvDownloadingCategory.setText("Downloading " + templateCategory.getDisplayName());
        llDownloadingCategory.setVisibility(View.VISIBLE);
        try {
            templateCategory.downloadArchiveFromServerAndExtract(new TemplateCategory.DownloadAndExtractArchiveListener() {
                @Override
                public void onDownloadAndExtractArchiveProgress(int progress) {
                    if (!isActivityFinished()) {
                        tvDownloadingCategory.setText("Downloading " + templateCategory.getDisplayName() + " : " + progress + "%");
                    }
                }

                @Override
                public void onDownloadAndExtractArchiveSuccess() {
                    // Cleared before the finished-activity check, so the block is lifted even if
                    // the page is gone. The adapter is refreshed so the category loses its
                    // download hint before it opens.
                    downloadingTemplateCategory = null;
                    if (!isActivityFinished()) {
                        llDownloadingCategory.setVisibility(View.GONE);
                        templateCategoriesAdapter.notifyDataSetChanged();
                        showTemplatesOf(templateCategory);
                    }
                }

                @Override
                public void onDownloadAndExtractArchiveError(String errorMessage) {
                    log("onDownloadAndExtractArchiveError : " + errorMessage);
                    // Clears the block so the user can tap again to retry; the user stays on the
                    // category level.
                    downloadingTemplateCategory = null;
                    if (!isActivityFinished()) {
                        llDownloadingCategory.setVisibility(View.GONE);
                        FbbUtils.showShortToast(getActivity(), "Failed to download the templates. Please check your internet connection");
                    }
                }
            });
        } catch (Exception e) {
            // A synchronous failure to start gives no callback, so the block and the banner are
            // reset here.
            e.printStackTrace();
            downloadingTemplateCategory = null;
            llDownloadingCategory.setVisibility(View.GONE);
        }
    }

    /**
     * A folder that Template cannot read shows a toast and the listener is not called.
     */
    private void onTemplateClicked(File templateFolder) {
        Template template;
        try {
            template = new Template(templateFolder);
        } catch (Exception e) {
            e.printStackTrace();
            FbbUtils.showShortToast(getActivity(), "Failed to open this template");
            return;
        }
        parentListener.onTemplateSelected(template);
    }

    /**
     * Loads an icon into the image view unless the view was rebound to another file meanwhile.
     */
    static void loadIconInto(final ImageView imageView, final File iconFile) {
        // Clearing and tagging come before the file check, so a reused view shows no stale icon
        // and any older load, finding a different tag, is discarded. A null or missing file leaves
        // the view blank.
        imageView.setImageBitmap(null);
        imageView.setTag(iconFile);
        if (iconFile == null || !iconFile.exists()) {
            return;
        }
        new FileIconLoader(imageView.getContext(), iconFile, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                // File.equals compares paths, so only the load for the file this view is still
                // tagged with is applied.
                if (iconFile.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onFileIconLoadingError() {
            }
        }, true, FileIconLoader.THUMBNAIL_SIZE.LOW).executeOnPreferredExecutor();
    }

    /**
     * Both adapters use this holder with the same item layout.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView imgIcon;
        TextView tvName;

        ItemViewHolder(View itemView) {
            super(itemView);
            imgIcon = (ImageView) itemView.findViewById(R.id.imgSelectTemplateItemIcon);
            tvName = (TextView) itemView.findViewById(R.id.tvSelectTemplateItemName);
        }
    }

    class TemplateCategoriesAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picker_template, parent, false));
        }

        /**
         * A downloaded category shows the icon of its first template; the others say they will
         * download on tap.
         */
        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Captured as final for the click listener. The listener is set on every bind because
            // holders are reused for other positions.
            final TemplateCategory templateCategory = templateCategories.get(position);
            File iconFile = null;
            String name = templateCategory.getDisplayName();
            if (templateCategory.isDownloaded()) {
                // The folders are listed from disk on each bind, so a freshly extracted category
                // shows its icon after notifyDataSetChanged.
                ArrayList<File> folders = getTemplateFoldersOf(templateCategory);
                if (!folders.isEmpty()) {
                    iconFile = getTemplateIconFile(folders.get(0));
                }
            } else {
                // For example a category named Rally shows "Rally" with "(tap to download)" on the
                // next line.
                name += "\n(tap to download)";
            }
            // Set to visible on every bind, matching TemplatesAdapter, which hides the name.
            holder.tvName.setVisibility(View.VISIBLE);
            holder.tvName.setText(name);
            loadIconInto(holder.imgIcon, iconFile);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTemplateCategoryClicked(templateCategory);
                }
            });
        }

        @Override
        public int getItemCount() {
            return templateCategories.size();
        }
    }

    class TemplatesAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picker_template, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            final File templateFolder = templateFolders.get(position);
            // Template cells show only the icon, with no name.
            holder.tvName.setVisibility(View.GONE);
            loadIconInto(holder.imgIcon, getTemplateIconFile(templateFolder));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTemplateClicked(templateFolder);
                }
            });
        }

        @Override
        public int getItemCount() {
            return templateFolders.size();
        }
    }
}
