package com.rennelin.cl;

 final class Audioplayer_1592983502_91df07e384$18 implements Runnable {
    
    final Audioplayer_1592983502_91df07e384 owner;
	final AudioItem item;
	
	Audioplayer_1592983502_91df07e384$18(Audioplayer_1592983502_91df07e384 p1, 
			 AudioItem paramAudioItem) {		
		owner = p1;
		item = paramAudioItem;
	}
	
        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.stopLoadingIndicator();
            // Here the controls update before trackInfoLoaded is set, so they still see the old
            // flag value.
            owner.updateControls();
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoComment = "";
            owner.infoDetails = "";
            owner.infoUrl = item.url;
            owner.updateTrackInfoView();
            owner.trackInfoLoaded = true;
            owner.showDialog(2);
        }
	}
