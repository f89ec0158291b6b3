/*
 * When run, gives up on the track-info request for one AudioItem: removes dialog 3, cancels the
 * timeout and the request, sets the item's title and url, blanks the other info fields, refreshes
 * them and shows dialog 2.
 */
package com.rennelin.cl;

final class Audioplayer_1592983786_fe8258c740_TrackInfoTimeout
  implements Runnable
{
  final Audioplayer_1592983534_142a42aabf owner;
  final AudioItem item;
  
  Audioplayer_1592983786_fe8258c740_TrackInfoTimeout(Audioplayer_1592983534_142a42aabf owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(this.owner);
    Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoUrl = this.item.url;
    Audioplayer_1592983534_142a42aabf.updateTrackInfo(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
