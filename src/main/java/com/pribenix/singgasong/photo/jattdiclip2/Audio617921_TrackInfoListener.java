/*
 * Metadata callback for one Audio617921 item. It closes the progress dialog, clears infoTask and
 * pendingTrackInfo and fills the owner's trackInfo fields. It then resets the scroll, marks the
 * info as showing, calls updatePlayerUi and finally shows dialog 2.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617921_TrackInfoListener
        implements MetadataTask.TrackInfoListener {
    final Audio617921 owner;
    final AudioItem item;


    Audio617921_TrackInfoListener(Audio617921 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onCompleted(TrackInfo trackInfo) {
        // With no metadata, artist, album and year become empty strings rather than null.
        owner.removeDialog(3);
        // Clearing both fields marks the look-up as finished before the details are filled in.
        owner.infoTask = null;
        owner.pendingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, and the title and description always come from
        // the item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // onPrepareDialog fills the info views when dialog 2 is shown; a new one starts at the top.
        owner.trackInfoScrollY = 0;
        // Flagged before updatePlayerUi runs, so the refresh sees the info as showing.
        owner.showingTrackInfo = true;
        owner.updatePlayerUi();
        owner.showDialog(2);
    }
}
