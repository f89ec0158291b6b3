package com.rennelin.cl;

/**
 * One url's entry in an AudioCacheMap.
 */
public class CacheItem {
	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/**
	 * A fresh item starts READY, with cached false and an empty fileName.
	 */
	public CacheStatus status = CacheStatus.READY;
	/** Whether the file at fileName holds the whole download. */
	public boolean cached;
	public String fileName = "";
	public int used;

	/** An item for a url that the cache does not hold. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
