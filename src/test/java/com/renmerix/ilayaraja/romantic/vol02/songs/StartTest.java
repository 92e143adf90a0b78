/*
 * Checks what AndroidHost's start of AudioCacheService sets up. There must be a notification
 * channel with id audio_cache, named from R.string.audio_manager_notification_channel, at low
 * importance. There must also be a receiver that turns FileDownloader's local DOWNLOADING
 * broadcast into the service's own BROADCAST_DOWNLOADING and moves the item to DOWNLOADING.
 */
package com.renmerix.ilayaraja.romantic.vol02.songs;

import static org.junit.Assert.assertEquals;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void startCreatesTheChannelAndRegistersTheReceivers() {
        NotificationChannel channel = ((NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("audio_cache");
        assertEquals(host.app.getString(R.string.audio_manager_notification_channel), channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());

        // The item is queued first, so the relayed DOWNLOADING broadcast refers to an existing
        // item whose state can then be checked.
        host.service.setItemState("http://127.0.0.1/song.mp3", CacheItem.CacheState.QUEUED);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.renmerix.ilayaraja.romantic.vol02.songs.FileDownloader.broadcast.DOWNLOADING")
                .putExtra(AudioCacheService.EXTRA_FROM_URI, "http://127.0.0.1/song.mp3"));
        host.runUntil(() -> host.received(AudioCacheService.BROADCAST_DOWNLOADING).size() == 1);
        assertEquals(CacheItem.CacheState.DOWNLOADING, host.service.getItem("http://127.0.0.1/song.mp3").state);
    }
}
