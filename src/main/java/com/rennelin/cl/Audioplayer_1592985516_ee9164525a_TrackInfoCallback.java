/*
 * Receives track info for one audio item and shows it: it dismisses dialog 3, cancels the pending
 * timeout, copies the item's url and title plus the artist, genre and album into the activity's
 * info fields, refreshes them with updateTrackInfo, cancels the outstanding request and shows
 * dialog 2.
 */
package com.rennelin.cl;

final class Audioplayer_1592985516_ee9164525a_TrackInfoCallback
  implements TrackInfoListener
{
  final Audioplayer_1592983534_142a42aabf activity;
  final AudioItem item;
  
  Audioplayer_1592985516_ee9164525a_TrackInfoCallback(Audioplayer_1592983534_142a42aabf activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(activity);
    activity.infoUrl = item.url;
    // With no track info, artist, genre and album become empty strings rather than keeping earlier
    // values.
    if (trackInfo != null)
    {
      activity.infoArtist = trackInfo.artist;
      activity.infoGenre = trackInfo.genre;
      activity.infoAlbum = trackInfo.album;
    }
    else
    {
      activity.infoArtist = "";
      activity.infoGenre = "";
      activity.infoAlbum = "";
    }
    // The comment is always emptied here, as in TrackInfoTimeout.
    activity.infoComment = "";
    activity.infoTitle = item.title;
    Audioplayer_1592983534_142a42aabf.updateTrackInfo(activity);
    activity.showingTrackInfo = true;
    Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(activity);
    activity.showDialog(2);
  }
}
