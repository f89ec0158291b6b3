package com.rennelin.cl;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a url off the main thread and answers on the main thread: the entries of an m3u or pls
 * playlist file to a LoadListener, or the tags of an audio stream to a TrackInfoListener.
 */
final class Fetcher extends AsyncTask<String, Void, Object> {

	/**
	 * Answers arrive on the main thread, and each expansion gets exactly one of onResult or
	 * onError.
	 */
	interface LoadListener {
		void onResult(ExpandResult result);

		/** code is -1 when the url cannot be read, -3 when it holds no entry, -2 when cancelled. */
		void onError(String message, int code);
	}

	/**
	 * Exactly one of the two listeners is set; a null loadListener marks a track-info request.
	 */
	private final LoadListener loadListener;
	private final TrackInfoListener trackInfoListener;
	private String errorMessage;
	private int errorCode;

	private Fetcher(LoadListener loadListener, TrackInfoListener trackInfoListener) {
		this.loadListener = loadListener;
		this.trackInfoListener = trackInfoListener;
	}

	static Fetcher expand(String url, LoadListener listener) {
		Fetcher fetcher = new Fetcher(listener, null);
		fetcher.execute(url);
		return fetcher;
	}

	/**
	 * Returns null when the request cannot be made, that is when there is no url to read.
	 */
	static Fetcher getTrackInfo(String url, TrackInfoListener listener) {
		if (url == null || url.length() == 0) {
			return null;
		}
		Fetcher fetcher = new Fetcher(null, listener);
		fetcher.execute(url);
		return fetcher;
	}

	@Override
	protected Object doInBackground(String... urls) {
		return loadListener != null ? readEntries(urls[0]) : readTrackInfo(urls[0]);
	}

	/**
	 * A pls file names its entries in FileN= lines; an m3u file has one entry a line, between
	 * comment lines that start with #. Relative entries are resolved against the url.
	 */
	private ExpandResult readEntries(String url) {
		List<String> entries = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8))) {
			boolean pls = false;
			// isCancelled is checked before each line, so a cancel stops the read early and
			// onCancelled then reports -2.
			for (String line; !isCancelled() && (line = reader.readLine()) != null; ) {
				line = line.trim();
				// A [playlist] header switches to pls parsing for the rest of the file; lines
				// before it are read as m3u.
				if (line.equalsIgnoreCase("[playlist]")) {
					pls = true;
				} else if (pls && line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 4) {
					// Example: File1=song.mp3 gives song.mp3, kept as written and not resolved;
					// File=x has '=' at index 4 and is skipped.
					entries.add(line.substring(line.indexOf('=') + 1).trim());
				} else if (!pls && line.length() > 0 && !line.startsWith("#")) {
					// A relative line resolves against the playlist url. A malformed line throws
					// an IOException and fails the whole read with -1.
					entries.add(new URL(new URL(url), line).toString());
				}
			}
		} catch (IOException e) {
			errorMessage = "Unable to read " + url + ": " + e.getMessage();
			errorCode = -1;
			return null;
		}
		if (entries.isEmpty()) {
			errorMessage = "No entry in " + url;
			errorCode = -3;
			return null;
		}
		return new ExpandResult(entries);
	}

	private static TrackInfo readTrackInfo(String url) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			TrackInfo info = new TrackInfo();
			info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
			return info;
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing is left to free
			}
		}
	}

	/**
	 * extractMetadata returns null for a missing tag; the empty string keeps TrackInfo fields
	 * non-null.
	 */
	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}

	@Override
	protected void onPostExecute(Object result) {
		// Track-info answers always go through, null included, so the listener learns of a failed
		// read.
		if (loadListener == null) {
			trackInfoListener.onTrackInfo((TrackInfo) result);
		} else if (result != null) {
			loadListener.onResult((ExpandResult) result);
		} else {
			loadListener.onError(errorMessage, errorCode);
		}
	}

	/** A cancelled track info request is dropped; a cancelled expansion is reported. */
	@Override
	protected void onCancelled(Object result) {
		if (loadListener != null) {
			loadListener.onError("Cancelled", -2);
		}
	}
}
