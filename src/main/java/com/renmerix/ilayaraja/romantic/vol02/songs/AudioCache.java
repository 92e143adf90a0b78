/*
 * Declares what a bound caller can do with the song cache, all keyed by URI: start a download with
 * or without autoplay, delete or pin an item, update its progress and state, and look up the item
 * and its file paths.
 */
package com.renmerix.ilayaraja.romantic.vol02.songs;

import android.app.PendingIntent;

/**
 * The calls that a bound caller makes on the audio cache (AudioCacheService implements it).
 */
public interface AudioCache {

    /**
     * AudioCacheMap calls this when setState creates an item or changes its state. Progress and
     * cached-flag changes never reach it.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    boolean downloadItem(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    boolean downloadWithoutAutoplay(String uri);

    boolean deleteCachedItem(String uri);

    void setItemPinned(String uri, boolean pinned);

    void setItemProgress(String uri, int pctComplete);

    void setItemProgressState(String uri, int pctComplete, CacheItem.CacheState status);

    void setItemState(String uri, CacheItem.CacheState status);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isItemCached(String uri);

    String getItemFile(String uri);

    String getItemPath(String uri);
}
