/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be got.
 */
package com.rennelin.cl;

import android.widget.Toast;

final class Audioplayer_1592983837_b770965846_TrackInfoError implements Runnable {
    final Audioplayer_1592983534_142a42aabf activity;
    
    Audioplayer_1592983837_b770965846_TrackInfoError(final Audioplayer_1592983534_142a42aabf activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
