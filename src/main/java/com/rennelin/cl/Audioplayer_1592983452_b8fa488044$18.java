package com.rennelin.cl;

final class Audioplayer_1592983452_b8fa488044$18 implements Runnable {
    final Audioplayer_1592983452_b8fa488044 audioplayer;
    final AudioItem item;

    Audioplayer_1592983452_b8fa488044$18(Audioplayer_1592983452_b8fa488044 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Timeout fallback: shows the dialog with the title and description only, cancelling the
        // pending request so a late result is not applied.
        audioplayer.removeDialog(3);
        audioplayer.cancelTrackInfoTimeout();
        audioplayer.cancelTrackInfoRequest();
        audioplayer.trackInfoTitle = item.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoGenre = "";
        audioplayer.trackInfoComment = "";
        audioplayer.trackInfoDescription = item.description;
        audioplayer.updateTrackInfo();
        audioplayer.trackInfoReady = true;
        audioplayer.showDialog(2);
    }
}
