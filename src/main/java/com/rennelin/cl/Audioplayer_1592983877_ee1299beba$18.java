package com.rennelin.cl;

final class Audioplayer_1592983877_ee1299beba$18 implements Runnable {

	final /* synthetic */ Audioplayer_1592983877_ee1299beba outer;
	final /* synthetic */ AudioItem item;

	Audioplayer_1592983877_ee1299beba$18(final Audioplayer_1592983877_ee1299beba this$0, final AudioItem item) {
		super();
		outer = this$0;
		this.item = item;
	}

    @Override
    public final void run() {
		/**
		 * Remove the pending dialog before showing the track info.
		 */  		
    	outer.removeDialog(3);    	
   		Audioplayer_1592983877_ee1299beba.access$5300(outer);
   		// Unlike the listener variant, this runs access$5500 before the fields are set.
   		Audioplayer_1592983877_ee1299beba.access$5500(outer);
		outer.trackTitle = item.title;
		// No track info is available on this path, so genre, artist, album and image are always
		// blanked.
		outer.trackGenre = "";
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackImage = "";
		outer.trackUrl = item.url;
		Audioplayer_1592983877_ee1299beba.access$5100(outer);
		outer.showingTrackInfo=true;
		outer.showDialog(2);
    }

}
