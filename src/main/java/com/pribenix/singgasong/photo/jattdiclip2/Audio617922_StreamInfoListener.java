/*
 * Callback for a stream-info fetch that the Audio617922 activity starts for one AudioItem. A
 * completed fetch is handed to showTrackInfo. On error the switch may record the item's uri, and
 * then the failure runnable is posted with runOnUiThread for every code.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

final class Audio617922_StreamInfoListener implements TrackLoader.TrackListener
{

	final Audio617922 activity;
	
	final AudioItem item;

	Audio617922_StreamInfoListener(Audio617922 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onCompleted(TrackInfo info)
	{
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onTrackError(String text, int code)
	{
		// Only ERROR_ANSWER and ERROR_NOT_STATUS_PAGE (the server answered, but with no status page)
		// record the stream's uri in lastFailedStreamUri, which differsFromLastFailedStream
		// compares; all other codes are not recorded.
		switch (code)
		{
		// The default case comes first but only breaks, so codes not listed leave
		// lastFailedStreamUri as it was.
		default:
			break;

		case TrackLoader.ERROR_ANSWER:
		case TrackLoader.ERROR_NOT_STATUS_PAGE:
			activity.lastFailedStreamUri = item.uri;
			break;
		}
		activity.runOnUiThread(new Audio617922_TrackInfoFailure(activity));
	}
}
