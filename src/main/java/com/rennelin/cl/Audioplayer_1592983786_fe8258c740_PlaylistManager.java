/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * picking the job by the intent's action. Each step records a PlaylistStatus in a field and in
 * private SharedPreferences, so readStatus and the static status queries can answer from any
 * ContextWrapper. Results go out as local broadcasts carrying the file name, playlist id or status
 * name. The loaded or expanded playlist is kept in a static field shared by all instances, which
 * EXPAND and SAVE then work on, so a LOAD must come first. CANCEL is acted on in onStartCommand,
 * on the main thread, by setting flags and cancelling the loader and expander the worker is using.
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

public class Audioplayer_1592983786_fe8258c740_PlaylistManager extends IntentService {
    /**
     * Loader for the current load or save, replaced on each call; volatile so the worker's writes
     * are seen by onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Last status given to setStatus; broadcastError and the not-loaded broadcast send its name,
     * so it must be set before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers; LOAD and EXPAND replace it, EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audioplayer_1592983786_fe8258c740_PlaylistManager() {
        super("Audioplayer_1592983786_fe8258c740_PlaylistManager");
    }
    
    /**
     * Builds a LOAD intent with a maximum age of 0, so any file age is accepted instead of the
     * one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.rennelin.cl.Audioplayer_1592983786_fe8258c740.PlaylistManager.action.LOAD", null, context, Audioplayer_1592983786_fe8258c740_PlaylistManager.class);
        intent.putExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.rennelin.cl.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the read playlist only when loading succeeds and the file is young enough, otherwise
     * null. A cancelled or failed load returns null without touching the status, so it stays
     * LOADING; a stale file sets STALE, a missing file NOT_FOUND and other IO errors
     * ERROR_LOADING. On success the status becomes FRESH and AudioService is told before the
     * caller broadcasts.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile == null) {
            return playlist;
        }
        PlaylistStatus errorStatus;
        try {
            // Taken before loading, so the age is measured from the start of the load.
            final long currentTimeMillis = System.currentTimeMillis();
            this.playlistFile.load(this, fileName);
            if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
                return playlist;
            }
            // Example: maxAgeMillis 86400000 (one day) and a timestamp 90000000 ms before the
            // start gives age 90000000, over the limit, so STALE; a timestamp after the start
            // gives a negative age and is also STALE.
            final long age = currentTimeMillis - this.playlistFile.timestamp;
            // a non-positive maximum age accepts any file
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = this.playlistFile.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException ex) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        this.setStatus(errorStatus);
        return playlist;
    }
    
    /**
     * Reads what writeStatus stored and gives UNKNOWN when nothing is stored; the stored string
     * must be a PlaylistStatus name, as valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.rennelin.cl.Audioplayer_1592983786_fe8258c740.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    public static String getActionPrefix() {
        return "com.rennelin.cl.Audioplayer_1592983786_fe8258c740.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1592983786_fe8258c740_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Rejects a null playlist or a null or empty file name with ERROR_SAVING and an error
     * broadcast; otherwise saves through a new loader wrapping the playlist and broadcasts
     * PLAYLIST_SAVED, or ERROR_SAVING on IOException.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistLoader(playlist);
        if (this.playlistFile == null) {
            return;
        }
        try {
            this.playlistFile.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }
    
    /**
     * Keeps the in-memory and stored status in step; every status change in this class goes
     * through here.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.writeStatus("STATUS", status);
    }
    
    private void writeStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.rennelin.cl.Audioplayer_1592983786_fe8258c740.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so the status is stored before the following
                // broadcast lets receivers call readStatus.
                edit.commit();
            }
        }
    }
    
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.rennelin.cl.Audioplayer_1592983786_fe8258c740.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.rennelin.cl.Audioplayer_1592983786_fe8258c740.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as it stands now, so each caller sets the error status first.
        intent.putExtra("com.rennelin.cl.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.rennelin.cl.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1592983786_fe8258c740_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Both this and isSaving count EXPANDING as in progress, so during an expand both return true.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Marks an active loader cancelled unless the status is SAVING, so a running save is left
        // to finish.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * IntentService calls this on its worker thread for one intent at a time; CANCEL needs no work
     * here because onStartCommand already handled it.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.rennelin.cl.Audioplayer_1592983786_fe8258c740.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age defaults to 86400000 ms, one day;
                // createLoadIntent always sets it to 0.
                final long maxAgeMillis = intent.getLongExtra("com.rennelin.cl.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // Checked after the load returns, so a cancel during loading turns any result,
                // even a loaded playlist, into CANCELLED_LOADING and the playlist is not kept.
                if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.rennelin.cl.Audioplayer_1592983786_fe8258c740.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        Audioplayer_1592983786_fe8258c740_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.rennelin.cl.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.rennelin.cl.Audioplayer_1592983786_fe8258c740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                // still LOADING when the loader was cancelled or failed.
                notLoadedIntent.putExtra("com.rennelin.cl.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
            else if ("com.rennelin.cl.Audioplayer_1592983786_fe8258c740.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audioplayer_1592983786_fe8258c740_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // A missing extra gives id 0; all four ids must name string-array resources for
                // getStringArray to succeed.
                final int filesResId = intent.getIntExtra("com.rennelin.cl.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.rennelin.cl.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.rennelin.cl.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.rennelin.cl.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME");
                // An empty file name turns saving off; a null name (extra absent) passes this test
                // when the boolean extra is true, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.rennelin.cl.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                // A cancel that arrived before this intent was handled stops the expand before any
                // work is done.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (this.playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the current playlist's id, name,
                            // description, imageUrl, author and category; only the tracks come from
                            // the resource arrays.
                            this.playlistExpander.description = currentPlaylist.description;
                            this.playlistExpander.imageUrl = currentPlaylist.imageUrl;
                            this.playlistExpander.author = currentPlaylist.author;
                            this.playlistExpander.category = currentPlaylist.category;
                            expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expanding, so a cancel during the expand discards its result and
                // leaves currentPlaylist unchanged.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // Is passed the expanded playlist; currentPlaylist is replaced only below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.rennelin.cl.Audioplayer_1592983786_fe8258c740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast and before any save, so listeners and a
                        // later SAVE see the expanded playlist.
                        Audioplayer_1592983786_fe8258c740_PlaylistManager.currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.rennelin.cl.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED status and broadcast; the status then moves to
                        // SAVING and to SAVED or ERROR_SAVING.
                        this.savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else {
                    // Reached when resources or the expander were unavailable or build returned
                    // null.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if ("com.rennelin.cl.Audioplayer_1592983786_fe8258c740.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the static playlist holds; if no LOAD or EXPAND has set it,
                // savePlaylist reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audioplayer_1592983786_fe8258c740_PlaylistManager.currentPlaylist, intent.getStringExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.rennelin.cl.Audioplayer_1592983786_fe8258c740.PlaylistManager.action.CANCEL".equals(action)) {}
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as soon as the intent is delivered rather than waiting in the
        // worker's queue, so a CANCEL can stop the intent being handled. The intent still goes to
        // the superclass, so onHandleIntent later receives it and does nothing.
        if (intent != null && "com.rennelin.cl.Audioplayer_1592983786_fe8258c740.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
