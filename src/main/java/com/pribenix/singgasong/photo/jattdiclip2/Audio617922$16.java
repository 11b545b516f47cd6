package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617922$16 implements TrackLoader.TrackListener
{

	final Audio617922 audio;
	
	final AudioItem item;

	Audio617922$16(Audio617922 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onLoaded(TrackInfo trackinfo)
	{
		Audio617922.showTrackInfo(audio, item, trackinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -1 and -3 are recorded in lastTrackError; all other codes are ignored.
		switch (i)
		{
		default:
			return;

		case -1:
		case -3:
			audio.lastTrackError = s;
			return;
		}
	}
}
