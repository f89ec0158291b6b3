/*
 * Handles a track-info reply for one AudioItem: removes dialog 3, cancels the timeout, fills the
 * owner's info fields from the item and the reply, refreshes them, cancels the request, then shows
 * dialog 2.
 */
package com.rennelin.cl;

final class Audioplayer_1592983786_fe8258c740_TrackInfoCallback
  implements TrackInfoListener
{
  final Audioplayer_1592983534_142a42aabf owner;
  final AudioItem item;
  
  Audioplayer_1592983786_fe8258c740_TrackInfoCallback(Audioplayer_1592983534_142a42aabf owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(this.owner);
    this.owner.infoTitle = this.item.title;
    // A null trackInfo clears artist, album and genre instead of leaving the values from an earlier
    // track.
    if (trackInfo != null)
    {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoGenre = trackInfo.genre;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
    }
    this.owner.infoComment = "";
    this.owner.infoUrl = this.item.url;
    Audioplayer_1592983534_142a42aabf.updateTrackInfo(this.owner);
    // The flag is set after updateTrackInfo and before showDialog(2), the same order
    // TrackInfoTimeout uses.
    this.owner.showingTrackInfo = true;
    Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(this.owner);
    this.owner.showDialog(2);
  }
}
