/*
 * Exercises AudioCacheService as a bound caller sees it, through AndroidHost. JUnit makes a new
 * instance per test, so each test gets a fresh host and bound service, which tearDown closes.
 * State changes made through the bound interface come back as STATUS_CHANGE broadcasts.
 * ACTION_DELETE intents go through the started-service path and are checked by the DELETED and
 * ERROR broadcasts they produce.
 */
package com.renmerix.ilayaraja.romantic.vol02.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoundUseTest {

    private static final String SONG_A = "http://127.0.0.1/a.mp3";
    private static final String SONG_B = "http://127.0.0.1/b.mp3";

    private final AndroidHost host = new AndroidHost();
    private final AudioCacheService cache = host.bind();

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void boundCallerSetsAndReadsItems() {
        // bind returns the very instance the host started, so the test and the host look at one
        // cache.
        assertSame(host.service, cache);
        cache.setItemState(SONG_A, CacheItem.CacheState.QUEUED);
        cache.setItemProgressState(SONG_B, 40, CacheItem.CacheState.DOWNLOADING);
        // Broadcasts arrive only when the main looper runs, hence runUntil instead of checking at
        // once.
        host.runUntil(() -> host.received(AudioCacheService.BROADCAST_STATUS_CHANGE).size() == 2);
        List<Intent> changes = host.received(AudioCacheService.BROADCAST_STATUS_CHANGE);
        // EXTRA_FILE carries the item's URI, and EXTRA_STATUS carries the state's enum name.
        assertEquals(SONG_A, changes.get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("QUEUED", changes.get(0).getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals(SONG_B, changes.get(1).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("DOWNLOADING", changes.get(1).getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals(40, cache.getItem(SONG_B).progress);

        // cacheMap is reached directly to give SONG_A a file name, since the bound interface has
        // no setter for it. Pinning then marks the item cached, as asserted next.
        cache.cacheMap.setFileName(SONG_A, "a.mp3");
        cache.setItemPinned(SONG_A, true);
        assertTrue(cache.hasItem(SONG_A) && cache.isItemCached(SONG_A));
        assertEquals("a.mp3", cache.getItemPath(SONG_A));
        assertEquals(new File(cache.getCacheDirectory(), "a.mp3").getPath(), cache.getItemFile(SONG_A));
        // An unknown URI creates no item and yields the shared empty item.
        assertFalse(cache.hasItem("http://127.0.0.1/never.mp3"));
        assertSame(CacheItem.empty(), cache.getItem("http://127.0.0.1/never.mp3"));
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
        File song = new File(cache.getCacheDirectory(), "a.mp3");
        File undeletable = new File(cache.getCacheDirectory(), "b.mp3");
        // b.mp3 is made a non-empty directory, so File.delete on it fails. mkdirs also creates the
        // cache directory that a.mp3 needs, which is why it runs first.
        assertTrue(new File(undeletable, "inside").mkdirs() && song.createNewFile());
        cache.cacheMap.setFileName(SONG_A, "a.mp3");
        cache.cacheMap.setFileName(SONG_B, "b.mp3");
        cache.setItemPinned(SONG_A, true);
        cache.setItemPinned(SONG_B, true);
        cache.setItemState(SONG_A, CacheItem.CacheState.DOWNLOADED);

        // Both deletes are queued before anything runs, so their results are awaited together.
        host.send(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, SONG_A));
        host.send(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, SONG_B));
        host.runUntil(() -> host.received(AudioCacheService.BROADCAST_DELETED).size() == 1
                && host.received(AudioCacheService.BROADCAST_ERROR).size() == 1);

        assertEquals(song.getPath(), host.received(AudioCacheService.BROADCAST_DELETED).get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // After a successful delete, the file is gone and the item is no longer cached.
        assertFalse(song.exists() || cache.isItemCached(SONG_A));
        // The item is also back in READY.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(SONG_A).state);
        Intent error = host.received(AudioCacheService.BROADCAST_ERROR).get(0);
        assertEquals(SONG_B, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        // The message is the unable_to_delete_file string formatted with the directory's path.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, undeletable.getPath()), error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        // The failed delete leaves SONG_B cached.
        assertTrue(cache.isItemCached(SONG_B));
    }
}
