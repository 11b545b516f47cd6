package com.pribenix.singgasong.photo.jattdiclip2;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService runs onHandleIntent for one intent at a time on a worker thread, while
 * onStartCommand runs on the main thread. That is how a cancel can reach a download that is still
 * running.
 */
public class FileDownloader extends IntentService {

    /**
     * 2 * 1024 * 1024 bytes.
     */
    private static final int MINIMUM_BUFFER_SIZE = 2097152; // 2MB minimum buffer size

    public static final String
            ACTION_CANCEL = "com.pribenix.singgasong.photo.jattdiclip2.FileDownloader.action.CANCEL";

    // Note: the broadcasts carry the extras of the received intent if it is available.
    private static final String
        ACTION_DOWNLOADING = "com.pribenix.singgasong.photo.jattdiclip2.FileDownloader.broadcast.DOWNLOADING",
        ACTION_DOWNLOADED = "com.pribenix.singgasong.photo.jattdiclip2.FileDownloader.broadcast.DOWNLOADED",
        ACTION_ERROR = "com.pribenix.singgasong.photo.jattdiclip2.FileDownloader.broadcast.ERROR",
        ACTION_CANCELLED = "com.pribenix.singgasong.photo.jattdiclip2.FileDownloader.broadcast.CANCELLED",
        ACTION_PROGRESS = "com.pribenix.singgasong.photo.jattdiclip2.FileDownloader.broadcast.PROGRESS";

    public static final String

            // Incoming/outgoing string extra specifying the URL to download.
            EXTRA_FROM_URI = "com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI",

            // Incoming/outgoing string extra specifying the location to save the downloaded file.
            // If this parameter is a directory the filename is guessed from the FROM_URI parameter.
            EXTRA_TO_PATH = "com.pribenix.singgasong.photo.jattdiclip2.extra.TO_PATH",

            // Used to decide whether a cancel request applies to the current download
            EXTRA_TIMESTAMP = "com.pribenix.singgasong.photo.jattdiclip2.extra.TIMESTAMP",

            // Incoming string extra specifying the HTTP accept header
            EXTRA_ACCEPT_HEADER = "com.pribenix.singgasong.photo.jattdiclip2.extra.ACCEPT_HEADER",

            // Incoming string array list extra specifying one or more MIME types not considered
            // acceptable to download.
            EXTRA_UNACCEPTABLE_MIME_TYPES = "com.pribenix.singgasong.photo.jattdiclip2.extra.UNACCEPTABLE_MIME_TYPES",

            // Outgoing string extra specifying an error if one occurred.
            EXTRA_ERROR_MESSAGE = "com.pribenix.singgasong.photo.jattdiclip2.extra.ERROR_MESSAGE",

            // Incoming boolean extra specifying whether an existing file at the
            // destination should be overwritten. This is true by default if not specified.
            EXTRA_OVERWRITE = "com.pribenix.singgasong.photo.jattdiclip2.extra.OVERWRITE",

            // Outgoing long extras specifying the progress and total bytes in a ACTION_PROGRESS broadcast.
            EXTRA_PROGRESS_BYTES = "com.pribenix.singgasong.photo.jattdiclip2.extra.PROGRESS_BYTES",
            EXTRA_TOTAL_BYTES = "com.pribenix.singgasong.photo.jattdiclip2.extra.TOTAL_BYTES";

    LocalBroadcastManager broadcastManager;
    DownloadProgressReporter progressListener;

    // Used to handle old cancel intents still waiting to be processed
    private volatile String fromUri;
    /**
     * These fields are written on the worker thread and read in onStartCommand on the main thread,
     * so they must stay volatile.
     */
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and cleared when the next request starts.
     */
    private volatile boolean cancelled;

