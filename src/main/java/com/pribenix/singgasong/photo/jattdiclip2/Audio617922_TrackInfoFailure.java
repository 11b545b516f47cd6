/*
 * Failure runnable for the Audio617922 activity, posted to the UI thread: it clears metadataTask
 * and pendingTrackItem, then removes DIALOG_GETTING_TRACK_INFO before the toast.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.widget.Toast;

final class Audio617922_TrackInfoFailure implements Runnable
{

	final Audio617922 activity;

	Audio617922_TrackInfoFailure(Audio617922 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.metadataTask = null;
		activity.pendingTrackItem = null;
		activity.removeDialog(Audio617922.DIALOG_GETTING_TRACK_INFO);
		// activity serves as the Context for the toast, which replaces the dismissed dialog.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
