/*
 * Builds one three-column grid from a flat list that mixes section header strings with three kinds
 * of pickable item, and passes each tap to the listener given to newInstance. loadItems rebuilds
 * that list, and the span lookup, the adapter's view types, the binding and the click handler all
 * branch on each element's runtime class, so what loadItems adds and those instanceof checks must
 * stay in step. The static reloadInstantTemplatesOnShow flag is set from outside, and
 * reloadInstantTemplatesIfNecessary consumes it once the view exists. Instant templates stay plain
 * folders until tapped, when they are turned into Template objects.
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
import com.meldelia.bharatiya_janata_party_election_tool.editor.Editor;
import com.meldelia.bharatiya_janata_party_election_tool.editor.EditorLayoutPreset;
import com.meldelia.bharatiya_janata_party_election_tool.models.Template;
import com.meldelia.bharatiya_janata_party_election_tool.models.TemplateCategory;
import com.meldelia.boilerplate.base.FbbFragment;
import com.meldelia.boilerplate.utils.FbbUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * First start-screen page, one grid in three sections: the canvas shapes of EditorLayoutPreset,
 * the collage layout types of Editor.EditorLayoutType (previews from
 * assets/editor/layoutTypes/collages/) and the instant templates that are on disk.
 */
public class SelectLayoutToInitializeFragment extends FbbFragment {

    /**
     * Set when the instant templates finished downloading, so the next
     * reloadInstantTemplatesIfNecessary lists them again.
     */
    public static boolean reloadInstantTemplatesOnShow = false;

    /**
     * One callback per kind of item; onItemClicked calls exactly one of them for a preset, a
     * layout type or a template folder that opened.
     */
    public interface SelectLayoutToInitializeFragmentListener {
        void onLayoutToUseSelected(EditorLayoutPreset editorLayoutPreset);

        void onLayoutTypeToUseSelected(Editor.EditorLayoutType editorLayoutType);

        void onInstantTemplateItemSelected(Template instantTemplate);
    }

    /**
     * The listener goes straight into parentListener, which onItemClicked calls on every tap
     * without checking it.
     */
    public static SelectLayoutToInitializeFragment newInstance(SelectLayoutToInitializeFragmentListener listener) {
        SelectLayoutToInitializeFragment fragment = new SelectLayoutToInitializeFragment();
        fragment.parentListener = listener;
        return fragment;
    }

    /**
     * Values returned by getItemViewType. Only VIEW_TYPE_HEADER gets its own layout; the other
     * three share item_picker_layout and are told apart again in onBindViewHolder.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_LAYOUT_PRESET = 1;
    private static final int VIEW_TYPE_LAYOUT_TYPE = 2;
    private static final int VIEW_TYPE_INSTANT_TEMPLATE = 3;
    /**
     * Grid width in cells; a header spans all of them and each item takes one.
     */
    private static final int NUMBER_OF_COLUMNS = 3;

    SelectLayoutToInitializeFragmentListener parentListener;

