package com.meldelia.boilerplate.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads images by absolute URL and keeps the decoded bitmaps in a memory cache keyed by URL, sized
 * to an eighth of the heap. Callers may recycle a bitmap they got from here; a recycled entry
 * counts as absent.
 */
public class NetworkImageLoader {

    private static final OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * Capacity is in KiB, the same unit sizeOf returns. A 256 MiB heap gives 262144 KiB / 8 =
     * 32768 KiB.
     */
    private static final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        // Size taken when an entry is added, so a later recycle does not change it; guarded by
        // the cache lock.
        private final Map<Bitmap, Integer> sizes = new WeakHashMap<Bitmap, Integer>();

        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            Integer size = sizes.get(bitmap);
            if (size == null) {
                // Integer division, so a bitmap under 1024 bytes weighs 0 KiB and never pushes
                // another entry out.
                size = bitmap.getByteCount() / 1024;
                sizes.put(bitmap, size);
            }
            return size;
        }
    };

    /**
     * Blocking; call it off the UI thread. Returns the cached bitmap when there is one, otherwise
     * downloads and decodes it. Returns null when the body is not a decodable image; throws
     * IOException on a network failure or a non-200 answer.
     */
    public static Bitmap getBitmapSync(String url) throws IOException {
        Bitmap cachedBitmap = getBitmapFromImageUrlInCache(url);
        if (cachedBitmap != null) {
            return cachedBitmap;
        }
        // The cache check and the download are not atomic. Two threads asking for the same url
        // both download it, and the later put replaces the earlier entry.
        Response response = okHttpClient.newCall(new Request.Builder().url(url).get().build()).execute();
        try {
            ResponseBody responseBody = response.body();
            if (response.code() != 200 || responseBody == null) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            byte[] bytes = responseBody.bytes();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                bitmapCache.put(url, bitmap);
            }
            return bitmap;
        } finally {
            // Runs on the thrown IOException too, so the connection is always released.
            response.close();
        }
    }

    public static boolean hasImageUrlInCache(String url) {
        return getBitmapFromImageUrlInCache(url) != null;
    }

    /**
     * The cached bitmap, or null when absent or recycled.
     */
    public static Bitmap getBitmapFromImageUrlInCache(String url) {
        Bitmap bitmap = bitmapCache.get(url);
        // Removing the entry frees its remembered size, so a recycled bitmap stops counting
        // against capacity.
        if (bitmap != null && bitmap.isRecycled()) {
            bitmapCache.remove(url);
            return null;
        }
        return bitmap;
    }
}
