/*
 * Implements the editor's text layer. It owns one text view and keeps the text, font, size,
 * colour, outline, shadow, spacing, alignment, curving and tiled pattern settings, and
 * updateElementViewUi redraws the view from those fields. Settings arrive by four routes: the
 * constructors, the saved-state and template parsers that initialize runs, the style presets, and
 * the popup rows built in initializeButtonPanelControls, whose listeners store each new value and
 * reapply it to the view. Static LATEST_ fields carry the last chosen style into the next new
 * layer. A single static preset grid, adapter and list serve every layer, and the grid's tag names
 * the layer whose presets popup is open. Presets are kept as one JSON array in shared preferences,
 * built from toStyleJsonObject, while toJsonObject writes the full layer state.
 */
package com.meldelia.bharatiya_janata_party_election_tool.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.adapters.TextLayerPresetsAdapter;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.BrowseNewFontsFragment;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.SelectFontFamilyFragment;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.SelectPatternFragment;
import com.meldelia.bharatiya_janata_party_election_tool.models.PatternItem;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFont;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontLanguage;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontsManager;
import com.meldelia.bharatiya_janata_party_election_tool.widgets.colorpicker.AmbilWarnaDialogV2;
import com.meldelia.boilerplate.base.FbbApplication;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.Size;
import com.meldelia.boilerplate.widgets.textview.MagicTextView;
import com.michael.easydialog.EasyDialog;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialogV1;

public class TextLayer extends Layer {

  /**
   * These hold the last values chosen through the setters and colour dialogs. The first
   * constructor copies the outline colour, stroke width and the four shadow values from them, so a
   * new layer starts with the most recent style. Because they are static, every layer shares them
   * and they last as long as the process.
   */
  public static int LATEST_OUTER_SHADOW_COLOR = Color.BLACK;
  public static int LATEST_OUTER_SHADOW_RADIUS = 0;
  public static int LATEST_TEXT_COLOR = Color.BLACK;
  public static int LATEST_OUTLINE_COLOR = Color.BLACK;
  public static int LATEST_STROKE_WIDTH = 0;
  public static int LATEST_OUTER_SHADOW_X = 0;
  public static int LATEST_OUTER_SHADOW_Y = 0;

  /**
   * Written when a font is picked in the font chooser. The English one is set for English fonts
   * and the locale one for any other language.
   */
  public static CustomFont LATEST_CUSTOM_FONT_ENGLISH = null;
  public static CustomFont LATEST_CUSTOM_FONT_LOCALE = null;


  /**
   * Shared-preferences key under which the whole preset list is stored as one JSON array string.
   */
  public static final String LIST_OF_TEXTVIEW_PRESETS = "LIST_OF_TEXTVIEW_PRESETS_V1";
  /**
   * Text size bounds in dp. doResizeByDelta(int) clamps to them through the overridable getters,
   * and the text size seek bar uses the maximum as its range.
   */
  public static final int MIN_TEXT_SIZE_IN_DP = 14;
  public static final int MAX_TEXT_SIZE_IN_DP = 140;



  /**
   * These are static, so one grid, adapter and list serve every text layer. The first layer whose
   * button panel is built creates them, and the grid is then moved into whichever layer's presets
   * popup opens. The grid's tag holds the layer whose popup is showing, or null when no popup is
   * open.
   */
  public static GridView gvTextPresetsGridView = null;
  public static TextLayerPresetsAdapter textLayerPresetsAdapter = null;


  public static ArrayList<JSONObject> listOfPresets = null;








  /**
   * The view that draws this layer's text. initializeElementView creates it, and almost every
   * setter writes to it, so it has to exist before any of them runs.
   */
  MagicTextView elementView;



  /**
   * Two forms of the same text, and both are saved. updateElementViewUi shows the Unicode form
   * when the current font supports Unicode, and the ASCII form otherwise.
   */
  protected String textContentInUnicode;
  protected String textContentInAscii;
  /**
   * Text size in dp. updateElementViewUi applies it with COMPLEX_UNIT_DIP, and the text size seek
   * bar shows it as its progress.
   */
  protected int textSize;
  protected int textColor;

  protected CustomFont customFont;


  /**
   * Non-null only between showing and dismissal. The dismiss callback sets it back to null so the
   * popup can be opened again.
   */
  EasyDialog textPresetsPopup;

  /**
   * Content of this layer's presets popup: the shared grid is inserted at its top when the popup
   * is shown, and the save-style row sits under it.
   */
  protected LinearLayout llLayerTextPresetsDialogView = null;



  /**
   * Works the same way as the presets popup field, for the text options popup and its content
   * view.
   */
  EasyDialog textOptionsPopup;
  protected LinearLayout llLayerTextOptionsDialogView = null;

  /**
   * The file name of the selected pattern image, not a full path, or null when no pattern is set.
   * The drawable beside it is the tiled bitmap built from that file.
   */
  protected String textPattern = null;
  protected BitmapDrawable textPatternDrawable;

  /**
   * Text size bar. Its listener, its reset button and the plus/minus buttons all write textSize
   * directly.
   */
  protected SeekBar sbTextSize = null;




  /**
   * Drag handles added by initializeInlineControls_ResizeWidthAndHeightButtons. The width handle
   * sits on the right edge and the height handle on the bottom edge.
   */
  ImageView imgInlineResizeWidthButton;

  ImageView imgInlineResizeHeightButton;

  public String getTextContentInUnicode() {
    return textContentInUnicode;
  }

  /**
   * Only the ASCII form is trimmed; the Unicode form is stored exactly as given. A null ASCII
   * argument throws NullPointerException at trim. The view is not refreshed here, so callers run
   * updateElementViewUi afterwards.
   */
  public void setTextContent(String textContentInUnicode, String textContentInAscii) {
    this.textContentInUnicode = textContentInUnicode;
    this.textContentInAscii = textContentInAscii.trim();

    log("setTextContent : " + textContentInUnicode + ", -- ; (" + textContentInAscii + ") ");
  }

  public CustomFont getCustomFont() {
    return customFont;
  }

  public void setCustomFont(CustomFont customFont) {
    this.customFont = customFont;
  }

  public int getTextSize() {
    return textSize;
  }

  /**
   * Stores the size in dp without touching the view. The next updateElementViewUi applies it.
   */
  public void setTextSize(int textSize) {
    this.textSize = textSize;
  }

  public int getTextColor() {
    return textColor;
  }

  /**
   * Also records the colour as the global latest text colour. The view changes only on a later
   * updateElementViewUi.
   */
  public void setTextColor(int textColor) {
    LATEST_TEXT_COLOR = textColor;
    this.textColor = textColor;
  }

  @Override
  public TextView getElementView() {
    return elementView;
  }

  @Override
  @CallSuper
  protected void updateSizeReferenceFromElementView() {
    this.size = new Size(elementView.getWidth(), elementView.getHeight());
  }

  @Override
  @CallSuper
  protected void initializeInlineControls() {
    // The inherited controls are built first. The view is then resized to the stored size, and
    // only after that are the two text-only resize handles added.
    super.initializeInlineControls();
    updateElementViewSize(this.getSize());
    initializeInlineControls_ResizeWidthAndHeightButtons();
  }

  @Override
  @CallSuper
  protected void showAllInlineButtons() {
    // Text layers add two resize handles, so these are shown and hidden together with the
    // inherited inline buttons.
    super.showAllInlineButtons();
    imgInlineResizeHeightButton.setVisibility(View.VISIBLE);
    imgInlineResizeWidthButton.setVisibility(View.VISIBLE);
  }

  @Override
  @CallSuper
  protected void hideAllInlineButtons() {
    super.hideAllInlineButtons();
    imgInlineResizeHeightButton.setVisibility(View.GONE);
    imgInlineResizeWidthButton.setVisibility(View.GONE);
  }

  /**
   * Builds both resize handles. Each handle is inflated without a parent and added to rootView,
   * which gives it default layout params. Those params are then cast to FrameLayout params and
   * adjusted, so the cast depends on rootView producing FrameLayout params.
   */
  @CallSuper
  protected void initializeInlineControls_ResizeWidthAndHeightButtons() {

    this.imgInlineResizeWidthButton = (ImageView) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_width_button, null, false);
    rootView.addView(imgInlineResizeWidthButton);

    FrameLayout.LayoutParams layoutParams_ResizeWidthButton = (FrameLayout.LayoutParams) imgInlineResizeWidthButton.getLayoutParams();
    // The width handle is pinned to the right edge, centred vertically, sized as a square of
    // DEFAULT_SIZE_OF_INLINE_BUTTON, with no margin.
    layoutParams_ResizeWidthButton.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
    layoutParams_ResizeWidthButton.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
    layoutParams_ResizeWidthButton.height = DEFAULT_SIZE_OF_INLINE_BUTTON;


    layoutParams_ResizeWidthButton.rightMargin = FbbUtils.convertDpToPixels(context, 0);


    imgInlineResizeWidthButton.setLayoutParams(layoutParams_ResizeWidthButton);