    RecyclerView rvLayouts;
    LayoutsAdapter layoutsAdapter;
    /**
     * The grid's rows: a String is a section header, the others are the items themselves
     * (EditorLayoutPreset, Editor.EditorLayoutType, or a File that is an instant template folder).
     */
    ArrayList<Object> items = new ArrayList<>();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_layout_to_initialize, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        // Must run before loadItems, which calls notifyDataSetChanged on the adapter created here.
        initializeRecyclerViews();
        // Cleared before listing because this listing already includes every template downloaded
        // so far, so reloadInstantTemplatesIfNecessary returns false until the flag is set again.
        reloadInstantTemplatesOnShow = false;
        loadItems();
    }

    @Override
    protected void initializeVariables() {
        rvLayouts = (RecyclerView) rootView.findViewById(R.id.rvSelectLayoutToInitialize);
    }

    @Override
    protected void initializeRecyclerViews() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), NUMBER_OF_COLUMNS);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Example: with six presets, position 0 is a header spanning 3 cells and positions
                // 1 to 6 take one cell each, filling two rows exactly; the next header then starts
                // a fresh row.
                return items.get(position) instanceof String ? NUMBER_OF_COLUMNS : 1;
            }
        });
        rvLayouts.setLayoutManager(gridLayoutManager);
        layoutsAdapter = new LayoutsAdapter();
        rvLayouts.setAdapter(layoutsAdapter);
    }

    /**
     * Lists the instant templates again if they were downloaded since the last listing. Returns
     * true when it did.
     */
    public boolean reloadInstantTemplatesIfNecessary() {
        // Before onCreateView there is no view and no adapter to refresh, so the flag stays set
        // and initialize clears it when it lists everything.
        if (rootView == null || !reloadInstantTemplatesOnShow) {
            return false;
        }
        reloadInstantTemplatesOnShow = false;
        loadItems();
        return true;
    }

    private void loadItems() {
        // The whole list is rebuilt each time, so sections never repeat however often this runs.
        items.clear();
        items.add(getString(R.string.pickersLayoutPresets));
        for (EditorLayoutPreset editorLayoutPreset : EditorLayoutPreset.values()) {
            items.add(editorLayoutPreset);
        }
        items.add(getString(R.string.pickersCollages));
        for (Editor.EditorLayoutType editorLayoutType : Editor.EditorLayoutType.values()) {
            items.add(editorLayoutType);
        }
        ArrayList<File> instantTemplateFolders = new ArrayList<>();
        // Only categories already downloaded add folders, appended in the order TemplatesManager
        // returns the categories.
        for (TemplateCategory templateCategory : TemplatesManager.getInstance(getActivity().getApplicationContext()).getInstantTemplateCategories()) {
            if (templateCategory.isDownloaded()) {
                instantTemplateFolders.addAll(SelectTemplateFragment.getTemplateFoldersOf(templateCategory));
            }
        }
        log("loadItems : instant templates " + instantTemplateFolders.size());
        // The instant section and its header appear only when at least one folder was found, so no
        // header ever stands alone.
        if (!instantTemplateFolders.isEmpty()) {
            items.add(getString(R.string.pickersInstantTemplates));
            items.addAll(instantTemplateFolders);
        }
        layoutsAdapter.notifyDataSetChanged();
    }

    private void onItemClicked(Object item) {
        // Branches on the same classes as getItemViewType; headers never reach here because
        // onBindViewHolder returns before setting a click listener on them.
        if (item instanceof EditorLayoutPreset) {
            parentListener.onLayoutToUseSelected((EditorLayoutPreset) item);
        } else if (item instanceof Editor.EditorLayoutType) {
            parentListener.onLayoutTypeToUseSelected((Editor.EditorLayoutType) item);
        } else if (item instanceof File) {
            Template template;
            try {
                // The Template is built from the folder only at tap time; any exception shows a
                // toast and the listener is not called.
                template = new Template((File) item);
            } catch (Exception e) {
                e.printStackTrace();
                FbbUtils.showShortToast(getActivity(), "Failed to open this template");
                return;
            }
            parentListener.onInstantTemplateItemSelected(template);
        }
    }

    /**
     * "1:1" gives {1, 1}; a preset without a ratio (the whole area) is drawn as 3:4.
     */
    private static float[] getRatioOf(EditorLayoutPreset editorLayoutPreset) {
        // Text with no colon, with more than one colon, or with a part that is not a number ends
        // at the 3:4 default below.
        String[] parts = editorLayoutPreset.toString().split(":");
        if (parts.length == 2) {
            try {
                return new float[]{Float.parseFloat(parts[0]), Float.parseFloat(parts[1])};
            } catch (NumberFormatException e) {
                // drawn as 3:4 below
            }
        }
        return new float[]{3, 4};
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView tvHeader;

        HeaderViewHolder(View itemView) {
            super(itemView);
            tvHeader = (TextView) itemView.findViewById(R.id.tvSelectLayoutToInitializeHeader);
        }
    }

    /**
     * Shared by presets, layout types and instant templates; each bind shows one of vShapePreview
     * and imgPreview and hides the other, since a recycled holder may still show the previous
     * item's state.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        View vShapePreview;
        ImageView imgPreview;
        TextView tvName;

        ItemViewHolder(View itemView) {
            super(itemView);
            vShapePreview = itemView.findViewById(R.id.vSelectLayoutToInitializeItemShape);
            imgPreview = (ImageView) itemView.findViewById(R.id.imgSelectLayoutToInitializeItemPreview);
            tvName = (TextView) itemView.findViewById(R.id.tvSelectLayoutToInitializeItemName);
        }
    }

    class LayoutsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            Object item = items.get(position);
            if (item instanceof String) {
                return VIEW_TYPE_HEADER;
            } else if (item instanceof EditorLayoutPreset) {
                return VIEW_TYPE_LAYOUT_PRESET;
            } else if (item instanceof Editor.EditorLayoutType) {
                return VIEW_TYPE_LAYOUT_TYPE;
            }
            // Anything else is taken to be an instant template File, the only other class
            // loadItems adds.
            return VIEW_TYPE_INSTANT_TEMPLATE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            if (viewType == VIEW_TYPE_HEADER) {
                return new HeaderViewHolder(layoutInflater.inflate(R.layout.item_picker_layout_header, parent, false));
            }
            return new ItemViewHolder(layoutInflater.inflate(R.layout.item_picker_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Object item = items.get(position);
            if (holder instanceof HeaderViewHolder) {
                ((HeaderViewHolder) holder).tvHeader.setText((String) item);
                return;
            }
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            // Set on every bind so a recycled holder always taps through to the item it now shows,
            // captured above as final.
            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClicked(item);
                }
            });
            if (item instanceof EditorLayoutPreset) {
                bindLayoutPreset(itemViewHolder, (EditorLayoutPreset) item);
            } else if (item instanceof Editor.EditorLayoutType) {
                Editor.EditorLayoutType editorLayoutType = (Editor.EditorLayoutType) item;
                itemViewHolder.vShapePreview.setVisibility(View.GONE);
                itemViewHolder.imgPreview.setVisibility(View.VISIBLE);
                itemViewHolder.imgPreview.setImageBitmap(editorLayoutType.getPreviewImage(getActivity()));
                itemViewHolder.tvName.setText(editorLayoutType.toString());
            } else {
                File templateFolder = (File) item;
                itemViewHolder.vShapePreview.setVisibility(View.GONE);
                itemViewHolder.imgPreview.setVisibility(View.VISIBLE);
                // Instant templates show no name; the text is cleared because the holder may still
                // carry a preset or layout type name.
                itemViewHolder.tvName.setText("");
                // Uses SelectTemplateFragment's icon lookup and loader, so this grid shows the
                // same icon file as that page does for the folder.
                SelectTemplateFragment.loadIconInto(itemViewHolder.imgPreview, SelectTemplateFragment.getTemplateIconFile(templateFolder));
            }
        }

        /**
         * Draws the preset's aspect ratio as a box that fits the preview area.
         */
        private void bindLayoutPreset(final ItemViewHolder itemViewHolder, EditorLayoutPreset editorLayoutPreset) {
            itemViewHolder.imgPreview.setVisibility(View.GONE);
            itemViewHolder.vShapePreview.setVisibility(View.VISIBLE);
            itemViewHolder.tvName.setText(editorLayoutPreset.toString());
            float[] ratio = getRatioOf(editorLayoutPreset);
            // The longer side of the box gets this size; the shorter side is scaled from it.
            int maxSize = getResources().getDimensionPixelSize(R.dimen.pickersLayoutShapeSize);
            ViewGroup.LayoutParams layoutParams = itemViewHolder.vShapePreview.getLayoutParams();
            // The shorter side is scaled and truncated to int. Example with maxSize 300: 16:9
            // gives 300 wide by 168 high (300*9/16 = 168.75), 3:4 gives 300 high by 225 wide, and
            // 1:1 takes this branch as 300 by 300.
            if (ratio[0] >= ratio[1]) {
                layoutParams.width = maxSize;
                layoutParams.height = (int) (maxSize * ratio[1] / ratio[0]);
            } else {
                layoutParams.height = maxSize;
                layoutParams.width = (int) (maxSize * ratio[0] / ratio[1]);
            }
            // Assigning the params back makes the view lay itself out again at the new size.
            itemViewHolder.vShapePreview.setLayoutParams(layoutParams);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
