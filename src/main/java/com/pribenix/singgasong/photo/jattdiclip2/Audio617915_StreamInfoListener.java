/*
 * Bound to one Audio617915 screen and one AudioItem. A successful fetch hands both to
 * showTrackInfo. On error the item's uri may be recorded, and then Audio617915_TrackInfoFailure is
 * posted through runOnUiThread, so the dialog and toast work happens on the UI thread.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617915_StreamInfoListener implements TrackLoader.TrackListener {
    final Audio617915 activity;
    final AudioItem track;

    Audio617915_StreamInfoListener(Audio617915 activity, AudioItem item) {
        this.activity = activity;
        this.track = item;
    }

    @Override
    public final void onCompleted(TrackInfo info) {
        this.activity.showTrackInfo(this.track, info);
    }

    @Override
    public final void onTrackError(String text, int code) {
        // Only error codes -3 and -1 (the server answered, but with no status page) keep the
        // stream's uri in lastBadHtml, which hasNewHtml compares; other errors are dropped.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = this.track.uri;
        }
        // Posted for every error code, whether or not the uri was recorded.
        this.activity.runOnUiThread(new Audio617915_TrackInfoFailure(this.activity));
    }
}
