package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617919_TrackInfoListener implements MetadataTask.TrackInfoListener {
    final /* synthetic */ Audio617919 screen;
    final /* synthetic */ AudioItem val$item;

    Audio617919_TrackInfoListener(Audio617919 this$0, AudioItem audioItem) {
        this.screen = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onCompleted(TrackInfo metadata) {
        // Dialog 3 is removed before the details are filled in and dialog 2 is shown.
        this.screen.removeDialog(3);
        this.screen.metadataTask = null;
        this.screen.pendingTrack = null;
        this.screen.trackInfoTitle = this.val$item.title;
        if (metadata != null) {
            this.screen.trackInfoArtist = metadata.artist;
            this.screen.trackInfoAlbum = metadata.album;
            this.screen.trackInfoYear = metadata.year;
        } else {
            this.screen.trackInfoArtist = "";
            this.screen.trackInfoAlbum = "";
            this.screen.trackInfoYear = "";
        }
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = this.val$item.description;
        // onPrepareDialog fills the info views when dialog 2 is shown; a new one starts at the top.
        this.screen.trackInfoScrollY = 0;
        this.screen.showingTrackInfo = true;
        this.screen.updateNowPlayingUi();
        this.screen.showDialog(2);
    }
}
