/*
 * Layer is the base of every editor item and holds the state its subclasses share: position as
 * root view margins, size kept in step with the element view's layout params, rotation on the root
 * view, and opacity and gradient on the element view. A subclass constructor stores its fields and
 * calls initialize(). That builds the root view, the touch handling and the button panel, then the
 * subclass creates its element view and parses its configuration. The first layout adds the
 * handles and centres a layer that has no position yet. toJsonObject and parseLayerConfiguration
 * write and read the same keys, and from() rebuilds a layer by its saved class name.
 */
package com.meldelia.bharatiya_janata_party_election_tool.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.CallSuper;
import android.support.v4.app.DialogFragment;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.CreateGradientFragment;
import com.meldelia.bharatiya_janata_party_election_tool.layer_animations.LayerAnimation;
import com.meldelia.bharatiya_janata_party_election_tool.utils.GradientDrawableV2;
import com.meldelia.boilerplate.base.FbbAppCompatActivity;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.Size;
import com.michael.easydialog.EasyDialog;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item on the editor canvas. The rootView is placed in the editor's layer container by its
 * left/top margins (the position) and holds the element view (margin 0 by default, so the position
 * is also the element's position), the inline handles and, for image layers, the choose-image
 * placeholder. Selecting a layer shows its handles, a selection border and its own button panel in
 * place of the editor's.
 * <p>
 * Constructors only store their arguments; subclasses call initialize() once their own fields are
 * set. The inline handles are built on the first layout, because the text layer's size is known
 * only then.
 */
public abstract class Layer {

    /**
     * Layer only reports user actions through these callbacks; selecting, editing, deleting,
     * animating and duplicating are done by whoever implements them.
     */
    public interface SimpleLayerCallbacks {
        void onClick(Layer layer);

        void onDoubleTap(Layer layer);

        void onDeleteButtonClicked(Layer layer);

        void onAnimationSettingsButtonClicked(Layer layer);

        void onDuplicateButtonClicked(Layer layer);
    }

    public enum LayerType {
        TEXT, IMAGE, WATERMARK
    }

    /**
     * Layers not yet ordered in the animation order popup come after the ordered ones (0, 10, 20...).
     */
    private static final int DEFAULT_ANIMATION_INDEX = 10000;

    protected Editor editor;
    protected Context context;
    private LayerType layerType;
    protected SimpleLayerCallbacks simpleLayerCallbacks;
    protected JSONObject templateConfiguration;
    protected JSONObject savedInstanceStateConfiguration;

    /**
     * A random positive id unique within the editor when generated; a parsed configuration may
     * overwrite it.
     */
    private int id;
    protected FrameLayout rootView;
    protected FrameLayout.LayoutParams elementViewLayoutParams;
    /**
     * Element size in px; kept in step with elementViewLayoutParams by updateElementViewSize.
     */
    protected Size size;
    /**
     * Mirrors the root view's left and top margins in its parent.
     */
    private Point position;
    /**
     * False until setPosition runs; onFirstLayout centres only layers still at false.
     */
    private boolean isPositionUpdated = false;
    private float selectedRotation = 0f;
    protected float selectedOpacity = 1.0f;
    private GradientDrawableV2 selectedBackgroundGradient;
    private JSONObject selectedPreset;
    /**
     * False clamps drags to the editor's bounds in getPositionAllowedInEditor.
     */
    protected boolean canGoOutsideEditor = true;
    protected boolean isSelected = false;

    /**
     * -1 means not chosen yet; getDefaultMarginOfElementViewInPx resolves it.
     */
    protected int defaultMarginOfElementViewInPx = -1;
    protected Size minElementViewSizeInDp = null;
    protected Size maxElementViewSizeInDp = null;
    /**
     * Inline handle size in px, from 28 dp, set in the constructor.
     */
    protected int DEFAULT_SIZE_OF_INLINE_BUTTON;

    protected LayerAnimation selectedAnimation;
    /**
     * Stays at the default until setAnimationIndexAndMode or a parsed configuration sets it.
     */
    private int animationIndex = DEFAULT_ANIMATION_INDEX;
    private int animationTimingMode = 0;
    // Fraction of a pixel of height owed by the corner resize, carried to the next move.
    private float pendingResizeDeltaY = 0f;

    // Inline handles
    private boolean isInlineControlsInitialized = false;
    /**
     * These three handles are null until onFirstLayout builds them.
     */
    private ImageView imgInlineDeleteButton;
    private ImageView imgInlineRotateButton;
    private ImageView imgInlineResizeButton;

    // Button panel (shown in the editor's button panel while the layer is selected)
    private HorizontalScrollView hsvLayerButtonPanel;
    /**
     * Subclasses append or reorder their own panel buttons in this row.
     */
    protected LinearLayout llLayerButtonPanelControls;
    private View llCommonOptionsButton;
    protected View llDuplicateLayerButton;

    // Common options popup
    private EasyDialog commonOptionsPopup;
    private LinearLayout llLayerCommonOptionsDialogView;
    private SeekBar sbOpacity;
    protected View llLayerCommonOptionUseFullWidthOrHeight;
    protected View imgCommonOptionsPopupControlsDuplicateButton;

    public Layer(Editor editor, LayerType layerType, SimpleLayerCallbacks simpleLayerCallbacks) {
        this.editor = editor;
        // The editor's parent activity is the context for every view this layer builds.
        this.context = editor.parentActivity;
        this.layerType = layerType;
        this.simpleLayerCallbacks = simpleLayerCallbacks;
        this.DEFAULT_SIZE_OF_INLINE_BUTTON = FbbUtils.convertDpToPixels(editor.parentActivity, 28);
        // Runs in the constructor, so the editor must already answer getLayerById.
        generateNewId();
    }

    public Layer(Editor editor, LayerType layerType, JSONObject templateConfiguration, JSONObject savedInstanceStateConfiguration, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        this(editor, layerType, simpleLayerCallbacks);
        // The configurations are only stored here; subclasses parse them inside initialize().
        this.templateConfiguration = templateConfiguration;
        this.savedInstanceStateConfiguration = savedInstanceStateConfiguration;
    }

    /**
     * Builds the root view, its touch handling and the button panel. The element view does not
     * exist yet; subclasses create it right after this and then parse their configuration.
     */
    @CallSuper
    protected void initialize() {
        // The root view's onTouchEvent always returns false, so an event is consumed only when the
        // touch listener below returns true.
        rootView = new FrameLayout(context) {
            // What the touch listener leaves (a transparent part of a frame) goes to the layer below.
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return false;
            }
        };
        // WRAP_CONTENT lets the root view grow with the element view and its handles.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        rootView.setLayoutParams(layoutParams);
        // The touch listener reads the clickable flag to decide whether this layer takes touches
        // at all.
        rootView.setClickable(true);
        // Starts at the origin with isPositionUpdated still false, so a layer with no stored
        // position is centred later.
        position = new Point(0, 0);

        initializeRootViewTouchListener();

        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Waits for a real element width, then removes itself so onFirstLayout runs only
                // once per layer.
                if (getElementView() != null && getElementView().getWidth() > 0) {
                    rootView.removeOnLayoutChangeListener(this);
                    // Posted, as the handles change the layout.
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            onFirstLayout();
                        }
                    });
                }
            }
        });

        initializeButtonPanelControls();
    }

    private void onFirstLayout() {
        // A missing or zero size is read from the laid-out view, as for a text that wraps its
        // content.
        if (size == null || size.getWidth() == 0 || size.getHeight() == 0) {
            updateSizeReferenceFromElementView();
        }
        // A new layer without a position is centred in the editor.
        if (!isPositionUpdated && rootView.getParent() == editor.layerContainer) {
            setPosition(new Point((editor.getSize().getWidth() - size.getWidth()) / 2, (editor.getSize().getHeight() - size.getHeight()) / 2));
        }
        // The wrap state is read before initializeInlineControls runs, so whatever that call or an
        // override does to the params, a layer that wrapped before is set back to wrap content
        // afterwards.
        boolean isWrappingContent = isElementViewWrappingContent();
        initializeInlineControls();
        isInlineControlsInitialized = true;
        // A text keeps wrapping its content (so a bigger text size is not clipped) until the
        // width or height handle gives it a fixed size; the size reference follows it meanwhile.
        if (isWrappingContent) {
            elementViewLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            elementViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getElementView().setLayoutParams(elementViewLayoutParams);
        }
        // This listener stays for the life of the view and refreshes size only while both
        // dimensions wrap.
        getElementView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (isElementViewWrappingContent()) {
                    updateSizeReferenceFromElementView();
                }
            }
        });
        // Brings the new handles in line with a selection made before the first layout.
        if (isSelected) {
            showAllInlineButtons();
        } else {
            hideAllInlineButtons();
        }
    }

    /**
     * A tap selects the layer (through the callbacks), a double tap asks to edit it and a drag
     * moves it. A root made non-clickable by the editor (another layer is selected) lets touches
     * through, and so do the transparent parts of a frame.
     */
    private void initializeRootViewTouchListener() {
        // Taps and double taps come from the detector; the drag is tracked separately in the touch
        // listener below.
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The first tap of a double tap also reaches onSingleTapUp, so onDoubleTap follows
                // an onClick for the same layer.
                simpleLayerCallbacks.onClick(Layer.this);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                simpleLayerCallbacks.onDoubleTap(Layer.this);
                return true;
            }
        });
        // Movement up to this many pixels still counts as a tap, not a drag.
        final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        rootView.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state, reset on every ACTION_DOWN.
            private float initialTouchX;
            private float initialTouchY;
            private Point initialPosition;
            private boolean isDragging;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!v.isClickable()) {
                    return false;
                }
                // Only checked on the down event; a gesture that starts on an opaque pixel keeps
                // the layer even over transparent parts.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isTouchOnTransparentPartOfFrame(event)) {
                    return false;
                }
                // Every event goes to the detector first, so taps are still recognised while the
                // drag logic runs.
                gestureDetector.onTouchEvent(event);

                // Preview layers (e.g. in the text presets grid) only take taps.
                boolean isInEditor = rootView.getParent() == editor.layerContainer;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates do not shift as the root view moves under the
                        // finger, unlike view-relative ones.
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        // A copy, because setPosition replaces the stored point during the drag.
                        initialPosition = new Point(getPosition());
                        isDragging = false;
                        if (isInEditor) {
                            // Keeps ancestors, including any scrolling container, from taking over
                            // the gesture.
                            rootView.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A second finger stops the drag from moving the layer.
                        if (isInEditor && event.getPointerCount() == 1) {
                            // Deltas are measured from the down event, not the last move, so
                            // truncation to int does not build up; for example, raw x from 100.0
                            // to 145.6 moves a layer at x 200 to 245.
                            int deltaX = (int) (event.getRawX() - initialTouchX);
                            int deltaY = (int) (event.getRawY() - initialTouchY);
                            // Once past the slop, dragging stays true until the next down event,
                            // even if the finger returns near its start.
                            if (!isDragging && (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop)) {
                                isDragging = true;
                            }
                            if (isDragging) {
                                // The clamp is applied on every move, so a layer kept inside the
                                // editor stops at the edge.
                                setPosition(getPositionAllowedInEditor(new Point(initialPosition.x + deltaX, initialPosition.y + deltaY)));
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // The floating button panel is moved only when a drag of the selected
                        // layer ends, not on each move.
                        if (isDragging && isSelected) {
                            editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        }
                        break;
                    default:
                        break;
                }
                // Returning true consumes every event that got past the two early exits.
                return true;
            }
        });
    }

    /**
     * Both dimensions must wrap; a fixed width with a wrapping height counts as fixed.
     */
    private boolean isElementViewWrappingContent() {
        return elementViewLayoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT && elementViewLayoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    private boolean isTouchOnTransparentPartOfFrame(MotionEvent event) {
        // Only frame layers whose element is an ImageView are tested; for every other layer this
        // returns false.
        if (!isFramedLayer() || !(getElementView() instanceof ImageView)) {
            return false;
        }
        Drawable drawable = ((ImageView) getElementView()).getDrawable();
        View elementView = getElementView();
        if (!(drawable instanceof BitmapDrawable) || elementView.getWidth() == 0 || elementView.getHeight() == 0) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Maps the view box linearly onto the bitmap, which matches the image when it is stretched
        // over the whole view; example: a 540 px view at left 0 with a 1080 px bitmap maps x 270
        // to 540.
        int x = (int) ((event.getX() - elementView.getLeft()) * bitmap.getWidth() / elementView.getWidth());
        int y = (int) ((event.getY() - elementView.getTop()) * bitmap.getHeight() / elementView.getHeight());
        // Points outside the element view's box count as transparent, so the touch falls through.
        if (x < 0 || y < 0 || x >= bitmap.getWidth() || y >= bitmap.getHeight()) {
            return true;
        }
        // Only fully transparent pixels pass the touch on; any alpha above 0 keeps it.
        return Color.alpha(bitmap.getPixel(x, y)) == 0;
    }

    /**
     * Layers that may not leave the editor are kept inside its bounds.
     */
    private Point getPositionAllowedInEditor(Point newPosition) {
        if (canGoOutsideEditor) {
            return newPosition;
        }
        Size editorSize = editor.getSize();
        Size layerSize = getSize();
        // Example: a 1000 px editor and a 300 px layer clamp x 800 to 700 and x -50 to 0. A layer
        // wider than the editor ends at 0.
        int x = Math.max(0, Math.min(newPosition.x, editorSize.getWidth() - layerSize.getWidth()));
        int y = Math.max(0, Math.min(newPosition.y, editorSize.getHeight() - layerSize.getHeight()));
        return new Point(x, y);
    }

    /**
     * Implementations create the element view, set elementViewLayoutParams and size, and add the
     * view to rootView; the size and wrap logic here reads those params.
     */
    protected abstract void initializeElementView();

    /**
     * May be null until initializeElementView runs, which is why the first-layout listener checks
     * it.
     */
    public abstract View getElementView();

    /* Inline handles */

    /**
     * Delete at the top left, rotate at the top right and resize at the bottom right.
     */
    @CallSuper
    protected void initializeInlineControls() {
        // The delete handle only reports the click; removing the layer is up to the callback.
        imgInlineDeleteButton = addInlineButton(android.R.drawable.ic_menu_delete, Gravity.LEFT | Gravity.TOP);
        imgInlineDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleLayerCallbacks.onDeleteButtonClicked(Layer.this);
            }
        });

        imgInlineRotateButton = addInlineButton(android.R.drawable.ic_menu_rotate, Gravity.RIGHT | Gravity.TOP);
        // Rotation follows the finger's angle around the root view's on-screen centre, taken when
        // the finger goes down.
        imgInlineRotateButton.setOnTouchListener(new View.OnTouchListener() {
            private float centerX;
            private float centerY;
            private double initialAngle;
            private float initialRotation;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        Rect rect = new Rect();
                        rootView.getGlobalVisibleRect(rect);
                        centerX = rect.exactCenterX();
                        centerY = rect.exactCenterY();
                        // atan2 gives degrees from the centre to the finger: 0 to the right, and
                        // 90 below, since screen y grows downward.
                        initialAngle = Math.toDegrees(Math.atan2(event.getRawY() - centerY, event.getRawX() - centerX));
                        initialRotation = selectedRotation;
                        rootView.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        double angle = Math.toDegrees(Math.atan2(event.getRawY() - centerY, event.getRawX() - centerX));
                        // Example: a start rotation of 10, a start angle of 0 and a current angle
                        // of 45 give 55.
                        setSelectedRotation((float) (initialRotation + angle - initialAngle));
                        break;
                    case MotionEvent.ACTION_UP:
                        editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        imgInlineResizeButton = addInlineButton(android.R.drawable.ic_menu_crop, Gravity.RIGHT | Gravity.BOTTOM);
        // Resize deltas are taken from the previous move event, unlike the drag, which measures
        // from the down event.
        imgInlineResizeButton.setOnTouchListener(new View.OnTouchListener() {
            private float lastTouchX;
            private float lastTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchX = event.getRawX();
                        lastTouchY = event.getRawY();
                        rootView.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float deltaX = event.getRawX() - lastTouchX;
                        float deltaY = event.getRawY() - lastTouchY;
                        // The larger axis wins; for example, dx 5 and dy -2 give 5. The cast then
                        // truncates toward zero.
                        doResizeByDelta((int) (Math.abs(deltaX) > Math.abs(deltaY) ? deltaX : deltaY));
                        lastTouchX = event.getRawX();
                        lastTouchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Handles are added after the element view, so they draw above it.
     */
    private ImageView addInlineButton(int iconResId, int gravity) {
        ImageView button = new ImageView(context);
        button.setImageResource(iconResId);
        button.setBackgroundResource(R.drawable.layer_bg_inline_button);
        int padding = FbbUtils.convertDpToPixels(context, 3);
        button.setPadding(padding, padding, padding, padding);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DEFAULT_SIZE_OF_INLINE_BUTTON, DEFAULT_SIZE_OF_INLINE_BUTTON);
        layoutParams.gravity = gravity;
        rootView.addView(button, layoutParams);
        return button;
    }

    @CallSuper
    protected void showAllInlineButtons() {
        // Valid only after onFirstLayout has built the handles; setSelected checks
        // isInlineControlsInitialized first.
        imgInlineDeleteButton.setVisibility(View.VISIBLE);
        imgInlineRotateButton.setVisibility(View.VISIBLE);
        imgInlineResizeButton.setVisibility(View.VISIBLE);
    }

    @CallSuper
    protected void hideAllInlineButtons() {
        imgInlineDeleteButton.setVisibility(View.GONE);
        imgInlineRotateButton.setVisibility(View.GONE);
        imgInlineResizeButton.setVisibility(View.GONE);
    }

    /* Button panel and common options */

    @CallSuper
    protected void initializeButtonPanelControls() {
        // Built once per layer; setSelected moves this row into and out of the editor's button
        // panel.
        llLayerButtonPanelControls = new LinearLayout(context);
        llLayerButtonPanelControls.setOrientation(LinearLayout.HORIZONTAL);
        hsvLayerButtonPanel = new HorizontalScrollView(context);
        hsvLayerButtonPanel.setHorizontalScrollBarEnabled(false);
        hsvLayerButtonPanel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        hsvLayerButtonPanel.addView(llLayerButtonPanelControls);

        // Buttons appear in call order: Options, Animation, Duplicate, Delete. Subclasses can
        // reinsert theirs at an index.
        llCommonOptionsButton = addButtonPanelButton(android.R.drawable.ic_menu_manage, "Options");
        llCommonOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommonOptionsPopup();
            }
        });
        // The popup content is inflated once here and reused each time the popup is shown.
        initializeButtonPanelControls_CommonOptionItems();

        View llAnimationSettingsButton = addButtonPanelButton(android.R.drawable.ic_menu_slideshow, "Animation");
        llAnimationSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleLayerCallbacks.onAnimationSettingsButtonClicked(Layer.this);
            }
        });

        // Called between Animation and Delete, so the Duplicate button sits between them.
        initializeCommonOptionsPopupControls_DuplicateButton();

        View llDeleteLayerButton = addButtonPanelButton(android.R.drawable.ic_menu_delete, "Delete");
        llDeleteLayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleLayerCallbacks.onDeleteButtonClicked(Layer.this);
            }
        });
    }

    /**
     * Inflates one panel button (icon over caption) and appends it to the panel.
     */
    protected View addButtonPanelButton(int iconResId, String caption) {
        // Inflated against the row for its layout params but not attached; addView attaches it.
        View button = editor.parentActivity.getLayoutInflater().inflate(R.layout.layer_button_panel_button, llLayerButtonPanelControls, false);
        ((ImageView) button.findViewById(R.id.imgLayerButtonPanelButtonIcon)).setImageResource(iconResId);
        ((TextView) button.findViewById(R.id.tvLayerButtonPanelButtonCaption)).setText(caption);
        llLayerButtonPanelControls.addView(button);
        return button;
    }

    /**
     * Builds the common options popup: opacity, full width or height, and the background gradient.
     */
    @CallSuper
    protected void initializeButtonPanelControls_CommonOptionItems() {
        llLayerCommonOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.layer_dialog_common_options, null);

        final View llOpacity = llLayerCommonOptionsDialogView.findViewById(R.id.llLayerCommonOptionOpacity);
        final TextView tvOpacityLabel = (TextView) llLayerCommonOptionsDialogView.findViewById(R.id.tvLayerCommonOptionOpacityLabel);
        tvOpacityLabel.setTag(tvOpacityLabel.getText());
        sbOpacity = (SeekBar) llLayerCommonOptionsDialogView.findViewById(R.id.sbLayerCommonOptionOpacity);
        // Progress 0 to 100 maps to opacity 0.0 to 1.0; for example, 35 gives 0.35.
        sbOpacity.setMax(100);
        sbOpacity.setKeyProgressIncrement(5);
        sbOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setTvDisplayNameAndValueLabelText(tvOpacityLabel, progress);
                // Changes made in code, such as the sync when the popup opens, do not write
                // opacity back.
                if (fromUser) {
                    setSelectedOpacity(progress / 100.0f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(commonOptionsPopup, llOpacity);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(commonOptionsPopup, llOpacity);
            }
        });
        addPlusAndMinusButtonsToSeekBar(sbOpacity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped at 0; for example, progress 3 with a step of 5 becomes 0.
                sbOpacity.setProgress(Math.max(0, sbOpacity.getProgress() - sbOpacity.getKeyProgressIncrement()));
                setSelectedOpacity(sbOpacity.getProgress() / 100.0f);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped at the maximum; for example, 98 plus 5 becomes 100.
                sbOpacity.setProgress(Math.min(sbOpacity.getMax(), sbOpacity.getProgress() + sbOpacity.getKeyProgressIncrement()));
                setSelectedOpacity(sbOpacity.getProgress() / 100.0f);
            }
        });

        llLayerCommonOptionUseFullWidthOrHeight = llLayerCommonOptionsDialogView.findViewById(R.id.llLayerCommonOptionUseFullWidthOrHeight);
        llLayerCommonOptionUseFullWidthOrHeight.findViewById(R.id.tvLayerCommonOptionUseFullWidth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPositionAndSizeToUseFullWidth();
            }
        });
        llLayerCommonOptionUseFullWidthOrHeight.findViewById(R.id.tvLayerCommonOptionUseFullHeight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPositionAndSizeToUseFullHeight();
            }
        });

        llLayerCommonOptionsDialogView.findViewById(R.id.tvLayerCommonOptionBackgroundGradient).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackgroundGradientChooserDialog();
            }
        });
        llLayerCommonOptionsDialogView.findViewById(R.id.tvLayerCommonOptionRemoveBackgroundGradient).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null gradient makes updateElementViewUi clear the element's background.
                setSelectedBackgroundGradient(null);
            }
        });
    }

    /**
     * The duplicate entries (one in the common options popup, one in the panel) start hidden;
     * layers that can be duplicated show them.
     */
    @CallSuper
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        // One listener serves both duplicate entries; it closes an open popup before reporting.
        View.OnClickListener onDuplicateClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commonOptionsPopup != null) {
                    commonOptionsPopup.dismiss();
                }
                simpleLayerCallbacks.onDuplicateButtonClicked(Layer.this);
            }
        };
        imgCommonOptionsPopupControlsDuplicateButton = llLayerCommonOptionsDialogView.findViewById(R.id.tvLayerCommonOptionDuplicate);
        imgCommonOptionsPopupControlsDuplicateButton.setOnClickListener(onDuplicateClicked);
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.GONE);

        llDuplicateLayerButton = addButtonPanelButton(android.R.drawable.ic_menu_add, "Duplicate");
        llDuplicateLayerButton.setOnClickListener(onDuplicateClicked);
        llDuplicateLayerButton.setVisibility(View.GONE);
    }

    private void showCommonOptionsPopup() {
        // The field is non-null only while a popup is showing, so a second tap does not open
        // another.
        if (commonOptionsPopup == null) {
            commonOptionsPopup = new EasyDialog(editor.parentActivity)
                    .setLayout(llLayerCommonOptionsDialogView)
                    .setBackgroundColor(context.getResources().getColor(R.color.layerOptionsPopupBackground))
                    .setLocationByAttachedView(llCommonOptionsButton)
                    .setGravity(EasyDialog.GRAVITY_TOP)
                    .setAnimationAlphaShow(200, 0.3f, 1.0f)
                    .setAnimationAlphaDismiss(200, 1.0f, 0.0f)
                    .setTouchOutsideDismiss(true)
                    .setMatchParent(false)
                    .setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                        @Override
                        public void onShow() {
                            // Syncs the seek bar on each show; for example, opacity 0.35 shows 35.
                            sbOpacity.setProgress((int) (selectedOpacity * 100));
                        }
                    })
                    .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                        @Override
                        public void onDismissed() {
                            // Detached so the same view can be shown in the next popup.
                            if (llLayerCommonOptionsDialogView.getParent() != null) {
                                ((ViewGroup) llLayerCommonOptionsDialogView.getParent()).removeView(llLayerCommonOptionsDialogView);
                            }
                            // Cleared so the next tap on Options builds a fresh dialog.
                            commonOptionsPopup = null;
                        }
                    })
                    .setMarginLeftAndRight(24, 24)
                    .setOutsideColor(context.getResources().getColor(R.color.layerTransparent))
                    .show();
        } else {
            log("Ignoring double click on show commonOptionsPopup");
        }
    }

    private void showBackgroundGradientChooserDialog() {
        // Only a finished gradient is applied; cancelling leaves the current one.
        CreateGradientFragment createGradientFragment = CreateGradientFragment.newInstance(editor, this, new CreateGradientFragment.CreateGradientFragmentListener() {
            @Override
            public void onCreateGradientDone(GradientDrawableV2 gradientDrawableV2) {
                setSelectedBackgroundGradient(gradientDrawableV2);
            }

            @Override
            public void onCreateGradientCancelled() {
                log("onCreateGradientCancelled");
            }
        });
        createGradientFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
        createGradientFragment.show(getParentActivity().getSupportFragmentManager(), "fragment_create_gradient");
    }

    /**
     * The base handles no overlay buttons and reports false.
     */
    protected boolean handleFloatingOverlayLayerButtonPanelButtonClick(View clickedView) {
        return false;
    }

    /* Selection */

    public void setSelected(boolean selected) {
        // Selection drives four things together: the border, the handles once they exist, this
        // layer's panel in the editor, and closing the popup.
        this.isSelected = selected;
        setRootViewBackgroundForSelection(selected);
        if (isInlineControlsInitialized) {
            if (selected) {
                showAllInlineButtons();
            } else {
                hideAllInlineButtons();
            }
        }
        if (selected) {
            // The parent check keeps the row from being added twice, which addView does not allow
            // for a view that already has a parent.
            if (hsvLayerButtonPanel.getParent() == null) {
                editor.buttonPanel.addView(hsvLayerButtonPanel);
            }
        } else {
            if (hsvLayerButtonPanel.getParent() != null) {
                ((ViewGroup) hsvLayerButtonPanel.getParent()).removeView(hsvLayerButtonPanel);
            }
            // Dismissing runs onDismissed, which detaches the content view and clears the field.
            if (commonOptionsPopup != null) {
                commonOptionsPopup.dismiss();
            }
        }
    }

    /**
     * Shows the selection border while the layer is selected; false hides it (e.g. for a
     * snapshot of the editor).
     */
    public void setRootViewBackgroundForSelection(boolean showSelection) {
        // The border needs both the argument and the selected flag, so passing true on an
        // unselected layer still clears it.
        if (showSelection && isSelected) {
            rootView.setBackgroundResource(R.drawable.layer_bg_selected);
        } else {
            rootView.setBackgroundResource(0);
        }
    }

    /**
     * Empty by default; subclasses may show their own hints.
     */
    public void showTutorialsIfNecessary() {
    }

    /* Element view ui */

    /**
     * Applies opacity and the background gradient to the element view.
     */
    @CallSuper
    public void updateElementViewUi() {
        // Applies the stored values, so it must run after parsing for restored opacity and
        // gradient to show.
        getElementView().setAlpha(selectedOpacity);
        if (selectedBackgroundGradient != null) {
            // The shape is forced to a rectangle each time the gradient is applied.
            selectedBackgroundGradient.setShape(GradientDrawable.RECTANGLE);
            selectedBackgroundGradient.onBackgroundOf(getElementView());
        } else {
            getElementView().setBackgroundResource(0);
        }
    }

    private void setSelectedOpacity(float opacity) {
        this.selectedOpacity = opacity;
        // Changes alpha only; the background is left as it is.
        getElementView().setAlpha(selectedOpacity);
    }

    private void setSelectedRotation(float rotation) {
        // Float % keeps the sign: -370 becomes -10 and 725 becomes 5.
        this.selectedRotation = rotation % 360;
        // The root view rotates, so the border and handles turn with the element.
        rootView.setRotation(selectedRotation);
    }

    private void setSelectedBackgroundGradient(GradientDrawableV2 gradientDrawableV2) {
        this.selectedBackgroundGradient = gradientDrawableV2;
        updateElementViewUi();
    }

    public GradientDrawableV2 getSelectedBackgroundGradient() {
        return selectedBackgroundGradient;
    }

    /* Position and size */

    public FrameLayout getRootView() {
        return rootView;
    }

    public Point getPosition() {
        return position;
    }

    public void setPosition(Point position) {
        // A copy is stored; marking the position as updated stops onFirstLayout from centring the
        // layer.
        this.position = new Point(position);
        this.isPositionUpdated = true;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        // The position is the root view's left and top margins in its parent.
        layoutParams.leftMargin = position.x;
        layoutParams.topMargin = position.y;
        rootView.setLayoutParams(layoutParams);
    }

    /**
     * The element size in px; taken from the element view while no size has been set.
     */
    public Size getSize() {
        // Read from the view when unset, which gives 0x0 before layout.
        if (size == null) {
            updateSizeReferenceFromElementView();
        }
        return size;
    }

    public void setSize(Size size) {
        updateElementViewSize(size);
    }

    public void updateElementViewSize(Size newSize) {
        // The size reference and the params change together; fixed pixels end wrap mode, so the
        // layout listener stops overwriting size.
        this.size = newSize;
        elementViewLayoutParams.width = newSize.getWidth();
        elementViewLayoutParams.height = newSize.getHeight();
        getElementView().setLayoutParams(elementViewLayoutParams);
    }

    @CallSuper
    protected void updateSizeReferenceFromElementView() {
        // The laid-out width and height, both 0 before the view has been measured.
        this.size = new Size(getElementView().getWidth(), getElementView().getHeight());
    }

    /**
     * The largest element size that fits the given box; subclasses keep their content's aspect
     * ratio.
     */
    public Size calculateMaxSizeForElementView(Size maxSize) {
        // The base returns the whole box, as it has no content aspect ratio to keep.
        return new Size(maxSize.getWidth(), maxSize.getHeight());
    }

    public Rect getRectPositionOnScreen() {
        int[] location = new int[2];
        getElementView().getLocationOnScreen(location);
        // The element's top left on screen plus its laid-out width and height.
        return new Rect(location[0], location[1], location[0] + getElementView().getWidth(), location[1] + getElementView().getHeight());
    }

    public void setPositionAndSizeToUseFullWidth() {
        // Keeps y and the current height; the width becomes the editor's, with no regard to aspect
        // ratio.
        setPosition(new Point(0, getPosition().y));
        updateElementViewSize(new Size(editor.getSize().getWidth(), getSize().getHeight()));
    }

    public void setPositionAndSizeToUseFullHeight() {
        setPosition(new Point(getPosition().x, 0));
        updateElementViewSize(new Size(getSize().getWidth(), editor.getSize().getHeight()));
    }

    protected Size getMinElementViewSizeInDp() {
        if (minElementViewSizeInDp == null) {
            // A 30x30 dp minimum unless a subclass set one first.
            minElementViewSizeInDp = new Size(30, 30);
        }
        return minElementViewSizeInDp;
    }

    protected Size getMaxElementViewSizeInDp() {
        if (maxElementViewSizeInDp == null) {
            // Holds the editor's maximum size; doResizeByDelta later passes it through
            // convertDpToPixels like the minimum.
            maxElementViewSizeInDp = new Size(editor.getMaxSize().getWidth(), editor.getMaxSize().getHeight());
        }
        return maxElementViewSizeInDp;
    }

    /**
     * Resize from the corner handle; keeps the aspect ratio.
     */
    protected void doResizeByDelta(int delta) {
        Size currentSize = getSize();
        // Height follows width at the current ratio, with the rounding remainder carried over.
        // Example: 200x100 and delta 5 give 2.5, rounded to 3 with -0.5 left; the next 5 gives
        // 2.0, so 210x105 keeps 2:1. A width of 0 uses the delta as it is.
        float exactDeltaY = (currentSize.getWidth() == 0) ? delta : pendingResizeDeltaY + (float) delta * currentSize.getHeight() / currentSize.getWidth();
        int deltaY = Math.round(exactDeltaY);
        pendingResizeDeltaY = exactDeltaY - deltaY;
        doResizeByDelta(delta, deltaY);
    }

    protected void doResizeByDelta(int deltaX, int deltaY) {
        Size currentSize = getSize();
        // Limits are kept in dp and converted to px on every call.
        int minWidth = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth());
        int minHeight = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight());
        int maxWidth = FbbUtils.convertDpToPixels(context, getMaxElementViewSizeInDp().getWidth());
        int maxHeight = FbbUtils.convertDpToPixels(context, getMaxElementViewSizeInDp().getHeight());

        int newWidth = currentSize.getWidth() + deltaX;
        int newHeight = currentSize.getHeight() + deltaY;
        // A step that would cross any limit is dropped whole, not clamped; for example, at density
        // 2 the 60 px minimum rejects 62 minus 5.
        if (newWidth < minWidth || newHeight < minHeight || newWidth > maxWidth || newHeight > maxHeight) {
            return;
        }
        updateElementViewSize(new Size(newWidth, newHeight));
    }

    protected int getDefaultMarginOfElementViewInPx() {
        // -1 means unset; a subclass may set its own margin before the first call, otherwise it
        // becomes 0.
        if (defaultMarginOfElementViewInPx == -1) {
            defaultMarginOfElementViewInPx = 0;
        }
        return defaultMarginOfElementViewInPx;
    }

    /* Shared popup helpers (same behaviour as the editor's) */

    protected void addPlusAndMinusButtonsToSeekBar(SeekBar seekBar, View.OnClickListener onMinusButtonClicked, View.OnClickListener onPlusButtonClicked) {
        // These helpers delegate to the editor so layer popups look and behave like the editor's
        // own.
        editor.addPlusAndMinusButtonsToSeekBar(seekBar, onMinusButtonClicked, onPlusButtonClicked);
    }

    protected void setTvDisplayNameAndValueLabelText(TextView textView, int value) {
        editor.setTvDisplayNameAndValueLabelText(textView, value);
    }

    protected void setTvDisplayNameAndValueLabelText(TextView textView, float value) {
        editor.setTvDisplayNameAndValueLabelText(textView, value);
    }

    protected void setTvDisplayNameAndValueLabelText(TextView textView, String value) {
        editor.setTvDisplayNameAndValueLabelText(textView, value);
    }

    protected void setOptionsPopupToImmersiveMode(EasyDialog easyDialog, View vLayerOptionItem) {
        editor.setOptionsPopupToImmersiveMode(easyDialog, vLayerOptionItem);
    }

    protected void setOptionsPopupToNormalMode(EasyDialog easyDialog, View vLayerOptionItem) {
        editor.setOptionsPopupToNormalMode(easyDialog, vLayerOptionItem);
    }

    /* Identity, type and animation */

    public int getId() {
        return id;
    }

    /**
     * A random positive id not used by another layer of the editor; it also names the layer's
     * draft payload file.
     */
    public void generateNewId() {
        Random random = new Random();
        do {
            // nextInt(MAX_VALUE - 1) gives 0 to MAX_VALUE - 2, so the id lies in 1 to MAX_VALUE -
            // 1; the loop repeats while another layer holds that id.
            id = random.nextInt(Integer.MAX_VALUE - 1) + 1;
        } while (editor.getLayerById(id) != null);
    }

    public LayerType getLayerType() {
        return layerType;
    }

    /**
     * The class name in words, e.g. "Clip Art Layer".
     */
    public String getFriendlyName() {
        // Splits at each lower-to-upper case change; "TaggedImageLayer" becomes "Tagged Image
        // Layer".
        return getClass().getSimpleName().replaceAll("([a-z])([A-Z])", "$1 $2");
    }

    /**
     * Frames lie over the other layers; new layers are inserted below them.
     */
    public boolean isFramedLayer() {
        // True for BackgroundFrameLayer and its subclasses.
        return this instanceof BackgroundFrameLayer;
    }

    public FbbAppCompatActivity getParentActivity() {
        return editor.getParentActivity();
    }

    /**
     * index orders the layer in the animation (0, 10, 20...); timingMode 0 starts after the
     * previous layer, 1 together with it.
     */
    public void setAnimationIndexAndMode(int index, int timingMode) {
        // Stored as given; nothing here checks the order or the mode value.
        this.animationIndex = index;
        this.animationTimingMode = timingMode;
    }

    public int getAnimationIndex() {
        return animationIndex;
    }

    public int getAnimationTimingMode() {
        return animationTimingMode;
    }

    public LayerAnimation getSelectedAnimation() {
        return selectedAnimation;
    }

    public void setSelectedAnimation(LayerAnimation selectedAnimation) {
        this.selectedAnimation = selectedAnimation;
    }

    /**
     * Rebuilds a saved animation from its simple class name; every layer animation has a (Layer)
     * constructor.
     */
    private LayerAnimation createLayerAnimation(String className) {
        // The package comes from LayerAnimation's own class name, so saved simple names resolve in
        // that package.
        String packageName = LayerAnimation.class.getName().substring(0, LayerAnimation.class.getName().lastIndexOf('.'));
        try {
            // Any failure, such as an unknown class, no (Layer) constructor or a throwing
            // constructor, is logged and leaves the layer without an animation.
            return (LayerAnimation) Class.forName(packageName + "." + className).getConstructor(Layer.class).newInstance(this);
        } catch (Exception e) {
            log("Unknown layer animation : " + className);
            return null;
        }
    }

    /* Presets */

    public boolean setCurrentPreset(JSONObject preset) throws JSONException {
        // The base accepts any preset and only stores it.
        this.selectedPreset = preset;
        return true;
    }

    public JSONObject getSelectedPreset() {
        return selectedPreset;
    }

    /* Export */

    /**
     * The element view drawn at the given scale, or null before it is laid out.
     */
    public Bitmap exportAsBitmap(float scale) {
        View elementView = getElementView();
        // Example: scale 2 on a 300x150 view gives a 600x300 bitmap; the scaled canvas makes the
        // view fill it.
        int width = (int) (elementView.getWidth() * scale);
        int height = (int) (elementView.getHeight() * scale);
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        // Only the element view is drawn, so position, rotation, border and handles do not appear.
        elementView.draw(canvas);
        return bitmap;
    }

    /* JSON */

    @CallSuper
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        // False tells subclass overrides to skip their own parsing.
        if (savedInstanceStateConfiguration == null) {
            return false;
        }
        parseLayerConfiguration(savedInstanceStateConfiguration);
        return true;
    }

    @CallSuper
    protected boolean parseTemplateConfiguration() throws JSONException {
        if (templateConfiguration == null) {
            return false;
        }
        parseLayerConfiguration(templateConfiguration);
        return true;
    }

    private void parseLayerConfiguration(JSONObject configuration) throws JSONException {
        // A stored id replaces the random one, so the draft payload file named after it is found
        // again.
        if (configuration.has("id")) {
            id = configuration.getInt("id");
        }
        if (configuration.has("position")) {
            JSONObject positionObj = configuration.getJSONObject("position");
            // Going through setPosition marks the position as set, so a restored layer is not
            // re-centred.
            setPosition(new Point(positionObj.getInt("x"), positionObj.getInt("y")));
        }
        if (configuration.has("size")) {
            Size savedSize = Size.from(configuration.getJSONObject("size"));
            // A zero or negative saved size is ignored, and the element keeps the size it had.
            if (savedSize.getWidth() > 0 && savedSize.getHeight() > 0) {
                updateElementViewSize(savedSize);
            }
        }
        if (configuration.has("rotation")) {
            setSelectedRotation((float) configuration.getDouble("rotation"));
        }
        // Missing keys keep the current values.
        selectedOpacity = (float) configuration.optDouble("opacity", selectedOpacity);
        animationIndex = configuration.optInt("animationIndex", animationIndex);
        animationTimingMode = configuration.optInt("animationTimingMode", animationTimingMode);
        if (configuration.has("selectedAnimation")) {
            // An unknown animation name gives null here.
            selectedAnimation = createLayerAnimation(configuration.getString("selectedAnimation"));
        }
        if (configuration.has("backgroundGradient")) {
            selectedBackgroundGradient = GradientDrawableV2.from(configuration.getJSONObject("backgroundGradient"));
        }
    }

    /**
     * Keys: className (read by Editor and Layer.from), id, position {x, y}, size {width, height} (when fixed),
     * rotation, opacity, animationIndex, animationTimingMode, selectedAnimation (simple class
     * name) and backgroundGradient.
     */
    @CallSuper
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject config = new JSONObject();
        // The simple class name is what the switch in from() matches.
        config.put("className", getClass().getSimpleName());
        config.put("id", id);
        JSONObject positionObj = new JSONObject();
        positionObj.put("x", getPosition().x);
        positionObj.put("y", getPosition().y);
        config.put("position", positionObj);
        // A size is written only when fixed; a text wrapping its content keeps wrapping on restore.
        if (!isElementViewWrappingContent()) {
            // Written as a px width and height.
            config.put("size", getSize().toJsonObject());
        }
        // Rotation and opacity are written as doubles and read back with getDouble or optDouble.
        config.put("rotation", (double) selectedRotation);
        config.put("opacity", (double) selectedOpacity);
        config.put("animationIndex", animationIndex);
        config.put("animationTimingMode", animationTimingMode);
        if (selectedAnimation != null) {
            config.put("selectedAnimation", selectedAnimation.getClass().getSimpleName());
        }
        if (selectedBackgroundGradient != null) {
            config.put("backgroundGradient", selectedBackgroundGradient.toJsonObject());
        }
        return config;
    }

    protected JSONObject toTemplateJsonObject() throws JSONException {
        // Templates and drafts use the plain JSON by default; subclasses override these to add
        // their own data.
        return toJsonObject();
    }

    /**
     * Image layers also write their bitmap into the draft directory.
     */
    protected JSONObject toDraftJsonObject() throws JSONException {
        return toJsonObject();
    }

    /**
     * A text style preset; "timestamp" is its identity in the saved presets list.
     */
    @CallSuper
    protected JSONObject toStyleJsonObject() throws JSONException {
        JSONObject config = new JSONObject();
        // A new timestamp on every call, so each saved style gets its own identity.
        config.put("timestamp", FbbUtils.getCurrentTimestamp());
        return config;
    }

    /**
     * Builds a layer from its saved JSON (a template's layer entry), by "className"; unknown
     * classes give null. Templates go through the template path of each layer.
     */
    public static Layer from(Editor editor, JSONObject templateConfiguration, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        Layer layer = null;
        // optString gives "" for a missing key, which falls to default and returns null.
        switch (templateConfiguration.optString("className")) {
            case "TextLayer":
                // Each layer is built with a null saved state, so its template parsing path runs.
                layer = new TextLayer(editor, templateConfiguration, null, simpleLayerCallbacks);
                break;
            case "CharacterLayer":
                layer = new CharacterLayer(editor, templateConfiguration, null, simpleLayerCallbacks);
                break;
            case "ClipArtLayer":
                layer = new ClipArtLayer(editor, templateConfiguration, null, simpleLayerCallbacks);
                break;
            case "BackgroundFrameLayer":
                layer = new BackgroundFrameLayer(editor, templateConfiguration, null, simpleLayerCallbacks);
                break;
            case "ImageLayer":
                layer = new ImageLayer(editor, templateConfiguration, null, simpleLayerCallbacks);
                break;
            case "TaggedImageLayer":
                layer = new TaggedImageLayer(editor, templateConfiguration, null, simpleLayerCallbacks);
                break;
            case "WatermarkLayer":
                layer = new WatermarkLayer(editor, templateConfiguration, null, simpleLayerCallbacks);
                break;
            default:
                break;
        }
        return layer;
    }

    public void log(String data) {
        // Tagged with the concrete subclass's simple name.
        FbbUtils.log(getClass().getSimpleName(), data);
    }
}
