/*
 * Holds what a metadata look-up found. TrackLoader fills the server figures and title, while the
 * tag fields stay null unless other code sets them.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

/**
 * What a track-info look-up found: a live stream's server figures and song title, or a track's
 * tags.
 */
public class TrackInfo {
    /**
     * All numbers are 0, the title is empty and the tags are null. Its fields are writable, so a
     * change shows in every later empty() result.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    /** 0 offline, 1 online. */
    public int serverStatus;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Package-private; TrackLoader's parser sets it.
     */
    String songTitle = "";

    public String artist;
    public String album;
    public String year;

    /**
     * The one instance that stands for "nothing found".
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
