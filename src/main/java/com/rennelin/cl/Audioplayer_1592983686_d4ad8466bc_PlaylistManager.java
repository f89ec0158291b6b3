/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when it is older than a maximum age, and publishes it in the
 * static currentPlaylist. An expand builds a full playlist from that stored one and four
 * string-array resources, and may then save it. A save writes currentPlaylist to a file. Each
 * load, expand and save records its progress as a PlaylistStatus, both in a field and in shared
 * preferences, which the static getStatus and is* helpers read from any context. Cancellation
 * arrives through onStartCommand on the main thread.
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

public class Audioplayer_1592983686_d4ad8466bc_PlaylistManager extends IntentService {

	// VARIABLES
	
	private static final String PACKAGE_NAME = "com.rennelin.cl.Audioplayer_1592983686_d4ad8466bc"; 
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Extra keys use their own fixed prefix rather than ACTION_PREFIX, so senders and receivers
	 * must use these constants and cannot derive the keys from the action prefix.
	 */
	static final String EXTRA_FILENAME = "com.rennelin.cl.PlaylistManager.extra.FILENAME";	
	static final String EXTRA_PLAYLIST_ID = "com.rennelin.cl.PlaylistManager.extra.PLAYLIST_ID";
		
	/**
	 * Read only for ACTION_LOAD; 0 or a negative value turns the age check off, and an intent
	 * without this extra gets 86400000 ms, which is 24 hours.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.rennelin.cl.PlaylistManager.extra.MAX_AGE_MILLISECS";
		
	/**
	 * ACTION_EXPAND reads these four ids with a default of 0, and each id is passed to
	 * Resources.getStringArray.
	 */
	static final String EXTRA_FILES_RES_ID = "com.rennelin.cl.PlaylistManager.extra.FILES_RES_ID";	
	static final String EXTRA_TITLES_RES_ID = "com.rennelin.cl.PlaylistManager.extra.TITLES_RES_ID";	
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rennelin.cl.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.rennelin.cl.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rennelin.cl.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
			
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";        
	static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Carries status.name() in ERROR and PLAYLIST_NOT_LOADED broadcasts.
	 */
	static final String EXTRA_STATUS = "com.rennelin.cl.PlaylistManager.extra.STATUS";
	
	/**
	 * The worker thread assigns these fields, while onStartCommand and onDestroy read or cancel
	 * them on the main thread, hence volatile; each load or save replaces playlistFile with a new
	 * PlaylistLoader.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL and never cleared in this class, so it stays true for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives service instances and is shared with callers of setCurrentPlaylist
	 * and getCurrentPlaylist; expand and save read it, so a load or setCurrentPlaylist must come
	 * first.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast send its
	 * name, so setStatus must run before either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	// CONSTRUCTOR
			
	public Audioplayer_1592983686_d4ad8466bc_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1592983686_d4ad8466bc_PlaylistManager");
	}

	// STATIC METHODS
	
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592983686_d4ad8466bc_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check in loadPlaylist, so a file of any age is accepted,
		// unlike the 24-hour default used when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		// Must match the preferences name and "STATUS" key that saveStatus writes; with nothing
		// stored the result stays UNKNOWN.
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.rennelin.cl.Audioplayer_1592983686_d4ad8466bc.PlaylistManager", MODE_PRIVATE);
		
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
	
		return playlistStatus;		
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		
		// EXPANDING counts as loading here and also counts as saving in isSaving.
		if (playlistStatus == PlaylistStatus.LOADING || 
			playlistStatus == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		
		if (playlistStatus == PlaylistStatus.SAVING || 
			playlistStatus == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		
		if (playlistStatus == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	// PRIVATE METHODS

	private void saveStatus(String key, PlaylistStatus value) {

		SharedPreferences preferences = getSharedPreferences("com.rennelin.cl.Audioplayer_1592983686_d4ad8466bc.PlaylistManager", MODE_PRIVATE);
		
		if (preferences != null) {
		
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(key, value.name());	
				// commit stores the value before returning, so the new status is readable before
				// any broadcast that follows setStatus.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename) {
		
		Intent intent = new Intent();
	    intent.setAction(ACTION_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);	
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
				
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null) {
		
			try {
				// Taken before the load, so the time spent loading does not count toward the
				// file's age.
				long currentMilliseconds = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
				// Stop if loading was cancelled or failed
				if (playlistFile.isCancelled() == true ||
					playlistFile.hasFailed() == true) {
					
					// Returns null without changing status; onHandleIntent then reports
					// CANCELLED_LOADING, or sends a NOT_LOADED broadcast whose status is still
					// LOADING.
					return playlist;
				} else {
				
					/* Check playlist file age 
					  - if it is older than maxAgeInMilliseconds then return null */
					long fileLoadedMilliseconds = playlistFile.timestamp;
				   	long diffMilliseconds = currentMilliseconds - fileLoadedMilliseconds;
					 
