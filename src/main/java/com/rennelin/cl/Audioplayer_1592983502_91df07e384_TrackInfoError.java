/*
 * Runnable that removes dialog 3 from the owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.rennelin.cl;

import android.widget.Toast;

 final class Audioplayer_1592983502_91df07e384_TrackInfoError implements Runnable {
    
    final Audioplayer_1592983534_142a42aabf owner;
	
	Audioplayer_1592983502_91df07e384_TrackInfoError(Audioplayer_1592983534_142a42aabf owner) {		
		this.owner = owner;
	}
	
        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
