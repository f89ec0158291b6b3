package com.rennelin.cl;

/**
 * Shows dialog 2 with only the item's title and url, clearing the other info fields.
 */
final class ShowTrackRunnable
        implements Runnable
{

	final Audioplayer_1592983534_142a42aabf this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(
				this$0);
		Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(
				this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoUrl = val$item.url;
		Audioplayer_1592983534_142a42aabf.updateTrackInfo(
				this$0);
		// Set before showDialog(2) so the dialog sees the fields filled in above.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	ShowTrackRunnable(
			Audioplayer_1592983534_142a42aabf activity,
			AudioItem audioitem)
	{
		this$0 = activity;
		val$item = audioitem;
	}
}
