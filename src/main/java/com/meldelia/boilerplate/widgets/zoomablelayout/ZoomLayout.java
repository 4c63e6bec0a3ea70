package com.meldelia.boilerplate.widgets.zoomablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose first child can be pinch-zoomed (1x to 4x, around the fingers) and, while
 * zoomed in, panned with one finger. The child is scaled and translated, never laid out again, so
 * its content keeps its size and touch positions inside it stay right.
 * <p>
 * Only touches no child consumed reach this view: a gesture that starts on a layer belongs to the
 * layer. Every ACTION_UP that reaches it is passed to the listener of setOnMotionEventUpListener
 * (the editor uses it to deselect the current layer on a tap on empty canvas).
 */
public class ZoomLayout extends FrameLayout {

    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 4.0f;

    private ScaleGestureDetector scaleGestureDetector;
    private View.OnClickListener onMotionEventUpListener;

    /**
     * Kept here and pushed to the child in applyToChild, which overwrites the child's own scale
     * and translation.
     */
    private float scale = MIN_SCALE;
    private float translationX = 0;
    private float translationY = 0;
    private float lastTouchX;
    private float lastTouchY;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public ZoomLayout(Context context) {
        super(context);
        initialize(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: scale 3.5 times a factor of 1.5 is 5.25, clamped to 4. The step used
                // below is then 4 / 3.5.
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float factor = newScale / scale;
                // keep the point under the fingers in place (relative to the child's unscaled spot)
                View child = getChildAt(0);
                float focusX = detector.getFocusX() - (child != null ? child.getLeft() : 0);
                float focusY = detector.getFocusY() - (child != null ? child.getTop() : 0);
                // Example: focus 100, translation 0, factor 2 gives 100 - 100 * 2 = -100. The
                // child point at 100 lands at 100 * 2 - 100 = 100, still under the fingers.
                translationX = focusX - (focusX - translationX) * factor;
                translationY = focusY - (focusY - translationY) * factor;
                scale = newScale;
                applyToChild();
                return true;
            }
        });
    }

    public void setOnMotionEventUpListener(View.OnClickListener onMotionEventUpListener) {
        this.onMotionEventUpListener = onMotionEventUpListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress below is up to date.
        scaleGestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE: {
                int pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    break;
                }
                float x = event.getX(pointerIndex);
                float y = event.getY(pointerIndex);
                // No panning while pinching or at 1x. The last position is still updated, so the
                // next pan does not jump.
                if (!scaleGestureDetector.isInProgress() && scale > MIN_SCALE) {
                    translationX += x - lastTouchX;
                    translationY += y - lastTouchY;
                    applyToChild();
                }
                lastTouchX = x;
                lastTouchY = y;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // when the tracked finger lifts, continue with another one
                int pointerIndex = event.getActionIndex();
                if (event.getPointerId(pointerIndex) == activePointerId) {
                    // Index 0 or 1 always exists while at least two fingers are down.
                    int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newPointerIndex);
                    lastTouchX = event.getX(newPointerIndex);
                    lastTouchY = event.getY(newPointerIndex);
                }
                break;
            }

            case MotionEvent.ACTION_UP:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                if (onMotionEventUpListener != null) {
                    // Fires on every final lift, including after a pinch or a pan.
                    onMotionEventUpListener.onClick(this);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }
        // Claims every gesture so that MOVE and UP keep arriving after DOWN.
        return true;
    }

    /**
     * Scales child 0 from its top-left corner and keeps it covering this view's content area, so
     * no empty space shows beside it while zoomed.
     */
    private void applyToChild() {
        View child = getChildAt(0);
        if (child == null) {
            return;
        }
        // Example: a child 500 wide at 2x can shift from 0 to -500. At 1x the limit is 0, which
        // puts the child back in place.
        float maxShiftX = child.getWidth() * (scale - 1);
        float maxShiftY = child.getHeight() * (scale - 1);
        translationX = Math.min(0, Math.max(-maxShiftX, translationX));
        translationY = Math.min(0, Math.max(-maxShiftY, translationY));

        // A top-left pivot is what the translation maths in onScale assumes.
        child.setPivotX(0);
        child.setPivotY(0);
        child.setScaleX(scale);
        child.setScaleY(scale);
        child.setTranslationX(translationX);
        child.setTranslationY(translationY);
    }
}
