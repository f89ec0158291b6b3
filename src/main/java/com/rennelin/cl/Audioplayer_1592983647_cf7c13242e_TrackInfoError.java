/*
 * Runs on a track-info failure: removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, using the player as the toast's context.
 */
package com.rennelin.cl;

import android.widget.Toast;

final class Audioplayer_1592983647_cf7c13242e_TrackInfoError
    implements Runnable {
    final Audioplayer_1592983534_142a42aabf player;

    Audioplayer_1592983647_cf7c13242e_TrackInfoError(Audioplayer_1592983534_142a42aabf player)
    {
        this.player = player;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
