/*
 * Completion callback of the metadata task for one Audio617918 item. It ends the look-up by
 * clearing metadataTask and gettingTrackInfo and loads the trackInfo fields from the item and the
 * metadata. Then, in that order, it calls refreshPlayerUi and shows DIALOG_TRACK_INFO.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

/**
 * Shows the track info dialog with the item's details once metadata arrives.
 */
final class Audio617918_TrackInfoListener implements MetadataTask.TrackInfoListener {

	final Audio617918 activity;
	final AudioItem item;

	Audio617918_TrackInfoListener(Audio617918 activity, AudioItem item) {
		this.activity =activity;
		this.item=item;
	}
	@Override
	public final void onCompleted(TrackInfo info)
	{
		// Removing the progress dialog before anything else means that, within this callback, it
		// is never on screen together with the info dialog.
		activity.removeDialog(Audio617918.DIALOG_GETTING_TRACK_INFO);
		activity.metadataTask = null;
		activity.gettingTrackInfo = null;
		activity.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year so the previous track's values do not
		// remain.
		if(info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// onPrepareDialog fills the info views when the dialog is shown; a new one starts at the top.
		activity.trackInfoScrollY = 0;
		// Set before refreshPlayerUi so the refresh already sees the info as showing.
		activity.showingTrackInfo = true;
		activity.refreshPlayerUi();
		activity.showDialog(Audio617918.DIALOG_TRACK_INFO);
	}
}
