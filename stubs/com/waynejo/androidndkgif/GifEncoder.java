package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.FileNotFoundException;

/**
 * Stand-in for com.waynejo.androidndkgif.GifEncoder (waynejo's android-ndk-gif, a native
 * encoder), because no registry this build can reach serves it. It writes a real animated GIF by
 * handing each frame to the pure-Java com.madgag.gif.fmsware.AnimatedGifEncoder
 * (com.madgag:animated-gif-lib), which draws from java.awt: this suits the JVM the app is built
 * and tested on, not a device.
 * <p>
 * The file starts like the one the editor expects: header (6 bytes), logical screen descriptor
 * (7), a 256-entry global colour table (768), then the NETSCAPE2.0 loop block, whose loop count
 * (0 = forever) is at byte 797, where Editor.tryChangeLoopCountOfGifFile patches it.
 */
public class GifEncoder {

    public enum EncodingType {
        ENCODING_TYPE_SIMPLE_FAST
    }

    private AnimatedGifEncoder animatedGifEncoder;

    public void init(int width, int height, String path, EncodingType encodingType) throws FileNotFoundException {
        animatedGifEncoder = new AnimatedGifEncoder();
        animatedGifEncoder.setSize(width, height);
        // Written with the first frame, so it must be set before it: loop forever.
        animatedGifEncoder.setRepeat(0);
        if (!animatedGifEncoder.start(path)) {
            throw new FileNotFoundException(path);
        }
    }

    /**
     * Alpha is dropped: GIF frames here are opaque. A frame of another size than init's is
     * drawn into the GIF's size by the encoder.
     */
    public boolean encodeFrame(Bitmap bitmap, int delayMs) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argbPixels = new int[width * height];
        bitmap.getPixels(argbPixels, 0, width, 0, 0, width, height);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        byte[] bgrPixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < argbPixels.length; i++) {
            int argb = argbPixels[i];
            bgrPixels[i * 3] = (byte) argb;
            bgrPixels[i * 3 + 1] = (byte) (argb >> 8);
            bgrPixels[i * 3 + 2] = (byte) (argb >> 16);
        }

        animatedGifEncoder.setDelay(delayMs);
        return animatedGifEncoder.addFrame(image);
    }

    public void close() {
        animatedGifEncoder.finish();
    }
}
