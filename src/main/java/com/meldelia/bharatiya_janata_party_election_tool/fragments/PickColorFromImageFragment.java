package com.meldelia.bharatiya_janata_party_election_tool.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.boilerplate.base.FbbDialogFragment;

/**
 * Shows a bitmap and reports the colour of the pixel under the finger when the user taps it.
 */
public class PickColorFromImageFragment extends FbbDialogFragment {

    public interface PickColorFromImageFragmentListener {
        void onColorPickedFromImage(int color);

        void onPickColorFromImageCancelled();
    }

    /**
     * Bitmap and listener live in fields, not arguments, so they are lost if the system recreates
     * the fragment (the same as the other pickers), which then closes in onCreate.
     */
    public static PickColorFromImageFragment newInstance(Bitmap bitmap, PickColorFromImageFragmentListener listener) {
        PickColorFromImageFragment pickColorFromImageFragment = new PickColorFromImageFragment();
        pickColorFromImageFragment.bitmap = bitmap;
        pickColorFromImageFragment.parentListener = listener;
        return pickColorFromImageFragment;
    }

    Bitmap bitmap;
    PickColorFromImageFragmentListener parentListener;

    ImageView imgPickColorFromImage;

    /**
     * A picker the system recreates, for example on rotation, has no listener, so it closes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (parentListener == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back goes through handleBackPressed so the listener hears about the cancel.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_pick_color_from_image, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeButtons();
    }

    @Override
    protected void initializeVariables() {
        imgPickColorFromImage = (ImageView) rootView.findViewById(R.id.imgPickColorFromImage);
        imgPickColorFromImage.setImageBitmap(bitmap);
        imgPickColorFromImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    pickColorAt(motionEvent.getX(), motionEvent.getY());
                }
                return true;
            }
        });
    }

    @Override
    protected void initializeButtons() {
        rootView.findViewById(R.id.imgPickColorFromImageCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackPressed();
            }
        });
    }

    /**
     * Maps the touch point through the inverse of the ImageView's image matrix to a bitmap pixel.
     * A tap outside the drawn bitmap (in the letterbox area) is ignored.
     */
    private void pickColorAt(float x, float y) {
        if (bitmap == null) {
            return;
        }
        Matrix inverse = new Matrix();
        if (!imgPickColorFromImage.getImageMatrix().invert(inverse)) {
            return;
        }
        float[] point = new float[]{x - imgPickColorFromImage.getPaddingLeft(), y - imgPickColorFromImage.getPaddingTop()};
        inverse.mapPoints(point);
        int pixelX = (int) point[0];
        int pixelY = (int) point[1];
        if (pixelX < 0 || pixelY < 0 || pixelX >= bitmap.getWidth() || pixelY >= bitmap.getHeight()) {
            log("Tap outside the image : " + pixelX + ", " + pixelY);
            return;
        }
        int color = bitmap.getPixel(pixelX, pixelY);
        log("onColorPickedFromImage : " + pixelX + ", " + pixelY + " = " + Integer.toHexString(color));
        parentListener.onColorPickedFromImage(color);
        dismiss();
    }

    private void handleBackPressed() {
        parentListener.onPickColorFromImageCancelled();
        dismiss();
    }
}
