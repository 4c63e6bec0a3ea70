/*
 * Checks FbbFileSystem.initialize against Robolectric's shadowed external storage. Both storage
 * permissions are granted, storage is mounted, and any folders and the done flag left over from
 * earlier runs are removed first. The test then checks that each of six folders exists as a
 * directory below the expected root, and that the flag is stored as true.
 */
package com.meldelia.bharatiya_janata_party_election_tool;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import com.meldelia.boilerplate.base.FbbApplication;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class FbbFileSystemTest {

    /** Once storage is granted, initialize lays out the app's folders under <storage root>/<app id> and marks it done. */
    @Test
    public void initializeCreatesTheFoldersUnderTheStorageRootOnceGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Path variables are set first so that getRootDirectory names the folder to remove before
        // initialize runs.
        FbbFileSystem.initializePathVariables(app);
        // Removing earlier folders and clearing the flag makes initialize start from nothing, so
        // the asserts below prove that it created the folders itself.
        deleteRecursively(FbbFileSystem.getRootDirectory());
        FbbUtils.saveToSharedPreferences(app, FbbFileSystem.FILE_SYSTEM_INITIALIZED, false);

        FbbFileSystem.initialize(app);

        File root = FbbFileSystem.getRootDirectory();
        assertEquals(new File(Environment.getExternalStorageDirectory(), FbbApplication.getAppId()), root);
        File[] folders = {FbbFileSystem.getExportedImagesDirectory(), FbbFileSystem.getFavoriteWorksDirectory(),
                FbbFileSystem.getTrendingWorksDirectory(), FbbFileSystem.getTemplatesDirectory(),
                FbbFileSystem.getWatermarksDirectory(), FbbFileSystem.getBackgroundFramesDirectory()};
        for (File folder : folders) {
            assertTrue(folder + " made", folder.isDirectory());
            // The separator is appended so that a sibling whose name only begins with the root's
            // name does not pass.
            assertTrue(folder + " under the root", folder.getAbsolutePath().startsWith(root.getAbsolutePath() + File.separator));
        }
        assertTrue(FbbUtils.getBooleanFromSharedPreferences(app, FbbFileSystem.FILE_SYSTEM_INITIALIZED, false));
    }

    /**
     * Children are deleted before their parent because File.delete removes a directory only when
     * it is empty; listFiles returns null for plain files and missing paths, which ends the
     * recursion.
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
