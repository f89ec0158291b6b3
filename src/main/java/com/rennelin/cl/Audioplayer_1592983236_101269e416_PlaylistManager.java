package com.rennelin.cl;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists on a worker thread.
public class Audioplayer_1592983236_101269e416_PlaylistManager extends IntentService {
	
	/**
	 * Actions, broadcasts and the preferences file are all keyed on this string, so changing it
	 * orphans the status stored by older runs.
	 */
	private static final String PACKAGE_NAME =
			"com.rennelin.cl.Audioplayer_1592983236_101269e416.PlaylistManager";

	// Intent extras use a shorter prefix than actions and broadcasts.
	private static final String EXTRAS_PREFIX = "com.rennelin.cl.PlaylistManager";

	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRAS_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRAS_PREFIX + ".extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
	private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";

	// Common prefs
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms; it fits in an int, but the product is computed in int
	 * before widening, so a larger span would overflow.
	 */
	private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24; // one day in millis

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1592983236_101269e416_PlaylistManager() {
		super("Audioplayer_1592983236_101269e416_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load a playlist. If the service is already
	 * performing a task this action will be queued.
	 * 
	 * @param context
	 *            Needed to create the intent. Either the current activity or app context.
	 * @param playlistFilename
	 *            name of file to be loaded.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1592983236_101269e416_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a load started through
		// this intent never reports STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or stale; the reason is
	 * left in status and the stored preference for the caller to broadcast.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Create a loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startMillis = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing to read.

				} else {
					// Was this fresh enough?
					long loadedAge = startMillis - loader.timestamp;
					// A negative age means the stored timestamp lies in the future, for example
					// after a clock change; it is treated as stale rather than as fresh.
					if (maxAgeMillisecs > 0 && (loadedAge < 0 || loadedAge > maxAgeMillisecs)) {
						// Too old to be used.
						setStatus(PlaylistStatus.STALE);
						
					} else {
						// Use loaded playlist.
						playlist = loader.readPlaylist(this);
						// Status is set before AudioService is told, so anything that reads the
						// preference from that callback already sees FRESH.
						setStatus(PlaylistStatus.FRESH);
							
						// Save most recently loaded playlist so other threads can access it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				
			} catch (FileNotFoundException e) {
				// Checked before IOException because FileNotFoundException is a subclass, so a
				// missing file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns the current playlist.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Return the load/save status from the most recent call to this class.
	 * 
	 * @param context
	 *            Used to retrieve status from preferences. Either the current activity or app
	 *            context.
	 * @return status enum reflecting the current or most recent loading or saving state of
	 *         Playlist
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored text is
		// no longer an enum name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name must match the one used by putStatusPref.
		SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));			
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return PACKAGE_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the specified playlist to the specified file.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty or null filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Create the loader for the specified playlist.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				// Block while saving. 
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Signal that saving is complete.
				broadcastPlaylistSaved(filename);
				// Returning here keeps the error status and broadcast below for the failure paths
				// only.
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Set PlaylistStatus and broadcast an error signal.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Set the status of the most recent playlist manager action and store it as a preference.
	 * Status constants in PlaylistStatus includes error codes.
	 * 
	 * @see PlaylistStatus
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds EXTRA_STATUS in broadcasts on this instance; the preference lets other
		// components read the status through readStatus without a reference to the service.
		status = newStatus;
		putStatusPref(PREF_STATUS, newStatus);
	}

	/**
	 * Broadcast that a playlist has been saved.
	 * 
	 * @param playlistFilename
	 *            File the playlist was saved to.
	 */
	private void broadcastPlaylistSaved(
			String playlistFilename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add playlist filename to the Intent's extended data.
		localIntent.putExtra(EXTRA_FILENAME, playlistFilename);

		broadcastManager.sendBroadcast(localIntent);
	}

