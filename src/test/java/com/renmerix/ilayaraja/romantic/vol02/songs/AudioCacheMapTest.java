/*
 * Unit tests of AudioCacheMap on its own, under Robolectric because the map uses android.net.Uri
 * and Environment. They cover which setters notify the status listener, how file names are made
 * and resolved, and how merge keeps or deletes cached files. The delete listener and the status
 * listener both append to reported, so each test checks one ordered list of events.
 */
package com.renmerix.ilayaraja.romantic.vol02.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private static final String SONG = "http://127.0.0.1/one/song.mp3";

    private final List<String> reported = new ArrayList<>();
    private final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getBufferSize(), (uri, filename, success) -> reported.add("deleted " + filename + " " + success));

    @Test
    public void onlyNewItemsAndStateChangesAreReported() {
        map.statusListener = (uri, status) -> reported.add(uri + " " + status);
        // Only setState reports. The two READY calls give one event, setCached and setProgress
        // give none, and setProgressAndState reports DOWNLOADING once.
        map.setState(SONG, CacheItem.CacheState.READY);
        map.setState(SONG, CacheItem.CacheState.READY);
        map.setCached(SONG, true);
        map.setProgress(SONG, 10);
        map.setProgressAndState(SONG, 20, CacheItem.CacheState.DOWNLOADING);
        assertEquals(List.of(SONG + " READY", SONG + " DOWNLOADING"), reported);
    }

    @Test
    public void fileNamesAreStableAndApart() {
        String name = map.createFileName(SONG);
        assertEquals(name, map.createFileName(SONG));
        // The segment "song.mp3" keeps its characters because it holds only word characters and a
        // dot.
        assertTrue(name.endsWith("_song.mp3"));
        // The two URIs have the same last segment, so only the hash prefix tells them apart.
        assertNotEquals(name, map.createFileName("http://127.0.0.1/two/song.mp3"));
        // No file name has been set yet, so getFile gives the empty string.
        assertEquals("", map.getFile(SONG));
        map.setFileName(SONG, name);
        assertEquals(new File(map.getDirectory(), name).getPath(), map.getFile(SONG));
    }

    @Test
    public void mergeKeepsCachedFilesAndDeletesReplacedOnes() throws Exception {
        File old = new File(map.getDirectory(), "old.mp3");
        // mkdirs creates the AudioCache directory first so that createNewFile can succeed, and the
        // && requires both to succeed.
        assertTrue(old.getParentFile().mkdirs() && old.createNewFile());
        map.setFileName(SONG, "old.mp3");
        map.setCached(SONG, true);
        AudioCacheMap newer = new AudioCacheMap(AudioCacheService.getBufferSize(), null);
        // newer's items carry no file name, so merging them has to keep map's cached old.mp3.
        newer.setState(SONG, CacheItem.CacheState.QUEUED);
        newer.setState("http://127.0.0.1/other.mp3", CacheItem.CacheState.ERROR);

        map.merge(newer);
        assertEquals(CacheItem.CacheState.QUEUED, map.getItem(SONG).state);
        assertEquals("old.mp3", map.getPath(SONG));
        // The replacing item took old.mp3 and cached=true from the item it replaced, and the file
        // is left on disk.
        assertTrue(map.isCached(SONG) && old.exists());
        assertEquals(CacheItem.CacheState.ERROR, map.getItem("http://127.0.0.1/other.mp3").state);

        AudioCacheMap moved = new AudioCacheMap(AudioCacheService.getBufferSize(), null);
        moved.setFileName(SONG, "new.mp3");
        // moved names a different file while the current item is cached at old.mp3, so merge
        // deletes old.mp3 and reports its full path with success true.
        map.merge(moved);
        assertEquals("new.mp3", map.getPath(SONG));
        assertFalse(old.exists());
        assertEquals(List.of("deleted " + old.getPath() + " true"), reported);
    }
}
