package com.rennelin.cl;

/**
 * Shows the info dialog with only the item's url and title, leaving artist, genre, album and
 * comment empty.
 */
final class Audioplayer_1592985516_ee9164525a$18
  implements Runnable
{
  final Audioplayer_1592983534_142a42aabf this$0;
  final AudioItem val$item;
  
  Audioplayer_1592985516_ee9164525a$18(Audioplayer_1592983534_142a42aabf activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(this$0);
    Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(this$0);
    this$0.infoUrl = val$item.url;
    this$0.infoArtist = "";
    this$0.infoGenre = "";
    this$0.infoAlbum = "";
    this$0.infoComment = "";
    this$0.infoTitle = val$item.title;
    Audioplayer_1592983534_142a42aabf.updateTrackInfo(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
