/*
 * Checks that a user whose profile data makes them a template admin can export the editor's
 * template JSON. Registration and the admin flag are reached by polling after MainActivity starts.
 * An EditorActivity then shows the Template button. Confirming the dialog shares the template JSON
 * through a started activity's intent, and the test compares that text with Editor.toTemplate().
 */
package com.meldelia.bharatiya_janata_party_election_tool.editor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.TestSupport;
import com.meldelia.bharatiya_janata_party_election_tool.activities.EditorActivity;
import com.meldelia.bharatiya_janata_party_election_tool.activities.MainActivity;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.UserRegistrationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A template admin (so made by the replacement server's users.json) exports the editor as template
 * JSON from the editor's Template button.
 */
@RunWith(AppTestRunner.class)
public class TemplateExportTest {

    @Test
    public void templateAdminOfTheServersDataSharesTheTemplateJson() throws Exception {
        // Storage permissions are granted before anything else, and the device id is stored in
        // shared preferences before the registration manager is asked for.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FbbUtils.saveToSharedPreferences(app, "URM_DEVICE_UNIQUE_ID", "admin-device-0001");
        UserRegistrationManager manager = UserRegistrationManager.getInstance(app);
        // Registration completes asynchronously, so it is polled until done.
        TestSupport.waitFor("the registration", manager::isUserRegistered);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The admin flag arrives only after MainActivity is set up, so it is polled and must be
        // true before the editor opens.
        TestSupport.waitFor("the admin flag from the profile data", manager::isTemplateAdmin);

        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, EditorActivity.getIntentToStart(app)).setup().get();
        activity.onStartNewEditorLayoutPresetSelected(EditorLayoutPreset.SQUARE);
        Editor editor = Editor.getSharedInstance();
        // A non-null parent means the Template button was added to the editor's button panel,
        // which the admin flag controls.
        assertNotNull("the Template button shows", editor.llButtonPanelExportAsTemplateButton.getParent());
        editor.llButtonPanelExportAsTemplateButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper tasks queued by the dialog's positive button, so the share has
        // started before the started activities are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The started activity's intent wraps the real share intent in EXTRA_INTENT, the form a
        // chooser intent takes; the inner intent carries the text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text must equal the template JSON indented by 2 spaces, so any change to the
        // indent or layout of the export breaks this match.
        assertEquals(editor.toTemplate().toString(2), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