    /**
     * The name is given to the IntentService worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file from a URL to a local path
     * @param fromUri The URL of the file to get
     * @param toPath The local path to save the file - if this is a directory the filename is
     *               guessed from fromUri
     * @param acceptHeader The accept header to use for the HTTP request
     * @param unacceptableMimeTypes List of MIME types that cause an error to be reported
     * @param overwrite whether to overwrite any existing file at the destination
     * @param progressIntent optional intent whose extras will be included on the broadcasts
     * @return The downloaded file, or null on error
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent progressIntent) {
        // onHandleIntent already rejects null arguments and broadcasts an error, so this branch
        // returns null without broadcasting anything.
        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            if (file.isDirectory()) {
                // This is thrown before the wifi lock is created, so there is nothing to release.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    file = new File(file, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // An existing file is returned without a DOWNLOADING broadcast, and the caller then
            // reports it as DOWNLOADED.
            if (!overwrite && file.exists()) {
                return file;
            }

            // Hold a wifi lock while downloading
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                    "Andromo-FileDownloader");

            try {
                try {
                    if (lock != null) {
                        // Without reference counting, one release frees the lock however many
                        // times it was acquired.
                        lock.setReferenceCounted(false);
                        try {
                            // If acquire is unsupported, the download goes ahead without the lock;
                            // the isHeld check in finally then skips the release.
                            lock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            ex.printStackTrace();
                        }
                    }

                    String fullPath = file.getAbsolutePath();
                    broadcastDownloading(fromUri, fullPath, progressIntent);

                    // The listener is kept in a field so onStartCommand and onDestroy can set its
                    // cancelled flag during a blocking read.
                    progressListener = new DownloadProgressReporter(fromUri, new Intent(progressIntent));

                    // Download the file
                    HttpDownloader.download(
                            fromUri,
                            file,
                            acceptHeader,
                            unacceptableMimeTypes,
                            progressListener);

                    // Returning here still runs finally, so the lock is released on success too.
                    return file;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // On IO failure the method returns null, and onHandleIntent then sends no
                    // DOWNLOADED broadcast.
                    broadcastError(fromUri, ex.getMessage(), progressIntent);
                }
            } finally {
                if (lock != null && lock.isHeld()) {
                    lock.release();
                }
            }
        }
        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath,
                                      Intent progressIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // first add any extras from the progress intent
        if (progressIntent != null) {
            broadcast.putExtras(progressIntent.getExtras());
        }

        // any extras we've included will override duplicates from the progress intent
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String fromUri,
                                    Intent progressIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // first add any extras from the progress intent
        if (progressIntent != null) {
            broadcast.putExtras(progressIntent.getExtras());
        }

        // any extras we've included will override duplicates from the progress intent
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage,
                                Intent progressIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // first add any extras from the progress intent
        if (progressIntent != null) {
            broadcast.putExtras(progressIntent);
        }

        // any extras we've included will override duplicates from the progress intent
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // onDestroy can run while the worker is still inside a download, so both flags are set to
        // stop it.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Store the URL and timestamp so we can honor a cancel intent that occurs
        // while we're downloading
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which turns off the staleness check for cancels.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing extra means overwrite.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                    overwrite, intent);
            // Cancellation wins even when a file came back, so a cancelled request never gets
            // DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else {
                if (file != null) {
                    broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
                }
            }
        } else {
            // Didn't get a URL or path, return an error
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath,
                                     Intent progressIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // first add any extras from the progress intent
        if (progressIntent != null) {
            broadcast.putExtras(progressIntent.getExtras());
        }

        // any extras we've included will override duplicates from the progress intent
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    // A null uri cancels whatever is running and ignores timestamps. An empty uri
                    // never cancels. Otherwise the uri must equal the current fromUri and pass the
                    // timestamp check below.
                    final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                    // If we have timestamps set (and they're not zero)
                    // use them to determine whether this cancel should be actioned
                    boolean applyCancel = true;
                    // Example: the current download has timestamp 1000. A cancel stamped 900
                    // belongs to an earlier request and is ignored; one stamped 1000 or later
                    // applies. A 0 on either side skips the check.
                    if (ts != 0 && timestamp != 0) {
                        if (ts < timestamp) {
                            // This is an intent queued up for us, ignore out dated cancels
                            applyCancel = false;
                        }
                    }

                    // If we get a cancellation request that is not specifically asking
                    // to cancel the current download, ignore it
                    if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && applyCancel)) {
                        // Set the cancelled flag
                        cancelled = true;

                        // Signal the progress listener as well in case we're in a read
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }

                        // The download reports CANCELLED itself once it has stopped, and the
                        // requests queued behind it still run.
                    }
                }
            }
        }

        // Every intent, a cancel included, still goes to IntentService, which queues it for
        // onHandleIntent (which skips a cancel).
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns HttpDownloader progress callbacks into PROGRESS broadcasts that carry the original
     * request's extras.
     */
    final class DownloadProgressReporter implements HttpDownloader.ProgressListener {
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        boolean cancelled;

        DownloadProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Example: a 100MB total gives 5MB; 10MB gives 512KB, which is raised to 2MB. A total of 0
         * (before setTotalBytes) gives 2MB. Above about 40GB the double-to-int cast saturates at
         * Integer.MAX_VALUE.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2MB
            return Math.max((int)(totalBytes * 0.05), MINIMUM_BUFFER_SIZE);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled, progress broadcasts stop.
            if (!cancelled) {
                broadcastProgress(fromUri, downloadedBytes, totalBytes, originalIntent);
            }

            // The cancelled flag is handed back to HttpDownloader on every chunk.
            return cancelled;
        }

        private void broadcastProgress(String fromUri, long downloadedBytes,
                                       long totalBytes,
                                       Intent progressIntent) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PROGRESS);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // first add any extras from the progress intent
            if (progressIntent != null) {
                broadcast.putExtras(progressIntent.getExtras());
            }

            // any extras we've included will override duplicates from the progress intent
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
            broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

            broadcastManager.sendBroadcast(broadcast);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called totalBytes is 0, and progress broadcasts report a total of 0.
            this.totalBytes = totalBytes;
        }
    }
}
