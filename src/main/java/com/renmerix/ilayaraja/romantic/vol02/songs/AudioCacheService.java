/*
 * Runs an Android service that keeps a map from audio URIs to locally cached files, starts worker
 * services to download items and to save, load and update cache files, and listens for their local
 * broadcasts to keep item state and a foreground download notification current. The active map
 * lives in cacheMap. Maps are also shared by file name through a static registry, which is how the
 * saver and loader exchange them with this service. onCreate must register the four receivers
 * before any work starts, because every worker reports back only through LocalBroadcastManager.
 * Each download started here raises activeDownloads, and each finished, cancelled or failed
 * pending download lowers it. When the count reaches zero the service saves the cache if it
 * changed and leaves the foreground.
 */
package com.renmerix.ilayaraja.romantic.vol02.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Besides being started with intents, the service returns a ServiceBinder around itself from
 * onBind, so bound clients can call the AudioCache methods below directly.
 */
public class AudioCacheService extends Service implements AudioCache {

    /*
        Service that downloads audio files into a cache and keeps track of their state
    */

    // @formatter:off

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Every branch acts only for a non-empty source URI that belongs to this cache: either the
         * broadcast names the current cache file, or the active map already holds the URI.
         * Broadcasts for other URIs are dropped, except that a finished download may still be
         * handed to AudioCacheUpdater further down.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // downloadItem stamps each download with the currentFileName of that moment, so this
            // is false once the service has switched to another cache file while the download ran.
            final boolean isDownloadCacheFile = (cacheFilename != null && cacheFilename.equals(currentFileName));

            // Marks the URI pending here as well as in downloadItem, so the later DOWNLOADED,
            // CANCELLED or ERROR broadcast for it takes the counter-lowering path. Adding the same
            // URI twice has no effect because pendingDownloads is a set.
            if ("com.renmerix.ilayaraja.romantic.vol02.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isDownloadCacheFile || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    trackPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
                return;
            }

