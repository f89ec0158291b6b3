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

/** PlaylistManager
 *
 * IntentService for loading, expanding and saving a serialized Playlist.
 *
 * The outcome of every request is stored as a PlaylistStatus in shared preferences
 * and reported back through local broadcasts.
 *
 */
public class Audioplayer_1592983837_b770965846_PlaylistManager extends IntentService {

	private static final String acClassSimpleName =
		Audioplayer_1592983837_b770965846_PlaylistManager.class.getSimpleName();
	
	/**
	 * Event broadcast manager
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The actions prefix used in intents directed at the playlist manager 
	 * and the status broadcasted back
	 */	
	final private static String ACTION_PREFIX = 
		"com.rennelin.cl.Audioplayer_1592983837_b770965846.PlaylistManager.";

	/**
	 * The actions directed at the playlist manager
	 */
	final private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	final private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	final private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	final private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * The event notifications broadcasted back
	 */
	final private static String ACTION_PLAYLIST_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final private static String ACTION_PLAYLIST_EXPANDED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final private static String ACTION_PLAYLIST_SAVED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final private static String ACTION_PLAYLIST_NOT_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; 
	final private static String ACTION_ERROR = 
		ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * The extras passed in the directed intent
	 */
	final public static String EXTRA_FILES_RES_ID = 
		"com.rennelin.cl.PlaylistManager.extra.FILES_RES_ID";

	final public static String EXTRA_TITLES_RES_ID = 
		"com.rennelin.cl.PlaylistManager.extra.TITLES_RES_ID";

	final public static String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.rennelin.cl.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * The track types array resource ID passed in the directed intent
	 */
	final public static String EXTRA_TRACK_TYPES_RES_ID = 
		"com.rennelin.cl.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The filename passed in the directed intent
	 */
	final public static String EXTRA_FILENAME = 
		"com.rennelin.cl.PlaylistManager.extra.FILENAME";

	/**
	 * The playlist Id passed in the event notification intent
	 */
	final private static String EXTRA_PLAYLIST_ID = 
		"com.rennelin.cl.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The status passed in the event notification
	 */
	final private static String EXTRA_STATUS = 
		"com.rennelin.cl.PlaylistManager.extra.STATUS";

	/** 
	 * The parameter passed in the directed intent, for the expansion
	 */
	final private static String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.rennelin.cl.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The parameter passed in the directed intent that specifies the maximum
	 * age in milliseconds for which a saved playlist may remain "fresh"
	 * and not require updating after being reloaded.
	 */
	final private static String EXTRA_MAX_AGE_MILLISECS = 
		"com.rennelin.cl.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The shared preferences for the playlist manager
	 */
	final private static String PLAYLIST_MANAGER_SHARED_PREFERENCES =
		"com.rennelin.cl.Audioplayer_1592983837_b770965846.PlaylistManager";
	/**
	 * Preference parameters
	 */
	final private static String PREF_STATUS = "STATUS";

	/**
	 * Default playlist maximum age for reloading without updating
	 */
	final private static int DEFAULT_MAX_TRACK_AGE_HOURS = 24;

	/**
	 * The current Playlist Status, and the cached loader and expander that provide it
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Flag that is set to indicate that processing should be cancelled
	 */
	private volatile boolean cancelled;

	/**
	 * The current playlist as last loaded or expanded.
	 */
	private static Playlist cacCurrentPlaylist;

	/** Playlist Manager constructor
	 * 
	 * Called when the IntentService is first constructed.
	 * 
	 */
	public Audioplayer_1592983837_b770965846_PlaylistManager() {
		// The simple class name doubles as the worker thread name that IntentService gives its
		// background thread.
		super(acClassSimpleName);
    }

