package com.rennelin.cl;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map saved in the private file FILENAME, registers it with AudioCacheService
 * under that name and broadcasts LOADED, or FILE_NOT_FOUND or ERROR, with the FILENAME and
 * MERGE_AND_DELETE extras.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * The name is given to the worker thread that handles one intent at a time.
	 */
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/** Throws FileNotFoundException when there is no such file. */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		try (InputStream in = context.openFileInput(filename)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The bytes are decoded only once all are read, so a UTF-8 character split across two
			// buffers stays whole.
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
		} catch (JSONException e) {
			// A malformed file is an IOException but not a FileNotFoundException, so it is
			// broadcast as ERROR.
			throw new IOException("Unreadable audio cache file " + filename, e);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		String result;
		// FileNotFoundException is caught before IOException, its superclass, so a missing file is
		// broadcast as FILE_NOT_FOUND.
		try {
			AudioCacheService.registerCacheMap(filename, read(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent message = new Intent("com.rennelin.cl.AudioCacheLoader.broadcast." + result);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
		// MERGE_AND_DELETE is passed back unchanged, and is false when the request lacked it.
		message.putExtra("com.rennelin.cl.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.rennelin.cl.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(message);
	}
}
