/*
 * Holds the picked colour as an HSV triple in currentColorHsv plus a separate 0 to 255 alpha, and
 * keeps the dialog's views in step with that state. Each touch handler turns a clamped pixel
 * position into one part of the state, repaints the new-colour swatch through getColor and moves
 * the matching marker. Markers are placed through RelativeLayout margins computed from measured
 * sizes, so placeCursors is useful only after layout, which the constructor arranges with a
 * one-shot global layout listener. OK reports getColor to the listener, while the Cancel button
 * and a cancel by back or outside touch both report onCancel.
 */
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The app's own colour dialog, working like the library's AmbilWarnaDialog (ambilwarna 2.0.1) on
 * the library's layout ambilwarna_dialog: a saturation/value square, a hue bar, an optional alpha
 * bar, and the old and new colour side by side. It lives in the library's package because it uses
 * AmbilWarnaSquare.setHue, which is package-private there. Subclasses (AmbilWarnaDialogV2) reach
 * the layout through viewContainer and set the picked colour with setCurrentColor.
 */
public class AmbilWarnaDialogV1 {

    /**
     * Both callbacks are skipped when the listener is null, and the buttons then only close the
     * dialog.
     */
    public interface OnAmbilWarnaListener {
        void onCancel(AmbilWarnaDialogV1 dialog);

        void onOk(AmbilWarnaDialogV1 dialog, int color);
    }

    private final AlertDialog dialog;
    private final boolean supportsAlpha;
    private final OnAmbilWarnaListener listener;
    /**
     * Every marker margin subtracts this container's padding, because margins are counted from
     * inside the padding.
     */
    protected final ViewGroup viewContainer;

    private final View viewHue;
    private final AmbilWarnaSquare viewSatVal;
    private final ImageView viewCursor;
    private final ImageView viewAlphaCursor;
    private final View viewOldColor;
    private final View viewNewColor;
    private final View viewAlphaOverlay;
    private final ImageView viewTarget;
    private final ImageView viewAlphaCheckered;

    /**
     * Hue in degrees within [0, 360), saturation and value within [0, 1].
     */
    private final float[] currentColorHsv = new float[3];
    /**
     * Kept apart from the HSV triple because HSVToColor always yields an opaque colour; it is 255
     * whenever alpha is not supported.
     */
    private int alpha;

