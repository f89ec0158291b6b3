package com.rennelin.cl;

import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by source url, and the directory that holds their files. Past its size
 * the oldest item is dropped and its file deleted. The methods that touch the items are
 * synchronized, so that the saver, loader and updater may use a map on their worker threads.
 */
public class AudioCacheMap {

	/**
	 * Told of each evicted cached item's file, and whether File.delete succeeded.
	 */
	interface DeleteListener {
		void onFileDeleted(String fromUri, String toPath, boolean deleted);
	}

	/**
	 * Size 0 never evicts.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * These are volatile because setStatus reads the listener outside the lock.
	 */
	volatile AudioCacheApi.StatusListener statusListener;
	volatile DeleteListener deleteListener;
	private final int size;
	/** Android points java.io.tmpdir at the app's cache directory. */
	private String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	/**
	 * Kept in insertion order: the first key is the oldest and goes first on eviction. Setting an
	 * existing key again does not move it.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	AudioCacheMap(int size, DeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	synchronized boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// An unknown url reads as CacheItem.empty(), and reads never add an item.
		return item != null ? item : CacheItem.empty();
	}

	synchronized boolean isCached(String fromUri) {
		return getItem(fromUri).cached;
	}

	synchronized CacheItem.CacheStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	synchronized String getItemName(String fromUri) {
		return getItem(fromUri).fileName;
	}

	/** The path of the url's file, or "" while it has no file name. */
	synchronized String getFilePath(String fromUri) {
		String fileName = getItemName(fromUri);
		return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
	}

	synchronized String getDirectory() {
		return directory;
	}

	/** A name made from the url's hash, keeping the url's file extension. */
	String generateFileName(String fromUri) {
		try {
			// MD5 of the UTF-8 url as 32 zero-padded hex digits. Without the padding, a digest
			// with leading zero bytes would give a shorter name. A url ending in ".mp3" gives 32
			// digits plus ".mp3".
			byte[] digest = MessageDigest.getInstance("MD5").digest(fromUri.getBytes(StandardCharsets.UTF_8));
			String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
			return String.format("%032x", new BigInteger(1, digest))
					+ (extension != null && extension.length() > 0 ? "." + extension : "");
		} catch (NoSuchAlgorithmException e) {
			// The Java platform must provide MD5, so this is not expected.
			throw new IllegalStateException(e);
		}
	}

	void setStatus(String fromUri, CacheItem.CacheStatus status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = item(fromUri);
			changed = item.status != status;
			item.status = status;
		}
		// The listener is read once into a local, so a change between the check and the call
		// cannot leave a null listener to call.
		AudioCacheApi.StatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}

	synchronized void setCached(String fromUri, boolean cached) {
		item(fromUri).cached = cached;
	}

	synchronized void setFileName(String fromUri, String fileName) {
		item(fromUri).fileName = fileName;
	}

	synchronized void setUsed(String fromUri, int used) {
		item(fromUri).used = used;
	}

	/**
	 * The two values are set under two separate lock holds, so another thread may see the new used
	 * value before the new status.
	 */
	void setUsedAndStatus(String fromUri, int used, CacheItem.CacheStatus status) {
		setUsed(fromUri, used);
		setStatus(fromUri, status);
	}

	/** Takes the other map's items that this one lacks, or holds without their file. */
	void merge(AudioCacheMap other) {
		Map<String, CacheItem> others;
		// The other map is copied under its own lock, which is released before this one is taken.
		// The two locks are never held together.
		synchronized (other) {
			others = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				// A cached item replaces an uncached one; otherwise this map's item wins. The same
				// CacheItem objects are then shared by both maps.
				if (mine == null || (!mine.cached && entry.getValue().cached)) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
			// New keys are appended at the end, so the oldest items already here are evicted
			// first.
			evict();
		}
	}

	/** The url's item, made when the map has none. */
	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
			// The new item is the newest, so evict never removes it.
			evict();
		}
		return item;
	}

	/** Drops the oldest items past the size, deleting the files of those that are cached. */
	private synchronized void evict() {
		while (size > 0 && items.size() > size) {
			Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
			Map.Entry<String, CacheItem> entry = oldest.next();
			// The path is taken before the removal, because getFilePath looks the item up in the
			// map.
			String path = entry.getValue().cached ? getFilePath(entry.getKey()) : "";
			oldest.remove();
			if (path.length() > 0) {
				// A failed delete still drops the item; the failure is only reported.
				boolean deleted = new File(path).delete();
				if (deleteListener != null) {
					deleteListener.onFileDeleted(entry.getKey(), path, deleted);
				}
			}
		}
	}

	synchronized JSONObject toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			array.put(new JSONObject().put("uri", entry.getKey()).put("status", item.status.name())
					.put("cached", item.cached).put("fileName", item.fileName).put("used", item.used));
		}
		return new JSONObject().put("size", size).put("directory", directory).put("items", array);
	}

	static AudioCacheMap fromJson(JSONObject json) throws JSONException {
		// Items are put in their saved order, so the oldest stays first. No eviction runs here, so
		// a file with more items than its size keeps them until the next new item.
		AudioCacheMap map = new AudioCacheMap(json.getInt("size"), null);
		map.directory = json.getString("directory");
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			JSONObject entry = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
			item.cached = entry.getBoolean("cached");
			item.fileName = entry.getString("fileName");
			item.used = entry.getInt("used");
			map.items.put(entry.getString("uri"), item);
		}
		return map;
	}
}
