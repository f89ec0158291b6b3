/*
 * Runs playlist loading, expansion and saving as queued background work: each intent's action
 * picks a branch in onHandleIntent, which calls loadPlaylist or savePlaylist, or builds an
 * expanded playlist from four string-array resources, and then reports the outcome as a local
 * broadcast. Each step records a PlaylistStatus through setStatus, which keeps it in a field and
 * also commits it to private shared preferences, so static helpers such as isExpanding can read it
 * from any context without a service instance. A successful load or expansion replaces the static
 * currentPlaylist shared by all callers, and a save request reads from it. Cancel intents are
 * caught in onStartCommand before they are queued, and they set volatile flags that the worker
 * thread checks after loading or expanding.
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

public class Audioplayer_1592983534_142a42aabf_PlaylistManager extends IntentService {

	/**
	 * The request actions (LOAD, SAVE, EXPAND, CANCEL) and the broadcast actions below are all
	 * built from getActionPrefix, so a receiver's filter must match the full prefixed strings.
	 */
	public static final String ACTION_LOAD_PLAYLIST              =
		                        getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST              =
		                        getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST            =
		                        getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL                     =
		                        getActionPrefix() + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED            =
		                        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED          =
                                getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED             =
                                getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED        =
                                getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR                      =
                                getActionPrefix() + "broadcast.ERROR";
	/**
	 * EXTRA_STATUS carries a PlaylistStatus constant name, taken from the status field when an
	 * error or not-loaded broadcast is built.
	 */
	public static final String EXTRA_STATUS                      =
                                "com.rennelin.cl.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME                    =
                                "com.rennelin.cl.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS           =
                                "com.rennelin.cl.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID                =
	                            "com.rennelin.cl.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID               =
	                            "com.rennelin.cl.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID         =
	                            "com.rennelin.cl.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID          =
                                "com.rennelin.cl.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING        =
                                "com.rennelin.cl.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID                 =
                                "com.rennelin.cl.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * saveStatus writes under this file and key, and readStatus reads from the same ones; both
	 * must use the same pair.
	 */
	private static final String SHARED_PREFERENCES_NAME          =
                                    "com.rennelin.cl.Audioplayer_1592983534_142a42aabf.PlaylistManager";
	private static final String STATUS_KEY                       = "STATUS";
	/**
	 * This is the maximum age used when a load intent has no EXTRA_MAX_AGE_MILLISECS: 86400000 ms
	 * is 24 hours.
	 */
	private static final long MSECS_ONE_DAY                      = 86400000L;

	private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and touch
	 * them while onHandleIntent uses them on the worker thread; each load or save replaces the
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean stopRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The playlist currently loaded into the app.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1592983534_142a42aabf_PlaylistManager() {
		super("Audioplayer_1592983534_142a42aabf_PlaylistManager");
	}

//    Creates a playlist load intent with a filename.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                                    Audioplayer_1592983534_142a42aabf_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero switches off the age test in loadPlaylist, which only runs when the maximum is
		// above zero, so a saved playlist of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns the read playlist only when loading is neither cancelled nor failed and the age
	 * check passes; otherwise it returns null, and the status gives the reason (STALE, NOT_FOUND
	 * or ERROR_LOADING). A loader that reports cancel or failure without throwing leaves the
	 * status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before load, so the time spent loading is not counted in the
				// age.
				long now = System.currentTimeMillis();
//              Load the playlist
				playlistLoader.load(this, filename);
