package com.rennelin.cl;

/**
 * Fills the activity's info fields from fetched track details, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1592985516_ee9164525a$17
  implements TrackInfoListener
{
  final Audioplayer_1592983534_142a42aabf this$0;
  final AudioItem val$item;
  
  Audioplayer_1592985516_ee9164525a$17(Audioplayer_1592983534_142a42aabf activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(this$0);
    this$0.infoUrl = val$item.url;
    // With no track info, artist, genre and album become empty strings rather than keeping earlier
    // values.
    if (trackInfo != null)
    {
      this$0.infoArtist = trackInfo.artist;
      this$0.infoGenre = trackInfo.genre;
      this$0.infoAlbum = trackInfo.album;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoGenre = "";
      this$0.infoAlbum = "";
    }
    this$0.infoComment = "";
    this$0.infoTitle = val$item.title;
    Audioplayer_1592983534_142a42aabf.updateTrackInfo(this$0);
    // Set before dialog 2 is shown so the dialog sees the request as done.
    this$0.showingTrackInfo = true;
    Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(this$0);
    this$0.showDialog(2);
  }
}
