package com.pribenix.singgasong.photo.jattdiclip2;

import android.widget.Toast;

final class Audio617922_TrackInfoFailure implements Runnable
{

	final Audio617922 audio;

	Audio617922_TrackInfoFailure(Audio617922 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.metadataTask = null;
		audio.pendingTrackItem = null;
		audio.removeDialog(Audio617922.DIALOG_GETTING_TRACK_INFO);
		// audio serves as the Context for the toast, which replaces the dismissed dialog.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
