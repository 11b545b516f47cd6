package com.pribenix.singgasong.photo.jattdiclip2;

/**
 * Shows dialog 2 with the item's details once metadata arrives.
 */
final class Audio617918$17 implements MetadataListener {

	final Audio617918 activity;
	final AudioItem item;

	Audio617918$17(Audio617918 audiotemp1, AudioItem audioitem) {
		activity =audiotemp1;
		item=audioitem;
	}
	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		activity.removeDialog(3);
		Audio617918.access$5300(activity);
		activity.trackTitle = item.title;
		// Null metadata blanks artist, album and year so the previous track's values do not
		// remain.
		if(trackmetadata != null)
		{
			activity.trackArtist = trackmetadata.artist;
			activity.trackAlbum = trackmetadata.album;
			activity.trackYear = trackmetadata.year;
		} else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		// The shoutcast field is always cleared here.
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio617918.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio617918.access$5500(activity);
		activity.showDialog(2);
	}
}
