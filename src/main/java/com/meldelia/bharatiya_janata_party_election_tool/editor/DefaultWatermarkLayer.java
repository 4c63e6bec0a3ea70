/*
 * A fixed, non-interactive layer that shows the default watermark bitmap at 100 dp wide, with
 * helpers the editor can call to hide it or pull it back inside the canvas.
 */
package com.meldelia.bharatiya_janata_party_election_tool.editor;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.meldelia.bharatiya_janata_party_election_tool.controllers.WatermarksManager;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.Size;

/**
 * The app's own watermark that every editor starts with. It is never saved, animated or
 * selected, stays inside the editor, and is hidden for devices that removed it.
 */
public class DefaultWatermarkLayer extends Layer {

    /**
     * 100 dp wide, as tall as the watermark image's proportions need (30 dp until it is
     * downloaded).
     */
    public Size DEFAULT_SIZE;

    /**
     * Created in initializeElementView and added to rootView.
     */
    protected ImageView elementView;
    protected Bitmap watermarkBitmap;
    /**
     * Set only by hideFromEditor; nothing here clears it again.
     */
    protected boolean isHidden = false;

    /**
     * DEFAULT_SIZE must be computed before initialize(), because initializeElementView reads it.
     */
    public DefaultWatermarkLayer(Editor editor, SimpleLayerCallbacks simpleLayerCallbacks) {
        super(editor, LayerType.WATERMARK, simpleLayerCallbacks);
        // Makes Layer's drag clamp this layer to the editor's bounds.
        this.canGoOutsideEditor = false;
        this.watermarkBitmap = WatermarksManager.getInstance(context).getDefaultWatermark();
        int width = FbbUtils.convertDpToPixels(context, 100);
        // Integer arithmetic keeps the bitmap's proportions; for example, 300 px wide and a
        // 400x100 bitmap give 300 * 100 / 400 = 75 px.
        int height = (watermarkBitmap != null) ? width * watermarkBitmap.getHeight() / watermarkBitmap.getWidth() : FbbUtils.convertDpToPixels(context, 30);
        this.DEFAULT_SIZE = new Size(width, height);
        initialize();
    }

    @Override
    protected void initialize() {
        super.initialize();
        initializeElementView();
        // Not selectable, so it cannot be moved or deleted.
        rootView.setOnTouchListener(null);
        updateElementViewUi();
    }

    @Override
    protected void initializeElementView() {
        elementView = new ImageView(context);
        elementView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        elementView.setImageBitmap(watermarkBitmap);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DEFAULT_SIZE.getWidth(), DEFAULT_SIZE.getHeight());
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        elementViewLayoutParams = layoutParams;
        elementView.setLayoutParams(layoutParams);
        // size points at the same DEFAULT_SIZE object, so the layer's size reference starts equal
        // to it.
        size = DEFAULT_SIZE;
        rootView.addView(elementView);
    }

    @Override
    public ImageView getElementView() {
        return elementView;
    }

    public void hideFromEditor() {
        isHidden = true;
        // GONE takes the layer out of layout as well as out of sight.
        rootView.setVisibility(View.GONE);
    }

    public boolean isHidden() {
        return isHidden;
    }

    public boolean isCompletelyInsideEditor() {
        Size editorSize = editor.getSize();
        Point position = getPosition();
        // True when all four edges lie within 0 and the editor's width and height; touching an
        // edge still counts as inside.
        return position.x >= 0 && position.y >= 0
                && position.x + getSize().getWidth() <= editorSize.getWidth()
                && position.y + getSize().getHeight() <= editorSize.getHeight();
    }

    public void adjustPositionToFitInsideEditor() {
        Size editorSize = editor.getSize();
        Point position = getPosition();
        // Clamps each axis; for example, in a 1000 px wide editor a 300 px layer at x 800 moves to
        // 700, and one at x -20 moves to 0.
        int x = Math.max(0, Math.min(position.x, editorSize.getWidth() - getSize().getWidth()));
        int y = Math.max(0, Math.min(position.y, editorSize.getHeight() - getSize().getHeight()));
        setPosition(new Point(x, y));
    }
}
