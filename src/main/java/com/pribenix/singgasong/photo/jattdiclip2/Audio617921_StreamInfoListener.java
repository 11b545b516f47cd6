/*
 * Listener for a stream-info fetch on the Audio617921 screen; owner and item are fixed at
 * construction. Success passes the item and the fetched info to owner.showTrackInfo. Failure may
 * record the item's uri and then always posts Audio617921_TrackInfoFailure to the UI thread.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617921_StreamInfoListener
        implements TrackLoader.TrackListener {
    final Audio617921 owner;
    final AudioItem item;


    Audio617921_StreamInfoListener(Audio617921 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onCompleted(TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onTrackError(String text, int code) {
        // Only these two codes (the server answered, but with no status page) keep the stream's
        // url in lastBadHtml, which isNewStatus compares. Other codes are ignored.
        if (code == TrackLoader.ERROR_NOT_STATUS_PAGE || code == TrackLoader.ERROR_ANSWER)
            owner.lastBadHtml = item.uri;
        owner.runOnUiThread(new Audio617921_TrackInfoFailure(owner));
    }
}
