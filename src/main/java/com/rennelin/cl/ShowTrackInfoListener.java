package com.rennelin.cl;

/**
 * Fills the activity's info fields for one item and shows dialog 2 once track info arrives.
 */
final class ShowTrackInfoListener
        implements TrackInfoListener
{

	final Audioplayer_1592983534_142a42aabf this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed first so it is gone before dialog 2 opens.
		this$0.removeDialog(3);
		Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(
				this$0);
		this$0.infoTitle = val$item.title;
		if (trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoUrl = val$item.url;
		Audioplayer_1592983534_142a42aabf.updateTrackInfo(
				this$0);
		// showingTrackInfo is set before showDialog so dialog 2 reads complete fields.
		this$0.showingTrackInfo = true;
		Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(
				this$0);
		this$0.showDialog(2);
	}

	ShowTrackInfoListener(
			Audioplayer_1592983534_142a42aabf activity,
			AudioItem audioitem)
	{
		this$0 = activity;
		val$item = audioitem;
	}
}
