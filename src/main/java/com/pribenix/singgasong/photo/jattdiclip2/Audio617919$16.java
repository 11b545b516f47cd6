package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617919$16 implements Fetcher.FetchListener {
    final /* synthetic */ Audio617919 screen;
    final /* synthetic */ AudioItem val$item;

    Audio617919$16(Audio617919 this$0, AudioItem audioItem) {
        this.screen = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        Audio617919.access$3300(this.screen, this.val$item, info);
    }

    @Override
    public final void onTrackError(String html, int status) {
        // Only statuses -3 and -1 keep the HTML. Any other status leaves lastBadHtml as it was.
        if (status == -3 || status == -1) {
            this.screen.lastBadHtml = html;
        }
    }
}
