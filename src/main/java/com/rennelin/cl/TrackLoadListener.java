/*
 * Passes each expand result, together with its audio item, to the activity's static
 * onExpandResult.
 */
package com.rennelin.cl;

final class TrackLoadListener implements
        Fetcher.LoadListener
{

	final Audioplayer_1592983534_142a42aabf activity;
	final AudioItem item;

	@Override
	public final void onResult(ExpandResult result)
	{
		Audioplayer_1592983534_142a42aabf.onExpandResult(
				activity, item, result);
	}

	TrackLoadListener(
			Audioplayer_1592983534_142a42aabf activity,
			AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 store their message as the activity's lastErrorMessage; other
		// errors are dropped.
		if (code == -3 || code == -1)
		{
			activity.lastErrorMessage = message;
		}
	}
}
