package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617915_StreamInfoListener implements TrackLoader.TrackListener {
    final Audio617915 this$0;
    final AudioItem val$track;

    Audio617915_StreamInfoListener(Audio617915 mainactivity, AudioItem item) {
        this.this$0 = mainactivity;
        this.val$track = item;
    }

    @Override
    public final void onCompleted(TrackInfo info) {
        this.this$0.showTrackInfo(this.val$track, info);
    }

    @Override
    public final void onTrackError(String str, int i) {
        // Only error codes -3 and -1 (the server answered, but with no status page) keep the
        // stream's uri in lastBadHtml, which hasNewHtml compares; other errors are dropped.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = this.val$track.uri;
        }
        this.this$0.runOnUiThread(new Audio617915_TrackInfoFailure(this.this$0));
    }
}