//              Don't continue if the playlistLoader was cancelled or
//              if it failed to load properly.
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
//                  Check if the playlist is too old to use.
	                long ageMillisecs = now - playlistLoader.timestamp;
	                // With a maximum of 86400000 and a timestamp 90000000 ms before now, the age
	                // is above the maximum, so the playlist is STALE. A timestamp later than now
	                // gives a negative age, which is also STALE. A maximum of 0 skips both tests.
	                if (maxAgeMillisecs > 0
	                    && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
		                setStatus(PlaylistStatus.STALE);
	                } else {
		                // The playlist is read only after the age check, and AudioService is told
		                // about it before the caller broadcasts the result.
		                playlist = playlistLoader.readPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
		                AudioService.onPlaylistLoaded(playlist);
	                }
                }
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// for NOT_FOUND to stay separate from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
    /**
     * Retrieves any saved status of the PlaylistManager.
     * @param contextWrapper The current app context from which the status
     *                       is to be read.
     * @return The status of the PlaylistManager.
     */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		final String defaultName = PlaylistStatus.UNKNOWN.name();
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper
				.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		// With no stored status, UNKNOWN is returned. A stored value is a name() written by
		// saveStatus, so valueOf maps it back to the same constant.
		if (settings != null && settings.contains(STATUS_KEY)) {
			String name = settings.getString(STATUS_KEY, defaultName);
			playlistStatus = PlaylistStatus.valueOf(name);
		}
		return playlistStatus;
	}

    /**
     * The action constants call this during static initialisation, so it returns a plain literal
     * that depends on no instance state.
     */
    public static String getActionPrefix() {
        return "com.rennelin.cl.Audioplayer_1592983534_142a42aabf.PlaylistManager.";
    }
    /**
     * Makes the specified playlist the current one for the app.
     * @param playlist The playlist to be loaded.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
	 * ACTION_ERROR broadcast carrying the filename. Only a completed save sets SAVED and
	 * broadcasts ACTION_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here keeps the error status and error broadcast below from running
                    // after a successful save.
                    return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    /** 
     * Sets the current status of the PlaylistManager, both preserving
     * it as well as making it globally available so that it can be 
     * accessed via readStatus();
     * @param newStatus The new status for the PlaylistManager.
     */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first, so a broadcast built right after reads the new status. commit
		// writes synchronously, so readStatus elsewhere sees the new value once this returns.
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(ACTION_PLAYLIST_SAVED);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(EXTRA_FILENAME, filename);
		// LocalBroadcastManager delivers only to receivers registered in this app's process.
		broadcastManager.sendBroadcast(messageIntent);
	}
	private void saveStatus(String name, PlaylistStatus playlistStatus) {
		SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME,
				                                MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(name, playlistStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(ACTION_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a cancel from a failure, for example
		// CANCELLED_LOADING versus ERROR_SAVING. The filename and id are added only when the
		// caller has them.
		messageIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			messageIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(messageIntent);
	}

//      Gets the currently loaded playlist.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

//  Identifies whether a playlist is being expanded.
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Like the other status helpers, this reads the persisted status, so it needs only a
		// context and no running service.
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
			    || status == PlaylistStatus.EXPANDING);
	}
