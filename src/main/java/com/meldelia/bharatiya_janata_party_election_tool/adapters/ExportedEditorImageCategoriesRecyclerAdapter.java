/*
 * Shows exported-image categories in a RecyclerView, each row holding an editable display name and
 * a drag handle. The adapter reads the caller's ArrayList on each count and bind, so any change to
 * the list must be followed by a notify call. Bound holders edit their category in place:
 * non-blank text typed into a row is written to that row's category as it changes. A touch on the
 * handle goes to the listener together with the category and holder, so the host can start a drag.
 */
package com.meldelia.bharatiya_janata_party_election_tool.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImageCategory;
import com.meldelia.boilerplate.base.FbbViewHolder;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.widgets.recyclerview.FbbRecyclerView;

import java.util.ArrayList;

public class ExportedEditorImageCategoriesRecyclerAdapter extends RecyclerView.Adapter<ExportedEditorImageCategoriesRecyclerAdapter.ExportedEditorImageCategoryViewHolderBase> {

    public static final int VIEW_TYPE_ITEM = 1;

    public boolean areAdsEnabled = false;
    public String baseStringToStyle;

    Activity parentActivity;
    FbbRecyclerView recyclerView;

    private ExportedEditorImageCategoriesRecyclerAdapterListener listener;
    private LayoutInflater inflater;
    private ArrayList<ExportedEditorImageCategory> exportedEditorImageCategories;

    private final int itemViewCacheSize;

    public ExportedEditorImageCategoriesRecyclerAdapter(Activity activity,
                                                        ArrayList<ExportedEditorImageCategory> itemList,
                                                        FbbRecyclerView recyclerView,
                                                        int itemViewCacheSize,
                                                        ExportedEditorImageCategoriesRecyclerAdapterListener listener) {
        this.exportedEditorImageCategories = itemList;
        this.parentActivity = activity;
        this.recyclerView = recyclerView;
        this.itemViewCacheSize = itemViewCacheSize;
        //this will be used to inflate views in the onCreateViewHolder
        this.inflater = LayoutInflater.from(activity);
        this.listener = listener;
        this.baseStringToStyle = "Hello";

        // -1 keeps the RecyclerView's default view cache size; any other value is applied to the
        // RecyclerView passed in.
        if (itemViewCacheSize != -1) {
            recyclerView.setItemViewCacheSize(itemViewCacheSize);
        }
    }

    /**
     * getItemViewType always returns VIEW_TYPE_ITEM, so the switch always inflates this layout,
     * without attaching it to the parent.
     */
    @Override
    public ExportedEditorImageCategoryViewHolderBase onCreateViewHolder(ViewGroup viewGroup, int i) {
        ExportedEditorImageCategoryViewHolder holder = null;
        switch (i) {
            case VIEW_TYPE_ITEM:
                View v = inflater.inflate(R.layout.item_manage_exported_editor_image_category, viewGroup, false);
                holder = new ExportedEditorImageCategoryViewHolder(this, v, listener);
                break;
        }
        return holder;
    }

