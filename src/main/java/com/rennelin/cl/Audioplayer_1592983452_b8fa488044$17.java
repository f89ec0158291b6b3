package com.rennelin.cl;

final class Audioplayer_1592983452_b8fa488044$17 implements TrackInfoListener {

    final Audioplayer_1592983452_b8fa488044 audioplayer;
    final AudioItem item;

    Audioplayer_1592983452_b8fa488044$17(Audioplayer_1592983452_b8fa488044 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void a(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed and both the timeout and the request are cancelled, so the timeout
        // path in $18 cannot also fire.
        audioplayer.removeDialog(3);
        audioplayer.cancelTrackInfoTimeout();
        audioplayer.trackInfoTitle = item.title;
        // A null result still shows dialog 2, with empty artist, album and genre.
        if(trackinfo != null)
        {
            audioplayer.trackInfoArtist = trackinfo.artist;
            audioplayer.trackInfoAlbum = trackinfo.album;
            audioplayer.trackInfoGenre = trackinfo.genre;
        } else
        {
            audioplayer.trackInfoArtist = "";
            audioplayer.trackInfoAlbum = "";
            audioplayer.trackInfoGenre = "";
        }
        audioplayer.trackInfoComment = "";
        audioplayer.trackInfoDescription = item.description;
        audioplayer.updateTrackInfo();
        // The ready flag is set only after updateTrackInfo has filled the fields.
        audioplayer.trackInfoReady = true;
        audioplayer.cancelTrackInfoRequest();
        audioplayer.showDialog(2);
    }
	
}