//	Indicates whether playlist is saving or expanding.
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This is set before any intent is handled; every broadcast helper sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		// A loader is marked cancelled only when the status is not SAVING, so a save in progress
		// is left alone. A pending or running expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
			 && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
        if (playlistExpander != null && (playlistExpander.isPending()  || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// This runs on the IntentService worker thread, one queued intent at a time, in
			// arrival order.
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored before the filename is checked, so readers see it even for a
				// request that is then rejected.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, MSECS_ONE_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A stop request, a cancelled loader or a cancelled expander turns the result
					// into CANCELLED_LOADING with an error broadcast, even when a playlist was
					// read.
					if (stopRequested || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
                    broadcastSuccessOrFailureLoadingPlaylist(playlist, filename);
                    return;
				}
				// This is reached only when the filename is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				// Expansion starts from the static current playlist; when there is none, the else
				// branch reports ERROR_EXPANDING with no id.
				if (currentPlaylist != null) {
					// The id is kept up front so the error broadcasts below can name the playlist.
					String expandingPlaylistId = currentPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int radioUrlsResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename
					           = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off whatever the extra says; a null filename
					// still lets the extra decide, and savePlaylist then ends in ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) ?
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
								false;
					Playlist expandedPlaylist = null;
	                // stopRequested is checked only once, before building; a cancel that arrives
	                // later shows up as the expander's cancelled state, which is checked
	                // afterwards.
	                if (stopRequested) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	// Stopped before expanding: reported once, with nothing left to do.
	                	broadcastError(null, currentPlaylist.id);
	                	return;
	                }
	                else {
	                	Resources resources = getResources();
	                	if (resources != null) {
//	                      Create a new expander and expand the playlist
//	                      from the given resource arrays.
	                		playlistExpander =
	                			new Playlist.PlaylistExpander(currentPlaylist.id,
	                                                 currentPlaylist.name);
	                		if (playlistExpander != null) {
		                		// The four arrays are passed to expand in this order: urls,
		                		// titles, descriptions, track types.
		                		String[] radioUrls = resources.getStringArray(
		                				              radioUrlsResId);
		                		String[] titles = resources.getStringArray(
	                                           titlesResId);
		                		String[] descriptions = resources.getStringArray(
	                                           descriptionsResId);
		                		String[] trackTypes = resources.getStringArray(
	                                           trackTypesResId);
		                		// The descriptive fields are copied so the expanded playlist keeps
		                		// those of the playlist it came from.
		                		Playlist.PlaylistExpander expander = playlistExpander;
		                		expander.description = currentPlaylist.description;
		                		expander.imageUrl = currentPlaylist.imageUrl;
		                		expander.author = currentPlaylist.author;
		                		expander.category = currentPlaylist.category;
		                		expandedPlaylist =
		                			expander.expand(radioUrls, titles,
		                                    descriptions, trackTypes).build();
	                		}
	                	}
	                }
	                // Cancellation is checked before success, so an expander cancelled by
	                // onStartCommand or onDestroy reports CANCELLED_EXPANDING even if a playlist
	                // was built.
	                if (playlistExpander != null && playlistExpander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, expandingPlaylistId);
	                }
	                else if (expandedPlaylist != null) {
	                	// AudioService is told first, then the broadcast makes the playlist
	                	// current. The optional save is given expandedPlaylist directly.
	                	setStatus(PlaylistStatus.EXPANDED);
	                	AudioService.onPlaylistExpanded(expandedPlaylist);
	                	broadcastPlaylistExpanded(expandedPlaylist);
	                	if (saveAfterExpanding) {
	                		savePlaylist(expandedPlaylist, filename);
	                	}
	                }
					else {
						// This is reached when getResources returned null or the build produced no
						// playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again and handles a null current playlist by reporting
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();

				final String filename = intent.getStringExtra(
						                           EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}

			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, before it joins the worker queue,
		// so a cancel reaches the running job at once instead of waiting behind it. The cancel
		// intent still goes to super and later reaches the empty CANCEL branch.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
                stopRequested = true;
                if (playlistLoader != null) {
					   // Ensure that the PlaylistLoader is stopped
					   playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
				// After stopSelf, onDestroy repeats the cancel on any loader and expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

//	Broadcasts the expanded playlist and makes it the current one.
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist becomes current before sending, so a receiver calling getCurrentPlaylist
		// gets the expanded one; only its id travels in the intent.
		currentPlaylist = playlist;
		messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(messageIntent);
	}

//	Broadcasts with an intent the successful playlist loading,
//	or the lack thereof.
	private void broadcastSuccessOrFailureLoadingPlaylist(
                                   Playlist playlist, String filename) {
		if (playlist != null) {
			Intent messageIntent = new Intent();
			messageIntent.setAction(ACTION_PLAYLIST_LOADED);
			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with expansion, the playlist is made current before the broadcast, and receivers
			// get only the filename and id.
			currentPlaylist = playlist;
			if (filename != null) {
				messageIntent.putExtra(EXTRA_FILENAME, filename);
			}
			messageIntent.putExtra(EXTRA_PLAYLIST_ID,
                                			playlist.id);
			broadcastManager.sendBroadcast(messageIntent);
		}
//		The playlist could not be loaded.
		else {
			Intent messageIntent = new Intent();
			messageIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status tells why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or still
			// LOADING when the loader failed without throwing.
			messageIntent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				messageIntent.putExtra(EXTRA_FILENAME, filename);
			}
			broadcastManager.sendBroadcast(messageIntent);
		}
	}
}
