package com.rennelin.cl;

/**
 * Same path as the track-info listener but with no track data: every info field except title and
 * url is cleared.
 */
final class Audioplayer_1592983647_cf7c13242e_TrackInfoTimeout
    implements Runnable {
    final Audioplayer_1592983534_142a42aabf player;
    final AudioItem item;

    Audioplayer_1592983647_cf7c13242e_TrackInfoTimeout(Audioplayer_1592983534_142a42aabf player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(player);
        // Unlike the listener path, the request is cancelled before the fields are written rather
        // than after updateTrackInfo.
        Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoGenre = "";
        player.infoAlbum = "";
        player.infoComment = "";
        player.infoUrl = item.url;
        Audioplayer_1592983534_142a42aabf.updateTrackInfo(player);
        // Set before showDialog, as on the listener path.
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
