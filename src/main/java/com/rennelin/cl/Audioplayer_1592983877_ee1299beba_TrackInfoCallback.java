/*
 * Receives track info for one AudioItem and fills the outer object's info fields: title and URL
 * from the item, genre, artist and album from the result. It removes dialog 3 and cancels the
 * timeout first, then refreshes and shows dialog 2.
 */
package com.rennelin.cl;

final class Audioplayer_1592983877_ee1299beba_TrackInfoCallback implements TrackInfoListener {

	final Audioplayer_1592983534_142a42aabf outer;
	final AudioItem item;

	Audioplayer_1592983877_ee1299beba_TrackInfoCallback(final Audioplayer_1592983534_142a42aabf outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(final TrackInfo theTrackInfo) {
		/**
		 * Remove the pending dialog before showing the track info.
		 */  		
    	outer.removeDialog(3);    	
   		Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(outer);
		outer.infoTitle = item.title;
		if (theTrackInfo != null) {
			outer.infoGenre = theTrackInfo.genre;
			outer.infoArtist = theTrackInfo.artist;
			outer.infoAlbum = theTrackInfo.album;
		} else {
			// A null result blanks all three fields, so values left from an earlier track are not
			// shown for this item.
			outer.infoGenre = ""; outer.infoArtist="";outer.infoAlbum = "";
		}
		// The comment is always cleared, even when track info is present.
		outer.infoComment = "";
		outer.infoUrl = item.url;
		Audioplayer_1592983534_142a42aabf.updateTrackInfo(outer);
	    outer.showingTrackInfo=true;
	    Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(outer);
	    outer.showDialog(2);

    }

}
