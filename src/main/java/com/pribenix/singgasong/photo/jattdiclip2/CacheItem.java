/*
 * Holds one track's mutable cache record, starting in state NONE, not flagged, with no file name
 * and progress 0.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

/**
 * One track's record in the audio cache: whether a downloaded copy is kept, the copy's file name
 * in the cache directory, the track's state and its stored playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED,
        PAUSED
    }

    public boolean flagged;
    public String fileName;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * The record of a track the cache does not know.
     */
    public static CacheItem empty() {
        // A new object on each call, so a caller may change it without touching any other record.
        return new CacheItem();
    }
}
