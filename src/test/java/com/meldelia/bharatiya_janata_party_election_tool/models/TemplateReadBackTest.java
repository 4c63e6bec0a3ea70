/*
 * Checks that template categories are extracted and read back into an Editor. It covers the
 * bundled category after permissions are granted in the main activity, a category downloaded from
 * the server together with the error path for a missing archive, and hand-written configurations
 * with a gradient or a pattern background. The manager singletons are reset before each test.
 * Extraction serves both as the download listener and as the condition that waitFor polls.
 */
package com.meldelia.bharatiya_janata_party_election_tool.models;

import android.Manifest;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.TestSupport;
import com.meldelia.bharatiya_janata_party_election_tool.activities.EditorActivity;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.BackgroundFramesManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.TemplatesManager;
import com.meldelia.bharatiya_janata_party_election_tool.editor.BackgroundFrameLayer;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Editor;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Layer;
import com.meldelia.bharatiya_janata_party_election_tool.editor.TextLayer;
import com.meldelia.bharatiya_janata_party_election_tool.utils.GradientDrawableV2;
import com.meldelia.boilerplate.base.FbbApplication;
import com.meldelia.boilerplate.utils.FbbUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A template category's archive extracted (bundled or from the server) and one of its templates read
 * back into an Editor the way EditorActivity builds one.
 */
@RunWith(AppTestRunner.class)
public class TemplateReadBackTest {

    /**
     * The application that each test uses for managers, permissions and its cache folder.
     */
    private Application context;

    /**
     * Clearing both managers' static shared instances before each test makes getInstance build
     * managers that start from this test's state.
     */
    @Before
    public void setUp() {
        TemplatesManager.sharedInstance = null;
        BackgroundFramesManager.sharedInstance = null;
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void bundledTemplateIsExtractedAndOpensInTheEditor() throws Exception {
        // After this call the bundled category 101 must report itself as downloaded.
        FbbApplication.onAllPermissionGrantedInMainActivity(context);
        TemplateCategory greetings = TemplatesManager.getInstance(context).getTemplateCategory(101);
        assertTrue(greetings.isDownloaded());

        // A Template is built from a folder; the "vote" folder must exist inside the category's
        // working folder after extraction.
        Template vote = new Template(new File(greetings.getWorkingFolder(), "vote"));
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class).setup().get();
        // The shared Editor built here is read on the next line, so that read must follow this
        // call.
        activity.onStartNewEditorFromTemplateSelected(vote);
        Editor editor = Editor.getSharedInstance();

        // The template's stored size is 720 by 720, and it must have a background colour with the
        // exact int value below.
        assertEquals(720, vote.getEditorSize().getWidth());
        assertEquals(720, vote.getEditorSize().getHeight());
        assertTrue(vote.hasEditorBackgroundColor());
        assertEquals(-15497208, vote.getEditorBackgroundColor());
        assertEquals(2, vote.getNumberOfLayers());
        // Layers are built from the template with the activity as context: the frame layer at
        // index 0 and the text layer at index 1.
        Layer frame = vote.getLayerAt(0, activity);
        assertTrue(frame instanceof BackgroundFrameLayer);
        assertTrue(vote.getLayerAt(1, activity) instanceof TextLayer);
        // The two template layers next to the default watermark.
        assertEquals(3, editor.getLayers().size());
        // The frame layer found its category in the bundled background frames catalogue.
        assertEquals(1, ((BackgroundFrameLayer) frame).toJsonObject().getJSONObject("backgroundFrame").getLong("backgroundFrameCategoryId"));
    }

