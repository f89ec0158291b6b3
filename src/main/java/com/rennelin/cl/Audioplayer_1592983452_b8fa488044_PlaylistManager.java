/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist with entries from string-array resources, or saves the current playlist to
 * a file, as the intent's action selects. Each of these steps writes a PlaylistStatus to a
 * volatile field and to private SharedPreferences, which the static getStatus helpers read back.
 * Results go out as local broadcasts. Loaded and expanded playlists are kept in a static field,
 * and EXPAND and SAVE work on whatever playlist that field holds. Cancel intents are handled in
 * onStartCommand on the main thread, ahead of the queued work.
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

public class Audioplayer_1592983452_b8fa488044_PlaylistManager extends IntentService {
	/**
	 * Action strings (LOAD, EXPAND, SAVE, CANCEL and the broadcast names) are built on this
	 * prefix, while extras use the separate EXTRA_PREFIX.
	 */
	public static String getActionPrefix() { return ("com.rennelin.cl.Audioplayer_1592983452_b8fa488044.PlaylistManager."); }
    private static final String EXTRA_PREFIX = "com.rennelin.cl.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.rennelin.cl.Audioplayer_1592983452_b8fa488044.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
	/**
	 * Holds the last status written; broadcastError and broadcastPlaylistNotLoaded send its name,
	 * so setStatus must run before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives this service instance; it is set by setCurrentPlaylist,
	 * broadcastPlaylistLoaded and broadcastPlaylistExpanded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
	 * them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so any later LOAD or EXPAND handled
	 * by this instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	static void setCurrentPlaylist(Playlist playlist) { 
		currentPlaylist = playlist; 
	}
	static Playlist getCurrentPlaylist() { return (currentPlaylist); }
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored name back
	 * through valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains(STATUS_KEY))) {
			returnStatus = PlaylistStatus.valueOf(
					preferences.getString(STATUS_KEY, 
							PlaylistStatus.UNKNOWN.name()));
		}
		return (returnStatus);
	}
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPreference(STATUS_KEY, status);
	}
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING counts as both saving here and loading below, so a caller sees expansion through
	 * either check.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, 
				Audioplayer_1592983452_b8fa488044_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the one-day default on
		// the handling side applies only when this extra is absent.
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return (intent);
	}

    public Audioplayer_1592983452_b8fa488044_PlaylistManager() {
        super("Audioplayer_1592983452_b8fa488044_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		String action = intent.getAction();
	        if ((getActionPrefix() + "action.LOAD").equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra(
	        			EXTRA_PREFIX + "extra.FILENAME");
	        	long maxAgeInMilliseconds = intent.getLongExtra(
	        			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 
	        			(long) 24 * 60 * 60 * 1000); // default to 1 day
	        	// A null or empty filename skips loading and reports ERROR_LOADING.
	        	if ((filename != null) && !("".equals(filename))) {
	        		Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
	        		// Cancellation is checked after the load returns and takes precedence, so a
	        		// playlist that was read is still reported as CANCELLED_LOADING.
	        		if ((cancelled) || ((loader != null) && (loader.isCancelled())) ||
	        				((expander != null) && (expander.isCancelled()))) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		} else {
		        		if (playlist != null) {
		        			broadcastPlaylistLoaded(playlist, playlist.id, filename);
		        		} else {
		        			// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND,
		        			// ERROR_LOADING, or still LOADING when the loader reported failure.
		        			broadcastPlaylistNotLoaded(filename);
		        		}
	        		}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
	        	}
	        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	String playlistId = null;
	        	// Reads the static field once, so the rest of the expansion works on this one
	        	// playlist.
	        	Playlist originalPlaylist = currentPlaylist;
	        	Playlist expandedPlaylist = null;
	        	if (originalPlaylist != null) {
		        	playlistId = originalPlaylist.id;
		        	// All four resource ids default to 0, which is not a valid resource id, so
		        	// callers must supply each of them.
		        	int filesResId = intent.getIntExtra(
		        			EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
		        	int titlesResId = intent.getIntExtra(
		        			EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
		        	int descriptionsResId = intent.getIntExtra(
		        			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
		        	int trackTypesResId = intent.getIntExtra(
		        			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
		        	String savePlaylistFilename = intent.getStringExtra(
		        			EXTRA_PREFIX + "extra.FILENAME");
		        	// An empty filename turns saving off; a null filename passes this test, and
		        	// savePlaylist then reports ERROR_SAVING.
		        	boolean saveExpansion = ((!("".equals(savePlaylistFilename))) && 
		        			intent.getBooleanExtra(
		        					EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", 
		        					false));
		        	// The cancel flag is checked only once, before expansion starts; a later
		        	// cancel is caught through the expander below.
		        	if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, originalPlaylist.id);
	        			return;
		        	} else if (originalPlaylist != null) {
			        	Resources resources = getResources();
			        	if (resources != null) { 
			        		// The expander is kept in a field so that onStartCommand and onDestroy
			        		// can cancel it mid-expansion. It takes only id and name, so the other
			        		// properties are copied over next.
			        		expander = new Playlist.PlaylistExpander(originalPlaylist.id, 
			        				originalPlaylist.name);
			        		String[] expandableFiles = null;
			        		String[] expandedTitles = null;
			        		String[] expandedDescriptions = null;
			        		String[] expandedTrackTypes = null;
			        		if (expander != null) {
			        			expandableFiles = resources.getStringArray(filesResId);
			        			expandedTitles = resources.getStringArray(titlesResId);
			        			expandedDescriptions = resources.getStringArray(descriptionsResId);
			        			expandedTrackTypes = resources.getStringArray(trackTypesResId);
			        			expander.description = originalPlaylist.description;
			        			expander.imageUrl = originalPlaylist.imageUrl;
			        			expander.author = originalPlaylist.author;
			        			expander.category = originalPlaylist.category;
			        			expandedPlaylist = expander.expand(expandableFiles, expandedTitles, 
			        					expandedDescriptions, expandedTrackTypes).build();
			        		}
			        	} 
		        	} 
	        		// A cancelled expander wins over a built playlist, so a result is not
	        		// broadcast after a cancel.
	        		if ((expander != null) && (expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        		} else if (expandedPlaylist != null) {
            			// The optional save runs after the broadcast and moves the status on to
            			// SAVING, then to SAVED or ERROR_SAVING.
            			setStatus(PlaylistStatus.EXPANDED);
	        			// The expanded playlist is passed here, and the broadcast below
	        			// makes it current.
	        			AudioService.onPlaylistExpanded(expandedPlaylist);
	        			broadcastPlaylistExpanded(expandedPlaylist, expandedPlaylist.id);
	        			if (saveExpansion) {
    	        			savePlaylist(expandedPlaylist, savePlaylistFilename);
	        			}
	        		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	        		}
	        	} else {
        			// With no current playlist, the error broadcast carries neither a filename nor
        			// an id.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
	        	}
	        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	// A null current playlist makes savePlaylist report ERROR_SAVING.
	        	Playlist playlist = currentPlaylist;
	        	String filename = intent.getStringExtra(
	        			EXTRA_PREFIX + "extra.FILENAME");
	    		savePlaylist(playlist, filename);
	        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
	        }
    	}
    }
    
    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or raises an
     * IOException; the status records which of these happened. startTime is taken before loading,
     * so age is measured from the request.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {			
        	try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if ((!(loader.isCancelled())) && (!(loader.hasFailed()))) {
					// Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
					// before startTime, age exceeds the limit, so the result is STALE,
					// readPlaylist is skipped and null is returned. A negative age, meaning a
					// timestamp after the start, is also stale.
					long age = (startTime - (loader.timestamp));
					if ((maxAgeInMilliseconds > 0) && 
							((age < 0) || (age > maxAgeInMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return (playlist);
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
   			broadcastError(filename, null);
    	} else {
    		setStatus(PlaylistStatus.SAVING);
	    	// Replacing the loader field lets a CANCEL intent's state change reach this save.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null) {
				return;
	    	}
	    	try {
				loader.save(this, filename);
				// The status is set to SAVED before the broadcast, so receivers that query
				// getStatus already see it.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
	   			broadcastError(filename, null);
			}
    	}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if ((intent != null) && 
    			((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
    		cancelled = true;
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		stopSelf();
    	}
		return (super.onStartCommand(intent, flags, startId));
    }
    
    @Override
    public void onDestroy() {
    	// a running save is left to finish
    	if (status != PlaylistStatus.SAVING) {
	    	// The loader is cancelled only while it is actually loading or saving.
	    	if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
	    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    	}
    	}
    	if ((expander != null) && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String id, String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
		// this playlist; the intent itself carries only the filename and id.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", id);
		broadcaster.sendBroadcast(intent);		
    }
    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);		
    }
    
    /**
     * Filename and playlist id extras are added only when they are non-null, so receivers must
     * allow for either one to be absent.
     */
    private void broadcastError(String filename, String playlistId) { 
		Intent intent = new Intent();
		String action = getActionPrefix() + "broadcast.ERROR";
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "extra.STATUS",
				status.name());
		if (filename != null) {		
			intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {		
			intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);		
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		String action = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "extra.STATUS",
				status.name());
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);		
	}
    
    private void broadcastPlaylistExpanded(Playlist playlist, String id) { 
		Intent intent = new Intent();
		String action = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", id);
		broadcaster.sendBroadcast(intent);	
    }
    
	private void putStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after setStatus
				// reads the new value.
				editor.commit();
			}
		}
	}
}
