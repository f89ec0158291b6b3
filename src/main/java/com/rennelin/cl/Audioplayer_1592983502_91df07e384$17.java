package com.rennelin.cl;

 final class Audioplayer_1592983502_91df07e384$17 implements TrackInfoListener {
    
    final Audioplayer_1592983502_91df07e384 owner;
	final AudioItem item;
	
	Audioplayer_1592983502_91df07e384$17(Audioplayer_1592983502_91df07e384 p1, 
			 AudioItem paramAudioItem) {		
		owner = p1;
		item = paramAudioItem;
	}
	
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            owner.stopLoadingIndicator();
            owner.infoTitle = item.title;
            // A null result still shows dialog 2, with the title and url only and the other fields
            // empty.
            if (trackInfo != null) {
                owner.infoArtist = trackInfo.artist;
                owner.infoAlbum = trackInfo.album;
                owner.infoComment = trackInfo.comment;
            } else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoComment = "";
            }
            owner.infoDetails = "";
            owner.infoUrl = item.url;
            owner.updateTrackInfoView();
            // Set after the view update but before updateControls, so the controls see the loaded
            // info.
            owner.trackInfoLoaded = true;
            owner.updateControls();
            owner.showDialog(2);
        }
    }
