/*
 * Shows the tracks of the playlist that the playlist manager loads or expands, plays them and
 * shows their tags. On creation it listens for the manager's local broadcasts and asks it to load
 * PLAYLIST_FILENAME. A missing or stale file leads to an expansion from string arrays, and a
 * loaded or expanded playlist refills tracks. A tap sends a plain track's url to AudioService, or
 * first expands an m3u or pls file through Fetcher and plays its first entry. A long press opens
 * dialog 3 while Fetcher reads the tags. Either the answer or a 10 second timeout fills the info
 * fields, cancels the other and opens dialog 2 with them.
 */
package com.rennelin.cl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the current playlist's tracks, plays a tapped track through
 * AudioService and shows the info of a long-pressed one.
 */
public class Audioplayer_1592983534_142a42aabf extends Activity {
	/**
	 * Name of the private file the playlist is loaded from and saved to after an expansion.
	 */
	static final String PLAYLIST_FILENAME = "playlist.json";
	/**
	 * 10000 ms, how long dialog 3 waits for tags before dialog 2 opens with blank fields.
	 */
	private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000L;

	/** What dialog 2 lists; complete once showingTrackInfo is set. */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoUrl;
	/**
	 * False from a long press until the answer or the timeout has filled the fields;
	 * onPrepareDialog writes trackInfoText into dialog 2 only while it is true.
	 */
	boolean showingTrackInfo;
	/** The message of the last playlist file that could not be expanded. */
	String lastErrorMessage;

	/**
	 * Empty until the first updateTrackInfo, so dialog 2 always has a non-null message.
	 */
	private String trackInfoText = "";
	/**
	 * Bound to the main looper, so the timeout runs on the UI thread together with the dialogs and
	 * the Fetcher callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Non-null only while a timeout is posted; cancelTrackInfoTimeout removes it and clears it.
	 */
	private Runnable trackInfoTimeout;
	private Fetcher trackInfoRequest;
	/**
	 * The latest playlist-file expansion; a new tap on a playlist file or onDestroy cancels it.
	 */
	private Fetcher expandRequest;
	/**
	 * Backing list of the adapter; every change to it is followed by notifyDataSetChanged.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();
	private final TrackAdapter adapter = new TrackAdapter();

	/**
	 * A playlist that is not saved yet, or too old, is expanded from the shipped arrays and saved;
	 * a loaded or expanded one is listed.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Audioplayer_1592983534_142a42aabf_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				String status = intent.getStringExtra(Audioplayer_1592983534_142a42aabf_PlaylistManager.EXTRA_STATUS);
				// Only NOT_FOUND and STALE lead to an expansion; any other status leaves the list
				// as it is.
				if (PlaylistStatus.NOT_FOUND.name().equals(status) || PlaylistStatus.STALE.name().equals(status)) {
					expandPlaylist();
				}
			} else {
				// Loaded and expanded broadcasts both refill the list from the manager's current
				// playlist; with no playlist the list stays empty.
				tracks.clear();
				Playlist playlist = Audioplayer_1592983534_142a42aabf_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					tracks.addAll(playlist.tracks);
				}
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecyclerView trackList = new RecyclerView(this);
		// A single column gives each track its own row.
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		trackList.setAdapter(adapter);
		setContentView(trackList);

		IntentFilter filter = new IntentFilter(Audioplayer_1592983534_142a42aabf_PlaylistManager.ACTION_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1592983534_142a42aabf_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
		filter.addAction(Audioplayer_1592983534_142a42aabf_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load is started, so the manager's answer is not broadcast before
		// anyone listens.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1592983534_142a42aabf_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// The pending timeout and requests are cancelled so that none of them touches the activity
		// after it is gone; a cancelled expansion reports -2, which ExpandListener ignores.
		cancelTrackInfoTimeout(this);
		cancelTrackInfoRequest(this);
		if (expandRequest != null) {
			expandRequest.cancel(true);
		}
		super.onDestroy();
	}

	private void expandPlaylist() {
		// An empty playlist with the shipped id and name becomes current before the manager fills
		// it from the four arrays.
		Audioplayer_1592983534_142a42aabf_PlaylistManager.setCurrentPlaylist(
				new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));
		Intent expand = new Intent(Audioplayer_1592983534_142a42aabf_PlaylistManager.ACTION_EXPAND_PLAYLIST, null,
				this, Audioplayer_1592983534_142a42aabf_PlaylistManager.class);
		expand.putExtra(Audioplayer_1592983534_142a42aabf_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_urls);
		expand.putExtra(Audioplayer_1592983534_142a42aabf_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
		expand.putExtra(Audioplayer_1592983534_142a42aabf_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
		expand.putExtra(Audioplayer_1592983534_142a42aabf_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
		expand.putExtra(Audioplayer_1592983534_142a42aabf_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		// Asks the manager to write the expanded playlist to PLAYLIST_FILENAME, so the next start
		// can load it.
		expand.putExtra(Audioplayer_1592983534_142a42aabf_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(expand);
	}

	/** A playlist file (m3u or pls) is expanded first and its first entry played. */
	void playTrack(AudioItem item) {
		// trackType is compared without regard to case, so "M3U" and "pls" both count as playlist
		// files.
		if ("m3u".equalsIgnoreCase(item.trackType) || "pls".equalsIgnoreCase(item.trackType)) {
			// Only the last tapped playlist file is played; the cancelled request reports -2,
			// which is ignored.
			if (expandRequest != null) {
				expandRequest.cancel(true);
			}
			expandRequest = Fetcher.expand(item.url, new ExpandListener(this, item));
		} else {
			play(item.url);
		}
	}

