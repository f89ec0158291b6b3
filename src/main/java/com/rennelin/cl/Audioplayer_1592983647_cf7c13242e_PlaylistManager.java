/*
 * A background service loads, expands and saves one playlist, handling one request at a time on
 * the IntentService worker thread and reporting each outcome through local broadcasts. Every step
 * records a PlaylistStatus in a field and in private shared preferences, so other components can
 * query progress through the static helpers without binding to the service. A load puts its result
 * in the static currentPlaylist. An expand rebuilds that playlist from four string-array
 * resources, replaces it and may save it. Cancel intents are acted on in onStartCommand, which
 * flags the job and cancels any running loader or expander.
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

public class Audioplayer_1592983647_cf7c13242e_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.rennelin.cl.Audioplayer_1592983647_cf7c13242e.PlaylistManager.";
    /**
     * Name of the shared preferences file that holds the last status under STATUS_KEY, read by
     * loadStatus and written by saveStatus.
     */
    private static final String PREFS_NAME = "com.rennelin.cl.Audioplayer_1592983647_cf7c13242e.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.rennelin.cl.PlaylistManager.extra.";
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_LOAD_PLAYLIST = (PREFIX + "action.LOAD");
    private static final String ACTION_CANCEL = (PREFIX + "action.CANCEL");
    private static final String ACTION_EXPAND_PLAYLIST = (PREFIX + "action.EXPAND");
    private static final String ACTION_SAVE_PLAYLIST = (PREFIX + "action.SAVE");
    private static final String BROADCAST_PLAYLIST_LOADED = (PREFIX + "broadcast.PLAYLIST_LOADED");
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = (PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
    private static final String BROADCAST_PLAYLIST_EXPANDED = (PREFIX + "broadcast.PLAYLIST_EXPANDED");
    private static final String BROADCAST_PLAYLIST_SAVED = (PREFIX + "broadcast.PLAYLIST_SAVED");
    private static final String BROADCAST_ERROR = (PREFIX + "broadcast.ERROR");
    private static final String EXTRA_FILENAME = (EXTRA_PREFIX + "FILENAME");
    private static final String EXTRA_PLAYLIST_ID = (EXTRA_PREFIX + "PLAYLIST_ID");
    /**
     * Zero or less accepts a cached playlist of any age; when the extra is absent, onHandleIntent
     * uses one day (86400000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = (EXTRA_PREFIX + "MAX_AGE_MILLISECS");
    private static final String EXTRA_FILES_RES_ID = (EXTRA_PREFIX + "FILES_RES_ID");
    private static final String EXTRA_TITLES_RES_ID = (EXTRA_PREFIX + "TITLES_RES_ID");
    private static final String EXTRA_DESCRIPTIONS_RES_ID = (EXTRA_PREFIX + "DESCRIPTIONS_RES_ID");
    private static final String EXTRA_TRACK_TYPES_RES_ID = (EXTRA_PREFIX + "TRACK_TYPES_RES_ID");
    private static final String EXTRA_SAVE_AFTER_EXPANDING = (EXTRA_PREFIX + "SAVE_AFTER_EXPANDING");
    private static final String EXTRA_STATUS = (EXTRA_PREFIX + "STATUS");
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so that it outlives each service instance; load and expand replace it, and callers
     * read or set it through the static accessors.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Kept in step with the preferences copy by setStatus; error and not-loaded broadcasts send
     * its name so receivers can tell the causes apart.
     */
    private volatile PlaylistStatus status;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public Audioplayer_1592983647_cf7c13242e_PlaylistManager() { super("Audioplayer_1592983647_cf7c13242e_PlaylistManager");
        status = PlaylistStatus.UNKNOWN; }

    /**
     * The caller passes this to startService; the outcome comes back as a PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, c, Audioplayer_1592983647_cf7c13242e_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Always load
        return i; }

    /**
     * Returns the playlist only when it is fresh enough; stale, missing, unreadable, cancelled or
     * failed loads return null. After a cancelled or failed load the status stays LOADING, as set
     * by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist pl = null;
        if (loader != null)
            try {
                // Age is measured against the time before loading. For example, a timestamp 1000
                // ms before now with maxAgeMillis 86400000 gives age 1000, so the playlist is
                // accepted.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ( ! (loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // A negative age (a timestamp later than now) counts as stale unless
                    // maxAgeMillis is zero or less.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        pl = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists; stale ones are not read
                        // at all.
                        AudioService.onPlaylistLoaded(pl); }
                    else {
                        setStatus(PlaylistStatus.STALE); }}}
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING); }
        return pl; }

    /**
     * Falls back to UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus loadStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null && p.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(p.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())); }
        return status; }

    public static String getPrefix() { return PREFIX; }

    static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }

    /**
     * A null playlist or a null or empty filename skips the save and ends as ERROR_SAVING with an
     * error broadcast; success ends as SAVED with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
        boolean error = false;

        if (pl != null && filename != null && ! "".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) { return; }
            try {

                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename); }

            catch (IOException ex) {
                ex.printStackTrace();
                error = true; }}

        else {
            error = true; }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null); }}

    /**
     * Updates the field and the preferences together, so the static queries agree with the running
     * service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status); }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i); }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences p = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step;
                // callers here run on the worker thread.
                editor.commit(); }}}

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status the caller has just set, e.g. CANCELLED_LOADING or
        // ERROR_SAVING.
        i.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(i); }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers read the stored status, not the field, so they work with no service instance
     * running.
     */
    static boolean isExpanding(ContextWrapper cw) { return loadStatus(cw) == PlaylistStatus.EXPANDING; }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = loadStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = loadStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so none may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this); }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise an active load or save is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }}
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel(); }
        super.onDestroy(); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // worker job is still running. The intent is still passed to super and reaches
        // onHandleIntent, which ignores it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) { loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                stopSelf(); }}
        return super.onStartCommand(intent, flags, startId); }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && ! "".equals(filename)) {

                    final Playlist pl = loadPlaylist(filename, maxAgeMillis);

                    // A cancel from any of the three sources turns the result into
                    // CANCELLED_LOADING, even if a playlist was read, and currentPlaylist is left
                    // unchanged.
                    if ( ! (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        if (pl != null) {
                            if (pl != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = pl;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcastManager.sendBroadcast(i); }}
                        else {
                            // The status sent is NOT_FOUND, STALE or ERROR_LOADING, or LOADING
                            // when the loader failed.
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, this.status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i); }}
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null); }}
                else {
                    // A missing or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null); }}

            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = currentPlaylist;
                if (pl != null) {
                    final String playlistId = pl.id;
                    // Each id must name a string-array resource; the four arrays are handed to the
                    // expander together.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean save = ( ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist newpl = null;
                    // Cancellation before expansion starts ends the job without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return; }
                    else if  (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and name, and its
                            // metadata is copied across so the rebuilt playlist keeps it.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (expander != null) {
                                String [] files = res.getStringArray(filesResId);
                                String [] titles = res.getStringArray(titlesResId);
                                String [] descriptions = res.getStringArray(descriptionsResId);
                                String [] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = pl.description;
                                expander.imageUrl = pl.imageUrl;
                                expander.author = pl.author;
                                expander.category = pl.category;
                                newpl = expander.expand(files, titles, descriptions, trackTypes).build();
                            }}}
                    // Checked after expand returns, so a cancel during expansion throws away the
                    // new playlist.
                    if (expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlistId); }
                    else if (newpl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with newpl, which currentPlaylist becomes
                        // just below.
                        AudioService.onPlaylistExpanded(newpl);
                        if (newpl != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newpl;
                            i.putExtra(EXTRA_PLAYLIST_ID, newpl.id);
                            broadcastManager.sendBroadcast(i); }
                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // receivers see EXPANDED before SAVED or ERROR.
                        if (save) { savePlaylist(newpl, filename); }}
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId); }}
                else {
                    // No playlist has been loaded or set yet, so the error carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null); }}

            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is set here and again inside savePlaylist, so the status changes even if
                // savePlaylist rejects its arguments at once.
                setStatus(PlaylistStatus.SAVING);
                final Playlist pl = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename); }

            // Cancelling is handled in onStartCommand
            else if (ACTION_CANCEL.equals(action)) { }}}
}
