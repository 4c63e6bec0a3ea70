package com.meldelia.boilerplate.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImage;
import com.meldelia.boilerplate.utils.AsyncTaskV2;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.Size;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Decodes image files into bitmaps that fit a requested Size, either in the background (as a task
 * reporting to OnFileIconLoaderListener) or through the static getBitmapIcon methods. Files are
 * read with BitmapFactory, first sampled down by a power of two and then scaled to fit inside the
 * size with the aspect ratio kept. With rotateAsPerExif the EXIF orientation of camera photos is
 * applied.
 */
public class FileIconLoader extends AsyncTaskV2<String, String, Bitmap> {

    /**
     * Editor assets (clip arts, frames, patterns, template images, watermarks, draft previews) are
     * stored under this extension so that gallery apps and the media scanner skip them. The
     * content stays an ordinary PNG or JPEG.
     */
    private static final String EDITOR_ASSET_EXTENSION = "mtmi";

    /**
     * Bounding boxes for decoding. They are shared instances, so callers may compare them with ==.
     * LOW, GOOD, MEDIUM and HIGH are fitted to the screen by initialize.
     */
    public static final class THUMBNAIL_SIZE {
        /**
         * Starting values, used until initialize runs. initialize changes these same instances.
         */
        public static final Size LOW = new Size(150, 150);
        public static final Size GOOD = new Size(360, 360);
        public static final Size MEDIUM = new Size(540, 540);
        public static final Size HIGH = new Size(1280, 1280);
        public static final Size PX_200 = new Size(200, 200);
        public static final Size PX_400 = new Size(400, 400);
        public static final Size PX_512 = new Size(512, 512);
        public static final Size PX_768 = new Size(768, 768);
        public static final Size PX_1024 = new Size(1024, 1024);
        public static final Size PX_1200 = new Size(1200, 1200);
    }

    public interface OnFileIconLoaderListener {
        void onFileIconLoadingComplete(Bitmap bitmap);

        void onFileIconLoadingError();
    }

    private final Context context;
    private final File file;
    private final OnFileIconLoaderListener listener;
    private final boolean rotateAsPerExif;
    private final Size preferredSize;

