package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617921$16
        implements TrackInfoFetcher.TrackListener {
    final Audio617921 owner;
    final AudioItem item;


    Audio617921$16(Audio617921 audio617921, AudioItem audioItem) {
        owner = audio617921;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        Audio617921.access$3300(owner, item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