    // Uses the raw screen X position, so the delta does not change when the handle itself moves as
    // the layer grows.
    imgInlineResizeWidthButton.setOnTouchListener(new View.OnTouchListener() {
      private float lastTouchX;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;

        int widthDiff;

        switch (event.getAction()) {
          // Consuming ACTION_DOWN is what makes Android deliver the following MOVE and UP events
          // to this listener.
          case MotionEvent.ACTION_DOWN:
            lastTouchX = event.getRawX();
            handled = true;
            break;

          case MotionEvent.ACTION_MOVE:
            // This is the delta since the previous event, truncated to whole pixels. For example,
            // raw X moving from 500.0 to 512.7 resizes by 12. lastTouchX then becomes 512.7, so
            // the dropped 0.7 is not carried into the next move.
            widthDiff = (int) (event.getRawX() - lastTouchX);


            doResizeByDelta(widthDiff, 0);

            lastTouchX = event.getRawX();
            handled = true;
            break;

          case MotionEvent.ACTION_UP:
            // The editor is asked to place its floating button panel for the new layer bounds
            // once, on release, rather than on every move.
            editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
            handled = true;
            break;

          // Additional fingers are not consumed: handled stays false and the listener returns
          // false for them.
          case MotionEvent.ACTION_POINTER_DOWN:
            break;

          case MotionEvent.ACTION_POINTER_UP:
            break;

          default:
            break;
        }

        return handled;
      }
    });


    this.imgInlineResizeHeightButton = (ImageView) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_height_button, null, false);
    rootView.addView(imgInlineResizeHeightButton);

    FrameLayout.LayoutParams layoutParams_ResizeHeightButton = (FrameLayout.LayoutParams) imgInlineResizeHeightButton.getLayoutParams();
    // The height handle sits at the bottom edge, centred horizontally, with the same square size.
    // Its listener mirrors the width handle, using raw Y and changing only the height.
    layoutParams_ResizeHeightButton.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    layoutParams_ResizeHeightButton.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
    layoutParams_ResizeHeightButton.height = DEFAULT_SIZE_OF_INLINE_BUTTON;


    layoutParams_ResizeHeightButton.bottomMargin = FbbUtils.convertDpToPixels(context, 0);


    imgInlineResizeHeightButton.setLayoutParams(layoutParams_ResizeHeightButton);

    imgInlineResizeHeightButton.setOnTouchListener(new View.OnTouchListener() {
      private float lastTouchY;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;

        int heightDiff;

        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            lastTouchY = event.getRawY();
            handled = true;
            break;

          case MotionEvent.ACTION_MOVE:
            // Same incremental delta as the width handle, on the vertical axis, with the fraction
            // dropped on each event.
            heightDiff = (int) (event.getRawY() - lastTouchY);


            doResizeByDelta(0, heightDiff);

            lastTouchY = event.getRawY();
            handled = true;
            break;

          case MotionEvent.ACTION_UP:
            editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
            handled = true;
            break;

          case MotionEvent.ACTION_POINTER_DOWN:
            break;

          case MotionEvent.ACTION_POINTER_UP:
            break;

          default:
            break;
        }

        return handled;
      }
    });
  }

  @Override
  protected Size getMinElementViewSizeInDp() {
    // The minimum view size is 40 by 40 dp. It is created lazily on the first call and cached in
    // the inherited field, and doResizeByDelta converts it to pixels.
    if (minElementViewSizeInDp == null) {
      minElementViewSizeInDp = new Size(40, 40);
    }
    return minElementViewSizeInDp;
  }

  @Override
  protected Size getMaxElementViewSizeInDp() {
    if (maxElementViewSizeInDp == null) {
      // Taken from the editor's maximum size on the first call and cached. Later changes to the
      // editor's maximum are not seen by this layer.
      maxElementViewSizeInDp = new Size(editor.getMaxSize().getWidth(), editor.getMaxSize().getHeight());
    }
    return maxElementViewSizeInDp;
  }

  @Override
  protected void doResizeByDelta(int delta) {
    // Changes the font size, not the box. A delta above 1 grows the text by 2 dp, a delta below -1
    // shrinks it by 2 dp, and deltas of -1, 0 and 1 only reapply the current size. The result is
    // then clamped to the min and max text size. For example, 139 with delta 5 becomes 141 and is
    // clamped to 140.
    float newTextSize = textSize;
    if (delta > 1) {
      newTextSize += 2;
    } else if (delta < -1) {
      newTextSize -= 2;
    }

    if (newTextSize < getMinTextSizeInDp()) {
      newTextSize = getMinTextSizeInDp();
    } else if (newTextSize > getMaxTextSizeInDp()) {
      newTextSize = getMaxTextSizeInDp();
    }


    // The field keeps the same dp value the view receives, so the seek bar and the saved state
    // match what is drawn.
    this.textSize = (int) newTextSize;
    elementView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newTextSize);
  }

  @Override
  protected void doResizeByDelta(int deltaX, int deltaY) {
    // Resizes the box in pixels by the given deltas. Each side is first raised to the minimum size
    // converted to pixels. Unless the layer may extend past the editor, each side is then capped
    // at the room left to the editor's right and bottom edges. The cap comes after the minimum, so
    // it wins when the room is smaller. For example, editor width 1080 with x at 1000 caps the
    // width at 80 px, even when 40 dp is 120 px.
    int newWidth = this.getSize().getWidth();
    int newHeight = this.getSize().getHeight();

    newWidth += deltaX;
    newHeight += deltaY;

    if (newWidth < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth())) {
      newWidth = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth());
    }

    if (newHeight < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight())) {
      newHeight = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight());
    }


    if (canGoOutsideEditor) {
      updateElementViewSize(new Size(newWidth, newHeight));
    } else {

      // Room from the layer's top-left corner to the editor's far edges. For example, an editor of
      // 1080 by 1920 with the layer at (900, 1500) gives 180 by 420 px.
      Size maxSize = new Size(editor.getSize().getWidth() - getPosition().x, editor.getSize().getHeight() - getPosition().y);

      if (newWidth > maxSize.getWidth()) {
        newWidth = maxSize.getWidth();
      }


      if (newHeight > maxSize.getHeight()) {
        newHeight = maxSize.getHeight();
      }

      updateElementViewSize(new Size(newWidth, newHeight));
    }
  }

  /**
   * Overridable text size bounds. The size seek bar, its listeners and doResizeByDelta read these
   * instead of the constants.
   */
  protected int getMinTextSizeInDp() {
    return MIN_TEXT_SIZE_IN_DP;
  }

  protected int getMaxTextSizeInDp() {
    return MAX_TEXT_SIZE_IN_DP;
  }

  @Override
  protected void initializeButtonPanelControls() {
    // Builds the shadow, advanced text and text option popup contents, then adds the presets and
    // change-text buttons to the button panel. The presets button is appended at the end; the
    // change-text button is inserted at index 1.
    super.initializeButtonPanelControls();
    initializeButtonPanelControls_OuterShadowOptionItems();

    initializeButtonPanelControls_AdvancedTextOptionItems();

    initializeButtonPanelControls_TextOptionItems();

    initializeButtonPanelControls_TextPresetsButton();
    initializeButtonPanelControls_ChangeTextButton();
  }


  @Override
  protected void initializeCommonOptionsPopupControls_DuplicateButton() {
    // Text layers can be duplicated, so both inherited duplicate controls are made visible.
    super.initializeCommonOptionsPopupControls_DuplicateButton();
    imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.VISIBLE);
    llDuplicateLayerButton.setVisibility(View.VISIBLE);
  }

  @Override
  protected boolean handleFloatingOverlayLayerButtonPanelButtonClick(View clickedView) {
    boolean handled = false;

    // The superclass gets the click first. Only views it leaves unhandled are matched against the
    // text-layer ids, and an unmatched id returns false.
    if (super.handleFloatingOverlayLayerButtonPanelButtonClick(clickedView)) {
      handled = true;
    } else {
      switch (clickedView.getId()) {
        case R.id.llLayerInlineCenteredButton_showChangeTextOptions:
          showChangeTextOptionsPopup();
          handled = true;
          break;
        case R.id.llLayerInlineCenteredButton_showTextOuterShadowOptions:
          showChangeOuterShadowOptionsPopup();
          handled = true;
          break;
        case R.id.llLayerInlineCenteredButton_showAdvancedTextOptions:
          showChangeAdvancedTextOptionsPopup();
          handled = true;
          break;
        case R.id.llLayerInlineCenteredButton_changeText:
          // The change-text id uses the same double-tap callback as the change-text button in the
          // panel.
          simpleLayerCallbacks.onDoubleTap(this);
          handled = true;
          break;

        case R.id.llLayerInlineCenteredButton_changeFontFamily:
          showFontFamilyChooserDialog(this);
          handled = true;
          break;

        case R.id.llLayerInlineCenteredButton_changeFontColor:
          showTextColorChooserDialog();
          handled = true;
          break;

      }
    }


    return handled;
  }


  @CallSuper
  protected void initializeButtonPanelControls_TextPresetsButton() {
    // Sets the inherited selectedOpacity to 1.0f, then adds the presets button to the panel. After
    // that it builds this layer's presets popup content.
    selectedOpacity = 1.0f;

    // Create Text Presets Button
    llButtonPanelTextPresetsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_text_presets_button, null);
    llLayerButtonPanelControls.addView(llButtonPanelTextPresetsButton);
    llButtonPanelTextPresetsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        log("imgButtonPanelTextPresetsButtonClicked : " + TextLayer.this);
        showChangeTextPresetsPopup();

      }
    });


    initializeButtonPanelControls_TextPresetItems();
  }


  protected void showChangeTextPresetsPopup() {
    // ignore the request while a popup is already showing
    if (textPresetsPopup == null) {
      // The popup is anchored above the presets button and uses this layer's presets content. On
      // dismissal the content is removed from its parent, because Android refuses to add a view
      // that still has a parent, and the next popup reuses the same content view.
      textPresetsPopup = new EasyDialog(editor.parentActivity)
          .setLayout(llLayerTextPresetsDialogView)
          .setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacity))
          .setLocationByAttachedView(llButtonPanelTextPresetsButton)
          .setGravity(EasyDialog.GRAVITY_TOP)
          .setAnimationAlphaShow(200, 0.3f, 1.0f)
          .setAnimationAlphaDismiss(200, 1.0f, 0.0f)
          .setTouchOutsideDismiss(true)
          .setMatchParent(false)
          .setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
            @Override
            public void onShow() {
              onTextPresetsPopupShown();
            }
          })
          .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
            @Override
            public void onDismissed() {
              log("showChangeTextPresetsPopup : onDismissed");
              ((ViewGroup) llLayerTextPresetsDialogView.getParent()).removeView(llLayerTextPresetsDialogView);

              // Clearing the field lets the next tap open a new popup. onTextPresetsPopupHide then
              // releases the shared grid.
              textPresetsPopup = null;

              onTextPresetsPopupHide();
            }
          })
          .setMarginLeftAndRight(24, 24).setOutsideColor(context.getResources().getColor(R.color.transparent))
          .show();

    } else {
      log("Ignoring double click on show textPresetsPopup  popup ");
    }
  }

  @CallSuper
  protected void onTextPresetsPopupHide() {
    // Detaches the shared grid and clears its tag, so no layer receives preset selections while no
    // popup is open, and so another layer's popup can attach the grid. A grid that has no parent
    // is left unchanged.
    if (gvTextPresetsGridView != null) {
      if (gvTextPresetsGridView.getParent() != null) {
        gvTextPresetsGridView.setTag(null);
        ((ViewGroup) gvTextPresetsGridView.getParent()).removeView(gvTextPresetsGridView);
      }
    }
  }

  @CallSuper
  protected void onTextPresetsPopupShown() {
    // Attaches the shared grid at index 0 of this layer's popup content, above the save-style row,
    // and tags it with this layer so adapter selections apply here. The grid height is the screen
    // height divided by 1.75; for example, 1920 px gives 1097 px.
    log("onTextPresetsPopupShown textSize : " + textSize);


    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        (int) (FbbApplication.getDeviceScreenInfo().heightPixels / 1.75));

    gvTextPresetsGridView.setLayoutParams(layoutParams);
    llLayerTextPresetsDialogView.addView(gvTextPresetsGridView, 0);
    gvTextPresetsGridView.setTag(this);
  }

  public TextLayer(Editor editor, String textContentInUnicode, String textContentInAscii, int textColor, int textSize, CustomFont customFont, SimpleLayerCallbacks simpleLayerCallbacks) {
    // Creates a new layer from explicit text, colour, size and font, while outline and shadow
    // settings come from the LATEST_ statics. All fields are set before initialize because
    // initialize ends with updateElementViewUi, which reads them.
    super(editor, LayerType.TEXT, simpleLayerCallbacks);

    this.textColor = textColor;
    this.textSize = textSize;
    this.textContentInUnicode = textContentInUnicode;
    this.textContentInAscii = textContentInAscii;
    this.customFont = customFont;
    log("TextLayer textSize : " + textSize + " ,, " + textContentInAscii + " ,, " + textContentInUnicode);
    this.outlineColor = LATEST_OUTLINE_COLOR;
    this.selectedOutlineWidth = LATEST_STROKE_WIDTH;

    this.outerShadowRadius = LATEST_OUTER_SHADOW_RADIUS;
    this.outerShadowColor = LATEST_OUTER_SHADOW_COLOR;

    this.outerShadowX = LATEST_OUTER_SHADOW_X;
    this.outerShadowY = LATEST_OUTER_SHADOW_Y;

    initialize();
  }

  public TextLayer(Editor editor, JSONObject configuration, JSONObject savedInstanceStateConfiguration, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
    // Restores a layer from JSON. initialize parses savedInstanceStateConfiguration when it is
    // non-null, and the template configuration otherwise.
    super(editor, LayerType.TEXT, configuration, savedInstanceStateConfiguration, simpleLayerCallbacks);
    initialize();
  }

  @CallSuper
  protected void initializeButtonPanelControls_TextPresetItems() {

    // PresetsPopup Dialog Controls
    this.llLayerTextPresetsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_presets, null);

    initializeButtonPanelControls_TextPresetItem_TextPresetsGridView();

    initializeButtonPanelControls_TextPresetItem_SaveCurrentStyle();


  }

  @CallSuper
  protected void initializeButtonPanelControls_TextPresetItem_TextPresetsGridView() {

    // Builds the shared two-column grid, preset list and adapter only if no layer has built them
    // yet. The adapter listener captures this layer's editor, and later removals use that editor
    // for every layer.
    if (gvTextPresetsGridView == null) {
      gvTextPresetsGridView = new GridView(editor.parentActivity);
      gvTextPresetsGridView.setNumColumns(2);
      gvTextPresetsGridView.setHorizontalSpacing(FbbUtils.convertDpToPixels(editor.parentActivity, 2));
      gvTextPresetsGridView.setVerticalSpacing(FbbUtils.convertDpToPixels(editor.parentActivity, 2));


      listOfPresets = getListOfPresets(editor.parentActivity);
      textLayerPresetsAdapter = new TextLayerPresetsAdapter(editor.parentActivity, editor, listOfPresets, new TextLayerPresetsAdapter.TextLayerPresetsAdapterListener() {
        @Override
        public void onSelectClicked(JSONObject configuration) {

          // Selections go through the grid's tag rather than this layer, because one listener
          // serves every layer. A null tag means no popup is open, and the tap is ignored.
          Object tag = gvTextPresetsGridView.getTag();
          if (tag != null) {
            // A failure while applying the preset is printed and swallowed. In that case dismiss
            // is never reached and the popup stays open.
            try {
              ((TextLayer) tag).setCurrentPreset(configuration);
              if (((TextLayer) tag).textPresetsPopup != null) {
                ((TextLayer) tag).textPresetsPopup.dismiss();
              }
            } catch (Exception e) {
              e.printStackTrace();
            }

          }
        }


        @Override
        public void onRemoveClicked(JSONObject configuration) {
          try {
            // Removal updates the shared list, the stored JSON and the grid. A JSON error is
            // printed and swallowed.
            removeTextPresetConfiguration(editor.parentActivity, configuration);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      });
      gvTextPresetsGridView.setAdapter(textLayerPresetsAdapter);
    }
  }

  protected void initializeButtonPanelControls_TextPresetItem_SaveCurrentStyle() {


    // PresetsPopup Dialog - Save Current Style Button View
    View llSaveCurrentStyle = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_preset_save_current_style, null);
    // Tapping the row asks for confirmation before saving this layer's style. The row is appended
    // to the content now, and the grid is later inserted above it at index 0.
    llSaveCurrentStyle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showSaveCurrentStyleDialog();
      }
    });
    llLayerTextPresetsDialogView.addView(llSaveCurrentStyle);


  }

  protected static void saveListOfPresetsToDisk(Context context, ArrayList<JSONObject> listOfPresets) {

    // Writes the whole list as one JSON array string, replacing whatever was stored under the key.
    JSONArray jsonArray = new JSONArray();

    for (JSONObject jsonObject : listOfPresets) {
      jsonArray.put(jsonObject);
    }


    FbbUtils.saveToSharedPreferences(context, LIST_OF_TEXTVIEW_PRESETS, jsonArray.toString());
  }

  protected static ArrayList<JSONObject> getListOfPresets(Context context) {
    // Loads the presets from shared preferences. When nothing is stored, the bundled
    // configuration.json asset is read and written back, so later loads come from preferences.
    // Entries without a timestamp get a random number between 100 and 100000, held in memory only,
    // and removal uses that number as the entry's identity. Any failure is printed, and whatever
    // was parsed up to that point is returned, possibly an empty list.
    ArrayList<JSONObject> presets = new ArrayList<>();

    try {

      String json = FbbUtils.getStringFromSharedPreferences(context, LIST_OF_TEXTVIEW_PRESETS, null);
      if (TextUtils.isEmpty(json)) {
        json = FbbUtils.getJsonFromAssets(context, "editor" + File.separator + "textPresets" + File.separator + "configuration.json");
        FbbUtils.saveToSharedPreferences(context, LIST_OF_TEXTVIEW_PRESETS, json);
      }


      JSONArray jsonArray = new JSONArray(json);

      for (int i = 0; i < jsonArray.length(); ++i) {
        JSONObject jsonObject = jsonArray.getJSONObject(i);
        if (!jsonObject.has("timestamp")) {
          jsonObject.put("timestamp", FbbUtils.getRandomNumber(100, 100000));
        }

        presets.add(jsonObject);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }


    return presets;
  }

  protected static void doSaveCurrentStyleToPresets(Context context, TextLayer textLayer) throws JSONException {

    // Appends this layer's style JSON to the shared list, persists the whole list and refreshes
    // the grid. It needs the static list and adapter to exist already.
    JSONObject jsonObject = textLayer.toStyleJsonObject();
    FbbUtils.log("\n\nExported doSaveCurrentStyleToPresets : " + jsonObject);
    listOfPresets.add(jsonObject);
    saveListOfPresetsToDisk(context, listOfPresets);
    textLayerPresetsAdapter.notifyDataSetChanged();
  }

  protected static void removeTextPresetConfiguration(Context context, JSONObject textPresetConfiguration) throws JSONException {

    FbbUtils.log("\n\n removeTextPresetConfiguration : " + textPresetConfiguration);

    // Removes the first preset whose timestamp, read as a string, equals the given one. When
    // nothing matches, nothing is removed, but the list is still saved and the grid refreshed. A
    // preset without a timestamp key makes getString throw JSONException.
    int indexToRemove = -1;
    for (int i = 0; i < listOfPresets.size(); ++i) {
      if (listOfPresets.get(i).getString("timestamp").equals(textPresetConfiguration.getString("timestamp"))) {
        indexToRemove = i;
        break;
      }
    }

    if (indexToRemove != -1) {
      listOfPresets.remove(indexToRemove);
    }


    saveListOfPresetsToDisk(context, listOfPresets);

    textLayerPresetsAdapter.notifyDataSetChanged();


  }

  protected void showSaveCurrentStyleDialog() {
    // Refuses to save once 20 presets exist and shows a toast instead. Otherwise it asks for
    // confirmation and saves only on Yes.
    if (listOfPresets != null && listOfPresets.size() >= 20) {
      FbbUtils.showShortToast(editor.parentActivity, "Maximum 20 Styles are allowed. Please delete some styles you are not using often.");
      return;
    }

    // ask for confirmation before saving the current style
    final AlertDialog.Builder saveCurrentStyleDialog = FbbUtils.createSimpleAlertDialog(editor.parentActivity,
                                                                                        "Save Current Style",
                                                                                        "The current style will be saved to the presets.",
                                                                                        true, "Yes",
                                                                                        new DialogInterface.OnClickListener() {
                                                                                          @Override
                                                                                          public void onClick(DialogInterface dialog,
                                                                                                              int which) {
                                                                                            log("onClick save yes ");
                                                                                            try {
                                                                                              // Saves the style of the layer that opened this
                                                                                              // dialog, not the style of whichever layer owns the
                                                                                              // shared grid tag.
                                                                                              doSaveCurrentStyleToPresets(editor.parentActivity, TextLayer.this);
                                                                                            } catch (JSONException e) {
                                                                                              e.printStackTrace();
                                                                                            }
                                                                                          }
                                                                                        }, "Cancel",
                                                                                        new DialogInterface.OnClickListener() {
                                                                                          @Override
                                                                                          public void onClick(DialogInterface dialog,
                                                                                                              int which) {
                                                                                          }
                                                                                        });

    saveCurrentStyleDialog.show();


  }

  protected void showChangeTextOptionsPopup() {

    // ignore the request while a popup is already showing
    if (textOptionsPopup == null) {

      // Decides where the popup attaches. It goes below the text when more than 180 dp of screen
      // remain under it, above the text when more than 180 dp are above it, and otherwise below
      // the panel button that opened it. For example, at 3x density 180 dp is 540 px, so text
      // ending at y 1500 on a 1920 px screen leaves only 420 px below, and the popup goes above if
      // the text's top is past 540.
      Rect rectPositionOnScreen = getRectPositionOnScreen();
      int attachedViewGravity;
      View attachedView;
      if ((FbbApplication.getDeviceScreenInfo().heightPixels - rectPositionOnScreen.bottom) > FbbUtils.convertDpToPixels(getParentActivity(), 180)) {
        attachedView = getElementView();
        attachedViewGravity = EasyDialog.GRAVITY_BOTTOM;
      } else if (rectPositionOnScreen.top > FbbUtils.convertDpToPixels(getParentActivity(), 180)) {
        attachedView = getElementView();
        attachedViewGravity = EasyDialog.GRAVITY_TOP;
      } else {
        attachedView = editor.floatingOverlayLayerButtonPanel.findViewById(R.id.llLayerInlineCenteredButton_showChangeTextOptions);
        attachedViewGravity = EasyDialog.GRAVITY_BOTTOM;
      }

      textOptionsPopup = new EasyDialog(editor.parentActivity)
          .setLayout(llLayerTextOptionsDialogView)
          .setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
          .setLocationByAttachedView(attachedView)
          .setGravity(attachedViewGravity)
          .setAnimationAlphaShow(200, 0.3f, 1.0f)
          .setAnimationAlphaDismiss(200, 1.0f, 0.0f)
          .setTouchOutsideDismiss(true)
          .setMatchParent(false)
          .setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
            @Override
            public void onShow() {
              onTextOptionsPopupShown();
            }
          })
          .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
            @Override
            public void onDismissed() {
              log("showChangeTextOptionsPopup : onDismissed");
              ((ViewGroup) llLayerTextOptionsDialogView.getParent()).removeView(llLayerTextOptionsDialogView);

              // Detaching the content lets the next popup reuse it, and clearing the field makes
              // opening possible again.
              textOptionsPopup = null;
            }
          })
          .setMarginLeftAndRight(24, 24)
          .setOutsideColor(context.getResources().getColor(R.color.transparent))
          .show();

    } else {
      log("Ignoring double click on show textOptionsPopup  popup ");
    }
  }

  @CallSuper
  protected void onTextOptionsPopupShown() {
    // Moves the controls to this layer's values each time the popup opens, because resizing,
    // parsing and presets change the values without touching the bars. setProgress here reports
    // fromUser false, so the listeners update only the labels.
    log("onTextOptionsPopupShown textSize : " + textSize);

    sbOutlineWidth.setProgress(selectedOutlineWidth);


    sbTextSize.setProgress(textSize);


    // The remove-pattern button is visible only while a pattern is set.
    if (textPattern == null) {
      llLayerTextOptionsDialogView.findViewById(R.id.tvRemoveSelectedTextPatternButton).setVisibility(View.GONE);
    } else {
      llLayerTextOptionsDialogView.findViewById(R.id.tvRemoveSelectedTextPatternButton).setVisibility(View.VISIBLE);
    }


  }


  @CallSuper
  protected void initializeButtonPanelControls_TextOptionItems() {
    // Popup Dialog Controls
    this.llLayerTextOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_options, null);

    initializeButtonPanelControls_TextOptionItem_TextPattern();
    initializeButtonPanelControls_TextOptionItem_OutlineColor();
    initializeButtonPanelControls_TextOptionItem_SetOutlineWidth();
    initializeButtonPanelControls_TextOptionItem_TextSize();

  }

  protected void showTextColorChooserDialog() {
    // Opens the colour picker on the current text colour. OK adds the colour to the recent
    // colours, stores it (and also as the latest text colour) and redraws; cancel changes nothing.
    AmbilWarnaDialogV2 dialog = new AmbilWarnaDialogV2(editor, textColor, true, new AmbilWarnaDialogV1.OnAmbilWarnaListener() {

      @Override
      public void onOk(AmbilWarnaDialogV1 dialog, int color) {

        AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(color);

        setTextColor(color);
        updateElementViewUi();

      }

      @Override
      public void onCancel(AmbilWarnaDialogV1 dialog) {

      }
    });
    dialog.show();
  }

  public BitmapDrawable getTextPatternDrawable() {
    return textPatternDrawable;
  }

  protected void initializeButtonPanelControls_TextOptionItem_TextPattern() {


    // Builds the pattern row. Tapping the row opens the pattern chooser, and its remove button
    // clears the pattern.
    View llTextPattern = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_text_pattern, null);

    llTextPattern.findViewById(R.id.tvRemoveSelectedTextPatternButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Re-stores the current text colour, which also copies it to LATEST_TEXT_COLOR. It then
        // removes the pattern and hides the button until a pattern is set again.
        setTextColor(getTextColor());
        updateTextPattern(null);
        v.setVisibility(View.GONE);
      }
    });

    llTextPattern.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        showTextPatternChooserDialog(TextLayer.this);
      }
    });
    llLayerTextOptionsDialogView.addView(llTextPattern);

  }

  protected static void showTextPatternChooserDialog(final TextLayer textLayer) {

    // The method is static, so it takes the layer as a parameter. The chooser is preselected with
    // the current pattern when one is set. Picking a pattern applies it to that layer, and
    // cancelling changes nothing.
    PatternItem toPass = null;
    if (!TextUtils.isEmpty(textLayer.textPattern)) {
      toPass = PatternItem.fromFileName(textLayer.getParentActivity(), textLayer.textPattern);
    }

    SelectPatternFragment selectPatternFragment = SelectPatternFragment.newInstance(toPass, new SelectPatternFragment.SelectPatternFragmentListener() {
      @Override
      public void onPatternSelected(final PatternItem patternItem) {

        textLayer.updateTextPattern(patternItem);

      }


      @Override
      public void onPatternCancelled() {

      }
    });

    selectPatternFragment.show(textLayer.getParentActivity().getSupportFragmentManager(), "fragment_select_pattern");
  }

  /**
   * Stored and saved with the layer. When it is true while parsing, the pattern animation settings
   * are passed on to selectedAnimation.
   */
  protected boolean isTextPatternAnimationEnabled;

  public void setTextPatternAnimationEnabled(boolean newValue) {
    this.isTextPatternAnimationEnabled = newValue;
  }

  public boolean isTextPatternAnimationEnabled() {
    return isTextPatternAnimationEnabled;
  }

  /**
   * Four or more integers. getTextPatternAnimationSettings supplies 0, 90, 180 and 270 if the list
   * was never set.
   */
  protected ArrayList<Integer> textPatternAnimationSettings;

  public void setTextPatternAnimationSettings(JSONArray jsonArray) {
    // Each array entry is read as an int, and an entry that cannot be read as one becomes 0. A
    // null array gives an empty list, which the other overload pads to four zeros.
    ArrayList<Integer> temp = new ArrayList<>();
    if (jsonArray != null) {
      for (int i = 0; i < jsonArray.length(); ++i) {
        temp.add(jsonArray.optInt(i, 0));
      }
    }
    setTextPatternAnimationSettings(temp);
  }

  public void setTextPatternAnimationSettings(ArrayList<Integer> newValue) {
    // Replaces the list contents with the given values, then pads with zeros until there are four
    // entries; longer lists are kept whole. For example, [45] becomes [45, 0, 0, 0]. The padding
    // uses zeros, not the getter's defaults.
    if (textPatternAnimationSettings == null) {
      textPatternAnimationSettings = new ArrayList<>();
    }
    textPatternAnimationSettings.clear();
    textPatternAnimationSettings.addAll(newValue);

    while (textPatternAnimationSettings.size() < 4) {
      textPatternAnimationSettings.add(0);
    }


  }

  public ArrayList<Integer> getTextPatternAnimationSettings() {
    // Creates the default list 0, 90, 180, 270 the first time it is read without having been set.
    // The stored list itself is returned, so changes made by callers affect this layer.
    if (textPatternAnimationSettings == null) {
      textPatternAnimationSettings = new ArrayList<>();
      textPatternAnimationSettings.add(0);
      textPatternAnimationSettings.add(90);
      textPatternAnimationSettings.add(180);
      textPatternAnimationSettings.add(270);
    }
    return textPatternAnimationSettings;
  }

  public String getSelectedTextPattern() {
    return this.textPattern;
  }

  public Bitmap getSelectedTextPatternBitmap() {
    // Uses the tiled drawable's bitmap when one is loaded. Otherwise it loads the image again from
    // the stored file name, synchronously on the calling thread.
    Bitmap bitmap = null;
    if (textPatternDrawable != null) {
      bitmap = textPatternDrawable.getBitmap();
    } else {
      PatternItem patternItem = PatternItem.fromFileName(getParentActivity(), getSelectedTextPattern());
      bitmap = patternItem.getOriginalImageSync(getParentActivity());
    }
    return bitmap;
  }

  public void updateTextPatternUsingFilename(String fileName) {
    // A null or empty name removes the pattern; any other name is resolved through PatternItem.
    if (TextUtils.isEmpty(fileName)) {
      updateTextPattern(null);
    } else {
      updateTextPattern(PatternItem.fromFileName(context, fileName));
    }
  }

  public void updateTextPattern(final PatternItem patternItem) {
    // Null removes the pattern and clears the view's foreground. Otherwise only the image's file
    // name is kept. The bitmap is loaded synchronously and wrapped in a drawable that repeats on
    // both axes, so a pattern smaller than the text fills it by tiling, and that drawable becomes
    // the view's foreground.
    if (patternItem == null) {
      this.textPattern = null;
      this.textPatternDrawable = null;

      log("removed textPattern : " + patternItem);
      elementView.setForegroundDrawable(null);

    } else {
      textPattern = patternItem.getOriginalImageFile().getName();

      Bitmap patternBitmap = patternItem.getOriginalImageSync(getParentActivity());
      textPatternDrawable = new BitmapDrawable(getParentActivity().getResources(), patternBitmap);
      textPatternDrawable.setTileModeX(Shader.TileMode.REPEAT);
      textPatternDrawable.setTileModeY(Shader.TileMode.REPEAT);

      log("updateTextPattern textPattern : " + patternItem);
      elementView.setForegroundDrawable(textPatternDrawable);
    }


  }

  /**
   * Kept static so the font browser can ask an open chooser to reload downloaded fonts. It is
   * cleared when the chooser is cancelled.
   */
  static SelectFontFamilyFragment selectFontFamilyFragment;


  protected static void showFontFamilyChooserDialog(final TextLayer textLayer) {

    // Opens the font chooser limited to the current font's language, with both text forms as
    // preview. Each preview is cut to 40 characters plus two dots, so a 52-character text shows
    // its first 40 characters followed by "..".
    CustomFontLanguage languageToUse = textLayer.customFont.getLanguage();

    String textContentInUnicode = textLayer.textContentInUnicode;
    String textContentInAscii = textLayer.textContentInAscii;



    String displayTextInUnicode = textContentInUnicode.toString();
    if (displayTextInUnicode.length() > 40) {
      displayTextInUnicode = displayTextInUnicode.substring(0, 40) + "..";
    }

    String displayTextInAscii = textContentInAscii.toString();
    if (displayTextInAscii.length() > 40) {
      displayTextInAscii = displayTextInAscii.substring(0, 40) + "..";
    }

    selectFontFamilyFragment = SelectFontFamilyFragment.newInstance(languageToUse, displayTextInUnicode, displayTextInAscii, new SelectFontFamilyFragment.SelectFontFamilyFragmentListener() {
      @Override
      public void onFontFamilySelected(final CustomFont customFont) {


        // The chosen font is set on the layer and remembered as the latest font for its language
        // group. The view is then redrawn with the new typeface.
        textLayer.setCustomFont(customFont);
        if (customFont.getLanguage() != CustomFontLanguage.ENGLISH) {
          LATEST_CUSTOM_FONT_LOCALE = customFont;
        } else {
          LATEST_CUSTOM_FONT_ENGLISH = customFont;
        }

        textLayer.updateElementViewUi();
      }

      @Override
      public void onGetMoreFontsClicked() {

        showDownloadedFontsManagerDialog(textLayer);
      }


      @Override
      public void onFontFamilyCancelled() {
        selectFontFamilyFragment = null;
      }
    });

    selectFontFamilyFragment.show(textLayer.getParentActivity().getSupportFragmentManager(), "fragment_select_font_family");
  }

  protected void initializeButtonPanelControls_TextOptionItem_TextSize() {
    // Builds the text size row. The bar runs from 0 to the maximum text size in dp, the keys and
    // the plus/minus buttons step by 2, and reset uses the font's default size.
    View llTextSize = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_text_size, null);


    final TextView tvDisplayNameAndValueLabel = (TextView) llTextSize.findViewById(R.id.tvDisplayNameAndValueLabel);
    if (tvDisplayNameAndValueLabel != null) {
      // Keeps the layout's original label text in the tag before any value is written into the
      // label.
      tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
    }

    this.sbTextSize = (SeekBar) llTextSize.findViewById(R.id.sbTextSize);
    this.sbTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);


        // Only user drags change the layer. A drag below the minimum snaps the bar back to it, and
        // that setProgress call re-enters this listener with fromUser false. The dp value is
        // converted to pixels and applied in pixel units, which gives the same size as the dp unit
        // used elsewhere.
        if (fromUser) {
          if (progress < getMinTextSizeInDp()) {
            TextLayer.this.sbTextSize.setProgress(getMinTextSizeInDp());
          } else {
            int newTextSizeInPx = FbbUtils.convertDpToPixels(context, progress);

            TextLayer.this.textSize = progress;

            elementView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSizeInPx);
          }

          editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        setOptionsPopupToImmersiveMode(textOptionsPopup, llTextSize);
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        setOptionsPopupToNormalMode(textOptionsPopup, llTextSize);
      }
    });
    this.sbTextSize.setMax(getMaxTextSizeInDp());
    this.sbTextSize.setKeyProgressIncrement(2);

    llTextSize.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        // Resets to the current font's default size, then moves the bar. That setProgress call
        // reports fromUser false, so the listener only updates the label.
        int newTextSizeInPx = FbbUtils.convertDpToPixels(context, TextLayer.this.getCustomFont().getDefaultFontSize());

        TextLayer.this.textSize = TextLayer.this.getCustomFont().getDefaultFontSize();

        elementView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSizeInPx);

        TextLayer.this.sbTextSize.setProgress(TextLayer.this.textSize);
      }
    });

    addPlusAndMinusButtonsToSeekBar(this.sbTextSize, new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        int progress = TextLayer.this.sbTextSize.getProgress();
        // Steps down by the key increment while the progress is above the minimum. The progress is
        // read back after setProgress because the bar clamps to 0..max.
        if (progress > getMinTextSizeInDp()) {
          progress -= TextLayer.this.sbTextSize.getKeyProgressIncrement();
          TextLayer.this.sbTextSize.setProgress(progress);
          progress = TextLayer.this.sbTextSize.getProgress();

          TextLayer.this.textSize = progress;

          int newTextSizeInPx = FbbUtils.convertDpToPixels(context, progress);

          elementView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSizeInPx);

        }
      }
    }, new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        int progress = TextLayer.this.sbTextSize.getProgress();
        // Steps up unless the bar is already at the maximum. For example, at 139 the step to 141
        // is clamped by the bar to 140, and that value is read back and stored.
        if (progress != TextLayer.this.sbTextSize.getMax()) {
          progress += TextLayer.this.sbTextSize.getKeyProgressIncrement();
          TextLayer.this.sbTextSize.setProgress(progress);
          progress = TextLayer.this.sbTextSize.getProgress();

          TextLayer.this.textSize = progress;

          int newTextSizeInPx = FbbUtils.convertDpToPixels(context, progress);

          elementView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSizeInPx);

        }
      }
    });


    llLayerTextOptionsDialogView.addView(llTextSize);
  }

  protected static void showDownloadedFontsManagerDialog(final TextLayer textLayer) {

    // Opens the font browser; setCancelable(false) means back presses and outside taps do not
    // close it. When it finishes, a font chooser that is still open and visible reloads its
    // downloaded fonts, so new fonts appear without reopening it.
    BrowseNewFontsFragment browseNewFontsFragment = BrowseNewFontsFragment.newInstance(new BrowseNewFontsFragment.BrowseNewFontsFragmentListener() {
      @Override
      public void onBrowseNewFontsFragmentDone() {

        if (selectFontFamilyFragment != null && selectFontFamilyFragment.isVisible()) {
          selectFontFamilyFragment.reloadDownloadedFonts();
        }

      }
    });

    browseNewFontsFragment.setCancelable(false);
    browseNewFontsFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
    browseNewFontsFragment.show(textLayer.getParentActivity().getSupportFragmentManager(), "fragment_browse_new_fonts");
  }

  SegmentedGroup sgTextAlignmentHorizontal;
  /**
   * Alignment values are the tags of the segmented radio buttons. updateElementViewUi understands
   * left, center and right horizontally, and top, center and bottom vertically.
   */
  protected String selectedTextAlignmentHorizontal = "center";
  View llLayerTextOption_SetTextAlignmentHorizontal;


  protected void initializeButtonPanelControls_TextOptionItem_SetTextAlignmentHorizontal() {


    // Adds the horizontal alignment row to the advanced options content, so that content must
    // already be inflated. The checked button's tag becomes the alignment.
    this.llLayerTextOption_SetTextAlignmentHorizontal = editor.parentActivity.getLayoutInflater()
        .inflate(R.layout.dialog_ll_layer_text_option_set_text_alignment_horizontal, null);

    sgTextAlignmentHorizontal = (SegmentedGroup) llLayerTextOption_SetTextAlignmentHorizontal.findViewById(R.id.sgTextAlignment);
    sgTextAlignmentHorizontal.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Clearing the group reports -1, which is ignored, so clearCheck never changes the stored
        // alignment.
        if (checkedId > -1) {
          RadioButton rb = (RadioButton) radioGroup.findViewById(checkedId);
          if (rb != null) {
            String textAlignment = rb.getTag().toString();
            setSelectedTextAlignmentHorizontal(textAlignment);
          }
        }
      }
    });


    llLayerAdvancedTextOptionsDialogView.addView(llLayerTextOption_SetTextAlignmentHorizontal);
  }


  protected void setSelectedTextAlignmentHorizontal(String newValue) {
    // Stores the alignment and redraws at once, so the gravity changes as soon as a button is
    // checked.
    this.selectedTextAlignmentHorizontal = newValue;
    updateElementViewUi();
  }

  SegmentedGroup sgTextAlignmentVertical;
  protected String selectedTextAlignmentVertical = "center";
  View llLayerTextOption_SetTextAlignmentVertical;


  protected void initializeButtonPanelControls_TextOptionItem_SetTextAlignmentVertical() {


    // Works like the horizontal row, for vertical alignment. Both layouts use the id
    // sgTextAlignment, which is looked up inside each row's own view.
    this.llLayerTextOption_SetTextAlignmentVertical = editor.parentActivity.getLayoutInflater()
        .inflate(R.layout.dialog_ll_layer_text_option_set_text_alignment_vertical, null);

    sgTextAlignmentVertical = (SegmentedGroup) llLayerTextOption_SetTextAlignmentVertical.findViewById(R.id.sgTextAlignment);
    sgTextAlignmentVertical.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        if (checkedId > -1) {
          RadioButton rb = (RadioButton) radioGroup.findViewById(checkedId);
          if (rb != null) {
            String textAlignment = rb.getTag().toString();
            setSelectedTextAlignmentVertical(textAlignment);
          }
        }
      }
    });


    llLayerAdvancedTextOptionsDialogView.addView(llLayerTextOption_SetTextAlignmentVertical);
  }


  protected void setSelectedTextAlignmentVertical(String newValue) {
    this.selectedTextAlignmentVertical = newValue;
    updateElementViewUi();
  }

  // Outer Shadow
  EasyDialog outerShadowOptionsPopup;
  protected LinearLayout llLayerOuterShadowOptionsDialogView = null;
  /**
   * Shadow settings. A radius of 0 means no shadow. X and Y are offsets from -20 to 20, shown on
   * bars shifted by 20.
   */
  int outerShadowColor = Color.BLACK;
  int outerShadowRadius = 0;
  protected SeekBar sbOuterShadowRadius = null;
  protected int outerShadowX = 0;
  protected SeekBar sbOuterShadowX = null;

  int outerShadowY = 0;
  protected SeekBar sbOuterShadowY = null;


  protected void showChangeOuterShadowOptionsPopup() {

    // ignore the request while a popup is already showing
    if (outerShadowOptionsPopup == null) {

      // Uses the same placement rule as the text options popup, with the 180 dp threshold and the
      // shadow button as the fallback anchor.
      Rect rectPositionOnScreen = getRectPositionOnScreen();
      int attachedViewGravity;
      View attachedView;
      if ((FbbApplication.getDeviceScreenInfo().heightPixels - rectPositionOnScreen.bottom) > FbbUtils.convertDpToPixels(getParentActivity(), 180)) {
        attachedView = getElementView();
        attachedViewGravity = EasyDialog.GRAVITY_BOTTOM;
      } else if (rectPositionOnScreen.top > FbbUtils.convertDpToPixels(getParentActivity(), 180)) {
        attachedView = getElementView();
        attachedViewGravity = EasyDialog.GRAVITY_TOP;
      } else {
        attachedView = editor.floatingOverlayLayerButtonPanel.findViewById(R.id.llLayerInlineCenteredButton_showTextOuterShadowOptions);
        attachedViewGravity = EasyDialog.GRAVITY_BOTTOM;
      }

      outerShadowOptionsPopup = new EasyDialog(editor.parentActivity)
          .setLayout(llLayerOuterShadowOptionsDialogView)
          .setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
          .setLocationByAttachedView(attachedView)
          .setGravity(attachedViewGravity)
          .setAnimationAlphaShow(200, 0.3f, 1.0f)
          .setAnimationAlphaDismiss(200, 1.0f, 0.0f)
          .setTouchOutsideDismiss(true)
          .setMatchParent(false)
          .setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
            @Override
            public void onShow() {
              initializeButtonPanelControls_OuterShadowOptionsPopupShown();
            }
          })
          .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
            @Override
            public void onDismissed() {
              log("outerShadowOptionsPopup : onDismissed");
              ((ViewGroup) llLayerOuterShadowOptionsDialogView.getParent()).removeView(llLayerOuterShadowOptionsDialogView);

              outerShadowOptionsPopup = null;
            }
          })
          .setMarginLeftAndRight(24, 24)
          .setOutsideColor(context.getResources().getColor(R.color.transparent))
          .show();

    } else {
      log("Ignoring double click on show outerShadowOptionsPopup  popup ");
    }
  }

  @CallSuper
  protected void initializeButtonPanelControls_OuterShadowOptionsPopupShown() {
    // Moves the bars to this layer's values each time the popup opens. setProgress reports
    // fromUser false, so only the labels change.
    log("outerShadowOptionsPopup textSize : " + outerShadowRadius);

    // offset seek bars run 0..40 for offsets -20..20
    sbOuterShadowRadius.setProgress(outerShadowRadius);
    sbOuterShadowX.setProgress(outerShadowX + 20);
    sbOuterShadowY.setProgress(outerShadowY + 20);

  }

  @CallSuper
  protected void initializeButtonPanelControls_OuterShadowOptionItems() {
    // Popup Dialog Controls
    this.llLayerOuterShadowOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater()
        .inflate(R.layout.dialog_ll_layer_outer_storke_options, null);

    initializeButtonPanelControls_OuterShadowOptionItem_ShadowColor();
    initializeButtonPanelControls_OuterShadowOptionItem_ShadowRadius();
    initializeButtonPanelControls_OuterShadowOptionItem_ShadowX();
    initializeButtonPanelControls_OuterShadowOptionItem_ShadowY();
  }

  protected void setSelectedOuterShadowColor(int color) {
    // Stores the colour and records it as the latest shadow colour, then rebuilds only the shadow
    // rather than the whole view.
    outerShadowColor = color;
    LATEST_OUTER_SHADOW_COLOR = color;
    updateShadowOfElement();

  }

  protected void initializeButtonPanelControls_OuterShadowOptionItem_ShadowColor() {
    View llShadowColor = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_outer_shadow_option_shadow_color, null);


    llShadowColor.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showOuterShadowColorChooserDialog();
      }
    });
    llLayerOuterShadowOptionsDialogView.addView(llShadowColor);

  }


  protected void showOuterShadowColorChooserDialog() {
    // Opens the colour picker on the current shadow colour. OK adds the colour to the recent
    // colours and applies it; cancel changes nothing.
    AmbilWarnaDialogV2 dialog = new AmbilWarnaDialogV2(editor, outerShadowColor, true, new AmbilWarnaDialogV1.OnAmbilWarnaListener() {

      @Override
      public void onOk(AmbilWarnaDialogV1 dialog, int color) {

        AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(color);
        setSelectedOuterShadowColor(color);
      }

      @Override
      public void onCancel(AmbilWarnaDialogV1 dialog) {

      }
    });
    dialog.show();
  }

  protected void setSelectedOuterShadowRadius(int outerShadowRadius) {
    // Stores the radius and the latest radius, then redraws the whole view, which also rebuilds
    // the shadow. A radius of 0 removes the shadow.
    this.outerShadowRadius = outerShadowRadius;
    LATEST_OUTER_SHADOW_RADIUS = outerShadowRadius;
    updateElementViewUi();
  }

  protected void initializeButtonPanelControls_OuterShadowOptionItem_ShadowRadius() {
    // The radius bar runs from 0 to 20 in steps of 1. Reset sets 0, which removes the shadow.
    View llRadius = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_outer_shadow_option_shadow_radius, null);

    final TextView tvDisplayNameAndValueLabel = (TextView) llRadius.findViewById(R.id.tvDisplayNameAndValueLabel);
    if (tvDisplayNameAndValueLabel != null) {
      tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
    }

    this.sbOuterShadowRadius = (SeekBar) llRadius.findViewById(R.id.sbRadius);
    this.sbOuterShadowRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);


        if (fromUser) {
          setSelectedOuterShadowRadius(progress);
          editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        setOptionsPopupToImmersiveMode(outerShadowOptionsPopup, llRadius);
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        setOptionsPopupToNormalMode(outerShadowOptionsPopup, llRadius);
      }
    });
    this.sbOuterShadowRadius.setMax(20);
    this.sbOuterShadowRadius.setKeyProgressIncrement(1);

    llRadius.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setSelectedOuterShadowRadius(0);
        TextLayer.this.sbOuterShadowRadius.setProgress(TextLayer.this.outerShadowRadius);
      }
    });


    addPlusAndMinusButtonsToSeekBar(this.sbOuterShadowRadius, new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        int progress = TextLayer.this.sbOuterShadowRadius.getProgress();
        // Steps down by 1 unless the bar is at 0, and applies the new radius.
        if (progress != 0) {
          progress -= TextLayer.this.sbOuterShadowRadius.getKeyProgressIncrement();
          TextLayer.this.sbOuterShadowRadius.setProgress(progress);

          setSelectedOuterShadowRadius(progress);

        }
      }
    }, new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        int progress = TextLayer.this.sbOuterShadowRadius.getProgress();
        if (progress != TextLayer.this.sbOuterShadowRadius.getMax()) {
          progress += TextLayer.this.sbOuterShadowRadius.getKeyProgressIncrement();
          TextLayer.this.sbOuterShadowRadius.setProgress(progress);

          setSelectedOuterShadowRadius(progress);

        }
      }
    });
    llLayerOuterShadowOptionsDialogView.addView(llRadius);

  }

  protected void setSelectedOuterShadowX(int outerShadowX) {
    // Stores the offset and the latest offset, then rebuilds the shadow. With radius 0 no shadow
    // is drawn, so the offset only shows once a radius is set.
    this.outerShadowX = outerShadowX;
    LATEST_OUTER_SHADOW_X = outerShadowX;
    updateShadowOfElement();

  }

  protected void initializeButtonPanelControls_OuterShadowOptionItem_ShadowX() {
    // The X bar runs from 0 to 40, and the offset is progress minus 20: 20 means no offset, and 27
    // means 7. Reset sets offset 0 and progress 20.
    View llShadowX = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_outer_shadow_option_shadow_x, null);
    final TextView tvDisplayNameAndValueLabel = (TextView) llShadowX.findViewById(R.id.tvDisplayNameAndValueLabel);
    if (tvDisplayNameAndValueLabel != null) {
      tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
    }

    this.sbOuterShadowX = (SeekBar) llShadowX.findViewById(R.id.sbValue);
    this.sbOuterShadowX.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // The label shows the offset, not the raw progress; for example, progress 13 shows -7.
        setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress - 20);
        log("sbOuterShadowX onProgressChanged : " + progress + " , " + fromUser);
        if (fromUser) {

          setSelectedOuterShadowX(progress - 20);
          editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        setOptionsPopupToImmersiveMode(outerShadowOptionsPopup, llShadowX);
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        setOptionsPopupToNormalMode(outerShadowOptionsPopup, llShadowX);
      }
    });
    this.sbOuterShadowX.setMax(40);
    this.sbOuterShadowX.setKeyProgressIncrement(1);

    llShadowX.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setSelectedOuterShadowX(0);
        TextLayer.this.sbOuterShadowX.setProgress(20);
      }
    });


    addPlusAndMinusButtonsToSeekBar(this.sbOuterShadowX, new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        int progress = TextLayer.this.sbOuterShadowX.getProgress();
        // Steps down unless the bar is at 0, the lowest offset of -20, and applies the shifted
        // value.
        if (progress != 0) {
          progress -= TextLayer.this.sbOuterShadowX.getKeyProgressIncrement();
          TextLayer.this.sbOuterShadowX.setProgress(progress);

          setSelectedOuterShadowX(progress - 20);

        }
      }
    }, new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        int progress = TextLayer.this.sbOuterShadowX.getProgress();
        if (progress != TextLayer.this.sbOuterShadowX.getMax()) {
          progress += TextLayer.this.sbOuterShadowX.getKeyProgressIncrement();
          TextLayer.this.sbOuterShadowX.setProgress(progress);

          setSelectedOuterShadowX(progress - 20);

        }
      }
    });
    llLayerOuterShadowOptionsDialogView.addView(llShadowX);

  }

  protected void setSelectedOuterShadowY(int outerShadowY) {
    // Stores the vertical offset and the latest vertical offset, then rebuilds the shadow.
    this.outerShadowY = outerShadowY;
    LATEST_OUTER_SHADOW_Y = outerShadowY;
    updateShadowOfElement();
  }

  protected void initializeButtonPanelControls_OuterShadowOptionItem_ShadowY() {
    // Uses the same mapping as X: progress 0..40 gives offsets -20..20, and reset puts the bar
    // back at 20.
    View llShadowY = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_outer_shadow_option_shadow_y, null);
    final TextView tvDisplayNameAndValueLabel = (TextView) llShadowY.findViewById(R.id.tvDisplayNameAndValueLabel);
    if (tvDisplayNameAndValueLabel != null) {
      tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
    }

    this.sbOuterShadowY = (SeekBar) llShadowY.findViewById(R.id.sbValue);
    this.sbOuterShadowY.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress - 20);
        log("sbOuterShadowY onProgressChanged : " + progress + " , " + fromUser);
        if (fromUser) {
          setSelectedOuterShadowY(progress - 20);
          editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        setOptionsPopupToImmersiveMode(outerShadowOptionsPopup, llShadowY);
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        setOptionsPopupToNormalMode(outerShadowOptionsPopup, llShadowY);
      }
    });
    this.sbOuterShadowY.setMax(40);
    this.sbOuterShadowY.setKeyProgressIncrement(1);

    llShadowY.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setSelectedOuterShadowY(0);
        TextLayer.this.sbOuterShadowY.setProgress(20);
      }
    });


    addPlusAndMinusButtonsToSeekBar(this.sbOuterShadowY, new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        int progress = TextLayer.this.sbOuterShadowY.getProgress();
        if (progress != 0) {
          progress -= TextLayer.this.sbOuterShadowY.getKeyProgressIncrement();
          TextLayer.this.sbOuterShadowY.setProgress(progress);

          setSelectedOuterShadowY(progress - 20);

        }
      }
    }, new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        int progress = TextLayer.this.sbOuterShadowY.getProgress();
        if (progress != TextLayer.this.sbOuterShadowY.getMax()) {
          progress += TextLayer.this.sbOuterShadowY.getKeyProgressIncrement();
          TextLayer.this.sbOuterShadowY.setProgress(progress);

          setSelectedOuterShadowY(progress - 20);

        }
      }
    });
    llLayerOuterShadowOptionsDialogView.addView(llShadowY);

  }

  protected void updateShadowOfElement() {
    // Clears any existing shadows first, so repeated calls never stack them. A single shadow is
    // then added only when the radius is positive, and the explicit invalidate happens only when a
    // shadow is added.
    elementView.clearOuterShadows();
    if (outerShadowRadius > 0) {
      elementView.addOuterShadow(outerShadowRadius, outerShadowX, outerShadowY, outerShadowColor);
      elementView.invalidate();

    }
  }

  // Advanced Text Options
  EasyDialog advancedTextOptionsPopup;
  protected LinearLayout llLayerAdvancedTextOptionsDialogView = null;


  protected void showChangeAdvancedTextOptionsPopup() {

    // ignore the request while a popup is already showing
    if (advancedTextOptionsPopup == null) {

      // Uses the same placement rule as the other popups, but with a 260 dp threshold and the
      // advanced options button as the fallback anchor.
      Rect rectPositionOnScreen = getRectPositionOnScreen();
      int attachedViewGravity;
      View attachedView;
      if ((FbbApplication.getDeviceScreenInfo().heightPixels - rectPositionOnScreen.bottom) > FbbUtils.convertDpToPixels(getParentActivity(), 260)) {
        attachedView = getElementView();
        attachedViewGravity = EasyDialog.GRAVITY_BOTTOM;
      } else if (rectPositionOnScreen.top > FbbUtils.convertDpToPixels(getParentActivity(), 260)) {
        attachedView = getElementView();
        attachedViewGravity = EasyDialog.GRAVITY_TOP;
      } else {
        attachedView = editor.floatingOverlayLayerButtonPanel.findViewById(R.id.llLayerInlineCenteredButton_showAdvancedTextOptions);
        attachedViewGravity = EasyDialog.GRAVITY_BOTTOM;
      }

      advancedTextOptionsPopup = new EasyDialog(editor.parentActivity)
          .setLayout(llLayerAdvancedTextOptionsDialogView)
          .setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
          .setLocationByAttachedView(attachedView)
          .setGravity(attachedViewGravity)
          .setAnimationAlphaShow(200, 0.3f, 1.0f)
          .setAnimationAlphaDismiss(200, 1.0f, 0.0f)
          .setTouchOutsideDismiss(true)
          .setMatchParent(false)
          .setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
            @Override
            public void onShow() {
              onAdvancedTextOptionsPopupShown();
            }
          })
          .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
            @Override
            public void onDismissed() {
              log("showChangeAdvancedTextOptionsPopup : onDismissed");
              ((ViewGroup) llLayerAdvancedTextOptionsDialogView.getParent()).removeView(llLayerAdvancedTextOptionsDialogView);

              advancedTextOptionsPopup = null;
            }
          })
          .setMarginLeftAndRight(24, 24)
          .setOutsideColor(context.getResources().getColor(R.color.transparent))
          .show();

    } else {
      log("Ignoring double click on show advancedTextOptionsPopup  popup ");
    }
  }

  @CallSuper
  protected void onAdvancedTextOptionsPopupShown() {
    log("onAdvancedTextOptionsPopupShown textSize : " + textSize);


    // Each group is cleared first, which reports -1 and is ignored. The button tagged with the
    // stored alignment is then checked, which fires the listener and redraws with the same value.
    sgTextAlignmentHorizontal.clearCheck();
    ((RadioButton) sgTextAlignmentHorizontal.findViewWithTag(selectedTextAlignmentHorizontal)).setChecked(true);

    sgTextAlignmentVertical.clearCheck();
    ((RadioButton) sgTextAlignmentVertical.findViewWithTag(selectedTextAlignmentVertical)).setChecked(true);


    // Setting the checkboxes directly does not call the row click listeners, so the flags are not
    // toggled here.
    cbSetStrikeThrough.setChecked(isStrikeThrough);
    cbSetUnderline.setChecked(isUnderline);

    // Inverse of the line spacing bar mapping. For example, 1.5 gives (0.5 × 10) + 10 = 15, and
    // the default 1.0 gives 10.
    float calc = (selectedLineSpacing - 1) * 10.0f + 10;
    sbLineSpacing.setProgress((int) calc);

    // Inverse of the letter spacing mapping. For example, 0.05 gives 5 + 10 = 15; the result is
    // truncated, so 0.0299 gives 12.
    calc = (selectedLetterSpacing) * 100.0f + 10;
    sbLetterSpacing.setProgress((int) calc);

  }

  @CallSuper
  protected void initializeButtonPanelControls_AdvancedTextOptionItems() {
    // Popup Dialog Controls
    this.llLayerAdvancedTextOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater()
        .inflate(R.layout.dialog_ll_layer_advanced_text_options, null);

    initializeButtonPanelControls_TextOptionItem_SetUnderlinePlusStrikeThrough();
    initializeButtonPanelControls_TextOptionItem_SetTextAlignmentHorizontal();
    initializeButtonPanelControls_TextOptionItem_SetTextAlignmentVertical();
    initializeButtonPanelControls_TextOptionItem_SetLineSpacing();
    initializeButtonPanelControls_TextOptionItem_SetLetterSpacing();
    initializeButtonPanelControls_TextOptionItem_SetCurvingAngle();

    // letter spacing needs Lollipop
    if (!FbbApplication.isAndroidLollipop5_0OrGreater) {
      // Only the row is hidden; the letter spacing value is still stored and saved on older
      // versions.
      llLayerTextOption_LetterSpacing.setVisibility(View.GONE);
    }

  }

  View llLayerTextOption_SetUnderline, llLayerTextOption_SetStrikeThrough;
  public boolean isUnderline = false;
  protected CheckBox cbSetUnderline = null;


  public boolean isStrikeThrough = false;
  protected CheckBox cbSetStrikeThrough = null;

  protected void initializeButtonPanelControls_TextOptionItem_SetUnderlinePlusStrikeThrough() {


    // Tapping either row toggles its flag. Each row's sample text is drawn with the flag it
    // controls, so the effect is visible in the row.
    View llLayerTextOption_SetUnderlinePlusStrikeThrough = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_underline_plus_strike_through, null);


    this.llLayerTextOption_SetUnderline = llLayerTextOption_SetUnderlinePlusStrikeThrough.findViewById(R.id.llLayerTextOption_SetUnderline);
    cbSetUnderline = (CheckBox) llLayerTextOption_SetUnderline.findViewById(R.id.cbSetUnderline);
    llLayerTextOption_SetUnderline.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setIsUnderline(!isUnderline);
      }
    });


    TextView tvSampleUnderlined = (TextView) llLayerTextOption_SetUnderline.findViewById(R.id.tvSampleUnderlined);
    tvSampleUnderlined.setPaintFlags(tvSampleUnderlined.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);


    this.llLayerTextOption_SetStrikeThrough = llLayerTextOption_SetUnderlinePlusStrikeThrough.findViewById(R.id.llLayerTextOption_SetStrikeThrough);
    cbSetStrikeThrough = (CheckBox) llLayerTextOption_SetStrikeThrough.findViewById(R.id.cbSetStrikeThrough);
    llLayerTextOption_SetStrikeThrough.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        setIsStrikeThrough(!isStrikeThrough);
      }
    });


    TextView tvSampleStrikeThrough = (TextView) llLayerTextOption_SetStrikeThrough.findViewById(R.id.tvSampleStrikeThrough);
    tvSampleStrikeThrough.setPaintFlags(tvSampleStrikeThrough.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);


    llLayerAdvancedTextOptionsDialogView.addView(llLayerTextOption_SetUnderlinePlusStrikeThrough);
  }

  protected void setIsUnderline(boolean newValue) {
    // Sets or clears only the underline bit, keeping all other paint flags, then syncs the
    // checkbox to the new value.
    isUnderline = newValue;
    if (isUnderline) {
      elementView.setPaintFlags(elementView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    } else {
      elementView.setPaintFlags(elementView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
    }
    this.cbSetUnderline.setChecked(isUnderline);
  }

  protected void setIsStrikeThrough(boolean newValue) {
    // Sets or clears only the strike-through bit, keeping the other paint flags, then syncs the
    // checkbox.
    isStrikeThrough = newValue;
    if (isStrikeThrough) {
      elementView.setPaintFlags(elementView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    } else {
      elementView.setPaintFlags(elementView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }
    this.cbSetStrikeThrough.setChecked(isStrikeThrough);
  }

  /**
   * The first constructor overwrites this from LATEST_OUTLINE_COLOR. The outline colour is drawn
   * only when the outline width is above 0.
   */
  int outlineColor = LATEST_TEXT_COLOR;

  protected void initializeButtonPanelControls_TextOptionItem_OutlineColor() {


    // Tapping the row opens the outline colour picker on the current outline colour.
    View llOutlineColor = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_outline_color, null);

    llOutlineColor.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        showOutlineColorChooserDialog();
      }
    });


    llLayerTextOptionsDialogView.addView(llOutlineColor);

  }


  protected void showOutlineColorChooserDialog() {
    // OK adds the colour to the recent colours and applies it as the outline colour; cancel
    // changes nothing.
    AmbilWarnaDialogV2 dialog = new AmbilWarnaDialogV2(editor, outlineColor, true, new AmbilWarnaDialogV1.OnAmbilWarnaListener() {

      @Override
      public void onOk(AmbilWarnaDialogV1 dialog, int color) {

        AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(color);
        setSelectedOutlineColor(color);
      }

      @Override
      public void onCancel(AmbilWarnaDialogV1 dialog) {

      }
    });
    dialog.show();
  }

  public void setSelectedOutlineColor(int color) {
    // Stores the colour and the latest outline colour, then redraws.
    LATEST_OUTLINE_COLOR = color;
    this.outlineColor = color;
    updateElementViewUi();
  }


  /**
   * Outline width passed to the view's stroke. 0 means no visible outline, and for it
   * updateElementViewUi draws a 0.1 stroke in the text colour.
   */
  protected int selectedOutlineWidth = 0;
  View llLayerTextOption_OutlineWidth;
  protected SeekBar sbOutlineWidth = null;

  protected void initializeButtonPanelControls_TextOptionItem_SetOutlineWidth() {

    // The outline width bar runs from 0 to 18 in steps of 1 and starts at 0. Reset sets 0.
    View llLayerTextOption_SetOutlineWidth = editor.parentActivity.getLayoutInflater()
        .inflate(R.layout.dialog_ll_layer_text_option_set_outline_width, null);
    this.llLayerTextOption_OutlineWidth = llLayerTextOption_SetOutlineWidth;


    final TextView tvDisplayNameAndValueLabel = (TextView) llLayerTextOption_SetOutlineWidth.findViewById(R.id.tvDisplayNameAndValueLabel);
    if (tvDisplayNameAndValueLabel != null) {
      tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
    }

    this.sbOutlineWidth = (SeekBar) llLayerTextOption_SetOutlineWidth.findViewById(R.id.sbOutlineWidth);
    this.sbOutlineWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (progress >= 0) {
          setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);
        }

        // Only user drags change the width. The row is passed to the popup mode helpers while the
        // bar is being dragged.
        if (fromUser) {
          if (progress < 0) {
            TextLayer.this.sbOutlineWidth.setProgress(0);
          } else {
            setSelectedOutlineWidth(progress);
          }
          editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();

        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        setOptionsPopupToImmersiveMode(textOptionsPopup, llLayerTextOption_OutlineWidth);
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        setOptionsPopupToNormalMode(textOptionsPopup, llLayerTextOption_OutlineWidth);
      }
    });
    this.sbOutlineWidth.setMax(18);
    this.sbOutlineWidth.setKeyProgressIncrement(1);
    this.sbOutlineWidth.setProgress(0);


    llLayerTextOption_OutlineWidth.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        TextLayer.this.sbOutlineWidth.setProgress(0);
        setSelectedOutlineWidth(0);
      }
    });

    addPlusAndMinusButtonsToSeekBar(this.sbOutlineWidth, new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        int progress = TextLayer.this.sbOutlineWidth.getProgress();
        // Steps down unless the bar is at 0, and applies the new width.
        if (progress != 0) {
          progress -= TextLayer.this.sbOutlineWidth.getKeyProgressIncrement();
          TextLayer.this.sbOutlineWidth.setProgress(progress);

          setSelectedOutlineWidth(progress);

        }
      }
    }, new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        int progress = TextLayer.this.sbOutlineWidth.getProgress();
        if (progress != TextLayer.this.sbOutlineWidth.getMax()) {
          progress += TextLayer.this.sbOutlineWidth.getKeyProgressIncrement();
          TextLayer.this.sbOutlineWidth.setProgress(progress);

          setSelectedOutlineWidth(progress);

        }
      }
    });

    llLayerTextOptionsDialogView.addView(llLayerTextOption_SetOutlineWidth);
  }

  public void setSelectedOutlineWidth(int newValue) {

    LATEST_STROKE_WIDTH = newValue;
    this.selectedOutlineWidth = newValue;
    updateElementViewUi();
  }

  /**
   * Line spacing multiplier; 1.0 is normal spacing.
   */
  protected float selectedLineSpacing = 1.0f;
  View llLayerTextOption_LineSpacing;
  protected SeekBar sbLineSpacing = null;

  protected void initializeButtonPanelControls_TextOptionItem_SetLineSpacing() {

    // The line spacing bar runs from 0 to 20, and the value is (progress - 10) / 10 + 1: 10 gives
    // 1.0, 20 gives 2.0 and 1 gives 0.1. A drag to 0 snaps back to 1, and reset sets 10 and 1.0.
    this.llLayerTextOption_LineSpacing = editor.parentActivity.getLayoutInflater()
        .inflate(R.layout.dialog_ll_layer_text_option_set_line_spacing, null);


    final TextView tvDisplayNameAndValueLabel = (TextView) llLayerTextOption_LineSpacing.findViewById(R.id.tvDisplayNameAndValueLabel);
    if (tvDisplayNameAndValueLabel != null) {
      tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
    }

    this.sbLineSpacing = (SeekBar) llLayerTextOption_LineSpacing.findViewById(R.id.sbLineSpacing);
    this.sbLineSpacing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (progress >= 1) {
          setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, (progress - 10) / 10.0f + 1.0f);
        }

        if (fromUser) {
          if (progress < 1) {
            TextLayer.this.sbLineSpacing.setProgress(1);
          } else {
            setSelectedLineSpacing((progress - 10) / 10.0f + 1.0f);
          }
          editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();

        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        setOptionsPopupToImmersiveMode(advancedTextOptionsPopup, llLayerTextOption_LineSpacing);
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

        setOptionsPopupToNormalMode(advancedTextOptionsPopup, llLayerTextOption_LineSpacing);
      }
    });
    this.sbLineSpacing.setMax(20);
    this.sbLineSpacing.setKeyProgressIncrement(1);
    this.sbLineSpacing.setProgress(10);


    llLayerTextOption_LineSpacing.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        TextLayer.this.sbLineSpacing.setProgress(10);
        setSelectedLineSpacing(1.0f);
      }
    });

    addPlusAndMinusButtonsToSeekBar(this.sbLineSpacing, new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        int progress = TextLayer.this.sbLineSpacing.getProgress();
        // The minus button stops at 1, the lowest value the drag listener accepts.
        if (progress != 1) {
          progress -= TextLayer.this.sbLineSpacing.getKeyProgressIncrement();
          TextLayer.this.sbLineSpacing.setProgress(progress);

          setSelectedLineSpacing((progress - 10) / 10.0f + 1.0f);

        }
      }
    }, new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        int progress = TextLayer.this.sbLineSpacing.getProgress();
        if (progress != TextLayer.this.sbLineSpacing.getMax()) {
          progress += TextLayer.this.sbLineSpacing.getKeyProgressIncrement();
          TextLayer.this.sbLineSpacing.setProgress(progress);

          setSelectedLineSpacing((progress - 10) / 10.0f + 1.0f);

        }
      }
    });

    llLayerAdvancedTextOptionsDialogView.addView(llLayerTextOption_LineSpacing);
  }


  protected void setSelectedLineSpacing(float newValue) {
    // Applied as a multiplier with no extra spacing added, so 1.5 gives one and a half times the
    // normal line height.
    this.selectedLineSpacing = newValue;
    elementView.setLineSpacing(0, selectedLineSpacing);


  }

  /**
   * Letter spacing in ems; 0 is the font's normal spacing.
   */
  protected float selectedLetterSpacing = 0f;
  View llLayerTextOption_LetterSpacing;
  protected SeekBar sbLetterSpacing = null;

  protected void initializeButtonPanelControls_TextOptionItem_SetLetterSpacing() {

    // The letter spacing bar runs from 0 to 20, and the value is (progress - 10) / 100: 10 gives
    // 0, 20 gives 0.1 and 1 gives -0.09. A drag to 0 snaps back to 1, and reset sets 10 and 0.
    this.llLayerTextOption_LetterSpacing = editor.parentActivity.getLayoutInflater()
        .inflate(R.layout.dialog_ll_layer_text_option_set_letter_spacing, null);


    final TextView tvDisplayNameAndValueLabel = (TextView) llLayerTextOption_LetterSpacing.findViewById(R.id.tvDisplayNameAndValueLabel);
    if (tvDisplayNameAndValueLabel != null) {
      tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
    }

    this.sbLetterSpacing = (SeekBar) llLayerTextOption_LetterSpacing.findViewById(R.id.sbLetterSpacing);
    this.sbLetterSpacing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, (progress - 10) / 100.0f);

        if (fromUser) {
          if (progress < 1) {
            TextLayer.this.sbLetterSpacing.setProgress(1);
          } else {
            setSelectedLetterSpacing((progress - 10) / 100.0f);
          }
          editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();

        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        setOptionsPopupToImmersiveMode(advancedTextOptionsPopup, llLayerTextOption_LetterSpacing);
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

        setOptionsPopupToNormalMode(advancedTextOptionsPopup, llLayerTextOption_LetterSpacing);
      }
    });
    this.sbLetterSpacing.setMax(20);
    this.sbLetterSpacing.setKeyProgressIncrement(1);
    this.sbLetterSpacing.setProgress(10);


    llLayerTextOption_LetterSpacing.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        TextLayer.this.sbLetterSpacing.setProgress(10);
        setSelectedLetterSpacing(0f);
      }
    });

    addPlusAndMinusButtonsToSeekBar(this.sbLetterSpacing, new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        int progress = TextLayer.this.sbLetterSpacing.getProgress();
        // The minus button stops at 1, matching the drag listener's lower limit.
        if (progress != 1) {
          progress -= TextLayer.this.sbLetterSpacing.getKeyProgressIncrement();
          TextLayer.this.sbLetterSpacing.setProgress(progress);

          setSelectedLetterSpacing((progress - 10) / 100.0f);

        }
      }
    }, new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        int progress = TextLayer.this.sbLetterSpacing.getProgress();
        if (progress != TextLayer.this.sbLetterSpacing.getMax()) {
          progress += TextLayer.this.sbLetterSpacing.getKeyProgressIncrement();
          TextLayer.this.sbLetterSpacing.setProgress(progress);

          setSelectedLetterSpacing((progress - 10) / 100.0f);

        }
      }
    });
    llLayerAdvancedTextOptionsDialogView.addView(llLayerTextOption_LetterSpacing);
  }

  @TargetApi(21)
  protected void setSelectedLetterSpacing(float newValue) {
    // The value is always stored and saved, but it is applied to the view only on Lollipop and
    // later, where TextView letter spacing exists.
    this.selectedLetterSpacing = newValue;
    if (FbbApplication.isAndroidLollipop5_0OrGreater) {
      elementView.setLetterSpacing(selectedLetterSpacing);
    }


  }


  View llLayerTextOption_CurvingAngle;
  protected SeekBar sbCurvingAngle = null;
  /**
   * Curving angle from -360 to 360, shown on a bar shifted by 360.
   */
  protected int selectedCurvingAngle = 0;

  protected void initializeButtonPanelControls_TextOptionItem_SetCurvingAngle() {

    // The curving bar runs from 0 to 720 in steps of 10 and starts at 360, which is angle 0. Reset
    // restores both the bar and the angle.
    this.llLayerTextOption_CurvingAngle = editor.parentActivity.getLayoutInflater()
        .inflate(R.layout.dialog_ll_layer_text_option_set_curving_angle, null);


    final TextView tvDisplayNameAndValueLabel = (TextView) llLayerTextOption_CurvingAngle.findViewById(R.id.tvDisplayNameAndValueLabel);
    if (tvDisplayNameAndValueLabel != null) {
      tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
    }

    this.sbCurvingAngle = (SeekBar) llLayerTextOption_CurvingAngle.findViewById(R.id.sbCurvingAngle);
    this.sbCurvingAngle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // progress 0..720 maps to an angle of -360..360
        int newCurving = progress - 360;
        setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, newCurving);

        if (fromUser) {
          setSelectedCurvingAngle(newCurving);
          editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();

        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        setOptionsPopupToImmersiveMode(advancedTextOptionsPopup, llLayerTextOption_CurvingAngle);
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

        setOptionsPopupToNormalMode(advancedTextOptionsPopup, llLayerTextOption_CurvingAngle);
      }
    });
    this.sbCurvingAngle.setMax(720);
    this.sbCurvingAngle.setKeyProgressIncrement(10);
    this.sbCurvingAngle.setProgress(360);


    llLayerTextOption_CurvingAngle.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        TextLayer.this.sbCurvingAngle.setProgress(360);
        setSelectedCurvingAngle(0);
      }
    });

    addPlusAndMinusButtonsToSeekBar(this.sbCurvingAngle, new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        int progress = TextLayer.this.sbCurvingAngle.getProgress();
        // The progress is read back after setProgress so the clamped value is used; for example, 5
        // minus 10 clamps to 0, which gives angle -360.
        if (progress != 0) {
          progress -= TextLayer.this.sbCurvingAngle.getKeyProgressIncrement();
          TextLayer.this.sbCurvingAngle.setProgress(progress);
          progress = TextLayer.this.sbCurvingAngle.getProgress();

          setSelectedCurvingAngle(progress - 360);

        }
      }
    }, new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        int progress = TextLayer.this.sbCurvingAngle.getProgress();
        if (progress != TextLayer.this.sbCurvingAngle.getMax()) {
          progress += TextLayer.this.sbCurvingAngle.getKeyProgressIncrement();
          TextLayer.this.sbCurvingAngle.setProgress(progress);
          progress = TextLayer.this.sbCurvingAngle.getProgress();

          setSelectedCurvingAngle(progress - 360);

        }
      }
    });
    llLayerAdvancedTextOptionsDialogView.addView(llLayerTextOption_CurvingAngle);
  }

  protected void setSelectedCurvingAngle(int newValue) {
    // Sets the angle on the view and then redraws the whole view.
    this.selectedCurvingAngle = newValue;
    elementView.setCurvingAngle(selectedCurvingAngle);
    updateElementViewUi();

  }


  /**
   * Buttons this class adds to the inherited button panel.
   */
  protected View llButtonPanelChangeTextButton;
  protected View llButtonPanelTextPresetsButton;


  @CallSuper
  protected void initializeButtonPanelControls_ChangeTextButton() {

    // Inserted at index 1 of the button panel, so it follows the first inherited button instead of
    // being added at the end. Tapping it uses the double-tap callback.
    llButtonPanelChangeTextButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_change_text_button, null);
    llLayerButtonPanelControls.addView(llButtonPanelChangeTextButton, 1);
    llButtonPanelChangeTextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        simpleLayerCallbacks.onDoubleTap(TextLayer.this);
      }
    });


  }

  @Override
  protected void initialize() {
    // The order matters. The view is created before parsing because the setters used while parsing
    // write to it. The final updateElementViewUi applies every field, including defaults for keys
    // the configuration lacks. JSON errors are printed and swallowed, leaving the layer with
    // whatever was parsed before the failure.
    super.initialize();

    initializeElementView();

    try {
      if (savedInstanceStateConfiguration != null) {
        parseSavedInstanceStateConfiguration();
      } else {
        parseTemplateConfiguration();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    updateElementViewUi();
  }

  @Override
  protected void initializeElementView() {
    // Creates the text view, wrapping its content at the top-left of rootView with every margin
    // set to the default margin, which is 0 for text layers. The params are kept in
    // elementViewLayoutParams.
    elementView = new MagicTextView(context, this);

    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
    );

    layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

    layoutParams.leftMargin = getDefaultMarginOfElementViewInPx();
    layoutParams.topMargin = getDefaultMarginOfElementViewInPx();
    layoutParams.rightMargin = getDefaultMarginOfElementViewInPx();
    layoutParams.bottomMargin = getDefaultMarginOfElementViewInPx();

    elementViewLayoutParams = layoutParams;
    elementView.setLayoutParams(layoutParams);
    rootView.addView(elementView);
  }


  //updateElementViewUi for TextLayer
  @Override
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void updateElementViewUi() {
    // Reapplies every stored setting to the view after the superclass's update: text form,
    // typeface, size, spacing, shadow, stroke, colour, paint flags, gravity and curving angle.
    // Because all of them are set on each call, any setter can end by calling this method.
    super.updateElementViewUi();

    // Fonts that support Unicode show the Unicode text, with Hindi replacements or upper-casing as
    // needed; all other fonts show the ASCII text.
    if (customFont.isUnicodeSupported()) {
      if (customFont.getLanguage() == CustomFontLanguage.HINDI) {
        // Three literal replacements run in order on a copy, so the stored text is never changed,
        // and each replacement works on the output of the one before it.
        String tempUnicodeTextContent = textContentInUnicode;
        tempUnicodeTextContent = tempUnicodeTextContent.replace("\u0d7b\u0d31\u0d46", "\u0d28\u0d4d\u200d\u0d31\u0d46");
        tempUnicodeTextContent = tempUnicodeTextContent.replace("\u0d28\u0d4d\u0d31\u0d46", "\u0d28\u0d4d\u200d\u0d31\u0d46");
        tempUnicodeTextContent = tempUnicodeTextContent.replace("\u0d28\u0d4d\u200d\u0d31\u0d46", "\u0d28\u0d4d\u0d31\u0d46");
        elementView.setText(tempUnicodeTextContent);
      } else {
        if(customFont.isUpperCaseOnly()){
          // Upper-cases with the English locale, so the result does not depend on the device
          // language.
          elementView.setText(textContentInUnicode.toUpperCase(FbbUtils.getEnglishLocale()));
        }else{
          elementView.setText(textContentInUnicode);
        }
      }
    } else {
      elementView.setText(textContentInAscii);
    }

    elementView.setTypeface(customFont.getTypeface(context));
    elementView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
    elementView.setLineSpacing(0, selectedLineSpacing);
    if (FbbApplication.isAndroidLollipop5_0OrGreater) {
      elementView.setLetterSpacing(selectedLetterSpacing);
    }


    updateShadowOfElement();



    // A zero width still sets a 0.1 stroke, drawn in the text colour so it matches the text. A
    // positive width uses the outline colour.
    if (selectedOutlineWidth == 0) {

      elementView.setStroke(0.1f, textColor);
    } else {
      elementView.setStroke(selectedOutlineWidth, outlineColor);

    }
    elementView.setTextColor(textColor);

    // Each flag is set or cleared on its own bit, so changing underline never affects
    // strike-through or any other paint flag.
    if (isUnderline) {
      elementView.setPaintFlags(elementView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    } else {
      elementView.setPaintFlags(elementView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
    }

    if (isStrikeThrough) {
      elementView.setPaintFlags(elementView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    } else {
      elementView.setPaintFlags(elementView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    // Combines the two alignment strings into one gravity. An unknown string on either axis leaves
    // the previous gravity in place.
    switch (selectedTextAlignmentHorizontal) {
      case "left":
        switch (selectedTextAlignmentVertical) {
          case "top":
            elementView.setGravity(Gravity.LEFT | Gravity.TOP);
            break;
          case "center":
            elementView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            break;
          case "bottom":
            elementView.setGravity(Gravity.LEFT | Gravity.BOTTOM);
            break;

        }
        break;
      case "center":
        switch (selectedTextAlignmentVertical) {
          case "top":
            elementView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            break;
          case "center":
            elementView.setGravity(Gravity.CENTER);
            break;
          case "bottom":
            elementView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            break;

        }
        break;
      case "right":
        switch (selectedTextAlignmentVertical) {
          case "top":
            elementView.setGravity(Gravity.RIGHT | Gravity.TOP);
            break;
          case "center":
            elementView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            break;
          case "bottom":
            elementView.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
            break;

        }
        break;
    }

    elementView.setCurvingAngle(selectedCurvingAngle);


  }

  @Override
  public void showTutorialsIfNecessary() {
  }

  @Override
  protected int getDefaultMarginOfElementViewInPx() {
    // -1 means the margin has not been set yet; text layers settle on 0.
    if (defaultMarginOfElementViewInPx == -1) {
      defaultMarginOfElementViewInPx = 0;
    }
    return defaultMarginOfElementViewInPx;
  }

  @Override
  @CallSuper
  protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
    boolean isParsedSuccessfully = false;
    // Reads a saved layer once the superclass accepts the configuration. The text content and
    // customFont with its language and id are required, and getString throws JSONException when
    // they are missing. Every other key is optional and keeps the current value when absent. Most
    // values go through the setters, so they also update the view and the LATEST_ statics. Returns
    // true only when the superclass parse succeeded and this method ran to the end.
    if (super.parseSavedInstanceStateConfiguration()) {


      JSONObject layerConfiguration = savedInstanceStateConfiguration;

      setTextContent(layerConfiguration.getString("textContentInUnicode"), layerConfiguration.getString("textContentInAscii"));

      JSONObject customFont = layerConfiguration.getJSONObject("customFont");

      // Looks the font up by id in the manager for its language. An unknown id falls back to that
      // language's default font.
      CustomFontLanguage language = CustomFontLanguage.from(customFont.getString("language"));
      CustomFont customFontObj = CustomFontsManager.getSharedInstance(editor.parentActivity, language).getCustomFontFromId(customFont.getString("id"));
      if (customFontObj == null) {
        customFontObj = CustomFontsManager.getSharedInstance(editor.parentActivity, language).getDefaultCustomFont();
      }
      setCustomFont(customFontObj);

      if (layerConfiguration.has("textSize")) {
        setTextSize(layerConfiguration.getInt("textSize"));
      }
      if (layerConfiguration.has("selectedLineSpacing")) {
        setSelectedLineSpacing((float) layerConfiguration.getDouble("selectedLineSpacing"));
      }
      if (layerConfiguration.has("selectedLetterSpacing")) {
        setSelectedLetterSpacing((float) layerConfiguration.getDouble("selectedLetterSpacing"));
      }
      if (layerConfiguration.has("textColor")) {
        setTextColor(layerConfiguration.getInt("textColor"));
      }

      if (layerConfiguration.has("outerShadowRadius")) {
        // The radius key controls all four shadow keys, so a configuration with a radius must also
        // have X, Y and colour. These values are assigned directly, so unlike the setters they
        // leave the LATEST_ shadow values unchanged.
        this.outerShadowRadius = layerConfiguration.getInt("outerShadowRadius");
        this.outerShadowY = layerConfiguration.getInt("outerShadowY");
        this.outerShadowX = layerConfiguration.getInt("outerShadowX");
        this.outerShadowColor = layerConfiguration.getInt("outerShadowColor");
        updateShadowOfElement();
      }

      if (layerConfiguration.has("outlineColor")) {
        setSelectedOutlineColor(layerConfiguration.getInt("outlineColor"));
      }


      if (layerConfiguration.has("isUnderline")) {
        setIsUnderline(layerConfiguration.getBoolean("isUnderline"));
      }
      if (layerConfiguration.has("isStrikeThrough")) {
        setIsStrikeThrough(layerConfiguration.getBoolean("isStrikeThrough"));
      }

      if (layerConfiguration.has("selectedOutlineWidth")) {
        // Accepts the words none, thin and thick, mapped to 0, 3 and 6, or a number. toJsonObject
        // writes an int, which getString returns as text, so 4 comes back as "4" and parses to 4.
        // Unparseable text is logged and gives 0.
        String newOutlineWidth = layerConfiguration.getString("selectedOutlineWidth");
        int newOutlineWidthParsed = 0;
        switch (newOutlineWidth) {
          case "none":
            newOutlineWidthParsed = 0;
            break;
          case "thin":
            newOutlineWidthParsed = 3;
            break;
          case "thick":
            newOutlineWidthParsed = 6;
            break;
          default:
            try {
              newOutlineWidthParsed = Integer.parseInt(newOutlineWidth);
            } catch (Exception e) {
              log("Error parsing newOutlineWidthParsed " + newOutlineWidth);
              e.printStackTrace();
            }
        }
        setSelectedOutlineWidth(newOutlineWidthParsed);


        // NOTE : Previously set value should be overwritten
      }

      if (layerConfiguration.has("selectedTextAlignmentHorizontal")) {
        setSelectedTextAlignmentHorizontal(layerConfiguration.getString("selectedTextAlignmentHorizontal"));
        // NOTE : Previously set value should be overwritten
      }

      if (layerConfiguration.has("selectedTextAlignmentVertical")) {
        setSelectedTextAlignmentVertical(layerConfiguration.getString("selectedTextAlignmentVertical"));
        // NOTE : Previously set value should be overwritten
      }
      // Always applied, with 0 as the default, so a configuration without this key resets any
      // earlier angle.
      setSelectedCurvingAngle(layerConfiguration.optInt("selectedCurvingAngle", 0));


      if (layerConfiguration.has("textPattern")) {
        // The pattern changes only when the key is present; otherwise the layer keeps whatever
        // pattern it already has.
        updateTextPattern(PatternItem.fromFileName(context, layerConfiguration.getString("textPattern")));
      }


      if (layerConfiguration.has("isTextPatternAnimationEnabled")) {
        isTextPatternAnimationEnabled = layerConfiguration.getBoolean("isTextPatternAnimationEnabled");
      }

      if (layerConfiguration.has("textPatternAnimationSettings")) {
        // The settings are stored first, padded to four entries. They are passed to
        // selectedAnimation only when animation is enabled and an animation exists, so the enabled
        // flag has to be parsed before this block.
        setTextPatternAnimationSettings(layerConfiguration.getJSONArray("textPatternAnimationSettings"));
        if (isTextPatternAnimationEnabled) {
          if (selectedAnimation != null) {
            selectedAnimation.setTextPattenAnimationSettings(getTextPatternAnimationSettings());
          }
        }
      }


      isParsedSuccessfully = true;
    }


    return isParsedSuccessfully;
  }

  @Override
  protected JSONObject toTemplateJsonObject() throws JSONException {
    // Templates export the full layer state, exactly as toJsonObject does.
    return toJsonObject();
  }

  @Override
  @CallSuper
  protected boolean parseTemplateConfiguration() throws JSONException {
    boolean isParsedSuccessfully = false;
    // Reads templateConfiguration with the same required keys, optional keys and defaults as the
    // saved-state parser. It likewise updates the LATEST_ statics through the setters.
    if (super.parseTemplateConfiguration()) {


      JSONObject layerConfiguration = templateConfiguration;

      setTextContent(layerConfiguration.getString("textContentInUnicode"), layerConfiguration.getString("textContentInAscii"));

      // customFont is required here as well. An unknown font id falls back to the default font for
      // the same language.
      JSONObject customFont = layerConfiguration.getJSONObject("customFont");

      CustomFontLanguage language = CustomFontLanguage.from(customFont.getString("language"));
      CustomFont customFontObj = CustomFontsManager.getSharedInstance(editor.parentActivity, language).getCustomFontFromId(customFont.getString("id"));
      if (customFontObj == null) {
        customFontObj = CustomFontsManager.getSharedInstance(editor.parentActivity, language).getDefaultCustomFont();
      }
      setCustomFont(customFontObj);

      if (layerConfiguration.has("textSize")) {
        setTextSize(layerConfiguration.getInt("textSize"));
      }
      if (layerConfiguration.has("selectedLineSpacing")) {
        setSelectedLineSpacing((float) layerConfiguration.getDouble("selectedLineSpacing"));
      }
      if (layerConfiguration.has("selectedLetterSpacing")) {
        setSelectedLetterSpacing((float) layerConfiguration.getDouble("selectedLetterSpacing"));
      }
      if (layerConfiguration.has("textColor")) {
        setTextColor(layerConfiguration.getInt("textColor"));
      }

      // All four shadow keys are required once a radius is present, and they bypass the LATEST_
      // shadow values.
      if (layerConfiguration.has("outerShadowRadius")) {
        this.outerShadowRadius = layerConfiguration.getInt("outerShadowRadius");
        this.outerShadowY = layerConfiguration.getInt("outerShadowY");
        this.outerShadowX = layerConfiguration.getInt("outerShadowX");
        this.outerShadowColor = layerConfiguration.getInt("outerShadowColor");
        updateShadowOfElement();
      }

      if (layerConfiguration.has("outlineColor")) {
        setSelectedOutlineColor(layerConfiguration.getInt("outlineColor"));
      }


      if (layerConfiguration.has("isUnderline")) {
        setIsUnderline(layerConfiguration.getBoolean("isUnderline"));
      }
      if (layerConfiguration.has("isStrikeThrough")) {
        setIsStrikeThrough(layerConfiguration.getBoolean("isStrikeThrough"));
      }

      if (layerConfiguration.has("selectedOutlineWidth")) {
        // Uses the same word and number forms as the saved-state parser; a value that cannot be
        // parsed gives width 0.
        String newOutlineWidth = layerConfiguration.getString("selectedOutlineWidth");
        int newOutlineWidthParsed = 0;
        switch (newOutlineWidth) {
          case "none":
            newOutlineWidthParsed = 0;
            break;
          case "thin":
            newOutlineWidthParsed = 3;
            break;
          case "thick":
            newOutlineWidthParsed = 6;
            break;
          default:
            try {
              newOutlineWidthParsed = Integer.parseInt(newOutlineWidth);
            } catch (Exception e) {
              log("Error parsing newOutlineWidthParsed " + newOutlineWidth);
              e.printStackTrace();
            }
        }
        setSelectedOutlineWidth(newOutlineWidthParsed);


        // NOTE : Previously set value should be overwritten
      }

      if (layerConfiguration.has("selectedTextAlignmentHorizontal")) {
        setSelectedTextAlignmentHorizontal(layerConfiguration.getString("selectedTextAlignmentHorizontal"));
        // NOTE : Previously set value should be overwritten
      }

      if (layerConfiguration.has("selectedTextAlignmentVertical")) {
        setSelectedTextAlignmentVertical(layerConfiguration.getString("selectedTextAlignmentVertical"));
        // NOTE : Previously set value should be overwritten
      }
      // A missing angle resets the curving to 0 rather than keeping the current angle.
      setSelectedCurvingAngle(layerConfiguration.optInt("selectedCurvingAngle", 0));


      if (layerConfiguration.has("textPattern")) {
        updateTextPattern(PatternItem.fromFileName(context, layerConfiguration.getString("textPattern")));
      }


      if (layerConfiguration.has("isTextPatternAnimationEnabled")) {
        isTextPatternAnimationEnabled = layerConfiguration.getBoolean("isTextPatternAnimationEnabled");
      }

      if (layerConfiguration.has("textPatternAnimationSettings")) {
        setTextPatternAnimationSettings(layerConfiguration.getJSONArray("textPatternAnimationSettings"));
        if (isTextPatternAnimationEnabled) {
          if (selectedAnimation != null) {
            selectedAnimation.setTextPattenAnimationSettings(getTextPatternAnimationSettings());
          }
        }
      }


      isParsedSuccessfully = true;
    }


    return isParsedSuccessfully;
  }

  @Override
  @CallSuper
  protected JSONObject toJsonObject() throws JSONException {
    // Export Data : Data which can be saved From Editor

    JSONObject config = super.toJsonObject();
    config.put("textSize", textSize);
    config.put("textColor", textColor);
    config.put("outlineColor", outlineColor);

    config.put("isUnderline", isUnderline);
    config.put("isStrikeThrough", isStrikeThrough);



    // Written as an int; the parsers accept this as well as the older word forms.
    config.put("selectedOutlineWidth", selectedOutlineWidth);


    config.put("selectedLineSpacing", selectedLineSpacing);
    config.put("selectedLetterSpacing", selectedLetterSpacing);

    config.put("outerShadowX", this.outerShadowX);
    config.put("outerShadowY", this.outerShadowY);
    config.put("outerShadowColor", this.outerShadowColor);
    config.put("outerShadowRadius", this.outerShadowRadius);

    config.put("selectedTextAlignmentHorizontal", selectedTextAlignmentHorizontal);
    config.put("selectedTextAlignmentVertical", selectedTextAlignmentVertical);

    config.put("textContentInUnicode", textContentInUnicode);
    config.put("textContentInAscii", textContentInAscii);
    config.put("customFont", customFont.toJsonObject());

    config.put("selectedCurvingAngle", selectedCurvingAngle);

    if (this.textPattern != null) {
      config.put("textPattern", textPattern);
    }

    if (textPatternAnimationSettings != null) {
      JSONArray textPatternAnimationSettingsArr = new JSONArray();

      for (Integer rotation : textPatternAnimationSettings) {
        textPatternAnimationSettingsArr.put(rotation);
      }
      config.put("textPatternAnimationSettings", textPatternAnimationSettingsArr);

    }

    config.put("isTextPatternAnimationEnabled", isTextPatternAnimationEnabled);

    return config;
  }

  @Override
  @CallSuper
  protected JSONObject toStyleJsonObject() throws JSONException {

    // Same as toJsonObject without the animation keys. Both text forms are still written, but
    // setCurrentPreset does not read them back, so applying a preset keeps the layer's own text.
    JSONObject config = super.toStyleJsonObject();
    config.put("textSize", textSize);
    config.put("textColor", textColor);
    config.put("outlineColor", outlineColor);

    config.put("isUnderline", isUnderline);
    config.put("isStrikeThrough", isStrikeThrough);



    config.put("selectedOutlineWidth", selectedOutlineWidth);


    config.put("selectedLineSpacing", selectedLineSpacing);
    config.put("selectedLetterSpacing", selectedLetterSpacing);

    config.put("outerShadowX", this.outerShadowX);
    config.put("outerShadowY", this.outerShadowY);
    config.put("outerShadowColor", this.outerShadowColor);
    config.put("outerShadowRadius", this.outerShadowRadius);

    config.put("selectedTextAlignmentHorizontal", selectedTextAlignmentHorizontal);
    config.put("selectedTextAlignmentVertical", selectedTextAlignmentVertical);

    config.put("textContentInUnicode", textContentInUnicode);
    config.put("textContentInAscii", textContentInAscii);
    config.put("customFont", customFont.toJsonObject());

    config.put("selectedCurvingAngle", selectedCurvingAngle);

    if (this.textPattern != null) {
      config.put("textPattern", textPattern);
    }

    return config;
  }

  @Override
  @CallSuper
  public boolean setCurrentPreset(JSONObject layerConfiguration) throws JSONException {
    boolean isParsedSuccessfully = false;
    // Applies a saved style once the superclass accepts it, using the parsers' rules for font,
    // size, spacing, colours, shadow, outline, alignment, curving and pattern. Text content and
    // the animation keys are ignored. customFont is required, and since most values go through the
    // setters, the LATEST_ statics follow the preset.
    if (super.setCurrentPreset(layerConfiguration)) {
      JSONObject customFont = layerConfiguration.getJSONObject("customFont");

      CustomFontLanguage language = CustomFontLanguage.from(customFont.getString("language"));
      CustomFont customFontObj = CustomFontsManager.getSharedInstance(editor.parentActivity, language).getCustomFontFromId(customFont.getString("id"));
      if (customFontObj == null) {
        customFontObj = CustomFontsManager.getSharedInstance(editor.parentActivity, language).getDefaultCustomFont();
      }
      setCustomFont(customFontObj);

      if (layerConfiguration.has("textSize")) {
        setTextSize(layerConfiguration.getInt("textSize"));
      }
      if (layerConfiguration.has("selectedLineSpacing")) {
        setSelectedLineSpacing((float) layerConfiguration.getDouble("selectedLineSpacing"));
      }
      if (layerConfiguration.has("selectedLetterSpacing")) {
        setSelectedLetterSpacing((float) layerConfiguration.getDouble("selectedLetterSpacing"));
      }
      if (layerConfiguration.has("textColor")) {
        setTextColor(layerConfiguration.getInt("textColor"));
      }

      // As in the parsers, a radius requires X, Y and colour, and the shadow is rebuilt straight
      // away.
      if (layerConfiguration.has("outerShadowRadius")) {
        this.outerShadowRadius = layerConfiguration.getInt("outerShadowRadius");
        this.outerShadowY = layerConfiguration.getInt("outerShadowY");
        this.outerShadowX = layerConfiguration.getInt("outerShadowX");
        this.outerShadowColor = layerConfiguration.getInt("outerShadowColor");
        updateShadowOfElement();
      }

      if (layerConfiguration.has("outlineColor")) {
        setSelectedOutlineColor(layerConfiguration.getInt("outlineColor"));
      }


      if (layerConfiguration.has("isUnderline")) {
        setIsUnderline(layerConfiguration.getBoolean("isUnderline"));
      }
      if (layerConfiguration.has("isStrikeThrough")) {
        setIsStrikeThrough(layerConfiguration.getBoolean("isStrikeThrough"));
      }

      if (layerConfiguration.has("selectedOutlineWidth")) {
        String newOutlineWidth = layerConfiguration.getString("selectedOutlineWidth");
        int newOutlineWidthParsed = 0;
        switch (newOutlineWidth) {
          case "none":
            newOutlineWidthParsed = 0;
            break;
          case "thin":
            newOutlineWidthParsed = 3;
            break;
          case "thick":
            newOutlineWidthParsed = 6;
            break;
          default:
            try {
              newOutlineWidthParsed = Integer.parseInt(newOutlineWidth);
            } catch (Exception e) {
              log("Error parsing newOutlineWidthParsed " + newOutlineWidth);
              e.printStackTrace();
            }
        }
        setSelectedOutlineWidth(newOutlineWidthParsed);


        // NOTE : Previously set value should be overwritten
      }

      if (layerConfiguration.has("selectedTextAlignmentHorizontal")) {
        setSelectedTextAlignmentHorizontal(layerConfiguration.getString("selectedTextAlignmentHorizontal"));
        // NOTE : Previously set value should be overwritten
      }

      if (layerConfiguration.has("selectedTextAlignmentVertical")) {
        setSelectedTextAlignmentVertical(layerConfiguration.getString("selectedTextAlignmentVertical"));
        // NOTE : Previously set value should be overwritten
      }
      // A preset without an angle resets the curving to 0.
      setSelectedCurvingAngle(layerConfiguration.optInt("selectedCurvingAngle", 0));


      // A preset without a pattern keeps the layer's current pattern, because the pattern is never
      // cleared here.
      if (layerConfiguration.has("textPattern")) {
        updateTextPattern(PatternItem.fromFileName(context, layerConfiguration.getString("textPattern")));
      }


      isParsedSuccessfully = true;
    }


    return isParsedSuccessfully;
  }
}
