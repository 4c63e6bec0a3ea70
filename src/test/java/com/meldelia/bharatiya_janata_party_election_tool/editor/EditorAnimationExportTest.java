/*
 * Drives EditorActivity to render two animated text layers into a GIF and an MP4 and inspects the
 * saved files. The setup builds a square editor, adds a fading and a sliding layer and pauses the
 * choreographer, so animation time advances only when waitForExportedFile idles the main looper in
 * 100 ms steps. That wait ends when the activity starts the viewer for exported images, after
 * which the single file of the wanted extension in My Works is returned. The GIF is checked by its
 * header and decoded frames, the MP4 by its top-level boxes and by demuxing its video track.
 */
package com.meldelia.bharatiya_janata_party_election_tool.editor;

import android.graphics.Color;
import android.os.Looper;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.TestSupport;
import com.meldelia.bharatiya_janata_party_election_tool.activities.EditorActivity;
import com.meldelia.bharatiya_janata_party_election_tool.activities.ViewExportedImagesInViewPagerActivity;
import com.meldelia.bharatiya_janata_party_election_tool.layer_animations.FadeInOverallLayerAnimation;
import com.meldelia.bharatiya_janata_party_election_tool.layer_animations.SlideInFromLeftOverallLayerAnimation;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontLanguage;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontsManager;
import com.meldelia.boilerplate.utils.FbbFileSystem;

