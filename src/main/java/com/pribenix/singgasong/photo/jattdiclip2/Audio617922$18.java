package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617922$18 implements Runnable
{

	final Audio617922 audio;
	final AudioItem item;

	Audio617922$18(Audio617922 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio617922.resetTrackInfo(audio);
		// The views are refreshed right after the reset, before the new fields below are set.
		Audio617922.refreshTrackInfoViews(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackFileName = item.fileName;
		Audio617922.applyTrackInfo(audio);
		// Only the title and file name from the item are kept; the rest stay empty.
		audio.trackInfoAvailable = true;
		audio.showDialog(2);
	}
}
