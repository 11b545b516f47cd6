package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617921$16
        implements TrackLoader.TrackListener {
    final Audio617921 owner;
    final AudioItem item;


    Audio617921$16(Audio617921 audio617921, AudioItem audioItem) {
        owner = audio617921;
        item = audioItem;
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
        owner.runOnUiThread(new Audio617921$19(owner));
    }
}
