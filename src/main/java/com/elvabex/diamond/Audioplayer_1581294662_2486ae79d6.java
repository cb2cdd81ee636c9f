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
import android.support.v4.view.MenuItemCompat;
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

/**
 * Acts as the click listener for every transport button and as the row click and row context-menu
 * listener for the playlist adapter, so most fields below are shared across these main-thread
 * callbacks rather than passed around.
 */
public class Audioplayer_1581294662_2486ae79d6 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean needsInitialLoad = true;
    /**
     * labelId stays -1 until onCreate resolves the app name resource; trackInfoScrollY is the
     * vertical scroll offset of the track info dialog, saved on rotation and reapplied when the
     * dialog is prepared again.
     */
    int labelId, trackInfoScrollY;
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; several paths
     * compare it with the no_track string to decide whether a real title is showing, and it is
     * saved across recreation.
     */
    private String statusText;
    /**
     * Contents of the track info dialog, filled by showTrackInfo and read by onPrepareDialog for
     * dialog 2; they are written to the saved state so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose details are being fetched. A non-null value makes onPrepareDialog for dialog 3
     * start a metadata task, and it is saved as a parcelable so a fetch interrupted by recreation
     * starts again.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running metadata fetch, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it; showTrackInfo clears it once a result is ready.
     */
    TrackInfoTask metadataTask;
    /**
     * Stream URL compared by isNewHtml; when a live stream's URI equals it, onPrepareDialog skips
     * the network fetch and shows the dialog with empty listener statistics.
     */
    volatile String lastBadHtml;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBindRequested is set as soon as bindService is called, before the connection callback
     * sets serviceBound, so onStart does not bind twice and onStop knows to unbind. The five menu
     * flags start true in the constructor and gate both the context menu entries and their
     * handlers.
     */
    private boolean cacheBound, serviceBindRequested, serviceBound, ringtoneMenuEnabled, notificationMenuEnabled, alarmMenuEnabled, shareMenuEnabled, shareActionEnabled;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenActionReady records that the refresh spinner was requested before the
     * refresh menu item existed; onCreateOptionsMenu replays it. needRefreshAction decides whether
     * the refresh item stays in the options menu at all.
     */
    private boolean startProgressWhenActionReady, autoPlayPending, needRefreshAction;
    /**
     * True when the track arrays describe a playlist that the manager service must expand; it
     * controls loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * Flipped on every blinker tick; its value picks whether the next tick shows or hides the
     * current-time label.
     */
    private boolean titleBlinkVisible;
    private boolean retainingConfig;
    boolean showingTrackInfo;
    /**
     * autoPlayTrackIndex comes from the launching intent and is consumed by the first playTrack;
     * pendingTrackIndex and permissionRequestCode carry a ringtone request across permission
     * prompts, with -1 meaning nothing is pending.
     */
    private int autoPlayTrackIndex, pendingTrackIndex, permissionRequestCode, accentColor, indicatorColor;
    private ImageButton pauseButton, playButton;
    /**
     * Refreshed from podcast preferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * The activity's playlist. When the service already holds a matching list, this field is
     * replaced by the service's own instance so both share one current index and state.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy; most actions check it
     * for null because the service may not be connected yet.
     */
    private AudioService audioService;
    private int displayRotation;
    /**
     * Inflated once in onCreateDialog for dialog 2, then reused by onPrepareDialog to fill its
     * sections and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the
     * main thread; showTrackInfo relies on this for callbacks arriving from background tasks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * These view references are looked up lazily and dropped in onStop, so each start finds the
     * views of the current layout again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private PlaybackCache playbackMonitor;
    /**
     * Blinks the current-time label while playback is paused; started on Paused broadcasts and
     * stopped by stopTitleBlink.
     */
    private BlinkTimer titleBlinker;
    /**
     * Reused so a new message replaces the text of the one on screen instead of queuing behind it.
     */
    private Toast toast;
    /**
     * Callback for the playback service binding; it reconciles playlists and runs pending autoplay
     * once the service is reachable.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only exposes the service through a reference holder, so the result may be
            // null; every later step checks audioService before using it.
            Audioplayer_1581294662_2486ae79d6.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            Audioplayer_1581294662_2486ae79d6.this.serviceBound = true;
            // Refreshes the controls before any playlist handover, so they show the service's
            // current state as soon as the binding exists.
            Audioplayer_1581294662_2486ae79d6.this.updatePlaybackUi();
            // A paused service playing this activity's list resumes the blinking time label that
            // the previous instance showed.
            if (Audioplayer_1581294662_2486ae79d6.this.audioService != null && Audioplayer_1581294662_2486ae79d6.this.hasActivePlaylist() && Audioplayer_1581294662_2486ae79d6.this.audioService.getState() == AudioService.PlaybackState.Paused && Audioplayer_1581294662_2486ae79d6.this.titleBlinker != null)
                Audioplayer_1581294662_2486ae79d6.this.titleBlinker.start();
            // With a playlist on both sides, either the service's list is adopted or this
            // activity's list is handed over; nothing is handed over when the service holds a
            // different, non-empty list.
            if (Audioplayer_1581294662_2486ae79d6.this.playlist != null && Audioplayer_1581294662_2486ae79d6.this.audioService != null) {
                Playlist serviceList = Audioplayer_1581294662_2486ae79d6.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // A matching non-empty service list is taken over as is, keeping the service's
                    // current index and playback state, and the adapter is repointed at that same
                    // instance.
                    if (Audioplayer_1581294662_2486ae79d6.this.playlist.matches(serviceList)) {
                        Audioplayer_1581294662_2486ae79d6.this.playlist = serviceList;
                        Audioplayer_1581294662_2486ae79d6.this.audioService.startIndex = 0;
                        Audioplayer_1581294662_2486ae79d6.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audioplayer_1581294662_2486ae79d6.this.trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                } else {
                    // An empty or missing service list is replaced by this activity's list, with
                    // autoplay turned off so the handover starts nothing by itself.
                    Audioplayer_1581294662_2486ae79d6.this.audioService.setPlaylist(Audioplayer_1581294662_2486ae79d6.this.playlist);
                    Audioplayer_1581294662_2486ae79d6.this.audioService.startIndex = 0;
                    Audioplayer_1581294662_2486ae79d6.this.audioService.setAutoPlay(false);
                }
                // An explicit track index from the launching intent wins over the generic autoplay
                // flag; both are cleared afterwards so a later rebind does not start playback
                // again.
                if (Audioplayer_1581294662_2486ae79d6.this.autoPlayTrackIndex >= 0) {
                    Audioplayer_1581294662_2486ae79d6.this.playTrack(Audioplayer_1581294662_2486ae79d6.this.autoPlayTrackIndex);
                    Audioplayer_1581294662_2486ae79d6.this.autoPlayTrackIndex = -1;
                    Audioplayer_1581294662_2486ae79d6.this.autoPlayPending = false;
                } else if (Audioplayer_1581294662_2486ae79d6.this.autoPlayPending) {
                    Audioplayer_1581294662_2486ae79d6.this.playTrack(0);
                    Audioplayer_1581294662_2486ae79d6.this.autoPlayPending = false;
                }
            }
            // Icons are refreshed last because getShuffleMode and getRepeatMode can fall back to
            // the service's values, which are only reachable now.
            Audioplayer_1581294662_2486ae79d6.this.updateShuffleIcon(Audioplayer_1581294662_2486ae79d6.this.getShuffleMode());
            Audioplayer_1581294662_2486ae79d6.this.updateRepeatIcon(Audioplayer_1581294662_2486ae79d6.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            Audioplayer_1581294662_2486ae79d6.this.serviceBound = false;
        }
    };
    /**
     * Callback for the cache service binding; disconnecting also drops the playback monitor.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audioplayer_1581294662_2486ae79d6.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            Audioplayer_1581294662_2486ae79d6.this.cacheBound = true;
            // Selects the shared cache file and then folds this activity's own cache file into it,
            // deleting the per-activity file, so cache entries end up in one store.
            Audioplayer_1581294662_2486ae79d6.this.cacheService.selectCache("audio_cache.dat");
            Audioplayer_1581294662_2486ae79d6.this.cacheService.mergeAndDeleteCache("Audioplayer_1581294662_2486ae79d6_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audioplayer_1581294662_2486ae79d6.this.cacheBound = false;
            Audioplayer_1581294662_2486ae79d6.this.playbackMonitor = null;
        }
    };
    /**
     * Moves the seek bar and time label once per second while the service plays. Each run reposts
     * itself only if the service is still playing, so the chain ends on pause or stop and is
     * restarted by updatePlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audioplayer_1581294662_2486ae79d6.this.audioService == null)
                return;
            if (Audioplayer_1581294662_2486ae79d6.this.seekBar != null) {
                int seekPos = Audioplayer_1581294662_2486ae79d6.this.audioService.getCurrentPosition();
                // -1 means the service cannot report a position; the bar still receives -1, which
                // SeekBar clamps to its minimum, and the label shows 0:00.
                if (seekPos != -1) {
                    Audioplayer_1581294662_2486ae79d6.this.seekBar.setProgress(seekPos);
                    Audioplayer_1581294662_2486ae79d6.this.setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    Audioplayer_1581294662_2486ae79d6.this.seekBar.setProgress(seekPos);
                    Audioplayer_1581294662_2486ae79d6.this.setCurrentTime("0:00");
                }
                if (Audioplayer_1581294662_2486ae79d6.this.audioService.isPlaying())
                    Audioplayer_1581294662_2486ae79d6.this.seekBar.postDelayed(Audioplayer_1581294662_2486ae79d6.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Sets the -1 sentinels for the label, the permission request and the pending track, enables
     * every context menu action and builds the blinker used while paused.
     */
    public Audioplayer_1581294662_2486ae79d6() {
        labelId = -1;
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
        streamMode = PlayerType.STREAM;
        toast = null;
        accentColor = -536870913;
        indicatorColor = -536870913;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        titleBlinkVisible = false;
        displayRotation = -1;
        autoPlayTrackIndex = -1;
        // Each tick flips the label: titleBlinkVisible starts false, so the first tick hides the
        // current time, the second shows it, and so on.
        titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The label may not have been looked up yet; ticks before that point do nothing
                // and leave the toggle unchanged.
                if (Audioplayer_1581294662_2486ae79d6.this.currentTimeView == null)
                    return;
                TextView textView;
                int visibility;
                if (Audioplayer_1581294662_2486ae79d6.this.titleBlinkVisible) {
                    textView = Audioplayer_1581294662_2486ae79d6.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    textView = Audioplayer_1581294662_2486ae79d6.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                Audioplayer_1581294662_2486ae79d6.this.titleBlinkVisible = !Audioplayer_1581294662_2486ae79d6.this.titleBlinkVisible;
            }
        });
    }

    /**
     * permissionId 1, 2 or 3 selects ringtone, notification or alarm sound, and trackIndex is the
     * playlist position. Both are stored first so a dialog button or onRequestPermissionsResult
     * can resume the request after the storage permission prompt.
     */
    private void applyRingtoneWithPermission(int permissionId, int trackIndex) {
        permissionRequestCode = permissionId;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system says the user has already refused
            // once; otherwise the permission is requested straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to the system permission request; the
                        // negative button and any other value drop the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1581294662_2486ae79d6.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the rationale without a button also drops the pending request, so a
                // later result cannot act on a stale track.
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(getString(R.string.file_save_permission_request), listener, cancelHandler);
            } else
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionId);
            // Returns with the pending fields still set; the permission result callback finishes
            // the work and clears them.
            return;
        }
        // With storage access already granted the sound is set at once; any id other than 1, 2 or
        // 3 does nothing, and the pending fields are cleared either way.
        switch (permissionId) {
            case 1:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * -1 means no explicit color: the accent comes from the primary color of the toolbar theme
     * attribute, and if that attribute is absent (0) accentColor keeps its previous value.
     * indicatorColor defaults to the accent and is replaced by the theme's secondary color when
     * the theme exists, then every control present in the layout is tinted; missing views are
     * skipped.
     */
    private void applyToolbarTheme(int toolbarAccent) {
        int iconTheme;
        if (toolbarAccent == -1) {
            iconTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (iconTheme != 0) {
                toolbarAccent = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, iconTheme));
                accentColor = toolbarAccent;
            }
        } else {
            accentColor = toolbarAccent;
        }
        // Shuffle and repeat indicators take indicatorColor while the other controls take
        // accentColor, which lets the mode icons show their off state in a different shade.
        indicatorColor = accentColor;
        iconTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (iconTheme != 0)
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, iconTheme), accentColor);
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView imageViewPause = (ImageView)this.findViewById(R.id.pause);
        if (imageViewPause != null)
            imageViewPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textViewTitle = (TextView)this.findViewById(R.id.track_title);
        if (textViewTitle != null)
            textViewTitle.setTextColor(accentColor);
        TextView textViewTime = (TextView)this.findViewById(R.id.time_current);
        if (textViewTime != null)
            textViewTime.setTextColor(accentColor);
        ImageView imageViewPrev = (ImageView)this.findViewById(R.id.prev);
        if (imageViewPrev != null)
            imageViewPrev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView imageViewNext = (ImageView)this.findViewById(R.id.next);
        if (imageViewNext != null)
            imageViewNext.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView imageViewShuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageViewShuffle != null)
            imageViewShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        ImageView imageViewRepeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageViewRepeat != null)
            imageViewRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        TextView textViewTotal = (TextView)this.findViewById(R.id.time_total);
        if (textViewTotal != null)
            textViewTotal.setTextColor(accentColor);
    }

    /**
     * Lower-cases the literal and appends a suffix, giving the fixed value "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * On API 23 and later writing system settings needs an explicit user grant checked through
     * Settings.System.canWrite; before that it is granted with the app, so the method answers
     * true.
     */
    private boolean canWriteSettings() {
        boolean ret;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        } else
            ret = true;
        return ret;
    }

    /**
     * Asks the playlist manager service to expand the resource-listed tracks into a full playlist.
     * A descriptor with name, modes and owner is stored as the manager's current playlist before
     * the EXPAND intent is sent, the intent carries the four resource array ids plus the JSON file
     * name, and the result returns as a PLAYLIST_EXPANDED broadcast that stops the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.elvabex.diamond.Audioplayer_1581294662_2486ae79d6.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1581294662_2486ae79d6_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audioplayer_1581294662_2486ae79d6/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audioplayer_1581294662_2486ae79d6_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1581294662_2486ae79d6_track_files);
        serviceIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1581294662_2486ae79d6_track_titles);
        serviceIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1581294662_2486ae79d6_track_descriptions);
        serviceIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1581294662_2486ae79d6_track_types);
        serviceIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", "Audioplayer_1581294662_2486ae79d6_playlist.json");
        // The manager is told to save the expanded list itself, which is why the PLAYLIST_EXPANDED
        // branch of the receiver does not call savePlaylist.
        serviceIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        this.startRefreshAnimation();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audioplayer_1581294662_2486ae79d6_activity_title);
    }

    /**
     * A fixed file name, so shuffle and repeat choices are stored apart from this activity's
     * getPreferences file, which holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.elvabex.diamond.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; because readRepeatPref defaults to OFF, the playlist, service and
     * OFF fallbacks only apply when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.readRepeatPref();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (this.audioService != null)
                repeatMode = this.audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL;
     * the saved value defaults to SEQUENTIAL when the key is missing.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.readShufflePref();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (this.audioService != null)
                shuffleMode = this.audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * True only when the service is connected and its playlist matches this activity's, i.e. the
     * service is playing this list; buttons, seek bar and broadcasts are gated on it.
     */
    private boolean hasActivePlaylist() {
        boolean active;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.matches(servicePlaylist))
                active = true;
            else
                active = false;
        } else
            active = false;
        return active;
    }

    /**
     * A missing telephony service counts as a phone; only a device reporting PHONE_TYPE_NONE
     * answers false, which hides the ringtone menu entry and blocks ringtone requests.
     */
    private boolean hasTelephony() {
        TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ? true : false;
    }

    /**
     * Needs the cache service for the path, so it answers false while that service is not bound,
     * as well as for a null or empty file name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Answers false for a null URL or one equal to lastBadHtml, which makes onPrepareDialog skip
     * the stream metadata fetch.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMilliSecs; the reply arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which the
     * receiver answers by expanding the playlist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent serviceIntent = new Intent("com.elvabex.diamond.Audioplayer_1581294662_2486ae79d6.PlaylistManager.action.LOAD", null, this, Audioplayer_1581294662_2486ae79d6_PlaylistManager.class);
        serviceIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", "Audioplayer_1581294662_2486ae79d6_playlist.json");
        serviceIntent.putExtra("com.elvabex.diamond.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(serviceIntent);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name; a missing key gives OFF.
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    /**
     * A missing key gives SEQUENTIAL; a stored string that is not a ShuffleMode name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    /**
     * Builds the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position and runs any pending autoplay. Autoplay needs both the playlist
     * and the service; until then the autoplay fields stay set for onServiceConnected.
     */
    private void refreshList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1581294662_2486ae79d6);
                trackList.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            this.restoreScrollPosition();
            if (playlist != null && audioService != null) {
                boolean samePlaylist;
                if (autoPlayTrackIndex >= 0) {
                    samePlaylist = playlist.matches(audioService.getPlaylist());
                    // Reads as stopped OR (paused AND a different list): a service paused on this
                    // same list is left alone, so a paused track is not restarted. Example:
                    // service paused on this list, index 2 requested, nothing plays, yet the index
                    // is still cleared.
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                } else if (autoPlayPending) {
                    samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                } else {
                    // Neither autoplay request is pending, so autoPlayPending is left untouched.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shows a rationale whose positive button opens the system write-settings screen for this
     * app's package with request code 50; onActivityResult checks the grant again and resumes
     * through applyRingtoneWithPermission with the stored code and track.
     */
    private void requestWriteSettings(int permissionId, int trackIndex) {
        permissionRequestCode = permissionId;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.elvabex.diamond"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(getString(R.string.write_settings_permission_request), listener, cancelHandler);
    }

    /**
     * Uses the activity's own preferences, written by saveScrollPosition; with no saved value the
     * list scrolls to position 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for toasts; any other type throws. Example:
     * TYPE_NOTIFICATION gives the notification_sound string.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int labelResId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            labelResId = R.string.alarm_sound;
        }
        return getString(labelResId);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION, e.g. an
     * empty list). Playback state name and current index are stored alongside when a playlist
     * exists. commit writes synchronously before returning.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION)
                currentIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is passed to the manager through its static current-playlist slot, which must
     * be filled before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elvabex.diamond.Audioplayer_1581294662_2486ae79d6.PlaylistManager.action.SAVE", null, this, Audioplayer_1581294662_2486ae79d6_PlaylistManager.class);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", "Audioplayer_1581294662_2486ae79d6_playlist.json");
        Audioplayer_1581294662_2486ae79d6_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The view reference is looked up on first use and again after onStop clears it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void setPlaylistIfChanged(Playlist pl) {
        // Nothing happens without a connected service. When the service's list differs from the
        // current playlist field but matches pl, the service's current track is carried over to pl
        // before pl is handed over.
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(pl))
                        return;
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when it points at the item the
                    // service is actually on; otherwise the service's current item is searched in
                    // pl by item and then by URI. Example: service on item "b" at index 3, found
                    // at index 1 in pl, so pl's index becomes 1.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem newItem = audioService.getCurrentItem();
                        if (newItem != null) {
                            currentTrack = pl.indexOf(newItem);
                            if (currentTrack == -1)
                                currentTrack = pl.indexOfUri(newItem.uri);
                        } else
                            currentTrack = -1;
                    }
                    // An index of -1 or one outside pl leaves pl's current index unchanged.
                    if (pl.isValidIndex(currentTrack))
                        pl.setCurrentIndex(currentTrack);
                }
                // Copies the service's playback state into pl whenever the service has a list,
                // including when the two lists are equal.
                pl.playbackState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the mode to the service, the playlist, the icon and the saved preference in that
     * order; a null or empty message shows no toast, which the options menu relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences.Editor prefEditor;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            this.showToast(message);
    }

    /**
     * Shuffles this activity's list when SHUFFLE is chosen; the service's list is reshuffled only
     * when its order differs from this list's, so a shared instance is not shuffled twice.
     * Choosing SEQUENTIAL changes the mode flag without reordering here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(mode);
        SharedPreferences.Editor prefEditor;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                prefEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            this.showToast(message);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * statusText is updated even when the title view is missing, so later comparisons and the
     * saved state still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * One handler serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showPermissionRationale(String requestRationale, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this).setMessage(requestRationale).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * May be called from a metadata task callback, so the task fields are cleared at once and all
     * view work is posted to uiHandler on the main thread. Artist, album and year are always
     * blanked here, leaving the dialog with title, stream statistics and description.
     */
    void showTrackInfo(final AudioItem item, final ItemResult metadata) {
        metadataTask = null;
        pendingTrackInfo = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcast;
                    // Dismisses the progress dialog before the info dialog is shown.
                    Audioplayer_1581294662_2486ae79d6.this.removeDialog(3);
                    // ItemResult.empty() is compared by reference, so only that shared placeholder
                    // counts as having no stream data.
                    if (metadata != null && metadata != ItemResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A song title reported by the stream is appended under the item title
                        // after a blank line.
                        if (metadata.getSongTitle().length() > 0) {
                            Audioplayer_1581294662_2486ae79d6.this.trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                        } else
                            Audioplayer_1581294662_2486ae79d6.this.trackInfoTitle = item.title;
                        // Five lines of stream statistics; a status of 0 is shown as offline and
                        // any other value as online.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        Audioplayer_1581294662_2486ae79d6.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    Audioplayer_1581294662_2486ae79d6.this.trackInfoShoutcast = shoutcast;
                    Audioplayer_1581294662_2486ae79d6.this.trackInfoArtist = "";
                    Audioplayer_1581294662_2486ae79d6.this.trackInfoAlbum = "";
                    Audioplayer_1581294662_2486ae79d6.this.trackInfoYear = "";
                    Audioplayer_1581294662_2486ae79d6.this.trackInfoDescription = item.description;
                    Audioplayer_1581294662_2486ae79d6.this.trackInfoScrollY = 0;
                    // Set before showDialog(2) because onPrepareDialog fills the dialog only while
                    // showingTrackInfo is true.
                    Audioplayer_1581294662_2486ae79d6.this.showingTrackInfo = true;
                    showDialog(2);
                    Audioplayer_1581294662_2486ae79d6.this.isNewHtml(item.uri);
                }
            });
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * If the refresh menu item does not exist yet, the request is remembered and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        startProgressWhenActionReady = refreshMenuItem != null ? false : true;
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenActionReady = false;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
     * and a phone-capable device for TYPE_RINGTONE; each failure shows a toast. On success the
     * item, playlist folder and type go to SetRingtoneService, whose result arrives as a
     * broadcast.
     */
    private void startRingtoneService(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist == null)
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            else {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item == null)
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                else if (item.trackType.isLiveStream())
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.elvabex.diamond.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.elvabex.diamond.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setIntent.putExtra("com.elvabex.diamond.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(setIntent);
                } else
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        } else
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Makes the label visible again because the blinker may have stopped in its hidden phase.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the current index, then reads the item from the adapter; nothing is sent unless both
     * the item and the service exist. The play intent goes through startService so playback keeps
     * running independently of the binding.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elvabex.diamond.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi take the service's now-playing
            // text for the new track.
            trackTitleView = null;
            // Binding again is needed when onStop dropped the binding; otherwise the controls are
            // refreshed directly.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlaybackUi();
        }
    }

    /**
     * The pause button shows only when playing AND the service is on this activity's list; any
     * other combination shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean activePlaylist = playing && hasActivePlaylist();
        if (playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);
        if (playButton != null)
            if (activePlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (pauseButton != null)
            if (activePlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Looks the seek bar up on every call because onStop drops the reference. With no service or
     * another list active, every control is reset to the no-track state; otherwise the bar is
     * enabled and, once the service is prepared, loaded with duration and position.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !hasActivePlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // The adapter is redrawn so rows stop marking a current or playing track.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was just reset, no text was set, or
                    // the placeholder is showing, so text set by a broadcast such as an error
                    // message survives.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    // A duration of -1 means the service cannot report one, and the label shows
                    // 0:00.
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second updater; it continues only while the service
                        // keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on every call and only reacts to user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Seeking goes to the service only while it plays this list, but the
                            // time label follows the drag either way.
                            if (hasActivePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in indicatorColor, ONE_TRACK the repeat-one icon in
     * accentColor, and ALL_TRACKS the plain icon in accentColor; any other value looks like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The final accent filter on the next line decides the tint actually shown.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only tints it with the accent; every other mode
     * resets the drawable and uses indicatorColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imgbtnShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imgbtnShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imgbtnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgbtnShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imgbtnShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imgbtnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgbtnShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", skipping empty parts and the parentheses when all
     * three are empty, appends the URI for URL items, and falls back to the URI when there is no
     * title. Example: title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)",
     * wrapped in the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        boolean hasArtist, hasAlbum, hasYear;
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                msg = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                msg = item.uri;
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * The group id picks the action and the item id carries the playlist position, matching how
     * onCreateListContextMenu adds entries; an item id of -1 or an unknown group goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean answer = true;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is checked first; without it the settings screen
                        // is offered, and the storage permission check only follows after
                        // returning from it.
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(1, itemId);
                        } else
                            requestWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(2, itemId);
                        } else
                            requestWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(3, itemId);
                        } else
                            requestWriteSettings(3, itemId);
                    }
                    break;
                case 4:
                    // Shares a plain-text description of the selected row, falling back to the app
                    // name when the description is empty.
                    if (shareMenuEnabled) {
                        Intent sharingIntent = null;
                        if (this.playlist != null) {
                            AudioItem sharedItem = this.playlist.getItem(itemId);
                            if (sharedItem != null) {
                                String urlSubject;
                                urlSubject = describeTrack(sharedItem);
                                if (urlSubject.length() == 0) {
                                    urlSubject = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.labelId));
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra("android.intent.extra.TEXT", urlSubject);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null)
                            this.startActivity(sharingIntent);
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(itemId);
                        if (infoItem != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog for
                            // that dialog reads it to start the metadata fetch.
                            pendingTrackInfo = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        // Download-and-play applies only to remote tracks that are not live
                        // streams; other rows do nothing.
                        if (selectedItem != null && selectedItem.isRemote()) {
                            if (!selectedItem.trackType.isLiveStream()) {
                                PendingIntent playbackIntent;
                                // Separate request codes keep the playback and playlist-load
                                // PendingIntents distinct, since two service PendingIntents with
                                // the same code and matching intents would be the same object.
                                int requestId = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String trackTitle = selectedItem.title;
                                Intent serviceIntent = new Intent("com.elvabex.diamond.audio.action.PLAY", null, this, AudioService.class);
                                serviceIntent.putExtra("com.elvabex.diamond.extra.TRACK_INDEX", itemId);
                                serviceIntent.putExtra("com.elvabex.diamond.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    serviceIntent.putExtra("com.elvabex.diamond.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                serviceIntent.putExtra("com.elvabex.diamond.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1581294662_2486ae79d6_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    serviceIntent.putExtra("com.elvabex.diamond.extra.TITLE", trackTitle);
                                }
                                // The playback intent carries a PendingIntent that loads this
                                // playlist's JSON file, so the service can obtain the list without
                                // this activity.
                                Intent intent = Audioplayer_1581294662_2486ae79d6_PlaylistManager.createLoadIntent(this, "Audioplayer_1581294662_2486ae79d6_playlist.json");
                                PendingIntent loadTracksIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);
                                serviceIntent.putExtra("com.elvabex.diamond.extra.PLAYLIST_LOAD_INTENT", loadTracksIntent);
                                playbackIntent = PendingIntent.getService(this, requestId, serviceIntent, 0);
                                if (playbackIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                } else {
                                    // A bound cache service receives the playback PendingIntent
                                    // directly; otherwise the cache service is started with a
                                    // DOWNLOAD intent carrying the same PendingIntent and the
                                    // autoplay flag.
                                    if (this.cacheService != null) {
                                        this.cacheService.startDownload(selectedItem.uri, false, true, playbackIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.elvabex.diamond.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.elvabex.diamond.extra.FROM_URI", selectedItem.uri);
                                        cacheIntent.putExtra("com.elvabex.diamond.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.elvabex.diamond.extra.AUTOPLAY_INTENT", playbackIntent);
                                        startService(cacheIntent);
                                    }
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        // Queues a download without playback, under the same remote and not-live
                        // conditions as download-and-play.
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.trackType.isLiveStream()) {
                            if (this.cacheService == null) {
                                Intent cacheIntent = new Intent("com.elvabex.diamond.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.elvabex.diamond.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.elvabex.diamond.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            } else
                                cacheService.queueDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            this.cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing; other rows are ignored.
                    if (audioService != null && this.playlist != null && (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent commandIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(commandIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && this.playlist != null && (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent commandIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(commandIntent);
                    }
                    break;
                case 18:
                    boolean needsRefresh = false;
                    if (audioService != null && this.playlist != null) {
                        // On the current track of the active list the player seeks to 0 and any
                        // cached progress is reset; on other rows only the cached progress can be
                        // reset, and only when the cache service is bound.
                        if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            }
                            needsRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // Without a bound cache service the deletion is requested through a
                            // DELETE intent instead.
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.elvabex.diamond.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.elvabex.diamond.extra.FROM_URI", selectedItem.uri);
                                this.startService(cacheIntent);
                            } else {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    answer = super.onContextItemSelected(item);
                    break;
            }
        } else {
            answer = super.onContextItemSelected(item);
        }
        return answer;
    }

    @Override
    public void onClick(View src) {
        if (src != null) {
            int id = src.getId();
            // Hands this list to the service before playing so the play action works on it,
            // starting at the current index or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent commandIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    commandIntent.putExtra("com.elvabex.diamond.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    commandIntent.putExtra("com.elvabex.diamond.extra.PLAYER_TYPE", 0);
                    this.startService(commandIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent commandIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(commandIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent commandIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(commandIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list it moves tracks itself; otherwise only the
                // local current index moves and the list is redrawn, and nothing starts playing.
                if (hasActivePlaylist()) {
                    Intent commandIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(commandIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (hasActivePlaylist()) {
                    Intent commandIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(commandIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    public final void onItemClick(int position) {
        // Negative positions, such as NO_POSITION from a row being removed, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group is the action and its item id is the row position, which
     * onContextItemSelected reads back; an invalid position produces an empty menu.
     */
    @Override
    public final void onCreateListContextMenu(ContextMenu menu, int position) {
        boolean hasTrack = false;
        if (playlist != null) {
            hasTrack = playlist.isValidIndex(position);
        }
        if (hasTrack) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone-capable device, matching the check in
            // startRingtoneService.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen; with the grant
        // present the stored request resumes, otherwise it is dropped. super is called for every
        // result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    applyRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
     * and layout manager exist before any refreshList, and saved state is read before choosing how
     * to load the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1581294662_2486ae79d6_activity_title);
        ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with its own root id instead of giving it a new
            // one.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsLayout = musicControlsStub.inflate();
            if (musicControlsLayout == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imgbtnPrev = (ImageButton)this.findViewById(R.id.prev);
        if (imgbtnPrev != null) {
            imgbtnPrev.setOnClickListener(this);
        }
        ImageButton imgbtnNext = (ImageButton)this.findViewById(R.id.next);
        if (imgbtnNext != null) {
            imgbtnNext.setOnClickListener(this);
        }
        ImageButton imgbtnShuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imgbtnShuffle != null) {
            imgbtnShuffle.setOnClickListener(this);
        }
        ImageButton imgbtnRepeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imgbtnRepeat != null) {
            imgbtnRepeat.setOnClickListener(this);
        }
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (labelId == -1) {
            labelId = AppInfo.getAppNameResId(this);
        }
        boolean needNewProgressDialog;
        if (savedInstanceState != null) {
            // A track info dialog that was showing, or a fetch that was pending, forces the
            // playlist load below to use a max age of 0.
            needNewProgressDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needNewProgressDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfo != null) {
                needNewProgressDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needNewProgressDialog = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launcher did not ask for a particular track.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is not busy with this playlist, an expandable playlist is loaded from
        // its saved file, otherwise it is built at once from the resource arrays and shown.
        // Example: first launch with no dialog state loads with a max age of 86,400,000 ms (24
        // hours); with the dialog state restored, max age 0.
        if (!Audioplayer_1581294662_2486ae79d6_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1581294662_2486ae79d6_track_types, R.array.Audioplayer_1581294662_2486ae79d6_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                long maxAge = !showingTrackInfo && !needNewProgressDialog ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audioplayer_1581294662_2486ae79d6/playlist_3";
                builder = builder.fromResources(this, R.array.Audioplayer_1581294662_2486ae79d6_track_files, R.array.Audioplayer_1581294662_2486ae79d6_track_titles, R.array.Audioplayer_1581294662_2486ae79d6_track_descriptions, R.array.Audioplayer_1581294662_2486ae79d6_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // The service is usually not bound yet, so autoplay stays pending here and runs in
                // onServiceConnected.
                refreshList();
            }
        } else {
            // The manager is already working, typically after recreation: no new request is sent,
            // the flags are only computed on a fresh start, and the spinner shows if an expansion
            // is running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1581294662_2486ae79d6_track_types, R.array.Audioplayer_1581294662_2486ae79d6_track_files);
            }
            if (Audioplayer_1581294662_2486ae79d6_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the accent from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo when closed; dialog 3 is the
     * indeterminate progress shown while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audioplayer_1581294662_2486ae79d6.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audioplayer_1581294662_2486ae79d6.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog so a
                // later showDialog(3) builds it fresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audioplayer_1581294662_2486ae79d6.this.metadataTask != null) {
                            Audioplayer_1581294662_2486ae79d6.this.metadataTask.cancel(true);
                            Audioplayer_1581294662_2486ae79d6.this.metadataTask = null;
                            Audioplayer_1581294662_2486ae79d6.this.pendingTrackInfo = null;
                            Audioplayer_1581294662_2486ae79d6.this.removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar with its icon; with sharing off it is
        // removed.
        if (this.shareActionEnabled) {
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
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                this.startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference so no late callback acts on a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didAction = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didAction = true;
                break;
            // Saves the scroll position before expanding so the rebuilt list can return to the
            // same rows.
            case R.id.refresh:
                this.saveScrollPosition();
                this.expandPlaylist();
                didAction = true;
                buildEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Repeat changes from the menu require a playlist and pass a null message, so no toast
            // appears.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didAction = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didAction = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didAction = true;
                }
                break;
            case R.id.share:
                // Prefers the service's now-playing text when it is prepared and not the
                // placeholder, appending the URL of URL items; otherwise describes the playlist's
                // current item, and finally falls back to the app name.
                String subject = "";
                if (audioService != null && audioService.isPrepared()) {
                    String shareText = audioService.getNowPlayingText();
                    if (shareText != null && shareText.length() > 0 && !shareText.equals(this.getString(R.string.no_track))) {
                        subject = this.getString(R.string.listening_to, shareText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = this.describeTrack(playlist.getCurrentItem());
                }
                if (subject.length() == 0) {
                    subject = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.labelId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra("android.intent.extra.TEXT", subject);
                startActivity(sharingIntent);
                didAction = true;
                break;
            // The shuffle entries leave didAction false, so the base class is still offered the
            // item after the mode is set.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                didAction = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                didAction = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent commandIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(commandIntent);
                }
                didAction = true;
                break;
            default:
                didAction = false;
                break;
        }
        boolean answer;
        if (!didAction) {
            answer = super.onOptionsItemSelected(item);
        } else {
            answer = true;
        }
        return answer;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position every time the activity leaves the foreground.
        this.saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 each optional section (artist, album, year, stream statistics, description)
        // shows its heading, divider and text only when its value is non-empty, and is hidden
        // otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String titletext;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titletext = trackInfoTitle;
                    } else {
                        titletext = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(titletext);
                }


                View line = trackInfoView.findViewById(R.id.artist_line);
                View label = trackInfoView.findViewById(R.id.artist_heading);
                TextView txtArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txtArtist != null) {
                        txtArtist.setText(trackInfoArtist);
                        txtArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txtArtist != null) {
                        txtArtist.setVisibility(View.GONE);
                    }
                }


                line = trackInfoView.findViewById(R.id.album_line);
                label = trackInfoView.findViewById(R.id.album_heading);
                TextView txtAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txtAlbum != null) {
                        txtAlbum.setText(trackInfoAlbum);
                        txtAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txtAlbum != null) {
                        txtAlbum.setVisibility(View.GONE);
                    }
                }


                line = trackInfoView.findViewById(R.id.year_line);
                label = trackInfoView.findViewById(R.id.year_heading);
                TextView txtYear = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txtYear != null) {
                        txtYear.setText(trackInfoYear);
                        txtYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txtYear != null) {
                        txtYear.setVisibility(View.GONE);
                    }
                }


                line = trackInfoView.findViewById(R.id.shoutcast_line);
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                TextView txtShout = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txtShout != null) {
                        txtShout.setText(trackInfoShoutcast);
                        txtShout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txtShout != null) {
                        txtShout.setVisibility(View.GONE);
                    }
                }


                line = trackInfoView.findViewById(R.id.description_line);
                label = trackInfoView.findViewById(R.id.description_heading);
                TextView txtDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txtDescription != null) {
                        txtDescription.setText(trackInfoDescription);
                        txtDescription.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll waits until the new text has been laid out, so
                            // the restored offset is not lost.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txtDescription != null) {
                        txtDescription.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For dialog 3 the pending item picks the fetch: live streams query stream metadata
            // unless the URL equals lastBadHtml, bundled assets are read through an asset file
            // descriptor, and anything else is read by path.
            if (pendingTrackInfo != null) {
                AudioItem requestedTrack = pendingTrackInfo;
                if (requestedTrack.trackType.isLiveStream()) {
                    if (this.isNewHtml(requestedTrack.uri)) {
                        pendingTrackInfo = requestedTrack;
                        Audioplayer_1581294662_2486ae79d6_StreamInfoCallback callback = new Audioplayer_1581294662_2486ae79d6_StreamInfoCallback(this, requestedTrack);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        metadataTask = streamTask;
                        String streamUrl = requestedTrack.uri;
                        streamTask.execute(new String[]{streamUrl});
                    } else {
                        showTrackInfo(requestedTrack, ItemResult.empty());
                    }
                } else {
                    pendingTrackInfo = requestedTrack;
                    Audioplayer_1581294662_2486ae79d6_TrackInfoCallback callback = new Audioplayer_1581294662_2486ae79d6_TrackInfoCallback(this, requestedTrack);
                    if (requestedTrack.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataTask = assetTask;
                        String path;
                        try {
                            path = requestedTrack.uri;
                            // Assets sit under the playlist folder when one is set. Example:
                            // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String audiofolder = playlist != null ? playlist.folder : null;
                            if (audiofolder != null && !"".equals(audiofolder)) {
                                path = audiofolder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfo = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audioplayer_1581294662_2486ae79d6_TrackInfoWithoutTags(this, requestedTrack));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        metadataTask = fileTask;
                        String path = requestedTrack.uri;
                        fileTask.execute(new String[]{path});
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Audioplayer_1581294662_2486ae79d6_TrackInfoError(this));
            }
        }
    }

    /**
     * Checks the radio entries that match the current modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int menuItemId;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                shuffleMode = this.getShuffleMode();
                menuItemId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_on;
                }
                shuffleItem = shuffleSubMenu.findItem(menuItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                repeatMode = this.getRepeatMode();

                menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatItem = repeatSubMenu.findItem(menuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from applyRingtoneWithPermission; an empty result array (interrupted
     * request) or a denial does nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, an EXPANDED status triggers a fresh expansion and a
     * SAVED status a load with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.onRestart();
            PlaylistStatus playlistStatus = Audioplayer_1581294662_2486ae79d6_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view at save time, since the field only holds
     * the value restored at creation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action once per start cycle and registers the three local receivers;
     * onStop unbinds and clears them, which lets this run again after a restart. The final refresh
     * shows the idle state until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.elvabex.diamond.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elvabex.diamond.extra.PLAYER_TYPE", 0);
            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvabex.diamond.broadcast.STATE_CHANGED");
            filter.addAction("com.elvabex.diamond.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elvabex.diamond.broadcast.POSITION_CHANGED");
            filter.addAction("com.elvabex.diamond.broadcast.TRACK_CHANGED");
            filter.addAction("com.elvabex.diamond.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringIntentFilter = new IntentFilter("com.elvabex.diamond.SetRingtoneService.RINGTONE_SET");
            ringIntentFilter.addAction("com.elvabex.diamond.SetRingtoneService.ERROR");
            ringIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringIntentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.elvabex.diamond.Audioplayer_1581294662_2486ae79d6.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.elvabex.diamond.Audioplayer_1581294662_2486ae79d6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.elvabex.diamond.Audioplayer_1581294662_2486ae79d6.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.elvabex.diamond.Audioplayer_1581294662_2486ae79d6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.elvabex.diamond.Audioplayer_1581294662_2486ae79d6.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
        this.updatePlaybackUi();
    }

    /**
     * An expandable playlist is saved only while the manager is idle. The unbind also runs when a
     * bind was only requested, since bindService registered the connection already. Views and
     * receivers are dropped so the next onStart starts clean.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audioplayer_1581294662_2486ae79d6_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            this.unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchDark, int textColor) {
        // -1 means no swatch color is available, so the controls keep their background.
        if (swatchDark != -1) {
            toolbarColor = swatchDark;
            LinearLayout controlBlock = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlBlock != null) {
                controlBlock.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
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
     * Applies playlists delivered by the playlist manager and stops the refresh spinner when an
     * expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isLoaded = "com.elvabex.diamond.Audioplayer_1581294662_2486ae79d6.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (isLoaded) {
                // updateService is decided against the previous playlist, before the field is
                // replaced: false without a service or when the service holds a different list,
                // true when the service has no list. This guard also keeps the handover below from
                // running on a null service.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // Modes are read before the swap so the loaded playlist keeps the user's saved
                // shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audioplayer_1581294662_2486ae79d6_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistIfChanged(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back after its modes are reset.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && hasActivePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
                return;
            }
            if ("com.elvabex.diamond.Audioplayer_1581294662_2486ae79d6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the tracks are expanded from the resource
                // arrays instead.
                expandPlaylist();
                return;
            }
            if ("com.elvabex.diamond.Audioplayer_1581294662_2486ae79d6.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audioplayer_1581294662_2486ae79d6_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistIfChanged(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // This condition holds only for ERROR; a SAVED broadcast needs no handling.
            if (!"com.elvabex.diamond.Audioplayer_1581294662_2486ae79d6.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elvabex.diamond.Audioplayer_1581294662_2486ae79d6.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.elvabex.diamond.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's list, so another
     * playlist's playback never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!hasActivePlaylist()) {
                return;
            }
            if ("com.elvabex.diamond.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.elvabex.diamond.extra.STATE");
                intent.getIntExtra("com.elvabex.diamond.extra.PLAYER_TYPE", 0);
                // Preparing already shows the pause button; Stopped resets position and clears a
                // real title; Playing refreshes every control; Paused starts the blinking time
                // label. Rows are redrawn after any state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Updates the bar and label only while the bar reference exists; onStop clears it.
            if ("com.elvabex.diamond.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.elvabex.diamond.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.elvabex.diamond.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.elvabex.diamond.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. With the service stopped while a real title
                // is showing, the title is blanked instead.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.elvabex.diamond.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elvabex.diamond.broadcast.ERROR".equals(action)) {
                // The service's error text is shown in the title line.
                String errorMessage = intent.getStringExtra("com.elvabex.diamond.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task executes; doInBackground reads every field through it.
         */
        Audioplayer_1581294662_2486ae79d6 activity;

        /**
         * Runs off the main thread and reports whether any cache entry changed. With a service
         * connected it also matches playing states to the service: only the current item of the
         * active list keeps STREAMING, PLAYING or PAUSED, and other items in a playing state
         * become STOPPED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // one and isActive is false, so no row is treated as current.
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag whose file is gone or whose storage is
                                    // unavailable is cleared.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filename))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // Queued entries are handed to the download queue again only when
                                // downloads are allowed and the item is remote and not a live
                                // stream.
                                if (downloadAllowed && state == CacheItem.State.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!isActive || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isActive && isCurrent) {
                                AudioCacheService service;
                                CacheItem.State newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.State.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    // A stopped current item keeps its state and is skipped.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.State.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop also ends early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task finished uncancelled and changed at least one
         * entry.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
