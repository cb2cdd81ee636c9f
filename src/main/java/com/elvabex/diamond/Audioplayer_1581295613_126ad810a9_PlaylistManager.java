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
 * An {@link IntentService} subclass for handling asynchronous playlist
 * load, expand and save requests on a separate handler thread.
 */
public class Audioplayer_1581295613_126ad810a9_PlaylistManager extends IntentService {
	
	// Actions
	private static final String ACTION_LOAD = "com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.action.CANCEL";
	
	// Intent extras
	private static final String EXTRA_FILENAME = "com.elvabex.diamond.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elvabex.diamond.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.elvabex.diamond.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elvabex.diamond.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvabex.diamond.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvabex.diamond.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvabex.diamond.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.elvabex.diamond.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.elvabex.diamond.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.broadcast.ERROR";
	
	// Status key
	private static final String SP_STATUS = "STATUS";
	
	// Loader and expander tasks
	private volatile Playlist.PlaylistLoader fileTask;
	
	private volatile Playlist.PlaylistExpander expandTask;
	
	// Cancelled flag
	private volatile boolean cancelled;
	
	// Status of playlist management activity
	private volatile PlaylistStatus status;
	
	/**
	 * A static field to hold a pointer to the current playlist
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Create load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581295613_126ad810a9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent falls back
		// to a one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Load playlist
	 * @param filename The file to load the playlist from
	 * @param maxAgeMillisecs The maximum accepted playlist age, or 0 for any age
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Create new loader task
		fileTask = new Playlist.PlaylistLoader();
		// If task created, load playlist file
		if (fileTask != null) {
			try {
				// Get current time
				long dateTime = System.currentTimeMillis();
				// Load task info
				fileTask.open(
						this,
						filename);
				// If not cancelled and not abandoned, then load from file
				if (!(fileTask.isCancelled() || fileTask.isFailed())) {
					// Check if playlist is too old
					long playlistAge = dateTime - fileTask.timestamp;
					// Too old?
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						// A timestamp in the future gives a negative age and also counts as stale.
						// With the default limit of 24*60*60*1000 = 86,400,000 ms, a file written
						// 90,000,000 ms ago is stale and null is returned. A maxAgeMillisecs of 0
						// skips this check.
						setStatus(PlaylistStatus.STALE);
					// Else load playlist
					} else {
						// Get playlist
						playlist = fileTask.read(this);
						// Set status
						setStatus(PlaylistStatus.FRESH);
						// Give playlist to audio service to go into cache
						AudioService.onPlaylistLoaded(playlist);
					}
				// Else failed without an exception
				} else if (fileTask.isFailed()) {
					// A cancelled task that has not failed sets no status here and returns null.
					// onHandleIntent then reports it through its cancelled check.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Set status
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Set status
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Save playlist
	 * @param playlist The playlist to save
	 * @param filename The file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean broadcastSaved = false;
		// Check parameters
		if (playlist == null || filename == null || "".equals(filename)) {
			// Set status
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Broadcast error
			broadcastError(filename, null);
			// Rejected input never creates a save task. ERROR_SAVING is set first so the error
			// broadcast carries it.
			return;
		}
		// Set status
		setStatus(PlaylistStatus.SAVING);
		// Create save task
		fileTask = new Playlist.PlaylistLoader(playlist);
		// Save playlist
		if (fileTask != null) {
			// The save task is kept in fileTask so onDestroy and a cancel intent can reach it.
			// onDestroy skips it while status is SAVING, but a cancel intent sets its state in any
			// case.
			try {
				fileTask.save(this, filename);
				// Set status
				setStatus(PlaylistStatus.SAVED);
				// Broadcast successful save
				broadcastSaved = true;
			} catch (IOException e) {
				e.printStackTrace();
				// Set status
				setStatus(PlaylistStatus.ERROR_SAVING);
				// Broadcast error
				broadcastError(filename, null);
			}
		}
		// Broadcast
		if (broadcastSaved) {
			// Broadcast saved message
			broadcastPlaylistSaved(filename);
		}
	}
	
	/**
	 * Set status
	 * @param status The playlist management status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field must be set before broadcastError or the not-loaded broadcast, since both read
		// status.name() to report the outcome.
		this.status = status;
		// Save status in persistent storage
		persistStatus(SP_STATUS, status);
	}
	
	/**
	 * Write status to persistent storage
	 * @param key The key to use
	 * @param status The playlist management status to write 
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		// Write to shared preferences
		SharedPreferences sharedPreferences = getSharedPreferences("com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus called after a broadcast already sees
				// the status that broadcast reports.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast error message
	 * @param filename The filename, if any, relating to the error
	 * @param playlistId The playlist ID, if any, relating to the error
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		// Receiver filters must include CATEGORY_DEFAULT, since every broadcast here carries it,
		// and a filter without a category the intent has does not match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set status
		intent.putExtra(EXTRA_STATUS, status.name());
		// Set filename if supplied
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		// Set playlist id if supplied
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// LocalBroadcastManager delivers only to receivers in this process.
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcast successful save message
	 * @param filename The filename the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String filename) {
		// Broadcast successful save
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set filename
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Return playlist manager status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Get shared preferences
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences != null && sharedPreferences.contains(Audioplayer_1581295613_126ad810a9_PlaylistManager.SP_STATUS)) {
				// The stored text comes from status.name() in persistStatus. Renaming or removing
				// an enum constant makes valueOf throw IllegalArgumentException for a value that
				// is already stored.
				status = PlaylistStatus.valueOf(sharedPreferences.getString(
						Audioplayer_1581295613_126ad810a9_PlaylistManager.SP_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Get playlist manager prefix for persistent storage
	 * @return The prefix
	 */
	public static String getPrefix() {
		// This equals the preferences file name used by persistStatus and readStatus, plus a
		// trailing dot, so all three must change together.
		return "com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.";
	}
	