    public FileIconLoader(Context context, File file, OnFileIconLoaderListener listener, boolean rotateAsPerExif, Size preferredSize) {
        this.context = context;
        this.file = file;
        this.listener = listener;
        this.rotateAsPerExif = rotateAsPerExif;
        this.preferredSize = preferredSize;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        return getBitmapIcon(context, file, rotateAsPerExif, preferredSize);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            listener.onFileIconLoadingComplete(bitmap);
        } else {
            listener.onFileIconLoadingError();
        }
    }

    @Override
    protected Executor getPreferredExecutor() {
        return EXECUTORS.PARALLEL;
    }

    @Override
    public void cancelAsyncTask(boolean mayInterruptIfRunning) {
        cancel(mayInterruptIfRunning);
    }

    /**
     * Fits the screen-dependent sizes to the device: LOW a quarter, GOOD half and MEDIUM three
     * quarters of the short screen side (grid thumbnails), HIGH the long side (full-screen
     * viewing). The PX_ sizes stay fixed.
     */
    public static void initialize(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int shortSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        int longSide = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Empty display metrics leave the starting values as they are.
        if (shortSide <= 0) {
            return;
        }
        // Example for a 1080 x 1920 screen: LOW 270, GOOD 540, MEDIUM 810 and HIGH 1920.
        setSquare(THUMBNAIL_SIZE.LOW, shortSide / 4);
        setSquare(THUMBNAIL_SIZE.GOOD, shortSide / 2);
        // Multiplying before dividing keeps the precision of integer math: 1078 * 3 / 4 = 808,
        // whereas 1078 / 4 * 3 = 807.
        setSquare(THUMBNAIL_SIZE.MEDIUM, shortSide * 3 / 4);
        setSquare(THUMBNAIL_SIZE.HIGH, longSide);
    }

    /**
     * Changes the Size in place, so every holder of the shared reference sees the new side, and
     * comparisons with == still hold.
     */
    private static void setSquare(Size size, int side) {
        size.width = side;
        size.height = side;
    }

    /**
     * The whole image at full resolution.
     */
    public static Bitmap getBitmapIcon(Context context, File file, boolean rotateAsPerExif) {
        return getBitmapIcon(context, file, rotateAsPerExif, null, true);
    }

    public static Bitmap getBitmapIcon(Context context, File file, boolean rotateAsPerExif, Size preferredSize) {
        return getBitmapIcon(context, file, rotateAsPerExif, preferredSize, true);
    }

    /**
     * Decodes file to fit inside preferredSize (no limit when null). Images without transparency
     * are decoded as RGB_565, which halves their memory. Returns null when the file is missing,
     * is not a decodable image or does not fit in memory.
     */
    public static Bitmap getBitmapIcon(Context context, File file, boolean rotateAsPerExif, Size preferredSize, boolean hasTransparency) {
        if (file == null || !file.exists()) {
            return null;
        }
        String path = file.getAbsolutePath();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only pass reads the header and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // A file that is not an image leaves outWidth and outHeight at -1 or 0.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int orientation = rotateAsPerExif ? getExifOrientation(path) : ExifInterface.ORIENTATION_NORMAL;
            // Only 90 and 270 swap the sides. Other EXIF values, mirrored ones included, leave the
            // image as decoded.
            boolean isQuarterTurn = orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270;
            // The size is compared with the image as it will be shown, i.e. after the rotation.
            Size sizeOnScreen = isQuarterTurn ? new Size(options.outHeight, options.outWidth) : new Size(options.outWidth, options.outHeight);

            options.inJustDecodeBounds = false;
            // Example: 4000 x 3000 into 1280 x 1280 gives factor 0.32 and sample size 2. That
            // decodes at 2000 x 1500, which is then scaled to 1280 x 960.
            options.inSampleSize = preferredSize == null ? 1 : getSampleSize(sizeOnScreen, preferredSize);
            // The shorter overloads pass hasTransparency true, so they always decode ARGB_8888.
            options.inPreferredConfig = hasTransparency ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                return null;
            }
            // Rotating first means the size check below compares the image as shown.
            bitmap = rotate(bitmap, orientation);
            // Only shrinks. An image already inside preferredSize is returned as decoded and is
            // not enlarged.
            if (preferredSize != null && (bitmap.getWidth() > preferredSize.getWidth() || bitmap.getHeight() > preferredSize.getHeight())) {
                Bitmap resizedBitmap = resizeBitmapToPreferredSize(bitmap, getScaledSizeForBitmap(bitmap, preferredSize));
                // createScaledBitmap can return the same instance when the size is unchanged. Only
                // a replaced bitmap is recycled.
                if (resizedBitmap != bitmap) {
                    bitmap.recycle();
                }
                bitmap = resizedBitmap;
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            FbbUtils.logError("FileIconLoader", "Out of memory decoding " + path + " at " + preferredSize);
            return null;
        }
    }

    /**
     * The thumbnail at THUMBNAIL_SIZE.GOOD, the size the exported-images grid shows.
     */
    public static Bitmap getBitmapIcon(Context context, ExportedEditorImage exportedEditorImage) {
        return getBitmapIcon(context, exportedEditorImage, THUMBNAIL_SIZE.GOOD);
    }

    /**
     * An MP4 export is shown through a frame of the video; other exports are decoded as images
     * (the first frame for a GIF).
     */
    public static Bitmap getBitmapIcon(Context context, ExportedEditorImage exportedEditorImage, Size preferredSize) {
        File file = exportedEditorImage.getOriginalImageFile();
        if (exportedEditorImage.hasVideoMp4()) {
            // Returns null when no frame can be read, and that null is returned to the caller.
            Bitmap frame = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
            if (frame == null || (frame.getWidth() <= preferredSize.getWidth() && frame.getHeight() <= preferredSize.getHeight())) {
                return frame;
            }
            return resizeBitmapToPreferredSize(frame, getScaledSizeForBitmap(frame, preferredSize));
        }
        // Exports are always rotated according to their EXIF orientation.
        return getBitmapIcon(context, file, true, preferredSize, exportedEditorImage.hasTransparency());
    }

    /**
     * Width and height read from the file header; 0 x 0 for a file that is not an image.
     */
    public static Size getSizeOfImageFile(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // BitmapFactory leaves -1 in outWidth and outHeight when decoding fails, and this is
        // clamped to 0.
        return new Size(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    public static Size getScaledSizeForBitmap(Bitmap bitmap, Size maxSize) {
        return getScaledSizeForBitmap(Size.from(bitmap), maxSize);
    }

    /**
     * The largest size with the aspect ratio of size that fits inside maxSize; it may be larger
     * than size.
     */
    public static Size getScaledSizeForBitmap(Size size, Size maxSize) {
        double scaleFactor = getScaleFactorForDesiredSize(size.getWidth(), size.getHeight(), maxSize);
        // The Math.max(1, ...) keeps extreme shapes at least 1 px on a side. Example: 10000 x 2
        // into 100 x 100 gives 100 x 1, not 100 x 0.
        return new Size(Math.max(1, (int) Math.round(size.getWidth() * scaleFactor)), Math.max(1, (int) Math.round(size.getHeight() * scaleFactor)));
    }

    /**
     * The factor that makes width x height fit inside desiredSize, e.g. 2000 x 1000 into
     * 1000 x 1000 gives 0.5.
     */
    public static double getScaleFactorForDesiredSize(int width, int height, Size desiredSize) {
        // A factor above 1 means enlarging: 500 x 250 into 1000 x 1000 gives 2.0.
        return Math.min(desiredSize.getWidth() * 1.0 / width, desiredSize.getHeight() * 1.0 / height);
    }

    /**
     * A filtered copy at exactly preferredSize; the source bitmap is left as it is.
     */
    public static Bitmap resizeBitmapToPreferredSize(Bitmap bitmap, Size preferredSize) {
        return Bitmap.createScaledBitmap(bitmap, preferredSize.getWidth(), preferredSize.getHeight(), true);
    }

    /**
     * The image at full resolution, or null when it cannot be decoded.
     */
    public static Bitmap getThumbnailForImageUsingThumbnailUtilsWithFullSize(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Renames the extension of the last path segment to the editor-asset extension, e.g.
     * "editor.png" gives "editor.mtmi" and "12/star.png" gives "12/star.mtmi"; a name without an
     * extension gets it appended. Only the name changes, never the content.
     */
    public static String changeFileExtensionToEditorAsset(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        int separatorIndex = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf(File.separatorChar));
        // A dot before the last separator belongs to a directory name: "v1.2/star" gives
        // "v1.2/star.mtmi".
        String nameWithoutExtension = dotIndex > separatorIndex ? fileName.substring(0, dotIndex) : fileName;
        return nameWithoutExtension + "." + EDITOR_ASSET_EXTENSION;
    }

    /**
     * The largest power of two that keeps the decoded image at least as large as needed to fill
     * preferredSize, so the final scaling only ever shrinks.
     */
    private static int getSampleSize(Size imageSize, Size preferredSize) {
        double scaleFactor = getScaleFactorForDesiredSize(imageSize.getWidth(), imageSize.getHeight(), preferredSize);
        int sampleSize = 1;
        // Doubles while the image would still cover preferredSize at twice the sample size. The
        // scaleFactor > 0 check prevents an endless loop when preferredSize has a zero side.
        while (scaleFactor > 0 && scaleFactor * sampleSize * 2 <= 1) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static int getExifOrientation(String path) {
        try {
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException | RuntimeException e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    private static Bitmap rotate(Bitmap bitmap, int exifOrientation) {
        int degrees;
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering smooths the rotated pixels. createBitmap can return the same instance, in
        // which case the source must not be recycled.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotatedBitmap != bitmap) {
            bitmap.recycle();
        }
        return rotatedBitmap;
    }
}
