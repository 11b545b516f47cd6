/*
 * Turns the metadata task's result for one AudioItem into the Audio617915 screen's track-info
 * state. Title and description come from the item, and artist, album and year from the metadata.
 * The Shoutcast field is blanked, then the playback controls are refreshed and TRACK_INFO_DIALOG
 * is opened.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617915_TrackInfoListener implements MetadataTask.TrackInfoListener {
    final Audio617915 activity;
    final AudioItem track;

    Audio617915_TrackInfoListener(Audio617915 activity, AudioItem item) {
        this.activity = activity;
        this.track = item;
    }

    @Override
    public final void onCompleted(TrackInfo metadata) {
        // The progress dialog is removed first, so it is gone before the info dialog opens at the
        // end.
        this.activity.removeDialog(Audio617915.GETTING_TRACK_INFO_DIALOG);
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.track.title;
        // Null metadata clears artist, album and year to empty strings, so no values from a
        // previous track remain.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        // onPrepareDialog fills the info views when dialog 2 is shown; a new one starts at the top.
        this.activity.trackInfoScrollY = 0;
        // Dialog 2 is shown last.
        this.activity.showingTrackInfo = true;
        // Runs with showingTrackInfo already true, so the refresh sees the info as showing.
        this.activity.refreshPlaybackUi();
        this.activity.showDialog(Audio617915.TRACK_INFO_DIALOG);
    }
}
