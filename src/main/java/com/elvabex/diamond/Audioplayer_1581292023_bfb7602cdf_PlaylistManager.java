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
  private volatile Playlist.PlaylistLoader loader;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private static Playlist currentPlaylist;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1581292023_bfb7602cdf_PlaylistManager()
  {
    super("Audioplayer_1581292023_bfb7602cdf_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent localIntent = new Intent("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.action.LOAD", null, context, Audioplayer_1581292023_bfb7602cdf_PlaylistManager.class);
    localIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", filename);
    localIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", filename);
    this.broadcaster.sendBroadcast(localIntent);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      localIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      localIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(localIntent);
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
    PlaylistStatus localPlaylistStatus = readStatus(contextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(contextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
      try
      {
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
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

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
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = contextWrapper.getSharedPreferences("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager", Context.MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
    {
      String statusName = localSharedPreferences.getString("STATUS", "UNKNOWN");
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences localSharedPreferences;
    SharedPreferences.Editor localEditor;
    localSharedPreferences = getSharedPreferences("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager", MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(key, value.name());
        localEditor.commit();
      }
    }
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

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

  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str2 = paramIntent.getStringExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME");
        long l = paramIntent.getLongExtra("com.elvabex.diamond.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str2 != null) && (!"".equals(str2)))
        {
          Playlist localPlaylist1 = loadPlaylist(str2, l);
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (localPlaylist1 != null)
            {
              Intent localIntent1 = new Intent();
              localIntent1.setAction("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent1.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist1;
              localIntent1.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", str2);
              localIntent1.putExtra("com.elvabex.diamond.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
              this.broadcaster.sendBroadcast(localIntent1);
              return;
            }
            Intent localIntent2 = new Intent();
            localIntent2.setAction("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent2.addCategory("android.intent.category.DEFAULT");
            localIntent2.putExtra("com.elvabex.diamond.PlaylistManager.extra.STATUS", this.status.name());
            localIntent2.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", str2);
            this.broadcaster.sendBroadcast(localIntent2);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str2, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str2, null);
        return;
      }
      if ("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist2 = currentPlaylist;
        if (localPlaylist2 != null)
        {
          String str3 = localPlaylist2.id;
          boolean bool = false;
          int filesResId = paramIntent.getIntExtra("com.elvabex.diamond.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = paramIntent.getIntExtra("com.elvabex.diamond.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = paramIntent.getIntExtra("com.elvabex.diamond.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = paramIntent.getIntExtra("com.elvabex.diamond.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str4 = paramIntent.getStringExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME");
          if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.elvabex.diamond.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            bool = true;
          Playlist localPlaylist3;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist2.id);
            return;
          }
          else if (localPlaylist2 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(localPlaylist2.id, localPlaylist2.name);
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(filesResId);
                String[] arrayOfString2 = localResources.getStringArray(titlesResId);
                String[] arrayOfString3 = localResources.getStringArray(descriptionsResId);
                String[] arrayOfString4 = localResources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander localPlaylistExpander = this.expander;
                localPlaylistExpander.description = localPlaylist2.description;
                localPlaylistExpander.source = localPlaylist2.source;
                localPlaylistExpander.folder = localPlaylist2.folder;
                localPlaylistExpander.items = localPlaylist2.items;
                localPlaylist3 = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist3 = null;
              }
            }
            else
            {
              localPlaylist3 = null;
            }
          }
          else
          {
            localPlaylist3 = null;
          }
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str3);
            return;
          }
          if (localPlaylist3 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist3);
            Intent localIntent3 = new Intent();
            localIntent3.setAction("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent3.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist3;
            localIntent3.putExtra("com.elvabex.diamond.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
            this.broadcaster.sendBroadcast(localIntent3);
            if (bool)
            {
              savePlaylist(localPlaylist3, str4);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str3);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancelling is handled in onStartCommand
      "com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.action.CANCEL".equals(str1);
    }
  }

  public int onStartCommand(Intent paramIntent, int flags, int startId)
  {
    if (paramIntent != null)
    {
      String action = paramIntent.getAction();
      if ("com.elvabex.diamond.Audioplayer_1581292023_bfb7602cdf.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.loader != null)
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (this.expander != null)
          this.expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(paramIntent, flags, startId);
  }
}
