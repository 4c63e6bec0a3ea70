/*
 * Shows a full-screen dialog for drawing a pencil sketch, either on a blank square canvas (INSERT)
 * or on top of an existing layer's bitmap (UPDATE). The caller creates it with newInstance, which
 * sets the mode, the listener, the layer and the base bitmap. onCreateView builds the stroke color
 * and size controls and the buttons, then resetUi picks the mode-specific header and button. About
 * 500 ms later it builds the DrawableView inside the container. Insert, update and cancel each
 * report to the listener, then call its Always callback, set mode to NONE and dismiss the dialog.
 */
package com.meldelia.bharatiya_janata_party_election_tool.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Editor;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Layer;
import com.meldelia.bharatiya_janata_party_election_tool.editor.PencilSketchLayer;
import com.meldelia.bharatiya_janata_party_election_tool.widgets.colorpicker.AmbilWarnaDialogV2;
import com.meldelia.boilerplate.base.FbbDialogFragment;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.Size;

import me.panavtec.drawableview.DrawableView;
import me.panavtec.drawableview.DrawableViewConfig;

import yuku.ambilwarna.AmbilWarnaDialogV1;

/**
 * Dialog fragment for drawing a new pencil sketch or drawing over an existing layer's bitmap
 */
public class AddOrEditPencilSketchFragment extends FbbDialogFragment {
	
	public static final float DEFAULT_STROKE_SIZE = 20.f;
	public static final int DEFAULT_STROKE_COLOR = Color.BLACK ;
	private static final String ARG_MODE = "mode";
	/**
	 * Stays null until the delayed updateSizeOfDrawingView runs, so the stroke setters check it
	 * before pushing color or width to the canvas.
	 */
	DrawableViewConfig dvCanvasConfig ;

	public static enum Mode {
		INSERT,
		UPDATE,
		NONE
	}
	
	/**
	 * NONE is set after any insert, update or cancel, so later back presses are ignored.
	 */
	Mode mode ;
	
	
	TextView tvHeaderDisplayName;

	Bitmap selectedBaseBitmap ;
	Layer selectedLayer ;

	/**
	 * Replaced by DEFAULT_STROKE_COLOR during initialize, before the dialog is visible.
	 */
	int selectedStrokeColor = Color.TRANSPARENT ;
	/**
	 * Replaced by DEFAULT_STROKE_SIZE (20) during initialize; after that it always lies between 10
	 * and 100.
	 */
	float selectedStrokeSize = 8.f ;
	
	ImageView imgStrokeColorPreview ;
	EditText etStrokeSize ;
	SeekBar sbStrokeSize ;
	
	DrawableView dvCanvas ;
	
	private View imgBackButton ;
	private View llInsertButton ;
	private View llUpdateButton ;
	private View llUndoButton ;
	
	AddOrEditPencilSketchFragmentListener parentListener ;

	public AddOrEditPencilSketchFragment() {
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflateRootView(inflater, container);
		initialize();
		return rootView ;
	}



