/*
 * Metadata-task callback for one Audio617922 item. It removes DIALOG_GETTING_TRACK_INFO and clears
 * metadataTask and pendingTrackItem. Title and description are copied from the item and artist,
 * album and year from the metadata. It then blanks trackInfoShoutcast and ends with
 * refreshPlaybackUi, then showDialog(DIALOG_TRACK_INFO).
 */
package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617922_TrackInfoListener implements MetadataTask.TrackInfoListener
{

	final Audio617922 activity;
	final AudioItem item;

	Audio617922_TrackInfoListener(Audio617922 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onCompleted(TrackInfo info)
	{
		activity.removeDialog(Audio617922.DIALOG_GETTING_TRACK_INFO);
		activity.metadataTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		// With null metadata, artist, album and year fall back to empty strings instead of
		// keeping old values.
		if (info != null)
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
		// Always blanked here, whatever the metadata holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// onPrepareDialog fills the info views when DIALOG_TRACK_INFO is shown; a new one starts at
		// the top.
		activity.trackInfoScrollY = 0;
		// showingTrackInfo is set before refreshPlaybackUi, so the refresh sees the new
		// fields.
		activity.showingTrackInfo = true;
		activity.refreshPlaybackUi();
		activity.showDialog(Audio617922.DIALOG_TRACK_INFO);
	}
}
