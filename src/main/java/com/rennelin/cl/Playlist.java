package com.rennelin.cl;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks, with the loader that keeps it in a private file and the expander that
 * builds it from resource arrays.
 */
public class Playlist {
	public String id;
	public String name;
	public String description;
	public String imageUrl;
	public String author;
	public String category;
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Reads and writes a playlist as JSON in a private file. Its state is volatile so that a
	 * cancel set on the main thread is seen by the load running on a worker thread.
	 */
	public static class PlaylistLoader {
		/**
		 * CANCELLED is never set inside this class; a caller assigns it to state.
		 */
		public enum LoadState { READY, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.READY;
		/** The time the file was saved, in milliseconds; set by load and save. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its save time. Throws FileNotFoundException when there is no file.
		 */
		public void load(Context context, String filename) throws IOException {
			// This replaces any earlier CANCELLED, so only a cancel made during the load counts.
			state = LoadState.LOADING;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Cancel is checked before each read; bytes already read are dropped once it is
				// seen.
				for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
				// A cancelled load returns without throwing and keeps state CANCELLED;
				// readPlaylist then gives null.
				if (isCancelled()) {
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp fails here as an unreadable playlist.
				timestamp = json.getLong("timestamp");
				setState(LoadState.LOADED);
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Unreadable playlist file " + filename, e);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}

		/**
		 * Gives the playlist that load read, or null when nothing was loaded or it was cancelled.
		 */
		public Playlist readPlaylist(Context context) throws IOException {
			if (json == null || isCancelled()) {
				return null;
			}
			try {
				// save leaves out null fields, so the null default of optString restores them.
				Playlist result = new Playlist(json.optString("id", null), json.optString("name", null));
				result.description = json.optString("description", null);
				result.imageUrl = json.optString("imageUrl", null);
				result.author = json.optString("author", null);
				result.category = json.optString("category", null);
				// Without a tracks array the whole read fails.
				JSONArray items = json.getJSONArray("tracks");
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					result.tracks.add(new AudioItem(item.optString("url", null),
							item.optString("title", null), item.optString("description", null),
							item.optString("trackType", null)));
				}
				return result;
			} catch (JSONException e) {
				throw new IOException("Unreadable playlist", e);
			}
		}

		/**
		 * Writes the playlist given to the constructor, with the time of saving.
		 */
		public void save(Context context, String filename) throws IOException {
			// Needs the constructor that takes a playlist; the no-argument one leaves it null.
			state = LoadState.SAVING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				timestamp = System.currentTimeMillis();
				JSONObject file = new JSONObject();
				file.put("timestamp", timestamp);
				// JSONObject.put drops a key whose value is null, so unset fields are absent from
				// the file.
				file.put("id", playlist.id);
				file.put("name", playlist.name);
				file.put("description", playlist.description);
				file.put("imageUrl", playlist.imageUrl);
				file.put("author", playlist.author);
				file.put("category", playlist.category);
				JSONArray items = new JSONArray();
				for (AudioItem track : playlist.tracks) {
					items.put(new JSONObject().put("url", track.url).put("title", track.title)
							.put("description", track.description).put("trackType", track.trackType));
				}
				file.put("tracks", items);
				out.write(file.toString().getBytes(StandardCharsets.UTF_8));
				// A cancel set during the save stays in place; the file is written all the same.
				setState(LoadState.SAVED);
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Unable to write playlist", e);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}

		/** Leaves a cancel set meanwhile in place. */
		private void setState(LoadState newState) {
			// Only LOADED and SAVED go through here; the catch blocks set FAILED directly.
			if (!isCancelled()) {
				state = newState;
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}
	}

	/**
	 * Builds a playlist with the expander's id, name and carried fields, one track a resource
	 * array entry.
	 */
	public static class PlaylistExpander {
		private enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

		public String description;
		public String imageUrl;
		public String author;
		public String category;
		private volatile ExpandState state = ExpandState.PENDING;
		private final Playlist playlist;

		public PlaylistExpander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		/**
		 * titles, descriptions and trackTypes must be at least as long as urls.
		 */
		public PlaylistExpander expand(String[] urls, String[] titles, String[] descriptions,
		                               String[] trackTypes) {
			// RUNNING replaces a cancel made before expand starts.
			state = ExpandState.RUNNING;
			// Carried fields are copied now, so set them before calling expand.
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.category = category;
			// Tracks are appended; a second expand adds them again.
			for (int i = 0; i < urls.length && !isCancelled(); i++) {
				playlist.tracks.add(new AudioItem(urls[i], titles[i], descriptions[i], trackTypes[i]));
			}
			// A cancel keeps state CANCELLED and leaves the tracks added so far.
			if (!isCancelled()) {
				state = ExpandState.DONE;
			}
			return this;
		}

		/**
		 * Gives the same instance each time, complete or not.
		 */
		public Playlist build() {
			return playlist;
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		public boolean isPending() {
			return state == ExpandState.PENDING;
		}

		public boolean isRunning() {
			return state == ExpandState.RUNNING;
		}
	}
}