    /**
     * Without alpha support the colour is made opaque, and onOk always reports an opaque colour.
     */
    public AmbilWarnaDialogV1(Context context, int color, boolean supportsAlpha, OnAmbilWarnaListener listener) {
        this.supportsAlpha = supportsAlpha;
        this.listener = listener;

        // Setting the top byte makes, for example, 0x00336699 become 0xff336699, so alpha is read
        // as 255.
        if (!supportsAlpha) {
            color = color | 0xff000000;
        }
        Color.colorToHSV(color, currentColorHsv);
        alpha = Color.alpha(color);

        final View view = LayoutInflater.from(context).inflate(R.layout.ambilwarna_dialog, null);
        viewHue = view.findViewById(R.id.ambilwarna_viewHue);
        viewSatVal = (AmbilWarnaSquare) view.findViewById(R.id.ambilwarna_viewSatBri);
        viewCursor = (ImageView) view.findViewById(R.id.ambilwarna_cursor);
        viewOldColor = view.findViewById(R.id.ambilwarna_oldColor);
        viewNewColor = view.findViewById(R.id.ambilwarna_newColor);
        viewTarget = (ImageView) view.findViewById(R.id.ambilwarna_target);
        viewContainer = (ViewGroup) view.findViewById(R.id.ambilwarna_viewContainer);
        viewAlphaOverlay = view.findViewById(R.id.ambilwarna_overlay);
        viewAlphaCursor = (ImageView) view.findViewById(R.id.ambilwarna_alphaCursor);
        viewAlphaCheckered = (ImageView) view.findViewById(R.id.ambilwarna_alphaCheckered);

        // GONE takes the alpha views out of layout, and no touch listener is attached to the alpha
        // bar below in that case.
        viewAlphaOverlay.setVisibility(supportsAlpha ? View.VISIBLE : View.GONE);
        viewAlphaCursor.setVisibility(supportsAlpha ? View.VISIBLE : View.GONE);
        viewAlphaCheckered.setVisibility(supportsAlpha ? View.VISIBLE : View.GONE);

        viewSatVal.setHue(getHue());
        // Both swatches start with the same colour; only the new one changes afterwards, so the
        // old one stays for comparison.
        viewOldColor.setBackgroundColor(color);
        viewNewColor.setBackgroundColor(color);

        viewHue.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isTrackedAction(event)) {
                    // The limit is just under the bar height so that y never maps past the bottom;
                    // with height 300, y 299.999 gives a hue of about 0.0012.
                    float y = clamp(event.getY(), viewHue.getMeasuredHeight() - 0.001f);
                    // Hue falls from 360 at the top toward 0 at the bottom; with height 300 and y
                    // 150 it is 360 - 1.2 * 150 = 180.
                    float hue = 360.f - 360.f / viewHue.getMeasuredHeight() * y;
                    // Only y 0 gives exactly 360, which is folded to 0 so the hue stays below 360.
                    if (hue == 360.f) {
                        hue = 0.f;
                    }
                    currentColorHsv[0] = hue;

                    // A hue change moves only the hue cursor and recolours the alpha gradient;
                    // saturation, value and alpha keep their values.
                    viewSatVal.setHue(getHue());
                    moveCursor();
                    viewNewColor.setBackgroundColor(getColor());
                    updateAlphaView();
                    return true;
                }
                return false;
            }
        });

        if (supportsAlpha) {
            viewAlphaCheckered.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (isTrackedAction(event)) {
                        float y = clamp(event.getY(), viewAlphaCheckered.getMeasuredHeight() - 0.001f);
                        // The top of the bar is opaque; with height 200 and y 50 this is round(255
                        // - 1.275 * 50) = round(191.25) = 191, and the bottom end rounds to 0.
                        alpha = Math.round(255.f - ((255.f / viewAlphaCheckered.getMeasuredHeight()) * y));

                        moveAlphaCursor();
                        viewNewColor.setBackgroundColor(getColor());
                        return true;
                    }
                    return false;
                }
            });
        }

        viewSatVal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isTrackedAction(event)) {
                    // Unlike the bars, x and y may reach the full width and height, so saturation
                    // 1 and value 0 are reachable at the edges.
                    float x = clamp(event.getX(), viewSatVal.getMeasuredWidth());
                    float y = clamp(event.getY(), viewSatVal.getMeasuredHeight());

                    // With a 200 x 200 square touched at (50, 150), saturation is 0.25 and value
                    // is 1 - 0.75 = 0.25; value is 1 at the top edge.
                    currentColorHsv[1] = 1.f / viewSatVal.getMeasuredWidth() * x;
                    currentColorHsv[2] = 1.f - (1.f / viewSatVal.getMeasuredHeight() * y);

                    moveTarget();
                    viewNewColor.setBackgroundColor(getColor());
                    return true;
                }
                return false;
            }
        });

        // The OK handler calls getColor when clicked, so it reports the state left by the last
        // touch or setCurrentColor.
        dialog = new AlertDialog.Builder(context)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (AmbilWarnaDialogV1.this.listener != null) {
                            AmbilWarnaDialogV1.this.listener.onOk(AmbilWarnaDialogV1.this, getColor());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (AmbilWarnaDialogV1.this.listener != null) {
                            AmbilWarnaDialogV1.this.listener.onCancel(AmbilWarnaDialogV1.this);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (AmbilWarnaDialogV1.this.listener != null) {
                            AmbilWarnaDialogV1.this.listener.onCancel(AmbilWarnaDialogV1.this);
                        }
                    }
                })
                .create();
        // kill all padding from the dialog window
        dialog.setView(view, 0, 0, 0, 0);

        // The cursors can only be placed once the views have their sizes.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed after its first call; otherwise it would run on every
                // later layout, including those caused by its own margin changes.
                placeCursors();
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    public void show() {
        dialog.show();
    }

    /**
     * Makes color the picked (new) colour and moves the cursors to it. The old colour stays.
     */
    protected void setCurrentColor(int color) {
        // Clears the alpha the same way as the constructor; if called before the first layout, the
        // one-shot listener still places the markers afterwards from this new state.
        if (!supportsAlpha) {
            color = color | 0xff000000;
        }
        Color.colorToHSV(color, currentColorHsv);
        alpha = Color.alpha(color);
        viewSatVal.setHue(getHue());
        viewNewColor.setBackgroundColor(getColor());
        placeCursors();
    }

    /**
     * The alpha cursor and gradient are updated only with alpha support, since their views are
     * otherwise GONE.
     */
    private void placeCursors() {
        moveCursor();
        if (supportsAlpha) {
            moveAlphaCursor();
        }
        moveTarget();
        if (supportsAlpha) {
            updateAlphaView();
        }
    }

    /**
     * The raw action is compared, so ACTION_CANCEL and secondary-pointer actions are not matched
     * and the handlers return false for them.
     */
    private static boolean isTrackedAction(MotionEvent event) {
        return event.getAction() == MotionEvent.ACTION_MOVE
                || event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_UP;
    }

    /**
     * Limits value to [0, max]; a NaN value passes through unchanged, since both comparisons are
     * false for it.
     */
    private static float clamp(float value, float max) {
        if (value < 0.f) {
            return 0.f;
        }
        return value > max ? max : value;
    }

    protected void moveCursor() {
        // This is the inverse of the hue handler: hue 180 on a 300-pixel bar gives y = 300 - 150 =
        // 150, and hue 0 would give the bottom.
        float y = viewHue.getMeasuredHeight() - (getHue() * viewHue.getMeasuredHeight() / 360.f);
        // Hue 0 is drawn at the top to match the handler, which folds the top position's 360 to 0.
        if (y == viewHue.getMeasuredHeight()) {
            y = 0.f;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewCursor.getLayoutParams();
        // Centres the cursor on the bar's left edge and on y; the int division already rounds the
        // half size down before floor.
        layoutParams.leftMargin = (int) (viewHue.getLeft() - Math.floor(viewCursor.getMeasuredWidth() / 2) - viewContainer.getPaddingLeft());
        layoutParams.topMargin = (int) (viewHue.getTop() + y - Math.floor(viewCursor.getMeasuredHeight() / 2) - viewContainer.getPaddingTop());
        viewCursor.setLayoutParams(layoutParams);
    }

    protected void moveTarget() {
        // This is the inverse of the square's handler: saturation 0.25 and value 0.25 on a 200 x
        // 200 square put the target centre at (50, 150).
        float x = getSat() * viewSatVal.getMeasuredWidth();
        float y = (1.f - getVal()) * viewSatVal.getMeasuredHeight();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewTarget.getLayoutParams();
        layoutParams.leftMargin = (int) (viewSatVal.getLeft() + x - Math.floor(viewTarget.getMeasuredWidth() / 2) - viewContainer.getPaddingLeft());
        layoutParams.topMargin = (int) (viewSatVal.getTop() + y - Math.floor(viewTarget.getMeasuredHeight() / 2) - viewContainer.getPaddingTop());
        viewTarget.setLayoutParams(layoutParams);
    }

    protected void moveAlphaCursor() {
        final int measuredHeight = viewAlphaCheckered.getMeasuredHeight();
        // Alpha 255 maps to y 0 at the top and alpha 0 to the bottom; alpha 191 on a 200-pixel bar
        // gives y = 200 - 149.8 = about 50.2.
        float y = measuredHeight - ((alpha * measuredHeight) / 255.f);
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewAlphaCursor.getLayoutParams();
        layoutParams.leftMargin = (int) (viewAlphaCheckered.getLeft() - Math.floor(viewAlphaCursor.getMeasuredWidth() / 2) - viewContainer.getPaddingLeft());
        layoutParams.topMargin = (int) ((viewAlphaCheckered.getTop() + y) - Math.floor(viewAlphaCursor.getMeasuredHeight() / 2) - viewContainer.getPaddingTop());
        viewAlphaCursor.setLayoutParams(layoutParams);
    }

    private int getColor() {
        // The opaque alpha byte from HSVToColor is masked off and replaced, so alpha 128 with the
        // HSV of 0xff336699 gives 0x80336699.
        final int argb = Color.HSVToColor(currentColorHsv);
        return alpha << 24 | (argb & 0x00ffffff);
    }

    private float getHue() {
        return currentColorHsv[0];
    }

    private float getSat() {
        return currentColorHsv[1];
    }

    private float getVal() {
        return currentColorHsv[2];
    }

    /**
     * The alpha bar fades the current hue out from top to bottom.
     */
    private void updateAlphaView() {
        // The top stop is the opaque colour from all three HSV parts and the bottom stop is fully
        // transparent; a new drawable is built on each call.
        final GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                Color.HSVToColor(currentColorHsv), 0x0
        });
        viewAlphaOverlay.setBackgroundDrawable(gradientDrawable);
    }
}
