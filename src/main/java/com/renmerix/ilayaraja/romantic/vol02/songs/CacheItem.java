/*
 * A mutable record that AudioCacheMap creates, changes and saves field by field. The fields are
 * package-private, so only code in this package writes them.
 */
package com.renmerix.ilayaraja.romantic.vol02.songs;

/**
 * One song of the cache: its URI, the name of its file in the cache directory, whether it is
 * cached, its state and its progress in percent.
 */
public class CacheItem {

    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * AudioCacheMap returns this for every unknown URI, so it must not be modified: any change
     * would show up in every later lookup of a missing item.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    final String uri;
    String fileName = "";
    boolean cached;
    CacheState state = CacheState.READY;
    int progress;

    CacheItem(String uri) {
        this.uri = uri;
    }

    /**
     * Stands for "no such item".
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
