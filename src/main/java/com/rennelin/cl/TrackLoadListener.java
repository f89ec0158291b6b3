package com.rennelin.cl;

/**
 * Forwards a playlist result for one item back to the owning activity.
 */
final class TrackLoadListener implements
        Fetcher.LoadListener
{

	final Audioplayer_1592983534_142a42aabf this$0;
	final AudioItem val$item;

	@Override
	public final void onResult(ExpandResult plresult)
	{
		Audioplayer_1592983534_142a42aabf.onExpandResult(
				this$0, val$item, plresult);
	}

	TrackLoadListener(
			Audioplayer_1592983534_142a42aabf activity,
			AudioItem audioitem)
	{
		this$0 = activity;
		val$item = audioitem;
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only failure codes -3 and -1 keep their message; other failures are dropped.
		if (i == -3 || i == -1)
		{
			this$0.lastErrorMessage = s;
		}
	}
}
