/*
 * Runs when a track info request times out: it removes dialog 3, cancels the pending timeout and
 * request, fills the activity's info fields from the item's title and URL with every other field
 * blank, refreshes the track info and shows dialog 2.
 */
package com.rennelin.cl;

final class Audioplayer_1592983837_b770965846_TrackInfoTimeout implements Runnable {
    final Audioplayer_1592983534_142a42aabf activity;
    final AudioItem item;
    
    Audioplayer_1592983837_b770965846_TrackInfoTimeout(final Audioplayer_1592983534_142a42aabf activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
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
