/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.rennelin.cl;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable
{

	final Audioplayer_1592983534_142a42aabf activity;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	TrackInfoErrorRunnable(
			Audioplayer_1592983534_142a42aabf activity)
	{
		this.activity = activity;
	}
}
