/*
 * Gives its IntentService subclasses one way to read and write an AudioCacheMap in app-private
 * files and to answer each request by local broadcast. The constructor fixes the reply prefix from
 * the service name; reply adds a result word, or CANCELLED once the service is being destroyed,
 * and copies every extra of the request onto the reply. When built with foreground true, each
 * start command first puts the service in the foreground.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the services that read and write cache-map files in app-private storage
 * (AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater). Each takes one request at a time on a
 * worker thread and answers with the local broadcast "<package>.<its name>.broadcast.<RESULT>"
 * that carries the request's extras.
 */
abstract class CacheFileService extends IntentService {
    /**
     * The request extra naming the cache-map file; reply copies it back with the other extras.
     */
    static final String EXTRA_FILENAME = "com.pribenix.singgasong.photo.jattdiclip2.extra.FILENAME";

    private final String broadcastPrefix;
    private final boolean foreground;
    /**
     * Set when the service is destroyed: work still running then answers CANCELLED.
     */
    private volatile boolean cancelled;

    /**
     * A service started with startForegroundService passes foreground true: it shows a quiet
     * notification on AudioCacheService's channel while it works.
     */
    CacheFileService(String name, boolean foreground) {
        super(name);
        // With name "AudioCacheSaver" and result R, the reply action is
        // "com.pribenix.singgasong.photo.jattdiclip2.AudioCacheSaver.broadcast.R".
        broadcastPrefix = "com.pribenix.singgasong.photo.jattdiclip2." + name + ".broadcast.";
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            // Done on every start command, before the intent is queued, so the service is in the
            // foreground by the time its work runs.
            startForeground(R.id.audio_cache_file_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setContentTitle(getString(R.string.status_saving_cache))
                            .setSmallIcon(android.R.drawable.stat_notify_sync)
                            .setOngoing(true)
                            .build());
        }
        // The superclass queues the intent for the worker thread and returns its own start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // volatile because reply reads the flag on the worker thread while this runs on the main
        // thread.
        cancelled = true;
        super.onDestroy();
    }

    final void reply(String result, Intent request) {
        // Checked when replying, so a result reached just before destruction still answers
        // CANCELLED.
        Intent broadcast = new Intent(broadcastPrefix + (cancelled ? "CANCELLED" : result));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, EXTRA_FILENAME among them, go back on the reply.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    final AudioCacheMap load(String filename) throws IOException {
        // openFileInput reads from the app's files directory, so filename must be a plain name
        // without path separators.
        InputStream in = openFileInput(filename);
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            in.close();
        }
    }

    final void save(String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's contents rather than appending.
        OutputStream out = openFileOutput(filename, MODE_PRIVATE);
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
    }
}
