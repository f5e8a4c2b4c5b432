/*
 * Two checks on external storage, the second built on the first.
 */
package com.zalvolor.kalilhusarymp3;

import android.os.Environment;

/** Checks on the external storage that holds the audio cache (see AudioCacheMap.getDirectory). */
public final class StorageUtils {

    private StorageUtils() {
    }

    /** The storage is mounted and writable: cached files can be checked, written and deleted. */
    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED passes, so a read-only mount fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A download can be stored: the storage is available and has room left. */
    public static boolean canDownload() {
        // Any usable byte counts as room, so nearly full storage still passes.
        return isStorageAvailable() && Environment.getExternalStorageDirectory().getUsableSpace() > 0;
    }
}
