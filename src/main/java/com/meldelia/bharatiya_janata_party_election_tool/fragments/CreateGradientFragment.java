/*
 * Runs a full-screen dialog where the user builds a gradient of two to five colors, with either a
 * direction or a radial mode that uses an adjustable radius. It starts from the selected layer's
 * gradient, the editor's background gradient, or a stored gradient. Every control edit writes the
 * selected* fields, then rebuilds latestGradientDrawableV2 from them and paints it on the preview
 * frame, so those fields and that drawable are the state all handlers share. Saved and sample
 * gradients are JSON arrays in shared preferences, listed in one strip with saved ones first, and
 * tapping any entry loads it into the controls. OK hands the built gradient to the listener, while
 * cancel and both back paths report cancellation, and each of these then dismisses; views must be
 * bound in initializeControls before any update method runs.
 */
package com.meldelia.bharatiya_janata_party_election_tool.fragments;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Editor;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Layer;
import com.meldelia.bharatiya_janata_party_election_tool.utils.GradientDrawableV2;
import com.meldelia.bharatiya_janata_party_election_tool.widgets.colorpicker.AmbilWarnaDialogV2;
import com.meldelia.boilerplate.base.FbbDialogFragment;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.UserRegistrationManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import yuku.ambilwarna.AmbilWarnaDialogV1;

/**
 * Keeps its editor, layer and listener only in fields filled by newInstance. The OK, cancel,
 * back-arrow and system back paths all call parentListener before dismissing, so it must be
 * non-null whenever the dialog is open.
 */
public class CreateGradientFragment extends FbbDialogFragment {


