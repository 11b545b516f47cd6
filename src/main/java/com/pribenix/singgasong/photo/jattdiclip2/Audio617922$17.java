package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617922$17 implements MetadataListener
{

	final Audio617922 audio;
	final AudioItem item;

	Audio617922$17(Audio617922 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		audio.removeDialog(3);
		Audio617922.resetTrackInfo(audio);
		audio.trackTitle = item.title;
		// With null metadata, artist, album and genre fall back to empty strings instead of
		// keeping old values.
		if (trackmetadata != null)
		{
			audio.trackArtist = trackmetadata.artist;
			audio.trackAlbum = trackmetadata.album;
			audio.trackGenre = trackmetadata.genre;
		} else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackFileName = item.fileName;
		Audio617922.applyTrackInfo(audio);
		// trackInfoAvailable is set before refreshTrackInfoViews, so the refresh sees the new
		// fields.
		audio.trackInfoAvailable = true;
		Audio617922.refreshTrackInfoViews(audio);
		audio.showDialog(2);
	}
}
