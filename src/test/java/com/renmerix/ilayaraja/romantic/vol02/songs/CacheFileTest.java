/*
 * Exercises the round trip of AudioCacheService's cache file under Robolectric: saving the item
 * map through ACTION_SAVE_CACHE, loading it back with switchCache or ACTION_LOAD_CACHE, merging
 * another file in, and saving when the service is destroyed. Each test drives the service through
 * an AndroidHost and sends intents. It then waits with runUntil on a count of the service's
 * broadcasts before checking the map, the file read back with readCacheFile, or which helper
 * services were started. getCacheMap is static and looked up by file name, so several tests also
 * check which map object is registered under which name.
 */
package com.renmerix.ilayaraja.romantic.vol02.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {

    private static final String SONG_A = "http://127.0.0.1/a.mp3";
    private static final String SONG_B = "http://127.0.0.1/b.mp3";
    private static final String SONG_C = "http://127.0.0.1/c.mp3";

    /**
     * A fresh host and bound service for each test instance. One test replaces both to simulate a
     * restart, which is why these fields are not final.
     */
    private AndroidHost host = new AndroidHost();
    private AudioCacheService cache = host.bind();

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Builds a save request naming the target file. Callers may add EXTRA_ONLY_IF_CHANGED to the
     * returned intent before sending it.
     */
    private Intent save(String filename) {
        return new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    }

    /**
     * Counts the broadcasts with this action that the host has recorded so far. Tests use this
     * count as their wait condition after each send.
     */
    private int count(String action) {
        return host.received(action).size();
    }

    @Test
    public void saveWritesTheMapAndSkipsAnUnchangedOneWhenAsked() {
        cache.setItemState(SONG_A, CacheItem.CacheState.QUEUED);
        cache.setItemState(SONG_B, CacheItem.CacheState.ERROR);
        host.send(save("a"));
        host.runUntil(() -> count(AudioCacheService.BROADCAST_SAVED) == 1);

        assertEquals("a", host.received(AudioCacheService.BROADCAST_SAVED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        AudioCacheMap saved = host.readCacheFile("a");
        assertEquals(CacheItem.CacheState.QUEUED, saved.getItem(SONG_A).state);
        assertEquals(CacheItem.CacheState.ERROR, saved.getItem(SONG_B).state);

        // The map has not changed since the first save. The later assertion of a single started
        // AudioCacheSaver shows that this only-if-changed request starts no new saver, even though
        // the wait condition asks for no particular broadcast.
        host.send(save("a").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        host.runUntil(() -> true);
        assertEquals(1, host.started(AudioCacheSaver.class).size());
    }

    @Test
    public void switchCacheLoadsTheFileAndKeepsItemsSetMeanwhile() throws Exception {
        // The file name is set before saving so that, after reloading, getItemFile can be checked
        // to resolve it against getCacheDirectory.
        cache.cacheMap.setFileName(SONG_A, "a.mp3");
        cache.setItemPinned(SONG_A, true);
        cache.setItemState(SONG_A, CacheItem.CacheState.DOWNLOADED);
        cache.setItemState(SONG_B, CacheItem.CacheState.ERROR);
        host.send(save("a"));
        host.runUntil(() -> count(AudioCacheService.BROADCAST_SAVED) == 1);
        // The old host is closed and a new one is bound, so any state seen after switchCache can
        // only have come from the file written above.
        host.close();
        host = new AndroidHost();
        cache = host.bind();

        cache.switchCache("a", false);
        // SONG_C is set right after switchCache and before the loaded broadcast is awaited. The
        // assertion on SONG_C shows the load keeps items set in the meantime instead of replacing
        // them.
        cache.setItemState(SONG_C, CacheItem.CacheState.QUEUED);
        host.runUntil(() -> count(AudioCacheService.BROADCAST_LOADED) == 1);

        assertEquals("a", host.received(AudioCacheService.BROADCAST_LOADED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(cache.isItemCached(SONG_A));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(SONG_A).state);
        assertEquals(new File(cache.getCacheDirectory(), "a.mp3").getPath(), cache.getItemFile(SONG_A));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(SONG_B).state);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(SONG_C).state);
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap("a"));
    }

    @Test
    public void loadingAMissingOrUnreadableFileGivesAnError() throws IOException {
        // File "bad" exists but holds text that is not a saved map, while "missing" is never
        // created. Each load must give its own error broadcast, so the second wait counts to 2.
        Files.write(host.app.getFileStreamPath("bad").toPath(), "not a cache file".getBytes());
        host.send(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "missing"));
        host.runUntil(() -> count(AudioCacheService.BROADCAST_ERROR) == 1);
        host.send(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "bad"));
        host.runUntil(() -> count(AudioCacheService.BROADCAST_ERROR) == 2);
        assertNull(AudioCacheService.getCacheMap("bad"));
        assertEquals(0, count(AudioCacheService.BROADCAST_LOADED));
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileIntoTheCurrentOne() {
        cache.setItemState(SONG_B, CacheItem.CacheState.DOWNLOADED);
        host.send(save("b"));
        host.runUntil(() -> count(AudioCacheService.BROADCAST_SAVED) == 1);
        cache.switchCache("a", false);
        cache.setItemState(SONG_A, CacheItem.CacheState.QUEUED);

        // AudioCacheLoader is started directly with the merge flag. The wait also requires file
        // "b" to be gone, because deletion is part of the merge.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "b")
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));
        host.runUntil(() -> count(AudioCacheService.BROADCAST_LOADED) == 1 && !host.app.getFileStreamPath("b").exists());

        assertEquals("b", host.received(AudioCacheService.BROADCAST_LOADED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(cache.hasItem(SONG_A) && cache.hasItem(SONG_B));
        // After the merge, the preferences hold a true flag under the key notfound_b.
        assertTrue(host.app.getSharedPreferences(AudioCacheService.PREFS_AUDIO_CACHE, Context.MODE_PRIVATE).getBoolean("notfound_b", false));
        // The merged items land in the current map, which is still registered under "a", and no
        // map remains registered under "b".
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap("a"));
        assertNull(AudioCacheService.getCacheMap("b"));
    }

    @Test
    public void destroyingTheServiceSavesUnsavedChanges() {
        cache.switchCache("a", false);
        host.runUntil(() -> count(AudioCacheService.BROADCAST_ERROR) == 1); // No file "a" yet
        cache.setItemState(SONG_A, CacheItem.CacheState.QUEUED);
        // Stopping the service with an unsaved change must start an AudioCacheSaver. The wait
        // re-reads file "a" until SONG_A appears in it.
        host.stop(AudioCacheService.class);
        host.runUntil(() -> host.readCacheFile("a") != null && host.readCacheFile("a").contains(SONG_A));
        assertFalse(host.started(AudioCacheSaver.class).isEmpty());
    }
}
