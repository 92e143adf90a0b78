/*
 * Runs AudioCacheService downloads against a local JDK HttpServer bound to a free loopback port,
 * so FileDownloader fetches real bytes. Each test sends ACTION_DOWNLOAD intents or calls
 * downloadWithoutAutoplay and waits on broadcast counts through runUntil. It then checks item
 * states, file contents, the foreground notification and which helper services started. The /slow
 * path holds its response after 1000 bytes until the slowRest latch opens, which lets a test stop
 * the downloader mid-transfer. tearDown opens that latch before closing the host and server, so no
 * handler thread stays blocked.
 */
package com.renmerix.ilayaraja.romantic.vol02.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * 150000 bytes, filled in serve from a Random seeded with 1. Every run therefore serves the
     * same content, and a byte-for-byte compare catches any truncated download.
     */
    private final byte[] longSong = new byte[150000];
    private final byte[] shortSong = "a short song".getBytes();
    /**
     * Opened once, by a test or by tearDown. Until then the /slow handler blocks after writing its
     * first 1000 bytes.
     */
    private final CountDownLatch slowRest = new CountDownLatch(1);
    private HttpServer server;
    private final AndroidHost host = new AndroidHost();
    private final AudioCacheService cache = host.bind();

    /** Serves /long.mp3, /short.mp3, /slow.mp3 (stops after 1000 bytes until slowRest), /page.html, and 404. */
    @Before
    public void serve() throws IOException {
        new Random(1).nextBytes(longSong);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path: the path prefix picks the body and status, and the suffix
        // picks the content type. For example, /page.html gets the long body with status 200 and
        // text/html, while /missing.mp3 gets status 404 with audio/mpeg.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.startsWith("/short") ? shortSong : longSong;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length always matches the body, so a 404 response still sends the full
            // long body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(body, 0, 1000);
                    out.flush();
                    slowRest.await();
                }
                // For /slow this writes bytes 1000 through the end once the latch opens. For every
                // other path it writes the whole body at once.
                out.write(body, path.startsWith("/slow") ? 1000 : 0, body.length - (path.startsWith("/slow") ? 1000 : 0));
            } catch (InterruptedException | IOException ex) {
                // The client went away
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // The latch is opened first, so any /slow handler still waiting can return before
        // server.stop runs.
        slowRest.countDown();
        host.close();
        server.stop(0);
    }

    private String url(String path) {
        // The port is the one the server actually bound to, since it was created with port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String path) {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url(path));
    }

    @Test
    public void downloadsSongsIntoTheCache() throws IOException {
        // An immutable broadcast with the action "play". A later check looks for a sent broadcast
        // with that action, which shows the autoplay intent was fired.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notifications = (NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<CharSequence> shown = new ArrayList<>();
        // On each FileDownloader progress broadcast, this receiver records the text currently
        // shown in the download notification, so the test can check what the notification
        // displayed during the download.
        BroadcastReceiver notificationReader = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        };
        IntentFilter progress = new IntentFilter("com.renmerix.ilayaraja.romantic.vol02.songs.FileDownloader.broadcast.PROGRESS");
        // Every category on an intent must appear in the filter for it to match. Adding
        // CATEGORY_DEFAULT lets progress intents that carry that category still reach the
        // receiver.
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        host.register(notificationReader, progress);
        // Makes "songs" the current cache file, so the save that follows the downloads reports
        // that name.
        cache.switchCache("songs", false);

        host.send(download("/long.mp3").putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
        host.send(download("/short.mp3"));
        // Only the single save broadcast is awaited. The following asserts of 2 DOWNLOADING and 2
        // DOWNLOADED broadcasts show that both downloads are expected to be done by then.
        host.runUntil(() -> host.received(AudioCacheService.BROADCAST_SAVED).size() == 1);

        assertEquals(2, host.received(AudioCacheService.BROADCAST_DOWNLOADING).size());
        assertEquals(2, host.received(AudioCacheService.BROADCAST_DOWNLOADED).size());
        // There are two ways to reach the stored file: getItemFile gives a full path, while
        // getItemPath gives a path relative to getCacheDirectory.
        assertArrayEquals(longSong, Files.readAllBytes(new File(cache.getItemFile(url("/long.mp3"))).toPath()));
        assertArrayEquals(shortSong, Files.readAllBytes(new File(cache.getCacheDirectory(), cache.getItemPath(url("/short.mp3"))).toPath()));
        for (String path : new String[] {"/long.mp3", "/short.mp3"})
            assertTrue(cache.isItemCached(url(path)) && cache.getItem(url(path)).state == CacheItem.CacheState.DOWNLOADED);
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(intent -> "play".equals(intent.getAction())));
        assertTrue(shown.contains(cache.getItemPath(url("/long.mp3"))));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals("songs", host.received(AudioCacheService.BROADCAST_SAVED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // A repeat request for a song already cached gives ALREADY_IN_CACHE and starts no third
        // FileDownloader, as the count of 2 below shows.
        host.send(download("/short.mp3"));
        host.runUntil(() -> host.received(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).size() == 1);
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(2, host.started(FileDownloader.class).size());
    }

    @Test
    public void httpErrorsAndRefusedTypesGiveErrors() {
        host.send(download("/missing.mp3"));
        host.send(download("/page.html"));
        host.runUntil(() -> host.received(AudioCacheService.BROADCAST_ERROR).size() == 2);

        // The EXTRA_FILE extra of each error carries the reason, in the order the requests were
        // sent: the status code for the 404, and the content type for the HTML page.
        assertTrue(host.received(AudioCacheService.BROADCAST_ERROR).get(0).getStringExtra(AudioCacheService.EXTRA_FILE).contains("404"));
        assertTrue(host.received(AudioCacheService.BROADCAST_ERROR).get(1).getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url("/missing.mp3")).state);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url("/page.html")).state);
        // A refused content type leaves no file at the item's path.
        assertFalse(new File(cache.getItemFile(url("/page.html"))).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aStoppedDownloadIsCancelledAndLeavesNoFile() {
        host.send(download("/slow.mp3"));
        host.runUntil(() -> host.received(AudioCacheService.BROADCAST_DOWNLOADING).size() == 1);
        // The downloader is stopped after the first 1000 bytes have arrived. Opening the latch
        // afterwards lets the server handler finish, and the item must end CANCELLED with its
        // partial file removed.
        host.stop(FileDownloader.class);
        slowRest.countDown();
        host.runUntil(() -> cache.getItem(url("/slow.mp3")).state == CacheItem.CacheState.CANCELLED);

        assertFalse(new File(cache.getItemFile(url("/slow.mp3"))).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void nothingIsQueuedWhenThePolicyRefuses() {
        // With external storage marked as removed, the download policy refuses. The call returns
        // false before any item, service start or foreground notification is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(cache.downloadWithoutAutoplay(url("/short.mp3")));
        assertFalse(cache.hasItem(url("/short.mp3")));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() {
        // The download is queued while "b" is current, and the cache switches to "a" before it
        // finishes. Its completion must therefore be written to file "b" by a single
        // AudioCacheUpdater run, and the DOWNLOADED broadcast carries the path resolved from that
        // file's entry.
        cache.switchCache("b", false);
        cache.downloadWithoutAutoplay(url("/short.mp3"));
        cache.switchCache("a", false);
        host.runUntil(() -> host.received(AudioCacheService.BROADCAST_DOWNLOADED).size() == 1);

        assertEquals(1, host.started(AudioCacheUpdater.class).size());
        AudioCacheMap recorded = host.readCacheFile("b");
        assertTrue(recorded.isCached(url("/short.mp3")));
        assertEquals(CacheItem.CacheState.DOWNLOADED, recorded.getItem(url("/short.mp3")).state);
        assertEquals(new File(cache.getCacheDirectory(), recorded.getPath(url("/short.mp3"))).getPath(), host.received(AudioCacheService.BROADCAST_DOWNLOADED).get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }
}