    /**
     * The catalogue comes from the server through a listener. The error callback does nothing, so
     * a server failure shows up as a waitFor that never sees an item.
     */
    @Test
    public void serverTemplateCategoryIsDownloadedAndReadBack() throws Exception {
        // Filled by the success callback and polled through nonEmpty below.
        final ArrayList<TemplateCategory> received = new ArrayList<>();
        TemplatesManager.getInstance(context).getLatestTemplateDataFromServerIfRequired(true, new TemplatesManager.GetAllTemplatesDataListener() {
            @Override
            public void onGetAllTemplatesDataSuccessful(ArrayList<TemplateCategory> templateCategories) {
                received.addAll(templateCategories);
            }

            @Override
            public void onGetAllTemplatesDataError(String errorMessage) {
            }
        });
        // Category 102 can be looked up only once the catalogue has arrived.
        TestSupport.waitFor("the templates catalogue", nonEmpty(received));
        TemplateCategory rallies = TemplatesManager.getInstance(context).getTemplateCategory(102);
        // Before the download the category must not count as downloaded, so the later true value
        // comes from this download.
        assertFalse(rallies.isDownloaded());

        Extraction extraction = new Extraction();
        rallies.downloadArchiveFromServerAndExtract(extraction);
        TestSupport.waitFor("the archive", extraction);
        // A null error shows the success callback was the one that ended the wait.
        assertEquals(null, extraction.error);
        assertTrue(rallies.isDownloaded());
        Template rally = new Template(new File(rallies.getWorkingFolder(), "rally"));
        // The "rally" template read from the extracted archive must give this colour int and
        // exactly one layer.
        assertEquals(-16777088, rally.getEditorBackgroundColor());
        assertEquals(1, rally.getNumberOfLayers());

        // An archive the server does not have is an error and leaves the category not downloaded.
        TemplateCategory missing = TemplateCategory.from(new JSONObject(
                "{\"id\":999,\"name\":\"Missing\",\"archive\":{\"url\":\"/uploads/templates/999.zip\",\"size\":1}}"));
        // A category whose archive path the server does not serve must end in the error callback.
        Extraction failed = new Extraction();
        missing.downloadArchiveFromServerAndExtract(failed);
        TestSupport.waitFor("the missing archive", failed);
        // The error message must be set and the category must still report itself as not
        // downloaded.
        assertNotNull(failed.error);
        assertFalse(missing.isDownloaded());
    }

    @Test
    public void gradientAndPatternBackgroundsAreReadBack() throws Exception {
        // Only the first two colours and the orientation are checked after the round trip.
        GradientDrawableV2 gradient = new GradientDrawableV2(GradientDrawable.Orientation.TOP_BOTTOM, 2,
                Color.RED, Color.BLUE, 0, 0, 0, 0);
        // The gradient's JSON becomes the backgroundGradient entry, and templateFolder adds the
        // size and layers keys.
        File gradientFolder = templateFolder("gradient", new JSONObject().put("backgroundGradient", gradient.toJsonObject()));
        File patternFolder = templateFolder("pattern", new JSONObject().put("backgroundPattern", "1.png"));

        Template withGradient = new Template(gradientFolder);
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class).setup().get();
        // The editor is opened from the gradient template, and its gradient colours and
        // orientation must match the ones built above.
        activity.onStartNewEditorFromTemplateSelected(withGradient);
        GradientDrawableV2 editorGradient = Editor.getSharedInstance().getBackgroundGradient();
        // A gradient template has no background colour.
        assertFalse(withGradient.hasEditorBackgroundColor());
        assertEquals(Color.RED, editorGradient.color1);
        assertEquals(Color.BLUE, editorGradient.color2);
        assertEquals(GradientDrawable.Orientation.TOP_BOTTOM, editorGradient.orientation);

        Template withPattern = new Template(patternFolder);
        // The pattern template is read without opening an editor; it has a pattern, no gradient,
        // and the stored file name.
        assertTrue(withPattern.hasEditorBackgroundPattern());
        assertFalse(withPattern.hasEditorBackgroundGradient());
        assertEquals("1.png", withPattern.getEditorBackgroundPattern());
    }

    /**
     * Writes configuration.json into a folder in the app's cache. The passed object itself gains a
     * 400 by 300 size and an empty layers array.
     */
    private File templateFolder(String name, JSONObject configuration) throws Exception {
        File folder = new File(context.getCacheDir(), name);
        folder.mkdirs();
        configuration.put("size", new JSONObject().put("width", 400).put("height", 300)).put("layers", new JSONArray());
        FbbUtils.createAndSaveFile(new File(folder, "configuration.json").getAbsolutePath(), configuration.toString());
        return folder;
    }

    /**
     * Wraps the list as a condition for waitFor, true once the list holds at least one item.
     */
    private static Callable<Boolean> nonEmpty(final ArrayList<?> list) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !list.isEmpty();
            }
        };
    }

    /**
     * Records how a download-and-extract call ended. Either callback sets done, so call() turns
     * true on success or error. The error field stays null unless the error callback ran.
     */
    private static class Extraction implements TemplateCategory.DownloadAndExtractArchiveListener, Callable<Boolean> {
        boolean done;
        /**
         * Holds the error callback's message, or null if that callback never ran.
         */
        String error;

        /**
         * Progress reports are ignored; only the outcome matters.
         */
        @Override
        public void onDownloadAndExtractArchiveProgress(int progress) {
        }

        @Override
        public void onDownloadAndExtractArchiveSuccess() {
            done = true;
        }

        @Override
        public void onDownloadAndExtractArchiveError(String errorMessage) {
            done = true;
            error = errorMessage;
        }

        @Override
        public Boolean call() {
            return done;
        }
    }
}
