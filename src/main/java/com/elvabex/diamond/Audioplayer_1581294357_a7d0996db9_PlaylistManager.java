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

/**
 * Background service that loads, expands and saves playlists.
 */
public class Audioplayer_1581294357_a7d0996db9_PlaylistManager extends IntentService {
	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * This field is static, so it outlives each service instance and is shared with other
     * components through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    static final String PREFS_NAME = "com.elvabex.diamond.Audioplayer_1581294357_a7d0996db9.PlaylistManager";

    private static final String ACTION_CANCEL = "com.elvabex.diamond.Audioplayer_1581294357_a7d0996db9.PlaylistManager.action.CANCEL";

    private static final String ACTION_LOAD = "com.elvabex.diamond.Audioplayer_1581294357_a7d0996db9.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.elvabex.diamond.Audioplayer_1581294357_a7d0996db9.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.elvabex.diamond.Audioplayer_1581294357_a7d0996db9.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILENAME = "com.elvabex.diamond.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = "com.elvabex.diamond.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.elvabex.diamond.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvabex.diamond.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvabex.diamond.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvabex.diamond.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elvabex.diamond.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_STATUS = "com.elvabex.diamond.PlaylistManager.extra.STATUS";

    static final String EXTRA_PLAYLIST_ID = "com.elvabex.diamond.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.elvabex.diamond.Audioplayer_1581294357_a7d0996db9.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elvabex.diamond.Audioplayer_1581294357_a7d0996db9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.elvabex.diamond.Audioplayer_1581294357_a7d0996db9.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = "com.elvabex.diamond.Audioplayer_1581294357_a7d0996db9.PlaylistManager.broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elvabex.diamond.Audioplayer_1581294357_a7d0996db9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Creates an Intent that starts this service to load a playlist without checking its age.
     * 
     * @param context the calling UI Activity or Service
     * @param filename the filename of the playlist to load
     * @return an Intent which can be used by the caller to start the load
     */
    static Intent createLoadIntent(Context context, String filename) {
        // No need to check playlist age, so set max age to 0
        Intent intent = new Intent(ACTION_LOAD, null, 
        		context, Audioplayer_1581294357_a7d0996db9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 disables the age check in loadPlaylist. Leaving the extra out would apply
        // the 24-hour default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @see IntentService
     */
    public Audioplayer_1581294357_a7d0996db9_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1581294357_a7d0996db9_PlaylistManager");
    }

    /**
     * onCreate
     * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
        super.onCreate();
        // Gets an instance of the support library local broadcast manager
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

    
    /**
     * onStartCommand
     * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	// Nothing in this class clears this flag. Every later LOAD or EXPAND handled by
	        	// the same instance therefore ends as cancelled.
	        	cancelled = true;
	        	if (loader != null) {
	                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	              }
	        	if (expander != null) {
	            	expander.cancel();
	            }
	        	stopSelf();
	        }
		}
		// The cancel flag is set here, on the main thread, so that work already running on the
		// worker thread can see it. The cancel intent is still passed to the superclass, so it is
		// queued and later reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
     * onDestroy
     * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {

        // The loader is also used to save (see savePlaylist), so it is left alone while status is
        // SAVING and a save in progress can finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) {
                // Loader is running or paused, cancel immediately
                // except if saving is in process!
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                // Expander is running or paused, cancel immediately
                expander.cancel();
            }
        }
		
		super.onDestroy();
	}

	/**
     * onHandleIntent
     * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is 24 hours (24 * 60 * 60 * 1000 =
                // 86,400,000 ms). createLoadIntent passes 0 to turn the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                			86400000L);
                Playlist loaded = null;
                // A null or empty filename is reported as ERROR_LOADING. In that case the
                // broadcast may carry no filename extra.
                if (filename != null && !"".equals(filename)) {
                    loaded = loadPlaylist(filename, maxAgeMillis);
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked before the result, so a playlist read just before a
                // cancel is still reported as cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loaded != null) {
                    // Notify the Activity that the playlist has been loaded
                    broadcastPlaylistLoaded(filename, loaded);
                } else {
                    // Notify the Activity that the playlist did not load
                	broadcastPlaylistNotLoaded(filename);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so a concurrent setCurrentPlaylist
                // cannot swap the playlist partway through expansion.
                final Playlist current = currentPlaylist;
                if (current == null) {
                    // Nothing to expand
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured before expanding, so every error broadcast below can still
                // name the playlist.
                final String playlistId = current.id;
                // A missing extra leaves resource id 0. Callers must supply all four array ids,
                // because getStringArray(0) throws Resources.NotFoundException and that exception
                // is not caught here.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test. With the flag set, savePlaylist
                // then reports ERROR_SAVING.
                boolean savePlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist playlist = null;
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    // An unexpanded playlist is now ready to be expanded into an array of index strings
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(current.id,
                                                    current.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            
                            // Copy the source playlist info for output of the expanded result
                            expander.description = current.description;
                            expander.source = current.source;
                            expander.folder = current.folder;
                            expander.items = current.items;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before success, so a playlist built after a cancel is
                // neither published nor saved.
                if ((expander != null) && expander.isCancelled()) {
                    // Cancelled
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist before receivers are told.
                    // broadcastPlaylistExpanded also makes it the current playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    // Notify the Activity that the playlist has been expanded
                    broadcastPlaylistExpanded(playlist);

                    // The save runs only after the EXPANDED broadcast, so receivers hear about the
                    // expansion before status moves on to SAVING and then SAVED.
                    if (savePlaylist) {
                        // Save the expanded playlist
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Notify the Activity that the expanding process has finished, with errors
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // This saves whatever getCurrentPlaylist returns. If that is null, the result is
                // ERROR_SAVING.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the current playlist to file
                savePlaylist(getCurrentPlaylist(), filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
                ;
            }
        }
	}

	/**
     * Saves the given playlist to file and broadcasts the result.
     * 
     * @param playlist the playlist to save
     * @param filename the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename is reported as ERROR_SAVING without
        // touching the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field, so cancel and onDestroy now act on the saving loader.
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

    /**
     * Loads a playlist from file unless it is older than the given maximum age.
     * 
     * @param filename the file to load
     * @param maxAgeMillis maximum age in milliseconds, or 0 for no age check
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, so time spent opening does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancel returns null without changing status, which stays LOADING.
                // onHandleIntent then sees the cancel and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                	// A cancel is reported by the caller
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long fileTime = loader.timestamp;
                    long age = now - fileTime;
                    // A max age of 0 or less skips the check. A negative age means the file
                    // timestamp is ahead of the clock, and that also counts as stale. With the
                    // 24-hour default, a file written 25 hours ago has an age of 90,000,000 ms,
                    // which is over 86,400,000, so the result is STALE and null.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Stale file or no file
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    Playlist loaded = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loaded);
                    return loaded;
                }
            } catch (FileNotFoundException e) {
            	// This catch must stay before the IOException catch, because FileNotFoundException
            	// is a subclass of it. The NOT_FOUND status is what the not-loaded broadcast
            	// carries.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * broadcastPlaylistLoaded
     * 
     * @param filename the loaded file
     * @param playlist the loaded playlist
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        // Creates a new Intent to contain the results
        Intent localIntent = new Intent();
        // Sets the action
        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        // Adds default category
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Puts the results in the Intent
    	currentPlaylist = playlist;
        // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see the
        // new playlist. The playlist must not be null.
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * broadcastPlaylistExpanded
     * 
     * @param playlist the expanded playlist
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        // Creates a new Intent to contain the results
        Intent localIntent = new Intent();
        // Sets the action
        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        // Adds default category
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Puts the results in the Intent
    	currentPlaylist = playlist;
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * broadcastPlaylistSaved
     * 
     * @param filename the saved file
     */
    private void broadcastPlaylistSaved(String filename) {
        // Creates a new Intent to contain the results
        Intent localIntent = new Intent();
        // Sets the action
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        // Adds default category
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Puts the results in the Intent
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * broadcastPlaylistNotLoaded
     * 
     * @param filename the file that was not loaded
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        // Creates a new Intent to contain the results
        Intent localIntent = new Intent();
        // Sets the action
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        // Adds default category
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Puts the results in the Intent
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        // EXTRA_STATUS is read when the broadcast is sent, so callers set the status first.
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * broadcastError
     * 
     * @param filename the file concerned, or null
     * @param playlistId the playlist concerned, or null
     */
    private void broadcastError(String filename, String playlistId) {
        // Creates a new Intent to contain the results
        Intent localIntent = new Intent();
        // Sets the action
        localIntent.setAction(BROADCAST_ERROR);
        // Adds default category
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Puts the results in the Intent
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        // EXTRA_STATUS carries the status set just before this call. A null argument leaves its
        // extra out of the intent.
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * setStatus
     * 
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The volatile field serves this instance. The persisted copy is what readStatus returns
        // to other components.
        this.status = status;
        // Save the status
        saveStatus("STATUS", status);
    }

    /**
     * saveStatus
     * 
     * @param prefName the preference key
     * @param status the status to persist
     */
    private void saveStatus(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prefName, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows setStatus.
                prefsEditor.commit();
            }
        }
    }


