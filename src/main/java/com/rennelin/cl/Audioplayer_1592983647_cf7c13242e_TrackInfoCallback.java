/*
 * Fills the player's track-info fields when track info arrives. It removes dialog 3, cancels the
 * pending timeout, takes the title and url from the item and the artist, genre and album from the
 * info, updates the display, marks info as showing, cancels the request and shows dialog 2.
 */
package com.rennelin.cl;

final class Audioplayer_1592983647_cf7c13242e_TrackInfoCallback
    implements TrackInfoListener {
    final Audioplayer_1592983534_142a42aabf player;
    final AudioItem item;

    Audioplayer_1592983647_cf7c13242e_TrackInfoCallback(Audioplayer_1592983534_142a42aabf player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        player.removeDialog(3);
        Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(player);
        player.infoTitle = item.title;
        // With no track info, the artist, genre and album fields are cleared so values from a
        // previous item are not shown.
        if(trackInfo != null)
        {
            player.infoArtist = trackInfo.artist;
            player.infoGenre = trackInfo.genre;
            player.infoAlbum = trackInfo.album;
        } else
        {
            player.infoArtist = "";
            player.infoGenre = "";
            player.infoAlbum = "";
        }
        // The comment is cleared and the url taken from the item whether or not track info
        // arrived.
        player.infoComment = "";
        player.infoUrl = item.url;
        Audioplayer_1592983534_142a42aabf.updateTrackInfo(player);
        player.showingTrackInfo = true;
        Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(player);
        player.showDialog(2);
    }
}
