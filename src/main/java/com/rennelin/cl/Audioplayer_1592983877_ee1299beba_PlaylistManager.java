/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file through a Playlist.PlaylistLoader, EXPAND builds a larger playlist from four
 * string-array resources through a Playlist.PlaylistExpander, and SAVE writes the current playlist
 * to a file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving checks can read it from any
 * component. The resulting playlist is kept in a static field shared with getPlaylist and
 * setPlaylist, and outcomes are announced through LocalBroadcastManager. CANCEL is caught in
 * onStartCommand, which runs before the intent is queued, and flags the loader and expander the
 * worker is using.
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

public class Audioplayer_1592983877_ee1299beba_PlaylistManager
  extends IntentService
{
  /**
   * Latest step of whatever intent is running; every change goes through setStatus so the
   * persisted copy matches. broadcastError reads it, so the failure kind must be set before that
   * call.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
   * nothing in this class clears it, so once set, later LOAD and EXPAND intents handled by the
   * same instance take their cancelled branches.
   */
  private volatile boolean cancelled;
  /**
   * Kept in a field rather than a local so onStartCommand and onDestroy can reach the expander the
   * worker is using and cancel it.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Same reason as the expander: the cancel paths need the loader or saver currently in use.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Static, so it outlives each service instance and is shared with getPlaylist and setPlaylist;
   * apart from setPlaylist, it is replaced only after a LOAD or EXPAND that was not cancelled.
   */
  private static Playlist currentPlaylist;
  
  public Audioplayer_1592983877_ee1299beba_PlaylistManager()
  {
    super("Audioplayer_1592983877_ee1299beba_PlaylistManager");
  }
  
  /**
   * Builds an explicit LOAD intent; its maximum age of 0 turns off the staleness check, whereas an
   * intent without that extra gets one day in onHandleIntent.
   */
  static Intent newLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.rennelin.cl.Audioplayer_1592983877_ee1299beba.PlaylistManager.action.LOAD", null, context, Audioplayer_1592983877_ee1299beba_PlaylistManager.class);
    intent.putExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.rennelin.cl.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns a playlist only when the load finished, was neither cancelled nor failed, and passed
   * the age check; other paths return null with the reason in status (STALE, NOT_FOUND or
   * ERROR_LOADING), except a cancelled or failed load without an exception, which leaves status as
   * the caller set it.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null)
    {
      try
      {
        // Taken before load runs, so age is measured from the moment loading started.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is
          // 90000000, over the limit, so the result is STALE and the playlist is not read; a
          // timestamp in the future gives a negative age and is stale too.
          long age = now - loader.timestamp;
          // a non-positive maximum age disables the staleness check
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // Runs before onHandleIntent stores the playlist in currentPlaylist.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the persisted status, not the volatile field, so it works from any context and after
   * this service has gone; with nothing stored it returns UNKNOWN, and valueOf throws
   * IllegalArgumentException if the stored string names no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.rennelin.cl.Audioplayer_1592983877_ee1299beba.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
    {
      String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      playlistStatus = PlaylistStatus.valueOf(name);
    }
    return playlistStatus;
  }
  
  /**
   * Prefix of the preference file name and of the action and broadcast names here; extras use the
   * shorter com.rennelin.cl.PlaylistManager.extra. prefix instead.
   */
  public static String getPrefix()
  {
    return "com.rennelin.cl.Audioplayer_1592983877_ee1299beba.PlaylistManager.";
  }
  
  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Needs a non-null playlist and a non-empty file name; otherwise, or if save throws IOException,
   * it records ERROR_SAVING and sends ERROR, while success sends PLAYLIST_SAVED with the file
   * name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field so the cancel paths reach the saver; onDestroy leaves it alone
      // while status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    saveStatus("STATUS", newStatus);
  }
  
  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.rennelin.cl.Audioplayer_1592983877_ee1299beba.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences preferences = getSharedPreferences("com.rennelin.cl.Audioplayer_1592983877_ee1299beba.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously, so the status is stored before the following broadcast goes
        // out.
        editor.commit();
      }
    }
  }
  
  /**
   * File name and playlist id are added only when non-null; the status extra is always present.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.rennelin.cl.Audioplayer_1592983877_ee1299beba.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.rennelin.cl.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      intent.putExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.rennelin.cl.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set before any intent is handled; every broadcast in this class depends on it, and delivery
    // stays within this app's process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A running load or save is cancelled on destroy unless status is SAVING, so a save in
    // progress is allowed to continue.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isLoading()) || (loader.isSaving()))) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.rennelin.cl.Audioplayer_1592983877_ee1299beba.PlaylistManager.action.LOAD".equals(action))
      {
        // A null or empty file name goes straight to ERROR_LOADING; otherwise cancellation is
        // checked first, then PLAYLIST_LOADED (with the playlist id) or PLAYLIST_NOT_LOADED (with
        // the status loadPlaylist left) is sent.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME");
        // Defaults to one day (86400000 ms) when the extra is absent; newLoadIntent always sends
        // 0.
        long maxAgeMillis = intent.getLongExtra("com.rennelin.cl.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
          // Any of the three cancel signals wins, even over a playlist that did load, which is
          // then dropped and not made current.
          if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (loaded != null)
            {
              if (loaded != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.rennelin.cl.Audioplayer_1592983877_ee1299beba.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = loaded;
                loadedIntent.putExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.rennelin.cl.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.rennelin.cl.Audioplayer_1592983877_ee1299beba.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.rennelin.cl.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.rennelin.cl.Audioplayer_1592983877_ee1299beba.PlaylistManager.action.EXPAND".equals(action))
      {
        // Without a current playlist there is nothing to expand, so the result is ERROR_EXPANDING
        // with neither file name nor id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist current = currentPlaylist;
        if (current != null)
        {
          String previousId = current.id;
          boolean saveAfterExpanding = false;
          // All four resource ids are needed; a missing one defaults to 0, which is not a valid
          // resource id, so getStringArray would throw Resources.NotFoundException.
          int filesResId = intent.getIntExtra("com.rennelin.cl.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.rennelin.cl.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.rennelin.cl.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.rennelin.cl.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME");
          // A null file name passes this test, since it is not equal to the empty string;
          // savePlaylist then rejects it and reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.rennelin.cl.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expanded;
          // Catches a CANCEL that arrived before expansion began.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          }
          else if (current != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander starts from the current playlist's id and name, and the lines below
              // copy its description, image URL, category and author onto it before expand and
              // build.
              expander = new Playlist.PlaylistExpander(current.id, current.name);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = expander;
                playlistExpander.description = current.description;
                playlistExpander.imageUrl = current.imageUrl;
                playlistExpander.category = current.category;
                playlistExpander.author = current.author;
                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // Catches a cancel that arrived while expand ran; the expanded result is then discarded
          // and currentPlaylist is unchanged.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, previousId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist; currentPlaylist is swapped just below.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.rennelin.cl.Audioplayer_1592983877_ee1299beba.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.rennelin.cl.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            // The save runs only after PLAYLIST_EXPANDED is sent; from here status moves to
            // SAVING, then SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(expanded, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, previousId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.rennelin.cl.Audioplayer_1592983877_ee1299beba.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again itself; a null currentPlaylist ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.rennelin.cl.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancelling is handled in onStartCommand
      if ("com.rennelin.cl.Audioplayer_1592983877_ee1299beba.PlaylistManager.action.CANCEL".equals(action)) {
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as each start request arrives, before the intent is queued, so a
    // CANCEL can reach work the worker thread is doing now; the CANCEL intent is still passed to
    // super and queued, where onHandleIntent does nothing with it.
    if ((intent != null) && ("com.rennelin.cl.Audioplayer_1592983877_ee1299beba.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
