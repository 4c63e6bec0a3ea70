/*
 * Lets the user walk the folder tree under the external storage root and pick one file that
 * decodes as an image. The result, an absolute path or a cancel, goes to the listener given to
 * newInstance. showFolder is the one place that changes currentFolder: it relabels the path,
 * builds a new grid adapter and toggles the empty message. Folder taps, the up button and back all
 * go through it. Up and back never go above rootFolder, and back at the root cancels.
 */
package com.meldelia.bharatiya_janata_party_election_tool.activities;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.FolderInfo;
import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.adapters.FilesInFolderRecyclerAdapter;
import com.meldelia.bharatiya_janata_party_election_tool.interfaces.OnImageSelectedListener;
import com.meldelia.boilerplate.base.FbbDialogFragment;
import com.meldelia.boilerplate.utils.FbbUtils;

import java.io.File;

/**
 * Despite its package, a dialog: browses the device's folders from the external storage root,
 * one folder at a time (FolderInfo + FilesInFolderRecyclerAdapter). Tapping a folder opens it,
 * tapping an image file picks it. Back goes up one folder, and from the root cancels.
 */
public class SelectImageFragment extends FbbDialogFragment implements OnImageSelectedListener {

    public interface SelectImageFragmentListener {
        void onImageSelected(String fileAbsolutePath);

        void onImageCancelled();
    }

    /**
     * The listener is kept in a field rather than in arguments, which is why a recreated instance
     * finds it null and closes in onCreate.
     */
    public static SelectImageFragment newInstance(SelectImageFragmentListener listener) {
        SelectImageFragment selectImageFragment = new SelectImageFragment();
        selectImageFragment.parentListener = listener;
        return selectImageFragment;
    }

    SelectImageFragmentListener parentListener;

    /**
     * rootFolder is set once when the views are set up. currentFolder is changed only by
     * showFolder and is null until its first call.
     */
    File rootFolder;
    File currentFolder;

    RecyclerView rvFilesInFolder;
    GridLayoutManager gridLayoutManager;
    TextView tvCurrentFolder;
    TextView tvNothingFound;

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
        // The caller makes this not cancelable; back still works, through handleBackPressed.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // requestFeature has to run before the dialog gets its content view, so it is done here,
        // before the fragment's view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the window to full screen each time the fragment starts. getDialog is null
            // when the fragment is not shown as a dialog, hence the check.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initialize looks views up in rootView, so inflation has to come first.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_image, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // Order matters: rootFolder and the views must be found, and the grid layout manager
        // built, before showFolder fills the list and passes gridLayoutManager to a new adapter.
        initializeVariables();
        initializeButtons();
        initializeRecyclerViews();
        showFolder(rootFolder);
    }

    @Override
    protected void initializeVariables() {
        rootFolder = Environment.getExternalStorageDirectory();
        rvFilesInFolder = (RecyclerView) rootView.findViewById(R.id.rvSelectImageFilesInFolder);
        tvCurrentFolder = (TextView) rootView.findViewById(R.id.tvSelectImageCurrentFolder);
        tvNothingFound = (TextView) rootView.findViewById(R.id.tvSelectImageNothingFound);
    }

    @Override
    protected void initializeButtons() {
        rootView.findViewById(R.id.imgSelectImageCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        rootView.findViewById(R.id.llSelectImageUpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without this guard the up button could climb above rootFolder, or reach a folder
                // whose getParentFile is null.
                if (!isAtRootFolder()) {
                    showFolder(currentFolder.getParentFile());
                }
            }
        });
    }

    @Override
    protected void initializeRecyclerViews() {
        // Three columns. This one manager is handed to every adapter showFolder creates, so it
        // must exist before the first showFolder call.
        gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        rvFilesInFolder.setLayoutManager(gridLayoutManager);
    }

    private boolean isAtRootFolder() {
        // True in three cases: nothing shown yet, the root itself, or a folder with no parent.
        // Example: with root R and R/DCIM shown, one step up shows R, so this becomes true and the
        // next back press cancels.
        return currentFolder == null || currentFolder.equals(rootFolder) || currentFolder.getParentFile() == null;
    }

    /**
     * A fresh FolderInfo and adapter per folder. The adapter counts the names it is given and reads
     * the files from FolderInfo, so both come from one listing of the folder.
     */
    private void showFolder(File folder) {
        currentFolder = folder;
        tvCurrentFolder.setText(folder.getAbsolutePath());
        FolderInfo folderInfo = new FolderInfo(folder);
        // File.list returns null when the path is not a readable directory. Treating that as an
        // empty folder shows the nothing-found text instead of failing on a null array.
        String[] fileNames = folder.list();
        if (fileNames == null) {
            fileNames = new String[0];
        }
        FilesInFolderRecyclerAdapter filesInFolderRecyclerAdapter = new FilesInFolderRecyclerAdapter(getActivity(),
                gridLayoutManager, rvFilesInFolder, fileNames, folderInfo,
                new FilesInFolderRecyclerAdapter.ItemTypeFilesInFolderRecyclerAdapterListener() {
                    @Override
                    public void onItemClicked(File file, Drawable drawable) {
                        // Folders open in place. Any other file goes to onImageSelected, which
                        // checks that it really decodes as an image.
                        if (file.isDirectory()) {
                            showFolder(file);
                        } else {
                            onImageSelected(file);
                        }
                    }
                });
        rvFilesInFolder.setAdapter(filesInFolderRecyclerAdapter);
        tvNothingFound.setVisibility(fileNames.length == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Only a file that decodes as an image is handed to the listener.
     */
    @Override
    public void onImageSelected(File selectedImage) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding reads just the image header and allocates no pixels, which is
        // enough to tell whether the file is an image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(selectedImage.getAbsolutePath(), options);
        // For a file BitmapFactory cannot decode, the sizes are not positive. The picker then
        // stays open with a toast and the listener hears nothing.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            FbbUtils.showShortToast(getActivity(), "Please select an image file");
            return;
        }
        log("onImageSelected : " + selectedImage.getAbsolutePath());
        // The path goes to the listener before dismiss, while this dialog is still attached.
        parentListener.onImageSelected(selectedImage.getAbsolutePath());
        dismiss();
    }

    private void handleBackPressed() {
        // At the root, back closes the picker as a cancel. Anywhere else it does the same as the
        // up button.
        if (isAtRootFolder()) {
            cancel();
        } else {
            showFolder(currentFolder.getParentFile());
        }
    }

    private void cancel() {
        // Used by the close button and by back at the root. The listener is told before the dialog
        // goes away.
        parentListener.onImageCancelled();
        dismiss();
    }
}
