package com.meldelia.bharatiya_janata_party_election_tool.utils;

import android.graphics.Bitmap;

import com.meldelia.boilerplate.utils.FbbUtils;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.io.IOException;

/**
 * Writes an H.264 MP4 video from bitmaps with the pure-Java jcodec encoder. The video runs at a
 * fixed FRAMES_PER_SECOND; a frame added with durationUnits n is shown for n video frames. Frames
 * are encoded as they are added (call from a background thread); CreateVideo() closes the file
 * and then calls onFinished(). Errors are logged only (onFinished() is then not called). Alpha is ignored (MP4 has none).
 */
public class Mp4Maker {
    /**
     * The encoder's time base. A frame added with durationUnits 25 is shown for one second, and
     * one with 5 for 0.2 s.
     */
    public static final int FRAMES_PER_SECOND = 25;

    private int width;
    private int height;
    private String outPath;
    private Mp4MakerListener listener;
    private SeekableByteChannel channel;
    private SequenceEncoder sequenceEncoder;
    private Picture picture;
    /**
     * Allocated once in Init as width * height ints and reused for every frame, so AddFrame
     * allocates nothing per frame.
     */
    private int[] pixels;

    public Mp4Maker() {
    }

    public void Init(int width, int height, String outPath, Mp4MakerListener listener) {
        this.width = width;
        this.height = height;
        this.outPath = outPath;
        this.listener = listener;
        try {
            channel = NIOUtils.writableChannel(new File(outPath));
            sequenceEncoder = SequenceEncoder.createWithFps(channel, Rational.R(FRAMES_PER_SECOND, 1));
            picture = Picture.create(width, height, ColorSpace.RGB);
            pixels = new int[width * height];
            listener.onStarted();
        } catch (Exception e) {
            log("Init failed : " + e);
            // A null encoder marks the maker as unusable. AddFrame and CreateVideo then return at
            // once, and onFinished() is never called.
            sequenceEncoder = null;
        }
    }

    /**
     * Encodes the bitmap durationUnits times. isLast only marks the final frame in the log.
     */
    public void AddFrame(Bitmap bitmap, int durationUnits, boolean isLast) {
        if (sequenceEncoder == null) {
            return;
        }
        try {
            // Copies exactly width x height pixels from the top-left corner with row stride width,
            // so the bitmap must be at least that large.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            encodeFrame(pixels, durationUnits);
            if (isLast) {
                log("Added last frame");
            }
        } catch (Exception e) {
            log("AddFrame failed : " + e);
            // After a failed frame, the file is closed and every later AddFrame and CreateVideo
            // does nothing.
            sequenceEncoder = null;
            NIOUtils.closeQuietly(channel);
        }
    }

    /**
     * argbPixels: width * height ARGB ints, row by row.
     */
    private void encodeFrame(int[] argbPixels, int durationUnits) throws IOException {
        // jcodec keeps RGB samples as signed bytes, value - 128
        byte[] rgb = picture.getPlaneData(0);
        for (int i = 0, j = 0; i < argbPixels.length; i++, j += 3) {
            int pixel = argbPixels[i];
            // Example: pixel 0xFF336699 has red 0x33 = 51, which is stored as 51 - 128 = -77. The
            // alpha byte is dropped.
            rgb[j] = (byte) (((pixel >> 16) & 0xff) - 128);
            rgb[j + 1] = (byte) (((pixel >> 8) & 0xff) - 128);
            rgb[j + 2] = (byte) ((pixel & 0xff) - 128);
        }
        // A durationUnits of 0 or less converts the picture but writes no frame.
        for (int i = 0; i < durationUnits; i++) {
            sequenceEncoder.encodeNativeFrame(picture);
        }
    }

    public void CreateVideo() {
        if (sequenceEncoder == null) {
            return;
        }
        boolean isWritten = false;
        try {
            // finish() has to run before the channel is closed.
            sequenceEncoder.finish();
            isWritten = true;
            log("Video written : " + outPath);
        } catch (Exception e) {
            log("CreateVideo failed : " + e);
        } finally {
            // The channel is closed whether or not finish() succeeded.
            NIOUtils.closeQuietly(channel);
        }
        // onFinished() runs only after a successful finish() and after the channel is closed, so
        // the listener sees a complete file.
        if (isWritten) {
            listener.onFinished();
        }
    }

    private static void log(String data) {
        FbbUtils.log("Mp4Maker", data);
    }

    public interface Mp4MakerListener {
        void onStarted();

        void onFinished();
    }
}
