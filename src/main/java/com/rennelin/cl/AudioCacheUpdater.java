package com.rennelin.cl;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, at PATH) in the cache file AUDIO_CACHE_FILENAME, which is not
 * the current one, then broadcasts SAVED, or ERROR, with the request's extras. Started as a
 * foreground service, it goes into the foreground itself.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.rennelin.cl.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.rennelin.cl.extra.KEY");
		String path = intent.getStringExtra("com.rennelin.cl.extra.PATH");
		String result = "SAVED";
		try {
			// The registered map is used when there is one, so the live cache gets the change.
			// Otherwise the file's map is used, or a new map when there is no file.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheLoader.read(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			// Only the file's name is kept; the map joins it to its own directory.
			map.setFileName(key, new File(path).getName());
			map.setCached(key, true);
			// The status is set last, so a status listener sees the name and the cached flag
			// already set.
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent message = new Intent("com.rennelin.cl.AudioCacheUpdater.broadcast." + result);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// All the request's extras, KEY and PATH included, are sent back with the broadcast.
		message.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(message);
	}
}
