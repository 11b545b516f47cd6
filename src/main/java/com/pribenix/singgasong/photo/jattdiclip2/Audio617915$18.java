package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617915$18 implements Runnable {
    final Audio617915 this$0;
    final AudioItem val$track;

    Audio617915$18(Audio617915 mainactivity, AudioItem item) {
        this.this$0 = mainactivity;
        this.val$track = item;
    }

    @Override
    public final void run() {
        // Shows the info dialog with only title and description. Every other field is cleared so
        // nothing from a previous track shows.
        this.this$0.removeDialog(3);
        this.this$0.resetPlaybackDisplay();
        this.this$0.refreshPlaybackUi();
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
