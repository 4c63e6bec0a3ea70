package com.michael.easydialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.meldelia.bharatiya_janata_party_election_tool.R;

/**
 * Stand-in for com.michael.easydialog.EasyDialog (michaelye's EasyDialog 1.4, a jcenter artifact),
 * because no registry this build can reach serves it. It offers the calls Editor and TextLayer
 * make: a small popup with a pointer, placed above (GRAVITY_TOP) or below (GRAVITY_BOTTOM) an
 * attached view, in a transparent full-window Dialog whose outside can dismiss it.
 * <p>
 * The content view goes into the LinearLayout R.id.llContent (layout easy_dialog_layout), whose
 * background is a rounded GradientDrawable in the background colour. Show and dismiss fade the
 * popup with the given alpha values; onDismissed runs once the Dialog is gone, also after Back.
 */
public class EasyDialog {

    public static final int GRAVITY_TOP = 0;
    public static final int GRAVITY_BOTTOM = 1;

    private static final float CORNER_RADIUS_DP = 6;

    public interface OnEasyDialogShow {
        void onShow();
    }

    public interface OnEasyDialogDismissed {
        void onDismissed();
    }

    private final Context context;
    private final Dialog dialog;
    private final FrameLayout flRoot;
    private final LinearLayout llPopup;
    private final LinearLayout llContent;
    private final ImageView ivPointerTop;
    private final ImageView ivPointerBottom;
    private final GradientDrawable contentBackground;

    private View attachedView;
    private int gravity = GRAVITY_BOTTOM;
    private int backgroundColor = 0xffffffff;
    private int marginLeft = 0;
    private int marginRight = 0;
    private boolean isTouchOutsideDismiss = true;
    private ObjectAnimator showAnimator;
    private ObjectAnimator dismissAnimator;
    private OnEasyDialogShow onEasyDialogShow;
    private OnEasyDialogDismissed onEasyDialogDismissed;
    private boolean isDismissing = false;

