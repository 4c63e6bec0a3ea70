/*
 * Shows a full-screen dialog form where the user picks an image, chooses a person and a category,
 * adds remarks, and uploads everything as a multipart form request. onCreateView inflates the
 * layout, wires the buttons and fills two searchable spinners from TaggedImagesManager. Choosing
 * an image through a child SelectImageFragment stores the file and shows a small preview.
 * Submitting checks the inputs, disables the button and hands FbbApi a listener that supplies the
 * request body and endpoint and receives the outcome. Success and backing out both notify
 * parentListener and dismiss the dialog.
 */
package com.meldelia.bharatiya_janata_party_election_tool.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.activities.SelectImageFragment;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.TaggedImagesManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.TaggedImageCategory;
import com.meldelia.bharatiya_janata_party_election_tool.models.TaggedImagePerson;
import com.meldelia.boilerplate.base.FbbDialogFragment;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.UserRegistrationManager;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class SubmitPlainMemeFragment extends FbbDialogFragment {

    View btnSubmitMeme;

    View btnChoosePlainMemeImage;

    ImageView imgPreview;

    /**
     * Set only after a preview bitmap decodes successfully; while it is null, submitting shows a
     * toast instead of sending anything.
     */
    File selectedPlainMemeImageFile;

    EditText etRemarks;

    TextView infoText;

    /**
     * Backing list for personArrayAdapter, taken as returned by TaggedImagesManager.
     */
    ArrayList<TaggedImagePerson> persons;

    SearchableSpinner spPersons;

    ArrayAdapter<TaggedImagePerson> personArrayAdapter;

    public SubmitPlainMemeFragment() {
        // Required empty public constructor
    }

    /**
     * The listener is kept in a plain field rather than in the arguments bundle; the null checks
     * in handleBackPressed and invokeSuccessCallback allow it to be absent.
     */
    public static SubmitPlainMemeFragment newInstance(SubmitPlainMemeFragmentListener listener) {
        SubmitPlainMemeFragment fragment = new SubmitPlainMemeFragment();
        fragment.parentListener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Overrides back-key handling so the hardware back key takes the same notify-then-dismiss
        // path as the on-screen back image.
        final Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // requestFeature has to run before the dialog's content is set, which is why it happens
        // here while the dialog is being created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Runs after super.onStart() so the dialog already has a window, and stretches that
            // window to fill the screen in both directions.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // initialize() looks up every view through rootView, so inflation has to come first.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(final LayoutInflater inflater, final ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_submit_plain_meme, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializePersonsSpinner();
        initializeCategoriesSpinner();
    }

    @Override
    protected void initializeVariables() {

        // Tapping the preview opens the same image chooser as the choose button.
        imgPreview = rootView.findViewById(R.id.imgPreview);
        imgPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showChooseImageDialog();
            }
        });


        etRemarks = rootView.findViewById(R.id.etRemarks);

        btnChoosePlainMemeImage = rootView.findViewById(R.id.btnChoosePlainMemeImage);
        btnChoosePlainMemeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showChooseImageDialog();
            }
        });

        btnSubmitMeme = rootView.findViewById(R.id.btnSubmitMeme);
        btnSubmitMeme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                submitPlainMemeToServer();
            }
        });

        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });

        infoText = rootView.findViewById(R.id.infoText);
        // When the preference key is missing, the built-in thank-you text is used, so the null
        // check only skips setText if the stored value is null.
        final String submitFeedbackInfoText =
                FbbUtils.getStringFromSharedPreferences(
                        getActivity(),
                        "SUBMIT_FEEDBACK_INFO_TEXT",
                        "Thank you for taking time to submit a plain meme. Let's make the life of all fellow trollers less miserable."
                );
        if (submitFeedbackInfoText != null) {
            infoText.setText(submitFeedbackInfoText);
        }
    }

    protected void showChooseImageDialog() {
        // The chooser reports back through this listener; a cancelled choice is only logged and
        // leaves any earlier selection in place.
        SelectImageFragment selectImageFragment = SelectImageFragment.newInstance(new SelectImageFragment.SelectImageFragmentListener() {
            @Override
            public void onImageSelected(final String fileAbsolutePath) {
                log("onImageSelected : " + fileAbsolutePath);
                setSelectedPlainMemeImage(fileAbsolutePath);
            }

            @Override
            public void onImageCancelled() {
                log("onImageCancelled");
            }
        });
        // Non-cancelable, so the chooser closes only through its own selection or cancel paths;
        // using the child fragment manager ties it to this dialog's lifecycle.
        selectImageFragment.setCancelable(false);
        selectImageFragment.setStyle(STYLE_NORMAL, R.style.Theme_FbbApp);
        selectImageFragment.show(getChildFragmentManager(), "fragment_select_image");
    }

    protected void setSelectedPlainMemeImage(final String fileAbsolutePath) {
        // Decodes only a 200px thumbnail for the preview, and records the file only if decoding
        // returns a bitmap, so an unreadable choice leaves the previous preview and file
        // unchanged.
        Bitmap rotatedBitmap = FileIconLoader.getBitmapIcon(getActivity(), new File(fileAbsolutePath), true, FileIconLoader.THUMBNAIL_SIZE.PX_200);
        if (rotatedBitmap != null) {
            imgPreview.setImageBitmap(rotatedBitmap);
            selectedPlainMemeImageFile = new File(fileAbsolutePath);
        }
    }

    protected void submitPlainMemeToServer() {

        // Remarks, person and category are captured as finals here because the payload callback
        // reads them later, when FbbApi builds the request.
        final String remarks = etRemarks.getText().toString().trim();
        final TaggedImagePerson person = (TaggedImagePerson) spPersons.getSelectedItem();
        final TaggedImageCategory category = (TaggedImageCategory) spCategories.getSelectedItem();

        // The image is checked first, so with no image and no person the user sees only the image
        // prompt.
        if (selectedPlainMemeImageFile == null) {
            FbbUtils.showShortToast(getActivity(), "Please select an Image to upload");
        } else if (person == null || category == null) {
            FbbUtils.showShortToast(getActivity(), "Please select a person and a category");
        } else {

            boolean hasTransparency = false;
            // Example: "Meme.PNG" lowercases to "meme.png" and is encoded as PNG, while
            // "photo.jpg" is encoded as JPEG. The check uses contains, so "a.png.jpg" also counts
            // as PNG.
            if (selectedPlainMemeImageFile.getName().toLowerCase().contains(".png")) {
                hasTransparency = true;
            }
            // Copied into a final local so the anonymous listener below can capture it.
            final boolean finalHasTransparency = hasTransparency;

            // Disabling the button blocks repeat submissions while the request is in flight. Only
            // the error path re-enables it; on success the dialog is dismissed instead.
            btnSubmitMeme.setEnabled(false);
            btnSubmitMeme.setAlpha(0.5f);

            FbbApi.executeMultipartApiRequest(new FbbApi.SimpleMultipartApiRequestExpectingObjectListener() {
                @Override
                public void onApiRequestProgress(final int progress) {
                    log("onApiRequestProgress : " + progress);
                }

                @Override
                public void onApiRequestDone(final JSONObject jsonObject) {
                    log("submitPlainMemeToServer Done : " + jsonObject);
                    // The isVisible guard skips the toast and callback when the response arrives
                    // after the dialog has been dismissed or hidden.
                    if (isVisible()) {
                        FbbUtils.showShortToast(getActivity(), "Thank-you for your time. Meme will show in the app after admins approval.");
                        invokeSuccessCallback();
                    }
                }

                @Override
                public void onApiRequestError(final String message) {
                    log("onApiRequestError : " + message);
                    // On failure the form stays open with its inputs intact, so the user can retry
                    // after the button is restored.
                    if (isVisible()) {
                        FbbUtils.showShortToast(getActivity(), "Failed to submit plain meme. " + message);
                        btnSubmitMeme.setEnabled(true);
                        btnSubmitMeme.setAlpha(1f);
                    }
                }

                @Override
                public void onApiRequestAlways(final String responseJson) {
                    log("onApiRequestAlways : " + responseJson);
                }

                @Override
                public RequestBody getApiRequestPayloadBody() {

                    // Quality 90 affects the JPEG branch; Android ignores the quality value when
                    // compressing to PNG.
                    int compressQuality = 90;

                    Bitmap finalBitmap;
                    try {
                        // Decodes the image again at up to 1024px for upload, separately from the
                        // 200px preview; if that throws, it retries once at 768px.
                        finalBitmap = FileIconLoader.getBitmapIcon(getActivity(), selectedPlainMemeImageFile, true, FileIconLoader.THUMBNAIL_SIZE.PX_1024);
                    } catch (Exception e) {
                        // fall back to a smaller size if the large one can't be loaded
                        finalBitmap = FileIconLoader.getBitmapIcon(getActivity(), selectedPlainMemeImageFile, true, FileIconLoader.THUMBNAIL_SIZE.PX_768);
                    }
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // A compression failure is only logged, and the upload then goes ahead with
                    // whatever bytes reached the stream.
                    try {
                        if (finalHasTransparency) {
                            finalBitmap.compress(Bitmap.CompressFormat.PNG, compressQuality, byteArrayOutputStream);
                        } else {
                            finalBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, byteArrayOutputStream);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Person and category are sent by numeric id, and the user id from
                    // UserRegistrationManager is sent as deviceRegistrationCode.
                    MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("remarks", remarks)
                            .addFormDataPart("person", String.valueOf(person.getId()))
                            .addFormDataPart("category", String.valueOf(category.getId()))
                            .addFormDataPart("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(getActivity()).getUserId()));
                    builder.addFormDataPart("file", "image.jpg",
                            RequestBody.create(MediaType.parse("image/jpeg"), byteArrayOutputStream.toByteArray()));
                    RequestBody requestBody = builder.build();
                    return requestBody;
                }

                @Override
                public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                    // FbbApi asks for the endpoint through this callback; here it is always the
                    // user-submitted tagged image insert.
                    log("getApiRequestEndPoint : " + FbbApi.ApiEndpoints.INSERT_USER_SUBMITTED_TAGGED_IMAGE.toString());
                    return FbbApi.ApiEndpoints.INSERT_USER_SUBMITTED_TAGGED_IMAGE;
                }

            });
        }
    }

    /**
     * Same steps as invokeSuccessCallback, so the listener gets the same call whether the user
     * backs out or the upload succeeds.
     */
    private void handleBackPressed() {
        if (parentListener != null) {
            parentListener.onSubmitPlainMemeFragmentListenerDone();
        }
        dismiss();
    }

    private void invokeSuccessCallback() {
        if (parentListener != null) {
            parentListener.onSubmitPlainMemeFragmentListenerDone();
        }
        dismiss();
    }

    /**
     * Holds the listener given to newInstance; it is notified just before every dismiss made by
     * this class.
     */
    SubmitPlainMemeFragmentListener parentListener;
    public interface SubmitPlainMemeFragmentListener {
        void onSubmitPlainMemeFragmentListenerDone();
    }


    protected void initializePersonsSpinner() {

        spPersons = rootView.findViewById(R.id.spPersons);

        // The spinner shows exactly what the manager returns at this moment; later changes to the
        // manager's data are not reloaded while the dialog is open.
        persons = TaggedImagesManager.getInstance(getActivity()).getTaggedImagePersons();

        /* property mutators */
        spPersons.setTitle("Select Person");
        spPersons.setPositiveButton("OK");

        /* initialize array adapter */
        personArrayAdapter = new ArrayAdapter<TaggedImagePerson>(getActivity(), android.R.layout.simple_spinner_dropdown_item, persons){};
        spPersons.setAdapter(personArrayAdapter);

    }


    ArrayList<TaggedImageCategory> categories;
    ArrayAdapter<TaggedImageCategory> categoryArrayAdapter;
    SearchableSpinner spCategories;
    /**
     * Follows the same steps as initializePersonsSpinner, filling the category spinner from
     * TaggedImagesManager's category list.
     */
    protected void initializeCategoriesSpinner() {

        spCategories = rootView.findViewById(R.id.spCategories);

        categories = TaggedImagesManager.getInstance(getActivity()).getTaggedImageCategories();

        /* property mutators */
        spCategories.setTitle("Select Movie");
        spCategories.setPositiveButton("OK");

        /* initialize array adapter */
        categoryArrayAdapter = new ArrayAdapter<TaggedImageCategory>(getActivity(), android.R.layout.simple_spinner_dropdown_item, categories){};
        spCategories.setAdapter(categoryArrayAdapter);

    }

}
