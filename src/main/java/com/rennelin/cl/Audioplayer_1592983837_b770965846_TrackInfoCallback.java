/*
 * Fills the activity's track-info fields for one audio item when its info arrives, then shows
 * dialog 2 after removing dialog 3 and cancelling the pending timeout and request.
 */
package com.rennelin.cl;

final class Audioplayer_1592983837_b770965846_TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1592983534_142a42aabf activity;
    final AudioItem item;
    
    Audioplayer_1592983837_b770965846_TrackInfoCallback(final Audioplayer_1592983534_142a42aabf activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * The info dialog takes the title and url from the item; artist, album and genre come
     * from trackInfo, or are empty when it is null.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(this.activity);
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // The comment is always cleared, so text left from an earlier item is not shown.
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        // All fields are set before updateTrackInfo and showDialog(2), so the dialog is built from
        // this item's values.
        Audioplayer_1592983534_142a42aabf.updateTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(this.activity);
        this.activity.showDialog(2);
    }
}
