/*
 * Runnable that removes dialog 3, cancels the timeout and the pending request, fills the owner's
 * info fields from the item alone and shows dialog 2.
 */
package com.rennelin.cl;

 final class Audioplayer_1592983502_91df07e384_TrackInfoTimeout implements Runnable {
    
    final Audioplayer_1592983534_142a42aabf owner;
	final AudioItem item;
	
	Audioplayer_1592983502_91df07e384_TrackInfoTimeout(Audioplayer_1592983534_142a42aabf owner, 
			 AudioItem item) {		
		this.owner = owner;
		this.item = item;
	}
	
        @Override
        public final void run() {
            owner.removeDialog(3);
            Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(owner);
            // Here the pending request is cancelled before showingTrackInfo is set.
            Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(owner);
            // No TrackInfo is read here, so only the item's title and URL are filled in, and every
            // other field is left blank.
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoComment = "";
            owner.infoUrl = item.url;
            Audioplayer_1592983534_142a42aabf.updateTrackInfo(owner);
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
	}
