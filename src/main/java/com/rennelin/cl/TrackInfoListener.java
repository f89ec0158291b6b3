package com.rennelin.cl;

/**
 * Fills the activity's info fields for one item and shows dialog 2 once track info arrives.
 */
final class TrackInfoListener
        implements TrackInfoCallback
{

	final Audioplayer_1592983686_d4ad8466bc this$0;
	final AudioItem val$item;

	@Override
	public final void onInfoLoaded(TrackInfo trackinfo)
	{
		// Dialog 3 is removed first so it is gone before dialog 2 opens.
		this$0.removeDialog(3);
		Audioplayer_1592983686_d4ad8466bc.access$5300(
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
		this$0.infoSource = val$item.source;
		Audioplayer_1592983686_d4ad8466bc.access$5100(
				this$0);
		// infoReady is set before showDialog so dialog 2 reads complete fields.
		this$0.infoReady = true;
		Audioplayer_1592983686_d4ad8466bc.access$5500(
				this$0);
		this$0.showDialog(2);
	}

	TrackInfoListener(
			Audioplayer_1592983686_d4ad8466bc activity,
			AudioItem audioitem)
	{
		this$0 = activity;
		val$item = audioitem;
	}
}