	private void play(String url) {
		Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
		play.putExtra(AudioService.EXTRA_URL, url);
		startService(play);
	}

	/** Waits in dialog 3 for the track's tags, or for the timeout, then lists them in dialog 2. */
	void showTrackInfo(AudioItem item) {
		// Reset first; it becomes true again only once the answer or the timeout has filled every
		// field.
		showingTrackInfo = false;
		showDialog(3);
		trackInfoRequest = Fetcher.getTrackInfo(item.url, new TrackInfoCallback(this, item));
		// Null when the url is null or empty; dialog 3 is then closed with a toast, and no timeout
		// is posted.
		if (trackInfoRequest == null) {
			new TrackInfoError(this).run();
			return;
		}
		trackInfoTimeout = new TrackInfoTimeout(this, item);
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
	}

	/** Plays the first entry of an expanded playlist file. */
	static void onExpandResult(Audioplayer_1592983534_142a42aabf activity, AudioItem item, ExpandResult result) {
		// Fetcher reports a result only when the file held at least one entry, so get(0) always
		// exists. Entries keep their order in the file, so this is the first one.
		activity.play(result.entries.get(0));
	}

	/** Writes the info fields into what dialog 2 shows; the next showDialog(2) builds it anew. */
	static void updateTrackInfo(Audioplayer_1592983534_142a42aabf activity) {
		activity.trackInfoText = activity.getString(R.string.track_info, activity.infoTitle, activity.infoArtist,
				activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoUrl);
		activity.removeDialog(2);
	}

	/** Removes the posted timeout. */
	static void cancelTrackInfoTimeout(Audioplayer_1592983534_142a42aabf activity) {
		if (activity.trackInfoTimeout != null) {
			activity.handler.removeCallbacks(activity.trackInfoTimeout);
			activity.trackInfoTimeout = null;
		}
	}

	/** Cancels the pending track info request, so that a late answer is dropped. */
	static void cancelTrackInfoRequest(Audioplayer_1592983534_142a42aabf activity) {
		if (activity.trackInfoRequest != null) {
			activity.trackInfoRequest.cancel(true);
			activity.trackInfoRequest = null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 3 is the waiting message and dialog 2 the tag list; any other id goes to the
		// platform.
		if (id == 3) {
			return new AlertDialog.Builder(this).setMessage(R.string.getting_track_info).create();
		} else if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_title)
					.setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// A dialog 2 that is shown again gets the latest text, but only once the fields are
		// complete.
		if (id == 2 && showingTrackInfo) {
			((AlertDialog) dialog).setMessage(trackInfoText);
		}
	}

