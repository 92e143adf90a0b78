/*
 * isAllowed is true only while external storage is mounted read-write; a read-only mount or any
 * other state gives false.
 */
package com.renmerix.ilayaraja.romantic.vol02.songs;

import android.os.Environment;

/**
 * Downloads into the cache directory and deletes from it are allowed while the external storage
 * that holds it is mounted writable.
 */
public final class DownloadPolicy {

    public static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
