/*
 * Lists editor layers in a RecyclerView, one row per layer, each showing a thumbnail, a type label
 * and a spinner for the layer's animation timing mode. The adapter keeps no copy of the list and
 * reads the caller's ArrayList on every count and bind, so the caller must notify the adapter
 * after changing it. On each bind the holder gets its layer and writes spinner changes straight
 * back into it. A touch on the drag handle or the label goes to the listener, so the host can
 * start a drag on that row.
 */
package com.meldelia.bharatiya_janata_party_election_tool.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Layer;
import com.meldelia.boilerplate.base.FbbViewHolder;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.Size;
import com.meldelia.boilerplate.widgets.recyclerview.FbbRecyclerView;

import java.util.ArrayList;

public class AnimationOrderRecyclerAdapter extends RecyclerView.Adapter<AnimationOrderRecyclerAdapter.AnimationOrderViewHolderBase> {

    public static final int VIEW_TYPE_ITEM = 1;

    public boolean areAdsEnabled = false;
    public String baseStringToStyle;

    Activity parentActivity;
    FbbRecyclerView recyclerView;

    private AnimationOrderRecyclerAdapterListener listener;
    private LayoutInflater inflater;
    private ArrayList<Layer> layers;

    private final int itemViewCacheSize;

    public AnimationOrderRecyclerAdapter(Activity activity, ArrayList<Layer> itemList,
                                         FbbRecyclerView recyclerView, int itemViewCacheSize,
                                         AnimationOrderRecyclerAdapterListener listener) {
        this.layers = itemList;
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
     * getItemViewType always returns VIEW_TYPE_ITEM, so the switch always reaches its single case.
     * The row is inflated without being attached, because the RecyclerView attaches it itself.
     */
    @Override
    public AnimationOrderViewHolderBase onCreateViewHolder(ViewGroup viewGroup, int i) {
        AnimationOrderViewHolder holder = null;
        switch (i) {
            case VIEW_TYPE_ITEM:
                View v = inflater.inflate(R.layout.item_animation_order, viewGroup, false);
                holder = new AnimationOrderViewHolder(this, v, listener);
                break;
        }
        return holder;
    }

    /**
     * Binds straight from the shared list by position. The holder then decides whether it needs a
     * full refresh or only a new thumbnail.
     */
    @Override
    public void onBindViewHolder(AnimationOrderViewHolderBase animationOrderViewHolderBase, int position) {
        if (animationOrderViewHolderBase instanceof AnimationOrderViewHolder) {
            Layer layer = getItemAtPosition(position);
            ((AnimationOrderViewHolder) animationOrderViewHolderBase).setLayer(layer);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return layers.size();
    }

    /**
     * A position outside 0..size-1 throws IndexOutOfBoundsException, as ArrayList.get does.
     */
    public Layer getItemAtPosition(int viewHolderPosition) {
        return layers.get(viewHolderPosition);
    }

    /**
     * Rebinds every row. A holder that already has an equal layer only redraws its thumbnail, so
     * its spinner and label stay as they are.
     */
    public void setToNormalMode() {
        notifyDataSetChanged();
    }

    /**
     * Shared base for row holders, giving subclasses access to both the adapter and the listener.
     */
    public static abstract class AnimationOrderViewHolderBase extends FbbViewHolder {

        public AnimationOrderRecyclerAdapter parentAdapter;
        AnimationOrderRecyclerAdapterListener listener;

        public AnimationOrderViewHolderBase(AnimationOrderRecyclerAdapter parentAdapter, View itemView, AnimationOrderRecyclerAdapterListener listener) {
            super(itemView);
            this.parentAdapter = parentAdapter;
            this.listener = listener;
        }
    }

    public static class AnimationOrderViewHolder extends AnimationOrderViewHolderBase {

        View imgAnimationOrderDragHandle;
        ImageView imgAnimationOrderLayerPreview;

        Spinner spAnimationOrderTimingMode;
        TextView tvAnimationOrderLayerType;

        /**
         * Null until the first setLayer call, which is why the spinner callback checks it before
         * writing.
         */
        Layer layer;

        public AnimationOrderViewHolder(AnimationOrderRecyclerAdapter parentAdapter, View itemView, AnimationOrderRecyclerAdapterListener listener) {
            super(parentAdapter, itemView, listener);
            initialize();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        protected void initialize() {
            initializeVariables();

            // Stores the chosen position as the layer's timing mode and keeps its current
            // animation index. The setSelection call in setLayer can also fire this callback,
            // which then writes back the mode it just read from the layer.
            spAnimationOrderTimingMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (layer != null) {
                        layer.setAnimationIndexAndMode(layer.getAnimationIndex(), position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // dragging starts from the handle or the type label only
            imgAnimationOrderDragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The drag begins on the first touch down. Returning false leaves the event
                    // unconsumed, so the view's other handling of it still runs.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        listener.doStartDrag(layer, AnimationOrderViewHolder.this);
                    }
                    return false;
                }
            });

            // Behaves the same as the drag handle, so pressing the type label also starts a drag.
            tvAnimationOrderLayerType.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        listener.doStartDrag(layer, AnimationOrderViewHolder.this);
                    }
                    return false;
                }
            });
        }

        @Override
        protected void initializeVariables() {
            imgAnimationOrderDragHandle = itemView.findViewById(R.id.imgAnimationOrderDragHandle);
            tvAnimationOrderLayerType = itemView.findViewById(R.id.tvAnimationOrderLayerType);
            imgAnimationOrderLayerPreview = itemView.findViewById(R.id.imgAnimationOrderLayerPreview);
            spAnimationOrderTimingMode = itemView.findViewById(R.id.spAnimationOrderTimingMode);
        }

        /**
         * This spinner position is the same number that the spinner callback writes into the layer
         * as its timing mode.
         */
        public int getSelectedOrderTimingMode() {
            return spAnimationOrderTimingMode.getSelectedItemPosition();
        }

        /**
         * An equal layer keeps its spinner and label and only gets a fresh thumbnail. A different
         * layer also resets the spinner to its timing mode and shows its friendly name with "
         * Layer" removed, so "Text Layer" reads "Text". The argument must not be null.
         */
        public void setLayer(Layer layer) {
            if (this.layer != null && this.layer.equals(layer)) {
                updateThumbnail();
            } else {
                this.layer = layer;
                spAnimationOrderTimingMode.setSelection(layer.getAnimationTimingMode());
                tvAnimationOrderLayerType.setText(layer.getFriendlyName().replace(" Layer", ""));
                updateThumbnail();
            }
        }

        /**
         * Scales the export by layer height so that tall layers give small bitmaps. Above 1000
         * gives 0.1, above 800 gives 0.2, above 500 gives 0.3 and above 300 gives 0.4. Heights
         * from 151 to 300 keep 0.7, and 150 or less exports at full size. For example, a height of
         * 600 fails the first two tests and exports at 0.3.
         */
        public void updateThumbnail() {
            Size size = layer.getSize();
            float downScaleFactor = 0.7f;
            if (size.getHeight() > 1000) {
                downScaleFactor = 0.1f;
            } else if (size.getHeight() > 800) {
                downScaleFactor = 0.2f;
            } else if (size.getHeight() > 500) {
                downScaleFactor = 0.3f;
            } else if (size.getHeight() > 300) {
                downScaleFactor = 0.4f;
            } else if (size.getHeight() <= 150) {
                downScaleFactor = 1.0f;
            }

            Bitmap thumb = layer.exportAsBitmap(downScaleFactor);
            // When the export returns null, the preview keeps whatever image it showed before.
            if (thumb != null) {
                imgAnimationOrderLayerPreview.setImageBitmap(thumb);
            }
        }
    }

    /**
     * Implemented by the host. doStartDrag receives the layer and its holder so the drag can be
     * started on that row.
     */
    public interface AnimationOrderRecyclerAdapterListener {
        public void doStartDrag(Layer layer, RecyclerView.ViewHolder holder);

        public void onLayerSelected(Layer layer);
    }

    /**
     * Writes the message tagged with this adapter's name.
     */
    public static void log(String message) {
        FbbUtils.log("AnimationOrderRecyclerAdapter", message);
    }
}
