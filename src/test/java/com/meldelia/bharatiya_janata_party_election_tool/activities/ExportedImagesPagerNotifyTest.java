/*
 * Seeds three exported 1000 by 1000 images, opens the pager viewer on its first page, then calls
 * each of the adapter's five notify methods directly. After each call it checks the loaded flag
 * and the preview image of the cached page fragments. Loading is awaited with TestSupport.waitFor,
 * while letting go is asserted at once. Pages are reached only through getFragmentFromCache, so
 * the checks see only pages the adapter has already built.
 */
package com.meldelia.bharatiya_janata_party_election_tool.activities;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.TestSupport;
import com.meldelia.bharatiya_janata_party_election_tool.adapters.ExportedEditorImagesViewPagerAdapter;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.ExportedEditorImagesManager;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.ViewExportedEditorImageFragmentForViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pager adapter's notify calls in the exported images viewer: each reaches the page at its
 * position (a page told it is selected or beside the selected one loads its image, a page told it
 * is two away lets it go), and positions without a page are ignored.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportedImagesPagerNotifyTest {

    @Test
    public void notifyCallsReachThePageAtTheirPositionOnly() throws Exception {
        // Granted before the images are exported and the viewer is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int color : colors) {
            Bitmap image = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
            image.eraseColor(color);
            // Exported synchronously, so all three images exist before the viewer is built, which
            // gives it pages 0, 1 and 2.
            ExportedEditorImagesManager.getInstance(RuntimeEnvironment.getApplication()).exportEditorInstanceSync(false, image);
        }

        // Opens on the first page, which loads its image; the page two away does not.
        ViewExportedImagesInViewPagerActivity activity = Robolectric.buildActivity(ViewExportedImagesInViewPagerActivity.class,
                ViewExportedImagesInViewPagerActivity.getIntentToStart(RuntimeEnvironment.getApplication())).setup().get();
        // The adapter field is read directly so the test can call its notify methods itself.
        final ExportedEditorImagesViewPagerAdapter adapter = activity.exportedEditorImagesViewPagerAdapter;
        waitForImageShown(adapter, 0);
        assertFalse(page(adapter, 2).isRealImageLoaded);

        // Selected and beside the selected: the page loads its image.
        adapter.notifyFragmentSelected(2);
        // Page 2 loads when told it is selected, and page 1 when told it is just before the
        // selected one.
        waitForImageShown(adapter, 2);
        adapter.notifyFragmentNearByBefore(1);
        waitForImageShown(adapter, 1);

        // Two away: the page lets its image go.
        adapter.notifyFragmentNearByBeforeFirst(0);
        assertImageLetGo(adapter, 0);
        adapter.notifyFragmentNearByAfterFirst(2);
        assertImageLetGo(adapter, 2);
        // Letting pages 0 and 2 go leaves page 1 untouched.
        assertTrue(page(adapter, 1).isRealImageLoaded);

        adapter.notifyFragmentNearByAfter(0);
        // A page that let its image go loads it again when told it is beside the selected one.
        waitForImageShown(adapter, 0);

        // No page there: nothing happens.
        adapter.notifyFragmentSelected(-1);
        adapter.notifyFragmentNearByBefore(-2);
        adapter.notifyFragmentNearByAfter(3);
        adapter.notifyFragmentNearByBeforeFirst(3);
        adapter.notifyFragmentNearByAfterFirst(4);
        assertTrue(page(adapter, 0).isRealImageLoaded);
        assertTrue(page(adapter, 1).isRealImageLoaded);
        assertFalse(page(adapter, 2).isRealImageLoaded);
    }

    private static void assertImageLetGo(ExportedEditorImagesViewPagerAdapter adapter, int position) {
        assertFalse(page(adapter, position).isRealImageLoaded);
        // Letting go means both that the flag is cleared and that no bitmap is left in the
        // preview.
        assertFalse(hasImage(adapter, position));
    }

    private static boolean hasImage(ExportedEditorImagesViewPagerAdapter adapter, int position) {
        Drawable drawable = preview(adapter, position).getDrawable();
        // Only a BitmapDrawable that holds a bitmap counts, so a drawable of any other type reads
        // as no image.
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
    }

    private static ViewExportedEditorImageFragmentForViewPager page(ExportedEditorImagesViewPagerAdapter adapter, int position) {
        // May be null before the adapter builds that page; waitForImageShown checks for that.
        return (ViewExportedEditorImageFragmentForViewPager) adapter.getFragmentFromCache(position);
    }

    private static ImageView preview(ExportedEditorImagesViewPagerAdapter adapter, int position) {
        return (ImageView) page(adapter, position).getView().findViewById(R.id.imgPreview);
    }

    private static void waitForImageShown(final ExportedEditorImagesViewPagerAdapter adapter, final int position) throws Exception {
        TestSupport.waitFor("the image of page " + position, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The page must exist, have its view, report its image loaded and show a bitmap,
                // all in the same poll.
                return page(adapter, position) != null && page(adapter, position).getView() != null
                        && page(adapter, position).isRealImageLoaded
                        && hasImage(adapter, position);
            }
        });
    }
}
