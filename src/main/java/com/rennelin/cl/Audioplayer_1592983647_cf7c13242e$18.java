package com.rennelin.cl;

/**
 * Same path as the track-info listener but with no track data: every info field except title and
 * description is cleared.
 */
final class Audioplayer_1592983647_cf7c13242e$18
    implements Runnable {
    final Audioplayer_1592983647_cf7c13242e player;
    final AudioItem item;

    Audioplayer_1592983647_cf7c13242e$18(Audioplayer_1592983647_cf7c13242e audioplayer_1592983647_cf7c13242e, AudioItem audioitem)
    {
        player = audioplayer_1592983647_cf7c13242e;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Audioplayer_1592983647_cf7c13242e.access$5300(player);
        Audioplayer_1592983647_cf7c13242e.access$5500(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoSong = "";
        player.infoAlbum = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        Audioplayer_1592983647_cf7c13242e.access$5100(player);
        player.showingInfoDialog = true;
        player.showDialog(2);
    }
}