    /**
     * Passes the category at this position to the holder. The holder leaves its text box alone if
     * it already holds an equal category.
     */
    @Override
    public void onBindViewHolder(ExportedEditorImageCategoryViewHolderBase exportedEditorImageCategoryViewHolderBase, int position) {
        if (exportedEditorImageCategoryViewHolderBase instanceof ExportedEditorImageCategoryViewHolder) {
            ExportedEditorImageCategory exportedEditorImageCategory = getItemAtPosition(position);
            ((ExportedEditorImageCategoryViewHolder) exportedEditorImageCategoryViewHolderBase).setExportedEditorImageCategory(exportedEditorImageCategory);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return exportedEditorImageCategories.size();
    }

    /**
     * A position outside 0..size-1 throws IndexOutOfBoundsException, as ArrayList.get does.
     */
    public ExportedEditorImageCategory getItemAtPosition(int viewHolderPosition) {
        return exportedEditorImageCategories.get(viewHolderPosition);
    }

    /**
     * Rebinds every row. Rows holding an equal category are not reset, so a name being typed
     * survives this call.
     */
    public void setToNormalMode() {
        notifyDataSetChanged();
    }

    /**
     * Shared base for row holders, giving subclasses access to both the adapter and the listener.
     */
    public static abstract class ExportedEditorImageCategoryViewHolderBase extends FbbViewHolder {

        public ExportedEditorImageCategoriesRecyclerAdapter parentAdapter;
        ExportedEditorImageCategoriesRecyclerAdapterListener listener;

        public ExportedEditorImageCategoryViewHolderBase(ExportedEditorImageCategoriesRecyclerAdapter parentAdapter, View itemView, ExportedEditorImageCategoriesRecyclerAdapterListener listener) {
            super(itemView);
            this.parentAdapter = parentAdapter;
            this.listener = listener;
        }
    }

    public static class ExportedEditorImageCategoryViewHolder extends ExportedEditorImageCategoryViewHolderBase {

        View imgExportedEditorImageCategoryDragHandle;
        EditText etExportedEditorImageCategoryDisplayName;

        /**
         * The text watcher and the drag handle both write into or pass on this field, so it must
         * be set before any text change or touch reaches them.
         */
        ExportedEditorImageCategory exportedEditorImageCategory;

        public ExportedEditorImageCategoryViewHolder(ExportedEditorImageCategoriesRecyclerAdapter parentAdapter, View itemView, ExportedEditorImageCategoriesRecyclerAdapterListener listener) {
            super(parentAdapter, itemView, listener);
            initialize();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        protected void initialize() {
            initializeVariables();

            // Blank or whitespace-only text is ignored, so the category keeps its last name. Any
            // other text is stored untrimmed: "  Flags " is saved with its spaces, while "   "
            // changes nothing.
            etExportedEditorImageCategoryDisplayName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (etExportedEditorImageCategoryDisplayName.getText().toString().trim().length() > 0) {
                        exportedEditorImageCategory.setDisplayName(etExportedEditorImageCategoryDisplayName.getText().toString());
                    }
                }
            });

            // Only ACTION_DOWN starts the drag. Returning false leaves the event unconsumed for
            // the handle's other touch handling.
            imgExportedEditorImageCategoryDragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        listener.doStartDrag(exportedEditorImageCategory, ExportedEditorImageCategoryViewHolder.this);
                    }
                    return false;
                }
            });
        }

        @Override
        protected void initializeVariables() {
            imgExportedEditorImageCategoryDragHandle = itemView.findViewById(R.id.imgExportedEditorImageCategoryDragHandle);
            etExportedEditorImageCategoryDisplayName = itemView.findViewById(R.id.etExportedEditorImageCategoryDisplayName);
        }

        /**
         * Returns the raw text, which may be blank or padded and can differ from the name last
         * stored in the category.
         */
        public String getEnteredDisplayName() {
            return etExportedEditorImageCategoryDisplayName.getText().toString();
        }

        /**
         * The field must be assigned before setText. setText fires the watcher, which then writes
         * the name into the new category rather than the one this row held before. An equal
         * category skips setText, so it keeps whatever the user is typing.
         */
        public void setExportedEditorImageCategory(ExportedEditorImageCategory exportedEditorImageCategory) {
            if (this.exportedEditorImageCategory == null
                    || !this.exportedEditorImageCategory.equals(exportedEditorImageCategory)) {
                this.exportedEditorImageCategory = exportedEditorImageCategory;
                etExportedEditorImageCategoryDisplayName.setText(exportedEditorImageCategory.getDisplayName());
            }
        }

    }

    /**
     * Implemented by the host, which receives the category and its holder so it can start a drag
     * on that row.
     */
    public interface ExportedEditorImageCategoriesRecyclerAdapterListener {
        public void doStartDrag(ExportedEditorImageCategory category, RecyclerView.ViewHolder holder);
    }

    /**
     * Writes the message tagged with this adapter's name.
     */
    public static void log(String message) {
        FbbUtils.log("ExportedEditorImageCategoriesRecyclerAdapter", message);

    }
}
