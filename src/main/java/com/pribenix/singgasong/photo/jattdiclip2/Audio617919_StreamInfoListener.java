/*
 * Stream-info callback for the Audio617919 screen, holding the screen and the AudioItem whose info
 * is fetched. A successful fetch goes straight to screen.showTrackInfo with that item. Any error
 * posts Audio617919_TrackInfoFailure with runOnUiThread, after possibly recording the item's uri.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617919_StreamInfoListener implements TrackLoader.TrackListener {
    final Audio617919 screen;
    final AudioItem item;

    Audio617919_StreamInfoListener(Audio617919 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onCompleted(TrackInfo info) {
        this.screen.showTrackInfo(this.item, info);
    }

    @Override
    public final void onTrackError(String text, int status) {
        // Only ERROR_NOT_STATUS_PAGE and ERROR_ANSWER (the server answered, but with no status
        // page) keep the stream's uri in lastBadHtml, which isNewStatusText compares. Any other
        // status leaves lastBadHtml as it was.
        if (status == TrackLoader.ERROR_NOT_STATUS_PAGE || status == TrackLoader.ERROR_ANSWER) {
            this.screen.lastBadHtml = this.item.uri;
        }
        this.screen.runOnUiThread(new Audio617919_TrackInfoFailure(this.screen));
    }
}