	private void putStatusPref(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, which is acceptable here because setStatus runs on
				// the worker thread in onHandleIntent.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error message in the form of an Intent.
	 * 
	 * @param playlistFilename
	 *            Specification for playlist to be loaded or saved.
	 * @param playlistKey
	 *            ID of the modified playlist
	 */
	private void broadcastError(String playlistFilename,
			String playlistKey) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add playlist filename, key, and status to the Intent's extended data.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistKey != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistKey);
		}

		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Use this method if you only have a context and need to know whether PlaylistManager is
	 * expanding.
	 * 
	 * @param context
	 *            Used to retrieve status from preferences.
	 * 
	 * @see isBusy
	 * @see isWriting
	 * 
	 * @return True if PlaylistManager is busy expanding, otherwise false
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean ret = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Use this method if you only have a context and need to know whether Playlist is loading or
	 * expanding.
	 * 
	 * @param context
	 *            Used to retrieve status from preferences.
	 * 
	 * @see isExpanding
	 * @see isWriting
	 * 
	 * @return True if PlaylistManager is busy loading or expanding, otherwise false
	 */
	static boolean isBusy(ContextWrapper context) {
		boolean ret = false;
		PlaylistStatus status = readStatus(context);
		// SAVING is not counted as busy here; use isWriting to include it.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Use this method if you only have a context and need to know whether Playlist is saving
	 * or expanding.
	 * 
	 * @param context
	 *            Used to retrieve status from preferences.
	 * 
	 * @see isExpanding
	 * @see isBusy
	 * 
	 * @return True if Playlist is busy saving or expanding, otherwise false
	 */
	static boolean isWriting(ContextWrapper context) {
		boolean ret = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			ret = true;
		}
		return ret;
	}

	@Override
	public void onCreate() {
		super.onCreate();
    	
		// Configure the broadcast manager; Use this manager to broadcast an Intent
		// to notify objects that the playlist is loaded.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel loading or expanding if it's in progress.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	/**
	 * Performs the action specified by the Intent parameter.
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Load a playlist by reading it from the given file.
				setStatus(PlaylistStatus.LOADING);
				
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default of one day applies; intents from
				// createLoadIntent always carry 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE); 
				
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				
				// Block until loaded or cancelled.
				Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

				// Cancellation is checked before the result, so a playlist read just before a
				// cancel is dropped and reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);

				} else if (playlist != null) {
				    // Broadcast the loaded playlist.
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						
						localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
						broadcastManager.sendBroadcast(localIntent);
					}

				} else {
					// Failed to load the specified playlist.
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Carries the reason loadPlaylist left behind: STALE, NOT_FOUND or
					// ERROR_LOADING, or LOADING when the loader was cancelled or failed without an
					// exception.
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, playlistFilename);

					broadcastManager.sendBroadcast(localIntent);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever was last loaded or expanded; with nothing loaded it
				// ends in ERROR_EXPANDING.
				Playlist playlistOriginal = currentPlaylist;
				Playlist playlistExpanded = null;

				if (playlistOriginal == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistKey = playlistOriginal.id;
				
				// The extras hold string-array resource ids; the default 0 is not a valid id, so
				// getStringArray throws when an extra is missing.
				int iFilesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int iTitlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int iDescriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int iTrackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveWhenExpanded = false;
				// A null filename also passes this check, and savePlaylist then rejects it with
				// ERROR_SAVING.
				if (! "".equals(playlistFilename)) {
					saveWhenExpanded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// Block until expanded or cancelled.
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistOriginal.id);
					return;
				} else if (playlistOriginal != null) {
					Resources res = getResources();

					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlistOriginal.id,
								playlistOriginal.name);
						if (expander != null) {
							String[] files = res
									.getStringArray(iFilesResource);
							String[] titles = res
									.getStringArray(iTitlesResource);
							String[] descriptions = res
									.getStringArray(iDescriptionsResource);
							String[] trackTypes = res
									.getStringArray(iTrackTypesResource);
							
							expander.description = playlistOriginal.description;
							expander.author = playlistOriginal.author;
							expander.category = playlistOriginal.category;
							expander.imageUrl = playlistOriginal.imageUrl;
							
							playlistExpanded = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// The cancel check follows the expand call so that a cancel arriving during the
				// blocking expand is still reported.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistKey);

				} else {
					if (playlistExpanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Let the audio service know about the expansion.
						AudioService.onPlaylistExpanded(playlistExpanded);
						
						// Signal that the playlist has been expanded.
						if (playlistExpanded != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// and before any save.
							currentPlaylist = playlistExpanded;

							// Add supplied playlist key to the Intent's extended
							// data.
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);

							broadcastManager.sendBroadcast(localIntent);
						}

						if (saveWhenExpanded) {
							// The final status comes from savePlaylist, so a failed save leaves
							// ERROR_SAVING even though the expansion succeeded.
							savePlaylist(playlistExpanded, playlistFilename);
							// savePlaylist sets status when it finishes
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistKey);
					}
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// Write the current playlist to the given file.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// handled by onStartCommand
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent != null ? intent.getAction() : null;
		// Cancel is handled here, on the main thread, because IntentService queues intents;
		// handling it in onHandleIntent would wait for the running task to finish.
		if (ACTION_CANCEL.equals(action)) {
			// The flag is never reset, so every intent already queued on this instance also ends
			// as cancelled.
			cancelled = true;
			if (loader != null) {
				// Allow thread to finish, update status, and broadcast error.
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				// Allow thread to finish, update status, and broadcast error.
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
