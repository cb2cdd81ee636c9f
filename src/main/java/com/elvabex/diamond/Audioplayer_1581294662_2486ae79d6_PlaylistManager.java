/*
 * Loads, expands and saves playlists on a background worker as an IntentService, and reports each
 * outcome through local broadcasts. onHandleIntent sends LOAD to loadPlaylist, EXPAND to a
 * Playlist.PlaylistExpander fed from string-array resources, and SAVE to savePlaylist. Each step
 * records a PlaylistStatus in a field and in shared preferences, so static helpers such as
 * isLoading can read it without a service instance. The static currentPlaylist passes a loaded or
 * expanded playlist on to later EXPAND and SAVE requests. CANCEL is handled in onStartCommand on
 * the main thread, which flags the loader and expander that the worker checks.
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

public class Audioplayer_1581294662_2486ae79d6_PlaylistManager extends IntentService  {

    /**
     * Replaced by each load or save and read from the main thread by onStartCommand and onDestroy,
     * so it is volatile to make the worker's latest loader visible there.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set in onCreate; every broadcast goes through it, so results reach only receivers registered
     * in this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last setStatus value; broadcastError and the not-loaded broadcast
     * report this value, so callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the worker during EXPAND and cancelled from the main thread by onStartCommand or
     * onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by onStartCommand when CANCEL arrives; the worker checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    /** Last loaded or expanded playlist, kept across service instances. */
    private static Playlist currentPlaylist;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audioplayer_1581294662_2486ae79d6_PlaylistManager() {
        super("Audioplayer_1581294662_2486ae79d6_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service, so the LOAD action is delivered here and not to
     * another component.
     */
    static Intent createLoadIntent(Context context, String Filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1581294662_2486ae79d6_PlaylistManager.class);

        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", Filename);

        // extra.MAX_AGE_MILLISECS sets the maximum age of the file. For
        // example, if 1 hour is given then a 2-hour-old file is treated
        // as stale and the status set to STALE. 0 means no limit.

        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /** Loads a playlist from filename and returns the new object. */
    private Playlist loadPlaylist(String Filename, long MaxAgeInMilliseconds) {
        // Stays null unless the file is opened, is fresh enough and is read, so a null result
        // covers stale, missing, failed and cancelled loads.
        Playlist playlist = null;

        // Stored in the field rather than a local so that a CANCEL handled on the main thread can
        // mark this loader cancelled while open or read runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the time spent opening is not counted in the file's age.
                long FileNow = System.currentTimeMillis();
                loader.open(this, Filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long FileAge = FileNow - loader.timestamp;
                    // A negative age means the timestamp is in the future, and that also counts as
                    // stale. Example: with a limit of 3,600,000 ms and a file 7,200,000 ms old,
                    // the status becomes STALE, the playlist stays null and the caller broadcasts
                    // PLAYLIST_NOT_LOADED with status STALE. A limit of 0 skips the check.
                    if (MaxAgeInMilliseconds > 0 && (FileAge < 0 || FileAge > MaxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so any component with a context can query it. It returns UNKNOWN
     * when nothing has been saved yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus Status = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix without its trailing dot; saveStatus uses
        // the same name, so both read and write one file.
        SharedPreferences sp = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // Enum.valueOf needs the stored text to be a PlaylistStatus constant name, which
            // saveStatus guarantees by writing Status.name().
            Status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return Status;
    }

    /** Prefix of this service's actions and broadcasts. */
    public static String getActionPrefix() {
        // Ends with a dot, so actions and broadcasts read as prefix plus "action.LOAD" or
        // "broadcast.ERROR".
        return "com.elvabex.diamond.Audioplayer_1581294662_2486ae79d6.PlaylistManager.";
    }

    /**
     * Lets other classes seed the shared playlist that EXPAND and SAVE use, without running a
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * status moves from SAVING to SAVED, followed by PLAYLIST_SAVED, or to ERROR_SAVING with an
     * error broadcast if the loader throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field like a load is; onDestroy spares it while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Each change updates both the volatile field used by this instance's broadcasts and the
     * persisted copy read by the static helpers.
     */
    private void setStatus(PlaylistStatus Status) {
        status = Status;

        saveStatus("STATUS", Status);
    }

    private void broadcastPlaylistSaved(String Filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", Filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus Status) {
        SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, Status.name());
                // commit writes synchronously, so a getStatus call made right after a status
                // change sees the new value.
                ed.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status, which tells receivers which kind of failure
     * happened. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until a load, an expansion or setCurrentPlaylist stores a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /** I.e. is loading or expanding. */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus Status = getStatus(contextWrapper);
        return (Status == PlaylistStatus.LOADING || Status == PlaylistStatus.EXPANDING);
    }

    /** I.e. is saving or expanding. */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus Status = getStatus(contextWrapper);
        return (Status == PlaylistStatus.SAVING || Status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled, so a save can finish while the service shuts
        // down. Loads are cancelled, and expansions are cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String Action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(Action)) {
                setStatus(PlaylistStatus.LOADING);
                String Filename = intent.getStringExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME");
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always supplies 0, which turns off the age check.
                long MaxAge = intent.getLongExtra("com.elvabex.diamond.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (Filename == null || "".equals(Filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(Filename, null);
                } else {
                    Playlist playlist = loadPlaylist(Filename, MaxAge);
                    // A cancellation that arrives during the load wins over any playlist that was
                    // read, and its result is discarded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(Filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", Filename);
                            broadcastIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        // Reached for stale, not-found and failed loads; the STATUS extra tells
                        // them apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", Filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
                return;
            }

            if ((getActionPrefix() + "action.EXPAND").equals(Action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String Filename = null;

                // EXPAND works on the shared currentPlaylist, so a load or setCurrentPlaylist must
                // come first; otherwise it ends with ERROR_EXPANDING and no playlist id.
                Playlist oPlaylist = currentPlaylist, newPlaylist = null;
                boolean Save = false;

                if (oPlaylist != null) {
                    // All four extras must name string-array resources, since each is passed to
                    // getStringArray.
                    int FilesResId = intent.getIntExtra("com.elvabex.diamond.PlaylistManager.extra.FILES_RES_ID", 0);
                    int TitlesResId = intent.getIntExtra("com.elvabex.diamond.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int DescriptionsResId = intent.getIntExtra("com.elvabex.diamond.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int TrackTypesResId = intent.getIntExtra("com.elvabex.diamond.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    Filename = intent.getStringExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then sets ERROR_SAVING and broadcasts an error.
                    Save = !"".equals(Filename) && intent.getBooleanExtra("com.elvabex.diamond.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oPlaylist.id);
                        return;
                    } else if (oPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander takes the old playlist's id and name, so the
                            // expanded playlist is broadcast under the same id.
                            expander = new Playlist.PlaylistExpander(oPlaylist.id, oPlaylist.name);
                            if (expander != null) {
                                String[] Files = resources.getStringArray(FilesResId);
                                String[] Titles = resources.getStringArray(TitlesResId);
                                String[] Descriptions = resources.getStringArray(DescriptionsResId);
                                String[] TrackTypes = resources.getStringArray(TrackTypesResId);
                                expander.description = oPlaylist.description;
                                expander.source = oPlaylist.source;
                                expander.folder = oPlaylist.folder;
                                expander.items = oPlaylist.items;
                                newPlaylist = expander.expand(Files, Titles, Descriptions, TrackTypes).build();
                            }
                        }
                    }
                }

                // Checked after expand returns, because a CANCEL handled on the main thread can
                // cancel the expander while it runs.
                if (oPlaylist != null && expander != null) {
                    if (expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oPlaylist.id);
                        return;
                    }
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before currentPlaylist is replaced
                    // and PLAYLIST_EXPANDED is sent.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = newPlaylist;

                        broadcastIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving follows the expanded broadcast, so receivers get PLAYLIST_EXPANDED
                    // before PLAYLIST_SAVED or a save error.
                    if (Save) {
                        savePlaylist(newPlaylist, Filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oPlaylist == null ? null : oPlaylist.id);
                }
                return;
            }

            if ((getActionPrefix() + "action.SAVE").equals(Action)) {
                // Persisted at once, so isBusy reports true even before savePlaylist starts.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String Filename = intent.getStringExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, Filename);
                return;
            }

            // super.onStartCommand still queues CANCEL intents, so they reach this point after
            // onStartCommand has already acted on them.
            if ((getActionPrefix() + "action.CANCEL").equals(Action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String Action = intent.getAction();

            // Handled here on the main thread rather than in the worker queue, so it takes effect
            // at once instead of waiting behind the job it should stop.
            if ((getActionPrefix() + "action.CANCEL").equals(Action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asking the service to stop leads to onDestroy, which also cancels any loader or
                // expander still running or pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