					if (maxAgeInMilliseconds > 0) {
						 // For example, timestamp 1000 and now 91000 give a difference of 90000,
						 // which with a max age of 60000 makes the result STALE and null; a
						 // negative difference, meaning a timestamp later than now, is also STALE.
						 if (diffMilliseconds < 0 || diffMilliseconds > maxAgeInMilliseconds) {
							 setStatus(PlaylistStatus.STALE);
							 return playlist;
						 } 
					}
					
					playlist = playlistFile.readPlaylist(this);
						
					// AudioService gets the playlist in the next step, before onHandleIntent
					// checks for cancellation and publishes it as currentPlaylist.
					setStatus(PlaylistStatus.FRESH);
					
					// Hand the loaded playlist to AudioService
					AudioService.onPlaylistLoaded(playlist);
				
					// Return unexpanded playlist
					return playlist;
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this catch must stay ahead of the
				// broader one for NOT_FOUND to be recorded.
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			} 
		} else {
			// Unable to create PlaylistLoader
			return null;
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist, or a null or empty filename, skips saving and falls through to the
		// ERROR_SAVING report at the end.
		if (playlist != null &&
			filename != null &&
			"".equals(filename) == false) {
		
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistLoader(playlist);
			
			if (playlistFile == null) {
				return;
			}
					
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Success returns here, so the error report below runs only after a rejected
				// argument or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
	    intent.setAction(ERROR);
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
	
	// OVERRIDDEN METHODS
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// onCreate runs before any start request is handled, so every later broadcast can rely on
		// this manager; local broadcasts reach only receivers in this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader is marked CANCELLED only while status is not SAVING, so a save in progress is left
	 * to finish; the expander is cancelled if it is pending or running.
	 */
	@Override
	public void onDestroy() {
		
		// Cancel any current loading and expanding
		if (status != PlaylistStatus.SAVING &&
			playlistFile != null &&
			(playlistFile.isLoading() == true ||
				playlistFile.isSaving() == true)) {
				
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (expander != null &&
			(expander.isPending() == true ||
			 expander.isRunning() == true)) {
				
				expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			String action = intent.getAction();

			String filename = "";
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so an empty name still moves
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
	           
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);			
				
				Playlist newPlaylist;
				
				if (filename != null && 
					"".equals(filename) == false) {
			 
					newPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// If loading and/or expanding was cancelled then stop
				if (cancelled == true ||
					(playlistFile != null && playlistFile.isCancelled() == true) ||
					(expander != null && expander.isCancelled() == true)) {
					
		    		// AudioService may already hold the playlist from loadPlaylist, but
		    		// currentPlaylist is not replaced and no LOADED broadcast is sent.
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(filename, null);
		    		
					return;
				}
								
				if (newPlaylist != null) {

        		    if (newPlaylist != null) {
	     				
	     				Intent loadedIntent = new Intent();
	     			    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
	     			    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	     			    
	     			    // Published only after the cancellation check, so a cancelled load never
	     			    // replaces currentPlaylist.
	     			    currentPlaylist = newPlaylist;
	     			    
	     			    loadedIntent.putExtra(EXTRA_FILENAME, filename);
	     			    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);	
	     			    broadcastManager.sendBroadcast(loadedIntent);
        		    }
				    				    
				    return;
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);				
					// This is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING when the loader failed without an exception.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				    broadcastManager.sendBroadcast(notLoadedIntent);						
				    return;
				}

	        } else if (ACTION_EXPAND.equals(action)) {
	        	
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
				Playlist playlist = currentPlaylist;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String playlistId = null;
				String filenameToSave = "";
				int saveAfterExpanding = 0;
				
				if (playlist != null) {
					
					playlistId = playlist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	
		        	filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
		        	
		        	// An absent EXTRA_FILENAME gives null, which passes this test, so the flag can
		        	// still be set; savePlaylist then rejects the null name with ERROR_SAVING.
		        	if ("".equals(filenameToSave) == false) {
		        		saveAfterExpanding = (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true) ? 1 : 0;
		        	}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				Playlist expandedPlaylist = null;
				Resources resources = null;
				
				// If cancelled here, the cancellation is reported once and nothing is expanded.
				if (cancelled == true) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlist.id);
		    		return;
				} else if (playlist != null) {
					resources = getResources();
				
					if (resources != null) {				
					
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					
						if (expander != null) {	
														
					    	// Resources.getStringArray throws Resources.NotFoundException for an
					    	// id that names no array, such as the default 0, so all four extras
					    	// must be supplied.
					    	files = resources.getStringArray(filesResId);
					    	titles = resources.getStringArray(titlesResId);					    	
					    	descriptions = resources.getStringArray(descriptionsResId);
					    	trackTypes = resources.getStringArray(trackTypesResId);
					    	
					    	expander.description = playlist.description;
					    	expander.imageUrl = playlist.imageUrl;
					    	expander.author = playlist.author;
					    	expander.category = playlist.category;

					    	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				    
		    	// Checked after expand returns, because onStartCommand can cancel the expander
		    	// while it runs.
		    	if (expander != null && expander.isCancelled() == true) {
				    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlistId);
				    return;
		    	}
				    	
		    	if (expandedPlaylist != null) {
		    		
		    		setStatus(PlaylistStatus.EXPANDED);
		    		
					// Hand the expanded playlist to AudioService
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
			    	// Broadcast expanded playlist
					if (expandedPlaylist != null) {
		     				
	     				Intent expandedIntent = new Intent();
	     			    expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	     			    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	     			    
	     			    // Replacing currentPlaylist means a later ACTION_SAVE writes the expanded
	     			    // version.
	     			    currentPlaylist = expandedPlaylist;
	     			    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);	
	     			    broadcastManager.sendBroadcast(expandedIntent);
		    		}
					
					// The save runs on the same thread after the EXPANDED broadcast, so that
					// broadcast always comes before SAVED or ERROR.
					if (saveAfterExpanding == 1) {
						savePlaylist(expandedPlaylist, filenameToSave);
					}
		       	} else {
		       		setStatus(PlaylistStatus.ERROR_EXPANDING);
		       		broadcastError(null, playlistId);
		       	}					

			} else if (ACTION_SAVE.equals(action)) {
				
				// savePlaylist sets SAVING again once its arguments pass the checks.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;				

				filename = intent.getStringExtra(EXTRA_FILENAME);	
				
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
    /**
     * Runs on the main thread for each start request, before super queues the intent for
     * onHandleIntent, so a cancel takes effect while a load or expand is still running; stopSelf
     * then asks for the service to stop, and onDestroy repeats the cancellation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
    	if (intent != null) {
	        String action  = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	            
	            if (playlistFile != null) {
	    			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	            }
	            
	            if (expander != null) {
	    			expander.cancel();
	            }
	            
	            this.stopSelf(); 
			}
		}
		return super.onStartCommand(intent, flags, startId);
    }
}
