/*
 * Ends a track-info wait for one item: it dismisses dialog 3, cancels both the timeout and the
 * request, then fills in and shows the info.
 */
package com.rennelin.cl;

/**
 * Shows the info dialog with only the item's url and title, leaving artist, genre, album and
 * comment empty.
 */
final class Audioplayer_1592985516_ee9164525a_TrackInfoTimeout
  implements Runnable
{
  final Audioplayer_1592983534_142a42aabf activity;
  final AudioItem item;
  
  Audioplayer_1592985516_ee9164525a_TrackInfoTimeout(Audioplayer_1592983534_142a42aabf activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Both cancels run before the fields are set, whereas TrackInfoCallback cancels the request
    // only after updating them.
    Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(activity);
    Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(activity);
    activity.infoUrl = item.url;
    activity.infoArtist = "";
    activity.infoGenre = "";
    activity.infoAlbum = "";
    activity.infoComment = "";
    activity.infoTitle = item.title;
    Audioplayer_1592983534_142a42aabf.updateTrackInfo(activity);
    // Set before showDialog, as in TrackInfoCallback, so both paths leave the activity in the same
    // state.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
