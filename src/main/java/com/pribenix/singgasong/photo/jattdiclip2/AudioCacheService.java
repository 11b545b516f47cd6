/*
 * Runs as an Android service that keeps an in-memory map of audio items keyed by source URI,
 * tracks which named cache file that map belongs to, and hands downloads, loads and saves to other
 * services by intent. Their replies arrive as local broadcasts at four receivers registered in
 * onCreate. Those receivers update item states in currentMap and pass each outcome on as this
 * service's own broadcasts. A map is placed in the static cacheMaps registry under its file name
 * before the saver starts, and is looked up there when the loader reports a file loaded. Each
 * download request starts the foreground notification and raises activeDownloads; when replies
 * bring that count back to zero, the map is saved if lastUpdateTime is newer than lastSaveTime,
 * and the foreground state ends.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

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
 * Keeps the audio cache and downloads files into it, reporting changes through local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Used both by the notification builder and by the channel that onCreate creates on Android O
     * and later, so the two must match.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Static registry of maps by cache file name, shared by every instance of the service. It
     * stays null until the first putCacheMap, and getCacheMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Empty means no cache file is selected yet; items gathered in that state are merged on the
     * first selection. The value is also sent with each download and cancel request, so replies
     * can be matched against it to tell whether they belong to the selected cache.
     */
    private String currentFile = "";

    /**
     * savingFile and loadingFile name the save and the load in flight, so a second request for the
     * same name is not sent. The matching reply resets each to empty, and so do onCreate and
     * onDestroy. queuedFile names a load that the saver receiver starts once the save in flight
     * ends; loadFile clears it when that name is loaded.
     */
    private String savingFile, loadingFile, queuedFile = "";

    // used to ensure communication between different components of the app.
    LocalBroadcastManager localBroadcastManager;

    /**
     * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast carrying a
     * readable message. It is attached to every map this service makes current: at construction,
     * in selectCache, and in the loader merge.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Declared after deleteListener, so the listener passed here is already set; moving this line
     * above it would pass null. The status listener is attached later, in onCreate.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Each state change stamps lastUpdateTime, broadcasts STATUS_CHANGE with the key and the
     * state, and forwards the change to the optional listener.
     */
    private Listener statusListener = new Listener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            // This stamp is what makes the map count as changed. For example, if lastSaveTime is
            // 1000 and a change lands at 2000, then 2000 > 1000 and the next saveIfChanged starts
            // the saver.
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum name(), so a receiver can recover it with
            // CacheState.valueOf.
            intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.STATUS", status.name());
            intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Optional second receiver of status changes; when it is null, forwarding is skipped.
     */
    private Listener listener;

    // The number of active concurrent downloads. Used to determine when to turn off the
    // foreground service.
    private int activeDownloads;
    /**
     * Keys with a download request in flight. The set is created lazily and set back to null each
     * time it empties, so null and empty both mean nothing is pending.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the same ongoing notification instead of
     * posting new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * onCreate creates and registers each of the four receivers only while its field is null,
     * which keeps a receiver from being registered twice. onDestroy unregisters each one and nulls
     * its field.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * lastUpdateTime is set on status changes, completed loads and merges. lastSaveTime is set
     * only when the saver reports SAVED for the file being saved. Both start at 0, so a service
     * with no changes never counts as changed.
     */
    private long lastUpdateTime, lastSaveTime;

    /**
     * Value passed as the first constructor argument to each new AudioCacheMap made in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Sent when startDownload finds the file already on disk. It uses the same FROM_URI and
     * TO_PATH extras as DOWNLOADED, so a receiver can read both the same way.
     */
    private void broadcastAlreadyInCache(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI", fromUri);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from both the downloader receiver and the updater receiver once a key is known to be on
     * disk.
     */
    final void broadcastDownloaded(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI", fromUri);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but with a message and the item key. broadcastError
     * sends an empty FILE and no message, so receivers must handle a missing message.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when a save or a load is cancelled, so FILENAME is a cache file name, not an item key.
     * A cancelled download only changes the item state.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reached both from the maps' delete listener and from deleteCache's background delete.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI", key);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load makes its file current, and after a merge-and-delete load has been folded
     * into the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set on first use, since the removal paths set it back to null when it empties;
     * adding a key that is already there has no effect.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * This getter and the ones after it fall back to an empty string, CacheItem.empty() or false
     * while currentMap is null, which happens after onDestroy.
     */
    public final String getCacheDirectory() {
        return currentMap != null ? currentMap.getDirectory() : "";
    }

    public final String getFileName(String key) {
        return currentMap != null ? currentMap.getFileName(key) : "";
    }

    public final String getFilePath(String key) {
        return currentMap != null ? currentMap.getPath(key) : "";
    }

    public final CacheItem getCacheItem(String key) {
        return currentMap != null ? currentMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isDownloaded(String key) {
        return currentMap != null && currentMap.isDownloaded(key);
    }

    public final boolean hasItem(String key) {
        return currentMap != null && currentMap.contains(key);
    }

    /**
     * Acts only on items that are queued or downloading; any other state, a null or empty key, or
     * no map is silently ignored. The CANCEL intent goes explicitly to FileDownloader. Its
     * CANCELLED reply reaches FileDownloaderReceiver, which updates the state and releases the
     * pending count.
     */
    public final void cancelDownload(String key) {
        if (currentMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = currentMap.getState(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.pribenix.singgasong.photo.jattdiclip2.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI", key);
                intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the request is accepted, even if the path is empty or the delete later
     * fails. It returns false when there is no map, the key is empty, no network is reported, or
     * the item is not flagged downloaded. The file is removed by a background task, and its
     * callback clears the flag, sets READY and broadcasts.
     */
    public final boolean deleteCache(final String key) {
        if (currentMap != null && key != null && key.length() > 0
                && NetworkChecker.isNetworkAvailable() && currentMap.isDownloaded(key)) {
            final String path = currentMap.getPath(key);
            if (path != null && path.length() > 0) {
                // When the file is already gone, the flags are reset right away, with no DELETED
                // or ERROR broadcast.
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean success) {
                            if (success) {
                                currentMap.setDownloaded(key, false);
                                currentMap.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    currentMap.setDownloaded(key, false);
                    currentMap.setState(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * An empty name is ignored, and a null name throws. Selecting the same file does nothing. The
     * first selection merges items gathered with no file selected. Switching saves the old map
     * first, then selects without merging.
     */
    public final void setCurrentFile(String name) {
        if (name.length() > 0) {
            if (currentMap != null) {
                // Re-selecting the current name returns early, so no save or load is started.
                if (name.equals(currentFile)) return;
                // No file has been selected yet, so items held by the unnamed map are merged into
                // the chosen file's map and nothing is saved.
                if (currentFile == null || currentFile.length() <= 0) {
                    selectCache(name, true);
                    return;
                }
                // Must run before selectCache, because selectCache replaces currentMap and
                // currentFile; saving afterwards would save the new map under the new name.
                saveCurrentCache();
            }
            // Also reached while currentMap is null; in that case nothing is saved and the file is
            // selected directly.
            selectCache(name, false);
        }
    }

    /**
     * Sets the downloaded flag of the item; like the setters below, it does nothing while
     * currentMap is null.
     */
    public final void setFlagged(String key, boolean flagged) {
        if (currentMap != null) currentMap.setDownloaded(key, flagged);
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (currentMap != null) currentMap.setState(key, status);
    }

    public final void setProgress(String key, int progress) {
        if (currentMap != null) currentMap.setProgress(key, progress);
    }

    public final void setProgressStatus(String key, int progress,
                                  CacheItem.CacheState status) {
        if (currentMap != null) currentMap.setProgressAndState(key, progress, status);
    }

    /**
     * A plain queued download: not forced, with no autoplay and no pending intent to fire.
     */
    public final boolean queueDownload(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * If the key is already pending, this returns true without a new request. A request sent goes
     * foreground and raises activeDownloads by one. It returns false when the key is null or
     * empty, when there is no map, or when there is no network.
     */
    public final boolean startDownload(final String key, boolean isForced, boolean isPlayback, PendingIntent autoplayIntent) {
        // Checked before any null test; isPending returns false for a null key, so a null key goes
        // on to the checks below.
        if (isPending(key)) return true;
        if (currentMap != null && key != null && key.length() > 0) {
            // Unless forced, an item flagged downloaded whose file still exists is reported as
            // already cached with no request. An item flagged downloaded whose file is gone is
            // downloaded again.
            if (!isForced && currentMap.isDownloaded(key)) {
                String path = currentMap.getPath(key);
                if (new File(path).exists()) {
                    currentMap.setState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            // With no network the method returns false, and the item's state and path are left
            // unchanged.
            if (NetworkChecker.isNetworkAvailable()) {
                // Set to QUEUED before the request is sent; the downloader's replies later move
                // the item to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                currentMap.setState(key, CacheItem.CacheState.QUEUED);
                // Makes sure the cache directory exists before a path inside it is handed to the
                // downloader; the result of mkdirs is not checked.
                File file = new File(currentMap.getDirectory());
                file.mkdirs();
                // The path from createPath is stored on the item first, and the TO_PATH extra
                // reads it back from the map.
                String path = currentMap.createPath(key);
                currentMap.setPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI", key);
                intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TO_PATH", currentMap.getPath(key));
                intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY", isPlayback);
                // The selected cache name goes with the request so that FileDownloaderReceiver can
                // tell, through mainCache, whether the reply belongs to the current map.
                intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.OVERWRITE", false);
                // HTML is listed among the unacceptable MIME types passed to the downloader,
                // alongside the audio Accept header above.
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.UNACCEPTABLE_MIME_TYPES", list);
                // The notification is built with empty content text because settings persist on
                // the shared builder, and PROGRESS replies fill in the file name later. Each call
                // raises activeDownloads, so every request needs a matching DOWNLOADED, CANCELLED
                // or ERROR reply to bring the count back down.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // Marked pending once sent; the DOWNLOADING reply adds the key again, which has no
                // effect on a set.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the loader to load another cache file in merge-and-delete mode. Names marked not found
     * and the current file are skipped, and a null name throws. The loader receiver then does the
     * merge, deletes the old file and marks its name not found.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename)
                && !filename.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FILENAME", filename);
            intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
        }
    }

    /**
     * A null map removes the entry, and a null or empty key is ignored. The registry is a
     * ConcurrentHashMap, which rejects null values, so removal is the only way to clear an entry.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null when the key is empty, when the registry does not exist yet, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap map = null;
        if (key != null && key.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(key);
        }
        return map;
    }

    /**
     * Stores a true flag under "notfound_" plus the name in the service's private preferences.
     * apply writes it asynchronously. Nothing in this class clears the mark, so once a name is
     * marked, mergeCache skips it for good.
     */
    private static void markNotFound(Context context, String name) {
        if (name != null && name.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the same flag, with false as the default when it was never written.
     */
    private static boolean isMarkedNotFound(Context context, String name) {
        boolean marked = false;
        if (name != null && name.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                marked = prefs.getBoolean("notfound_" + name, false);
            }
        }
        return marked;
    }

    /**
     * The map is registered under the name before the saver starts. savingFile is set first so
     * that the saver's reply can be matched. A new name replaces savingFile: if "a" is being saved
     * and then "b" is requested, savingFile becomes "b" and the later reply for "a" is ignored.
     * ContextCompat starts the saver as a foreground service on Android O and later.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The name may be null or empty when SAVE_CACHE has no name and none is selected; startSaver
     * then does nothing.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Registers the current map under the current name and starts the saver. With no file selected
     * the name is empty, so nothing is registered or saved.
     */
    private void saveCurrentCache() {
        putCacheMap(currentFile, currentMap);
        saveCache(currentFile);
    }

    /**
     * If no map is registered for the name, a fresh empty map becomes current, is registered and a
     * load is requested; the merge flag has no effect on that path. If a map is found, the
     * listeners are attached again and, when merge is set, the old current map's items are merged
     * into it. Either way the name becomes current.
     */
    private void selectCache(String file, boolean merge) {
        AudioCacheMap map = getCacheMap(file);
        if (map == null) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentMap.statusListener = statusListener;
            putCacheMap(file, currentMap);
            // The fresh map is registered first, so a LOADED reply that finds no other map
            // registered gets this same map back and merges nothing.
            loadFile(file);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (merge && currentMap != null && map != currentMap) {
                map.merge(currentMap);
            }
            currentMap = map;
        }
        currentFile = file;
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the last save does not
     * count.
     */
    private boolean isChangedSinceSave() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Saves under the selected name; with no name selected, startSaver ignores the call.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFile, currentMap);
        }
    }

    /**
     * Raises the count on every call. Calling startForeground again with the same id replaces the
     * shown notification instead of adding one.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built lazily on the application context. Settings made on it carry over to every later
     * build, which is why startDownload clears the content text each time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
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
     * False while the set is null, which also covers the moments after the last pending key was
     * removed.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Skips a name that is already loading. loadingFile is reset by the loader's LOADED reply for
     * the current file, or by its CANCELLED, FILE_NOT_FOUND or ERROR reply for the name. If this
     * is the name waiting in queuedFile, that entry is cleared.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedFile)) queuedFile = "";
        }
    }

    // Inherited methods
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a LocalBinder built around this service instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up first, because the receivers and listeners below broadcast through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map, or the shared NULL_MAP placeholder, with a fresh one; NULL_MAP
        // is never handed a listener.
        if (currentMap == null || currentMap == AudioCacheMap.NULL_MAP) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attached here because the field initializer does not attach it; from now on, state
        // changes broadcast and stamp lastUpdateTime.
        currentMap.statusListener = statusListener;

        // These four actions cover every reply the downloader sends to this service;
        // CATEGORY_DEFAULT matches the category the senders add.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pribenix.singgasong.photo.jattdiclip2.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pribenix.singgasong.photo.jattdiclip2.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pribenix.singgasong.photo.jattdiclip2.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pribenix.singgasong.photo.jattdiclip2.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pribenix.singgasong.photo.jattdiclip2.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pribenix.singgasong.photo.jattdiclip2.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pribenix.singgasong.photo.jattdiclip2.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pribenix.singgasong.photo.jattdiclip2.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared along with registration so that no save name left from before blocks a
                // new saver request.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pribenix.singgasong.photo.jattdiclip2.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pribenix.singgasong.photo.jattdiclip2.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.pribenix.singgasong.photo.jattdiclip2.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pribenix.singgasong.photo.jattdiclip2.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared for the same reason, so loadFile is not blocked by a name left from
                // before.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pribenix.singgasong.photo.jattdiclip2.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.pribenix.singgasong.photo.jattdiclip2.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.pribenix.singgasong.photo.jattdiclip2.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // Dispatches on the action string. START and SET_ITEM do nothing beyond keeping the
        // service running.
        String action = intent.getAction();
        if (action.equals("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI");
            // OVERWRITE is read as the forced flag, so a forced request downloads even when the
            // file is already cached.
            boolean forced = intent.getBooleanExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.OVERWRITE", false);
            boolean playback = intent.getBooleanExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY_INTENT");
            startDownload(key, forced, playback, autoplayIntent);
        } else if (action.equals("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI");
            deleteCache(key);
        } else if (action.equals("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FILENAME");
            // A missing or empty name falls back to the selected file. If neither is set, the name
            // stays empty and saveCache ignores it.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only if lastUpdateTime is newer than
            // lastSaveTime; without it, the save always runs.
            if (!intent.getBooleanExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.ONLY_IF_CHANGED", false) ||
                    isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            loadFile(filename);
        } else if (action.equals("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.SET_ITEM")) {
            // do nothing
        }
        // The system does not restart the service on its own after killing it; only a new start
        // command brings it back.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when a client binds again after
        // all clients have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no replies arrive while the map is being released.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Still starts the saver if the map changed, because startSaver sends its own intent
        // rather than waiting on a receiver.
        saveIfChanged();
        if (currentMap != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // calling back into this destroyed service.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // From here on the getters return their fallbacks and the setters do nothing.
        currentMap = null;
        super.onDestroy();
    }

    /**
     * Handles the saver's replies only when they name the file in savingFile. Each outcome frees
     * savingFile and starts any queued load, so a load waiting on that save can proceed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pribenix.singgasong.photo.jattdiclip2.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime, so after a cancel or error the
                    // map still counts as changed.
                    lastSaveTime = System.currentTimeMillis();
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(newIntent);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's replies. mainCache means the reply names the selected cache file.
     * Otherwise the reply is handled only when the current map still holds the key. A DOWNLOADED
     * reply for another cache file is also forwarded to AudioCacheUpdater to be recorded in that
     * file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String from, to, error, filename;
            long bytesSoFar, bytesTotal;
            boolean mainCache;

            filename = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUDIO_CACHE_FILENAME");
            // For example, with currentFile "songs", a reply naming "songs" gives true; a reply
            // naming "old" gives false, and the key must then be in currentMap to be handled.
            mainCache = (filename != null && filename.equals(currentFile));

            if ("com.pribenix.singgasong.photo.jattdiclip2.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                from = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (mainCache || currentMap.contains(from)) {
                        to = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TO_PATH");
                        currentMap.setState(from, CacheItem.CacheState.DOWNLOADING);
                        // Added again so that requests sent before this service knew of them still
                        // count as pending for the cleanup below.
                        addPendingDownload(from);

                        Intent newIntent = new Intent();
                        newIntent.setAction("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.broadcast.DOWNLOADING");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI", from);
                        newIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TO_PATH", to);
                        localBroadcastManager.sendBroadcast(newIntent);
                    }
                }
            }

            if ("com.pribenix.singgasong.photo.jattdiclip2.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                from = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    boolean wasPending = false;
                    if (mainCache || currentMap.contains(from)) {
                        to = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TO_PATH");
                        currentMap.setDownloaded(from, true);
                        currentMap.setState(from, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay pending intent travels inside the reply extras and is fired
                        // once the file is in place; if its sender has cancelled it, the failure
                        // is ignored.
                        if (intent.getBooleanExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Read before the key is removed below, since removal would make isPending
                        // false.
                        if (mainCache || isPending(from)) {
                            wasPending = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from, to);

                        // Only the last active download drops the foreground state. The count is
                        // clamped to 0 in case more replies than requests arrive, and the map is
                        // saved first if it changed.
                        if (wasPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A reply for another cache file is also passed to AudioCacheUpdater, even
                    // when the current map also holds the key. If the key was pending it has
                    // already been removed above, so the updater's SAVED reply only broadcasts
                    // DOWNLOADED again. If the current map does not hold the key, the updater
                    // reply does the pending cleanup.
                    if (!mainCache) {
                        to = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                from != null && !from.isEmpty() &&
                                to != null && !to.isEmpty()) {
                            Intent newIntent = new Intent("com.pribenix.singgasong.photo.jattdiclip2.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All the reply's extras are copied, including any autoplay flag
                                // and pending intent, so the updater receiver can fire autoplay
                                // when the record is saved.
                                newIntent.putExtras(intent.getExtras());
                            }
                            newIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUDIO_CACHE_FILENAME", filename);
                            newIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.KEY", from);
                            newIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                        }
                    }
                }
            }

            if ("com.pribenix.singgasong.photo.jattdiclip2.FileDownloader.broadcast.PROGRESS".equals(action)) {
                from = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (mainCache || currentMap.contains(from)) {
                        bytesSoFar = intent.getLongExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PROGRESS_BYTES", 0);
                        bytesTotal = intent.getLongExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TOTAL_BYTES", 0);
                        to = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TO_PATH");
                        // Keeps only the file name. For example, "/data/cache/a.mp3" ends at index
                        // 11 and becomes "a.mp3". A backslash is tried when there is no forward
                        // slash, a path with neither is kept whole, and a missing path shows as
                        // empty.
                        if (to != null) {
                            // show only the file name, without its directory
                            int p = to.lastIndexOf('/');
                            if (p < 0) {
                                p = to.lastIndexOf('\\');
                            }
                            if (p >= 0) {
                                to = to.substring(p + 1);
                            }
                        } else {
                            to = "";
                        }

                        // Byte counts default to 0 when missing and are narrowed to int, because
                        // setProgress takes ints.
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(to)
                                        .setProgress((int) bytesTotal, (int) bytesSoFar, false)
                                        .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // A cancelled download only sets the item state; no service broadcast is sent. The
            // pending and active-count cleanup follows the same pattern as DOWNLOADED.
            if ("com.pribenix.singgasong.photo.jattdiclip2.FileDownloader.broadcast.CANCELLED".equals(action)) {
                from = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (mainCache || currentMap.contains(from)) {
                        currentMap.setState(from, CacheItem.CacheState.CANCELLED);
                        if (mainCache || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.pribenix.singgasong.photo.jattdiclip2.FileDownloader.broadcast.ERROR".equals(action)) {
                from = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (mainCache || currentMap.contains(from)) {
                        currentMap.setState(from, CacheItem.CacheState.ERROR);
                        // Passes the downloader's message on when there is one; otherwise a bare
                        // ERROR with an empty FILE is sent.
                        error = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.broadcast.ERROR");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.ERROR_MESSAGE", error);
                            newIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FILE", from);
                            localBroadcastManager.sendBroadcast(newIntent);
                        } else {
                            broadcastError();
                        }
                        if (mainCache || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A merge-and-delete load comes from mergeCache; a plain load comes
     * from loadFile. For a merge, the loaded map of another file takes in the current map's items,
     * becomes current under the selected name, and the other file is deleted, marked not found and
     * dropped from the registry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pribenix.singgasong.photo.jattdiclip2.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.MERGE_AND_DELETE",
                            false)) {
                        boolean success = false;
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            // For example, with currentFile "main" and a merge of "extra":
                            // registry["extra"] takes in the current items, becomes currentMap and
                            // is stored as registry["main"], then "extra" is removed.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                if (map != currentMap) {
                                    if (currentMap != null) {
                                        map.merge(currentMap);
                                    }
                                }
                                currentMap = map;
                                // Registered under the selected name, so the next save writes the
                                // merged content to that file.
                                putCacheMap(currentFile, currentMap);

                                // The merged file lives in the app's internal files directory and
                                // is removed on a background task; a failed delete is ignored, and
                                // the not-found mark below still stops further merges.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                            // ignore
                                        }
                                    }).execute(path);
                                }
                                // Mark this file as not found.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        // Nothing is broadcast when no map was registered for the name or the name
                        // is the current file. Success stamps lastUpdateTime, so the next
                        // saveIfChanged writes the merged map.
                        if (success) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only while its file is still selected; a reply
                        // for a file already switched away from is dropped.
                        if (filename.equals(currentFile)) {
                            // Merging here keeps items added to the placeholder map while the load
                            // was in flight, as long as the loader registered a different map
                            // under the name.
                            selectCache(filename, true);
                            if (filename.equals(queuedFile)) queuedFile = "";
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FILENAME");
                boolean secondary = intent.getBooleanExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.MERGE_AND_DELETE",
                        false);
                // A merge source that does not exist is marked so mergeCache stops asking for it.
                // For a plain load, the fresh empty map made by selectCache stays current and an
                // error is broadcast.
                if (secondary) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FILENAME");
                boolean secondary = intent.getBooleanExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.MERGE_AND_DELETE",
                        false);
                // Errors from merge loads are ignored and the name is not marked, so a later
                // mergeCache will try the same file again.
                if (!secondary) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's replies about downloads recorded in cache files other than the
     * current one. Replies are matched by the KEY extra against pendingDownloads, and only pending
     * keys affect the active count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pribenix.singgasong.photo.jattdiclip2.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.KEY");
                if (from != null && from.length() > 0) {
                    String to = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PATH");
                    boolean autotrigger = intent.getBooleanExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY", false);
                    // Fires the autoplay pending intent copied from the original download reply;
                    // if its sender has cancelled it, the failure is ignored.
                    if (autotrigger) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // A key still pending here was not handled by the downloader receiver's
                    // current-map path, so its cleanup and count release happen here. A key that
                    // is no longer pending just gets its DOWNLOADED broadcast.
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from, to);
                    }
                }
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.KEY");
                if (from != null && from.length() > 0) {
                    // A cancelled or failed update only releases a pending key; no broadcast is
                    // sent and no item state changes.
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.KEY");
                if (from != null && from.length() > 0) {
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
             }
        }
    }
}
