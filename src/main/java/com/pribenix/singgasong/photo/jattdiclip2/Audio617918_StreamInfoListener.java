/*
 * On error, the item's uri goes into the activity's lastBadHtml only when the code is
 * ERROR_NOT_STATUS_PAGE or ERROR_ANSWER. For every code, Audio617918_TrackInfoFailure is then
 * posted with runOnUiThread. Both fields are fixed at construction and the listener holds no other
 * state.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

/**
 * Fetch callback bound to one activity and item; a successful fetch is passed to showTrackInfo with
 * both.
 */
final class Audio617918_StreamInfoListener implements TrackLoader.TrackListener {

	final Audio617918 activity;
	final AudioItem item;

	@Override
	public final void onCompleted(TrackInfo info)
	{
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onTrackError(String content, int code)
	{
		// remember the stream of the failed fetch when the server answered, with an error or with
		// no status page; isNewHtml compares uris
		if(code == TrackLoader.ERROR_NOT_STATUS_PAGE || code == TrackLoader.ERROR_ANSWER)
			activity.lastBadHtml = item.uri;
		activity.runOnUiThread(new Audio617918_TrackInfoFailure(activity));
	}

	Audio617918_StreamInfoListener(Audio617918 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
