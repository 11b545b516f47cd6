package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617919$18 implements Runnable {
    final /* synthetic */ Audio617919 screen;
    final /* synthetic */ AudioItem val$item;

    Audio617919$18(Audio617919 this$0, AudioItem audioItem) {
        this.screen = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(3);
        Audio617919.access$5300(this.screen);
        Audio617919.access$5500(this.screen);
        this.screen.trackInfoTitle = this.val$item.title;
        this.screen.trackInfoArtist = "";
        this.screen.trackInfoAlbum = "";
        this.screen.trackInfoYear = "";
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = this.val$item.description;
        Audio617919.access$5100(this.screen);
        this.screen.showingTrackInfo = true;
        this.screen.showDialog(2);
    }
}
