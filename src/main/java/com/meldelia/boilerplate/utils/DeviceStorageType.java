package com.meldelia.boilerplate.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its folder. Only the device's shared storage is used; FbbFileSystem falls
 * back to app-specific storage when getDefaultStorageType throws.
 */
public enum DeviceStorageType {
    PHONE_STORAGE;

    /**
     * Throws IllegalStateException when the shared storage is not mounted.
     */
    public static DeviceStorageType getDefaultStorageType(Context context) {
        // Only MEDIA_MOUNTED passes, so read-only shared storage also throws.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IllegalStateException("Shared storage is not mounted");
        }
        return PHONE_STORAGE;
    }

    public File getRootFileObject() {
        // The context is not used; every call returns the same shared root.
        return Environment.getExternalStorageDirectory();
    }
}
