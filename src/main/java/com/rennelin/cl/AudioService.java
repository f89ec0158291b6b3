package com.rennelin.cl;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays one url at a time with a MediaPlayer, and keeps the playlist that the PlaylistManager
 * last loaded or expanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
	static final String ACTION_PLAY = "com.rennelin.cl.AudioService.action.PLAY";
	static final String EXTRA_URL = "com.rennelin.cl.AudioService.extra.URL";

	/** Set on the PlaylistManager's worker thread, read on the main thread. */
	private static volatile Playlist playlist;

	MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			play(intent.getStringExtra(EXTRA_URL));
		}
		// The service is not restarted with a null intent after its process is killed.
		return START_NOT_STICKY;
	}

	private void play(String url) {
		if (player != null) {
			// Only one player exists: the previous one is released before a new url starts.
			player.release();
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		try {
			player.setDataSource(url);
			// Preparing is asynchronous, and onPrepared starts the playback.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// The player is dropped on a bad url, so onDestroy and the next play skip it.
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service: binding is refused.
		return null;
	}
}
