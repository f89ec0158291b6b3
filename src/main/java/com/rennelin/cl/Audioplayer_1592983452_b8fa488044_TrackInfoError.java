/*
 * Runnable that closes dialog 3 on the player and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.rennelin.cl;

import android.widget.Toast;

final class Audioplayer_1592983452_b8fa488044_TrackInfoError implements Runnable {
    final Audioplayer_1592983534_142a42aabf audioplayer;

    Audioplayer_1592983452_b8fa488044_TrackInfoError(Audioplayer_1592983534_142a42aabf audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
	public final void run()
    {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
