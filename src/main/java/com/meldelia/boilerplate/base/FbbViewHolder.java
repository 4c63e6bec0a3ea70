package com.meldelia.boilerplate.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.meldelia.boilerplate.utils.FbbUtils;

/**
 * Base for RecyclerView holders. Subclasses call initialize() from their constructor and look
 * their views up in initializeVariables().
 */
public abstract class FbbViewHolder extends RecyclerView.ViewHolder {

    public FbbViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The base class does not call this. Each subclass calls it from its constructor once itemView
     * is set.
     */
    protected abstract void initialize();

    protected void initializeVariables() {
    }

    public void log(String data) {
        // The log tag is the runtime subclass name, not FbbViewHolder.
        FbbUtils.log(getClass().getSimpleName(), data);
    }
}
