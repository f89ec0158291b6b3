/*
 * Closes dialog 3, cancels the activity's pending track-info timeout and request, fills the info
 * fields from the item alone and refreshes them, then marks the info as showing before it opens
 * dialog 2.
 */
package com.rennelin.cl;

/**
 * Shows dialog 2 with only the item's title and url, clearing the other info fields.
 */
final class ShowTrackRunnable
        implements Runnable
{

	final Audioplayer_1592983534_142a42aabf activity;
	final AudioItem item;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(
				activity);
		Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(
				activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoUrl = item.url;
		Audioplayer_1592983534_142a42aabf.updateTrackInfo(
				activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	ShowTrackRunnable(
			Audioplayer_1592983534_142a42aabf activity,
			AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
