/*
 * Completion callback of the metadata task for one Audio617919 item. It clears metadataTask and
 * pendingTrack and fills the screen's trackInfo fields from the item and the metadata. It then
 * calls updateNowPlayingUi and shows dialog 2.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617919_TrackInfoListener implements MetadataTask.TrackInfoListener {
    final Audio617919 screen;
    final AudioItem item;

    Audio617919_TrackInfoListener(Audio617919 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onCompleted(TrackInfo metadata) {
        // Dialog 3 is removed before the details are filled in and dialog 2 is shown.
        this.screen.removeDialog(3);
        this.screen.metadataTask = null;
        this.screen.pendingTrack = null;
        this.screen.trackInfoTitle = this.item.title;
        // Null metadata blanks artist, album and year instead of keeping the last track's values.
        if (metadata != null) {
            this.screen.trackInfoArtist = metadata.artist;
            this.screen.trackInfoAlbum = metadata.album;
            this.screen.trackInfoYear = metadata.year;
        } else {
            this.screen.trackInfoArtist = "";
            this.screen.trackInfoAlbum = "";
            this.screen.trackInfoYear = "";
        }
        // Cleared on every completion; of the text fields, only title and description come from
        // the item.
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = this.item.description;
        // onPrepareDialog fills the info views when dialog 2 is shown; a new one starts at the top.
        this.screen.trackInfoScrollY = 0;
        // Set before updateNowPlayingUi so the refresh sees the info dialog as showing.
        this.screen.showingTrackInfo = true;
        this.screen.updateNowPlayingUi();
        this.screen.showDialog(2);
    }
}
