/*
 * Turns a cache file from the app's private files into a registered AudioCacheMap. The work runs
 * on HelperService's worker thread, not in foreground mode, and the start intent's extras come
 * back with the result broadcast.
 */
package com.renmerix.ilayaraja.romantic.vol02.songs;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file named EXTRA_FILENAME into a map registered under that name and reports
 * LOADED, FILE_NOT_FOUND or ERROR, with EXTRA_MERGE_AND_DELETE as it was given.
 */
public class AudioCacheLoader extends HelperService {

    public AudioCacheLoader() {
        super(false);
    }

    @Override
    final void handle(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast("FILE_NOT_FOUND", intent);
            return;
        }
        // The map is fresh and has no delete listener. If a read fails partway, the partly filled
        // map is dropped, so a half-read map is never registered.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getBufferSize(), null);
        try {
            cacheMap.read(file);
        } catch (IOException | IllegalArgumentException ex) {
            broadcast("ERROR", intent);
            return;
        }
        // Registration comes before the LOADED broadcast, so a receiver handling LOADED can
        // already fetch the map by this file name.
        AudioCacheService.registerCacheMap(filename, cacheMap);
        broadcast("LOADED", intent);
    }
}
