package com.pribenix.singgasong.photo.jattdiclip2;

/**
 * Fetch callback bound to one activity and item; a successful fetch is passed to access$3300 with
 * both.
 */
final class Audio617918$16 implements Fetcher.FetchListener {

	final Audio617918 activity;
	final AudioItem item;

	@Override
	public final void onFetched(FetchResult fetchresult)
	{
		Audio617918.access$3300(activity, item, fetchresult);
	}

	@Override
	public final void onFetchFailed(String content, int code)
	{
		// remember the content of the failed fetch for codes -3 and -1
		if(code == -3 || code == -1)
			activity.lastBadHtml = content;
	}

	Audio617918$16(Audio617918 audiotemp1, AudioItem audioitem)
	{
		activity = audiotemp1;
		item = audioitem;
	}
}
