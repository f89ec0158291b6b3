/*
 * When track info arrives for one AudioItem, it removes dialog 3, cancels the pending timeout and
 * request, fills the owner's info fields and then shows dialog 2.
 */
package com.rennelin.cl;

 final class Audioplayer_1592983502_91df07e384_TrackInfoCallback implements TrackInfoListener {
    
    final Audioplayer_1592983534_142a42aabf owner;
	final AudioItem item;
	
	Audioplayer_1592983502_91df07e384_TrackInfoCallback(Audioplayer_1592983534_142a42aabf owner, 
			 AudioItem item) {		
		this.owner = owner;
		this.item = item;
	}
	
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(owner);
            // Title and URL always come from the item; only artist, album and genre come from
            // trackInfo, and a null trackInfo leaves all three as empty strings.
            owner.infoTitle = item.title;
            if (trackInfo != null) {
                owner.infoArtist = trackInfo.artist;
                owner.infoAlbum = trackInfo.album;
                owner.infoGenre = trackInfo.genre;
            } else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }
            owner.infoComment = "";
            owner.infoUrl = item.url;
            Audioplayer_1592983534_142a42aabf.updateTrackInfo(owner);
            // Set after the info fields are written but before the pending request is cancelled.
            owner.showingTrackInfo = true;
            Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(owner);
            owner.showDialog(2);
        }
    }
