/*
 * Saves a registered cache map into the app's private file of the same name. It runs on
 * HelperService's worker thread as a foreground service.
 */
package com.renmerix.ilayaraja.romantic.vol02.songs;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to the app's file of that name and reports
 * SAVED, or ERROR.
 */
public class AudioCacheSaver extends HelperService {

    public AudioCacheSaver() {
        super(true);
    }

    @Override
    final void handle(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        try {
            // A missing registration is turned into an IOException, so it takes the same ERROR
            // path as a failed write.
            if (cacheMap == null)
                throw new IOException("No cache map registered as " + filename);
            cacheMap.write(getFileStreamPath(filename));
            broadcast("SAVED", intent);
        } catch (IOException ex) {
            broadcast("ERROR", intent);
        }
    }
}
