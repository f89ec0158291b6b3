package com.rennelin.cl;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under FILENAME to that private file, then broadcasts SAVED or
 * ERROR with the FILENAME. Started as a foreground service, it goes into the foreground itself.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * The loader uses this for its requests and its broadcasts too.
	 */
	static final String EXTRA_FILENAME = "com.rennelin.cl.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This runs before any intent is handled. The updater uses the same notification id, so
		// both services show one notification.
		startForeground(R.id.audio_cache_file_notification, notification(this));
	}

	/** The notification that the saver and the updater show while they are in the foreground. */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
	}

	/** One write at a time, so that the saver and the updater never interleave in one file. */
	static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException {
		// The class lock from write's synchronized keyword covers every caller in this process.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException("Unable to write " + filename, e);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// A filename with no registered map is broadcast as ERROR, and nothing is written.
		String result = "ERROR";
		if (map != null) {
			try {
				write(this, filename, map);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent message = new Intent("com.rennelin.cl.AudioCacheSaver.broadcast." + result);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(message);
	}
}
