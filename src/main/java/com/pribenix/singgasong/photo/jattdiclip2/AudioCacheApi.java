/*
 * Declares per-key queries of a cached track (file name, path, record, downloaded flag), edits of
 * a record's flag, state and progress, and download control. Listener is the callback through
 * which a change of a record's state is reported with its key.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache (AudioCacheService). Items are keyed by track URL.
 */
public interface AudioCacheApi {
    interface Listener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    String getCacheDirectory();

    String getFileName(String key);

    String getFilePath(String key);

    CacheItem getCacheItem(String key);

    boolean isDownloaded(String key);

    boolean hasItem(String key);

    void cancelDownload(String key);

    boolean deleteCache(String key);

    void setCurrentFile(String name);

    void setFlagged(String key, boolean flagged);

    void setStatus(String key, CacheItem.CacheState status);

    void setProgress(String key, int progress);

    void setProgressStatus(String key, int progress, CacheItem.CacheState status);

    boolean queueDownload(String key);

    boolean startDownload(String key, boolean isForced, boolean isPlayback, PendingIntent autoplayIntent);

    void mergeCache(String name);
}
