/*
 * Keeps the download state of audio URIs for one named cache file at a time, drives separate
 * loader, saver, downloader and updater services by intent, and turns their local broadcast
 * replies back into state changes and its own AudioCache broadcasts. download() marks a URI
 * QUEUED, raises activeTasks, enters the foreground and starts FileDownloader;
 * FileDownloaderReceiver then moves the state on and releases the task, and the last release saves
 * the cache and leaves the foreground. selectCache saves the old map and switchTo starts a load
 * whose LOADED reply calls switchTo again for the now-current file. Maps are handed to other
 * services through the static caches registry keyed by file name. Each status change stamps
 * lastChangeTime, and hasChanged compares it with lastSaveTime to decide whether a save is needed.
 */
package com.fenvanix.japanese;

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
 * Serves both started commands through onStartCommand and bound callers, whose binder wraps this
 * instance, so the public methods below are reached from either path and share the same fields.
 */
public class AudioCacheService extends Service implements CacheLoader {
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Counts downloads this service holds the foreground for. It is raised once per started
     * download, lowered on each finished, cancelled or failed reply for a tracked URI, and
     * clamped at 0. Reaching 0 saves the cache and drops the notification.
     */
    private int activeTasks;
    /**
     * Name of the cache file whose save is in flight, or "" when none; startSaver refuses a second
     * save of the same name, and the saver receiver accepts only replies whose name matches before
     * resetting it.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFile;
    /**
     * Stamped by every status change and by each load or merge, so hasChanged is true from then
     * until a SAVED reply stamps lastSaveTime later; for example a change at 1000 after a save at
     * 900 makes hasChanged true.
     */
    private long lastChangeTime;
    /**
     * Set only when a SAVED reply matches savingFile; cancelled or failed saves leave it alone, so
     * hasChanged stays true and the next saveCurrent tries again.
     */
    private long lastSaveTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file cacheMap belongs to, "" until the first selectCache; download and
     * cancel intents carry it so replies can be matched back to the active cache after a switch.
     */
    private String currentFile = "";
    /**
     * A file name waiting for the current save to end; the saver receiver starts its loader on any
     * save outcome, and startLoader clears it when it starts that same file.
     */
    private String queuedFile = "";
    /**
     * Name of the file whose plain load is in flight, or ""; startLoader will not start the same
     * name twice, and loader CANCELLED, FILE_NOT_FOUND and plain ERROR replies are acted on only
     * when they match it.
     */
    private String loadingFile;
    /**
     * Static, so it is shared by every instance in the process; created on the first putCache with
     * a non-empty name, and getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Turns an AudioCacheMap delete outcome into a DELETED broadcast or an ERROR broadcast with a
     * formatted message; switchTo and the merge path attach it to every map they adopt.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }

        }
    };
    /**
     * The active map; the initializer gives one before onCreate runs, and onDestroy sets it to
     * null, which is why most accessors below check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Optional extra listener, called after each STATUS_CHANGE broadcast only when non-null.
     */
    private CacheLoader.StatusListener listener;
    /**
     * Attached to every adopted map: each change stamps lastChangeTime, which marks the cache
     * dirty for hasChanged, then broadcasts STATUS_CHANGE with the state's enum name and the path.
     */
    private StatusListener statusListener = new CacheLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String path, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.fenvanix.japanese.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.fenvanix.japanese.extra.STATUS", state.name());
            intent.putExtra("com.fenvanix.japanese.extra.FILE", path);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(path, state);
            }

        }
    };
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate; every broadcast helper uses it, so they must not run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * URIs whose downloads this service tracks; kept null rather than empty, so isQueued checks
     * for null first, and each removal that empties the set resets it to null.
     */
    private Set<String> pendingUrls;

    /**
     * Registers map under file, or removes the entry when map is null; a null or empty name is
     * ignored, and the registry is created on first use.
     */
    public static void putCache(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (map != null) {
                    caches.put(file, map);
                } else {
                    caches.remove(file);
                }
            }
        }

    }

    /**
     * Returns null for a null or empty name, before any putCache, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCache(String file) {
        return file != null && file.length() > 0 && caches != null ? caches.get(file) : null;
    }

    /**
     * Starts a save of the current map only when something changed since the last confirmed save;
     * called when the last download task ends and from onDestroy.
     */
    private void saveCurrent() {
        if (hasChanged()) {
            long t = System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }

    }

    /**
     * Persists a "notfound_" flag for the name in the service's private preferences; mergeCache
     * reads it and skips flagged files, so a merged or missing file is not loaded again.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }

    }

    /**
     * The map is registered under the name before the saver starts because the intent carries only
     * the name. A save of the same name already in flight is skipped; starting a different name
     * replaces savingFile, so the earlier save's reply no longer matches.
     */
    private void startSaver(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0 && map != null && !file.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(file, map);
            intent.putExtra("com.fenvanix.japanese.extra.FILENAME", file);
            savingFile = file;
            // ContextCompat starts a foreground service on Android O and later and a plain service
            // before that.
            ContextCompat.startForegroundService(this, intent);
        }

    }

    /**
     * Makes file the current cache. With no registered map, a placeholder is registered (the current
     * map when merging, else an empty one) and a load is started, and LOADED later calls back here.
     * With merge set, entries of the previous map are copied into the found one so nothing
     * gathered before selection is lost.
     */
    private void switchTo(String file, boolean merge) {
        AudioCacheMap map = getCache(file);
        if (map == null) {
            // When merging onto a live map, that map itself is registered under the new name, so
            // its entries carry straight over; otherwise an empty map stands in until the load
            // ends.
            if (!merge || cacheMap == null) {
                cacheMap = new AudioCacheMap(mapListener);
            }
            cacheMap.statusListener = statusListener;
            putCache(file, cacheMap);
            startLoader(file);
        } else if (map != null) {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already the current one.
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }

            cacheMap = map;
        }

        currentFile = file;
    }

    /**
     * True only when a status change or load happened after the last confirmed save; both stamps
     * start at 0, so a fresh service reports no change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so startForeground and the progress updates edit the same
     * notification; its channel id must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void saveToCache(String file) {
        startSaver(file, cacheMap);
    }

    /**
     * The set is created lazily and ignores duplicates, so adding a URI twice leaves a single
     * entry.
     */
    private void addPending(String uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(uri);
    }

    /**
     * Generic error broadcast with an empty FILE extra, used when there is no specific message or
     * path to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.japanese.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fenvanix.japanese.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses plain startService, unlike the saver; also clears queuedFile when it names the same
     * file, so the saver receiver does not start it a second time.
     */
    final void startLoader(String file) {
        if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.fenvanix.japanese.extra.FILENAME", file);
            loadingFile = file;
            startService(intent);
            if (file.equals(queuedFile)) {
                queuedFile = "";
            }
        }

    }

    /**
     * Delegates to the map; does nothing after onDestroy has cleared cacheMap.
     */
    public final void setProgress(String path, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(path, progress);
        }

    }

    public final void setState(String path, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(path, state);
        }

    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * belonging to another cache file. SAVED fires the autoplay PendingIntent if requested and
     * always broadcasts DOWNLOADED; only keys still tracked in pendingUrls release a task.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            String path;
            PendingIntent autoplayAction;
            if ("com.fenvanix.japanese.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.fenvanix.japanese.extra.KEY");
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.fenvanix.japanese.extra.PATH");
                    if (intent.getBooleanExtra("com.fenvanix.japanese.extra.AUTOPLAY", false)) {
                        autoplayAction = intent.getParcelableExtra("com.fenvanix.japanese.extra.AUTOPLAY_INTENT");
                        if (autoplayAction != null) {
                            try {
                                // A cancelled PendingIntent is ignored, so a stale autoplay
                                // request never stops the rest of the reply from being handled.
                                autoplayAction.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    if (isQueued(key)) {
                        // isQueued returned true, so pendingUrls is non-null at this point.
                        pendingUrls.remove(key);
                        if (pendingUrls != null && pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }

                        broadcastDownloaded(key, path);
                        // Release step shared by every reply path: decrement, clamp at 0, and on
                        // reaching 0 save if changed and drop the notification; for example two
                        // downloads give 2, the first reply leaves 1 and the second reaches 0.
                        --activeTasks;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.fenvanix.japanese.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.fenvanix.japanese.extra.KEY");
                // Cancel and error replies for untracked keys are ignored, since no task was taken
                // for them.
                if (key != null && key.length() > 0 && isQueued(key)) {
                    pendingUrls.remove(key);
                    if (pendingUrls != null && pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }

                    --activeTasks;
                    if (activeTasks <= 0) {
                        activeTasks = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.fenvanix.japanese.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.fenvanix.japanese.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    pendingUrls.remove(key);
                    if (pendingUrls != null && pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }

                    --activeTasks;
                    if (activeTasks <= 0) {
                        activeTasks = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }

        }
    }

    /**
     * Delegates to the map; does nothing after onDestroy has cleared cacheMap.
     */
    public final void setDownloaded(String path, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(path, downloaded);
        }

    }

    /**
     * Returns true when the URI is already tracked, already on disk, or a download was started;
     * false when there is no map, the URI is null or empty, or CacheSettings reports no cache.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {
        if (isQueued(uri)) {
            return true;
        } else {
            NotificationCompat.Builder builder = getNotificationBuilder();
            String status = "";
            // The notification is built up front with empty text; only the branch that starts a
            // download uses it, for startForeground.
            Notification n = builder.setContentText(status).build();
            if (cacheMap != null && uri != null && uri.length() > 0) {
                String path;
                // Without overwrite, a URI recorded as downloaded whose file still exists is only
                // marked READY and announced as ALREADY_IN_CACHE; if the file is gone it falls
                // through and is downloaded again.
                if (!overwrite && cacheMap.isDownloaded(uri)) {
                    path = cacheMap.getPath(uri);
                    if (new File(path).exists()) {
                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.fenvanix.japanese.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", uri);
                        intent.putExtra("com.fenvanix.japanese.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }

                if (CacheSettings.isCacheAvailable()) {
                    cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
                    String directory = cacheMap.getDirectory();
                    (new File(directory)).mkdirs();
                    // A fresh file name is stored before reading the path, so the TO_PATH sent to
                    // the downloader reflects that new name.
                    String filename = cacheMap.createFileName(uri);
                    cacheMap.setFileName(uri, filename);
                    path = cacheMap.getPath(uri);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", uri);
                    intent.putExtra("com.fenvanix.japanese.extra.TO_PATH", path);
                    // status is reused to hold the accept header value sent to the downloader.
                    status = "audio/*";
                    intent.putExtra("com.fenvanix.japanese.extra.ACCEPT_HEADER", status);
                    intent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", autoplay);
                    // Stamping the active cache name lets the receivers tell, after a later
                    // switch, whether a reply still belongs to the current cache.
                    intent.putExtra("com.fenvanix.japanese.extra.AUDIO_CACHE_FILENAME", currentFile);
                    long t = System.currentTimeMillis();
                    intent.putExtra("com.fenvanix.japanese.extra.TIMESTAMP", t);
                    if (autoplayPendingIntent != null) {
                        intent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                    }

                    intent.putExtra("com.fenvanix.japanese.extra.OVERWRITE", overwrite);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.fenvanix.japanese.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    // The count is raised before startForeground so the notification always has a matching
                    // release: only a download started here gets one.
                    ++activeTasks;
                    // The same notification id is used by the progress updates in
                    // FileDownloaderReceiver, so those updates edit this foreground notification.
                    startForeground(R.id.audio_download_notification, n);
                    startService(intent);
                    // The URI is tracked only after the downloader is started; the DOWNLOADING
                    // reply adds it again, which the set treats as a no-op.
                    addPending(uri);
                    return true;
                }
            }

            return false;
        }
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.japanese.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", from);
        intent.putExtra("com.fenvanix.japanese.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to load another cache file with MERGE_AND_DELETE set; the result is handled
     * by the loader receiver. Files flagged as not found, and the current file, are skipped.
     */
    public final void mergeCache(String file) {
        if (file.length() > 0) {
            boolean notFound = false;
            if (file.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    // The flag defaults to false, so a name never merged or looked up is always
                    // tried.
                    notFound = preferences.getBoolean("notfound_" + file, false);
                }
            }

            if (!notFound && !file.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.fenvanix.japanese.extra.FILENAME", file);
                intent.putExtra("com.fenvanix.japanese.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }

    }

    final void broadcastErrorMessage(String path, String message) {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.japanese.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fenvanix.japanese.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fenvanix.japanese.extra.FILE", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switching to the current file does nothing. With no current file yet, the switch merges, so
     * entries gathered before any file was chosen join the selected cache; otherwise the old map
     * is registered and saved under its own name and the switch starts clean.
     */
    public final void selectCache(String path) {
        if (path.length() > 0) {
            if (cacheMap != null) {
                if (path.equals(currentFile)) {
                    return;
                }

                if (currentFile == null || currentFile.length() <= 0) {
                    this.switchTo(path, true);
                    return;
                }

                // The old map is registered under its name first, so it stays reachable through
                // getCache and a later selectCache back to it reuses it instead of loading.
                putCache(currentFile, cacheMap);
                saveToCache(currentFile);
            }

            // Also reached when cacheMap is null after onDestroy; switchTo then registers an empty
            // map and starts a load.
            this.switchTo(path, false);
        }

    }

    /**
     * False for a null URI or while no download is tracked.
     */
    final boolean isQueued(String uri) {
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    /**
     * Shorthand for a download without overwrite or autoplay, so an existing file is reused.
     */
    public final boolean downloadIfMissing(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request; the task count and pendingUrls are
     * released when the downloader's CANCELLED reply arrives, not here.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                CacheItem.CacheState state = cacheMap.getState(uri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.fenvanix.japanese.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", uri);
                    long t = System.currentTimeMillis();
                    intent.putExtra("com.fenvanix.japanese.extra.TIMESTAMP", t);
                    // The cache name lets the CANCELLED reply be matched to this cache even after
                    // a switch.
                    intent.putExtra("com.fenvanix.japanese.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }

    }

    /**
     * True whenever the map reports the URI as downloaded and the cache is available: an existing
     * file is deleted in the background, a missing file only has its record reset, and an empty
     * path changes nothing.
     */
    public final boolean deleteCached(String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0 && CacheSettings.isCacheAvailable() && this.cacheMap.isDownloaded(uri)) {
            final String path = this.cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            // On success the record is reset to not downloaded and READY before
                            // DELETED is broadcast, so listeners see the updated state.
                            if (success) {
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setState(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }

                        }
                    });
                    task.execute(new String[]{path});
                    return true;
                }

                // The file is already gone, so the record is reset directly and no DELETED
                // broadcast is sent.
                this.cacheMap.setDownloaded(uri, false);
                this.cacheMap.setState(uri, CacheItem.CacheState.READY);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Falls back to CacheItem.empty() when no map is active, so callers never get null here.
     */
    public final CacheItem getItem(String uri) {
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean contains(String uri) {
        return cacheMap != null && cacheMap.contains(uri);
    }

    public final boolean isDownloaded(String uri) {
        return cacheMap != null && cacheMap.isDownloaded(uri);
    }

    /**
     * Returns "" when no map is active.
     */
    public final String getPath(String uri) {
        return cacheMap != null ? cacheMap.getPath(uri) : "";
    }

    /**
     * The full path of a cached file's name (a CacheItem's filePath) in the cache directory.
     */
    public final String getFilePath(String fileName) {
        // The directory comes from AudioCacheMap.EMPTY, so the result does not depend on which
        // cache is selected or on cacheMap being null.
        return new File(AudioCacheMap.EMPTY.getDirectory(), fileName).getPath();
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.japanese.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fenvanix.japanese.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles two kinds of load replies: merge-and-delete loads started by mergeCache, and plain
     * loads started by startLoader. A plain LOADED is used only for the current file, so a late
     * reply for a file switched away from is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file;
            if ("com.fenvanix.japanese.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                file = intent.getStringExtra("com.fenvanix.japanese.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // Merge path: the loaded map absorbs the current map's entries, becomes the
                    // current map under currentFile, and the merged file is deleted, flagged and
                    // removed from the registry.
                    if (intent.getBooleanExtra("com.fenvanix.japanese.extra.MERGE_AND_DELETE", false)) {
                        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                            AudioCacheMap mergedMap = getCache(file);
                            if (mergedMap != null) {
                                if (mergedMap != null) {
                                    mergedMap.deleteListener = mapListener;
                                    mergedMap.statusListener = statusListener;
                                    if (mergedMap != cacheMap && cacheMap != null) {
                                        mergedMap.mergeFrom(cacheMap);
                                    }

                                    cacheMap = mergedMap;
                                    // Re-registering under currentFile makes the merged map the
                                    // one the next save writes for the current cache.
                                    AudioCacheService.putCache(currentFile, cacheMap);
                                }

                                // The merged cache file lives in the app's private files
                                // directory, so its path is resolved there for deletion.
                                File mergedFile = AudioCacheService.this.getFileStreamPath(file);
                                final String absolutePath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                            // The merged cache file is deleted without reporting the result.
                                        }
                                    });
                                    task.execute(new String[]{absolutePath});
                                }

                                // Flagging the name makes later mergeCache calls skip it once its
                                // file is gone.
                                AudioCacheService.markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0 && caches != null) {
                                    caches.remove(file);
                                }

                                // Stamping the change makes the next saveCurrent write the merged
                                // result.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(file);
                            }
                        }
                    } else if (file.equals(currentFile)) {
                        // If the loader registered a different map under this name, entries
                        // gathered in the placeholder since the switch are merged into it; if the
                        // registered map is still cacheMap, the identity check in switchTo skips
                        // the merge.
                        switchTo(file, true);
                        if (file.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    }
                }
            } else if ("com.fenvanix.japanese.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                file = intent.getStringExtra("com.fenvanix.japanese.extra.FILENAME");
                // Cancellations are reported only for the load in flight; other names are ignored.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.fenvanix.japanese.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                file = intent.getStringExtra("com.fenvanix.japanese.extra.FILENAME");
                // A missing merge source is flagged so mergeCache stops trying it; a missing plain
                // load reports a generic error and ends the load.
                if (intent.getBooleanExtra("com.fenvanix.japanese.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.fenvanix.japanese.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                file = intent.getStringExtra("com.fenvanix.japanese.extra.FILENAME");
                // Errors in merge loads are not reported; plain load errors are reported only for
                // the load in flight.
                if (!intent.getBooleanExtra("com.fenvanix.japanese.extra.MERGE_AND_DELETE", false) && file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

        }
    }

    /**
     * Shared by loader and saver cancellations, both reporting the file name under the same extra.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.japanese.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fenvanix.japanese.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is made for each bind.
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the low-importance notification channel on Android O and later, makes sure a real
     * map is active, and registers the four reply receivers; each registration is skipped when its
     * receiver already exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id must match the one used by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "audio_cache";
            String title = this.getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel(id, title, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // The initializer already gave a map, so it is replaced only when missing or when it is
        // the EMPTY sentinel, which must not get this service's listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        cacheMap.statusListener = statusListener;
        IntentFilter filter;
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.fenvanix.japanese.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fenvanix.japanese.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fenvanix.japanese.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fenvanix.japanese.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenvanix.japanese.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("com.fenvanix.japanese.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fenvanix.japanese.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fenvanix.japanese.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                this.broadcastManager.registerReceiver(saverReceiver, filter);
                // The saver state starts clear, so no stale name blocks the first save.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("com.fenvanix.japanese.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fenvanix.japanese.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fenvanix.japanese.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fenvanix.japanese.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // The loader state starts clear, so the first startLoader is not skipped.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            filter = new IntentFilter("com.fenvanix.japanese.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fenvanix.japanese.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fenvanix.japanese.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Receivers are unregistered first, so no reply runs against this instance while it is being
     * torn down; then the current map is saved if changed and its listeners are detached so a map
     * kept in the static registry no longer calls into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save runs in the saver service; with the receivers gone, its SAVED reply is not seen
        // by this instance.
        saveCurrent();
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

    /**
     * Dispatches on the intent action; START only starts the service, SET_ITEM and unknown actions
     * are ignored, and START_NOT_STICKY tells the system not to recreate the service after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String file;
        if (action.equals("com.fenvanix.japanese.AudioCache.action.START")) {
            // Starting the service is all this action does.
        } else if (action.equals("com.fenvanix.japanese.AudioCache.action.SAVE_CACHE")) {
            file = intent.getStringExtra("com.fenvanix.japanese.extra.FILENAME");
            // An empty or missing file name falls back to the current cache file.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.fenvanix.japanese.extra.ONLY_IF_CHANGED", false);
            boolean doSave = true;
            // With ONLY_IF_CHANGED set, a save is skipped when nothing changed since the last
            // confirmed save; without it the save always starts.
            if (onlyIfChanged && !hasChanged()) {
                doSave = false;
            }

            if (doSave) {
                // saveToCache passes through startSaver, which ignores an empty name and a save
                // already in flight for the same name.
                saveToCache(file);
            }
        } else if (action.equals("com.fenvanix.japanese.AudioCache.action.LOAD_CACHE")) {
            file = intent.getStringExtra("com.fenvanix.japanese.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }

            // startLoader ignores an empty name and a load already in flight for the same file.
            startLoader(file);
        } else if (!action.equals("com.fenvanix.japanese.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.fenvanix.japanese.AudioCache.action.DOWNLOAD")) {
                String from = intent.getStringExtra("com.fenvanix.japanese.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.fenvanix.japanese.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.fenvanix.japanese.extra.AUTOPLAY", false);
                PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.fenvanix.japanese.extra.AUTOPLAY_INTENT");
                // The result is not used; the outcome reaches callers through the broadcasts
                // download sends.
                download(from, overwrite, autoplay, autoplayPendingIntent);
            } else if (action.equals("com.fenvanix.japanese.AudioCache.action.DELETE")) {
                String from = intent.getStringExtra("com.fenvanix.japanese.extra.FROM_URI");
                deleteCached(from);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sent both for downloads into the current cache and for updater SAVED replies, with the
     * source URI and the stored path.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.japanese.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", from);
        intent.putExtra("com.fenvanix.japanese.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles downloader replies. A reply counts as current when its cache name equals
     * currentFile; replies for other caches are still applied when the current map contains the
     * URI. Each action is handled in exactly one of the branches below.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.fenvanix.japanese.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFile);
            String from;
            boolean releaseTask;
            String to;
            if ("com.fenvanix.japanese.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                from = intent.getStringExtra("com.fenvanix.japanese.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrent || cacheMap.contains(from))) {
                    to = intent.getStringExtra("com.fenvanix.japanese.extra.TO_PATH");
                    cacheMap.setState(from, CacheItem.CacheState.DOWNLOADING);
                    // A DOWNLOADING reply tracks the URI even if download() did not add it, so its
                    // later outcome is released like any other.
                    addPending(from);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.fenvanix.japanese.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", from);
                    downloadingIntent.putExtra("com.fenvanix.japanese.extra.TO_PATH", to);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.fenvanix.japanese.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                from = intent.getStringExtra("com.fenvanix.japanese.extra.FROM_URI");
                PendingIntent autoplayPendingIntent;
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.contains(from)) {
                        to = intent.getStringExtra("com.fenvanix.japanese.extra.TO_PATH");
                        cacheMap.setDownloaded(from, true);
                        // The downloaded flag is set before the state change, so STATUS_CHANGE
                        // listeners reading the item see it as downloaded.
                        cacheMap.setState(from, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.fenvanix.japanese.extra.AUTOPLAY", false)) {
                            autoplayPendingIntent = intent.getParcelableExtra("com.fenvanix.japanese.extra.AUTOPLAY_INTENT");
                            if (autoplayPendingIntent != null) {
                                try {
                                    autoplayPendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Computed before the URI is removed below, because isQueued reads the
                        // same set.
                        releaseTask = isCurrent || isQueued(from);

                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(from, to);
                        if (releaseTask) {
                            --activeTasks;
                            if (activeTasks <= 0) {
                                activeTasks = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download for another cache file is handed to AudioCacheUpdater with the
                    // original extras plus KEY and PATH; its reply arrives at
                    // AudioCacheUpdaterReceiver. When the URI is also in the current map, both
                    // this and the block above run.
                    if (!isCurrent) {
                        to = intent.getStringExtra("com.fenvanix.japanese.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
                            Intent serviceIntent = new Intent("com.fenvanix.japanese.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }

                            serviceIntent.putExtra("com.fenvanix.japanese.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            serviceIntent.putExtra("com.fenvanix.japanese.extra.KEY", from);
                            serviceIntent.putExtra("com.fenvanix.japanese.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            if ("com.fenvanix.japanese.FileDownloader.broadcast.PROGRESS".equals(action)) {
                from = intent.getStringExtra("com.fenvanix.japanese.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // A reply for another cache updates the notification only when the current map
                    // contains its URI.
                    if (!isCurrent) {
                        if (!cacheMap.contains(from)) {
                            return;
                        }
                    }

                    long value = intent.getLongExtra("com.fenvanix.japanese.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.fenvanix.japanese.extra.TOTAL_BYTES", 0L);
                    to = intent.getStringExtra("com.fenvanix.japanese.extra.TO_PATH");
                    // The notification shows just the last path segment, split on '/' or else '\';
                    // for example a TO_PATH of "dir/sub/x.mp3" shows "x.mp3", and a path with
                    // neither separator shows unchanged.
                    String filename = "";
                    if (to != null) {
                        filename = to;
                        int i = to.lastIndexOf('/');
                        if (i < 0) {
                            i = to.lastIndexOf('\\');
                        }

                        if (i >= 0) {
                            filename = to.substring(i + 1);
                        }
                    }

                    // Byte counts are cast to int for the progress bar; posting under the
                    // foreground notification's id edits that notification in place.
                    Notification n = AudioCacheService.this.getNotificationBuilder().setContentText(filename).setProgress((int) total, (int) value, false).build();
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            } else if ("com.fenvanix.japanese.FileDownloader.broadcast.CANCELLED".equals(action)) {
                from = intent.getStringExtra("com.fenvanix.japanese.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrent || cacheMap.contains(from))) {
                    // The item is marked CANCELLED and the task released only for current or
                    // tracked downloads, matching how download() took the task.
                    cacheMap.setState(from, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isQueued(from)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeTasks;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.fenvanix.japanese.FileDownloader.broadcast.ERROR".equals(action)) {
                from = intent.getStringExtra("com.fenvanix.japanese.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrent || cacheMap.contains(from))) {
                    // The downloader's message is forwarded with the URI when present; otherwise
                    // the generic error with an empty FILE is sent.
                    cacheMap.setState(from, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.fenvanix.japanese.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.fenvanix.japanese.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.fenvanix.japanese.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.fenvanix.japanese.extra.FILE", from);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (isCurrent || isQueued(from)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeTasks;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles saver replies for the save in flight only. Every outcome clears savingFile and
     * starts any queued load, but only SAVED stamps lastSaveTime, so after a cancel or error the
     * cache still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file;
            if ("com.fenvanix.japanese.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                file = intent.getStringExtra("com.fenvanix.japanese.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    this.broadcastSaved(file);
                    savingFile = "";
                    // The queued load waits for the save to end, so loading does not overlap the
                    // save.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.fenvanix.japanese.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                file = intent.getStringExtra("com.fenvanix.japanese.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.fenvanix.japanese.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                file = intent.getStringExtra("com.fenvanix.japanese.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }

        }

        /**
         * Announces a confirmed save with the cache file name under the FILENAME extra.
         */
        final void broadcastSaved(String file) {
            Intent intent = new Intent();
            intent.setAction("com.fenvanix.japanese.AudioCache.broadcast.SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.fenvanix.japanese.extra.FILENAME", file);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
