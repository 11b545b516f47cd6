/*
 * Reads only files[0], passing its descriptor's start offset and length, because a packaged asset
 * is a region of a larger file rather than a whole file. A RuntimeException from the retriever
 * gives null instead of tags.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (artist, album, year) of a bundled track.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return LocalMetadataTask.tags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Releases the retriever and closes the descriptor on success and on failure alike; an
            // IOException on close is swallowed.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }
}
