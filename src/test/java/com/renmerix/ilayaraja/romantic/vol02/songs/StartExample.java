/*
 * Drives a download round against a bound AudioCacheService and prints the results: every received
 * broadcast with its extras, then one line per URL giving its state and, when cached, its file and
 * size. It waits in three stages. First it waits for the chosen cache file to either load or fail,
 * then until no URL is still pending, then until every started AudioCacheSaver has a matching
 * saved broadcast.
 */
package com.renmerix.ilayaraja.romantic.vol02.songs;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, kept out of the test run: the app's part and Android's part around
 * AudioCacheService. Input: the system properties "urls" (audio URLs, comma-separated; an empty one
 * is sent too) and "cache" (the cache file name).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        // A limit of -1 keeps empty entries. With no property set the array is a single empty
        // string, and "a,,b" gives three entries.
        String[] urls = System.getProperty("urls", "").split(",", -1);
        String cacheFile = System.getProperty("cache", "songs");
        AndroidHost host = new AndroidHost();
        AudioCacheService cache = host.bind();

        cache.switchCache(cacheFile, false);
        host.runUntil(() -> !host.received(AudioCacheService.BROADCAST_LOADED).isEmpty() || !host.received(AudioCacheService.BROADCAST_ERROR).isEmpty());
        for (String url : urls)
            host.send(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        host.runUntil(() -> {
            for (String url : urls)
                if (cache.isPending(url))
                    return false;
            return true;
        });
        host.send(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
        // Waits until the number of saved broadcasts equals the number of savers started, rather
        // than a fixed count.
        host.runUntil(() -> host.received(AudioCacheService.BROADCAST_SAVED).size() == host.started(AudioCacheSaver.class).size());

        for (Intent intent : host.received) {
            StringBuilder line = new StringBuilder(intent.getAction());
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet())
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            System.out.println(line);
        }
        for (String url : urls) {
            // A URL with no item was refused by the policy before anything was queued, so it has
            // no state or file to report.
            if (!cache.hasItem(url)) {
                System.out.println("'" + url + "': refused, nothing queued");
                continue;
            }
            File file = new File(cache.getItemFile(url));
            System.out.println(url + ": " + cache.getItem(url).state + (cache.isItemCached(url) ? ", " + file + " (" + file.length() + " bytes)" : ""));
        }
        host.close();
    }
}