    /**
     * readStatus
     * 
     * @param context the calling UI Activity or Service
     * @return upon success, the last persisted PlaylistManager status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // A key that was never written yields UNKNOWN. A stored name that is not a
            // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
            if (prefs.contains("STATUS")) {
            	String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }


    /**
     * getCurrentPlaylist
     * 
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * setCurrentPlaylist
     * 
     * @param pPlaylist the playlist to set
     */
    static void setCurrentPlaylist(Playlist pPlaylist) {
        currentPlaylist = pPlaylist;
    }

    /**
     * isExpanding
     * 
     * @param context the calling UI Activity or Service
     * @return upon success, true if the last persisted PlaylistManager
     *         status is <code>EXPANDING</code>
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * isLoadingOrExpanding
     * 
     * @param context the calling UI Activity or Service
     * @return upon success, true if the last persisted PlaylistManager
     *         status is <code>LOADING</code> or <code>EXPANDING</code>
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Only setStatus writes this value. A cancel through onStartCommand leaves the last stored
        // status, for example LOADING or EXPANDING, in place.
        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    /**
     * isSavingOrExpanding
     * 
     * @param context the calling UI Activity or Service
     * @return upon success, true if the last persisted PlaylistManager
     *         status is <code>SAVING</code> or <code>EXPANDING</code>
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    public static String getPrefsName() {
        return "com.elvabex.diamond.Audioplayer_1581294357_a7d0996db9.PlaylistManager.";
    }

}
