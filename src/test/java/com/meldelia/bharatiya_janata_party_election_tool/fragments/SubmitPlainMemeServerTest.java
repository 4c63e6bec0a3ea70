package com.meldelia.bharatiya_janata_party_election_tool.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.TestSupport;
import com.meldelia.bharatiya_janata_party_election_tool.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;

/**
 * A plain meme submitted from text shared into the app goes to the server as a multipart upload.
 */
@RunWith(AppTestRunner.class)
public class SubmitPlainMemeServerTest {

    @Test
    public void plainMemeSharedIntoTheAppIsUploaded() throws Exception {
        // Starting MainActivity with a process-text intent is what puts the chooser under
        // "fragment_handle_process_text"; without it findFragmentByTag returns null and the click
        // below fails.
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "shared text");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Fragment chooser = activity.getSupportFragmentManager().findFragmentByTag("fragment_handle_process_text");
        chooser.getView().findViewById(R.id.llProcessTextAction_PlainMeme).performClick();

        // On a fresh install the screen opens once the tagged-images catalogue, which its person and
        // category pickers list, has come from the server.
        TestSupport.waitFor("the submit screen", () -> activity.getSupportFragmentManager().findFragmentByTag("fragment_submit_plain_meme") != null);
        // The wait only proves the fragment is registered; flushing queued transactions makes sure
        // its view exists before getView() is used.
        activity.getSupportFragmentManager().executePendingTransactions();
        final SubmitPlainMemeFragment submit = (SubmitPlainMemeFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_submit_plain_meme");
        ((EditText) submit.getView().findViewById(R.id.etRemarks)).setText("a plain meme");
        // The image path is set directly, so no gallery or picker activity is involved.
        submit.setSelectedPlainMemeImage(makeJpegFile().getAbsolutePath());
        submit.getView().findViewById(R.id.btnSubmitMeme).performClick();

        // Only an accepted upload dismisses the dialog with the thank-you message.
        TestSupport.waitFor("the upload", () -> !submit.isAdded());
        // Only the opening of the message is pinned, so wording after "Thank-you" may change.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thank-you"));
    }

    /**
     * Builds a real 80x60 JPEG with the JDK's ImageIO so the upload carries a decodable image;
     * deleteOnExit removes it when the test JVM ends.
     */
    private static File makeJpegFile() throws Exception {
        File file = File.createTempFile("meme", ".jpg");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }
}
