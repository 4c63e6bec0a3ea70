/*
 * Holds one frame for animated output, either as an in-memory bitmap or as a file cached on disk,
 * paired with a long index. The file form is decoded lazily by loadBitmapFromFileIfNecessary.
 */
package com.meldelia.bharatiya_janata_party_election_tool.layer_animations;

import android.graphics.Bitmap;

import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.FbbUtils;

import java.io.File;

public class BitmapForGif {
    public Bitmap bitmap;
    public long index;
    public File localCachedFile;

    public BitmapForGif(Bitmap bitmap, long index) {
        this.bitmap = bitmap;
        this.index = index;
    }

    public BitmapForGif(File localCachedFile, long index) {
        this.localCachedFile = localCachedFile;
        this.index = index;
    }

    /**
     * Decodes the cached file only when no bitmap is held yet, then deletes that file. Returns
     * true only when this call ran the decode.
     */
    public boolean loadBitmapFromFileIfNecessary() {
        boolean isNewBitmapCreated = false;
        if (bitmap == null && localCachedFile != null) {
            bitmap = FileIconLoader.getThumbnailForImageUsingThumbnailUtilsWithFullSize(localCachedFile);
            FbbUtils.log("Loaded bitmap for : " + localCachedFile.getName() + " :: " + bitmap);
            localCachedFile.delete();
            isNewBitmapCreated = true;
        }
        return isNewBitmapCreated;
    }

}
