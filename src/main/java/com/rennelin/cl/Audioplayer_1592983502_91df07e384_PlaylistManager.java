/*
 * Runs playlist work for the player as an IntentService: LOAD, EXPAND and SAVE intents are handled
 * one at a time on the worker thread, while CANCEL is acted on at once in onStartCommand. Every
 * status change goes through setStatus, which mirrors it into shared preferences so the static
 * query methods can read it without a service instance. The static currentPlaylist is shared
 * state: a successful LOAD sets it, EXPAND reads it and replaces it with the expanded result, and
 * SAVE writes it to a file, so EXPAND and SAVE need an earlier LOAD. Results reach other
 * components as local broadcasts and as calls into AudioService.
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

public class Audioplayer_1592983502_91df07e384_PlaylistManager
        extends IntentService {

    /**
     * The returned text is the common start of the action strings used in the intents and
     * broadcasts below.
     */
    public static String getActionPrefix() {
        return "com.rennelin.cl.Audioplayer_1592983502_91df07e384.PlaylistManager.";
    }

    /**
     * Static, so it is shared by every instance and outlives a single run of the service for as
     * long as the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark the loader
     * CANCELLED while the worker thread may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile for the same cross-thread reason; setStatus keeps this field and the stored
     * preference in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent; once true it stays true for this instance, so later LOAD and
     * EXPAND intents in the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1592983502_91df07e384_PlaylistManager() {
        super("Audioplayer_1592983502_91df07e384_PlaylistManager");
    }

    /**
     * Writes the field first and then the preference; readStatus and the static queries see only
     * the preference copy.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        this.saveStatusPref("STATUS", newStatus);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist built with this
     * intent is never rejected as STALE.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.rennelin.cl.Audioplayer_1592983502_91df07e384.PlaylistManager.action.LOAD", null, context, Audioplayer_1592983502_91df07e384_PlaylistManager.class);
        intent.putExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.rennelin.cl.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is stale, cancelled, failed or throws. Stale, missing-file and
     * I/O cases set their own status; a cancelled or failed loader sets none, so the status stays
     * LOADING from onHandleIntent.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(this.loader != null) {
            try {
                // Taken before the load starts, so the age is measured against the moment loading
                // began.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: with maxAgeMillis 500 and a timestamp 1000 ms before now, age is
                    // 1000 and the playlist is STALE; a timestamp in the future gives a negative
                    // age and is STALE as well.
                    long age = now - this.loader.timestamp;
                    // A positive max age rejects playlists that are too old or dated in the future
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = this.loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // currentPlaylist and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus
     * an error broadcast; only a successful save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if(playlist != null && (fileName != null && !"".equals(fileName))) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if(this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(fileName);
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after setStatus returns sees
     * the new value.
     */
    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences preferences = this.getSharedPreferences("com.rennelin.cl.Audioplayer_1592983502_91df07e384.PlaylistManager", MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet in this preference file.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.rennelin.cl.Audioplayer_1592983502_91df07e384.PlaylistManager", MODE_PRIVATE);
        if(preferences != null && (preferences.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1592983502_91df07e384_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592983502_91df07e384_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * True only for LOADING or EXPANDING. The value comes from the stored preference, so it
     * reflects the last status written by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = true;
        PlaylistStatus current = Audioplayer_1592983502_91df07e384_PlaylistManager.readStatus(context);
        if(current != PlaylistStatus.LOADING) {
            if(current != PlaylistStatus.EXPANDING) {
                result = false;
            }
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = Audioplayer_1592983502_91df07e384_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = true;
        PlaylistStatus current = Audioplayer_1592983502_91df07e384_PlaylistManager.readStatus(context);
        if(current != PlaylistStatus.SAVING) {
            if(current != PlaylistStatus.EXPANDING) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * occurred; the file name and playlist id extras are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.rennelin.cl.Audioplayer_1592983502_91df07e384.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennelin.cl.PlaylistManager.extra.STATUS", this.status.name());
        if(fileName != null) {
            intent.putExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME", fileName);
        }

        if(playlistId != null) {
            intent.putExtra("com.rennelin.cl.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.rennelin.cl.Audioplayer_1592983502_91df07e384.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastManager must exist before any intent is handled, because every outcome path in
     * onHandleIntent sends a broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is left alone while the status is SAVING so destruction does not cut a save short;
     * loads and a pending or running expander are cancelled.
     */
    @Override
    public void onDestroy() {
        if(this.status != PlaylistStatus.SAVING) {
            if(this.loader != null) {
                if((this.loader.isLoading()) || (this.loader.isSaving())) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if(this.expander != null) {
            if((this.expander.isPending()) || (this.expander.isRunning())) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Called on the worker thread with one queued intent at a time; each action path ends with
     * exactly one status and usually one broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.rennelin.cl.Audioplayer_1592983502_91df07e384.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME");
                // When the extra is absent the default of 86400000 ms, which is 24 hours,
                // applies; createLoadIntent always sends 0 to disable the check.
                long maxAgeMillis = intent.getLongExtra("com.rennelin.cl.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(fileName != null) {
                    if(!"".equals(fileName)) {
                        Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                        // The service-wide cancel flag is checked before the loader's own state;
                        // both lead to CANCELLED_LOADING.
                        if(this.cancelled) {
                            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                            this.broadcastError(fileName, null);
                            return;
                        }
                        else if((this.loader == null) || (!this.loader.isCancelled())) {
                            if((this.expander == null) || (!this.expander.isCancelled())) {
                                // currentPlaylist is set before the broadcast so a receiver that
                                // calls getCurrentPlaylist sees the new playlist.
                                if(playlist != null) {
                                    if(playlist != null) {
                                        Intent loaded = new Intent();
                                        loaded.setAction("com.rennelin.cl.Audioplayer_1592983502_91df07e384.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                        Audioplayer_1592983502_91df07e384_PlaylistManager.currentPlaylist = playlist;
                                        loaded.putExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME", fileName);
                                        loaded.putExtra("com.rennelin.cl.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                        this.broadcastManager.sendBroadcast(loaded);
                                    }

                                    return;
                                }

                                // The status extra here is STALE, NOT_FOUND or ERROR_LOADING, or
                                // LOADING when the loader failed without throwing.
                                Intent notLoaded = new Intent();
                                notLoaded.setAction("com.rennelin.cl.Audioplayer_1592983502_91df07e384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                notLoaded.putExtra("com.rennelin.cl.PlaylistManager.extra.STATUS", this.status.name());
                                notLoaded.putExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME", fileName);
                                this.broadcastManager.sendBroadcast(notLoaded);
                                return;
                            }
                        }
                        else {
                            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                            this.broadcastError(fileName, null);
                            return;
                        }

                        // Reached when the expander from an earlier EXPAND exists and is
                        // cancelled, even though this intent is a load.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                        return;
                    }
                }

                // Reached when the file name extra is null or empty.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }

            if("com.rennelin.cl.Audioplayer_1592983502_91df07e384.PlaylistManager.action.EXPAND".equals(action)) {
                // Works on the playlist stored by an earlier LOAD; with none, the status becomes
                // ERROR_EXPANDING and the error broadcast carries no id.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist current = Audioplayer_1592983502_91df07e384_PlaylistManager.currentPlaylist;
                if(current != null) {
                    String playlistId = current.id;
                    // A default of 0 is not a valid resource id, so the caller must send all four
                    // array ids for getStringArray to succeed.
                    int filesResId = intent.getIntExtra("com.rennelin.cl.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.rennelin.cl.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.rennelin.cl.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.rennelin.cl.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME");
                    // An empty file name turns saving off, but a null one does not, since the
                    // equality check is false for null; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.rennelin.cl.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    if(this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);
                        return;
                    }
                    else if(current != null) {
                        Resources resources = this.getResources();
                        if(resources != null) {
                            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if(this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's id and name and
                                // copies its author, category, description and image URL, so the
                                // expanded playlist keeps that metadata.
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.author = current.author;
                                playlistExpander.category = current.category;
                                playlistExpander.description = current.description;
                                playlistExpander.imageUrl = current.imageUrl;
                                // The four arrays are passed in as parallel lists of files,
                                // titles, descriptions and track types.
                                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander is null only when getResources returned null, in which case
                    // expanded is also null and the result is ERROR_EXPANDING.
                    if((this.expander == null) || (!this.expander.isCancelled())) {
                        if(expanded != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // Notified with the expanded playlist, before currentPlaylist is
                            // replaced.
                            AudioService.onPlaylistExpanded(expanded);
                            // currentPlaylist is replaced before PLAYLIST_EXPANDED is sent, so
                            // receivers reading it get the expanded playlist.
                            if(expanded != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.rennelin.cl.Audioplayer_1592983502_91df07e384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audioplayer_1592983502_91df07e384_PlaylistManager.currentPlaylist = expanded;
                                expandedIntent.putExtra("com.rennelin.cl.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // When saving follows, savePlaylist moves the status on to SAVING and
                            // then SAVED or ERROR_SAVING; otherwise it stays EXPANDED.
                            if(saveAfterExpanding) {
                                this.savePlaylist(expanded, fileName);
                                return;
                            }
                        }
                        else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }

                return;
            }

            if("com.rennelin.cl.Audioplayer_1592983502_91df07e384.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; if no load or expand has set it,
                // savePlaylist ends with ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audioplayer_1592983502_91df07e384_PlaylistManager.currentPlaylist,
                        intent.getStringExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME"));
                return;
            }

            // Cancelling is handled in onStartCommand
            if("com.rennelin.cl.Audioplayer_1592983502_91df07e384.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL reaches the loader and expander
     * while the worker is still busy with an earlier intent. The CANCEL intent is still queued by
     * the superclass call and is ignored when onHandleIntent reaches it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.rennelin.cl.Audioplayer_1592983502_91df07e384.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if(this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if(this.expander != null) {
                    this.expander.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
