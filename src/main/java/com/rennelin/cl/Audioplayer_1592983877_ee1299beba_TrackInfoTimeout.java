package com.rennelin.cl;

/**
 * Fallback that opens dialog 2 with only the item's title and url.
 */
final class Audioplayer_1592983877_ee1299beba_TrackInfoTimeout implements Runnable {

	final Audioplayer_1592983534_142a42aabf outer;
	final AudioItem item;

	Audioplayer_1592983877_ee1299beba_TrackInfoTimeout(final Audioplayer_1592983534_142a42aabf outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

    @Override
    public final void run() {
		/**
		 * Remove the pending dialog before showing the track info.
		 */  		
    	outer.removeDialog(3);    	
   		Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(outer);
   		// Unlike the listener variant, this runs cancelTrackInfoRequest before the fields are set.
   		Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(outer);
		outer.infoTitle = item.title;
		// No track info is available on this path, so genre, artist, album and comment are always
		// blanked.
		outer.infoGenre = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;
		Audioplayer_1592983534_142a42aabf.updateTrackInfo(outer);
		// Set before showDialog(2), as on the listener path, so the dialog is built in the same
		// state either way.
		outer.showingTrackInfo=true;
		outer.showDialog(2);
    }

}
