package com.rennelin.cl;

final class Audioplayer_1592983534_142a42aabf$17 implements TrackInfoListener {
    final Audioplayer_1592983534_142a42aabf activity;
    final AudioItem item;

    Audioplayer_1592983534_142a42aabf$17(Audioplayer_1592983534_142a42aabf activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closes dialog 3 before showing the track info in dialog 2.
        this.activity.removeDialog(3);
        Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(this.activity);
        // The title and URL always come from the item; only artist, album and genre come from the
        // lookup.
        this.activity.infoTitle = this.item.title;
        if(info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoGenre = info.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }

        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        Audioplayer_1592983534_142a42aabf.updateTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(this.activity);
        this.activity.showDialog(2);
    }
}
