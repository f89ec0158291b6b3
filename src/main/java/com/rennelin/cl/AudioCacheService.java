/*
 * Keeps an in-memory map of audio downloads keyed by source URI, hands download, save, load and
 * update work to other services by intent, and turns their local broadcasts into its own
 * broadcasts and status changes. Callers start work through startDownload, deleteCachedFile,
 * selectFile and mergeCache, or through onStartCommand actions. Each started download enters the
 * foreground and raises activeOperations. The four receivers lower it on completion, cancel or
 * error, and when it reaches zero a dirty cache is saved and the foreground is left. Dirtiness is
 * a time comparison between status changes and the start of the last completed save. A static
 * registry of maps keyed by cache filename is filled before saves and loads start and is read when
 * loads finish, so a map can pass between the service and the file it belongs to.
 */
package com.rennelin.cl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one active map is cacheMap, and currentFilename names the cache file it belongs to. Both
 * change together in switchCache and in the merge path of the loader receiver.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Number of downloads holding the service in the foreground. Only startForegroundNotification
     * raises it, and the receivers lower it. Each decrement clamps at zero, then saves if dirty
     * and stops the foreground.
     */
    private int activeOperations;
    /**
     * lastChangeTime and lastSaveTime together form the dirty flag: the cache needs saving only
     * while the last status change is newer than the last completed save. A save counts from
     * saveStartTime, when the saver was handed the map, so a change made while it runs stays dirty.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * URIs whose download was requested and has not yet finished, been cancelled or failed. It is
     * null rather than empty: every removal sets it back to null when the last entry goes, and
     * isPending accepts null.
     */
    private Set<String> pendingDownloads;
    /**
     * An empty value means no cache file is selected yet, so selectFile carries the in-memory
     * entries over instead of saving them under a name first.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight. Saver broadcasts for any other name are ignored, and startSaver
     * will not start a second save for the same name while it is set.
     */
    private String savingFilename;
    /**
     * Name of the load in flight. Starts as null and becomes empty in onCreate; loader CANCELLED,
     * FILE_NOT_FOUND and ERROR broadcasts only count when their filename matches it.
     */
    private String loadingFilename;
    /**
     * A cache file whose load waits until the save in flight ends. Every saver outcome starts and
     * clears it, and startLoading clears it when it loads that same file.
     */
    private String pendingFilename = "";
    /**
     * Carries all incoming and outgoing broadcasts within the process. It is set in onCreate, so
     * the broadcast helpers need onCreate to have run.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Used to post progress updates under the same id as the foreground notification, which
     * replaces its content.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused for the foreground notification and every progress update, so settings
     * from one build carry over to the next unless overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Registry of maps by cache filename, created on first registration. Because it is static, it
     * outlives any single instance of the service, including after onDestroy clears cacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    
    /**
     * Size argument given to every AudioCacheMap this class constructs.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    
    /**
     * Attached to every map this service creates or adopts. A successful deletion becomes a
     * DELETED broadcast, and a failure becomes an ERROR broadcast with a localized message naming
     * the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() 
    {
        @Override
        public void onFileDeleted(String fromUri, String toPath, boolean deleted)
        {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                String errorMessage = getString(R.string.unable_to_delete_file, toPath);
                broadcastErrorWithMessage(fromUri, errorMessage);
            }
        }
    };
    
    /**
     * Built in the field initializer, before onCreate. onCreate replaces it if it is null or
     * AudioCacheMap.EMPTY, and only then attaches the status listener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);

    /**
     * When set, it is told of each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener externalListener = null;

    /**
     * Attached as statusListener to every map made current. Each change first stamps
     * lastChangeTime, so any save that decides after this point sees the cache as dirty.
     */
    private StatusListener mapStatusListener = new StatusListener() 
    {
        @Override
        public void onStatusChanged(String audioCacheFilename, CacheItem.CacheStatus cacheStatus)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(audioCacheFilename, cacheStatus);
            if (externalListener != null) {
                externalListener.onStatusChanged(audioCacheFilename, cacheStatus);
            }
        }
    };

    /**
     * Each call counts one more operation. Repeated startForeground calls with the same id keep
     * one notification and update its content.
     */
    private void startForegroundNotification(Notification notification) 
    {
        activeOperations++;
        final int id = R.id.audio_download_notification;
        startForeground(id, notification);
    }

    /**
     * A null or empty filename is ignored, so registering under an unselected currentFilename does
     * nothing. A null map removes the entry, because ConcurrentHashMap accepts no null values.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    
    /**
     * Returns null for a null or empty name, for an unregistered name, and before anything has
     * ever been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) 
    {
        AudioCacheMap rtn = null;

        if (filename != null && filename.length() > 0 && cacheMaps != null)
        {
            rtn = cacheMaps.get(filename);
        }
        
        return rtn;
    }

    /**
     * Handles the saver's three outcomes for the file in savingFilename and drops broadcasts for
     * any other file. Every outcome clears savingFilename and then starts any deferred load, so a
     * deferred load always runs after the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("com.rennelin.cl.AudioCacheSaver.broadcast.SAVED".equals(intentAction))
            {
                String filename = intent.getStringExtra("com.rennelin.cl.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) 
                {
                    // Only SAVED advances lastSaveTime, and it uses the save's start rather than
                    // now. Example: a save starts at 1000, a status change comes at 1200 and the
                    // save ends at 1500; lastSaveTime becomes 1000, which is less than 1200, so
                    // the cache stays dirty.
                    lastSaveTime = saveStartTime;
                    
                    broadcastSaved(filename);
                    savingFilename = "";
                    
                    // start loading of cache if it was pending
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.rennelin.cl.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction))
            {
                String filename = intent.getStringExtra("com.rennelin.cl.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) 
                {
                    // lastSaveTime is left unchanged, so the cache stays dirty and the next
                    // saveCacheIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    
                    // start loading of cache if it was pending
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.rennelin.cl.AudioCacheSaver.broadcast.ERROR".equals(intentAction))
            {
                String filename = intent.getStringExtra("com.rennelin.cl.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) 
                {
                    // The outgoing ERROR carries an empty FILE extra, so listeners cannot tell
                    // which save failed.
                    broadcastError();
                    savingFilename = "";
                    
                    // start loading of cache if it was pending
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    
    /**
     * A LOADED broadcast has two meanings, chosen by the MERGE_AND_DELETE extra: a merge requested
     * by mergeCache, or an ordinary load started by startLoading for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("com.rennelin.cl.AudioCacheLoader.broadcast.LOADED".equals(intentAction))
            {
                String filename = intent.getStringExtra("com.rennelin.cl.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In merge mode the result is taken from the map registered under filename. If
                    // no map is registered there, or filename is the current file, nothing changes
                    // and no LOADED is broadcast.
                    boolean mergeDelete = intent.getBooleanExtra("com.rennelin.cl.extra.MERGE_AND_DELETE", false);
                    if (mergeDelete) {
                        // used to merge cache in another file with the current cache and delete it
                        
                        boolean complete = false;
                        
                        if (filename.length() > 0 && ! filename.equals(currentFilename)) {
                            // check if there is another cache map that we had loaded
                            AudioCacheMap alternate = getCacheMap(filename);
                            // The loaded map replaces cacheMap. The in-memory entries are merged
                            // into it, it is registered under currentFilename so the next save
                            // writes the merged result there, and the source file is deleted.
                            if (alternate != null) {
                                // make sure manipulations of alternate cache map report to this service

                                alternate.deleteListener = mapDeleteListener;
                                alternate.statusListener = mapStatusListener;
                                
                                // we had something in cache prior to the load - merge it into the new cache
                                if (alternate != cacheMap && cacheMap != null) {
                                    // Skipped when both refer to the same instance, so a map is
                                    // never merged into itself.
                                    alternate.merge(cacheMap);
                                }
                                
                                // change the cache that we are currently using
                                cacheMap = alternate;
                                
                                // map old filename to new available cache
                                registerCacheMap(currentFilename, cacheMap);
                                
                                // delete the obsolete cache file
                                File cacheFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where cache files are looked up by name.
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                // The delete runs asynchronously and its result is discarded.
                                // Whether or not the delete succeeds, the file is marked not found
                                // below.
                                if (cacheFile.exists()) {
                                    // the deletion result is not needed here
                                    FileDeleteTask deleteTask =  new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean deleted)
                                        {
                                        }
                                    });
                                    String[] params = { cacheFilePath };
                                    deleteTask.execute(params);
                                }
                                
                                // remember that this file is gone
                                markNotFound(AudioCacheService.this, filename);
                                
                                // de-register the merged cache map
                                if (cacheMaps != null) {
                                    // Removed so that a later switchCache to this name does not
                                    // adopt the map that is now current under another name.
                                    cacheMaps.remove(filename);
                                }
                                
                                // Only a completed merge leads to the LOADED broadcast below.
                                complete = true;
                            }
                        }
                        
                        if (complete) {
                            // A merge changes content without going through the status listener,
                            // so dirtiness is stamped here so the merged map gets saved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Ordinary loads are accepted only for the current file. switchCache then
                        // finds the map registered before loading, rebinds its listeners, and
                        // merges the current map in if it is a different instance.
                        switchCache(filename, true);
                        // set this aside as pending (if it is)
                        if (filename.equals(pendingFilename)) {
                            // The deferred load is now satisfied, so it must not be started again
                            // by a saver outcome.
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after switchCache. If switchCache had to start a load for
                        // this file again, startLoading would still see it in flight and skip it.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.rennelin.cl.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction))
            {
                String filename = intent.getStringExtra("com.rennelin.cl.extra.FILENAME");
                // Only the tracked load is reported. A cancel for another file leaves
                // loadingFilename as it is.
                if (filename != null && filename.equals(loadingFilename)) 
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.rennelin.cl.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction))
            {
                String filename = intent.getStringExtra("com.rennelin.cl.extra.FILENAME");
                // A missing merge source is recorded so that mergeCache stops requesting it. A
                // missing ordinary load is reported as an error. markNotFound ignores a null
                // filename.
                boolean mergeDelete = intent.getBooleanExtra("com.rennelin.cl.extra.MERGE_AND_DELETE", false);
                if (mergeDelete) {
                    // file not found is just a minor condition, keep track so we don't keep looking
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) 
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.rennelin.cl.AudioCacheLoader.broadcast.ERROR".equals(intentAction))
            {
                String filename = intent.getStringExtra("com.rennelin.cl.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.rennelin.cl.extra.MERGE_AND_DELETE", false);
                // Unlike FILE_NOT_FOUND, no not-found flag is written, so a later mergeCache call
                // for the same file tries again.
                if (mergeDelete) {
                    // errors while merging are ignored
                } else if (filename != null && filename.equals(loadingFilename)) 
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
    
    /**
     * Static so that it works with any Context. Each filename gets its own boolean key in the
     * private "AudioCacheService" preferences, which mergeCache reads before requesting a merge.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
            if (editor != null) {
                // Example: for "queue.cache" the key is "notfound_queue.cache".
                final String notFoundFlag = "notfound_" + filename;
                editor.putBoolean(notFoundFlag, true);
                // apply writes asynchronously, so a read soon afterwards in the same process still
                // sees the new value from memory.
                editor.apply();
            }
        }
    }
    
    /**
     * Nothing happens for an empty name, a null map, or a name already being saved. A save for a
     * different name replaces savingFilename, and SAVED for the earlier name is then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (! filename.equals(savingFilename)) {
                Intent saver = new Intent(this, AudioCacheSaver.class);
                
                // The intent carries only the file name, so the map is put in the registry under
                // that name first.
                registerCacheMap(filename, cacheMap);
                saver.putExtra("com.rennelin.cl.extra.FILENAME", filename);
                savingFilename = filename;
                // Taken at handoff, so changes made while the saver runs stay newer than the save.
                saveStartTime = System.currentTimeMillis();

                // On Android 8 and later a service started this way must call startForeground soon
                // after it starts.
                ContextCompat.startForegroundService(this, saver);
            }
        }
    }

    /**
     * Handles the outcomes of updater work. That work is started by FileDownloaderReceiver when a
     * download finishes for a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The updater request carries every extra of the original download broadcast, so
            // AUTOPLAY and AUTOPLAY_INTENT can arrive here as well.
            if("com.rennelin.cl.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennelin.cl.extra.KEY");
                String toPath = null;

                if (fromUri != null && fromUri.length() > 0) {
                    toPath = intent.getStringExtra("com.rennelin.cl.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.rennelin.cl.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.rennelin.cl.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore a cancelled autoplay intent
                            }
                        }
                    }

                    // The counter is lowered only for a URI still marked pending, so an update for
                    // a download this instance never counted cannot push another download's count
                    // down.
                    if (isPending(fromUri)) {
                        // make sure this one is no longer pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // adjust counter
                        activeOperations--;
                        // Clamping keeps a surplus completion from leaving the count negative. At
                        // zero, a dirty cache is saved and stopForeground(true) also removes the
                        // notification.
                        if (activeOperations <= 0) {
                            activeOperations = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // not pending, only report it
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.rennelin.cl.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only does the bookkeeping and sends no broadcast of its own.
                String fromUri = intent.getStringExtra("com.rennelin.cl.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    // make sure this one is no longer pending
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // adjust counter
                    activeOperations--;
                    if (activeOperations <= 0) {
                        activeOperations = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.rennelin.cl.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancel: pending and counter bookkeeping only,
                // with no error broadcast.
                String fromUri = intent.getStringExtra("com.rennelin.cl.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    // make sure this one is no longer pending
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // adjust counter
                    activeOperations--;
                    if (activeOperations <= 0) {
                        activeOperations = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each one is acted on if it names the current cache file
     * or if its URI is already in the current map. The action checks are separate ifs, but each
     * broadcast has one action, so at most one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean isCurrentFilename = false;
            // startDownload and cancelDownload put currentFilename into their requests under this
            // key. A download started before the user switched files therefore no longer matches.
            String currentFilenameExtra = intent.getStringExtra("com.rennelin.cl.extra.AUDIO_CACHE_FILENAME");
            if (currentFilenameExtra != null && currentFilenameExtra.equals(currentFilename)) {
                isCurrentFilename = true;
            }

            if("com.rennelin.cl.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.rennelin.cl.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A URI from another cache file is still tracked here if the current map holds
                    // it.
                    if (isCurrentFilename || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.rennelin.cl.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Adding an already pending URI again has no effect, since it is a set.
                        addPending(fromUri);

                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if("com.rennelin.cl.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.rennelin.cl.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.rennelin.cl.extra.TO_PATH");

                        // The flag is set before the status, so anything reacting to the
                        // DOWNLOADED status change already sees the item as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        
                        // possibly start play
                        boolean autoplay = intent.getBooleanExtra("com.rennelin.cl.extra.AUTOPLAY", false);
                        // A cancelled PendingIntent is ignored, so a dead autoplay target never
                        // blocks the bookkeeping below.
                        if (autoplay) {
                            PendingIntent autoplayIntent = 
                                    intent.getParcelableExtra("com.rennelin.cl.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // ignore a cancelled autoplay intent
                                }
                            }
                        }

                        // adjust counter
                        boolean adjustCounter = isCurrentFilename;
                        // Downloads for the current file always lower the counter. Others lower it
                        // only if this instance marked them pending.
                        if (adjustCounter == false && isPending(fromUri)) {
                            adjustCounter = true;
                        }
                        
                        // make sure this one is no longer pending
                        if (pendingDownloads != null) {
                            // Pending is cleared even when the counter is not lowered.
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // finally, broadcast the results of the download
                        broadcastDownloaded(fromUri, toPath);
                        
                        // The decrement comes after the DOWNLOADED broadcast, so a listener hears
                        // of the download before any save or stopForeground.
                        if (adjustCounter) {
                            // adjust counter
                            activeOperations--;
                            if (activeOperations <= 0) {
                                activeOperations = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // record the download in the audio cache file it was started for
                    if (! isCurrentFilename) {
                        // Records the download in the cache file it was started for. Example: a
                        // download starts while "a" is current, then the user selects "b"; the
                        // extra says "a", so an updater is sent to write the key and path into
                        // "a".
                        String toPath = intent.getStringExtra("com.rennelin.cl.extra.TO_PATH");
                        
                        // All three values are needed to address the entry in that file, so with
                        // any of them empty the result is not recorded.
                        if (currentFilenameExtra != null && !currentFilenameExtra.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && ! toPath.isEmpty()) {
                            Intent updater = new Intent("com.rennelin.cl.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the download broadcast, including the
                                // autoplay ones. The three puts below then set the values the
                                // updater keys on.
                                Bundle bundle = intent.getExtras();
                                updater.putExtras(bundle);
                            }
                            updater.putExtra("com.rennelin.cl.extra.AUDIO_CACHE_FILENAME", currentFilenameExtra);
                            updater.putExtra("com.rennelin.cl.extra.KEY", fromUri);
                            updater.putExtra("com.rennelin.cl.extra.PATH", toPath);

                            // start as a foreground service regardless of whether backgrounded or not
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            } 
            
            // Progress goes only into the notification; no broadcast is sent.
            if ("com.rennelin.cl.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.rennelin.cl.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || cacheMap.hasItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.rennelin.cl.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.rennelin.cl.extra.TOTAL_BYTES", 0);
                        String fileReference = intent.getStringExtra("com.rennelin.cl.extra.TO_PATH");
                        if (fileReference != null) {
                            // Shows only the basename. Example: "/files/audio/ep12.mp3" gives
                            // "ep12.mp3". A path with only backslashes falls back to '\\', and a
                            // name with neither separator is kept whole.
                            int startIdx = fileReference.lastIndexOf('/');
                            if (startIdx < 0) {
                                startIdx = fileReference.lastIndexOf('\\');
                            }
                            if (startIdx >= 0) {
                                String basename = fileReference.substring(startIdx + 1);
                                fileReference = basename;
                            }
                        } else {
                            // A missing path shows as an empty line instead of leaving the
                            // previous file's name on the shared builder.
                            fileReference = "";
                        }

                        Notification progressNotification = getNotificationBuilder()
                                .setContentText(fileReference)
                                .setProgress((int)totalBytes, (int) progressBytes, false)
                                .build();

                        // Uses the foreground id, so this replaces the foreground notification's
                        // content instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
            }

                        
            // No broadcast is sent for a cancel. Listeners learn of it through the CANCELLED
            // status change that setStatus reports.
            if("com.rennelin.cl.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.rennelin.cl.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        // adjust counter
                        boolean process = isCurrentFilename;
                        // Same rule as for DOWNLOADED: the current file's downloads always count,
                        // and others count only if pending.
                        if (process == false && isPending(fromUri)) {
                            process = true;
                        }
                        if (process) {
                            // make sure this one is no longer pending
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Cancels lower the counter just like completions, so every counted
                            // start is balanced.
                            activeOperations--;
                            if (activeOperations <= 0) {
                                activeOperations = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if("com.rennelin.cl.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.rennelin.cl.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || cacheMap.hasItem(fromUri)) {
                        // The status is set before the error broadcast, so a listener handling the
                        // error already sees ERROR on the item.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        // A downloader message, if present, is passed on. Otherwise the generic
                        // error with an empty FILE extra is sent.
                        String errorMessage = intent.getStringExtra("com.rennelin.cl.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorWithMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        // adjust counter
                        boolean process = isCurrentFilename;
                        if (process == false && isPending(fromUri)) {
                            process = true;
                        }
                        if (process) {
                            // make sure this one is no longer pending
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeOperations--;
                            if (activeOperations <= 0) {
                                activeOperations = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes filename the current cache. When no map is registered, a fresh map is registered
     * and a load is started to fill it. Otherwise the registered map is adopted. In both cases, if
     * importCurrent is set the entries in memory are merged into the new map.
     */
    private void switchCache(String filename, boolean importCurrent) {
        // The registry decides whether a load is needed. A file whose map is already registered is
        // switched to at once, with no load.
        AudioCacheMap alternate = getCacheMap(filename);
        if (alternate == null) {
            AudioCacheMap current = cacheMap;
            // A fresh map replaces the current one, which survives only if importCurrent merges it
            // in.
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
            cacheMap.statusListener = mapStatusListener;
            if (importCurrent && current != null) {
                cacheMap.merge(current);
            }
            // Registered before the load starts, so when LOADED arrives the loader receiver's
            // switchCache finds this same map instead of creating another.
            registerCacheMap(filename, cacheMap);

            // load cache info for the audio cache in the map
            startLoading(filename);
        } else {
            // make sure manipulations of alternate cache map report to this service
            alternate.deleteListener = mapDeleteListener;
            // An adopted map may have been bound to another instance or have had its listeners
            // cleared in onDestroy, so both listeners are rebound.
            alternate.statusListener = mapStatusListener;
            
            // we had something in cache prior to the load - merge it into the new cache
            if (importCurrent && cacheMap != null && alternate != cacheMap) {
                // Skipped for the same instance, so a map is never merged into itself.
                alternate.merge(cacheMap);
            }
            
            cacheMap = alternate;
        }
        
        // Set in both branches, after any load has been started.
        currentFilename = filename;
    }
    
    /**
     * Saves only the current file, and only when a status change is newer than the last completed
     * save.
     */
    private void saveCacheIfChanged() {
        if (isCacheDirty()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Always writes the current map, even when filename names another file, as it may from a
     * SAVE_CACHE command.
     */
    private void saveCache(String filename) {        
        startSaver(filename, cacheMap);
    }

    /**
     * Nothing happens for an empty name or for a load of the same file already in flight. A load
     * for a different file replaces loadingFilename, so outcomes for the earlier one are dropped.
     */
    void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (! filename.equals(loadingFilename)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);

                loader.putExtra("com.rennelin.cl.extra.FILENAME", filename);
                loadingFilename = filename;
                
                // The loader is started with startService, not as a foreground service.
                startService(loader);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * The result arrives in AudioCacheLoaderReceiver as a LOADED broadcast with MERGE_AND_DELETE
     * set, and only then do the merge and the delete happen.
     */
    public void mergeCache(String filename)
    {
        // merge the cache stored in another file into the current cache and delete that file
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                // A file already recorded as not found is skipped, so a missing or already merged
                // file is not requested again.
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            // The current file is never merged into itself.
            if (! notFound && ! filename.equals(currentFilename)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);

                loader.putExtra("com.rennelin.cl.extra.FILENAME", filename);
                loader.putExtra("com.rennelin.cl.extra.MERGE_AND_DELETE", true);

                startService(loader);
            }
        }
    }
    
    /**
     * Three cases. The same file returns at once. With a current file, its map is registered and
     * saved, then the new file is switched to without importing its entries. With no current file,
     * the in-memory entries are carried into the new file.
     */
    public void selectFile(String filename) 
    {
        // switch the current cache over to a different file
        if (filename.length() > 0) {
            // After onDestroy cacheMap is null. The save is then skipped and the switch below runs
            // without importing anything.
            if (cacheMap != null) {
                // don't change to another cache & reload if already using it
                if (filename.equals(currentFilename)) {
                    return;
                } else if (currentFilename != null && currentFilename.length() > 0) {
                    // first save off current cache and then load up another
                    registerCacheMap(currentFilename, cacheMap);
                    // Registering before saving also lets a later switchCache back to this name
                    // adopt the map from memory instead of loading it.
                    saveCache(currentFilename);
                } else {
                    // no cache file selected yet - carry the current cache over
                    switchCache(filename, true);
                    // Returns here so that switchCache does not run a second time without
                    // importing.
                    return;
                }
            }
            
            // start loading the reference to the cache we are going to switch to
            switchCache(filename, false);
        }
    }

    /**
     * Returns true when the item was marked cached and a deletion was started or the flag was
     * cleared, even though the asynchronous delete may still fail.
     */
    public boolean deleteCachedFile(final String filename) 
    {
        // delete the downloaded file
        boolean rtn = false;
        
        // Returns false for an empty name, after onDestroy, and for any item not marked cached.
        if (cacheMap != null && filename != null && filename.length() > 0)
        {
            boolean cached = cacheMap.isCached(filename);
            if (cached) {
                final String path = cacheMap.getFilePath(filename);

                // With no stored path nothing is changed, yet the result is still true because the
                // item was cached.
                if (path != null && path.length() > 0) {
                    File cacheFile = new File(path);
                    if (cacheFile.exists()) {
                        // The callback runs when the asynchronous delete ends. Only a successful
                        // delete clears the flag, resets the status to READY and broadcasts
                        // DELETED.
                        FileDeleteTask deleteTask =  new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean deleted)
                            {
                                if (deleted) {
                                    cacheMap.setCached(filename, false);
                                    cacheMap.setStatus(filename, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(filename, path);
                                } else {
                                    String errorMessage = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorWithMessage(filename, errorMessage);
                                }
                            }
                        });
                        String[] params = { path };
                        deleteTask.execute(params);
                    }
                    else {
                        // A file already gone from disk is reset at once, with no DELETED
                        // broadcast. Listeners see only the READY status change.
                        cacheMap.setCached(filename, false);
                        cacheMap.setStatus(filename, CacheItem.CacheStatus.READY);
                    }
                }
                
                rtn = true;
            }
        }
        
        return rtn;
    }

    /**
     * The set is created on first use, and a duplicate URI is stored once.
     */
    private void addPending(String filename) {
        // keep track that this file has started downloading and is now pending
        
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(filename);
    }

    /**
     * Returns false for a null URI and while nothing is pending.
     */
    boolean isPending(String filename) {
        // check whether a download of this file is pending

        return (pendingDownloads != null && filename != null && pendingDownloads.contains(filename));
    }

    /**
     * Downloads with no overwrite and no autoplay.
     */
    public boolean download(String fromUri) 
    {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when a request was sent, when one is already pending, or when the file is
     * already cached on disk. Returns false when offline, for an empty URI, or after onDestroy.
     * Only the path that sends a request enters the foreground.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                                         PendingIntent autoplayIntent)
    {
        // download the selected file to the local audio cache container
        boolean rtn = false;

        // A pending URI returns true without a second request, so the counter is not raised twice
        // for one download.
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // assume it already exists and that we are just setting flag
            if (! overwrite && cacheMap.isCached(fromUri)) {
                // make sure it really is there
                String path = cacheMap.getFilePath(fromUri);
                // A cached flag alone is not trusted; the file must exist on disk, or a new
                // download is started.
                File cacheFile = new File(path);
                if (cacheFile.exists()) {
                    // The item is reset to READY and listeners get ALREADY_IN_CACHE with the
                    // existing path.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            
            // The foreground is entered before the request is sent, because the service must be in
            // the foreground while the download runs.
            if (NetworkUtils.isOnline()) {
                // to make sure we don't get killed, go into the foreground first; only a download
                // that is started counts, as only its completion counts down
                Notification thisNotification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                startForegroundNotification(thisNotification);

                // QUEUED is one of the two states in which cancelDownload will send a cancel.
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                // make sure that there is a directory for the audio cache
                File cacheDir = new File(cacheMap.getDirectory());
                // mkdirs creates any missing parents and does nothing if the directory exists.
                cacheDir.mkdirs();
                
                // generate full filepath to send to download service
                String saveFileName = cacheMap.generateFileName(fromUri);
                cacheMap.setFileName(fromUri, saveFileName);
                
                Intent downloader = new Intent(this, FileDownloader.class);

                downloader.putExtra("com.rennelin.cl.extra.FROM_URI", fromUri);
                downloader.putExtra("com.rennelin.cl.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                downloader.putExtra("com.rennelin.cl.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.rennelin.cl.extra.AUTOPLAY", autoplay);

                // The downloader receiver compares this name to decide whether a result belongs to
                // the current cache file.
                downloader.putExtra("com.rennelin.cl.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloader.putExtra("com.rennelin.cl.extra.TIMESTAMP", System.currentTimeMillis());
                
                // optional intent to start playback once downloaded
                if (autoplayIntent != null) {
                    downloader.putExtra("com.rennelin.cl.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                
                // The overwrite argument only decides whether the cache check above is skipped.
                // The request itself always says false.
                downloader.putExtra("com.rennelin.cl.extra.OVERWRITE", false);

                // A response of type text/html is listed as unacceptable, so a web page is not
                // saved in place of audio.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloader.putStringArrayListExtra("com.rennelin.cl.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // start the download
                startService(downloader);

                // The URI is marked pending only after the request is sent. An offline call
                // returns false without entering the foreground.
                addPending(fromUri);
                rtn = true;
            }
        }
        
        return rtn;
    }

    /**
     * Does nothing for items in any other state. The outcome comes back as a CANCELLED broadcast,
     * which lowers the counter and sets the status.
     */
    public void cancelDownload(String fromUri) 
    {
        // cancel download, changes state to cancelled if successful
        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
            // Both states mean a request may still be with the downloader.
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                // cancel file downloader
                Intent cancelRequest = new Intent("com.rennelin.cl.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelRequest.putExtra("com.rennelin.cl.extra.FROM_URI", fromUri);

                cancelRequest.putExtra("com.rennelin.cl.extra.TIMESTAMP", System.currentTimeMillis());
                cancelRequest.putExtra("com.rennelin.cl.extra.AUDIO_CACHE_FILENAME", currentFilename);

                // The cancel request carries the current file name, so its CANCELLED broadcast
                // matches the current file.
                startService(cancelRequest);
            }
        }
    }

    /**
     * Returns an empty string after onDestroy.
     */
    public String getCacheDirectory() 
    {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Every outgoing broadcast uses CATEGORY_DEFAULT and goes through LocalBroadcastManager, so it
     * reaches only receivers in this process.
     */
    void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent message = new Intent();

        message.setAction("com.rennelin.cl.AudioCache.broadcast.ALREADY_IN_CACHE");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.rennelin.cl.extra.FROM_URI", fromUri);
        message.putExtra("com.rennelin.cl.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(message);
    }
    
    void broadcastDownloading(String fromUri, String toPath) {
        Intent message = new Intent();

        message.setAction("com.rennelin.cl.AudioCache.broadcast.DOWNLOADING");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.rennelin.cl.extra.FROM_URI", fromUri);
        message.putExtra("com.rennelin.cl.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(message);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent message = new Intent();

        message.setAction("com.rennelin.cl.AudioCache.broadcast.DOWNLOADED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.rennelin.cl.extra.FROM_URI", fromUri);
        message.putExtra("com.rennelin.cl.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(message);
    }

    void broadcastCancelled(String filename) {
        Intent message = new Intent();

        message.setAction("com.rennelin.cl.AudioCache.broadcast.CANCELLED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.rennelin.cl.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(message);
    }

    void broadcastLoaded(String filename) {
        Intent message = new Intent();

        message.setAction("com.rennelin.cl.AudioCache.broadcast.LOADED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.rennelin.cl.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(message);
    }

    void broadcastSaved(String filename) {
        Intent message = new Intent();

        message.setAction("com.rennelin.cl.AudioCache.broadcast.SAVED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.rennelin.cl.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(message);
    }

    /**
     * The status is sent as its enum name, so a receiver can rebuild it with valueOf.
     */
    void broadcastStatus(String audioCacheFilename, CacheItem.CacheStatus cacheStatus) {
        Intent message = new Intent();

        message.setAction("com.rennelin.cl.AudioCache.broadcast.STATUS_CHANGE");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.rennelin.cl.extra.STATUS", cacheStatus.name());
        message.putExtra("com.rennelin.cl.extra.FILE", audioCacheFilename);

        localBroadcastManager.sendBroadcast(message);
    }

    /**
     * The first argument goes under FROM_URI and the second under TO_PATH, the same keys used by
     * the download broadcasts.
     */
    void broadcastDeleted(String audioCacheFilename, String mediaLocation) {
        Intent message = new Intent();

        message.setAction("com.rennelin.cl.AudioCache.broadcast.DELETED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.rennelin.cl.extra.FROM_URI", audioCacheFilename);
        message.putExtra("com.rennelin.cl.extra.TO_PATH", mediaLocation);

        localBroadcastManager.sendBroadcast(message);
    }

    /**
     * Uses the same action as broadcastErrorWithMessage but with an empty FILE extra and no
     * message.
     */
    void broadcastError() {
        Intent message = new Intent();

        message.setAction("com.rennelin.cl.AudioCache.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.rennelin.cl.extra.FILE", "");

        localBroadcastManager.sendBroadcast(message);
    }

    /**
     * Callers pass either a source URI or a file name as the first argument; it goes under FILE.
     */
    void broadcastErrorWithMessage(String filename, String errorMessage) {
        Intent message = new Intent();

        message.setAction("com.rennelin.cl.AudioCache.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.rennelin.cl.extra.ERROR_MESSAGE", errorMessage);
        message.putExtra("com.rennelin.cl.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(message);
    }

    /**
     * These accessors fall back to false, an empty string or an empty item while cacheMap is null
     * after onDestroy.
     */
    public boolean isCached(String fromUri) {
        boolean rtn = false;
        
        if (cacheMap != null) {
            rtn = cacheMap.isCached(fromUri);
        }
        
        return rtn;
    }
    
    public boolean hasItem(String fromUri) {
        boolean rtn = false;
        
        if (cacheMap != null) {
            rtn = cacheMap.hasItem(fromUri);
        }
        
        return rtn;
    }
    
    public CacheItem getItem(String fromUri) {
        CacheItem rtn;
        
        if (cacheMap != null) {
            rtn = cacheMap.getItem(fromUri);
        } else {
            // Returns an empty item instead of null, so callers need no null check.
            rtn = CacheItem.empty();
        }
        
        return rtn;
    }

    public String getItemName(String fromUri) {
        String rtn = "";
        
        if (cacheMap != null) {
            rtn = cacheMap.getItemName(fromUri);
        }
        
        return rtn;
    }

    public String getFilePath(String fromUri) {
        String rtn = "";

        if (cacheMap != null) {
            rtn = cacheMap.getFilePath(fromUri);
        }
        
        return rtn;
    }

    /**
     * Setters do nothing while no map exists.
     */
    public void setItemStatus(String fromUri, CacheItem.CacheStatus cacheStatus) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, cacheStatus);
        }
    }

    public void setItemFlag(String fromUri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, cached);
        }
    }
    
    public void setItemValue(String fromUri, int used) {
        if (cacheMap != null) {
            cacheMap.setUsed(fromUri, used);
        }
    }

    public void setItemValueAndStatus(String fromUri, int used, CacheItem.CacheStatus cacheStatus) {
        if (cacheMap != null) {
            cacheMap.setUsedAndStatus(fromUri, used, cacheStatus);
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * localBroadcastManager must be set before the receivers are registered and before any
     * broadcast helper runs.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Gives NetworkUtils the application context before startDownload can check whether the
        // device is online.
        NetworkUtils.setContext(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On Android 8 and later, notifications need a channel. Its id "audio_cache" matches the
        // one used by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelName = getString(R.string.audio_manager_notification_channel);

            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);

            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // download progress stays quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing or EMPTY map. Either way, the status listener is attached so that
        // changes mark the cache dirty.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
        }
        cacheMap.statusListener = mapStatusListener;

        // Each receiver is registered only if not yet present, so a second onCreate on the same
        // instance would not register it twice.
        if(downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.rennelin.cl.FileDownloader.broadcast.DOWNLOADED");
            	filter.addAction("com.rennelin.cl.FileDownloader.broadcast.DOWNLOADING");
            	filter.addAction("com.rennelin.cl.FileDownloader.broadcast.PROGRESS");
            	filter.addAction("com.rennelin.cl.FileDownloader.broadcast.CANCELLED");
            	filter.addAction("com.rennelin.cl.FileDownloader.broadcast.ERROR");
            	filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        
        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.rennelin.cl.AudioCacheSaver.broadcast.SAVED");
            	filter.addAction("com.rennelin.cl.AudioCacheSaver.broadcast.CANCELLED");
            	filter.addAction("com.rennelin.cl.AudioCacheSaver.broadcast.ERROR");
            	filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any stale save name together with registering the receiver that waits for
                // save outcomes.
                savingFilename = "";
            }
        }
        
        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.rennelin.cl.AudioCacheLoader.broadcast.LOADED");
            	filter.addAction("com.rennelin.cl.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            	filter.addAction("com.rennelin.cl.AudioCacheLoader.broadcast.CANCELLED");
            	filter.addAction("com.rennelin.cl.AudioCacheLoader.broadcast.ERROR");
            	filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears any stale load name together with registering the receiver that waits for
                // load outcomes.
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.rennelin.cl.AudioCacheUpdater.broadcast.SAVED");
            	filter.addAction("com.rennelin.cl.AudioCacheUpdater.broadcast.CANCELLED");
            	filter.addAction("com.rennelin.cl.AudioCacheUpdater.broadcast.ERROR");
            	filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no broadcast reaches a map that is being detached. The
     * saver receiver is gone before the final save, so that save's outcome is not observed.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // make sure that if anything was done to the cache that the save operation will be done too
        saveCacheIfChanged();
        
        // The listeners are detached after the final save, which reads cacheMap. The map stays in
        // the static registry but no longer reports to this instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // With cacheMap null, accessors return defaults and selectFile skips saving.
        cacheMap = null;
        
        super.onDestroy();
    }

    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action string. START and SET_ITEM do nothing, the other actions call the
     * matching methods, and an unknown action is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String what = intent.getAction();
        
        if (what.equals("com.rennelin.cl.AudioCache.action.START")) {
            // nothing to do yet, just start up for foreground
        }
        else if (what.equals("com.rennelin.cl.AudioCache.action.SAVE_CACHE")) 
        {
            String filename = intent.getStringExtra("com.rennelin.cl.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = currentFilename;
            }
            // Despite its name, the variable holds the ONLY_IF_CHANGED extra. When it is false the
            // save always runs; when it is true the save runs only if the cache is dirty.
            boolean cacheDirty = intent.getBooleanExtra("com.rennelin.cl.extra.ONLY_IF_CHANGED", false);
            if (! cacheDirty || isCacheDirty()) {
                saveCache(filename);
            }
        } 
        else if (what.equals("com.rennelin.cl.AudioCache.action.LOAD_CACHE")) 
        {
            String filename = intent.getStringExtra("com.rennelin.cl.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = currentFilename;
            }
            startLoading(filename);
        } 
        else if (what.equals("com.rennelin.cl.AudioCache.action.SET_ITEM"))
        {
        } 
        else if (what.equals("com.rennelin.cl.AudioCache.action.DOWNLOAD"))
        {
            // download the selected file to the local audio cache container
            String fromUri = intent.getStringExtra("com.rennelin.cl.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.rennelin.cl.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.rennelin.cl.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.rennelin.cl.extra.AUTOPLAY_INTENT");
            
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (what.equals("com.rennelin.cl.AudioCache.action.DELETE"))
        {
            // delete the downloaded file
            String fromUri = intent.getStringExtra("com.rennelin.cl.extra.FROM_URI");
            
            deleteCachedFile(fromUri);
        }
        
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes a later bind call onRebind instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // returning true = call onRebind() if later rebound
        return true;
    }

    /**
     * Example: before any change both times are 0, so nothing is dirty. A change at 2000 after a
     * save stamped at 1000 makes it dirty.
     */
    private boolean isCacheDirty() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once with the "audio_cache" channel, marked ongoing and alerting only once, so
     * repeated progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }
}
