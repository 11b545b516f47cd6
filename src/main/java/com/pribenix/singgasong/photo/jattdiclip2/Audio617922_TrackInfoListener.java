package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617922_TrackInfoListener implements MetadataTask.TrackInfoListener
{

	final Audio617922 audio;
	final AudioItem item;

	Audio617922_TrackInfoListener(Audio617922 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onCompleted(TrackInfo info)
	{
		audio.removeDialog(Audio617922.DIALOG_GETTING_TRACK_INFO);
		audio.metadataTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		// With null metadata, artist, album and year fall back to empty strings instead of
		// keeping old values.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// onPrepareDialog fills the info views when DIALOG_TRACK_INFO is shown; a new one starts at
		// the top.
		audio.trackInfoScrollY = 0;
		// showingTrackInfo is set before refreshPlaybackUi, so the refresh sees the new
		// fields.
		audio.showingTrackInfo = true;
		audio.refreshPlaybackUi();
		audio.showDialog(Audio617922.DIALOG_TRACK_INFO);
	}
}