    private final ViewTreeObserver.OnGlobalLayoutListener placePopupListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            placePopup();
        }
    };

    public EasyDialog(Context context) {
        this.context = context;

        flRoot = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.easy_dialog_layout, null);
        llPopup = (LinearLayout) flRoot.findViewById(R.id.llEasyDialogPopup);
        llContent = (LinearLayout) flRoot.findViewById(R.id.llContent);
        ivPointerTop = (ImageView) flRoot.findViewById(R.id.ivEasyDialogPointerTop);
        ivPointerBottom = (ImageView) flRoot.findViewById(R.id.ivEasyDialogPointerBottom);

        contentBackground = new GradientDrawable();
        contentBackground.setCornerRadius(CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density);
        contentBackground.setColor(backgroundColor);
        llContent.setBackgroundDrawable(contentBackground);

        flRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isTouchOutsideDismiss && event.getAction() == MotionEvent.ACTION_DOWN && !isInsidePopup(event)) {
                    dismiss();
                }
                return true;
            }
        });

        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(flRoot);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (showAnimator != null) {
                    showAnimator.start();
                }
                if (onEasyDialogShow != null) {
                    onEasyDialogShow.onShow();
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                flRoot.getViewTreeObserver().removeGlobalOnLayoutListener(placePopupListener);
                if (onEasyDialogDismissed != null) {
                    onEasyDialogDismissed.onDismissed();
                }
            }
        });
    }

    /**
     * The view must not have a parent yet.
     */
    public EasyDialog setLayout(View layout) {
        llContent.addView(layout);
        return this;
    }

    public EasyDialog setBackgroundColor(int color) {
        this.backgroundColor = color;
        contentBackground.setColor(color);
        ivPointerTop.setImageDrawable(createPointer(true));
        ivPointerBottom.setImageDrawable(createPointer(false));
        return this;
    }

    public EasyDialog setLocationByAttachedView(View attachedView) {
        this.attachedView = attachedView;
        return this;
    }

    /**
     * GRAVITY_TOP puts the popup above the attached view, GRAVITY_BOTTOM below it.
     */
    public EasyDialog setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public EasyDialog setAnimationAlphaShow(int duration, float... values) {
        showAnimator = ObjectAnimator.ofFloat(llPopup, "alpha", values).setDuration(duration);
        return this;
    }

    public EasyDialog setAnimationAlphaDismiss(int duration, float... values) {
        dismissAnimator = ObjectAnimator.ofFloat(llPopup, "alpha", values).setDuration(duration);
        return this;
    }

    public EasyDialog setTouchOutsideDismiss(boolean touchOutsideDismiss) {
        this.isTouchOutsideDismiss = touchOutsideDismiss;
        return this;
    }

    /**
     * True stretches the popup over the window width, less the left and right margins.
     */
    public EasyDialog setMatchParent(boolean matchParent) {
        int width = matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        FrameLayout.LayoutParams popupLayoutParams = (FrameLayout.LayoutParams) llPopup.getLayoutParams();
        popupLayoutParams.width = width;
        llPopup.setLayoutParams(popupLayoutParams);
        LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams) llContent.getLayoutParams();
        contentLayoutParams.width = width;
        llContent.setLayoutParams(contentLayoutParams);
        return this;
    }

    public EasyDialog setOnEasyDialogShow(OnEasyDialogShow onEasyDialogShow) {
        this.onEasyDialogShow = onEasyDialogShow;
        return this;
    }

    public EasyDialog setOnEasyDialogDismissed(OnEasyDialogDismissed onEasyDialogDismissed) {
        this.onEasyDialogDismissed = onEasyDialogDismissed;
        return this;
    }

    /**
     * Pixels the popup keeps from the left and right window edges.
     */
    public EasyDialog setMarginLeftAndRight(int left, int right) {
        this.marginLeft = left;
        this.marginRight = right;
        FrameLayout.LayoutParams popupLayoutParams = (FrameLayout.LayoutParams) llPopup.getLayoutParams();
        popupLayoutParams.leftMargin = left;
        popupLayoutParams.rightMargin = right;
        llPopup.setLayoutParams(popupLayoutParams);
        return this;
    }

    /**
     * Colour of the window around the popup.
     */
    public EasyDialog setOutsideColor(int color) {
        flRoot.setBackgroundColor(color);
        return this;
    }

    public EasyDialog show() {
        ivPointerTop.setVisibility(gravity == GRAVITY_BOTTOM ? View.VISIBLE : View.GONE);
        ivPointerBottom.setVisibility(gravity == GRAVITY_TOP ? View.VISIBLE : View.GONE);
        if (ivPointerTop.getDrawable() == null) {
            setBackgroundColor(backgroundColor);
        }
        flRoot.getViewTreeObserver().addOnGlobalLayoutListener(placePopupListener);
        dialog.show();
        return this;
    }

    /**
     * Fades the popup out (when a dismiss animation is set), then closes the Dialog.
     */
    public void dismiss() {
        if (isDismissing || !dialog.isShowing()) {
            return;
        }
        isDismissing = true;
        if (dismissAnimator == null) {
            dialog.dismiss();
            return;
        }
        dismissAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dismissAnimator.start();
    }

    public Dialog getDialog() {
        return dialog;
    }

    private boolean isInsidePopup(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        return x >= llPopup.getX() && x <= llPopup.getX() + llPopup.getWidth()
                && y >= llPopup.getY() && y <= llPopup.getY() + llPopup.getHeight();
    }

    /**
     * Centres the popup on the attached view, inside the margins, above or below it, and points
     * the pointer at the view's centre.
     */
    private void placePopup() {
        if (attachedView == null || flRoot.getWidth() == 0) {
            return;
        }
        int[] rootOnScreen = new int[2];
        int[] attachedOnScreen = new int[2];
        flRoot.getLocationOnScreen(rootOnScreen);
        attachedView.getLocationOnScreen(attachedOnScreen);
        float attachedLeft = attachedOnScreen[0] - rootOnScreen[0];
        float attachedTop = attachedOnScreen[1] - rootOnScreen[1];
        float attachedCenterX = attachedLeft + attachedView.getWidth() / 2f;

        float minX = marginLeft;
        float maxX = Math.max(minX, flRoot.getWidth() - marginRight - llPopup.getWidth());
        float x = Math.max(minX, Math.min(maxX, attachedCenterX - llPopup.getWidth() / 2f));

        float y;
        if (gravity == GRAVITY_TOP) {
            y = Math.max(0, attachedTop - llPopup.getHeight());
        } else {
            y = Math.min(attachedTop + attachedView.getHeight(), Math.max(0, flRoot.getHeight() - llPopup.getHeight()));
        }

        // The popup's layout position already includes its left margin.
        llPopup.setTranslationX(x - llPopup.getLeft());
        llPopup.setTranslationY(y - llPopup.getTop());

        ImageView pointer = gravity == GRAVITY_TOP ? ivPointerBottom : ivPointerTop;
        float pointerX = attachedCenterX - x - pointer.getWidth() / 2f;
        pointer.setTranslationX(Math.max(0, Math.min(llPopup.getWidth() - pointer.getWidth(), pointerX)));
    }

    /**
     * A triangle in the background colour, pointing up (popup below the view) or down.
     */
    private ShapeDrawable createPointer(boolean pointsUp) {
        float density = context.getResources().getDisplayMetrics().density;
        float width = 16 * density;
        float height = 8 * density;
        Path path = new Path();
        if (pointsUp) {
            path.moveTo(width / 2f, 0);
            path.lineTo(width, height);
            path.lineTo(0, height);
        } else {
            path.moveTo(0, 0);
            path.lineTo(width, 0);
            path.lineTo(width / 2f, height);
        }
        path.close();
        ShapeDrawable drawable = new ShapeDrawable(new PathShape(path, width, height));
        drawable.getPaint().setColor(backgroundColor);
        drawable.setIntrinsicWidth((int) width);
        drawable.setIntrinsicHeight((int) height);
        return drawable;
    }
}