	@Override
	protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_add_or_edit_pencil_sketch, container, false);
	}

	@Override
	protected void initialize() {
		// Views must be looked up first because resetUi writes to the header and the insert and
		// update buttons.
		initializeVariables();
		resetUi();
	}



	@Override
	protected void initializeVariables() {
		initializeTextViews();
		initializeStrokeColorArea();
		initializeStrokeSizeArea();
		initializeButtons();
	}

	@Override
	protected void initializeTextViews() {
		tvHeaderDisplayName = (TextView)rootView.findViewById(R.id.tvHeaderDisplayName);
	}

	/**
	 * A dialog the system recreates, for example on rotation, gets its mode back from the
	 * arguments and the activity as its listener. The layer to update cannot travel, so a
	 * recreated update dialog closes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mode = (Mode) getArguments().getSerializable(ARG_MODE);
		if (parentListener == null) {
			parentListener = (AddOrEditPencilSketchFragmentListener) getActivity();
		}
		if (mode == Mode.UPDATE && selectedLayer == null) {
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Back presses go to handleBackPressed instead of the default dismiss, so the listener
		// always hears about a cancel.
		Dialog dialog = new Dialog(getActivity(), getTheme()){
			@Override
			public void onBackPressed() {
				handleBackPressed();
			}
		};
		// Removes the title bar and makes the window background transparent, so only the inflated
		// layout shows.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null)
		{
			// Done in onStart because the dialog window exists by then; it makes the dialog fill
			// the screen.
			dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		}
	}

	private void doUndoOnCanvas() {
		if (dvCanvas == null) return;
		dvCanvas.undo();
	}

	protected void initializeStrokeColorArea() {
		imgStrokeColorPreview = (ImageView)rootView.findViewById(R.id.imgStrokeColorPreview);
		imgStrokeColorPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showStrokeColorChooserDialog();
			}
		});

		setDefaultStrokeColor();
	}

	private void showStrokeColorChooserDialog() {
		// If the picker is cancelled, the current color is kept. On OK, the chosen color goes to
		// the preview and, once it exists, to the canvas config.
		AmbilWarnaDialogV2 dialog = new AmbilWarnaDialogV2(Editor.getSharedInstance(), selectedStrokeColor, false, new AmbilWarnaDialogV1.OnAmbilWarnaListener() {
			@Override
			public void onOk(AmbilWarnaDialogV1 dialog, int color) {
				setSelectedStrokeColor(color);
			}

			@Override
			public void onCancel(AmbilWarnaDialogV1 dialog) {

			}
		});
		dialog.show();
	}

	private void setDefaultStrokeColor() {
		setSelectedStrokeColor(DEFAULT_STROKE_COLOR);
	}

	private void setSelectedStrokeColor(int color) {
		this.selectedStrokeColor = color ;
		log("setSelectedStrokeColor : " + color);
		imgStrokeColorPreview.setBackgroundColor(selectedStrokeColor);
		if (dvCanvasConfig != null) {
			dvCanvasConfig.setStrokeColor(selectedStrokeColor);
		}
	}

	protected void initializeStrokeSizeArea() {
		etStrokeSize = (EditText)rootView.findViewById(R.id.etStrokeSize);
		etStrokeSize.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Parse errors are swallowed, so an empty field or a lone "." leaves the stroke
				// size unchanged.
				try {
					float newValue = Float.parseFloat(etStrokeSize.getText().toString());
					setSelectedStrokeSize(newValue);
				} catch (Exception e) {
				}
			}
		});
		sbStrokeSize = (SeekBar)rootView.findViewById(R.id.sbStrokeSize);
		// A range of 0 to 100 matches the upper clamp in setSelectedStrokeSize; values below 10
		// are raised to 10 there.
		sbStrokeSize.setMax(100);
		sbStrokeSize.incrementProgressBy(2);
		sbStrokeSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
				// Only user drags are applied. Progress set from code (fromUser false) does not
				// call back into setSelectedStrokeSize, so the two controls cannot loop.
				if (b) {
					setSelectedStrokeSize(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		setDefaultStrokeSize();
	}

	private void setDefaultStrokeSize() {
		setSelectedStrokeSize(DEFAULT_STROKE_SIZE);
	}

	private void setSelectedStrokeSize(float strokeSize) {
		// Whole odd sizes are bumped up to the next even value, for example 33 becomes 34.
		// Fractional values such as 7.5 pass through unchanged.
		if (strokeSize % 2.f == 1.f) {
			strokeSize += 1.f ;
		} ;

		// Clamps to the range 10 to 100. For example, 7 becomes 8 and then 10, and 150 becomes
		// 100.
		if (strokeSize < 10) {
			strokeSize = 10 ;
		} else if (strokeSize > 100) {
			strokeSize = 100 ;
		}
		this.selectedStrokeSize = strokeSize; ;
		if(sbStrokeSize.getProgress() != strokeSize) {
			sbStrokeSize.setProgress((int)strokeSize);
		}
		// setText fires afterTextChanged, which calls this method again with the parsed value. For
		// example, typing "7" leads to setText("10.0"), which parses back to 10, matches the
		// stored text and stops. Without this comparison, each call would retrigger the watcher.
		if (!etStrokeSize.getText().toString().equals(String.valueOf(strokeSize))) {
			etStrokeSize.setText(String.valueOf(strokeSize));
		}
		if (dvCanvasConfig != null) {
			dvCanvasConfig.setStrokeWidth(strokeSize);;
		}
	}


	@Override
	protected void initializeButtons() {
		imgBackButton = rootView.findViewById(R.id.imgBackButton);
		imgBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doCancel();
			}
		});

		llInsertButton = rootView.findViewById(R.id.llInsertButton);
		llInsertButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doInsert();
			}
		});
		llUpdateButton = rootView.findViewById(R.id.llUpdateButton);
		llUpdateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doUpdate();
			}
		});
		llUndoButton = rootView.findViewById(R.id.llUndoButton);
		llUndoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doUndoOnCanvas();
			}
		});

	}




	public boolean handleBackPressed() {
		boolean handled = false ;
		// In NONE mode nothing happens and false is returned. The dialog's onBackPressed ignores
		// the result, so back does not close the dialog in that mode.
		if(mode == Mode.NONE) {
			//Don't do anything
		} else{
			doCancel();
			handled = true ;
		}
		return handled ;
	}



	private void doCancel() {
		log("doCancel");
		// The specific callback always runs before onAddOrEditPencilSketchFragmentAlways.
		parentListener.onAddOrEditPencilSketchFragmentCancelled();
		parentListener.onAddOrEditPencilSketchFragmentAlways();
		mode = Mode.NONE ;

		dismiss();
	}

	private void doInsert() {
		// The canvas is created only by the delayed call, so pressing the button earlier does
		// nothing.
		if (dvCanvas == null) return;
		log("doInsert : ");
		parentListener.onAddOrEditPencilSketchFragmentInserted(dvCanvas.obtainBitmap());
		parentListener.onAddOrEditPencilSketchFragmentAlways();
		mode = Mode.NONE ;
		dismiss();
	}
	private void doUpdate() {
		if (dvCanvas == null) return;
		log("doUpdate");
		// In the resize path, selectedBaseBitmap has already been replaced by a copy scaled to the
		// canvas size, so the base and the drawing share dimensions.
		parentListener.onAddOrEditPencilSketchFragmentUpdated(selectedLayer,dvCanvas.obtainBitmap(selectedBaseBitmap));
		parentListener.onAddOrEditPencilSketchFragmentAlways();
		mode = Mode.NONE ;
		dismiss();
	}

	private void resetUi() {
		// Both buttons start hidden, so NONE mode, which has no case below, shows neither button
		// and never creates a canvas.
		llInsertButton.setVisibility(View.GONE);
		llUpdateButton.setVisibility(View.GONE);

		switch (mode) {
			case INSERT:
				setToInsertMode();
				break;
			case UPDATE:
				setToUpdateMode();
				break;
		}
	}

	private void setToInsertMode() {
		// Clears any bitmap passed to newInstance, so inserts always start from a blank canvas.
		this.selectedBaseBitmap = null ;
		tvHeaderDisplayName.setText("Add Pencil Sketch") ;
		llInsertButton.setVisibility(View.VISIBLE);

		

		// Delayed by 500 ms so that the canvas is built after the dialog is shown, when the
		// container's size is read. Any stroke color or size chosen before then is not copied into
		// the new config, which starts with the defaults.
		tvHeaderDisplayName.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateSizeOfDrawingView(null, false);
			}
		}, 500);
	}


	private void setToUpdateMode() {
		tvHeaderDisplayName.setText("Update Pencil Sketch") ;
		llUpdateButton.setVisibility(View.VISIBLE);

		tvHeaderDisplayName.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Pencil sketch layers keep the square canvas and show their bitmap as the
				// background. Any other layer takes the resize path, where the canvas is sized to
				// that layer's bitmap.
				if (selectedLayer instanceof PencilSketchLayer) {
					updateSizeOfDrawingView(selectedBaseBitmap, false);
				} else {
					updateSizeOfDrawingView(selectedBaseBitmap, true);
				}
			}
		}, 500);

	}

	/**
	 * Creates a fresh DrawableView and configures it each time this is called. With shallResize
	 * false the canvas is a square whose side is the container's smaller side minus 150; a
	 * 1080x1500 container gives 930. With shallResize true, selectedBaseBitmap is scaled to fit
	 * 90% of the container, the canvas takes that size, and zoom is fixed at 1.0. A dialog closed
	 * (or rotated away) before the delayed call is left alone.
	 */
	private void updateSizeOfDrawingView(Bitmap bitmap, boolean shallResize) {
		if (getActivity() == null) return;
		dvCanvas = new DrawableView(getActivity());

		LinearLayout dvCanvasContainer = (LinearLayout)rootView.findViewById(R.id.dvCanvasContainer);


		if (!shallResize) {

			Size sizeOfParent = Size.from(dvCanvasContainer);
			int newSizeToUse;
			if (sizeOfParent.width > sizeOfParent.height) {
				newSizeToUse = sizeOfParent.height ;
			} else {
				newSizeToUse = sizeOfParent.width;
			}

			// The 150 is subtracted from the smaller side of the container.
			newSizeToUse = newSizeToUse - 150 ;

			log("sizeOfParent : " + sizeOfParent);
			log("newSizeToUse : " + newSizeToUse);

			dvCanvasConfig = new DrawableViewConfig();
			dvCanvasConfig.setStrokeColor(DEFAULT_STROKE_COLOR);
			dvCanvasConfig.setShowCanvasBounds(true); // If the view is bigger than canvas, with this the user will see the bounds (Recommended)
			dvCanvasConfig.setStrokeWidth(DEFAULT_STROKE_SIZE);
			dvCanvasConfig.setMinZoom(1.0f);
			dvCanvasConfig.setMaxZoom(1.5f);
			dvCanvasConfig.setCanvasHeight(newSizeToUse);
			dvCanvasConfig.setCanvasWidth(newSizeToUse);
			dvCanvas.setConfig(dvCanvasConfig);
		} else {
			Size sizeOfParent = Size.multiplyBy(Size.from(dvCanvasContainer), 0.9f);
			// The scaled size comes from the bitmap's own proportions fitted into 90% of the
			// container, and the canvas uses that width and height.
			Size newSizeToUse = FileIconLoader.getScaledSizeForBitmap(selectedBaseBitmap, sizeOfParent);

			selectedBaseBitmap = FileIconLoader.resizeBitmapToPreferredSize(selectedBaseBitmap, newSizeToUse);

			dvCanvasConfig = new DrawableViewConfig();
			dvCanvasConfig.setStrokeColor(DEFAULT_STROKE_COLOR);
			dvCanvasConfig.setShowCanvasBounds(true); // If the view is bigger than canvas, with this the user will see the bounds (Recommended)
			dvCanvasConfig.setStrokeWidth(DEFAULT_STROKE_SIZE);
			dvCanvasConfig.setMinZoom(1.0f);
			// Min and max zoom are both 1.0, so zoom stays fixed and the resized background stays
			// aligned with the strokes.
			dvCanvasConfig.setMaxZoom(1.0f);
			dvCanvasConfig.setCanvasHeight(newSizeToUse.height);
			dvCanvasConfig.setCanvasWidth(newSizeToUse.width);
			dvCanvas.setConfig(dvCanvasConfig);
		}
		// Adds a new view each time this method runs; the layout params exist only after the view
		// is added, so the sizing below has to follow this call.
		dvCanvasContainer.addView(dvCanvas);
		((LinearLayout.LayoutParams)dvCanvas.getLayoutParams()).height = dvCanvasConfig.getCanvasHeight();
		((LinearLayout.LayoutParams)dvCanvas.getLayoutParams()).width = dvCanvasConfig.getCanvasWidth();

		// Only the presence of the bitmap argument is checked; the background drawn is
		// selectedBaseBitmap, which in the resize path is the scaled copy.
		if (bitmap != null) {
			log("selectedBaseBitmap Size : " + Size.from(selectedBaseBitmap));
			dvCanvas.setBackground(new BitmapDrawable(getActivity().getResources(), selectedBaseBitmap));
		}


	}




	/**
	 * mode and parentListener must be set here before the dialog is shown; the mode also travels
	 * in the arguments. The listener is called without a null check, and resetUi switches on mode.
	 */
	public static AddOrEditPencilSketchFragment newInstance(Mode mode, Layer baseLayer, Bitmap baseBitmap, AddOrEditPencilSketchFragmentListener parentListener) {
		AddOrEditPencilSketchFragment addOrEditPencilSketchFragment = new AddOrEditPencilSketchFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_MODE, mode);
		addOrEditPencilSketchFragment.setArguments(args);
		addOrEditPencilSketchFragment.mode = mode ;
		addOrEditPencilSketchFragment.parentListener = parentListener ;
		addOrEditPencilSketchFragment.selectedLayer = baseLayer ;
		addOrEditPencilSketchFragment.selectedBaseBitmap = baseBitmap ;
		return addOrEditPencilSketchFragment ;
	}

	/**
	 * Each of the three outcomes calls exactly one of the first three methods, followed by
	 * onAddOrEditPencilSketchFragmentAlways. The Updated callback also receives the layer that was
	 * passed to newInstance.
	 */
	public static interface AddOrEditPencilSketchFragmentListener {
		public void onAddOrEditPencilSketchFragmentInserted(Bitmap updatedBitmap) ;
		public void onAddOrEditPencilSketchFragmentUpdated(Layer oldLayer, Bitmap updatedBitmap) ;
		public void onAddOrEditPencilSketchFragmentCancelled() ;
		public void onAddOrEditPencilSketchFragmentAlways() ;
	}
}
