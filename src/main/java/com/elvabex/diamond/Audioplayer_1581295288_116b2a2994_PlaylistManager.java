/*
 * An Android IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves it, handling one intent at a time on its worker thread. Every
 * step records its status both in a volatile field and in private shared preferences, so the
 * static helpers can query progress from any component. Results go out as local broadcasts, and
 * load and expand also update the static current playlist. A CANCEL intent is handled in
 * onStartCommand on the main thread, so it can mark a running loader or expander cancelled without
 * waiting in the queue. Expand and save read currentPlaylist, so a load or setCurrentPlaylist must
 * come first.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1581295288_116b2a2994_PlaylistManager extends IntentService {
    /**
     * Replaced on each load or save, and read from the main thread by onStartCommand and onDestroy
     * to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives this service instance and is shared with the static accessors; load
     * success, expand success and setCurrentPlaylist write it, while expand and save read it.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand; once set, later load and expand requests
     * handled by this instance report cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcast;

    public Audioplayer_1581295288_116b2a2994_PlaylistManager() {
        super("Audioplayer_1581295288_116b2a2994_PlaylistManager");
    }

	/**
	 * A max age of 0 makes loadPlaylist skip its staleness check; the caller still has to pass the
	 * intent to startService.
	 */
	static Intent loadIntent(Context context, String filename) {
 		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581295288_116b2a2994_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always load, never treat as stale
		return intent;
	}

	/**
	 * Returns null on any failure, leaving the reason in status (ERROR_LOADING, STALE or
	 * NOT_FOUND); on cancellation it returns null without changing status. Example:
	 * maxAgeMillisecs 86400000 with a file stamped 90000000 ms ago gives age > max, so STALE; a
	 * stamp in the future gives negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage == null) {
			return playlist;
		}
		try {
			// Taken before open, so the age is measured from the start of the request rather than
			// after the file was opened.
			final long now = System.currentTimeMillis();
    		playlistStorage.open(this, filename);
			if (playlistStorage.isCancelled() || playlistStorage.isFailed()) {
				if (playlistStorage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			final long age = now - playlistStorage.timestamp;
			if (maxAgeMillisecs > 0) {
				if (age < 0 || age > maxAgeMillisecs) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
			
			playlist = playlistStorage.read(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);
	    } catch (FileNotFoundException e) {
	    	setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_LOADING);
	    }
		return playlist;			
	}

	/**
	 * Returns UNKNOWN when the key is absent; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			final String statusStr = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

    public static String getPrefix() {
		return "com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING; otherwise status
	 * moves SAVING, then SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast on
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			if (playlistStorage == null) {
				return;
			}
			try {
				playlistStorage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}			
		}		
	}

	/**
	 * Keeps the field and the stored preference in step; the field feeds the broadcasts' status
	 * extra, the preference feeds readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast(intent);
	}

	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status as the reason, so callers must call setStatus before this; filename
	 * and playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcast.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
       super.onCreate();
    	localBroadcast = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy() {
		// A loader in use for a save is not marked cancelled, so a save under way is left to
		// finish.
		if (status != PlaylistStatus.SAVING && playlistStorage != null &&
			(playlistStorage.isRunning() || playlistStorage.isPending())) {
			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null &&
			(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Falls back to one day when the extra is absent; loadIntent always sends 0.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day by default
        		Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                } else {
                	playlist = loadPlaylist(filename, maxAge);
                	// Checked after the load because a CANCEL can arrive through onStartCommand
                	// while loadPlaylist is running.
                	if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) ||
                		(expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else {
                		// Here status already holds the reason set by loadPlaylist, and it goes
                		// out in the not-loaded broadcast.
                		if (playlist == null) {
                			final Intent broadcast = new Intent();
            				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            				broadcast.putExtra(EXTRA_STATUS, status.name());
            				broadcast.putExtra(EXTRA_FILENAME, filename);
                			localBroadcast.sendBroadcast(broadcast);
                		} else if (playlist != null) { 
                			final Intent broadcast = new Intent();
            				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            				// Set before sending so a receiver calling getCurrentPlaylist sees the
            				// new playlist.
            				currentPlaylist = playlist;
            				broadcast.putExtra(EXTRA_FILENAME, filename); 
            				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            				localBroadcast.sendBroadcast(broadcast);
                		}
                		
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a concurrent setCurrentPlaylist cannot change the source
                // midway.
                final Playlist source = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                if (source != null) {
                	playlistId = source.id;
                	// An absent resource id extra yields 0, which getStringArray rejects with
                	// Resources.NotFoundException.
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// Saving follows the expand only when the flag is set and the filename is not
                	// empty.
                	boolean saveAfterExpanding = !"".equals(filename);
    				saveAfterExpanding &= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
                	// Checked before reading resources, so an earlier cancel skips the expand
                	// work.
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, source.id);
            			return;
                	} else if (source != null) {
                		final Resources r = getResources();
                		if (r != null) {
    	                	expander = new Playlist.PlaylistExpander(source.id, source.name);
    	                	if (expander != null) {
    		                	String[] files = r.getStringArray(filesResId);
    		                	String[] titles = r.getStringArray(titlesResId);
    		                	String[] descriptions = r.getStringArray(descriptionsResId);
    		                	String[] types = r.getStringArray(typesResId);
    		                	expander.description = source.description;
    		                	expander.source = source.source;
    		                	expander.folder = source.folder;
    		                	expander.items = source.items;
    	                		playlist = expander.expand(files, titles, descriptions, types).build();
    	                	}
                		}
                	}
                	
                	// Cancellation wins over a null result, which wins over success, so each
                	// outcome sends exactly one status.
                	if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	                } else {
	                	if (playlist == null) {
	                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        			broadcastError(null, playlistId);
	                	} else {
	                    	setStatus(PlaylistStatus.EXPANDED);
	                    	AudioService.onPlaylistExpanded(playlist);
	                    	if (playlist != null) {
	                     		final Intent broadcast = new Intent();
	                			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                			// The expanded playlist replaces the source as the current one, so
	                			// a later SAVE writes the expanded form.
	                			currentPlaylist = playlist;
	                			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                			localBroadcast.sendBroadcast(broadcast);
		        			}
	                		// Runs after the expanded broadcast, so the stored status then moves
	                		// from EXPANDED to SAVING and SAVED or ERROR_SAVING.
	                		if (saveAfterExpanding) {
	                			savePlaylist(playlist, filename);
	                		}
	                	}
	                }
                } else {
                	// No current playlist to expand, so the error broadcast carries neither
                	// filename nor playlist id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever currentPlaylist holds; savePlaylist turns a null one into
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist source = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(source, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel act at once instead
     * of waiting behind the running request. The cancel intent is still passed to super and
     * queued, where onHandleIntent ignores it.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled  = true;
    			
    			if (playlistStorage != null) {
    				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			stopSelf();
    		}
		}

        int result = super.onStartCommand(intent, flags, startId);
        
		return result;
	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.broadcast.ERROR";

	// actions
	private static final String ACTION_LOAD = "com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.action.CANCEL";

	// parameters
	private static final String EXTRA_FILENAME = "com.elvabex.diamond.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.elvabex.diamond.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elvabex.diamond.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvabex.diamond.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvabex.diamond.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvabex.diamond.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elvabex.diamond.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.elvabex.diamond.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.elvabex.diamond.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_NAME = "com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

}
