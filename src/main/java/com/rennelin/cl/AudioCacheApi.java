package com.rennelin.cl;

/**
 * What the audio cache service offers the components that bind to it.
 */
public interface AudioCacheApi {

	/** Told of every change of an item's status, with the item's source url. */
	interface StatusListener {
		/**
		 * Only called when the status really changes, and outside the map's lock.
		 */
		void onStatusChanged(String fromUri, CacheItem.CacheStatus cacheStatus);
	}
}
