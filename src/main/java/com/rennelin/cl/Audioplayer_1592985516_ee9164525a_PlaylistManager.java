/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. It also persists the latest PlaylistStatus in private shared
 * preferences, so other components can poll it through readStatus and its helpers. A load reads a
 * file through Playlist.PlaylistLoader, checks the file's age and stores the result as the static
 * current playlist. An expand builds a new playlist from four string-array resources on top of
 * that current playlist and may save it, and a save writes the current playlist to a named file.
 * Expand and save therefore need a load or a setCurrentPlaylist call first, while cancel is
 * handled early in onStartCommand.
 */
package com.rennelin.cl;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592985516_ee9164525a_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.rennelin.cl.Audioplayer_1592985516_ee9164525a.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.rennelin.cl.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.rennelin.cl.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.rennelin.cl.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rennelin.cl.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rennelin.cl.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.rennelin.cl.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.rennelin.cl.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rennelin.cl.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_STATUS = "com.rennelin.cl.PlaylistManager.extra.STATUS";
	private static final String SHARED_PREFS_FILE = "com.rennelin.cl.Audioplayer_1592985516_ee9164525a.PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
	/**
	 * Used only when a load intent lacks the max-age extra: 24*60*60*1000 = 86,400,000 ms, which
	 * still fits in the int arithmetic before widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand and read by the worker thread, hence volatile; it is never cleared
	 * within an instance, so once set, later load and expand requests handled by the same instance
	 * report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status; setStatus keeps it and the preference in step, and error
	 * and not-loaded broadcasts carry its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the loaded or expanded playlist survives between service instances and is
     * reachable from other classes through the static accessors.
     */
    private static Playlist currentPlaylist;
	
	public Audioplayer_1592985516_ee9164525a_PlaylistManager() {
        super(Audioplayer_1592985516_ee9164525a_PlaylistManager.class.getSimpleName());
    }
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Reads the persisted value rather than the instance field, so callers outside the service see
	 * the last committed status; UNKNOWN when the key is absent, and valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(SHARED_PREFS_KEY_STATUS)) {
    			result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return result;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * True only for LOADING or EXPANDING; every other status, UNKNOWN included, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	boolean result = false;
    	PlaylistStatus status = readStatus(context);
    	switch (status) {
    		case LOADING:
    		case EXPANDING:
    			result = true;
    			break;
    		default:
    			break;
    	}
    	return result;
    }
    
    
    /**
     * True only for SAVING or EXPANDING; every other status gives false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	boolean result = false;
    	PlaylistStatus status = readStatus(context);
    	switch (status) {
    		case SAVING:
    		case EXPANDING:
    			result = true;
    			break;
    		default:
    			break;
    	}
    	return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Sets max age 0, which loadPlaylist treats as no limit, so a file loaded with this intent is
	 * accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592985516_ee9164525a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Receivers learn the failing stage from the status name; filename and playlist id are
	 * attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so the status is on disk before the following broadcast and any
	 * readStatus call elsewhere sees it.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
    
    /**
     * Every status change goes through here so the field and the preference never disagree.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(SHARED_PREFS_KEY_STATUS, status);
    }
	
	/**
	 * Returns a playlist only when the loader finished uncancelled and unfailed with a fresh
	 * enough timestamp; otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or left as
	 * the caller's LOADING if the loader was cancelled or reported failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			
			try {
				// Taken before the load so age is measured from the request time, not from when
				// reading ended.
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMillis = startTime - loader.timestamp;
					
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms before start, age
					// exceeds the limit and the result is STALE with null; a negative age, a
					// timestamp after start, is rejected unless maxAge is 0 or less.
					if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

                        // The audio service is told before onHandleIntent publishes the playlist
                        // as current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * A null playlist or a null or empty filename falls straight to ERROR_SAVING; success returns
	 * early, so the error tail runs only on bad input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
		
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so onDestroy and a cancel request see this saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
			
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this manager, so it must exist before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone so a save in progress is not cut off;
		// otherwise an active loading or saving loader is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra gives the 24-hour default; createLoadIntent always supplies 0,
				// meaning no limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				
				// Rejected before any loader is created, so no loader state is touched.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Any cancel source overrides the outcome, so a playlist returned just as cancel
				// arrived is discarded rather than published.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Published as current before the broadcast so receivers calling
                            // getCurrentPlaylist get this playlist.
                            Audioplayer_1592985516_ee9164525a_PlaylistManager.setCurrentPlaylist(playlist);

							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// The status name tells receivers why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING after a loader failure.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				String playlistId = null;
				Playlist expandedPlaylist = null;
				
				int trackTypesResId = 0;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				boolean saveAfterExpanding = false;

				
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = currentPlaylist.id;

					// All four resource ids must be supplied; the default 0 is not a valid
					// resource id, and getStringArray throws Resources.NotFoundException for it.
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					String saveFilename  = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, for example, but savePlaylist then rejects
					// it and reports ERROR_SAVING after the expanded broadcast.
					saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								
								// Kept in the field so onStartCommand and onDestroy can cancel it
								// while expand runs.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (expander != null) {
									
									// Get the contents of the resource arrays (raw files, titles, etc.).
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									// Set some default values for the expanded tracks.
									expander.author = currentPlaylist.author;
									expander.imageUrl = currentPlaylist.imageUrl;
									expander.description = currentPlaylist.description;
									expander.category = currentPlaylist.category;
									
									// Expand the playlist with the tracks in the resource arrays.
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// A cancel that arrived during expand or build wins over any expanded
					// result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							// Status becomes EXPANDED before the audio service and receivers hear
							// of the result.
							setStatus(PlaylistStatus.EXPANDED);

                            // The service is notified with the expanded playlist, which becomes
                            // current just below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaces the loaded playlist as current, so a later SAVE request
                                // writes the expanded version.
                                Audioplayer_1592985516_ee9164525a_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							
							// Runs synchronously after the expanded broadcast, so receivers see
							// EXPANDED first, then SAVED or an error.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, saveFilename);
							}
							
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; this earlier write marks the status even
				// when savePlaylist rejects its input.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlistToSave = getCurrentPlaylist();
				String saveFilename  = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, saveFilename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs before the intent reaches the worker queue, so cancel affects
			// work already running; the intent is still passed to super and queued, where
			// onHandleIntent does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any still-active loader or expander
				// again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
