package com.rennelin.cl;

final class Audioplayer_1592983534_142a42aabf$18 implements Runnable {
    final Audioplayer_1592983534_142a42aabf activity;
    final AudioItem item;

    Audioplayer_1592983534_142a42aabf$18(Audioplayer_1592983534_142a42aabf activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the info dialog with only the item's title and URL, leaving the looked-up fields
        // empty.
        this.activity.removeDialog(3);
        Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(this.activity);
        Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        Audioplayer_1592983534_142a42aabf.updateTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