import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The render of an editor's layer animations into a GIF and an MP4, from the activity's export
 * callbacks to the file saved in My Works.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorAnimationExportTest {

    /**
     * Checks the GIF's signature and loop block, that it has more than one frame and that the
     * layers cover more pixels in the last frame than in the first.
     */
    @Test
    public void gifOfAFadingAndASlidingLayerShowsThemComingIn() throws Exception {
        // Layers and animations must be set before the export is started.
        EditorActivity activity = startEditorWithTwoAnimatedLayers();
        // No held copies of the last frame: every GIF frame is a rendered one.
        Editor.getSharedInstance().setSelectedEditorAnimationLastFrameDelay(0);

        // The export is started here; it completes asynchronously and is waited for next.
        activity.onExportAsGifImageButtonClicked();
        File gif = waitForExportedFile(activity, ".gif");

        // 800 bytes cover the GIF header and reach past the loop block that starts at byte 784.
        byte[] head = new byte[800];
        RandomAccessFile raf = new RandomAccessFile(gif, "r");
        raf.readFully(head);
        raf.close();
        assertEquals("GIF89a", new String(head, 0, 6, StandardCharsets.US_ASCII));
        // the loop block whose count (byte 797) the editor patches
        assertEquals("NETSCAPE2.0", new String(head, 784, 11, StandardCharsets.US_ASCII));

        List<BufferedImage> frames = readGifFrames(gif);
        // More than one frame is needed for the first and last frames to differ.
        assertTrue("frames: " + frames.size(), frames.size() > 1);
        // The layers fade and slide in: the first frame shows less of them than the last.
        assertTrue(countNonWhite(frames.get(0)) < countNonWhite(frames.get(frames.size() - 1)));
    }

    /**
     * Checks that the MP4 starts with ftyp, contains moov and mdat, has the editor's canvas size
     * and holds more than 50 video frames.
     */
    @Test
    public void mp4OfTheAnimatedLayersIsAVideoOfTheCanvasWithItsRenderedFrames() throws Exception {
        EditorActivity activity = startEditorWithTwoAnimatedLayers();

        activity.onExportAsMp4VideoButtonClicked();
        File mp4 = waitForExportedFile(activity, ".mp4");

        // Box types are read straight from the file, independent of any decoder.
        List<String> boxes = topLevelBoxes(mp4);
        assertEquals("ftyp", boxes.get(0));
        assertTrue(boxes.toString(), boxes.contains("moov") && boxes.contains("mdat"));

        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4));
        DemuxerTrackMeta video = demuxer.getVideoTrack().getMeta();
        // Width and height of the video track must match the editor's canvas exactly.
        assertEquals(Editor.getSharedInstance().getSize().width, video.getVideoCodecMeta().getSize().getWidth());
        assertEquals(Editor.getSharedInstance().getSize().height, video.getVideoCodecMeta().getSize().getHeight());
        // Each rendered frame but the last lasts one video frame, the last 50: two or more rendered frames.
        assertTrue("video frames: " + video.getTotalFrames(), video.getTotalFrames() > 50);
    }

    /**
     * A square editor with two text layers, the first fading in, the second sliding in from the
     * left, chosen as EditorActivity.onAnimationSettingsButtonClicked does.
     */
    private static EditorActivity startEditorWithTwoAnimatedLayers() {
        // The activity is built and set up through its own start intent, giving it the same state
        // a real launch would.
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, EditorActivity.getIntentToStart(RuntimeEnvironment.getApplication())).setup().get();
        // Starting from the SQUARE preset sets the canvas size that the MP4 test compares against.
        activity.onStartNewEditorLayoutPresetSelected(EditorLayoutPreset.SQUARE);
        Editor editor = Editor.getSharedInstance();

        // Both layers use the default English font; only text and colour differ, red VOTE and blue
        // NOW.
        TextLayer fading = new TextLayer(editor, "VOTE", "VOTE", Color.RED, 60, CustomFontsManager.getSharedInstance(activity, CustomFontLanguage.ENGLISH).getDefaultCustomFont(), activity);
        TextLayer sliding = new TextLayer(editor, "NOW", "NOW", Color.BLUE, 60, CustomFontsManager.getSharedInstance(activity, CustomFontLanguage.ENGLISH).getDefaultCustomFont(), activity);
        editor.addLayer(fading);
        editor.addLayer(sliding);
        // Idling the main looper runs whatever adding the layers posted before the animations are
        // chosen.
        shadowOf(Looper.getMainLooper()).idle();

        // The preset is switched to custom first, so each layer can carry its own animation.
        editor.setSelectedEditorAnimationPresetToCustom();
        fading.setSelectedAnimation(new FadeInOverallLayerAnimation(fading));
        sliding.setSelectedAnimation(new SlideInFromLeftOverallLayerAnimation(sliding));
        // The animations advance only as the test moves the clock (waitForExportedFile).
        ShadowChoreographer.setPaused(true);
        return activity;
    }

    /**
     * The render runs on the animation clock of the main looper and on real threads; the clock is
     * moved on while waiting until the activity opens the saved work.
     */
    private static File waitForExportedFile(final EditorActivity activity, final String extension) throws Exception {
        TestSupport.waitFor("the exported work to open", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll moves the main looper clock on by 100 ms, driving the paused
                // animations and the render's callbacks.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // Success is the next started activity being the viewer for exported images; a
                // null intent means the export is not done yet.
                android.content.Intent next = shadowOf(activity).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(ViewExportedImagesInViewPagerActivity.class.getName());
            }
        });
        // Only names ending with the wanted extension count, so a GIF and an MP4 in the same
        // folder are kept apart.
        File[] files = FbbFileSystem.getExportedImagesDirectory().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(extension);
            }
        });
        assertNotNull(files);
        // Exactly one matching file is allowed; the listed names are the failure message.
        assertEquals(Arrays.toString(files), 1, files.length);
        return files[0];
    }

    /**
     * Decodes every frame with the JDK's GIF reader; getNumImages(true) scans the whole stream to
     * count them.
     */
    private static List<BufferedImage> readGifFrames(File gif) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        ImageInputStream in = ImageIO.createImageInputStream(gif);
        reader.setInput(in);
        List<BufferedImage> frames = new ArrayList<>();
        int count = reader.getNumImages(true);
        for (int i = 0; i < count; i++) {
            frames.add(reader.read(i));
        }
        in.close();
        return frames;
    }

    /**
     * Counts pixels that are not near white; for example pure red (255, 0, 0) counts because green
     * is below 200, while (255, 255, 255) does not.
     */
    private static int countNonWhite(BufferedImage image) {
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                if (((rgb >> 16) & 0xff) < 200 || ((rgb >> 8) & 0xff) < 200 || (rgb & 0xff) < 200) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Walks the MP4's top-level boxes, each a 4-byte unsigned big-endian size and a 4-byte type,
     * and returns the types in file order.
     */
    private static List<String> topLevelBoxes(File file) throws Exception {
        List<String> boxes = new ArrayList<>();
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        long offset = 0;
        // A box header needs 8 bytes, so a shorter tail ends the walk.
        while (offset + 8 <= raf.length()) {
            raf.seek(offset);
            // The mask reads the size as unsigned, so values above 2^31 stay positive.
            long size = raf.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            raf.readFully(type);
            // A size of 1 means the real size follows as a 64-bit value.
            if (size == 1) {
                size = raf.readLong();
            }
            boxes.add(new String(type, StandardCharsets.US_ASCII));
            // Sizes below 8, including 0 for a box running to the end of the file, stop the walk
            // rather than looping on the same offset.
            if (size < 8) {
                break;
            }
            offset += size;
        }
        raf.close();
        return boxes;
    }
}
