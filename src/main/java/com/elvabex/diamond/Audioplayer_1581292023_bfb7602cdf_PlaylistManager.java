/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. Every step records a status in the volatile field and in private
 * SharedPreferences, so static helpers such as isLoadingOrExpanding can query it from other
 * components without a service instance. LOAD reads a file with Playlist.PlaylistLoader and stores
 * the result in the static currentPlaylist. EXPAND builds a new playlist from that current one
 * plus four string-array resources, and can chain into a save. SAVE writes currentPlaylist, so
 * EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist. CANCEL is handled in
 * onStartCommand on the main thread, so it can reach a loader or expander that the worker thread
 * is still running.
 */
package com.elvabex.diamond;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581292023_bfb7602cdf_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
   * onHandleIntent uses it on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Set by CANCEL and never cleared in this class, so it also affects every later intent this
   * instance handles.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it is shared across service instances and with callers of getCurrentPlaylist; it is
   * replaced only by a successful LOAD or EXPAND, or by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1581292023_bfb7602cdf_PlaylistManager()
  {
    super("Audioplayer_1581292023_bfb7602cdf_PlaylistManager");
  }

  /**
   * The max age of 0 turns the age check in loadPlaylist off, because only a positive value
   * rejects a file; a LOAD intent without this extra gets one day instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.action.LOAD", null, context, Audioplayer_1581292023_bfb7602cdf_PlaylistManager.class);
    intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", filename);
    this.broadcaster.sendBroadcast(intent);
  }

  /**
   * The current status name goes into the broadcast so receivers can tell which failure happened;
   * the filename and id are added only when known.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  public static String getExtraPrefix()
  {
    return "com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.";
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns null for a stale, missing, failed or cancelled file, and the status tells these apart.
   * For example, with maxAgeMillis 86400000 and a loader timestamp 90000000 ms before now, the age
   * exceeds the limit, giving STALE and null. A cancelled open sets no status here, so the status
   * stays LOADING until onHandleIntent sets CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
      try
      {
        // Taking now before open keeps the time spent opening out of the age.
        long now = System.currentTimeMillis();
        this.loader.open(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // A positive max age rejects files that are too old or dated in the future
          long age = now - this.loader.timestamp;
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // AudioService is told about the playlist here, before onHandleIntent broadcasts it or
            // stores it as current.
            playlist = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (this.loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  /**
   * Failure from a null playlist, an empty or null filename, or an IOException falls through to
   * ERROR_SAVING and an error broadcast; success returns early after the SAVED broadcast.
   * Replacing the loader field while the status is SAVING makes onDestroy leave this save alone.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * A missing key gives UNKNOWN; a stored name that matches no constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
    {
      String statusName = prefs.getString("STATUS", "UNKNOWN");
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    prefs = getSharedPreferences("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so a readStatus call made right afterwards sees the new
        // value.
        editor.commit();
      }
    }
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * The field feeds this instance's broadcasts, and the preference feeds the static readers.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A running or pending load is marked cancelled unless a save is under way, so shutting down
   * does not cut into a write.
   */
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  /**
   * IntentService calls this for one queued intent at a time on its worker thread.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME");
        // When the extra is absent, the default age limit is one day (86400000 ms).
        long maxAgeMillis = intent.getLongExtra("com.elvabex.diamond.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Any of the three cancel signals discards the result, even a playlist that loaded, and
          // reports CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", filename);
              broadcastIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcaster.sendBroadcast(broadcastIntent);
              return;
            }
            // Sent for STALE, NOT_FOUND or ERROR_LOADING, which receivers read from the status
            // extra.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(broadcastIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A null or empty filename never reaches the loader.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Works on a snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap
        // the source during expansion.
        Playlist current = currentPlaylist;
        if (current != null)
        {
          String playlistId = current.id;
          boolean savePlaylist = false;
          // Resource ids that are missing default to 0, which is not a valid resource id, so
          // getStringArray would then throw Resources.NotFoundException.
          int filesResId = intent.getIntExtra("com.elvabex.diamond.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.elvabex.diamond.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.elvabex.diamond.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.elvabex.diamond.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, so the chained save is attempted and savePlaylist
          // then ends with ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.elvabex.diamond.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            savePlaylist = true;
          Playlist expandedPlaylist;
          // A CANCEL that arrived before expansion starts skips the work entirely.
          if (this.cancelled)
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
              this.expander = new Playlist.PlaylistExpander(current.id, current.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Carries the current playlist's description, source, folder and items into the
                // expander, which then takes the four resource arrays and builds the new playlist.
                Playlist.PlaylistExpander expander = this.expander;
                expander.description = current.description;
                expander.source = current.source;
                expander.folder = current.folder;
                expander.items = current.items;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Checked again after expand because CANCEL may arrive while it runs; the built playlist
          // is then dropped.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified before currentPlaylist is replaced and before the
            // broadcast.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcaster.sendBroadcast(broadcastIntent);
            // The save runs after the EXPANDED broadcast on the same thread, so the status moves
            // on to SAVED or ERROR_SAVING.
            if (savePlaylist)
            {
              savePlaylist(expandedPlaylist, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // Reached when no playlist is current, so an error is broadcast with neither filename nor
        // id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Uses the static current playlist; a null one ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancelling is handled in onStartCommand
      "com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  /**
   * This runs on the main thread before the intent is queued, so CANCEL takes effect while a long
   * load or expansion is still running. The CANCEL intent still goes to super and is queued, but
   * onHandleIntent does nothing with it.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.loader != null)
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (this.expander != null)
          this.expander.cancel();
        // stopSelf leads to onDestroy, which also cancels a pending or running expander.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
