/*
 * Runs the exported_editor_images table against a fresh SQLite database per test and checks what
 * ExportedEditorImagesManager writes and reads back. Each test rebuilds the manager singleton
 * before it runs. The tests cover three paths: exporting a bitmap into a category tab and deleting
 * it, storing caption, hashtags and server favourite counts on a row, and rebuilding an emptied
 * table from image files in the My Works directory. The static helpers writePng and
 * deleteRecursively are package-visible because FavoriteWorksTest uses them to prepare its own
 * image folder.
 */
package com.meldelia.bharatiya_janata_party_election_tool.database;

import android.app.Application;
import android.graphics.Bitmap;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.ExportedEditorImagesManager;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.MyWorksFragment;
import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImage;
import com.meldelia.bharatiya_janata_party_election_tool.models.Hashtag;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontLanguage;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.Orientation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The exported_editor_images table on a real SQLite database, through ExportedEditorImagesManager. */
@RunWith(AppTestRunner.class)
public class ExportedEditorImagesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set anew before each test, so it always points at the current test's database.
     */
    private ExportedEditorImagesManager manager;

    /** Robolectric gives each test method its own data dir, so the singleton is rebuilt to open this test's database. */
    @Before
    public void openManagerOnThisTestsDatabase() {
        // Clearing the static field makes getInstance build a new manager instead of returning the
        // one opened by an earlier test.
        ExportedEditorImagesManager.sharedInstance = null;
        manager = ExportedEditorImagesManager.getInstance(app);
    }

    /** An export is filed under the category tab in use (its categoryId.dat), listed only there, and deleting it drops file and row. */
    @Test
    public void exportIsListedUnderTheChosenCategoryUntilDeleted() {
        // The static field decides which category new exports are filed under; it is set before
        // exporting because the export reads it then.
        MyWorksFragment.exportedEditorImageCategoryIdToUseForNewInsertion = 3000;
        // The try/finally guarantees the field is reset even when an assertion fails, so later
        // tests do not inherit category 3000.
        try {
            ExportedEditorImage image = (ExportedEditorImage) manager.exportEditorInstanceSync(false, Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888));

            assertTrue(image.getOriginalImageFile().isFile());
            // The category id is written as the text "3000" in the work's categoryId.dat file.
            assertEquals("3000", FbbUtils.getJsonFromFile(image.getCategoryIdFile()));
            // A 60x40 bitmap is wider than it is tall, hence LANDSCAPE.
            assertEquals(Orientation.LANDSCAPE, image.getImageOrientation());
            assertTrue(manager.getAllExportedEditorImages(3000).contains(image));
            // Category 1000 must not list the image, showing that the listing filters by the
            // stored category.
            assertFalse(manager.getAllExportedEditorImages(1000).contains(image));

            // Deletion must report success, remove the image file from disk and drop the row from
            // the category listing.
            assertTrue(manager.deleteSingleExportedEditorImageFromVaultSync(image));
            assertFalse(image.getOriginalImageFile().exists());
            assertFalse(manager.getAllExportedEditorImages(3000).contains(image));
        } finally {
            // -1 restores the field's value for the other tests.
            MyWorksFragment.exportedEditorImageCategoryIdToUseForNewInsertion = -1;
        }
    }

    /** Caption and hashtags, and the favourite counts the server reports by unique id, are written to the row. */
    @Test
    public void captionHashtagsAndServerFavouriteCountsAreStored() throws Exception {
        // A 40x60 bitmap, exported with the first flag set to true, which the final assertion
        // checks back as hasTransparency.
        ExportedEditorImage image = (ExportedEditorImage) manager.exportEditorInstanceSync(true, Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888));

        // Null caption and language are passed to show their stored defaults, an empty caption and
        // ENGLISH.
        manager.setExportedEditorImageCaptionAndHashtags(image, null, null,
                new ArrayList<>(Arrays.asList(new Hashtag("vikas"), new Hashtag("vote"))));
        // The server's counts arrive as an array of objects keyed by uniqueIdInDevice, matched
        // here to the image's unique id.
        manager.updateExportedEditorImageNumberOfFavorites(new JSONArray().put(
                new JSONObject().put("uniqueIdInDevice", image.getUniqueId()).put("numberOfFavorites", 7)));

        ExportedEditorImage stored = manager.getExportedEditorImageFromId(image.getId());
        assertEquals("", stored.getCaption());
        assertEquals(CustomFontLanguage.ENGLISH, stored.getCaptionLanguage());
        assertEquals(Arrays.asList(new Hashtag("vikas"), new Hashtag("vote")), stored.getHashtags());
        assertEquals(7, stored.getNumberOfFavorites());
        // Sizes are compared as strings, e.g. both "40x60", rather than as objects.
        assertEquals(image.getImageSize().toString(), stored.getImageSize().toString());
        assertTrue(stored.hasTransparency());
    }

    /** An empty table is rebuilt from the image files in My_Works: a uniqueId.dat folder gives the file its id (and category), others get a new row. */
    @Test
    public void emptyTableIsRebuiltFromTheImagesInMyWorks() throws Exception {
        // A separate data source on the same database empties the table, which is what makes the
        // manager rebuild it from files.
        ExportedEditorImagesDataSource dataSource = new ExportedEditorImagesDataSource(app);
        dataSource.open();
        dataSource.deleteAllExportedEditorImages();
        File myWorks = FbbFileSystem.getExportedImagesDirectory();
        // The directory is cleared so the only files present are the ones written below.
        deleteRecursively(myWorks);
        myWorks.mkdirs();
        // Only the file's bytes are PNG; the .jpg name checks that the rebuild still picks it up
        // as an image.
        writePng(new File(myWorks, "ei123.jpg"), 80, 50);
        writePng(new File(myWorks, "eipng456.png"), 30, 90);
        // A text file in the folder must not produce a row.
        FbbUtils.createAndSaveFile(new File(myWorks, "notes.txt").getAbsolutePath(), "not an image");
        // Folder 42 holds uniqueId.dat naming ei123, so the ei123 image is rebuilt with id 42 and
        // the category from categoryId.dat beside it.
        FbbUtils.createAndSaveFile(new File(myWorks, "42/uniqueId.dat").getAbsolutePath(), "ei123");
        FbbUtils.createAndSaveFile(new File(myWorks, "42/categoryId.dat").getAbsolutePath(), "5000");

        // Here -1 returns both images, the one in category 5000 and the one with no category
        // folder.
        List<ExportedEditorImage> all = manager.getAllExportedEditorImages(-1);

        // Two rows: ei123 and eipng456, with notes.txt skipped.
        assertEquals(2, all.size());
        ExportedEditorImage known = manager.getExportedEditorImageFromId(42);
        assertEquals("ei123", known.getUniqueId());
        // Size and orientation come from the image itself: 80x50 is wider than tall, so LANDSCAPE.
        assertEquals("80x50", known.getImageSize().toString());
        assertEquals(Orientation.LANDSCAPE, known.getImageOrientation());
        List<ExportedEditorImage> inCategory = manager.getAllExportedEditorImages(5000);
        assertEquals(1, inCategory.size());
        // Only the ei123 row, id 42, is filed under category 5000.
        assertEquals(42, inCategory.get(0).getId());
    }

    /**
     * Writes a blank bitmap of the given size as a PNG at quality 100, closing the stream in
     * finally even if compression throws.
     */
    static void writePng(File file, int width, int height) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        try {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /**
     * Deletes depth first, because a directory can only be deleted once empty; listFiles returns
     * null for a plain file or a missing path, which ends the recursion, and delete results are
     * not checked.
     */
    static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
