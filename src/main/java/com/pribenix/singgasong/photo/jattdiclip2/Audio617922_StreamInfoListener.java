package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617922_StreamInfoListener implements TrackLoader.TrackListener
{

	final Audio617922 audio;
	
	final AudioItem item;

	Audio617922_StreamInfoListener(Audio617922 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onCompleted(TrackInfo info)
	{
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onTrackError(String text, int code)
	{
		// Only codes -1 and -3 (the server answered, but with no status page) record the stream's
		// uri in lastHtml, which differsFromLastHtml compares; all other codes are not recorded.
		switch (code)
		{
		default:
			break;

		case -1:
		case -3:
			audio.lastHtml = item.uri;
			break;
		}
		audio.runOnUiThread(new Audio617922_TrackInfoFailure(audio));
	}
}
