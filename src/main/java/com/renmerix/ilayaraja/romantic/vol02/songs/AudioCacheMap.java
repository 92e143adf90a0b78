/*
 * Holds the per-URI records of one cache, saves them to a tab-separated text file and finds their
 * audio files under an AudioCache directory on external storage. Every setter goes through obtain,
 * so setting any field of an unknown URI creates its item. Lookups go through find, so readers
 * never create an item and get CacheItem.empty() instead. Only setState notifies the status
 * listener, and only merge deletes files, reporting each one to the delete listener.
 */
package com.renmerix.ilayaraja.romantic.vol02.songs;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The songs of one cache file by URI. A cache file holds one line per item: URI, file name, cached
 * flag, state and progress, separated by tabs (write and read).
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String uri, String filename, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(AudioCacheService.getBufferSize(), null);

    private static final String DIRECTORY_NAME = "AudioCache";

    /**
     * Set at construction and may be null. When it is null, merge deletes files without reporting
     * them.
     */
    DeleteListener deleteListener;
    /**
     * Assigned from outside after construction. While it is null, state changes go unreported.
     */
    AudioCache.StatusListener statusListener;

    private final int bufferSize; // Buffer size for reading and writing the cache file
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(int bufferSize, DeleteListener deleteListener) {
        this.bufferSize = bufferSize;
        this.deleteListener = deleteListener;
    }

    /**
     * A null URI is answered with null here because ConcurrentHashMap.get throws on a null key.
     */
    private CacheItem find(String uri) {
        return (uri != null ? items.get(uri) : null);
    }

    /**
     * Unlike find, this passes a null URI on to ConcurrentHashMap, which throws
     * NullPointerException, so callers of the setters must pass a URI.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    public final boolean contains(String uri) {
        return (find(uri) != null);
    }

    /**
     * Never returns null. A missing or null URI yields the shared CacheItem.empty(), built with
     * the defaults: empty file name, not cached, READY and progress 0.
     */
    public final CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        return (item != null ? item : CacheItem.empty());
    }

    public final boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    /**
     * A new item, or a change of an item's state, is reported to the status listener.
     */
    public final void setState(String uri, CacheItem.CacheState state) {
        // An existing item already in this state returns early, so repeating the same state
        // notifies no one. A missing item falls through even for READY, so the first setState of a
        // URI notifies the listener, if one is set.
        CacheItem item = find(uri);
        if (item != null && item.state == state)
            return;
        obtain(uri).state = state;
        if (statusListener != null)
            statusListener.onStatusChanged(uri, state);
    }

    public final void setCached(String uri, boolean cached) {
        obtain(uri).cached = cached;
    }

    /**
     * Stores any int without a range check and tells no listener.
     */
    public final void setProgress(String uri, int pctComplete) {
        obtain(uri).progress = pctComplete;
    }

    /**
     * Progress is written first, so a status listener called from setState already sees the new
     * progress on the item.
     */
    public final void setProgressAndState(String uri, int pctComplete, CacheItem.CacheState state) {
        setProgress(uri, pctComplete);
        setState(uri, state);
    }

    public final void setFileName(String uri, String fileName) {
        obtain(uri).fileName = fileName;
    }

    /**
     * The same URI always gets the same name: a hash of the URI, then its last path segment.
     */
    public final String createFileName(String uri) {
        // getLastPathSegment is null for a URI with no path, which then gets the bare hash.
        // Otherwise every character outside letters, digits, underscore, dot and hyphen becomes an
        // underscore, so the segment "my song.mp3" becomes "_my_song.mp3" after the hash.
        // toHexString prints a negative hash as unsigned hex, so no minus sign appears.
        String segment = Uri.parse(uri).getLastPathSegment();
        return Integer.toHexString(uri.hashCode()) + (segment != null ? "_" + segment.replaceAll("[^\\w.-]", "_") : "");
    }

    /**
     * The item's file name inside the cache directory, or "" when it has none.
     */
    public final String getPath(String uri) {
        return getItem(uri).fileName;
    }

    /**
     * The full path of the item's file, or "" when it has none.
     */
    public final String getFile(String uri) {
        String path = getPath(uri);
        // An empty file name means there is no file, so no directory is put in front of it. For
        // example, file name "a.mp3" gives "<external storage>/AudioCache/a.mp3".
        return (path.length() > 0 ? new File(getDirectory(), path).getPath() : "");
    }

    public final String getDirectory() {
        // Recomputed on every call from the current external storage root. This method does not
        // create the directory.
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY_NAME).getPath();
    }

    /**
     * Takes the other map's items, which replace this map's items of the same URIs. A replacing
     * item without a file keeps the cached file of the item it replaces; a cached file that the
     * replacing item doesn't use is deleted, and the delete listener is told.
     */
    public final void merge(AudioCacheMap other) {
        // Each put stores the other map's own CacheItem object, so afterwards both maps hold the
        // same instances for these URIs.
        for (CacheItem item : other.items.values()) {
            CacheItem old = items.put(item.uri, item);
            // There is nothing to keep or delete when there was no old item, when it was not
            // cached or had no file name, or when the new item names the very same file.
            if (old == null || !old.cached || old.fileName.length() == 0 || old.fileName.equals(item.fileName))
                continue;
            // The new item has no file of its own, so it takes over the old item's file and is
            // marked cached. The file stays on disk.
            if (item.fileName.length() == 0) {
                item.fileName = old.fileName;
                item.cached = true;
            } else {
                // The new item names a different file, so the old one is removed. A file that is
                // already gone is skipped without a report. A failed delete is reported with
                // success false, and the item is replaced anyway.
                File file = new File(getDirectory(), old.fileName);
                if (file.exists()) {
                    boolean success = file.delete();
                    if (deleteListener != null)
                        deleteListener.onDeleted(item.uri, file.getPath(), success);
                }
            }
        }
    }

    final void write(File file) throws IOException {
        // FileOutputStream truncates the file, so the map's current items replace the file's whole
        // content. Fields must not contain tabs or line breaks, because read splits on them.
        try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"), bufferSize)) {
            // The state prints as its enum name, which read hands to CacheState.valueOf. The
            // cached flag prints as true or false.
            for (CacheItem item : items.values())
                out.write(item.uri + "\t" + item.fileName + "\t" + item.cached + "\t" + item.state + "\t" + item.progress + "\n");
        }
    }

    /**
     * Throws IOException for a line that is not an item, IllegalArgumentException for a field
     * that can't be parsed.
     */
    final void read(File file) throws IOException {
        // Lines read are added to what the map already holds, and a line's URI replaces any
        // existing item. A failure stops at that line and leaves the items of the earlier lines in
        // the map.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"), bufferSize)) {
            for (String line; (line = in.readLine()) != null; ) {
                // The -1 limit keeps trailing empty fields. So "u\tf\ttrue\tREADY\t" still has
                // five fields and fails in parseInt rather than being rejected as a short line.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5)
                    throw new IOException("Not a cache file line: " + line);
                CacheItem item = new CacheItem(fields[0]);
                item.fileName = fields[1];
                // parseBoolean never throws: anything other than "true", ignoring case, reads as
                // false.
                item.cached = Boolean.parseBoolean(fields[2]);
                // valueOf throws IllegalArgumentException for an unknown name, and parseInt throws
                // its subclass NumberFormatException, which is why callers catch both exception
                // types.
                item.state = CacheItem.CacheState.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
                items.put(item.uri, item);
            }
        }
    }
}
