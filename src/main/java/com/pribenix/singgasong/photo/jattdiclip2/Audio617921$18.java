package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617921$18
        implements Runnable {
    final Audio617921 owner;
    final AudioItem item;


    Audio617921$18(Audio617921 audio617921, AudioItem audioItem) {
        owner = audio617921;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio617921.access$5300(owner);
        Audio617921.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio617921.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
