package com.rennelin.cl;

final class Audioplayer_1592983837_b770965846$18 implements Runnable {
    final /* synthetic */ Audioplayer_1592983534_142a42aabf this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audioplayer_1592983837_b770965846$18(final Audioplayer_1592983534_142a42aabf this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(this.this$0);
        Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.url;
        Audioplayer_1592983534_142a42aabf.updateTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
