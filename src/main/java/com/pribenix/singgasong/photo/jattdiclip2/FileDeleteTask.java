/*
 * Deletes the given paths on an AsyncTask worker thread and hands one combined result to the
 * callback on the main thread.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports back on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * A file already gone counts as deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // One failed delete makes the whole result false, but the loop still tries every
            // remaining path; no paths at all gives true.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // callback must not be null; onPostExecute is not called for a task that was cancelled.
        callback.onDeleteFinished(success);
    }
}
