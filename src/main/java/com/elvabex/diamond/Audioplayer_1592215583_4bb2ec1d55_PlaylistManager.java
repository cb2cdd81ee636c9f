/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome as an in-process local broadcast. A load reads a stored playlist file, may
 * reject it as stale, and hands it to AudioService. An expand rebuilds the shared playlist from
 * four string-array resources and can save the result. A save writes the shared playlist to a
 * file. The shared playlist is a static field that is replaced on each successful load or expand.
 * Every status change is also written to private preferences, where the static status helpers read
 * it.
 */
package com.elvabex.diamond;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592215583_4bb2ec1d55_PlaylistManager extends IntentService {
    /**
     * Common prefix of every command and broadcast action below, and the value getPrefix returns;
     * for example, ACTION_LOAD is this prefix followed by "action.LOAD".
     */
    private static final String ACTION_PREFIX = "com.elvabex.diamond.Audioplayer_1592215583_4bb2ec1d55.PlaylistManager.";
    // BROADCAST ACTIONS
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast";
    /**
     * Each outcome broadcast is sent through the local broadcast manager with the default
     * category, so only receivers in this process that are registered for the exact action get it.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + '.' + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + '.' + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + '.' + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + '.' + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + '.' + "ERROR";
    // COMMAND ACTIONS
    // Note: if you add/remove commands, make sure to add/remove logic for publishing local broadcasts
    private static final String ACTION_LOAD = ACTION_PREFIX + "action" + '.' + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action" + '.' + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action" + '.' + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action" + '.' + "CANCEL";
    // EXTRAS for intents
    private static final String EXTRA_STATUS = "com.elvabex.diamond.PlaylistManager.extra.STATUS";
    /**
     * FILENAME and PLAYLIST_ID are used both in command intents and in broadcasts; STATUS carries
     * a PlaylistStatus name on not-loaded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.elvabex.diamond.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.elvabex.diamond.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elvabex.diamond.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.elvabex.diamond.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elvabex.diamond.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvabex.diamond.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvabex.diamond.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvabex.diamond.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Preference name for persisting the process status
    private static final String PREFERENCE_NAME = "com.elvabex.diamond.Audioplayer_1592215583_4bb2ec1d55.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name; getStatus reads it back with
     * PlaylistStatus.valueOf.
     */
    private static final String SP_STATUS = "STATUS";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing in this class clears it, so after a cancel it stays true for
     * this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the current load or save, so onStartCommand and onDestroy can mark it
     * CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The last status set in this instance; the broadcasts copy its name, so it must be set before
     * they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance and is shared with callers of getPlaylist and
     * setPlaylist; load and expand broadcasts replace it, and expand and save read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set in onCreate; every broadcast helper relies on it being non-null.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1592215583_4bb2ec1d55_PlaylistManager(){
        super("Audioplayer_1592215583_4bb2ec1d55_PlaylistManager");
    }

    // Creates a PlaylistManager intent for loading the given filename
    // Note: this assumes the filename is a path of a file, from which the named playlist can be loaded.
    static Intent createLoadIntent(Context context, String playlistFilePath) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592215583_4bb2ec1d55_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilePath);
        // No stale checking by default:
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Saves the given playlist to the given filename.
     *
     * @param playlist the playlist to save.
     * @param playlistFilePath the path to the file to which to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String playlistFilePath) {
        // A null playlist, a null path or an empty path skips straight to ERROR_SAVING, with an
        // error broadcast that carries the path as given.
        if (playlist != null && playlistFilePath != null && !"".equals(playlistFilePath)) {
            setStatus(PlaylistStatus.SAVING);
            // The save loader goes in the shared loader field, and onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // On IOException the stack trace is printed and control falls through to the
                // ERROR_SAVING status and error broadcast below.
                loader.save(this, playlistFilePath);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilePath);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilePath, null);
    }

    /**
     * Loads a playlist without expanding the contained folders into multiple items.
     *
     * @param playlistFilePath the path to the playlist file to load.
     * @param maxAgeMilliSecs the maximum age of the given playlist to load; the maximum age check can be switched
     * off by passing a value that is not positive.
     *
     * @return the loaded playlist, or <code>null</code> if either it couldn't load the playlist, or the playlist
     * is older than is allowed.
     */
    private Playlist loadPlaylist(String playlistFilePath, long maxAgeMilliSecs) {
        // The loader field is replaced before open, so a cancel that arrives during the read marks
        // this loader.
        loader = new Playlist.PlaylistLoader();
        Playlist pl = null;
        if (loader != null) {
            try {
                // The clock is read before open, so the age is measured from the start of this
                // load.
                long currentTime = System.currentTimeMillis();
                loader.open(this, playlistFilePath);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long playlistAgeMilliSecs = currentTime - loader.timestamp;
                    // A non-positive maximum turns the check off; otherwise the age must lie in
                    // 0..max, so a timestamp in the future also counts as stale. Example: max
                    // 86,400,000 ms and a file written 90,000,000 ms ago gives STALE and a null
                    // result.
                    if (maxAgeMilliSecs<=0 || (playlistAgeMilliSecs >= 0 && playlistAgeMilliSecs <= maxAgeMilliSecs)) {
                        pl= loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(pl);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return pl;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, while onHandleIntent works through
        // the queue one intent at a time on a worker thread; handling cancel here lets it reach a
        // load or expand that is already running.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super below and queued; onHandleIntent then
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilePath = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means a one-day limit: 24*60*60*1000 = 86,400,000 ms.
                // createLoadIntent passes 0 instead, which turns the check off.
                final long maxAgeMilliSecs= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(24*60*60*1000));
                Playlist playlist = null;
                if (playlistFilePath != null && !"".equals(playlistFilePath)) {
                    // Load the stored but unexpanded playlist:
                    playlist = loadPlaylist(playlistFilePath, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a cancel wins even when a
                    // playlist was read; the expander test also sees a cancelled expander left
                    // from an earlier expand in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilePath, null);
                    } else if (playlist != null) {
                        // This broadcast also makes the playlist the shared loadedPlaylist that
                        // expand and save use.
                        broadcastPlaylistLoaded(playlist, playlistFilePath);
                    }
                    else {
                        // Reached when loadPlaylist returns null without a cancel, such as STALE
                        // or NOT_FOUND; the broadcast carries the status name so receivers can
                        // tell these apart.
                        broadcastPlaylistNotLoaded(playlistFilePath);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilePath, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared playlist from an earlier load; if there is none,
                // it ends as ERROR_EXPANDING with neither path nor id.
                final Playlist existingPlaylist = loadedPlaylist;
                if (existingPlaylist != null) {
                    final String existingPlaylistId = existingPlaylist.id;
                    Playlist expandedPlaylist = null;
                    final int filesResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId;
                    // Each id is 0 when its extra is absent; all four are passed to getStringArray
                    // unchecked, so the caller must supply them.
                    filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String[] fileNames, titles, descriptions, trackTypes;
                    final String playlistFilePath = intent.getStringExtra(EXTRA_FILENAME);
                    // A null path passes this test; savePlaylist then reports ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(playlistFilePath) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel received before expansion starts returns early with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the existing playlist's id, name,
                            // description, source, folder and items; expand gets the four arrays,
                            // and build returns the expanded playlist.
                            expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
                            if (expander != null) {
                                fileNames = resources.getStringArray(filesResourceId);
                                titles = resources.getStringArray(titlesResourceId);
                                descriptions = resources.getStringArray(descriptionsResourceId);
                                trackTypes = resources.getStringArray(trackTypesResourceId);
                                expander.description = existingPlaylist.description;
                                expander.source = existingPlaylist.source;
                                expander.folder = existingPlaylist.folder;
                                expander.items = existingPlaylist.items;
                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion takes precedence over any result that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // AudioService is told first. The broadcast then replaces the shared
                        // playlist. Only after that does the optional save run, and it sends its
                        // own saved or error broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, playlistFilePath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and saves whichever playlist a load, expand or
                // setPlaylist last stored.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running; otherwise a pending or running loader is
        // marked CANCELLED, and a pending or running expander is cancelled, before teardown.
        if (status!= PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() ||(loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Returns the currently loaded/expanded playlist. Note: it may be currently loading/expanding or have become invalid
     * (etc.) so care should be taken in using this information!
     */
    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Replaces the shared playlist directly, with no broadcast and no status change.
     */
    static void setPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus from any instance; with no
     * stored value it returns UNKNOWN, and a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusSoFar = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(SP_STATUS)) {
                statusSoFar = PlaylistStatus.valueOf(preferences.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return statusSoFar;
    }

    /**
     * Keeps the field and the preference in step: the broadcasts read the field, and the static
     * helpers read the preference.
     */
    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;
        saveStatus(SP_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is current before the caller's
                // next step.
                editor.commit();
            }
        }
    }

    /**
     * Besides broadcasting, this stores the playlist as the shared loadedPlaylist; a null playlist
     * sends nothing.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is the one loadPlaylist set just before, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Errors from load and save carry the path, and errors from expand carry the id; a null
     * argument leaves that extra out.
     */
    private void broadcastError(String playlistFilePath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilePath != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilePath);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the shared one, so a later save intent writes it.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String playlistFilePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns whether loading or expanding is in progress, judged by the persisted status.
     *
     * @param contextWrapper the ContextWrapper from which the caller tries to determine if loading is occurring.
     * @return whether the persisted status is loading or expanding
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True for a persisted SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Only a persisted EXPANDING counts as busy.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
}
