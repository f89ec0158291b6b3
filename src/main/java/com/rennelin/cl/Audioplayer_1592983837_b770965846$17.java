package com.rennelin.cl;

final class Audioplayer_1592983837_b770965846$17 implements TrackInfoListener {
    final /* synthetic */ Audioplayer_1592983534_142a42aabf this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audioplayer_1592983837_b770965846$17(final Audioplayer_1592983534_142a42aabf this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * The info dialog takes the title and url from the item; artist, album and genre come
     * from trackInfo, or are empty when it is null.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.url;
        Audioplayer_1592983534_142a42aabf.updateTrackInfo(this.this$0);
        // Set before the info dialog opens, so it can rely on the fields filled above.
        this.this$0.showingTrackInfo = true;
        Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(this.this$0);
        this.this$0.showDialog(2);
    }
}
