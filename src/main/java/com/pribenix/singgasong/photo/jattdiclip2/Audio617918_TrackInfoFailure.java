/*
 * Clears metadataTask and gettingTrackInfo on the activity, removes DIALOG_GETTING_TRACK_INFO and
 * shows unable_to_get_track_info as a long toast; Audio617918_StreamInfoListener posts it through
 * runOnUiThread.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.widget.Toast;

/**
 * Used when track info cannot be shown.
 */
final class Audio617918_TrackInfoFailure implements Runnable {

	final Audio617918 activity;

	Audio617918_TrackInfoFailure(Audio617918 activity)
	{
		this.activity=activity;
	}
    @Override
    public final void run()
    {
        // The look-up has ended.
        activity.metadataTask = null;
        activity.gettingTrackInfo = null;
        activity.removeDialog(Audio617918.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
