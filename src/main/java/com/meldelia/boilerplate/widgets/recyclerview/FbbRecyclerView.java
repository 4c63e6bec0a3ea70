/*
 * Subclasses RecyclerView without adding behaviour, and with only the context-and-attributes
 * constructor it cannot be built from a Context alone.
 */
package com.meldelia.boilerplate.widgets.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The app's RecyclerView, inflated from layouts.
 */
public class FbbRecyclerView extends RecyclerView {

    public FbbRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
