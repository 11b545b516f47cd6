package com.pribenix.singgasong.photo.jattdiclip2;

/**
 * Same display as the null-metadata case of Audio617918$17. Here, though, access$5500 runs before
 * the track fields are filled.
 */
final class Audio617918$18 implements Runnable {

	final Audio617918 activity;
	final AudioItem item;

	Audio617918$18(Audio617918 audiotemp1, AudioItem audioitem)
	{
		activity = audiotemp1;
		item=audioitem;
	}
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio617918.access$5300(activity);
		Audio617918.access$5500(activity);
		activity.trackTitle = item.title;
		// Artist, album and year are always blank on this path.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio617918.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
