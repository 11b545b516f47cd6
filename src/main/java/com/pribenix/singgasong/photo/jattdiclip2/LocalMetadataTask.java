/*
 * Reads the artist, album and year tags with MediaMetadataRetriever on the AsyncTask worker
 * thread, and MetadataTask hands the result to its listener.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (artist, album, year) of a local file, or of a remote file by its URL.
 */
public class LocalMetadataTask extends MetadataTask<String> {
    public LocalMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http and https sources use the overload that takes request headers (here an empty
            // map); anything else is opened as a local path.
            if (uris[0].startsWith("http:") || uris[0].startsWith("https:")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return tags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    /**
     * extractMetadata returns null for a tag the file lacks, so any field of the TrackInfo may be
     * null.
     */
    static TrackInfo tags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
