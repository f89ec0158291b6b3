package com.rennelin.cl;

import android.widget.Toast;

final class Audioplayer_1592983534_142a42aabf$19 implements Runnable {
    final Audioplayer_1592983534_142a42aabf activity;

    Audioplayer_1592983534_142a42aabf$19(Audioplayer_1592983534_142a42aabf activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure with a toast instead of opening the info dialog.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
