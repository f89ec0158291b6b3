/*
 * Runs each download request on the IntentService worker thread. It opens an HTTP connection to
 * the FROM_URI extra, rejects answers outside 2xx and any listed MIME type, and streams the body
 * into the TO_PATH file while broadcasting through LocalBroadcastManager. The cancelled set is the
 * only state the two threads share: onStartCommand adds or clears a url as each intent arrives,
 * and the copy loop polls it between reads.
 */
package com.rennelin.cl;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time on a worker thread. Each
 * request broadcasts DOWNLOADING, PROGRESS, then exactly one of DOWNLOADED, CANCELLED or ERROR,
 * each with the request's extras.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.rennelin.cl.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.rennelin.cl.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.rennelin.cl.extra.FROM_URI";
	/**
	 * Sets the least growth between PROGRESS broadcasts after the first, which goes out on the
	 * first chunk; with full 8192-byte reads the first fires at 8192 bytes and the next at 73728.
	 */
	private static final long PROGRESS_STEP_BYTES = 65536L;

	/** Urls whose download is to stop; written on the main thread, read on the worker. */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the request is queued, so that a CANCEL reaches the download
	 * in hand; a new request for the url clears an earlier cancel.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String fromUri = intent != null ? intent.getStringExtra(EXTRA_FROM_URI) : null;
		if (fromUri != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled.add(fromUri);
			} else {
				cancelled.remove(fromUri);
			}
		}
		// A cancel intent is queued like any other, so it also reaches onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// Cancels were already applied in onStartCommand, so here they end with no broadcast.
		if (request == null || ACTION_CANCEL.equals(request.getAction())) {
			return;
		}
		String fromUri = request.getStringExtra(EXTRA_FROM_URI);
		File file = new File(request.getStringExtra("com.rennelin.cl.extra.TO_PATH"));
		broadcast("DOWNLOADING", request);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = request.getStringExtra("com.rennelin.cl.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Integer division keeps the hundreds digit only: 204 passes, while 301 or 404 throw
			// into the catch below, which deletes the file and broadcasts ERROR.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " for " + fromUri);
			}
			String mimeType = connection.getContentType();
			// Parameters and case are dropped, so "Text/HTML; charset=utf-8" is compared as
			// "text/html"; with no Content-Type the empty string is compared.
			mimeType = mimeType != null ? mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
			ArrayList<String> unacceptable =
					request.getStringArrayListExtra("com.rennelin.cl.extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
			}
			// This is -1 when the server sends no length, and receivers get it unchanged.
			long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			long reportedBytes = -1;
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// remove both tests and consumes the cancel, so a later request for the same url
				// starts clean; it runs before every read, so a cancel stops the copy before the
				// next chunk.
				for (int n; !(stopped = cancelled.remove(fromUri)) && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					progressBytes += n;
					if (reportedBytes < 0 || progressBytes - reportedBytes >= PROGRESS_STEP_BYTES) {
						reportedBytes = progressBytes;
						Intent progress = message("PROGRESS", request);
						progress.putExtra("com.rennelin.cl.extra.PROGRESS_BYTES", progressBytes);
						progress.putExtra("com.rennelin.cl.extra.TOTAL_BYTES", totalBytes);
						broadcastManager.sendBroadcast(progress);
					}
				}
			}
			// Both streams are closed here, so the partial file can be removed.
			if (stopped) {
				file.delete();
				broadcast("CANCELLED", request);
			} else {
				broadcast("DOWNLOADED", request);
			}
		} catch (IOException e) {
			// A malformed url or an unopenable file also lands here, since both throw IOException
			// subclasses.
			file.delete();
			Intent error = message("ERROR", request);
			error.putExtra("com.rennelin.cl.extra.ERROR_MESSAGE", e.getMessage());
			broadcastManager.sendBroadcast(error);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent message(String name, Intent request) {
		Intent message = new Intent(BROADCAST + name);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// Every request extra is copied, so receivers can match a broadcast to its FROM_URI and
		// TO_PATH.
		message.putExtras(request);
		return message;
	}

	private void broadcast(String name, Intent request) {
		broadcastManager.sendBroadcast(message(name, request));
	}
}
