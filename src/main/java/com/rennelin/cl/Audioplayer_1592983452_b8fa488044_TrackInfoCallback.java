/*
 * Fills the player's info fields for one AudioItem from a TrackInfo result and shows dialog 2 in
 * place of dialog 3. Title and URL always come from the item, while artist, album and genre come
 * from the result.
 */
package com.rennelin.cl;

final class Audioplayer_1592983452_b8fa488044_TrackInfoCallback implements TrackInfoListener {

    final Audioplayer_1592983534_142a42aabf audioplayer;
    final AudioItem item;

    Audioplayer_1592983452_b8fa488044_TrackInfoCallback(Audioplayer_1592983534_142a42aabf audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is dismissed and both the timeout and the request are cancelled, so the timeout
        // path in TrackInfoTimeout cannot also fire.
        audioplayer.removeDialog(3);
        Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(audioplayer);
        audioplayer.infoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and genre set to empty strings.
        if(trackInfo != null)
        {
            audioplayer.infoArtist = trackInfo.artist;
            audioplayer.infoAlbum = trackInfo.album;
            audioplayer.infoGenre = trackInfo.genre;
        } else
        {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoUrl = item.url;
        // updateTrackInfo runs only after every info field is set, and before showingTrackInfo is
        // raised and dialog 2 is shown.
        Audioplayer_1592983534_142a42aabf.updateTrackInfo(audioplayer);
        audioplayer.showingTrackInfo = true;
        Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(audioplayer);
        audioplayer.showDialog(2);
    }
	
}
