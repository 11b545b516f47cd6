package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617915_TrackInfoListener implements MetadataTask.TrackInfoListener {
    final Audio617915 this$0;
    final AudioItem val$track;

    Audio617915_TrackInfoListener(Audio617915 mainactivity, AudioItem item) {
        this.this$0 = mainactivity;
        this.val$track = item;
    }

    @Override
    public final void onCompleted(TrackInfo metadata) {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$track.title;
        // Null metadata clears artist, album and year to empty strings, so no values from a
        // previous track remain.
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        // onPrepareDialog fills the info views when dialog 2 is shown; a new one starts at the top.
        this.this$0.trackInfoScrollY = 0;
        // Dialog 2 is shown last.
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshPlaybackUi();
        this.this$0.showDialog(2);
    }
}
