/*
 * Runs in foreground mode on HelperService's worker thread. When the map is registered, the
 * changes go into that live instance, so its status listener, if any, hears DOWNLOADED, and later
 * saves of that map keep the changes.
 */
package com.renmerix.ilayaraja.romantic.vol02.songs;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended for a cache file other than the current one: in the map of
 * EXTRA_AUDIO_CACHE_FILENAME (the registered one, else the one in the file) EXTRA_KEY becomes
 * cached at EXTRA_PATH and DOWNLOADED, the file is written, and SAVED or ERROR is reported.
 */
public class AudioCacheUpdater extends HelperService {

    public AudioCacheUpdater() {
        super(true);
    }

    @Override
    final void handle(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        File file = getFileStreamPath(filename);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        try {
            if (cacheMap == null) {
                // When the map is not registered, a throwaway map without listeners is built from
                // the file. If there is no file it stays empty, and it is only written back.
                cacheMap = new AudioCacheMap(AudioCacheService.getBufferSize(), null);
                if (file.exists())
                    cacheMap.read(file);
            }
            // Only the last path component is kept because the map stores names relative to its
            // cache directory. For example, "<dir>/1f_song.mp3" gives "1f_song.mp3".
            cacheMap.setFileName(key, new File(intent.getStringExtra(AudioCacheService.EXTRA_PATH)).getName());
            cacheMap.setCached(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.write(file);
            broadcast("SAVED", intent);
        } catch (IOException | IllegalArgumentException ex) {
            broadcast("ERROR", intent);
        }
    }
}
