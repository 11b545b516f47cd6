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
    public final void onCompleted(TrackInfo trackinfo) {
        owner.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onTrackError(String s, int i) {
        // Only codes -3 and -1 (the server answered, but with no status page) keep the stream's
        // url in lastBadHtml, which isNewStatus compares. Other codes are ignored.
        if (i == -3 || i == -1)
            owner.lastBadHtml = item.uri;
        owner.runOnUiThread(new Audio617921_TrackInfoFailure(owner));
    }
}
