/*
 * Takes the tag lookup result for one list item and copies it into the activity's info fields.
 * When the result is null, artist, album and genre are blanked. It then drops the pending timeout
 * and request and shows dialog 2.
 */
package com.rennelin.cl;

final class ShowTrackInfoListener
        implements TrackInfoListener
{

	final Audioplayer_1592983534_142a42aabf activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(
				activity);
		activity.infoTitle = item.title;
		if (trackInfo != null)
		{
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.genre;
		} else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		// The comment field is always blank, so the dialog prints "Comment: " with nothing after
		// it.
		activity.infoComment = "";
		activity.infoUrl = item.url;
		Audioplayer_1592983534_142a42aabf.updateTrackInfo(
				activity);
		// showingTrackInfo is set before showDialog so dialog 2 reads complete fields.
		activity.showingTrackInfo = true;
		Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(
				activity);
		activity.showDialog(2);
	}

	ShowTrackInfoListener(
			Audioplayer_1592983534_142a42aabf activity,
			AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