	private final class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		TrackHolder(View view) {
			super(view);
			// The two text views of simple_list_item_2 hold the title and the description.
			title = view.findViewById(android.R.id.text1);
			description = view.findViewById(android.R.id.text2);
		}
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			final AudioItem item = tracks.get(position);
			holder.title.setText(item.title);
			holder.description.setText(item.description);
			// Listeners are set on each bind, so a recycled row acts on the item it now shows.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					playTrack(item);
				}
			});
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					showTrackInfo(item);
					return true;
				}
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	static final class ExpandListener implements Fetcher.LoadListener {
		final Audioplayer_1592983534_142a42aabf activity;
		final AudioItem item;

		ExpandListener(Audioplayer_1592983534_142a42aabf activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(ExpandResult result) {
			Audioplayer_1592983534_142a42aabf.onExpandResult(this.activity, this.item, result);
		}

		@Override
		public final void onError(String message, int code) {
			// Only an unreadable file (-1) or a file without entries (-3) stores its message; a
			// cancellation (-2) leaves lastErrorMessage as it was.
			if(code == -3 || code == -1) {
				this.activity.lastErrorMessage = message;
			}
		}
	}

	static final class TrackInfoCallback implements TrackInfoListener {
		final Audioplayer_1592983534_142a42aabf activity;
		final AudioItem item;

		TrackInfoCallback(Audioplayer_1592983534_142a42aabf activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			// Runs on the main thread when the tags arrive in time; the timeout is removed so it
			// cannot open dialog 2 a second time.
			this.activity.removeDialog(3);
			Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(this.activity);
			this.activity.infoTitle = this.item.title;
			// info is null when the retriever failed on the url; the fields are then left blank,
			// as on a timeout.
			if(info != null) {
				this.activity.infoArtist = info.artist;
				this.activity.infoAlbum = info.album;
				this.activity.infoGenre = info.genre;
			}
			else {
				this.activity.infoArtist = "";
				this.activity.infoAlbum = "";
				this.activity.infoGenre = "";
			}

			this.activity.infoComment = "";
			this.activity.infoUrl = this.item.url;
			Audioplayer_1592983534_142a42aabf.updateTrackInfo(this.activity);
			// Set after updateTrackInfo and before showDialog(2), so onPrepareDialog writes the
			// new text into the dialog.
			this.activity.showingTrackInfo = true;
			Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(this.activity);
			this.activity.showDialog(2);
		}
	}

	static final class TrackInfoTimeout implements Runnable {
		final Audioplayer_1592983534_142a42aabf activity;
		final AudioItem item;

		TrackInfoTimeout(Audioplayer_1592983534_142a42aabf activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			// Runs after TRACK_INFO_TIMEOUT_MILLIS without an answer. The request is cancelled,
			// and Fetcher does not pass a cancelled track info request to its listener, so a late
			// answer cannot open dialog 2 again.
			this.activity.removeDialog(3);
			// Only clears the field, since this runnable has already left the handler's queue.
			Audioplayer_1592983534_142a42aabf.cancelTrackInfoTimeout(this.activity);
			Audioplayer_1592983534_142a42aabf.cancelTrackInfoRequest(this.activity);
			this.activity.infoTitle = this.item.title;
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
			this.activity.infoComment = "";
			this.activity.infoUrl = this.item.url;
			Audioplayer_1592983534_142a42aabf.updateTrackInfo(this.activity);
			this.activity.showingTrackInfo = true;
			this.activity.showDialog(2);
		}
	}

	static final class TrackInfoError implements Runnable {
		final Audioplayer_1592983534_142a42aabf activity;

		TrackInfoError(Audioplayer_1592983534_142a42aabf activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// Closes the waiting dialog; no info field is changed and dialog 2 is not shown.
			this.activity.removeDialog(3);
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
