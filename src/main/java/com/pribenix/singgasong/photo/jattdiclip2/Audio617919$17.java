package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617919$17 implements MetadataListener {
    final /* synthetic */ Audio617919 screen;
    final /* synthetic */ AudioItem val$item;

    Audio617919$17(Audio617919 this$0, AudioItem audioItem) {
        this.screen = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before the details are filled in and dialog 2 is shown.
        this.screen.removeDialog(3);
        Audio617919.access$5300(this.screen);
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
        Audio617919.access$5100(this.screen);
        // Set before access$5500 runs. Audio617919$18 calls access$5500 before filling any fields.
        this.screen.showingTrackInfo = true;
        Audio617919.access$5500(this.screen);
        this.screen.showDialog(2);
    }
}
