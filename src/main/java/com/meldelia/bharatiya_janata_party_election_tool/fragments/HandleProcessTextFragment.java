/*
 * Shows incoming text in a full-screen dialog with a transparent background and offers up to three
 * actions: a plain meme, which is hidden when meme images are disabled, a new editor with the same
 * text, or a new editor with transliterated text. Each action, like the back key or back button,
 * first notifies a HandleProcessTextListener and then dismisses the dialog. The text is stored in
 * the fragment arguments, and the listener comes from newInstance or, failing that, from the
 * activity.
 */
package com.meldelia.bharatiya_janata_party_election_tool.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Editor;
import com.meldelia.boilerplate.base.FbbDialogFragment;
import com.meldelia.boilerplate.utils.FbbUtils;

public class HandleProcessTextFragment extends FbbDialogFragment {

    //Data
    private static final String ARG_TEXT = "process_text";
    /**
     * Set directly by newInstance and read again from the arguments in initializeVariables; the
     * arguments value wins whenever arguments exist.
     */
    String textContentFromProcessText;


    public interface HandleProcessTextListener {
        void onHandleProcessTextContinueToEditorClicked(boolean transliterate);
        void onHandleProcessTextContinueToPlainMemeClicked();
        void onHandleProcessTextCancelled();
    }

    //Views
    TextView tvIncomingText;


    //Listener
    HandleProcessTextListener parentListener;

    /**
     * The text is kept in arguments so it survives recreation; the listener is recovered from the
     * activity when the system recreates the dialog.
     */
    public static HandleProcessTextFragment newInstance(String text, HandleProcessTextListener listener) {
        HandleProcessTextFragment handleProcessTextFragment = new HandleProcessTextFragment();
        handleProcessTextFragment.textContentFromProcessText = text;
        handleProcessTextFragment.parentListener = listener;
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        handleProcessTextFragment.setArguments(args);

        return handleProcessTextFragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment, which is why
     * newInstance stores the text in arguments.
     */
    public HandleProcessTextFragment() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A Dialog subclass so that the back key runs handleBackPressed, which tells the listener,
        // instead of only cancelling the dialog.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            /**
             * Override onBackPressed so that we can have
             * custom reaction when back button pressed.
             */
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }


            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                //add margins around the fragment's view when it sits in a FrameLayout
                if (getView() != null) {
                    try {
                        if (getView().getLayoutParams() != null) {
                            if (getView().getLayoutParams() instanceof FrameLayout.LayoutParams) {

                                int padding10DP = FbbUtils.convertDpToPixels(getContext(), 10);
                                ((FrameLayout.LayoutParams) getView().getLayoutParams()).setMargins(padding10DP, padding10DP, padding10DP, padding10DP*3);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

        };

        //Set Window Features
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The no-title feature above has to be requested here, before the DialogFragment sets the
        // content view. The transparent background leaves only the fragment's own layout visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }


    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_handle_process_text, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Done in onStart, after super, so the window already exists; it stretches to fill the
            // screen in both directions.
            int fullScreen = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(fullScreen, fullScreen);
        }
    }


    @Override
    protected void initialize() {
        // Variables come first so that the text view below has the text to show.
        initializeVariables();
        initializeTextViews();
        initializeButtons();
    }

    @Override
    protected void initializeVariables() {
        if (getArguments() != null) {
            textContentFromProcessText = getArguments().getString(ARG_TEXT);
        }
        // Only fills a missing listener, for example after the system recreated the dialog without
        // newInstance, and only when the activity implements the interface.
        if (parentListener == null && getActivity() instanceof HandleProcessTextListener) {
            parentListener = (HandleProcessTextListener) getActivity();
        }
    }

    @Override
    protected void initializeTextViews() {
        //Other TextViews..
        tvIncomingText = (TextView)rootView.findViewById(R.id.tvIncomingText);
        tvIncomingText.setText(textContentFromProcessText);
    }

    @Override
    protected void initializeButtons() {

        //Back Button
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });


        // When meme images are disabled the plain meme row is hidden and gets no click listener.
        if( !Editor.isMemeImagesDisabled(getActivity()) ) {
            rootView.findViewById(R.id.llProcessTextAction_PlainMeme).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentListener.onHandleProcessTextContinueToPlainMemeClicked();
                    // Each action notifies the listener before dismissing.
                    dismiss();
                }
            });
        } else {
            rootView.findViewById(R.id.llProcessTextAction_PlainMeme).setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.llProcessTextAction_NewEditorWithSameText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentListener.onHandleProcessTextContinueToEditorClicked(false);
                dismiss();
            }
        });

        rootView.findViewById(R.id.llProcessTextAction_NewEditorWithTransliteratedText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true asks for the transliterated variant; the row above passes false for the
                // same text.
                parentListener.onHandleProcessTextContinueToEditorClicked(true);
                dismiss();
            }
        });
    }







    /**
     * Shared by the system back key and the on-screen back button, so both report a cancel.
     */
    public void handleBackPressed() {
        parentListener.onHandleProcessTextCancelled();
        dismiss();
    }
}