    /**
     * Dependencies are set as fields rather than arguments, so a fragment the system recreates
     * (for example on rotation) has no editor or listener and closes in onCreate.
     */
    public static CreateGradientFragment newInstance(Editor editor, Layer selectedLayer, CreateGradientFragmentListener createGradientFragmentListener) {
        CreateGradientFragment createGradientFragment = new CreateGradientFragment();
        createGradientFragment.parentListener = createGradientFragmentListener;
        createGradientFragment.editor = editor;
        createGradientFragment.selectedLayer = selectedLayer;
        return createGradientFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Widens the window to match its parent in both directions after super.onStart so the
        // dialog covers the screen; getDialog can be null when the fragment is not shown as a
        // dialog, which the check covers.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize later falls back to editor.getBackgroundGradient, so without an editor the
        // fragment closes before any view is built.
        if (editor == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The anonymous Dialog subclass sends the system back key through handleBackPressed, so a
        // back-key close is reported to the listener as a cancellation instead of closing
        // silently.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // requestFeature is called on the freshly built dialog, before any content is set, as the
        // platform requires; the transparent window background lets the inflated layout's own
        // background show.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }


    @Override @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must exist before initialize runs, because every control lookup in initialize
        // goes through rootView.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }


    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_create_gradient, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // Buttons are wired before the controls. The starting gradient is the selected layer's
        // gradient when a layer was given, otherwise the editor's background gradient; a null from
        // either is replaced in initializeControls by a stored gradient.
        initializeVariables();
        initializeButtons();
        if (selectedLayer != null) {
            initializeControls(selectedLayer.getSelectedBackgroundGradient());
        } else {
            initializeControls(editor.getBackgroundGradient());
        }
    }

    @Override
    protected void initializeButtons() {
        // The back arrow and Cancel take the same path as the system back key: notify
        // cancellation, then dismiss.
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackPressed();
            }
        });
        rootView.findViewById(R.id.llCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackPressed();
            }
        });
        rootView.findViewById(R.id.llOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes latestGradientDrawableV2, the drawable most recently built from the
                // controls and shown in the preview.
                parentListener.onCreateGradientDone(latestGradientDrawableV2);
                dismiss();
            }
        });
        rootView.findViewById(R.id.llSaveToSampleGradients).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends the current gradient to the stored list and rebuilds the strip, where it
                // then shows as the first saved entry.
                addToSavedGradients(latestGradientDrawableV2);
            }
        });
        // The JSON share button is made visible and wired only for template admins; for other
        // users it keeps whatever visibility the layout gives it. The JSON is indented by two
        // spaces, and any failure while serialising or sharing is only logged.
        if (UserRegistrationManager.getInstance(getActivity()).isTemplateAdmin()) {
            rootView.findViewById(R.id.tvShareJsonOfGradient).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.tvShareJsonOfGradient).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (latestGradientDrawableV2 != null) {
                        try {
                            FbbUtils.showNativeShareMenuForSharingText(
                                    getActivity(), latestGradientDrawableV2.toJsonObject().toString(2),
                                    "Share Json", true, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
        }
    }

    /**
     * Shared cancel path for the back arrow, Cancel and the system back key.
     */
    private void handleBackPressed() {
        parentListener.onCreateGradientCancelled();
        dismiss();
    }

    @Override
    protected void initializeVariables() {


    }

    /**
     * All controls are bound first because updateUiControlsBasedOnCurrentSelectedConfiguration
     * writes into them. initializeSampleGradients both fills the strip and supplies the fallback
     * starting gradient.
     */
    private void initializeControls(GradientDrawableV2 gradientDrawableV2) {
        flGradientPreview = rootView.findViewById(R.id.flGradientPreview);

        initializeGradientDirectionTable();
        initializeGradientAngleSeekBar();
        initializeGradientColorPickers();
        GradientDrawableV2 defaultValueToSelect = initializeSampleGradients();

        // A null starting gradient falls back to the newest saved gradient, or to the first sample
        // when nothing is saved.
        if (gradientDrawableV2 != null) {
            latestGradientDrawableV2 = gradientDrawableV2;
        } else {
            latestGradientDrawableV2 = defaultValueToSelect;
        }

        // From here the selected* fields are the source for every rebuild. The starting drawable
        // is painted as it is and is replaced only when a control changes.
        selectedGradientColor_1 = latestGradientDrawableV2.color1;
        selectedGradientColor_2 = latestGradientDrawableV2.color2;
        selectedGradientColor_3 = latestGradientDrawableV2.color3;
        selectedGradientColor_4 = latestGradientDrawableV2.color4;
        selectedGradientColor_5 = latestGradientDrawableV2.color5;
        selectedGradientOrientation = latestGradientDrawableV2.orientation;
        selectedGradientRadius = latestGradientDrawableV2.radius;
        selectedGradientNumberOfColors = latestGradientDrawableV2.numberOfColors;

        latestGradientDrawableV2.onBackgroundOf(flGradientPreview);


        // Pushing values into the controls can fire their listeners. Checking a different radio
        // button runs onCheckedChanged, and a changed seek bar progress runs onProgressChanged,
        // and each of these rebuilds latestGradientDrawableV2 from the fields.
        updateUiControlsBasedOnCurrentSelectedConfiguration();
    }

    /**
     * Frame whose background shows latestGradientDrawableV2; it is bound in initializeControls and
     * repainted by updateGradientPreview().
     */
    FrameLayout flGradientPreview;

    /**
     * Copies the selected* fields into the swatches, the count radio group, the angle seek bar and
     * the direction grid. The count button is found by position, count minus two, so a count of 2
     * checks the first child. Counts must stay between 2 and 5, and the group's buttons must stay
     * in that order.
     */
    private void updateUiControlsBasedOnCurrentSelectedConfiguration() {

        vGradientColor1.setBackgroundColor(selectedGradientColor_1);
        vGradientColor2.setBackgroundColor(selectedGradientColor_2);

        // A slot value of -1, which several samples give for slots beyond their color count,
        // leaves that swatch with its current background.
        if (selectedGradientColor_3 != -1) {
            vGradientColor3.setBackgroundColor(selectedGradientColor_3);
        }
        if (selectedGradientColor_4 != -1) {
            vGradientColor4.setBackgroundColor(selectedGradientColor_4);
        }
        if (selectedGradientColor_5 != -1) {
            vGradientColor5.setBackgroundColor(selectedGradientColor_5);
        }


        ((RadioButton) rgGradientNumberOfColors.getChildAt(selectedGradientNumberOfColors - 2)).setChecked(true);

        // Progress holds the radius in steps of ten. For example, a radius of 617 shows as 61, and
        // any later move of the bar writes the progress times ten, so 61 becomes 610.
        sbGradientAngle.setProgress(selectedGradientRadius / 10);

        // A null orientation highlights the radial button and reveals the angle row; the swatch
        // count is then applied.
        updateSelectedGradientDirectionUi(selectedGradientOrientation);
        updateSelectedNumberOfColorsUi(selectedGradientNumberOfColors);
    }


    /**
     * Grid of direction buttons laid out in TableRows; highlighting walks it row by row.
     */
    TableLayout tlGradientDirectionButtons;

    /**
     * Each directional button's tag must be the name of a GradientDrawable.Orientation constant,
     * because the shared listener reads it with valueOf, which throws for any other string. The
     * radial button has its own listener and stands for a null orientation.
     */
    private void initializeGradientDirectionTable() {
        tlGradientDirectionButtons = rootView.findViewById(R.id.tlGradientDirectionButtons);

        // set listener
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GradientDrawable.Orientation orientation = GradientDrawable.Orientation.valueOf(v.getTag().toString());
                // The preview is rebuilt first, which stores the new orientation in
                // selectedGradientOrientation, and then the grid highlight follows.
                updateGradientPreview_Direction(orientation);
                updateSelectedGradientDirectionUi(orientation);
            }
        };
        final View.OnClickListener listenerForRadial = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null orientation marks radial mode, the only mode in which the angle seek bar
                // row is shown.
                updateGradientPreview_Direction(null);
                updateSelectedGradientDirectionUi(null);

            }
        };
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_BR_TL).setOnClickListener(listener);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_BOTTOM_TOP).setOnClickListener(listener);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_BL_TR).setOnClickListener(listener);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_RIGHT_LEFT).setOnClickListener(listener);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_RADIAL).setOnClickListener(listenerForRadial);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_LEFT_RIGHT).setOnClickListener(listener);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_TR_BL).setOnClickListener(listener);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_TOP_BOTTOM).setOnClickListener(listener);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_TL_BR).setOnClickListener(listener);

    }

    /**
     * Each child of the table must be a TableRow. Every cell is dimmed to 0.4 alpha and 75% scale,
     * then the cell whose tag equals the orientation's name is restored to full alpha and size.
     */
    private void updateSelectedGradientDirectionUi(GradientDrawable.Orientation selectedGradientOrientation) {
        for (int i = 0; i < tlGradientDirectionButtons.getChildCount(); i++) {
            TableRow tableRow = (TableRow) tlGradientDirectionButtons.getChildAt(i);
            for (int j = 0; j < tableRow.getChildCount(); j++) {
                View innerButton = tableRow.getChildAt(j);

                innerButton.setAlpha(0.4f);
                innerButton.setScaleX(0.75f);
                innerButton.setScaleY(0.75f);

                if (selectedGradientOrientation != null) {
                    if (selectedGradientOrientation.name().equals("" + innerButton.getTag())) {
                        innerButton.setAlpha(1.0f);
                        innerButton.setScaleX(1.0f);
                        innerButton.setScaleY(1.0f);
                    }
                }
            }
        }
        // For a null orientation no tag matches in the loop, so the radial button is restored by
        // its id.
        if (selectedGradientOrientation == null) {
            View innerButton = tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_RADIAL);
            innerButton.setAlpha(1.0f);
            innerButton.setScaleX(1.0f);
            innerButton.setScaleY(1.0f);
        }

        // The angle row is the seek bar's parent view; it is visible only in radial mode and gone
        // for any direction.
        if (selectedGradientOrientation == null) {
            ((View) sbGradientAngle.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) sbGradientAngle.getParent()).setVisibility(View.GONE);
        }

    }

    /**
     * Radius control; bound in initializeGradientAngleSeekBar and set from the radius in
     * updateUiControlsBasedOnCurrentSelectedConfiguration.
     */
    SeekBar sbGradientAngle;

    /**
     * Any progress change, including a programmatic setProgress (which reports fromUser as false),
     * becomes progress times ten as the new radius and rebuilds the preview. For example, progress
     * 25 gives a radius of 250.
     */
    private void initializeGradientAngleSeekBar() {
        sbGradientAngle = rootView.findViewById(R.id.sbGradientAngle);

        sbGradientAngle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                log("onProgressChanged sbGradientAngle : " + i);
                updateGradientPreview_Angle(i * 10);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                log("onStartTrackingTouch sbGradientAngle");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                log("onStopTrackingTouch sbGradientAngle");
            }
        });
    }

    /**
     * Radio group for the color count; its children are addressed by position as count minus two.
     */
    RadioGroup rgGradientNumberOfColors;

    View vGradientColor1;
    View vGradientColor2;
    View vGradientColor3;
    View vGradientColor4;
    View vGradientColor5;
    /**
     * The same five swatches, indexed 0 to 4, so updateSelectedNumberOfColorsUi can toggle them by
     * position.
     */
    View[] vGradientColors;

    private void initializeGradientColorPickers() {
        rgGradientNumberOfColors = rootView.findViewById(R.id.rgGradientNumberOfColors);
        rgGradientNumberOfColors.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Maps the checked button to a count of 2 to 5. Any other id leaves the count
                // unchanged, but the swatches and preview are still refreshed.
                switch (checkedId) {
                    case R.id.rbGradientNumberOfColors_2:
                        selectedGradientNumberOfColors = 2;
                        break;
                    case R.id.rbGradientNumberOfColors_3:
                        selectedGradientNumberOfColors = 3;
                        break;
                    case R.id.rbGradientNumberOfColors_4:
                        selectedGradientNumberOfColors = 4;
                        break;
                    case R.id.rbGradientNumberOfColors_5:
                        selectedGradientNumberOfColors = 5;
                        break;
                }
                updateSelectedNumberOfColorsUi(selectedGradientNumberOfColors);
                // Only the count changes here. Colors in slots that become hidden stay in the
                // fields and return if the count is raised again.
                updateGradientPreview();
            }
        });

        vGradientColor1 = rootView.findViewById(R.id.vGradientColor1);
        vGradientColor2 = rootView.findViewById(R.id.vGradientColor2);
        vGradientColor3 = rootView.findViewById(R.id.vGradientColor3);
        vGradientColor4 = rootView.findViewById(R.id.vGradientColor4);
        vGradientColor5 = rootView.findViewById(R.id.vGradientColor5);
        vGradientColors = new View[]{vGradientColor1, vGradientColor2, vGradientColor3, vGradientColor4, vGradientColor5};

        // Each swatch opens the picker seeded with its slot's current color. On a chosen color,
        // the preview is rebuilt with it, which also stores it in the matching field, and then the
        // swatch is painted. The five swatch listeners differ only in their slot.
        vGradientColor1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSolidColorChooserDialog(selectedGradientColor_1, new OnColorChosenListener() {
                    @Override
                    public void onColorChosen(int color) {
                        updateGradientPreview_Color1(color);
                        vGradientColor1.setBackgroundColor(color);
                    }
                });
            }
        });


        vGradientColor2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSolidColorChooserDialog(selectedGradientColor_2, new OnColorChosenListener() {
                    @Override
                    public void onColorChosen(int color) {
                        updateGradientPreview_Color2(color);
                        vGradientColor2.setBackgroundColor(color);
                    }
                });
            }
        });


        vGradientColor3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSolidColorChooserDialog(selectedGradientColor_3, new OnColorChosenListener() {
                    @Override
                    public void onColorChosen(int color) {
                        updateGradientPreview_Color3(color);
                        vGradientColor3.setBackgroundColor(color);
                    }
                });
            }
        });


        vGradientColor4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSolidColorChooserDialog(selectedGradientColor_4, new OnColorChosenListener() {
                    @Override
                    public void onColorChosen(int color) {
                        updateGradientPreview_Color4(color);
                        vGradientColor4.setBackgroundColor(color);
                    }
                });
            }
        });


        vGradientColor5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSolidColorChooserDialog(selectedGradientColor_5, new OnColorChosenListener() {
                    @Override
                    public void onColorChosen(int color) {
                        updateGradientPreview_Color5(color);
                        vGradientColor5.setBackgroundColor(color);
                    }
                });
            }
        });
    }

    /**
     * Hides all five swatches, then shows the first n. For example, n = 3 leaves swatches 1 to 3
     * visible and 4 to 5 gone. n must be at most 5, the length of vGradientColors.
     */
    private void updateSelectedNumberOfColorsUi(int selectedGradientNumberOfColors) {
        int i = 0;
        for (i = 0; i < vGradientColors.length; i++) {
            vGradientColors[i].setVisibility(View.GONE);
        }

        for (i = 0; i < selectedGradientNumberOfColors; i++) {
            vGradientColors[i].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the picker with editor, the starting color and a true flag. On OK, a color equal to
     * -13724488 is dropped without notice; any other color is added to the picker's recently
     * selected colors and handed to the listener. Cancel does nothing.
     */
    public void showSolidColorChooserDialog(int backgroundColor, final OnColorChosenListener listener) {
        AmbilWarnaDialogV2 dialog = new AmbilWarnaDialogV2(editor, backgroundColor, true,
                new AmbilWarnaDialogV1.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(AmbilWarnaDialogV1 dialog, int color) {
                        if (color != -13724488) {
                            AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(color);
                            listener.onColorChosen(color);
                        }
                    }

                    @Override
                    public void onCancel(AmbilWarnaDialogV1 dialog) {
                    }
                });

        dialog.show();
    }


    /**
     * Strip holding saved gradient views first, then sample gradient views;
     * removeFromSavedGradients relies on that order.
     */
    LinearLayout llSampleGradients;

    /**
     * Rebuilds the strip from scratch, and removeAllViews keeps repeated calls, such as the one
     * after saving, from duplicating entries. It returns the gradient initializeControls uses when
     * no starting gradient was given.
     */
    private GradientDrawableV2 initializeSampleGradients() {
        llSampleGradients = rootView.findViewById(R.id.llSampleGradients);
        llSampleGradients.removeAllViews();

        ArrayList<GradientDrawableV2> savedGradients = getSavedGradients(getActivity());
        for (GradientDrawableV2 savedGradient : savedGradients) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.item_sample_gradient, llSampleGradients, false);
            llSampleGradients.addView(view);

            FbbUtils.log("Saved gradient : " + savedGradient);
            savedGradient.onBackgroundOf(view);
            // The tag carries the gradient, so the click and long-press handlers read it from the
            // pressed view instead of the loop variable.
            view.setTag(savedGradient);
            view.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    GradientDrawableV2 clickedGradient = (GradientDrawableV2) v.getTag();
                    if(clickedGradient != null) {
                        // Loading a tapped entry copies every value, including the color count,
                        // then refreshes the controls and rebuilds the preview.
                        updateGradientPreview(clickedGradient);
                    }
                }
            });


            // Long-press removal is set only on API 19 and above, because removeFromSavedGradients
            // uses JSONArray.remove(int), which was added in API level 19. Sample entries never
            // get a long-press.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        GradientDrawableV2 clickedGradient = (GradientDrawableV2) v.getTag();
                        if(clickedGradient != null) {
                            // The index is read when the view is pressed rather than captured when
                            // it was built, so it stays correct after earlier removals have
                            // shifted the views.
                            int indexOfMyView = llSampleGradients.indexOfChild(v);
                            removeFromSavedGradients(clickedGradient, indexOfMyView);
                        }
                        return true;
                    }
                });
            }
        }

        // Samples come from preferences when setSampleGradients has stored a list, and from
        // SAMPLE_GRADIENTS_JSON otherwise; this dialog cannot remove them.
        ArrayList<GradientDrawableV2> sampleGradients = getSampleGradients(getActivity());
        for (GradientDrawableV2 sampleGradient : sampleGradients) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.item_sample_gradient, llSampleGradients, false);
            llSampleGradients.addView(view);

            FbbUtils.log("Sample gradient : " + sampleGradient);
            sampleGradient.onBackgroundOf(view);
            view.setTag(sampleGradient);
            view.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    GradientDrawableV2 clickedGradient = (GradientDrawableV2) v.getTag();
                    if(clickedGradient != null) {
                        updateGradientPreview(clickedGradient);
                    }
                }
            });
        }

        // Prefers the newest saved gradient and otherwise takes the first sample; at least one of
        // the two lists must be non-empty.
        return savedGradients.size() > 0 ? savedGradients.get(0) : sampleGradients.get(0);
    }

    /**
     * Preference key for a replacement sample list; while it is unset, the built-in JSON below is
     * used.
     */
    private static final String SAMPLE_GRADIENTS_JSON_SHARED_PREFS = "SAMPLE_GRADIENTS_JSON_SHARED_PREFS";
    /**
     * Preference key for the user's saved gradients, a JSON array that new entries are appended
     * to, read with "[]" as its default.
     */
    private static final String SAVED_GRADIENTS_JSON_SHARED_PREFS = "SAVED_GRADIENTS_JSON_SHARED_PREFS";

    /**
     * Built-in samples in the same JSON shape as GradientDrawableV2.toJsonObject is read back
     * with: a color count, five color slots, a radius and an orientation name. The last two
     * entries carry no orientation key.
     */
    private static final String SAMPLE_GRADIENTS_JSON = "[\n" +
            "\t{\n" +
            "\t  \"numberOfColors\": 3,\n" +
            "\t  \"color1\": -2557775,\n" +
            "\t  \"color2\": -14650,\n" +
            "\t  \"color3\": -5051149,\n" +
            "\t  \"color4\": -4342339,\n" +
            "\t  \"color5\": -749647,\n" +
            "\t  \"radius\": 50,\n" +
            "\t  \"orientation\": \"BOTTOM_TOP\"\n" +
            "\t},\n" +
            "\t{\n" +
            "\t  \"numberOfColors\": 3,\n" +
            "\t  \"color1\": -15257790,\n" +
            "\t  \"color2\": -15317140,\n" +
            "\t  \"color3\": -14398358,\n" +
            "\t  \"color4\": -4342339,\n" +
            "\t  \"color5\": -749647,\n" +
            "\t  \"radius\": 1000,\n" +
            "\t  \"orientation\": \"TL_BR\"\n" +
            "\t},\t\n" +
            "\t{\n" +
            "\t  \"numberOfColors\": 5,\n" +
            "\t  \"color1\": -65536,\n" +
            "\t  \"color2\": -5308161,\n" +
            "\t  \"color3\": -16766209,\n" +
            "\t  \"color4\": -14156032,\n" +
            "\t  \"color5\": -7680,\n" +
            "\t  \"radius\": 617,\n" +
            "\t  \"orientation\": \"LEFT_RIGHT\"\n" +
            "\t},\n" +
            "\t{\n" +
            "\t  \"numberOfColors\": 2,\n" +
            "\t  \"color1\": -14702892,\n" +
            "\t  \"color2\": -1955189,\n" +
            "\t  \"color3\": -1,\n" +
            "\t  \"color4\": -1,\n" +
            "\t  \"color5\": -1,\n" +
            "\t  \"radius\": 50,\n" +
            "\t  \"orientation\": \"LEFT_RIGHT\"\n" +
            "\t},\n" +
            "\t{\n" +
            "\t  \"numberOfColors\": 4,\n" +
            "\t  \"color1\": -14895465,\n" +
            "\t  \"color2\": -15471882,\n" +
            "\t  \"color3\": -14307462,\n" +
            "\t  \"color4\": -16597527,\n" +
            "\t  \"color5\": -1,\n" +
            "\t  \"radius\": 1000,\n" +
            "\t  \"orientation\": \"BR_TL\"\n" +
            "\t},\n" +
            "\t{\n" +
            "\t  \"numberOfColors\": 3,\n" +
            "\t  \"color1\": -3171184,\n" +
            "\t  \"color2\": -762880,\n" +
            "\t  \"color3\": -16777216,\n" +
            "\t  \"color4\": -1,\n" +
            "\t  \"color5\": -1,\n" +
            "\t  \"radius\": 50,\n" +
            "\t  \"orientation\": \"TOP_BOTTOM\"\n" +
            "\t},\n" +
            "\t{\n" +
            "\t  \"numberOfColors\": 3,\n" +
            "\t  \"color1\": -13141263,\n" +
            "\t  \"color2\": -14199643,\n" +
            "\t  \"color3\": -8939049,\n" +
            "\t  \"color4\": -4342339,\n" +
            "\t  \"color5\": -749647,\n" +
            "\t  \"radius\": 50,\n" +
            "\t  \"orientation\": \"TL_BR\"\n" +
            "\t},\n" +
            "\t{\n" +
            "\t  \"numberOfColors\": 2,\n" +
            "\t  \"color1\": -15257790,\n" +
            "\t  \"color2\": -15909275,\n" +
            "\t  \"color3\": -879457,\n" +
            "\t  \"color4\": -4342339,\n" +
            "\t  \"color5\": -749647,\n" +
            "\t  \"radius\": 750\n" +
            "\t},\n" +
            "\t{\n" +
            "\t  \"numberOfColors\": 2,\n" +
            "\t  \"color1\": -2736293,\n" +
            "\t  \"color2\": -3989442,\n" +
            "\t  \"color3\": -756340,\n" +
            "\t  \"color4\": -4342339,\n" +
            "\t  \"color5\": -749647,\n" +
            "\t  \"radius\": 480\n" +
            "\t}\n" +
            "]";


    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void removeFromSavedGradients(GradientDrawableV2 gradientToRemove, int index) {
        try {
            JSONArray savedGradientsJsonArray = new JSONArray(FbbUtils.getStringFromSharedPreferences(getActivity(), SAVED_GRADIENTS_JSON_SHARED_PREFS, "[]"));
            // saved gradients are shown in reverse stored order (at most 16 of them), so map the view position back
            // Saved gradients are listed newest first and capped at 16, so a view index counts
            // back from the newest stored entry. Example: 20 stored, 16 shown, index 0 removes
            // stored entry 19. The mapping assumes saved gradient views occupy the first children
            // of llSampleGradients, ahead of the sample gradients.
            savedGradientsJsonArray.remove(savedGradientsJsonArray.length() - 1 - index);
            // The updated array is stored before the view is removed; if anything throws, the
            // error is only logged and the view stays.
            FbbUtils.saveToSharedPreferences(getActivity(), SAVED_GRADIENTS_JSON_SHARED_PREFS, savedGradientsJsonArray.toString());

            // Removing just this view keeps the rest of the strip in place; later views move down
            // one index, which matches the stored entries after the removal.
            llSampleGradients.removeViewAt(index);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The new entry goes to the end of the stored array, which getSavedGradients treats as the
     * newest, so it is listed first. If the array fails to parse, nothing is stored, but the strip
     * is still rebuilt.
     */
    public void addToSavedGradients(GradientDrawableV2 currentGradient) {
        try {
            JSONArray savedGradientsJsonArray = new JSONArray(FbbUtils.getStringFromSharedPreferences(getActivity(), SAVED_GRADIENTS_JSON_SHARED_PREFS, "[]"));
            savedGradientsJsonArray.put(currentGradient.toJsonObject());
            FbbUtils.saveToSharedPreferences(getActivity(), SAVED_GRADIENTS_JSON_SHARED_PREFS, savedGradientsJsonArray.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        initializeSampleGradients();
    }

    /**
     * Callback to the opener: onCreateGradientDone receives the built gradient on OK, and
     * onCreateGradientCancelled is called on each cancel or back path.
     */
    public interface CreateGradientFragmentListener {
        void onCreateGradientDone(GradientDrawableV2 gradientDrawableV2);

        void onCreateGradientCancelled();
    }

    /**
     * Filled only by newInstance; onCreate dismisses the fragment when it is null.
     */
    Editor editor;
    /**
     * May be null, in which case the editor's background gradient is edited instead.
     */
    Layer selectedLayer;

    CreateGradientFragmentListener parentListener;

    /**
     * Gradient last built from the selected* fields; OK returns it, Save stores it and Share
     * serialises it.
     */
    GradientDrawableV2 latestGradientDrawableV2;

    /**
     * These defaults are replaced in initializeControls before any control reads them.
     */
    int selectedGradientColor_1 = Color.BLUE;
    int selectedGradientColor_2 = Color.RED;
    int selectedGradientColor_3 = Color.WHITE;
    int selectedGradientColor_4 = Color.WHITE;
    int selectedGradientColor_5 = Color.WHITE;
    int selectedGradientNumberOfColors = 2;
    GradientDrawable.Orientation selectedGradientOrientation = GradientDrawable.Orientation.LEFT_RIGHT;
    int selectedGradientRadius = 250;

    /**
     * A stored list replaces the built-in samples. If parsing fails partway, the gradients read
     * before the failure are still returned.
     */
    private static ArrayList<GradientDrawableV2> getSampleGradients(Context context) {
        ArrayList<GradientDrawableV2> gradientDrawables = new ArrayList<>();

        try {
            JSONArray gradientJsonArray = new JSONArray(FbbUtils.getStringFromSharedPreferences(context, SAMPLE_GRADIENTS_JSON_SHARED_PREFS, SAMPLE_GRADIENTS_JSON));
            for (int i = 0; i < gradientJsonArray.length(); i++) {
                gradientDrawables.add(GradientDrawableV2.from(gradientJsonArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return gradientDrawables;
    }

    private static ArrayList<GradientDrawableV2> getSavedGradients(Context context) {
        ArrayList<GradientDrawableV2> gradientDrawables = new ArrayList<>();

        try {
            // Inserting each entry at index 0 reverses the stored order. For example, with 3
            // stored entries, i runs 0, 1, 2 and the list ends as entries 2, 1, 0, newest first.
            JSONArray gradientJsonArray = new JSONArray(FbbUtils.getStringFromSharedPreferences(context, SAVED_GRADIENTS_JSON_SHARED_PREFS, "[]"));
            for (int i = Math.max(0, gradientJsonArray.length() - 16); i < gradientJsonArray.length(); i++) {
                gradientDrawables.add(0, GradientDrawableV2.from(gradientJsonArray.getJSONObject(i)));

                // The loop stops once 16 entries are collected, starting from the newest 16 stored
                // entries. The mapping in removeFromSavedGradients counts back from the newest entry.
                if (gradientDrawables.size() > 15) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return gradientDrawables;
    }

    /**
     * Replaces the sample list for every later showing; an open strip changes only when
     * initializeSampleGradients runs again.
     */
    public static void setSampleGradients(Context context, JSONArray jsonArray) {
        FbbUtils.saveToSharedPreferences(context, SAMPLE_GRADIENTS_JSON_SHARED_PREFS, jsonArray.toString());
    }

    /**
     * The five color helpers and the direction and angle helpers each replace one value and pass
     * the others through unchanged; none of them touches the color count.
     */
    private void updateGradientPreview_Color1(int color) {
        updateGradientPreview(
                selectedGradientOrientation,
                selectedGradientRadius,
                color, selectedGradientColor_2, selectedGradientColor_3,
                selectedGradientColor_4, selectedGradientColor_5);
    }

    private void updateGradientPreview_Color2(int color) {
        updateGradientPreview(
                selectedGradientOrientation,
                selectedGradientRadius,
                selectedGradientColor_1, color, selectedGradientColor_3,
                selectedGradientColor_4, selectedGradientColor_5);
    }

    private void updateGradientPreview_Color3(int color) {
        updateGradientPreview(
                selectedGradientOrientation,
                selectedGradientRadius,
                selectedGradientColor_1, selectedGradientColor_2, color,
                selectedGradientColor_4, selectedGradientColor_5);
    }

    private void updateGradientPreview_Color4(int color) {
        updateGradientPreview(
                selectedGradientOrientation,
                selectedGradientRadius,
                selectedGradientColor_1, selectedGradientColor_2, selectedGradientColor_3,
                color, selectedGradientColor_5);
    }

    private void updateGradientPreview_Color5(int color) {
        updateGradientPreview(
                selectedGradientOrientation,
                selectedGradientRadius,
                selectedGradientColor_1, selectedGradientColor_2, selectedGradientColor_3,
                selectedGradientColor_4, color);
    }

    private void updateGradientPreview_Direction(GradientDrawable.Orientation newOrientation) {
        updateGradientPreview(
                newOrientation,
                selectedGradientRadius,
                selectedGradientColor_1, selectedGradientColor_2, selectedGradientColor_3,
                selectedGradientColor_4, selectedGradientColor_5);
    }


    private void updateGradientPreview_Angle(int newGradientAngle) {
        updateGradientPreview(
                selectedGradientOrientation,
                newGradientAngle,
                selectedGradientColor_1, selectedGradientColor_2, selectedGradientColor_3,
                selectedGradientColor_4, selectedGradientColor_5);
    }

    /**
     * Copies every value, including the count that the seven-value overload leaves alone. It
     * refreshes the controls, whose listeners may rebuild from the fields as they change, and then
     * rebuilds once more from the final fields.
     */
    private void updateGradientPreview(GradientDrawableV2 gradientDrawable) {
        this.selectedGradientOrientation = gradientDrawable.orientation;
        this.selectedGradientRadius = gradientDrawable.radius;
        this.selectedGradientColor_1 = gradientDrawable.color1;
        this.selectedGradientColor_2 = gradientDrawable.color2;
        this.selectedGradientColor_3 = gradientDrawable.color3;
        this.selectedGradientColor_4 = gradientDrawable.color4;
        this.selectedGradientColor_5 = gradientDrawable.color5;
        this.selectedGradientNumberOfColors = gradientDrawable.numberOfColors;

        updateUiControlsBasedOnCurrentSelectedConfiguration();
        updateGradientPreview();
    }

    /**
     * Stores the orientation, radius and five colors, then rebuilds; the color count keeps its
     * current value.
     */
    private void updateGradientPreview(GradientDrawable.Orientation newOrientation, int newGradientAngle, int color1, int color2, int color3, int color4, int color5) {
        this.selectedGradientOrientation = newOrientation;
        this.selectedGradientRadius = newGradientAngle;
        this.selectedGradientColor_1 = color1;
        this.selectedGradientColor_2 = color2;
        this.selectedGradientColor_3 = color3;
        this.selectedGradientColor_4 = color4;
        this.selectedGradientColor_5 = color5;

        log("updateGradientPreview : " + selectedGradientOrientation + " , " + selectedGradientRadius);
        log("updateGradientPreview colors : " + selectedGradientColor_1 + " , " + selectedGradientColor_2);
        log("updateGradientPreview colors : " + selectedGradientColor_3 + " , " + selectedGradientColor_4 + " , " + selectedGradientColor_5);
        updateGradientPreview();
    }

    /**
     * Builds a new drawable from the eight selected* fields on every call and paints it on
     * flGradientPreview, which must already be bound.
     */
    private void updateGradientPreview() {
        log("selectedGradientNumberOfColors : " + selectedGradientNumberOfColors);
        latestGradientDrawableV2 = new GradientDrawableV2(
                selectedGradientOrientation,
                selectedGradientNumberOfColors,
                selectedGradientColor_1,
                selectedGradientColor_2,
                selectedGradientColor_3,
                selectedGradientColor_4,
                selectedGradientColor_5,
                selectedGradientRadius);
        latestGradientDrawableV2.onBackgroundOf(flGradientPreview);
    }

    /**
     * Receives the color picked in showSolidColorChooserDialog; each swatch passes its own
     * implementation.
     */
    private interface OnColorChosenListener {
        void onColorChosen(int color);
    }
}