	/** createLoadIntent
	 *
	 * Static method to create a load intent with the filename parameter
	 * to send to the service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
			Audioplayer_1592983837_b770965846_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero maximum age disables the freshness check in loadPlaylist, so intents built here
		// never report STALE; only callers that omit this extra get the 24-hour default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** loadPlaylist
	 * 
	 * Used to load a serialized playlist from the file
	 *
	 * @param Filename is a filename that identifies the playlist saved
	 * @param MaxAgeMS is the maximum age for reloading a saved playlist,
	 * or 0 for no limit
	 * @return the loaded Playlist, or null
	 */
	private Playlist loadPlaylist(String Filename, long MaxAgeMS) {

		Playlist lacPlaylist = null;
		// Assigning the field rather than a local lets onStartCommand and onDestroy reach this
		// loader to mark it cancelled while loading runs on the worker thread.
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus lenStatus = PlaylistStatus.UNKNOWN;
			try {
				/**
				 * Get the current time, and load the saved playlist file
				 */
				long lmCurTimeMS = System.currentTimeMillis();
				loader.load(this, Filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The age is measured from the time taken before loading began, so a slow read
					// does not count against the playlist.
					long lmMSAge = lmCurTimeMS - loader.timestamp;
					/**
					 * A negative age is treated as stale as well.
					 */
					if (MaxAgeMS > 0 && (lmMSAge < 0 || lmMSAge > MaxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
						// Returning null here leaves the status at STALE, which the caller then
						// reports in the NOT_LOADED broadcast.
						return lacPlaylist;
					}
					lacPlaylist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(lacPlaylist);
				}
				// When the loader was cancelled or failed this returns null without changing the
				// status, which stays at LOADING as set by the caller.
				return lacPlaylist;
			} catch (FileNotFoundException e) {
				lenStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				lenStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only after an exception; a missing file is reported as NOT_FOUND rather than
			// as a load error.
			setStatus(lenStatus);
		}
		return lacPlaylist;
	}

	/** getStatus
	 * 
	 * Get the playlist status from shared preferences
	 * 
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus lenStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences lacSettings = 
				context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, 
						Context.MODE_PRIVATE);
		if (lacSettings != null &&
			lacSettings.contains(PREF_STATUS)) {
			String lacStatus = lacSettings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
			lenStatus = PlaylistStatus.valueOf(lacStatus);
		}
		return lenStatus;
	}

    /** getActionPrefix
     * 
     * Get the action constant prefix used by the playlist manager
     * 
     * @return the action prefix as a static String
     */
    static public String getActionPrefix() {
    	return ACTION_PREFIX;
    }

	/** setCurrentPlaylist
	 * 
	 * Set the current playlist, which can be the result of loading.
	 * 
	 * @param thePlaylist
	 *            The newly loaded, or expanded playlist
	 */
	static void setCurrentPlaylist(Playlist thePlaylist) {
		Audioplayer_1592983837_b770965846_PlaylistManager.cacCurrentPlaylist = thePlaylist;
	}

	/** savePlaylist
	 * 
	 * Used to save a serialized playlist to file
	 *
	 * @param playlist is the playlist to be saved
	 * @param Filename is a filename that identifies the playlist to be saved
	 */
	private void savePlaylist(Playlist playlist, String Filename) {

		/** 
		 * If the playlist is null or the save filename passed in 
		 * is null or empty, report ERROR_SAVING
		 */
		PlaylistStatus lenStatus = PlaylistStatus.ERROR_SAVING;
		if (playlist != null && 
			Filename != null && 
			!"".equals(Filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced, so a cancel arriving now marks this save loader and
			// not any earlier load.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, Filename);
					lenStatus = PlaylistStatus.SAVED;
				} catch (IOException e) {
					e.printStackTrace();
					lenStatus = PlaylistStatus.ERROR_SAVING;
				}
			}
		}
		// Every outcome, including null playlist or empty filename, is persisted and broadcast
		// exactly once.
		setStatus(lenStatus);
		if (lenStatus == PlaylistStatus.SAVED) {
			broadcastPlaylistSaved(Filename);
		} else {
			// The error broadcast carries the status just stored, ERROR_SAVING here.
			broadcastError(Filename, null);
		}
	}