	/**
	 * Set static playlist variable to current playlist
	 * @param playlist Playlist to set current
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1581295613_126ad810a9_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Get playlist expanding flag from persisted status - external call
	 * @return True if playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These checks read the persisted status, so any component can use them without a
		// reference to the service. They still report the last state after the service has
		// stopped.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Get playlist loading or expanding flag from persisted status - external call
	 * @return True if playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Get playlist saving or expanding flag from persisted status - external call
	 * @return True if playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Get current playlist
	 * @return Current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1581295613_126ad810a9_PlaylistManager() {
		// The name labels the worker thread that runs onHandleIntent, which handles intents one at
		// a time.
		super("Audioplayer_1581295613_126ad810a9_PlaylistManager");
		// Starting at UNKNOWN keeps status non-null for status.name() in broadcastError before any
		// setStatus.
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// broadcastManager is created before any onHandleIntent call, so every broadcast helper
		// can use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The file task is not cancelled while status is SAVING, so stopping the service leaves a
	 * write in progress alone.
	 */
	@Override
	public void onDestroy() {
		// If not saving and the file task is still active...
		if (status != PlaylistStatus.SAVING &&
				fileTask != null && (fileTask.isRunning() ||
						(fileTask.isPending()))) {
			// Cancel file task
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// If playlist expanding is still active...
		if (expandTask != null && (expandTask.isRunning() ||
				expandTask.isPending())) {
			// Cancel expand task
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Check Intent is valid
		if (intent != null) {
			// Get action
			String action = intent.getAction();
			// If action is load...
			if (ACTION_LOAD.equals(action)) {
				// Set status
				setStatus(PlaylistStatus.LOADING);
				// Get filename
				String filename= intent.getStringExtra(EXTRA_FILENAME);
				// Get max age
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				// Load playlist
				if ("".equals(filename) || filename == null) {
					// Set status
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast error
					broadcastError(filename, null);
				} else {
					// Cancellation is checked before the result, so a cancel wins even if a
					// playlist was read.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// If loading or expanding was cancelled...
					if (cancelled ||
							(fileTask != null && fileTask.isCancelled()) ||
							(expandTask != null && expandTask.isCancelled())) {
						// Set status
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast error
						broadcastError(filename, null);
					// Else load task was successful, broadcast update
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast loaded message
							Intent intentLoaded = new Intent();
							intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Set current playlist
							currentPlaylist = playlist;
							// Set filename
							intentLoaded.putExtra(EXTRA_FILENAME, filename);
							// Set id
							intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentLoaded);
						}
					} else {
						// Broadcast not loaded message
						Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Set status
						intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
						// Set filename
						intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentNotLoaded);
					}
				}
			// Else if action is expand...
			} else if (ACTION_EXPAND.equals(action)) {
				// Set status
				setStatus(PlaylistStatus.EXPANDING);
				// Set default playlist id, just in case we need it in error scenarios
				String playlistId = null;
				// currentPlaylist is read once into playlistToExpand, so a later
				// setCurrentPlaylist does not change which playlist this intent expands.
				Playlist playlist;
				// Store current playlist
				Playlist playlistToExpand = currentPlaylist;
				// If the current playlist is established...
				if (playlistToExpand != null) {
					// Get id
					playlistId = playlistToExpand.id;
					// Retrieve parameters from intent
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename makes this true whenever the extra is set. savePlaylist then
					// sets ERROR_SAVING and writes nothing.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// If cancelled...
					if (cancelled) {
						// Set status
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast error
						broadcastError(null, playlistToExpand.id);
						return;
					// Else expanding not cancelled
					} else {
						// If the playlist to expand is established...
						if (playlistToExpand != null) {
							// Get resources
							Resources resources = getResources();
							// If resources obtained...
							if (resources != null) {
								// Create expander task
								expandTask = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
								// Expand
								if (expandTask != null) {
									// Each resource id defaults to 0 when its extra is missing,
									// and getStringArray throws Resources.NotFoundException for an
									// id that does not exist. Callers must therefore supply all
									// four arrays.
									String[] files = resources.getStringArray(filesResourceId);
									String[] titles = resources.getStringArray(titlesResourceId);
									String[] descriptions = resources.getStringArray(descriptionResourceId);
									String[] trackTypes = resources.getStringArray(trackTypesResourceId);
									expandTask.description = playlistToExpand.description;
									expandTask.source = playlistToExpand.source;
									expandTask.folder = playlistToExpand.folder; // New tracking type from current
									expandTask.items = playlistToExpand.items;
									playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
								// Else not expanded
								} else {
									playlist = null;
								}
							// Else error
							} else {
								playlist = null;
							}
						// Else error
						} else {
							playlist = null;
						}
					}
					// If expand task was not cancelled...
					if (expandTask == null || !expandTask.isCancelled()) {
						// If playlist is OK then...
						if (playlist != null) {
							// Set status
							setStatus(PlaylistStatus.EXPANDED);
							// Expand playlist in audio service
							AudioService.onPlaylistExpanded(playlist);
							// Broadcast successful expand
							if (playlist != null) {
								// Broadcast expanded message
								Intent intentExpanded = new Intent();
								intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
								// Set current playlist
								currentPlaylist = playlist;
								// Set id
								intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								// A requested save follows the broadcast. savePlaylist replaces
								// EXPANDED with SAVING, then with SAVED or ERROR_SAVING.
								broadcastManager.sendBroadcast(intentExpanded);
							}
							// If saving required...
							if (save) {
								// Save playlist
								savePlaylist(playlist, filename);
							}
						// Else error
						} else {
							// Set status
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					// Else expand task was cancelled, state and broadcast update
					} else {
						// Set status
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast error
						broadcastError(null, playlistId);
					}
				// Else error - playlist not established, cannot expand
				} else {
					// Set status
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			// Else if action is save...
			} else if (ACTION_SAVE.equals(action)) {
				// Set status
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever currentPlaylist holds when the intent is handled. It stays
				// null until a load, an expand or setCurrentPlaylist sets it.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Cancel is handled here and not in onHandleIntent because this runs on the main thread while
	 * the single worker thread may be busy. A queued cancel would only be seen after the current
	 * load or expand had finished. The task fields and the cancelled flag are volatile so the
	 * worker thread sees these writes.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If this is a cancel intent...
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel task
			cancelled = true;
			// Nothing in this class sets cancelled back to false, so after a cancel every later
			// load or expand in the same service instance reports as cancelled.
			if (fileTask != null) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			// Stop service
			stopSelf();
		}
		// The cancel intent still goes to the superclass, which queues it for onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
