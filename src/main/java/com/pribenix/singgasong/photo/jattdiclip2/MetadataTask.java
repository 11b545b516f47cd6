/*
 * Base class for background TrackInfo lookups: subclasses supply doInBackground, and onPostExecute
 * passes its result to the listener on the main thread.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands it, or null when nothing could be read,
 * to its listener.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
    public interface TrackInfoListener {
        void onCompleted(TrackInfo info);
    }

    final TrackInfoListener listener;

    protected MetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Also called with null when nothing could be read, so listeners must handle null.
        listener.onCompleted(info);
    }
}
