package com.rennelin.cl;

import android.widget.Toast;

/**
 * Failure path for track info; no info field or showingTrackInfo changes, and dialog 2 is not
 * shown.
 */
final class Audioplayer_1592983877_ee1299beba_TrackInfoError implements Runnable {

	final Audioplayer_1592983534_142a42aabf outer;

	Audioplayer_1592983877_ee1299beba_TrackInfoError(final Audioplayer_1592983534_142a42aabf outer) {
		this.outer = outer;
	}

    @Override
    public final void run() {
		/**
		 * Remove the pending dialog and report that no track info is available.
		 */  		
    	outer.removeDialog(3);
    	Toast.makeText(outer, R.string.unable_to_get_track_info, 
    			Toast.LENGTH_LONG).show();
    }

}
