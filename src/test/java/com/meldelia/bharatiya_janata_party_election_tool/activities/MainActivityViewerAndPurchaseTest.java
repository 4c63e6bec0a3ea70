package com.meldelia.bharatiya_janata_party_election_tool.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.TestSupport;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.ExportedEditorImagesManager;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Editor;
import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImage;
import com.meldelia.boilerplate.utils.UserRegistrationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity's My Works jobs: the viewer with its share sheet and "open in editor" result, and the premium
 * purchase offered in the My Works tab.
 */
@RunWith(AppTestRunner.class)
public class MainActivityViewerAndPurchaseTest {

    @Test
    public void myWorkOpensTheViewerWhoseEditResultOpensTheEditor() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ExportedEditorImage work = (ExportedEditorImage) ExportedEditorImagesManager.getInstance(RuntimeEnvironment.getApplication())
                .exportEditorInstanceSync(false, Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888));

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View item = firstMyWork(mainActivity);
        item.findViewById(R.id.llViewButton).performClick();
        Intent viewerIntent = shadowOf(mainActivity).getNextStartedActivity();
        assertEquals(ViewExportedImagesInViewPagerActivity.class.getName(), viewerIntent.getComponent().getClassName());
        assertEquals(work.getUniqueId(), viewerIntent.getStringExtra(ViewExportedImagesInViewPagerActivity.EXPORTED_EDITOR_IMAGE_UNIQUE_ID));

        ViewExportedImagesInViewPagerActivity viewer = Robolectric.buildActivity(ViewExportedImagesInViewPagerActivity.class, viewerIntent).setup().get();
        // Share opens the sheet, whose "More" entry sends the image through the system chooser.
        viewer.findViewById(R.id.llShareButton).performClick();
        GridView entries = ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        entries.performItemClick(entries.getChildAt(0), 0, entries.getItemIdAtPosition(0));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(work.getOriginalImageFile()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        viewer.findViewById(R.id.llEditImageButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());

        shadowOf(mainActivity).receiveResult(viewerIntent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        Intent editorIntent = shadowOf(mainActivity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editorIntent.getComponent().getClassName());
        assertEquals(work.getOriginalImageFile().getAbsolutePath(), editorIntent.getStringExtra(Editor.BASE_IMAGE_FILE_PATH));
    }

    @Test
    public void premiumPurchaseWithoutBillingTellsSoAndUnlocksNothing() throws Exception {
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View removeAdsBanner = mainActivity.findViewById(R.id.llRemoveAdsForOneYear);
        TestSupport.waitFor("the remove-ads banner", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return removeAdsBanner.getVisibility() == View.VISIBLE;
            }
        });
        removeAdsBanner.performClick();

        assertEquals(mainActivity.getString(R.string.activitiesInAppBillingNotAvailable), ShadowToast.getTextOfLatestToast());
        assertFalse(UserRegistrationManager.getInstance(mainActivity).isInterstitialRemoved());
    }

    private static View firstMyWork(MainActivity mainActivity) throws Exception {
        final RecyclerView rvMyWorks = mainActivity.findViewById(R.id.rvMyWorks);
        TestSupport.waitFor("a work in My Works", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rvMyWorks.getChildCount() > 0 && rvMyWorks.getChildAt(0).findViewById(R.id.llViewButton) != null;
            }
        });
        return rvMyWorks.getChildAt(0);
    }
}
