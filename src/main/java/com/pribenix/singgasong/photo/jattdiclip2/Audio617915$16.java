package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617915$16 implements TrackInfoLoader.TrackListener {
    final Audio617915 this$0;
    final AudioItem val$track;

    Audio617915$16(Audio617915 mainactivity, AudioItem item) {
        this.this$0 = mainactivity;
        this.val$track = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo info) {
        this.this$0.showTrackInfo(this.val$track, info);
    }

    @Override
    public final void onTrackError(String str, int i) {
        // Only error codes -3 and -1 keep the response text in lastBadHtml; other errors are
        // dropped.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
