/*
 * Subclasses supply handle. onStartCommand queues each start intent on the single-thread executor,
 * so the starts of one service never overlap and finish in arrival order. The stopped flag is
 * volatile because onDestroy writes it on the main thread and the worker reads it. A running
 * handle may poll it to end early, as FileDownloader does. Each task calls stopSelf with its own
 * start id, so the service keeps running until the task of its latest start has finished.
 */
package com.renmerix.ilayaraja.romantic.vol02.songs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the helper services that AudioCacheService starts. Each start is handled in turn on one
 * worker thread, and its result goes back through LocalBroadcastManager as the action
 * "<class name>.broadcast.<result>" with the extras of the start intent. A start still waiting when
 * the service is destroyed is answered CANCELLED.
 */
abstract class HelperService extends Service {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final boolean foreground; // Started with startForegroundService
    volatile boolean stopped;

    HelperService(boolean foreground) {
        this.foreground = foreground;
    }

    /**
     * Does the work of one start on the worker thread and broadcasts its result.
     */
    abstract void handle(Intent intent);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (foreground) {
            // Android requires this of a service started with startForegroundService
            startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // executor.shutdown still lets already queued tasks run. Starts that were queued
                // before onDestroy therefore run afterwards, but they only answer CANCELLED.
                if (stopped)
                    broadcast("CANCELLED", intent);
                else
                    handle(intent);
                // Runs after handle, and also after a CANCELLED answer, so every start is
                // accounted for. Android stops the service only when this is the latest start id.
                stopSelf(startId);
            }
        });
        // Not sticky: if the process dies, Android does not restart the service to redeliver
        // pending starts, so their results are never broadcast.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    final void broadcast(String result, Intent extras) {
        // For example, AudioCacheLoader's LOADED goes out as
        // "com.renmerix.ilayaraja.romantic.vol02.songs.AudioCacheLoader.broadcast.LOADED". The
        // default category is added so that filters listing CATEGORY_DEFAULT match.
        Intent intent = new Intent(getClass().getName() + ".broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the start intent, including the ones handle added to it such as
        // byte counts, into the result.
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