            // A finished download is handled in two independent parts: the active map is updated
            // when it owns the item, and the named cache file is updated through AudioCacheUpdater
            // when the download belongs to a different file. Both can run for one broadcast.
            if ("com.renmerix.ilayaraja.romantic.vol02.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloadCacheFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is flagged cached before its state becomes DOWNLOADED, so a
                        // status listener reacting to the state change already sees it as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent travels with the download intent from
                        // downloadItem and is fired only after the file is recorded; a cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pIntent != null) {
                                try {
                                    pIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Do nothing
                                }
                            }
                        }

                        // Must be computed before the URI is removed from pendingDownloads on the
                        // next lines, because isPending would return false afterwards.
                        boolean removeNotification = (isDownloadCacheFile || isPending(fromUri));
                        // pendingDownloads is reset to null when it empties, so isPending and
                        // trackPending both treat null as the empty set.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Each pending download raised activeDownloads once, so its completion
                        // lowers it once. At zero the counter is clamped, the cache is saved only
                        // if lastChangeTime is past lastSaveTime, and stopForeground(true) removes
                        // the notification.
                        if (removeNotification) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Reached whether or not the active map was updated above; it covers downloads
                    // whose broadcast names a cache file other than currentFileName.
                    if (!isDownloadCacheFile) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The updater needs both the target cache file name and the downloaded
                        // path; without either the result is not recorded anywhere else.
                        if (cacheFilename == null || cacheFilename.length() == 0 || toPath == null || toPath.length() == 0)
                            return;

                        // All extras of the downloader's broadcast, including the autoplay flag
                        // and PendingIntent, are copied first. Then the cache file name, the key
                        // (the source URI) and the path are put under the names the updater reads.
                        Intent setDownloadedIntent = new Intent("com.renmerix.ilayaraja.romantic.vol02.songs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // Place all info from the received intent into the intent
                        setDownloadedIntent.putExtras(intent.getExtras());
                        setDownloadedIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
                        setDownloadedIntent.putExtra(EXTRA_KEY, fromUri);
                        setDownloadedIntent.putExtra(EXTRA_PATH, toPath);
                        // Started as a foreground service, as the saver is, rather than with a
                        // plain startService.
                        ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                    }
                }
                return;
            }

            // Updates the shared notification only; item state and the pending set are left as
            // they are.
            if ("com.renmerix.ilayaraja.romantic.vol02.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isDownloadCacheFile || cacheMap.contains(fromUri))) {
                    long current = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String filename = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filename != null) {
                        // Reduces the target path to its last segment for the notification text.
                        // For example, "/data/cache/a1.mp3" gives "a1.mp3", and a path with only
                        // backslashes such as "x\\y.mp3" gives "y.mp3". A bare "a1.mp3" has no
                        // separator and stays unchanged.
                        int sep = filename.lastIndexOf('/');
                        if (sep < 0) sep = filename.lastIndexOf('\\');
                        if (sep >= 0) filename = filename.substring(sep + 1);
                    } else {
                        filename = "";
                    }

                    // Reuses the one lazily built builder, so the title, icon and ongoing flag set
                    // in getNotificationBuilder carry over. The long byte counts are narrowed to
                    // int for the progress bar, with total as its maximum.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total, (int)current, false)
                            .build();

                    // Posting under the id that startForeground used replaces the foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            // A cancelled item keeps its entry but gets the CANCELLED state; only a pending
            // download lowers activeDownloads.
            if ("com.renmerix.ilayaraja.romantic.vol02.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isDownloadCacheFile || cacheMap.contains(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isDownloadCacheFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // Sets the ERROR state, then reports the failure. A non-empty downloader message is
            // rebroadcast in EXTRA_FILE, while broadcastErrorMessage elsewhere puts the message in
            // EXTRA_ERROR_MESSAGE and the URI in EXTRA_FILE.
            if ("com.renmerix.ilayaraja.romantic.vol02.songs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isDownloadCacheFile || cacheMap.contains(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errMsg != null && errMsg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, errMsg);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Same pending cleanup as for a finished or cancelled download, so a failed
                    // download still releases its share of the foreground notification.
                    if (isDownloadCacheFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles results from AudioCacheLoader. A plain load is applied only if it is for
         * currentFileName. A merge-and-delete load folds an older cache file into the active map
         * and removes that file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renmerix.ilayaraja.romantic.vol02.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.length() > 0) {
                    // In merge-and-delete mode the loaded file is an old cache to absorb, not a
                    // cache to switch to, and loadingFileName is left as it is.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

                        boolean deleteSuccess = false;

                        // Merging the current file into itself is skipped. A null registry entry
                        // also skips everything, and then nothing is broadcast.
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap deleteCache = getCacheMap(filename);
                            if (deleteCache != null) {
                                // The adopted map gets this service's listeners so its deletes and
                                // state changes are reported like the active map's.
                                deleteCache.deleteListener = deleteListener;
                                deleteCache.statusListener = statusCallback;
                                // The active entries are merged into the loaded map, which then
                                // becomes the active map and is registered under currentFileName.
                                // The old file's entries end up stored under the current name.
                                if (deleteCache != cacheMap && cacheMap != null)
                                    deleteCache.merge(cacheMap);
                                cacheMap = deleteCache;
                                registerCacheMap(currentFileName, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, the same name space the saver and loader use.
                                File oldFile = getFileStreamPath(filename);
                                String oldFilePath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    // The delete runs asynchronously and its result is ignored;
                                    // the merge counts as done either way.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                        }
                                    }
                                    ).execute(oldFilePath);
                                }

                                // Records a "notfound_" flag for the absorbed file in the service
                                // preferences, and drops its map from the registry so later
                                // lookups do not find it.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);

                                deleteSuccess = true;
                            }
                        }
                        // Bumping lastChangeTime makes hasUnsavedChanges true, so the next
                        // saveCacheIfChanged writes the merged entries under the current name.
                        if (deleteSuccess) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            return;
                        }

                    } else if (filename.equals(currentFileName)) {
                        // switchCache finds the map registered under this name and merges the
                        // in-memory active map into it, so items changed while the load ran are
                        // kept.
                        switchCache(filename, true);
                        if (filename.equals(pendingFileName))
                            pendingFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing the loading name lets startLoader accept this file name again;
                        // it skips a name equal to loadingFileName.
                        loadingFileName = "";
                    }
                }
                return;
            }

            // Only the load this service is tracking is reported as cancelled; stale broadcasts
            // for other names are ignored.
            if ("com.renmerix.ilayaraja.romantic.vol02.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }

            // For a merge-and-delete source a missing file is only flagged in preferences;
            // markNotFound ignores a null or empty name.
            if ("com.renmerix.ilayaraja.romantic.vol02.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            // Errors while loading a merge-and-delete source are dropped without a broadcast.
            if ("com.renmerix.ilayaraja.romantic.vol02.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    return;
                }
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Handles results from AudioCacheSaver, matched by name against savingFileName. All three
         * outcomes clear the saving name and start the loader for pendingFileName if one is set.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renmerix.ilayaraja.romantic.vol02.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a successful save advances lastSaveTime. After a cancel or error
                    // hasUnsavedChanges stays true, so the next saveCacheIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // startLoader already clears pendingFileName when the names match; the
                        // extra clear also covers a load it skipped because that name was already
                        // loading.
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            if ("com.renmerix.ilayaraja.romantic.vol02.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            if ("com.renmerix.ilayaraja.romantic.vol02.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles results from AudioCacheUpdater, which records downloads that belonged to a cache
         * file other than the active one. Results are matched by the key (the source URI), not by
         * a file name.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renmerix.ilayaraja.romantic.vol02.songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // The autoplay extras reach this point because they were copied from the
                    // downloader's broadcast into the updater intent.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pIntent != null) {
                            try {
                                pIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Do nothing
                            }
                        }
                    }

                    // Listeners get BROADCAST_DOWNLOADED in both branches; only a URI still
                    // pending also lowers activeDownloads and may end the foreground state.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            // A cancelled update is not rebroadcast; it only releases a pending download's share
            // of the notification.
            if ("com.renmerix.ilayaraja.romantic.vol02.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            // Same as the cancel case: no broadcast, only the pending cleanup and counter.
            if ("com.renmerix.ilayaraja.romantic.vol02.songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // @formatter:on

    public static final String EXTRA_FILENAME = "com.renmerix.ilayaraja.romantic.vol02.songs.extra.FILENAME";

    /**
     * Source URI of a download; it is also the key under which the item is stored in an
     * AudioCacheMap.
     */
    public static final String EXTRA_FROM_URI = "com.renmerix.ilayaraja.romantic.vol02.songs.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.renmerix.ilayaraja.romantic.vol02.songs.extra.TO_PATH";
    /**
     * Read from ACTION_DOWNLOAD intents to skip the already-cached shortcut; the downloader itself
     * is always sent false.
     */
    public static final String EXTRA_OVERWRITE = "com.renmerix.ilayaraja.romantic.vol02.songs.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.renmerix.ilayaraja.romantic.vol02.songs.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.renmerix.ilayaraja.romantic.vol02.songs.extra.AUTOPLAY_INTENT";
    /**
     * With this set, ACTION_SAVE_CACHE writes only when hasUnsavedChanges is true.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.renmerix.ilayaraja.romantic.vol02.songs.extra.ONLY_IF_CHANGED";

    /**
     * Carries the CacheState name as a string in BROADCAST_STATUS_CHANGE.
     */
    public static final String EXTRA_STATUS = "com.renmerix.ilayaraja.romantic.vol02.songs.extra.STATUS";
    /**
     * Carries the URI or file in status, error and some error-message broadcasts; broadcastError
     * sends it empty.
     */
    public static final String EXTRA_FILE = "com.renmerix.ilayaraja.romantic.vol02.songs.extra.FILE";

    /**
     * Names the cache file a download belongs to; the downloader receiver compares it with
     * currentFileName to choose between the active map and AudioCacheUpdater.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.renmerix.ilayaraja.romantic.vol02.songs.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.renmerix.ilayaraja.romantic.vol02.songs.extra.KEY";
    public static final String EXTRA_PATH = "com.renmerix.ilayaraja.romantic.vol02.songs.extra.PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.renmerix.ilayaraja.romantic.vol02.songs.extra.ACCEPT_HEADER";
    public static final String EXTRA_TIMESTAMP = "com.renmerix.ilayaraja.romantic.vol02.songs.extra.TIMESTAMP";
    /**
     * List of MIME types the downloader is told to refuse; downloadItem fills it with "text/html".
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.renmerix.ilayaraja.romantic.vol02.songs.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "com.renmerix.ilayaraja.romantic.vol02.songs.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.renmerix.ilayaraja.romantic.vol02.songs.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.renmerix.ilayaraja.romantic.vol02.songs.extra.TOTAL_BYTES";
    /**
     * Marks a loader run as absorbing an old cache file into the active map instead of switching
     * to it.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.renmerix.ilayaraja.romantic.vol02.songs.extra.MERGE_AND_DELETE";

    /**
     * SharedPreferences file for this service; markNotFound writes "notfound_" flags into it.
     */
    public static final String PREFS_AUDIO_CACHE = "AudioCacheService";

    /**
     * Has no effect beyond creating the service if it is not running.
     */
    public static final String ACTION_START = "com.renmerix.ilayaraja.romantic.vol02.songs.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.renmerix.ilayaraja.romantic.vol02.songs.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.renmerix.ilayaraja.romantic.vol02.songs.AudioCache.action.LOAD_CACHE";
    /**
     * Accepted by onStartCommand but ignored there.
     */
    public static final String ACTION_SET_ITEM = "com.renmerix.ilayaraja.romantic.vol02.songs.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.renmerix.ilayaraja.romantic.vol02.songs.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.renmerix.ilayaraja.romantic.vol02.songs.AudioCache.action.DELETE";

    /**
     * Outgoing events sent through LocalBroadcastManager with the default category, so they reach
     * only receivers in this app process.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.renmerix.ilayaraja.romantic.vol02.songs.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.renmerix.ilayaraja.romantic.vol02.songs.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING = "com.renmerix.ilayaraja.romantic.vol02.songs.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.renmerix.ilayaraja.romantic.vol02.songs.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.renmerix.ilayaraja.romantic.vol02.songs.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.renmerix.ilayaraja.romantic.vol02.songs.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.renmerix.ilayaraja.romantic.vol02.songs.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.renmerix.ilayaraja.romantic.vol02.songs.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_SAVED = "com.renmerix.ilayaraja.romantic.vol02.songs.AudioCache.broadcast.SAVED";

    /**
     * The channel with this id is created in onCreate on Android O and later, before any
     * notification uses it.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Passed to every AudioCacheMap this service creates and exposed through getBufferSize.
     */
    private static final int BUFFERSIZE = 1024;

    /**
     * Each receiver field is non-null exactly while it is registered; onCreate and onDestroy test
     * it to avoid registering or unregistering twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Built once on first use and reused, so progress updates only change the text and progress
     * bar.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Compared by hasUnsavedChanges: the cache has unsaved changes while lastChangeTime is greater
     * than lastSaveTime.
     */
    private long lastSaveTime;  // Time when the cache was last saved
    private long lastChangeTime; // Last time any item in the cache changed
    /**
     * "" means no save is running; startSaver sets it and the saver receiver clears it on any
     * result.
     */
    private String savingFileName; // The name of the cache file currently being saved
    /**
     * "" means no load is running; startLoader refuses to start a second load of the same name
     * while it is set.
     */
    private String loadingFileName; // The name of the cache file currently being loaded
    /**
     * Stamped on every download intent and used as the default name for save and load requests.
     */
    String currentFileName = "";  // Name of the current cache file
    /**
     * When non-empty, the saver receiver starts its load as soon as the running save reports
     * SAVED, CANCELLED or ERROR.
     */
    private String pendingFileName = ""; // Cache file name to load as soon as the running save is completed

    /**
     * Set in onCreate, before the receivers are registered; every broadcast and registration here
     * goes through it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Attached to every map this service adopts; it turns a map's file delete result into a
     * DELETED or ERROR broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String uri, String filename, boolean success) {
            if (success)
                broadcastDeleted(uri, filename);
            else
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
        }
    };

    /**
     * Lets other classes size their maps or buffers the same way as this service.
     */
    static int getBufferSize() { return BUFFERSIZE; }

    /**
     * The map all AudioCache methods work on. switchCache and the merge-and-delete load replace
     * it, and onDestroy sets it to null, so every accessor checks for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(BUFFERSIZE, deleteListener);

    /**
     * Static, so it outlives a single service instance and is shared in the process. startSaver
     * sends only a file name to AudioCacheSaver after registering the map here, so the map is
     * passed through this registry rather than the intent.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Raised once per download started by downloadItem and lowered once per pending URI that
     * finishes, is cancelled or fails; the receivers clamp it at zero.
     */
    private int activeDownloads;
    /**
     * Null when no download is pending; trackPending creates it on demand and the receivers reset
     * it to null when it empties.
     */
    private Set<String> pendingDownloads;

    private AudioCache.StatusListener externalListener;

    /**
     * Installed as the status listener of each adopted map. Stamping lastChangeTime here is what
     * makes any item change count as unsaved.
     */
    private AudioCache.StatusListener statusCallback = new AudioCache.StatusListener() {

        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uri, status);
            if (externalListener != null)
                externalListener.onStatusChanged(uri, status);
        }
    };

    /**
     * An empty name is ignored and a null map removes the entry. The registry is created lazily as
     * a ConcurrentHashMap for access from several components.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() == 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, an unregistered name, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() == 0 || cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    /**
     * apply() writes the flag asynchronously; a null context result or editor simply skips the
     * write.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_AUDIO_CACHE, MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) return;
        prefsEditor.putBoolean("notfound_" + filename, true);
        prefsEditor.apply();
    }

    /**
     * Skips a request for the name already being saved. A request for a different name replaces
     * savingFileName: saving A and then B before A finishes makes the saver receiver ignore A's
     * later result.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Uses a plain startService, unlike the saver; the loader reports back through
     * AudioCacheLoaderReceiver.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * With no map registered under the name, the service switches at once to a new empty map,
     * registers it under that name and starts the loader. Otherwise it adopts the registered map
     * and, if merge is set, first merges the current map into it. currentFileName changes in both
     * cases.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(BUFFERSIZE, deleteListener);
            cacheMap.statusListener = statusCallback;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusCallback;
            if (merge && cacheMap != null && newCache != cacheMap)
                newCache.merge(cacheMap);
            cacheMap = newCache;
        }
        currentFileName = filename;
    }

    /**
     * Saves under currentFileName; with an empty current name startSaver does nothing.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges())
            saveCacheFile(currentFileName);
    }

    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Always writes the active map, whichever name is given; the name only decides the target
     * file.
     */
    final void saveCacheFile(String filename) {
        // Save to the given filename even if it is not the current filename.
        startSaver(filename, cacheMap);
    }

    /**
     * Every call raises activeDownloads, but all calls share one notification id, so at most one
     * download notification is shown.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding the same key twice has no effect, since pendingDownloads is a set.
     */
    private void trackPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    // *******************************
    // BEGIN Service
    // *******************************

    @Override
    public IBinder onBind(Intent intent) {

        // Binding gives clients direct access to this instance's AudioCache methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel
            NotificationChannel nChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            nChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nChannel.setShowBadge(false);
            nChannel.enableLights(false);
            nChannel.enableVibration(false);
            notificationManager.createNotificationChannel(nChannel);
        }

        // A fresh map replaces a missing one or the shared EMPTY one, so the listener assignment
        // below never writes into EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(BUFFERSIZE, deleteListener);

        cacheMap.statusListener = statusCallback;

        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.renmerix.ilayaraja.romantic.vol02.songs.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.renmerix.ilayaraja.romantic.vol02.songs.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.renmerix.ilayaraja.romantic.vol02.songs.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.renmerix.ilayaraja.romantic.vol02.songs.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.renmerix.ilayaraja.romantic.vol02.songs.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.renmerix.ilayaraja.romantic.vol02.songs.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.renmerix.ilayaraja.romantic.vol02.songs.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.renmerix.ilayaraja.romantic.vol02.songs.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
            // The name fields are reset together with registering their receivers, so a new
            // instance starts with no save or load in progress.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.renmerix.ilayaraja.romantic.vol02.songs.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.renmerix.ilayaraja.romantic.vol02.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.renmerix.ilayaraja.romantic.vol02.songs.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.renmerix.ilayaraja.romantic.vol02.songs.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.renmerix.ilayaraja.romantic.vol02.songs.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.renmerix.ilayaraja.romantic.vol02.songs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.renmerix.ilayaraja.romantic.vol02.songs.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCacheIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // Nothing to do here; just make sure the service is started.

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing file name falls back to the current cache file; if both are
            // empty, startSaver or startLoader does nothing.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)) {
                if (hasUnsavedChanges())
                    saveCacheFile(filename);
            } else {
                saveCacheFile(filename);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            startLoader(filename);

        } else if (!action.equals(ACTION_SET_ITEM)) {
            if (action.equals(ACTION_DOWNLOAD)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                PendingIntent pIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                downloadItem(uri, overwrite, autoplay, pIntent);
            } else if (action.equals(ACTION_DELETE)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                deleteCachedItem(uri);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    // ********************************
    // BEGIN AudioCache interface
    // ********************************

    public final boolean downloadItem(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns true if the item is already cached or its download was started

        if (isPending(uri))
            return true;

        // A URI already pending returns true earlier without starting a second download. A null
        // map or an empty URI returns false.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // A cached item whose file still exists is reported as READY and ALREADY_IN_CACHE
            // without downloading. If its file is gone, it falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(uri)) {
                String filename = cacheMap.getFile(uri);
                if (new File(filename).exists()) {
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, filename);
                    return true;
                }
            }

            // When the policy refuses, nothing changes and false is returned.
            if (DownloadPolicy.isAllowed()) {

                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);

                // Create cache directory if it doesn't exist
                new File(cacheMap.getDirectory()).mkdirs();

                // The file name is assigned before getFile is read for the target path, so the
                // downloader writes to the path the map records.
                String filename = cacheMap.createFileName(uri);
                cacheMap.setFileName(uri, filename);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFile(uri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The current cache file name goes with the download so the receiver can tell
                // whether the active map still owns it when the result arrives.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                // The caller's overwrite flag only decides whether the cached-file shortcut above
                // is skipped; the downloader is always sent false.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> disallowedMimeTypes = new ArrayList<>();
                disallowedMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, disallowedMimeTypes);

                // The service enters the foreground, raising activeDownloads, before the
                // downloader starts, so the counter is already up when its broadcasts arrive.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);

                // Pending from here on, so repeat calls for this URI return true immediately and
                // its result lowers the counter.
                trackPending(uri);
                return true;
            }
        }
        return false;
    }

    public final String getCacheDirectory() {
        // Returns "" once the map is gone after onDestroy.
        return (cacheMap != null ? cacheMap.getDirectory() : "");
    }

    public final boolean downloadWithoutAutoplay(String uri) {
        return downloadItem(uri, false, false, null);
    }

    public final boolean deleteCachedItem(String uri) {

        // Requires the download policy to allow it and the item to be cached. When these hold,
        // true is returned even though the file delete runs asynchronously and may still fail.
        if (cacheMap != null && uri != null && uri.length() > 0 && DownloadPolicy.isAllowed() && cacheMap.isCached(uri)) {

            // An empty recorded file name leaves the item untouched while still returning true.
            final String filename = cacheMap.getFile(uri);
            if (filename != null && filename.length() > 0) {
                File file = new File(filename);
                if (file.exists()) {
                    // Only after a successful delete is the item unflagged and set to READY; a
                    // failure leaves it cached and broadcasts an error naming the file.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setCached(uri, false);
                                cacheMap.setState(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, filename);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
                            }
                        }
                    }
                    ).execute(filename);
                } else {
                    // A cached entry whose file is already gone is reset at once, without a
                    // DELETED broadcast.
                    cacheMap.setCached(uri, false);
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Pinning is stored as the map's cached flag, the same flag a finished download sets.
     */
    public final void setItemPinned(String uri, boolean pinned) {
        if (cacheMap != null)
            cacheMap.setCached(uri, pinned);
    }

    public final void setItemProgress(String uri, int pctComplete) {
        if (cacheMap != null)
            cacheMap.setProgress(uri, pctComplete);
    }

    public final void setItemProgressState(String uri, int pctComplete, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setProgressAndState(uri, pctComplete, status);
    }

    public final void setItemState(String uri, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setState(uri, status);
    }

    /**
     * Each accessor below returns a neutral value (an empty item, false or "") when the map is
     * null.
     */
    public final CacheItem getItem(String uri) {
        return (cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty());
    }

    public final boolean hasItem(String uri) {
        return (cacheMap != null && cacheMap.contains(uri));
    }

    public final boolean isItemCached(String uri) {
        return (cacheMap != null && cacheMap.isCached(uri));
    }

    public final String getItemFile(String uri) {
        return (cacheMap != null ? cacheMap.getFile(uri) : "");
    }

    public final String getItemPath(String uri) {
        return (cacheMap != null ? cacheMap.getPath(uri) : "");
    }

    /**
     * Null-safe: a null URI or a null pending set counts as not pending.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    // ********************************
    // BEGIN AudioCache status listener (to broadcast changes)
    // ********************************
    // Broadcasters

    final void broadcastLoaded(String filename) {
        // Every broadcaster sends through LocalBroadcastManager with the default category, which
        // the receivers' filters in this service also require.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error carries an empty EXTRA_FILE, so listeners cannot tell which item failed.
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Puts the readable message in EXTRA_ERROR_MESSAGE and the URI in EXTRA_FILE.
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name, so listeners can restore it with CacheState.valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        // Sent by both delete paths, the map's delete listener and deleteCachedItem's callback,
        // with the URI and the deleted file.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }
}
