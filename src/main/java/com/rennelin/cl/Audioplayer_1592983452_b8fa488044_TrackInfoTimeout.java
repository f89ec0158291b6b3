/*
 * Runnable that stops waiting for track info. It closes dialog 3, cancels both the timeout and the
 * pending request, and shows dialog 2 with only the item's title and URL filled in.
 */
package com.rennelin.cl;

final class Audioplayer_1592983452_b8fa488044_TrackInfoTimeout implements Runnable {
    final Audioplayer_1592983534_142a42aabf audioplayer;
    final AudioItem item;

    Audioplayer_1592983452_b8fa488044_TrackInfoTimeout(Audioplayer_1592983534_142a42aabf audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(audioplayer);
        Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(audioplayer);
        // Every field except title and URL is blanked, as in TrackInfoCallback's null-result case.
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoUrl = item.url;
        Audioplayer_1592983534_142a42aabf.updateTrackInfo(audioplayer);
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
