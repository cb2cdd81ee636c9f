/*
 * Runs a player screen for one bundled playlist: it builds or loads the list, shows it in a
 * RecyclerView, binds AudioService to play it, and keeps its controls in step through local
 * broadcasts. A plain list is built at once from resource arrays. An expandable one is loaded,
 * expanded and saved as a JSON file by a PlaylistManager service, whose broadcasts
 * PlaylistManagerReceiver handles. Commands reach AudioService as start intents, while the bound
 * instance is read directly for state, position and its playlist. isCurrentPlaylistPlaying limits
 * most UI updates to the case where the service holds a list matching this one. Context-menu
 * entries start track-info lookups behind managed dialogs, set a track as ringtone, notification
 * or alarm sound after permission checks, and pass downloads to AudioCacheService.
 */
package com.elvabex.diamond;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1581295613_126ad810a9 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * ACTION_PLAY is the same string AudioService.onStartCommand matches for PLAY, so intents
     * built with it act as play commands. ACTION_DOWNLOAD starts AudioCacheService when it is not
     * bound.
     */
    private static final String ACTION_DOWNLOAD = "com.elvabex.diamond.AudioCache.action.DOWNLOAD";
    private static final String ACTION_PLAY = "com.elvabex.diamond.audio.action.PLAY";
    private static final String ACTION_START = "com.elvabex.diamond.audio.action.START";
    /**
     * The cacheConnection merges this per-screen cache file into the shared audio_cache.dat and
     * then deletes it.
     */
    private static final String CACHE_FILENAME = "Audioplayer_1581295613_126ad810a9_cache.dat";
    /**
     * Managed dialog ids. onCreateDialog builds 2 as the track-info dialog and 3 as the
     * indeterminate wait dialog. onPrepareDialog refills 2 and starts the lookup for 3.
     */
    static final int DIALOG_HAVE_TRACK_INFO = 2;
    static final int DIALOG_WAIT_GETTING_TRACK_INFO = 3;
    private static final String FROM_URI = "com.elvabex.diamond.extra.FROM_URI";
    /**
     * Bundle keys used by onSaveInstanceState and onCreate. LIST_INDEX is the exception: it is a
     * key in the activity's own preferences, holding the first visible row.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String LIST_INDEX = "listIndex";
    private static final String NEED_ACTION = "NeedRefreshAction";
    /**
     * The JSON file named in the PlaylistManager requests. expandPlaylist, savePlaylist and
     * loadPlaylist also spell out the same name literally.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1581295613_126ad810a9_playlist.json";
    /**
     * Extra that carries player type 0 on play and bind intents. AudioService sends the same key
     * on its state broadcasts.
     */
    private static final String PLAY_TYPE = "com.elvabex.diamond.extra.PLAYER_TYPE";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    protected RecyclerView recyclerView;
    /**
     * Starts at -1 and is replaced in onCreate by the app's label resource id. The share texts
     * pass it to AppInfo.getAppName, which falls back to the loaded label when it is 0.
     */
    int swatchColor = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The bound service, set in onServiceConnected. It is null before the first connection and
     * after onDestroy. Playback commands go through startService with its action strings; reads,
     * setPlaylist, seekTo and the retry counter go through this reference.
     */
    private AudioService audioService;
    private PlaybackCache serviceHandle;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBinding is set when bindService is called, and serviceConnected once the connection
     * arrives. Either one makes onStop unbind, and together they stop onStart from binding a
     * second time.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * True when the resource arrays describe a playlist that needs expanding. It selects the
     * PlaylistManager load, save and expand path instead of building the list in place.
     */
    private boolean playlistExpandable;
    /**
     * The bound cache service, set by cacheConnection. While it is null, cache actions fall back
     * to start intents for AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Context-menu and share-action switches. All start true, and nothing in this class changes
     * them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Control colours. applyThemeColors replaces both, and onCreate calls it before anything is
     * drawn with them.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private int toolbarColor;
    /**
     * Flipped by each titleBlinker tick, which shows or hides the current-time view accordingly.
     */
    private boolean titleVisible = false;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The last text put into the title view. It is kept even when the view is missing, saved
     * across recreation, and compared with the no-track string to decide whether the service's
     * text may replace it.
     */
    private String statusText;
    private int lastRotation = -1;
    private boolean retainingInstance;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the menu exists. onCreateOptionsMenu starts
     * the spinner once it has found the refresh item.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * This screen's list. onServiceConnected may replace it with the service's own object when the
     * two match, after which both share index and modes.
     */
    private Playlist playlist;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and the track index that wait on a
     * permission or a settings screen. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, which the service's
     * notification sets. It is -1 when absent and once consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to play track 0 once the service and list are both ready. onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;

    private CacheSyncTask cacheTask;
    /**
     * The lookup currently feeding the track-info dialog. Cancelling the wait dialog or destroying
     * the screen cancels it.
     */
    TrackInfoTask infoTask;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. They are filled by setTrackInfo or the lookup callbacks,
     * saved in onSaveInstanceState, and read by onPrepareDialog for dialog 2.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved and restored, and a restored value makes
     * onCreate treat the info dialog as showing.
     */
    AudioItem pendingItem;
    /**
     * volatile makes a write from any thread visible to isNewHtml on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * A single toast that is reused, so quick mode taps replace its text rather than queueing new
     * toasts.
     */
    private Toast toast = null;
    /**
     * Bound to the looper of the thread that builds the activity, which is the main thread. Lookup
     * results post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1581295613_126ad810a9_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up is enabled only when one of the parent class names from the resource array loads as a
        // class.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the screen. It inflates the controls, wires the listeners and the list, restores the
     * saved fields, and then either joins a PlaylistManager job in progress, requests a load of
     * the expandable list, or builds a plain list at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean wasShowingInfo;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1581295613_126ad810a9_activity_title);
        // The stub is inflated first, so the lookups below can find the views its layout brings
        // in.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking an
            // id from the stub.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not cached yet; updatePlayPauseVisibility uses the same
        // lazy pattern.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        // Every control is optional, and a layout without one just skips its listener.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list view is required. Unlike the buttons, it is used without a null check here and
        // in later handlers.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The -1 test keeps a value that is already set, so the label resource id is looked up
        // once.
        if (this.swatchColor == -1) {
            this.swatchColor = AppInfo.getAppNameResId(this);
        }
        // Restoring state also puts the saved status text back in the title view before any
        // service connection exists.
        if (savedInstanceState != null) {
            wasShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowingInfo;
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            // A saved pending item means a lookup was cut short. It counts as showing info, which
            // makes the playlist load below use a maximum age of 0.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (this.pendingItem != null) {
                wasShowingInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean(NEED_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The fromNotification extra is read but its value is not used.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is already loading or expanding, no new request goes out, and its
        // broadcast delivers the list. Only an expansion shows the spinner.
        if (Audioplayer_1581295613_126ad810a9_PlaylistManager.isLoadingOrExpanding(this)) {
            // Without saved state, the flags are computed from the resource arrays. With saved
            // state, the saved values stand.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1581295613_126ad810a9_track_types, R.array.Audioplayer_1581295613_126ad810a9_track_files);
            }
            if (Audioplayer_1581295613_126ad810a9_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // With no manager job running, an expandable list is loaded from its file. The maximum
            // age is 86400000 ms, which is 24 hours, or 0 when the info dialog was up or pending.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1581295613_126ad810a9_track_types, R.array.Audioplayer_1581295613_126ad810a9_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !wasShowingInfo ? 86400000L : 0L);
            } else {
                // A plain list is built synchronously from the four resource arrays with the
                // current shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audioplayer_1581295613_126ad810a9/playlist_5";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audioplayer_1581295613_126ad810a9_track_files, R.array.Audioplayer_1581295613_126ad810a9_track_titles, R.array.Audioplayer_1581295613_126ad810a9_track_descriptions, R.array.Audioplayer_1581295613_126ad810a9_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getCurrentShuffleMode();
                trackExpander.repeatMode = getCurrentRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                this.playlist = trackExpander.build();
                setupRecyclerView();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the toolbar theme's primary colour as the accent.
        applyThemeColors(-1);
    }

    /**
     * Inflates the menu, pins the share item as an action when showShareAction is set, and keeps
     * the refresh item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed. startRefreshSpinner and stopRefreshSpinner
        // act on the stored reference, and a spinner requested earlier is started now that the
        // item exists.
        if (!this.needRefreshAction) {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshSpinner();
            }
        }
        // Calls the base overload with showDefaultItems false; that overload returns
        // Activity.onCreateOptionsMenu(menu).
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Binds the audio service, registers the three local receivers, and refreshes the controls.
     * onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service when it is not running, and the connection result
        // arrives in audioConnection.
        if (!this.serviceConnected && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra(PLAY_TYPE, 0);
            bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        // The receivers live on the local broadcast manager from onStart to onStop, so the screen
        // hears service events only while started. The DEFAULT category is needed because
        // AudioService adds it to every broadcast.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvabex.diamond.broadcast.STATE_CHANGED");
            filter.addAction("com.elvabex.diamond.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elvabex.diamond.broadcast.POSITION_CHANGED");
            filter.addAction("com.elvabex.diamond.broadcast.TRACK_CHANGED");
            filter.addAction("com.elvabex.diamond.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.elvabex.diamond.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.elvabex.diamond.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Results of this screen's PlaylistManager jobs.
            IntentFilter playlistManagerFilter = new IntentFilter("com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Before the service connects, this shows the no-track state. onServiceConnected refreshes
        // again once the service is known.
        updatePlaybackUi();
    }

    /**
     * Returning from the stopped state, an expandable list is read again according to the
     * manager's stored status. EXPANDED starts a new expansion, SAVED reloads the file with the
     * 24-hour limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audioplayer_1581295613_126ad810a9_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The first visible row, the list's state and its current track are saved each time the screen
     * loses the foreground, and the retain mark is cleared.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Saves an expandable list, cancels the cache pass, unbinds the service, unregisters all three
     * receivers, and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The list is written back unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audioplayer_1581295613_126ad810a9_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding also covers a bind still in progress, and both flags are reset so the next
        // onStart binds again.
        if (this.serviceConnected || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceConnected = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the cached title view and seek bar makes the next setTrackTitle and
        // updatePlaybackUi look them up again; a null seek bar also stops progressUpdater
        // rescheduling itself.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Cancels a running lookup, forgets the pending item and stops the blinker. The service
     * reference is dropped, while the unbinding already took place in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.titleBlinker != null) {
            this.titleBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Saves the track-info state, the spinner, refresh and expandable flags, and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        if (this.pendingItem != null) {
            saveInstanceState.putParcelable(GETTING_TRACK_INFO, this.pendingItem);
        }
        saveInstanceState.putString(LAST_BAD_HTML, this.lastBadHtml);
        saveInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog view only while info is showing. Otherwise no
        // offset is written, and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                saveInstanceState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        saveInstanceState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        saveInstanceState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        saveInstanceState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        saveInstanceState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        saveInstanceState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        saveInstanceState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        saveInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        saveInstanceState.putBoolean(NEED_ACTION, this.needRefreshAction);
        saveInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        saveInstanceState.putString(STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle restoreInstanceState) {
        super.onRestoreInstanceState(restoreInstanceState);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs from the runnable onPostCreate posts to the decor view, and loads the content ad again
     * after onCreate's first call.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Each time the menu opens, the submenu entry for the current shuffle mode and the one for the
     * current repeat mode are checked; preferences supply the modes first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                MenuItem shuffleOnOffItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleOnOffItem != null) {
                    shuffleOnOffItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // Starts at the off entry, so an unmatched mode checks off.
                int menuItemResId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItemResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatOffAllSingle = repeatMenu.findItem(menuItemResId);
                if (repeatOffAllSingle != null) {
                    repeatOffAllSingle.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the menu actions. A true handled value skips the base class, and anything unhandled,
     * including the shuffle choices, reaches AndromoActivity's Up handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // This action always toasts that there is no current track and does nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Shuffle choices leave handled false, so the base class sees them too; it acts only
            // on the home id.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            // Repeat choices take effect only with a playlist. Without one they fall through to
            // the base class, and nothing changes.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            // Stop goes through the service as a STOP command, and does nothing before the service
            // is bound.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // Refresh saves the scroll position, then starts a new expansion with the spinner.
            // getEventKey and getActivityTitleForAnalytics are called and their results dropped.
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            // The share text is chosen in order: the service's now-playing text plus the item's
            // uri when the service is prepared; else this list's current item; else a line naming
            // the app. For example, title "Song" with a URL item of uri "u" gives listening_to
            // with "Song", then a space and "u".
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // getNowPlayingText already wraps its result in the listening_to string.
                    shareText = getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.swatchColor));
                }
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(share);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, so
     * onContextItemSelected can act without remembering the row. The groups are 6 track info, 1
     * ringtone, 2 notification, 3 alarm and 4 share.
     */
    @Override
    public void onCreateListContextMenu(ContextMenu contextMenu, int itemIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
            AudioItem item = this.playlist.getItem(itemIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only with a phone radio, and hasCellularRadio also
            // answers true when there is no telephony service.
            if (this.showRingtoneOption && hasCellularRadio()) {
                contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        int itemIndex = item.getItemId();
        // Item id -1 carries no track index, so the base class handles the item.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int itemId = item.getGroupId();
        // Track info stores the item as pendingItem and shows dialog 3. The lookup itself starts
        // in onPrepareDialog for that dialog.
        if (itemId == 6) {
            if (this.playlist != null && (audioItem = this.playlist.getItem(itemIndex)) != null) {
                this.pendingItem = audioItem;
                showDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
            }
            return true;
        }
        switch (itemId) {
            case 1:
                // For sound types 1 to 3: when settings may be written, the storage-permission
                // step follows at once. Otherwise the user is sent to the system setting first,
                // and onActivityResult resumes with the remembered type and index.
                if (this.showRingtoneOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsAndSet(1, itemIndex);
                    }
                }
                return true;
            case 2:
                if (this.showNotificationOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsAndSet(2, itemIndex);
                    }
                }
                return true;
            case 3:
                if (this.showAlarmOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsAndSet(3, itemIndex);
                    }
                }
                return true;
            // Sharing a row uses the same text builder as the menu's share, with the app-name line
            // as fallback.
            case 4:
                if (this.showShareOption) {
                    Intent share = null;
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem itemToShare = this.playlist.getItem(itemIndex);
                        if (itemToShare != null) {
                            String shareText = getNowPlayingText(itemToShare);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.swatchColor));
                            }
                            share = new Intent("android.intent.action.SEND");
                            share.setType("text/plain");
                            share.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                return true;
            default:
                switch (itemId) {
                    // Download and play covers remote tracks that are not live streams. A PLAY
                    // intent is built with the index, this list's id, the manager prefix, the
                    // title, and a PendingIntent that loads the saved JSON list; that load intent
                    // lets AudioService defer the play when it does not hold this list. The PLAY
                    // intent is wrapped in a PendingIntent and passed to AudioCacheService,
                    // directly when bound and otherwise in a DOWNLOAD start intent.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem itemToDownload = this.playlist.getItem(itemIndex);
                            if (itemToDownload != null && itemToDownload.isRemote() && !itemToDownload.trackType.isLiveStream()) {
                                // The request code comes from IdGenerator.next(), and the load
                                // PendingIntent gets a code of its own.
                                int requestCode = IdGenerator.next();
                                Playlist playlist = this.playlist;
                                String songTitle = itemToDownload.title;
                                Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                                playIntent.putExtra("com.elvabex.diamond.extra.TRACK_INDEX", itemIndex);
                                playIntent.putExtra(PLAY_TYPE, 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.elvabex.diamond.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.elvabex.diamond.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1581295613_126ad810a9_PlaylistManager.getPrefix());
                                if (songTitle != null && !songTitle.isEmpty()) {
                                    playIntent.putExtra("com.elvabex.diamond.extra.TITLE", songTitle);
                                }
                                Intent loadIntent = Audioplayer_1581295613_126ad810a9_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                playIntent.putExtra("com.elvabex.diamond.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.startDownload(itemToDownload.uri, false, true, pendingIntent);
                                    } else {
                                        Intent service = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                        service.putExtra(FROM_URI, itemToDownload.uri);
                                        service.putExtra("com.elvabex.diamond.extra.AUTOPLAY", true);
                                        service.putExtra("com.elvabex.diamond.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(service);
                                    }
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        return true;
                    // Queue-only download, again limited to remote tracks that are not live
                    // streams, with auto-play turned off.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem itemToQueue = this.playlist.getItem(itemIndex);
                            if (itemToQueue != null && itemToQueue.isRemote() && !itemToQueue.trackType.isLiveStream()) {
                                if (this.cacheService == null) {
                                    Intent service = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    service.putExtra(FROM_URI, itemToQueue.uri);
                                    service.putExtra("com.elvabex.diamond.extra.AUTOPLAY", false);
                                    startService(service);
                                } else {
                                    this.cacheService.queueDownload(itemToQueue.uri);
                                }
                            }
                        }
                        return true;
                    // Cancelling needs the bound cache service; without it nothing happens.
                    case 13:
                        if (this.playlist != null && this.cacheService != null) {
                            AudioItem itemToCancel = this.playlist.getItem(itemIndex);
                            if (itemToCancel != null) {
                                this.cacheService.cancelDownload(itemToCancel.uri);
                            }
                        }
                        return true;
                    // Both ids play the row, just like a tap on it.
                    case 14:
                    case 15:
                        playTrackAt(itemIndex);
                        getEventKey();
                        getActivityTitleForAnalytics();
                        return true;
                    // Pause and stop act only on the row that is the current track of the
                    // service's matching list. The retry counter and auto-play flag are reset
                    // first.
                    case 16:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        return true;
                    case 17:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        return true;
                    // Restart from zero. For the playing row it seeks to 0 and, with the cache
                    // bound, zeroes the saved progress. For any other row only the saved progress
                    // is zeroed, which needs the cache service. The list is redrawn when something
                    // changed.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setItemProgress(this.playlist.getUri(itemIndex), 0);
                                }
                                changed = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(itemIndex), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;
                    // Deletes the row's cached file, directly when bound and otherwise through a
                    // DELETE start intent.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem itemToDelete = this.playlist.getItem(itemIndex);
                            if (itemToDelete != null) {
                                if (this.cacheService == null) {
                                    Intent service = new Intent("com.elvabex.diamond.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    service.putExtra(FROM_URI, itemToDelete.uri);
                                    startService(service);
                                } else {
                                    this.cacheService.deleteCachedFile(itemToDelete.uri);
                                }
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
        }
    }

    /**
     * Negative positions, meaning no row, are ignored; any other row plays.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrackAt(itemIndex);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play installs this list in the service, resets the retry counter, and plays the
            // list's current index. Index -1 makes the service choose the current or first track,
            // and with no list the index is 0.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int itemIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.elvabex.diamond.extra.TRACK_INDEX", itemIndex);
                    playIntent.putExtra(PLAY_TYPE, 0);
                    startService(playIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, previous and next go to the service. Otherwise
                // they only move this list's current index and redraw the rows, so the next Play
                // starts from there.
                if (isCurrentPlaylistPlaying()) {
                    Intent previousIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(previousIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming
                // the new state.
                Playlist.ShuffleMode currentMode = getCurrentShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each.
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen. Access is read from canWriteSettings,
        // not from resultCode. With access the remembered sound request continues, and without it
        // the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed to requestPermissions. A grant starts
        // SetRingtoneService for the remembered track, and every result then clears the pending
        // pair.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Called from onPostCreate with the resolved colorPrimary and -1. Any first value other than
     * -1 paints the controls bar, and the second value goes on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(mutedColor);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        AudioItem pendingItem;
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Called before each show of a managed dialog. The info dialog is refilled from the
            // trackInfo fields, and the wait dialog starts the lookup for pendingItem.
            case DIALOG_HAVE_TRACK_INFO:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track-has-no-title string.
                        String titleToUse = (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle;
                        titleText.setText(titleToUse);
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream info, description) shows its
                    // heading, line and text only when its value is non-empty, and hides all three
                    // otherwise.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View scHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.VISIBLE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.VISIBLE);
                        }
                        if (scText != null) {
                            scText.setText(this.trackInfoShoutcast);
                            scText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.GONE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.GONE);
                        }
                        if (scText != null) {
                            scText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // otherwise ScrollView would clamp the offset to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audioplayer_1581295613_126ad810a9.this.trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                        return;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            case DIALOG_WAIT_GETTING_TRACK_INFO:
                pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    // Live streams are queried for stream metadata, other tracks are read from assets or files
                    if (pendingItem.trackType.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml is not queried again and
                        // shows an empty result at once. Any other uri starts a StreamInfoTask.
                        if (isNewHtml(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            Audioplayer_1581295613_126ad810a9_StreamInfoCallback listener = new Audioplayer_1581295613_126ad810a9_StreamInfoCallback(this, pendingItem);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            this.infoTask = streamTask;
                            streamTask.execute(new String[]{pendingItem.uri});
                            return;
                        }
                        showTrackInfo(pendingItem, ItemResult.empty());
                        return;
                    }
                    this.pendingItem = pendingItem;
                    Audioplayer_1581295613_126ad810a9_TrackInfoCallback trackInfoListener = new Audioplayer_1581295613_126ad810a9_TrackInfoCallback(this, pendingItem);
                    // Asset tracks are read from an asset descriptor, and other tracks by
                    // FileInfoTask from their uri.
                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        this.infoTask = assetTask;
                        try {
                            String fileName = pendingItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a
                            // null or empty folder gives "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and the
                            // tag-free info is posted. The runnable receives the local copy of the
                            // item, because the field is already null.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audioplayer_1581295613_126ad810a9_TrackInfoWithoutTags(this, pendingItem));
                            }
                            return;
                        }
                    }
                    FileInfoTask fileTask = new FileInfoTask(trackInfoListener);
                    this.infoTask = fileTask;
                    fileTask.execute(new String[]{pendingItem.uri});
                    return;
                }
                // With no pending item, an error runnable is posted that removes the wait dialog
                // and toasts.
                if (this.handler != null) {
                    this.handler.post(new Audioplayer_1581295613_126ad810a9_TrackInfoError(this));
                }
                return;
            default:
                return;
        }
    }

    /**
     * Builds the two managed dialogs; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_HAVE_TRACK_INFO:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view. Both OK and cancel
                // clear showingTrackInfo.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audioplayer_1581295613_126ad810a9.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audioplayer_1581295613_126ad810a9.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_WAIT_GETTING_TRACK_INFO:
                // The wait dialog is cancellable. Cancelling it while a task runs stops the task,
                // forgets the item, and removes the dialog so the next show builds it fresh.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audioplayer_1581295613_126ad810a9.this.infoTask != null) {
                            Audioplayer_1581295613_126ad810a9.this.infoTask.cancel(true);
                            Audioplayer_1581295613_126ad810a9.this.infoTask = null;
                            Audioplayer_1581295613_126ad810a9.this.pendingItem = null;
                            Audioplayer_1581295613_126ad810a9.this.removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The parameter hides the field of the same name, which is not touched here. -1 takes the
     * toolbar theme's primary colour as the accent when the theme attribute resolves, and
     * otherwise leaves the accent as it was. Any other value becomes the accent.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
                this.accentColor = swatchColor;
            }
        } else {
            this.accentColor = swatchColor;
        }
        // Icons use the theme's secondary colour computed against the accent, and fall back to the
        // accent when there is no toolbar theme.
        this.iconColor = this.accentColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), this.accentColor);
        }
        // Play, pause, previous, next, the title and both time texts take the accent. Shuffle and
        // repeat take iconColor, which the icon updaters also use for their off states.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.accentColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(this.accentColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(this.accentColor);
        }
    }

    /**
     * loadSavedShuffleMode returns null only when there are no preferences. Otherwise it gives the
     * stored mode or SEQUENTIAL, so the list and the service are consulted only without
     * preferences. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as the shuffle mode: preferences, then this list, then the service, then OFF.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Builds the listening_to text for an item. For example, title "Song", artist "A" and year "C"
     * give "Song (A, C)", while title "Song" with only album "B" gives "Song (B)". A title without
     * tags stays as it is. With no title the uri is used, and with neither the text inside is
     * empty.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // For URL items the uri follows after a space; the title is non-empty here, so the
                // space is always added.
                nowPlayingText = audioItem.isUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Turning shuffle on reshuffles this list, and also the service's list unless hasSameOrder
     * finds it matches this one. The mode is then shown on the icon, committed as PLAYLIST_MODE,
     * and toasted when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist svcPlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            svcPlaylist = this.audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSvcList = this.playlist != null && svcPlaylist.hasSameOrder(this.playlist);
                if (!isSvcList) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the accent. Off restores the shuffle
     * drawable tinted with iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorImage != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    indicatorImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The service's list and this list both receive the mode, and they may be the same object. The
     * mode is then shown on the icon, committed as REPEAT_MODE, and toasted when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable with the accent. ALL_TRACKS uses the plain
     * drawable, where the second setColorFilter replaces the first so the accent wins. OFF uses
     * iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorImage != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Before the menu has a refresh item, the request is remembered in progressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressWhenReady = false;
            return;
        }
        this.progressWhenReady = true;
    }

    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. The seek bar lookup doubles as the gate: a layout
     * without one updates nothing here.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // When the service is missing or holds another list, everything resets: 0:00 times,
            // the no-track title, no blinking, and a redraw of the rows.
            if (this.audioService == null || !isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showBlinkingTime();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's title replaces the shown one only when the view was dropped or the
                // text is missing or is the no-track placeholder, so an error text that is already
                // shown stays.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    String title = this.audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int seekPos = this.audioService.getCurrentPosition();
                String timeText = "0:00";
                if (seekPos != -1) {
                    this.seekBar.setProgress(seekPos);
                    timeText = TimeFormatter.format(seekPos);
                } else {
                    this.seekBar.setProgress(0);
                }
                setCurrentTime(timeText);
                int totalDuration = this.audioService.getDuration();
                String timeTotal = totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00";
                setTotalTime(timeTotal);
                boolean audioIsPlaying = this.audioService.isPlaying();
                if (audioIsPlaying) {
                    // While playing, the progress updater takes over and reposts itself every 1000
                    // ms.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A drag by the user seeks the service only when it holds this list. The time label
            // follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audioplayer_1581295613_126ad810a9.this.audioService != null) {
                        if (Audioplayer_1581295613_126ad810a9.this.isCurrentPlaylistPlaying()) {
                            Audioplayer_1581295613_126ad810a9.this.audioService.seekTo(progress);
                        }
                        Audioplayer_1581295613_126ad810a9.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseVisibility(this.audioService.isPlaying());
        }
    }

    /**
     * True whenever the service's list matches this one, whatever the playback state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only while playing a list that matches
        // this one.
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The first call creates the adapter, with this screen as click and context-menu listener;
     * later calls swap the list into it. The saved scroll position is then restored.
     */
    private void setupRecyclerView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1581295613_126ad810a9));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        // The notification's track plays when the service is stopped, or paused on another list,
        // and the request is then cleared either way. Without a list or service the request waits
        // for onServiceConnected.
        if (this.autoPlayTrack >= 0) {
            boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                playTrackAt(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else if (!this.autoPlayPending) {
            // A pending play of track 0 follows the same stopped-or-paused-elsewhere rule.
            return;
        } else {
            boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                playTrackAt(0);
            }
        }
        this.autoPlayPending = false;
    }

    private void expandPlaylist() {
        // Starts an expansion from the four resource arrays. The result arrives as a
        // PLAYLIST_EXPANDED broadcast, and SAVE_AFTER_EXPANDING asks the manager to write the
        // file.
        Intent intent = new Intent("com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1581295613_126ad810a9_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audioplayer_1581295613_126ad810a9/playlist_5";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = getCurrentRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The list built here goes to the manager through its static current-playlist slot, not
        // through the intent.
        Audioplayer_1581295613_126ad810a9_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1581295613_126ad810a9_track_files);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1581295613_126ad810a9_track_titles);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1581295613_126ad810a9_track_descriptions);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1581295613_126ad810a9_track_types);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", "Audioplayer_1581295613_126ad810a9_playlist.json");
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.action.SAVE", null, this, Audioplayer_1581295613_126ad810a9_PlaylistManager.class);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", "Audioplayer_1581295613_126ad810a9_playlist.json");
        // The list travels through the manager's static slot and is set before the SAVE request is
        // sent. The intent carries only the file name.
        Audioplayer_1581295613_126ad810a9_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.action.LOAD", null, this, Audioplayer_1581295613_126ad810a9_PlaylistManager.class);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", "Audioplayer_1581295613_126ad810a9_playlist.json");
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Marks the index as current in this list. It then plays through the service only when the
     * adapter has an item there and the service is bound.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            // The service gets this list first. The PLAY intent names no playlist id, so the index
            // refers to the list just set.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.elvabex.diamond.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes setTrackTitle look it up again, and lets
            // updatePlaybackUi take the title from the service.
            this.trackTitleView = null;
            // After a disconnect the screen binds again with the play intent, and
            // onServiceConnected refreshes the UI.
            if (!this.serviceConnected) {
                this.serviceBinding = true;
                bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences, which are separate from getPrefs' named file that
        // holds the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt(LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0.
            int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the blinking and leaves the time visible. It does nothing until the time view has been
     * cached.
     */
    private void showBlinkingTime() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when there is no title view.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elvabex.diamond.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Maps the three RingtoneManager types to their labels. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringResId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    stringResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    stringResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            stringResId = R.string.alarm_sound;
        }
        return getString(stringResId);
    }

    /**
     * No telephony service counts as having a radio. Otherwise PHONE_TYPE_NONE is the only answer
     * that means no radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telManager == null) {
            return true;
        }
        int telType = telManager.getPhoneType();
        return telType != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so the answer there is
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the request and asks the user. OK opens the system write-settings screen for this
     * package with request 50; Cancel, any other button, or cancelling the dialog clears the
     * pending pair.
     */
    private void requestWriteSettingsAndSet(int addSoundToMediaStoreRequestCode, int trackIndex) {
        this.pendingRequestCode = addSoundToMediaStoreRequestCode;
        this.pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audioplayer_1581295613_126ad810a9.this.pendingRequestCode = -1;
                        Audioplayer_1581295613_126ad810a9.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.elvabex.diamond"));
                        Audioplayer_1581295613_126ad810a9.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audioplayer_1581295613_126ad810a9.this.pendingRequestCode = -1;
                        Audioplayer_1581295613_126ad810a9.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audioplayer_1581295613_126ad810a9.this.pendingRequestCode = -1;
                Audioplayer_1581295613_126ad810a9.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Needs the storage write permission. Without it, the code explains first when the system asks
     * for a rationale and otherwise requests directly; the request code is the sound type so that
     * onRequestPermissionsResult can resume. With the permission held, the service starts at once
     * and the pending pair is cleared.
     */
    private void setRingtoneWithPermission(int addSoundToMediaStoreRequestCode, int trackIndex) {
        this.pendingRequestCode = addSoundToMediaStoreRequestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audioplayer_1581295613_126ad810a9.this.pendingRequestCode = -1;
                                Audioplayer_1581295613_126ad810a9.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1581295613_126ad810a9.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audioplayer_1581295613_126ad810a9.this.pendingRequestCode);
                                return;
                            default:
                                Audioplayer_1581295613_126ad810a9.this.pendingRequestCode = -1;
                                Audioplayer_1581295613_126ad810a9.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audioplayer_1581295613_126ad810a9.this.pendingRequestCode = -1;
                        Audioplayer_1581295613_126ad810a9.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, addSoundToMediaStoreRequestCode);
            return;
        }
        switch (addSoundToMediaStoreRequestCode) {
            case 1:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // "mounted" is Environment.MEDIA_MOUNTED, the only state accepted here.
        return "mounted".equals(state);
    }

    /**
     * Checks in order: storage mounted, a list present, a valid item, not a live stream, and for
     * ringtones a phone radio. Each failure shows its own toast. On success the item, the list's
     * folder and the type go to SetRingtoneService.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem selectedItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    selectedItem = this.playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.elvabex.diamond.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setRingtoneIntent.putExtra("com.elvabex.diamond.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.elvabex.diamond.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and then only retexted.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private static String getEventKey() {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isNewHtml(String html) {
        // True for any non-null string other than lastBadHtml. Before a stream query it receives
        // the item's uri.
        return html != null && !html.equals(this.lastBadHtml);
    }

    private boolean isFileCached(String key) {
        // The bound cache service maps the key to a path, and true needs that path to exist.
        return this.cacheService != null && key != null && key.length() > 0
                && new File(this.cacheService.getFilePath(key)).exists();
    }

    /**
     * The lookup state is cleared at once, and the dialog swap is posted to the main-thread
     * handler, so the caller's thread does not matter.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audioplayer_1581295613_126ad810a9.this.removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
                    Audioplayer_1581295613_126ad810a9.this.setTrackInfo(item, result);
                    Audioplayer_1581295613_126ad810a9.this.trackInfoScrollY = 0;
                    Audioplayer_1581295613_126ad810a9.this.showingTrackInfo = true;
                    Audioplayer_1581295613_126ad810a9.this.showDialog(DIALOG_HAVE_TRACK_INFO);
                    Audioplayer_1581295613_126ad810a9.this.isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ItemResult result) {
        String shoutcastText;
        // ItemResult.empty() is compared by identity, so only that exact object takes the
        // title-only branch.
        if (result != null && result != ItemResult.empty()) {
            String eol = System.getProperty("line.separator");
            // For example, item "Radio" with song "Tune" becomes "Radio", two line separators,
            // then "Tune". An empty song title leaves just "Radio".
            this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + eol + eol + result.getSongTitle() : item.title;
            // The stream section lists online or offline status, current and unique listeners,
            // peak, maximum and bitrate, one per line.
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(eol)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(eol)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(eol)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Hands a freshly loaded list to the service without losing the track being played. The
     * receivers have already stored newPlaylist in this.playlist before calling.
     */
    private void mergePlaylistFromService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's list differs and does not match the new one, the service
                // keeps its own list and nothing else happens.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the reloaded playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The index stays when the service list's item at it is still the playing
                    // item. Otherwise the playing item is found in the new list with indexOf, then
                    // with indexOfUri; for example, a track that moved from 2 to 5 ends as 5. With
                    // nothing playing the index is -1 and is not applied.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, and the service then adopts it
                // with the retry counter reset.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * A background pass that brings the cache service's per-track records in line with the files
     * on disk and with the player. doInBackground returns whether anything changed, so
     * onPostExecute redraws the list once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1581295613_126ad810a9 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (this.activity.playlist == null || this.activity.cacheService == null) {
                if (this.activity.playlist != null) {
                }
            } else {
                // isOnline holds NetworkState.isStorageAvailable() and isWifi holds
                // NetworkState.isDownloadAllowed(). The first gates the file checks and the second
                // gates re-queueing.
                boolean isOnline = NetworkState.isStorageAvailable();
                boolean isWifi = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // isCurrentTrack is used only together with isCurrentPlaylist, so rows of
                    // another list are never treated as current.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int idx = 0; idx < trackCount && !isCancelled(); idx++) {
                        AudioItem item = this.activity.playlist.getItem(idx);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            // A downloaded record whose file is missing loses its flag. A
                            // DOWNLOADED record gets the flag when its file exists, and falls back
                            // to NONE otherwise.
                            if (this.activity.cacheService.containsItem(key)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    boolean flagged = isOnline && this.activity.isFileCached(cacheItem.filename);
                                    if (!flagged) {
                                        this.activity.cacheService.setItemFlag(key, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (isOnline && this.activity.isFileCached(cacheItem.filename)) {
                                        this.activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        this.activity.cacheService.setItemState(key, CacheItem.State.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // A queued remote track that is not a live stream is queued again
                                // when downloads are allowed.
                                if (isWifi && state == CacheItem.State.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // A row marked as playing or streaming that is not the
                                    // service's current track goes back to STOPPED.
                                    this.activity.cacheService.setItemState(key, CacheItem.State.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemState(key, CacheItem.State.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemState(key, CacheItem.State.PLAYING);
                                    }
                                    updated = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemState(key, CacheItem.State.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run.
                    int trackCount = this.activity.playlist.size();
                    for (int idx = 0; idx < trackCount && !isCancelled(); idx++) {
                        AudioItem item = this.activity.playlist.getItem(idx);
                        if (item != null) {
                            String key = item.uri;
                            if (this.activity.cacheService.containsItem(key)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    boolean flagged = isOnline && this.activity.isFileCached(cacheItem.filename);
                                    if (!flagged) {
                                        this.activity.cacheService.setItemFlag(key, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (isOnline && this.activity.isFileCached(cacheItem.filename)) {
                                        this.activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        this.activity.cacheService.setItemState(key, CacheItem.State.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            RecyclerView.Adapter adapter;
            Boolean updated = (Boolean) result;
            // The redraw is skipped when cancelled or unchanged.
            if (!isCancelled() && updated.booleanValue() && this.activity.recyclerView != null && (adapter = this.activity.recyclerView.getAdapter()) != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Each tick flips the current-time view between visible and hidden. The service pausing this
     * list starts it, and showBlinkingTime stops it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audioplayer_1581295613_126ad810a9.this.currentTimeView != null) {
                if (Audioplayer_1581295613_126ad810a9.this.titleVisible) {
                    Audioplayer_1581295613_126ad810a9.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audioplayer_1581295613_126ad810a9.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audioplayer_1581295613_126ad810a9.this.titleVisible = !Audioplayer_1581295613_126ad810a9.this.titleVisible;
            }
        }
    });
    /**
     * While the service plays, this copies the position into the seek bar and time label every
     * 1000 ms and reposts itself. It stops once playback stops, or once onStop drops the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audioplayer_1581295613_126ad810a9.this.audioService != null) {
                if (Audioplayer_1581295613_126ad810a9.this.seekBar != null) {
                    int currentPos = Audioplayer_1581295613_126ad810a9.this.audioService.getCurrentPosition();
                    String timeText = "0:00";
                    if (currentPos != -1) {
                        Audioplayer_1581295613_126ad810a9.this.seekBar.setProgress(currentPos);
                        timeText = TimeFormatter.format(currentPos);
                    } else {
                        Audioplayer_1581295613_126ad810a9.this.seekBar.setProgress(currentPos);
                    }
                    Audioplayer_1581295613_126ad810a9.this.setCurrentTime(timeText);
                    boolean audioIsPlaying = Audioplayer_1581295613_126ad810a9.this.audioService.isPlaying();
                    if (audioIsPlaying) {
                        Audioplayer_1581295613_126ad810a9.this.seekBar.postDelayed(Audioplayer_1581295613_126ad810a9.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Connection to AudioService. It stores the service, refreshes the controls, shares the
     * playlist with it, and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service in serviceReference; later checks allow get() to return
            // null.
            Audioplayer_1581295613_126ad810a9.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audioplayer_1581295613_126ad810a9.this.serviceConnected = true;
            Audioplayer_1581295613_126ad810a9.this.updatePlaybackUi();
            // Reopening on a paused track of this list restarts the blinking.
            if (Audioplayer_1581295613_126ad810a9.this.audioService != null && Audioplayer_1581295613_126ad810a9.this.isCurrentPlaylistPlaying()
                    && Audioplayer_1581295613_126ad810a9.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audioplayer_1581295613_126ad810a9.this.titleBlinker != null) {
                    Audioplayer_1581295613_126ad810a9.this.titleBlinker.start();
                }
            }
            // When the service already holds a non-empty list matching this one, the screen adopts
            // the service's object so both share the current index and modes. When the service has
            // no list, or an empty one, it gets this screen's list. A service list that belongs
            // elsewhere is left alone.
            if (Audioplayer_1581295613_126ad810a9.this.playlist != null && Audioplayer_1581295613_126ad810a9.this.audioService != null) {
                Playlist servicePlaylist = Audioplayer_1581295613_126ad810a9.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audioplayer_1581295613_126ad810a9.this.playlist.matches(servicePlaylist)) {
                        Audioplayer_1581295613_126ad810a9.this.playlist = servicePlaylist;
                        Audioplayer_1581295613_126ad810a9.this.audioService.startIndex = 0;
                        Audioplayer_1581295613_126ad810a9.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audioplayer_1581295613_126ad810a9.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audioplayer_1581295613_126ad810a9.this.audioService.setPlaylist(Audioplayer_1581295613_126ad810a9.this.playlist);
                    Audioplayer_1581295613_126ad810a9.this.audioService.startIndex = 0;
                    Audioplayer_1581295613_126ad810a9.this.audioService.setAutoPlay(false);
                }
                // Pending auto-play runs now that the service is known. The notification's track
                // takes precedence over a pending play of track 0.
                if (Audioplayer_1581295613_126ad810a9.this.autoPlayTrack >= 0) {
                    Audioplayer_1581295613_126ad810a9.this.playTrackAt(Audioplayer_1581295613_126ad810a9.this.autoPlayTrack);
                    Audioplayer_1581295613_126ad810a9.this.autoPlayTrack = -1;
                    Audioplayer_1581295613_126ad810a9.this.autoPlayPending = false;
                } else if (Audioplayer_1581295613_126ad810a9.this.autoPlayPending) {
                    Audioplayer_1581295613_126ad810a9.this.playTrackAt(0);
                    Audioplayer_1581295613_126ad810a9.this.autoPlayPending = false;
                }
            }
            Audioplayer_1581295613_126ad810a9.this.updateShuffleIcon(Audioplayer_1581295613_126ad810a9.this.getCurrentShuffleMode());
            Audioplayer_1581295613_126ad810a9.this.updateRepeatIcon(Audioplayer_1581295613_126ad810a9.this.getCurrentRepeatMode());
        }

        // Only the flag changes; the stale service reference is kept until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audioplayer_1581295613_126ad810a9.this.serviceConnected = false;
        }
    };

    /**
     * Receives AudioService's broadcasts. Every broadcast is ignored while the service holds
     * another list, so only this screen's playback moves its controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audioplayer_1581295613_126ad810a9.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.elvabex.diamond.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elvabex.diamond.extra.STATE");
                intent.getIntExtra(PLAY_TYPE, 0);
                // AudioService's setState always sends a PlaybackState name, which valueOf turns
                // back into the state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows pause, resets progress to 0:00, and shows the new
                    // title.
                    case Preparing:
                        if (Audioplayer_1581295613_126ad810a9.this.audioService != null) {
                            String title = Audioplayer_1581295613_126ad810a9.this.audioService.getNowPlayingText();
                            Audioplayer_1581295613_126ad810a9.this.setTrackTitle(title);
                        }
                        Audioplayer_1581295613_126ad810a9.this.updatePlayPauseVisibility(true);
                        Audioplayer_1581295613_126ad810a9.this.showBlinkingTime();
                        if (Audioplayer_1581295613_126ad810a9.this.seekBar != null) {
                            Audioplayer_1581295613_126ad810a9.this.seekBar.setProgress(0);
                        }
                        Audioplayer_1581295613_126ad810a9.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets progress and shows play. The title is blanked unless it shows
                    // the no-track text.
                    case Stopped:
                        if (Audioplayer_1581295613_126ad810a9.this.seekBar == null) {
                            Audioplayer_1581295613_126ad810a9.this.seekBar = (SeekBar) Audioplayer_1581295613_126ad810a9.this.findViewById(R.id.seekbar);
                        }
                        if (Audioplayer_1581295613_126ad810a9.this.seekBar != null) {
                            Audioplayer_1581295613_126ad810a9.this.seekBar.setProgress(0);
                        }
                        Audioplayer_1581295613_126ad810a9.this.setCurrentTime("0:00");
                        Audioplayer_1581295613_126ad810a9.this.updatePlayPauseVisibility(false);
                        Audioplayer_1581295613_126ad810a9.this.showBlinkingTime();
                        if (Audioplayer_1581295613_126ad810a9.this.statusText != null && !Audioplayer_1581295613_126ad810a9.this.statusText.equals(Audioplayer_1581295613_126ad810a9.this.getString(R.string.no_track))) {
                            Audioplayer_1581295613_126ad810a9.this.setTrackTitle("");
                        }
                        break;
                    // Playing goes through updatePlaybackUi, which also restarts the progress
                    // updater.
                    case Playing:
                        Audioplayer_1581295613_126ad810a9.this.updatePlaybackUi();
                        Audioplayer_1581295613_126ad810a9.this.updatePlayPauseVisibility(true);
                        Audioplayer_1581295613_126ad810a9.this.showBlinkingTime();
                        break;
                    case Paused:
                        Audioplayer_1581295613_126ad810a9.this.updatePlayPauseVisibility(false);
                        if (Audioplayer_1581295613_126ad810a9.this.titleBlinker != null) {
                            Audioplayer_1581295613_126ad810a9.this.titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so that their state marks follow.
                RecyclerView.Adapter existingAdapter = Audioplayer_1581295613_126ad810a9.this.recyclerView.getAdapter();
                if (existingAdapter != null) {
                    existingAdapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.elvabex.diamond.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audioplayer_1581295613_126ad810a9.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.elvabex.diamond.extra.SEEK_POSITION", 0);
                    Audioplayer_1581295613_126ad810a9.this.seekBar.setProgress(seekPosition);
                    Audioplayer_1581295613_126ad810a9.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            // Empty text becomes the no-track string. Non-empty text that arrives while the
            // service is Stopped blanks the title, unless the no-track text is showing.
            if ("com.elvabex.diamond.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String songTitle = intent.getStringExtra("com.elvabex.diamond.extra.NOW_PLAYING_TEXT");
                if (songTitle != null && songTitle.length() != 0) {
                    if (Audioplayer_1581295613_126ad810a9.this.audioService != null
                            && Audioplayer_1581295613_126ad810a9.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audioplayer_1581295613_126ad810a9.this.statusText != null
                            && !Audioplayer_1581295613_126ad810a9.this.statusText.equals(Audioplayer_1581295613_126ad810a9.this.getString(R.string.no_track))) {
                        songTitle = "";
                    }
                } else {
                    songTitle = Audioplayer_1581295613_126ad810a9.this.getString(R.string.no_track);
                }
                Audioplayer_1581295613_126ad810a9.this.setTrackTitle(songTitle);
                return;
            }
            // TRACK_CHANGED changes nothing here. Only ERROR puts its message into the title.
            if (!"com.elvabex.diamond.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elvabex.diamond.broadcast.ERROR".equals(action)) {
                String statusError = intent.getStringExtra("com.elvabex.diamond.extra.ERROR_MESSAGE");
                if (statusError != null) {
                    Audioplayer_1581295613_126ad810a9.this.setTrackTitle(statusError);
                }
            }
        }
    }

    /**
     * Points the cache service at the shared audio_cache.dat, and folds this screen's own cache
     * file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audioplayer_1581295613_126ad810a9.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audioplayer_1581295613_126ad810a9.this.cacheBound = true;
            Audioplayer_1581295613_126ad810a9.this.cacheService.selectCache("audio_cache.dat");
            Audioplayer_1581295613_126ad810a9.this.cacheService.mergeAndDeleteCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audioplayer_1581295613_126ad810a9.this.cacheBound = false;
            Audioplayer_1581295613_126ad810a9.this.serviceHandle = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.elvabex.diamond.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elvabex.diamond.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the results of this screen's PlaylistManager jobs.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service takes the new playlist only when it has none or already plays this one
                boolean alreadySet = true;
                if (Audioplayer_1581295613_126ad810a9.this.audioService == null || (Audioplayer_1581295613_126ad810a9.this.audioService.getPlaylist() != null && !Audioplayer_1581295613_126ad810a9.this.audioService.getPlaylist().matches(Audioplayer_1581295613_126ad810a9.this.playlist))) {
                    alreadySet = false;
                }
                // The modes are read before this.playlist is replaced, so preferences, or failing
                // them the old list, decide the modes rather than the loaded file.
                Playlist.RepeatMode repeatMode = Audioplayer_1581295613_126ad810a9.this.getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audioplayer_1581295613_126ad810a9.this.getCurrentShuffleMode();
                Playlist loaded = Audioplayer_1581295613_126ad810a9_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audioplayer_1581295613_126ad810a9.this.playlist = loaded;
                    Audioplayer_1581295613_126ad810a9.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1581295613_126ad810a9.this.playlist.shuffleMode = shuffleMode;
                    Audioplayer_1581295613_126ad810a9.this.mergePlaylistFromService(Audioplayer_1581295613_126ad810a9.this.playlist);
                    Audioplayer_1581295613_126ad810a9.this.setupRecyclerView();
                    Audioplayer_1581295613_126ad810a9.this.updateShuffleIcon(Audioplayer_1581295613_126ad810a9.this.getCurrentShuffleMode());
                    Audioplayer_1581295613_126ad810a9.this.updateRepeatIcon(Audioplayer_1581295613_126ad810a9.this.getCurrentRepeatMode());
                    // The merged list is written back to the file right after loading.
                    Audioplayer_1581295613_126ad810a9.this.savePlaylist();
                    if (alreadySet) {
                        Audioplayer_1581295613_126ad810a9.this.audioService.setPlaylist(Audioplayer_1581295613_126ad810a9.this.playlist);
                        Audioplayer_1581295613_126ad810a9.this.audioService.startIndex = 0;
                    }
                    Audioplayer_1581295613_126ad810a9.this.updatePlaybackUi();
                    if (Audioplayer_1581295613_126ad810a9.this.audioService != null && Audioplayer_1581295613_126ad810a9.this.isCurrentPlaylistPlaying()
                            && Audioplayer_1581295613_126ad810a9.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audioplayer_1581295613_126ad810a9.this.titleBlinker != null) {
                            Audioplayer_1581295613_126ad810a9.this.titleBlinker.start();
                        }
                    }
                }
                return;
            }
            // A list that could not be loaded is expanded from the resource arrays.
            if ("com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audioplayer_1581295613_126ad810a9.this.expandPlaylist();
                return;
            }
            // An expansion is handled like a load, except that nothing is saved here and the
            // spinner stops whether or not a list arrived.
            if ("com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean alreadySet = true;
                if (Audioplayer_1581295613_126ad810a9.this.audioService == null || (Audioplayer_1581295613_126ad810a9.this.audioService.getPlaylist() != null && !Audioplayer_1581295613_126ad810a9.this.audioService.getPlaylist().matches(Audioplayer_1581295613_126ad810a9.this.playlist))) {
                    alreadySet = false;
                }
                Playlist.RepeatMode repeatMode = Audioplayer_1581295613_126ad810a9.this.getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audioplayer_1581295613_126ad810a9.this.getCurrentShuffleMode();
                Playlist loaded = Audioplayer_1581295613_126ad810a9_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audioplayer_1581295613_126ad810a9.this.playlist = loaded;
                    Audioplayer_1581295613_126ad810a9.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1581295613_126ad810a9.this.playlist.shuffleMode = shuffleMode;
                    Audioplayer_1581295613_126ad810a9.this.mergePlaylistFromService(Audioplayer_1581295613_126ad810a9.this.playlist);
                    Audioplayer_1581295613_126ad810a9.this.setupRecyclerView();
                    Audioplayer_1581295613_126ad810a9.this.updateShuffleIcon(Audioplayer_1581295613_126ad810a9.this.getCurrentShuffleMode());
                    Audioplayer_1581295613_126ad810a9.this.updateRepeatIcon(Audioplayer_1581295613_126ad810a9.this.getCurrentRepeatMode());
                    if (alreadySet) {
                        Audioplayer_1581295613_126ad810a9.this.audioService.setPlaylist(Audioplayer_1581295613_126ad810a9.this.playlist);
                        Audioplayer_1581295613_126ad810a9.this.audioService.startIndex = 0;
                    }
                }
                Audioplayer_1581295613_126ad810a9.this.stopRefreshSpinner();
                return;
            }
            if (!"com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elvabex.diamond.Audioplayer_1581295613_126ad810a9.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes anything, stopping the spinner.
                // PlaylistStatus.valueOf throws on a status name it does not know.
                String statusError = intent.getStringExtra("com.elvabex.diamond.PlaylistManager.extra.STATUS");
                if (statusError != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusError);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audioplayer_1581295613_126ad810a9.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