	/** setStatus
	 * 
	 * Store the current playlist status in shared preferences
	 * 
	 * @param status The playlist status to store
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is kept both in memory for this instance and in preferences so static queries
		// from other components can read it.
		saveStatus(PREF_STATUS, status);
	}

	/** broadcastPlaylistSaved
	 * 
	 * Broadcasts an intent with the ACTION_PLAYLIST_SAVED action and the file name passed in.
	 * 
	 * @param theFileName the filename under which the playlist was saved
	 */
    private void broadcastPlaylistSaved(String theFileName) {
		Intent lacIntent = new Intent();
		lacIntent.setAction(ACTION_PLAYLIST_SAVED);
		lacIntent.addCategory(Intent.CATEGORY_DEFAULT);	
    	lacIntent.putExtra(EXTRA_FILENAME, theFileName); 
    	broadcastManager.sendBroadcast(lacIntent);
    }

    /** saveStatus
     * 
     * Save the current playlist status in shared preferences
     * 
     * @param key the shared preferences parameter key
     * @param status the playlist status to store
     */
    private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences lacSettings = 
    			getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    	if (lacSettings != null) {
            SharedPreferences.Editor editor = lacSettings.edit();
    	    if (editor != null) {
    	    	editor.putString(key, status.name());
    	    	// commit writes synchronously so getStatus called right after sees the new value.
    	    	editor.commit();
    	    }
    	}
    }

    /** broadcastError
     * 
     * Broadcasts an intent with the ACTION_ERROR action and the current status,
     * plus the optional extras passed in.
     * 
     * @param theFileName an optional filename
     * @param theObjectId an optional playlist ID
     */
    private void broadcastError(String theFileName, String theObjectId) {
		Intent lacIntent = new Intent();
		lacIntent.setAction(ACTION_ERROR);
		lacIntent.addCategory(Intent.CATEGORY_DEFAULT);	
    	// The status sent is whatever setStatus stored last, so callers must set the status before
    	// broadcasting.
    	lacIntent.putExtra(EXTRA_STATUS, this.status.name()); 
    	if (theFileName != null) {
	    	lacIntent.putExtra(EXTRA_FILENAME, theFileName); 
    	}
    	if (theObjectId != null) {
	    	lacIntent.putExtra(EXTRA_PLAYLIST_ID, theObjectId); 
    	}
    	broadcastManager.sendBroadcast(lacIntent);
    }

	/** getCurrentPlaylist
	 * 
	 * Get the current playlist
	 * 
	 * @return Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return cacCurrentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper theContext) {
		PlaylistStatus lenStatus = getStatus(theContext);
		return (lenStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper theContext) {
		PlaylistStatus lenStatus = getStatus(theContext);
		// EXPANDING counts as loading as well, so isLoading is true during either phase.
		return (lenStatus == PlaylistStatus.LOADING ||
			lenStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper theContext) {
		PlaylistStatus lenStatus = getStatus(theContext);
		return (lenStatus == PlaylistStatus.SAVING ||
			lenStatus == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);	
    }
 
	/** onDestroy
     *
     * Called when the IntentService is terminated
     *
     */
	@Override
	public void onDestroy() {
		// A running save is not cancelled on destroy, so the file is not left half written by this
		// path.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || 
					loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || 
				expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
 
	/** onHandleIntent
     *
     * @param intent Popped from the service's queue
     *
     * Called with a queued intent when the queue is not empty.
     *
     * This method checks the incoming intent action against "action.LOAD" or
     * "action.EXPAND" or "action.SAVE" or "action.CANCEL"
     * and acts upon it accordingly.
     */
    @Override
	protected void onHandleIntent(Intent intent) {

    	if (intent == null) {
    		// Nothing to handle
			return;
		} else {

			final String lacAction = intent.getAction();
			/**
			 * On receipt of an Intent with the ACTION_LOAD action, get the filename and
			 * maximum age (in milliseconds) from the intent extras, and begin 
			 * loading the serialized playlist.
			 */
	        if (ACTION_LOAD.equals(lacAction)) {

	        	setStatus(PlaylistStatus.LOADING);
				final String lacFilename = 
					intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent: 24 * 3600 * 1000 =
				// 86400000 ms.
				final long lmMaxAgeMS =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_TRACK_AGE_HOURS * 3600L * 1000L);

				if (lacFilename == null || "".equals(lacFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(lacFilename, null);
				} else {
		            /**
		             * Load the playlist from file with the passed in filename and maximum age
		             */
		        	final Playlist lacLoadedPlaylist = loadPlaylist(lacFilename, lmMaxAgeMS);
		        	
		        	/**
		        	 * If we were asked to cancel loading, broadcast that we cancelled loading.
		        	 */
		        	if (cancelled || 
		        		(this.loader != null &&
		        			 this.loader.isCancelled()) ||
		        		(this.expander != null &&
	        	        	 this.expander.isCancelled())) {
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	/**
			        	 * Broadcast the status of cancelling playlist load
			        	 */
		        		broadcastError(lacFilename, null);
		        	} else {
			        	if (lacLoadedPlaylist == null) {
					    	/**
					    	 * Send the NOT_LOADED notification with the current status
					    	 */
				        	final Intent lacIntent = new Intent();
				        	lacIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				        	lacIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	lacIntent.putExtra(EXTRA_STATUS, status.name());	
					    	lacIntent.putExtra(EXTRA_FILENAME, lacFilename);
				        	broadcastManager.sendBroadcast(lacIntent);
			        	} else {
			    			if (lacLoadedPlaylist != null) {
		
					        	/**
					        	 * Send an event notification that loading has succeeded 
					        	 * along with the ID of the loaded Playlist
					        	 */
					        	Intent lacIntent = new Intent();
					        	lacIntent.setAction(ACTION_PLAYLIST_LOADED);
					        	lacIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        	// The static current playlist is replaced only on success, so a
					        	// failed load keeps the previous one.
					        	setCurrentPlaylist(lacLoadedPlaylist);
					        	lacIntent.putExtra(EXTRA_FILENAME, lacFilename);
					        	lacIntent.putExtra(EXTRA_PLAYLIST_ID, lacLoadedPlaylist.id);
					        	broadcastManager.sendBroadcast(lacIntent);
			    			}
			        	}
		        	}
				}

	        /**
	         * On receipt of an Intent with the ACTION_EXPAND action, get the resource arrays
	         * from the intent extras, and expand the current playlist with them.
	         */
			} else if (ACTION_EXPAND.equals(lacAction)) {

				setStatus(PlaylistStatus.EXPANDING);
				/**
				 * Read the current Playlist. This Playlist is the result of load or expand.
				 */
				Playlist lacCurrentPlaylist = getCurrentPlaylist();
				if (lacCurrentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	/**
		        	 * Send the error status code to the activity
		        	 */
					broadcastError(null, null);
				} else {
					/**
					 * Grab the to-be-expanded Playlist ID from the current playlist
					 * and get the resource ID's of the string arrays describing
					 * the tracks, and the save filename.
					 * Also, check for the SAVE_AFTER_EXPANDING parameter in the intent extras.
					 */
					final String lacPlaylistId = lacCurrentPlaylist.id;
					final int lmFilesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int lmTitlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int lmDescriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int lmTrackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String lacFileName = 
						intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename yields null, which is not equal to "", so saving is
					// requested and savePlaylist then reports ERROR_SAVING.
					final boolean lmSaveAfterExpanding = 
						(!"".equals(lacFileName)
						&&
	             		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					/**
					 * Create the new expanded playlist
					 */
					Playlist lacExpandedPlaylist = null; 
					// A cancel that came before expansion starts skips building the expander
					// entirely.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	/**
			        	 * Broadcast the cancellation along with the playlist ID
			        	 */
						broadcastError(null, lacCurrentPlaylist.id);
						return;
					} else if (lacCurrentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							/**
							 * Create the expander for the current playlist
							 */
							this.expander = new Playlist.PlaylistExpander(lacCurrentPlaylist.id, lacCurrentPlaylist.name);
							if (expander != null) {
								/**
								 * Read the resource arrays of filenames, titles, descriptions
								 * and track types
								 */
								final String[] files = resources.getStringArray(lmFilesResId);
								final String[] titles =	resources.getStringArray(lmTitlesResId);
								final String[] descriptions = resources.getStringArray(lmDescriptionsResId);
								final String[] trackTypes = resources.getStringArray(lmTrackTypesResId);
								/** 
								 * Copy the current playlist author and category, image url
								 * and description to the expander
								 */
								expander.author = lacCurrentPlaylist.author;
								expander.category = lacCurrentPlaylist.category;
								expander.imageUrl = lacCurrentPlaylist.imageUrl;
								expander.description = lacCurrentPlaylist.description;
								/**
								 * Expand the passed in arrays and create a new Playlist
								 */
								lacExpandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					/** 
					 * If we were asked to cancel before expansion completed or 
					 * are being asked to cancel now, no Playlist is returned. 
					 */
					if ((this.expander != null &&
							this.expander.isCancelled())
						 ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	/**
			        	 * Broadcast the cancellation along with the playlist ID
			        	 */
						broadcastError(null, lacPlaylistId);
					} else if (lacExpandedPlaylist != null) {
			        	setStatus(PlaylistStatus.EXPANDED);
			        	/**
						 * Notify the audio service with the playlist that was expanded
						 */
						AudioService.onPlaylistExpanded(lacExpandedPlaylist);
						if (lacExpandedPlaylist != null) {
							/**
							 * Broadcast a playlist expanded event along with the playlist ID
							 */
							final Intent lacIntent = new Intent();
				        	lacIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				        	lacIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	setCurrentPlaylist(lacExpandedPlaylist);
				        	lacIntent.putExtra(EXTRA_PLAYLIST_ID, lacExpandedPlaylist.id);
				        	broadcastManager.sendBroadcast(lacIntent);
						}
						/**
						 * If the SAVE_AFTER_EXPANDING argument was set, save the expanded 
						 * playlist under the filename passed in.
						 */
						if (lmSaveAfterExpanding) {
							// Saving runs on this same worker thread after the EXPANDED broadcast,
							// so the status then moves on to SAVING and SAVED or ERROR_SAVING.
							savePlaylist(lacExpandedPlaylist, lacFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	/**
			        	 * Broadcast an error, as no expanded playlist was created
			        	 */
						broadcastError(null, lacPlaylistId);
					}
				}

			/**
			 * On receipt of an Intent with the ACTION_SAVE action, save the current
			 * Playlist to file
			 */
	        } else if (ACTION_SAVE.equals(lacAction)) {

				// savePlaylist sets SAVING again itself; this early set marks the state even when
				// the inputs fail validation.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audioplayer_1592983837_b770965846_PlaylistManager.getCurrentPlaylist(), 
						intent.getStringExtra(EXTRA_FILENAME));
				
			/**
			 * The ACTION_CANCEL action is handled in onStartCommand.
			 */
	        } else if (ACTION_CANCEL.equals(lacAction)) {
	        }
		}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	/** 
    	 * The cancelled flag is set to true to indicate that processing 
    	 * should be cancelled, the loader is marked as cancelled and the
    	 * expander is cancelled. Then stopSelf() is called to stop the service.
    	 */
		if (intent != null &&
			(ACTION_CANCEL.equals(intent.getAction()))) {
			// onStartCommand runs on the main thread while onHandleIntent may be busy on the
			// worker, so the flags set here are volatile and checked by the worker.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The cancel intent is still queued by the super call below, and onHandleIntent
			// ignores it.
			stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
    }
}
