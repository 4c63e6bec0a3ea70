/*
 * Adds a swatch row to the library colour dialog, built from one static list that every dialog
 * instance shares. The static add method keeps that list up to date, and the constructor reads it
 * once. So a colour added after one dialog closes shows in the next dialog, not in one already
 * open. The row is placed with RelativeLayout rules below the library's state view.
 */
package com.meldelia.bharatiya_janata_party_election_tool.widgets.colorpicker;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.meldelia.bharatiya_janata_party_election_tool.editor.Editor;

import java.util.ArrayList;

import yuku.ambilwarna.AmbilWarnaDialogV1;
import yuku.ambilwarna.R;

/**
 * The editor's colour dialog: AmbilWarnaDialogV1 on the editor's activity, plus a row of the
 * colours most recently confirmed (alpha included, shown over the checkered background) under the
 * old/new colour preview. Tapping a swatch makes it the picked colour; OK still confirms.
 * <p>
 * The recent list lives for the process: callers add a colour after onOk with
 * addRecentlySelectedColorsWithTransparency, newest first, without duplicates, at most
 * MAX_RECENTLY_SELECTED_COLORS.
 */
public class AmbilWarnaDialogV2 extends AmbilWarnaDialogV1 {

    private static final int MAX_RECENTLY_SELECTED_COLORS = 8;
    private static final int SWATCH_SIZE_DP = 28;
    private static final int SWATCH_MARGIN_DP = 3;

    /**
     * Static, so it outlives each dialog and is read by every new one.
     */
    private static final ArrayList<Integer> recentlySelectedColors = new ArrayList<>();

    public AmbilWarnaDialogV2(Editor editor, int color, boolean supportsAlpha, OnAmbilWarnaListener listener) {
        super(editor.getParentActivity(), color, supportsAlpha, listener);
        initializeRecentlySelectedColors();
    }

    public static void addRecentlySelectedColorsWithTransparency(int color) {
        // Removing by Integer.valueOf removes the value, not an index. Removing it before
        // inserting at 0 moves a repeat to the front: adding blue to [red, blue] gives [blue,
        // red].
        recentlySelectedColors.remove(Integer.valueOf(color));
        recentlySelectedColors.add(0, color);
        // Trims from the end, so the oldest colours go first: with eight stored, a ninth new
        // colour pushes out the last one.
        while (recentlySelectedColors.size() > MAX_RECENTLY_SELECTED_COLORS) {
            recentlySelectedColors.remove(recentlySelectedColors.size() - 1);
        }
    }

    private void initializeRecentlySelectedColors() {
        // With no recent colours no row is added, and the dialog looks like the plain library one.
        if (recentlySelectedColors.isEmpty()) {
            return;
        }
        Context context = viewContainer.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels: at density 2.0 a swatch is 56 px wide with 6 px on each side.
        int swatchSize = Math.round(SWATCH_SIZE_DP * density);
        int swatchMargin = Math.round(SWATCH_MARGIN_DP * density);

        LinearLayout llRecentlySelectedColors = new LinearLayout(context);
        llRecentlySelectedColors.setOrientation(LinearLayout.HORIZONTAL);
        llRecentlySelectedColors.setGravity(Gravity.CENTER);

        // recentColor is final, so each click listener keeps its own swatch's colour.
        for (final Integer recentColor : recentlySelectedColors) {
            View vSwatch = new View(context);
            Drawable checkered = ContextCompat.getDrawable(context, R.drawable.ambilwarna_alphacheckered_tiled);
            // The checkered layer sits under the colour layer, so a translucent colour shows the
            // pattern through it.
            vSwatch.setBackgroundDrawable(new LayerDrawable(new Drawable[]{checkered, new ColorDrawable(recentColor)}));
            vSwatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentColor(recentColor);
                }
            });
            LinearLayout.LayoutParams swatchLayoutParams = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            swatchLayoutParams.setMargins(swatchMargin, 0, swatchMargin, 0);
            llRecentlySelectedColors.addView(vSwatch, swatchLayoutParams);
        }

        // These rules only take effect when viewContainer lays its children out as a
        // RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.ambilwarna_state);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.ambilwarna_spacer);
        viewContainer.addView(llRecentlySelectedColors, layoutParams);
    }
}
