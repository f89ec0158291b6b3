package com.rennelin.cl;

/**
 * Answers a track info request on the main thread; info is null when the tags could not be read.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
