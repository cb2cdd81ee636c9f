/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. When the resource track
 * arrays are not expandable, the playlist is built in place; otherwise a PlaylistManager service
 * loads, expands and saves it as a JSON file and replies through local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the audio service and registers the three
 * receivers, onStop undoes both, and serviceConnection reconciles the activity's playlist with the
 * one the service holds. Shuffle and repeat modes are kept in SharedPreferences and applied to
 * both playlists. Long-pressing a row opens a context menu for track info, downloads, sharing and
 * setting ringtones, with permission flows that carry their target in pendingType and
 * pendingItemIndex.
 */
package com.elvabex.diamond;

import android.Manifest;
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
import android.content.res.Resources;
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

import com.elvabex.diamond.AudioService.PlaybackState;
import com.elvabex.diamond.Playlist.AdvanceReason;
import com.elvabex.diamond.Playlist.ExpandMode;
import com.elvabex.diamond.Playlist.PlaylistExpander;
import com.elvabex.diamond.Playlist.RepeatMode;
import com.elvabex.diamond.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1581295288_116b2a2994 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Keys into the saved-instance Bundle. onSaveInstanceState writes every one of them and
     * onCreate reads them back, so a key renamed on one side alone silently loses that value after
     * rotation.
     */
    private static final String STATE_GETTING_ITEM = "GettingTrackInfo";

    /**
     * Holds the uri of a live stream whose info lookup is not retried; it is restored into
     * lastBadHtml so isNewHtml keeps refusing that stream after recreation.
     */
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * The track-info group carries the dialog's text and scroll offset, so a recreated activity
     * can show the same dialog without running the lookup again.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Saves whether the refresh spinner still has to be put on the menu item once the options menu
     * exists; see showRefreshAction.
     */
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids for the managed dialogs; showDialog and removeDialog take them, and onCreateDialog and
     * onPrepareDialog switch on them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;

    /**
     * Request code for the system write-settings screen. It is kept apart from 1, 2 and 3, which
     * serve as request codes for the storage-permission request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context-menu actions are stored as the menu item's group id, while the item id carries the
     * playlist index; onContextItemSelected switches on the group. The values 1, 2 and 3 match the
     * ringtone type codes that setAsRingtoneWithPermission and onRequestPermissionsResult use.
     */
    private static final int CONTEXT_MENU_ITEM_RINGTONE = 1;
    private static final int CONTEXT_MENU_ITEM_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ITEM_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_ITEM_SHARE = 4;
    private static final int CONTEXT_MENU_ITEM_INFORMATION = 6;
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD_NOW = 11;
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD_LATER = 12;
    private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ITEM_PLAY = 14;
    private static final int CONTEXT_MENU_ITEM_PLAY_SKIP_HEADER = 15;
    private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
    private static final int CONTEXT_MENU_ITEM_STOP = 17;
    private static final int CONTEXT_MENU_ITEM_GOTO_START = 18;
    private static final int CONTEXT_MENU_ITEM_DELETE_DOWNLOAD = 19;

    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat modes, shared by every
     * instance of this activity.
     */
    private static final String PREFS_NAME = "com.elvabex.diamond.AudioActivity";

    /**
     * Both preference keys store an enum's name() string, and loadRepeatMode and loadShuffleMode
     * parse it back with valueOf.
     */
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";//$NON-NLS-1$

    /**
     * The same file name goes with every LOAD, SAVE and EXPAND request, so all three act on one
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1581295288_116b2a2994_playlist.json";

    private static boolean shouldRefresh = true;

    /**
     * Used by isParentReachable to test whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar color delivered by onToolbarSwatchReady; it is also painted behind the music
     * controls.
     */
    private int toolbarColor;

    protected RecyclerView recycler;

    /**
     * Besides laying out the rows, it supplies the first fully visible row that saveListPosition
     * stores and restoreListPosition scrolls back to.
     */
    protected LinearLayoutManager layoutManager;

    private PlaybackCache loader;

    /**
     * True while the track-info dialog should be on screen. The dialog's OK button and cancel
     * clear it. It is saved across recreation and, in onCreate, makes the playlist load ask for a
     * zero maximum age.
     */
    boolean showingTrackInfo;

    /**
     * The playlist the activity shows. It stays null until a load or expand completes when the
     * playlist is expandable, and it may be swapped for the manager's or the service's instance,
     * so every use checks for null.
     */
    private Playlist playlist;

    /**
     * The view fields below are found lazily with findViewById. onStop clears trackTitleView and
     * seekBar so they are looked up again after a restart.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    /**
     * Registers and unregisters the three broadcast receivers; all traffic to and from the
     * services here is local to the app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Before the first connection it is null,
     * so every caller checks it.
     */
    private AudioService audioService;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and clears the
     * field.
     */
    private AudioServiceReceiver audioReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Root view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Last text given to setTrackTitle, even when no view was there to show it. Several checks
     * compare it with the no_track string to tell a real title from the idle text.
     */
    private String statusText;

    /**
     * pendingType is 1, 2 or 3 for ringtone, notification or alarm, and -1 means nothing is
     * pending. With pendingItemIndex it keeps the request alive across the permission dialogs and
     * the trip to the system settings screen; decline, cancel and completion reset both to -1.
     */
    private int pendingType = -1;

    private int pendingItemIndex = -1;

    /**
     * Set when the refresh spinner is wanted but the menu item does not yet exist;
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshing;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. Only expandable playlists set
     * it.
     */
    private boolean needRefreshAction;

    /**
     * Whether the playlist comes from the PlaylistManager (load, expand and save) instead of being
     * built from resources in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * The refresh item is found only when needRefreshAction is set and is null otherwise, so both
     * spinner methods check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * When true, refreshAdapter or onServiceConnected starts track 0 once and then clears it.
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;

    private boolean retained;

    /**
     * URI of a live stream whose info lookup is not tried again; isNewHtml compares against it.
     * The volatile modifier makes a write from any thread visible to reads on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Mirrors the cache service's connection state: set in cacheConnection's onServiceConnected
     * and cleared on disconnect.
     */
    private boolean cacheBound;

    /**
     * Null unless the cache service is connected. Download, delete and progress actions fall back
     * to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Background cache reconciliation. onStop cancels it so it never outlives the visible
     * activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * Contents of the track-info dialog. showTrackInfo fills them and onCreate restores them from
     * the Bundle; onPrepareDialog hides any section whose text is null or empty.
     */
    int trackInfoScrollY;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is saved across recreation, and when it is present
     * onCreate treats the dialog as showing.
     */
    AudioItem pendingItem;

    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when showTrackInfo runs.
     */
    TrackInfoTask infoTask;

    /**
     * -1 means the app-name resource has not been resolved yet; onCreate resolves it once.
     */
    int appNameResId = -1;

    /**
     * activeColor and inactiveColor keep these initial values until applyToolbarColors replaces
     * them.
     */
    private int activeColor = -536870913;

    private int inactiveColor = -536870913;

    /**
     * bindRequested is set before bindService returns, so a second onStart does not bind twice
     * while the connection is still pending. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;

    private boolean bindRequested = false;

    /**
     * Switches for the context-menu entries; each action also checks its own flag when it is
     * chosen.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Governs only the toolbar share item in onCreateOptionsMenu, not the share entry in the
     * context menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the blinking time label; each blinker tick flips it.
     */
    private boolean blinkState = false;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Built on the thread that creates the activity, which is the main thread, so posted runnables
     * such as showTrackInfo's run where views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used once
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private int displayRotation = -1;

    /**
     * One Toast is reused so that rapid toggles replace the message instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Stores the request in the pending fields first, so the permission callback can find it. With
     * storage permission already granted it sets the sound at once; otherwise it asks, showing a
     * rationale first when the platform advises one, and passes the type as the request code.
     * onRequestPermissionsResult then finishes the job for codes 1 to 3.
     */
    private void setAsRingtoneWithPermission(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        boolean can = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (can) {
            // Maps 1, 2 and 3 to RingtoneManager types; any other type does nothing, though the
            // pending fields are still cleared after the switch.
            switch (type) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingItemIndex = -1;
        } else {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // True when the user denied the permission before without choosing never to be asked
            // again; the explanation dialog appears before the system prompt.
            if (shouldShow) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is the request code here; it was set to this call's
                                // type just above.
                                ActivityCompat.requestPermissions(Audioplayer_1581295288_116b2a2994.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // The type doubles as the request code, so the result comes back to
                // onRequestPermissionsResult as 1, 2 or 3.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
    }

    /**
     * Localized name of a sound type for error messages. Any value other than the three
     * RingtoneManager types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType); //$NON-NLS-1$
        }
        return name;
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is not being set on a device without telephony.
     * Only then does it start SetRingtoneService with the item, the playlist's folder and the
     * sound type. Each failed check shows a toast instead.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        boolean hasStorage = hasExternalStorage();
        if (hasStorage) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(Audioplayer_1581295288_116b2a2994.this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Devices whose phone type is PHONE_TYPE_NONE cannot take a ringtone, but
                        // notification and alarm sounds still go through.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elvabex.diamond.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.elvabex.diamond.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.elvabex.diamond.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(Audioplayer_1581295288_116b2a2994.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the PlaylistManager to read the stored playlist file, accepting it only up to
     * maxAgeMillis old. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver expand the playlist from resources.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.action.LOAD", null,
                Audioplayer_1581295288_116b2a2994.this,
                Audioplayer_1581295288_116b2a2994_PlaylistManager.class);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds share text for an item. With a title, artist, album and year follow in parentheses,
     * skipping empty ones: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     * URL items then get a space and the uri. Without a title the uri is used alone. The result is
     * wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String status = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                status = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of artist, album or year has text, so
                // a bare title stays unadorned.
                if (hasArtist || hasAlbum || hasYear) {
                    status += " (";
                    if (hasArtist) {
                        status += artist;
                        if (hasAlbum) {
                            status += ", " + album; //$NON-NLS-1$
                            if (hasYear) {
                                status += ", " + year; //$NON-NLS-1$
                            }
                        } else if (hasYear) {
                            status += ", " + year; //$NON-NLS-1$
                        }
                    } else if (hasAlbum) {
                        status += album;
                        if (hasYear) {
                            status += ", " + year; //$NON-NLS-1$
                        }
                    } else if (hasYear) {
                        status += year;
                    }
                    status += ")"; //$NON-NLS-1$
                }
                // Streams and remote files add their address so the person receiving the text can
                // open it.
                if (item.isUrl()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    status = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, status);
    }

    /**
     * Clears the task and the pending item at once, so a cancel that arrives now no longer sees a
     * running lookup. The UI work is posted to the main-thread handler because this is entered
     * from a lookup callback.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String shoutcastInfo = "";
                    // null and the shared ItemResult.empty() instance (compared by reference) both
                    // mean no stream statistics, leaving just the item's title.
                    if (result != null && result != ItemResult.empty()) {
                        String breaker = System.getProperty("line.separator"); //$NON-NLS-1$
                        int n = result.getSongTitle().length();
                        // A non-empty song title goes under the item title after a blank line:
                        // item "Radio X" and song "Tune" give "Radio X", an empty line, then
                        // "Tune".
                        trackInfoTitle = n > 0 ? item.title + breaker + breaker + result.getSongTitle() : item.title;
                        StringBuilder sb = new StringBuilder();
                        // A non-zero status reads as the stream being online.
                        sb.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(breaker);
                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        sb.append(breaker);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(breaker);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(breaker);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        shoutcastInfo = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // This path has no tag data, so artist, album and year are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; only a restored dialog reuses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; the state that means read-only
     * mounting counts as unavailable.
     */
    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Inflates the controls and wires the buttons, sets up the list, restores saved state and
     * reads the auto-play extra, then decides where the playlist comes from. The saved state has
     * to be restored before the playlist step because showingTrackInfo and the restored flags
     * change what that step does.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1581295288_116b2a2994_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id declared in its own layout, which
            // onToolbarSwatchReady later looks up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audioplayer_1581295288_116b2a2994.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audioplayer_1581295288_116b2a2994.this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audioplayer_1581295288_116b2a2994.this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audioplayer_1581295288_116b2a2994.this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(Audioplayer_1581295288_116b2a2994.this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(Audioplayer_1581295288_116b2a2994.this);
        }
        // The layout is expected to contain this list, since it is used without a null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_ITEM);
            // An info lookup that was still running counts as a showing dialog, so the playlist
            // load below asks for a zero maximum age instead of 24 hours.
            if (pendingItem != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Puts the last title back at once, before the service reconnects and refreshes it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshing = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already busy, no new request is made; the receiver registered in
        // onStart will pick up its result. Expandability is recomputed only on a fresh start,
        // since a recreated activity restored it above.
        boolean isLoadingOrExpanding = Audioplayer_1581295288_116b2a2994_PlaylistManager.isLoadingOrExpanding(this);
        if (isLoadingOrExpanding) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1581295288_116b2a2994_track_types,
                        R.array.Audioplayer_1581295288_116b2a2994_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a plain load runs without it.
            if (Audioplayer_1581295288_116b2a2994_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1581295288_116b2a2994_track_types,
                    R.array.Audioplayer_1581295288_116b2a2994_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. A normal start accepts a stored playlist up to a day
                // old, while a start with the info dialog showing or pending passes 0 instead.
                long maxAgeMillis = !showingTrackInfo && !savedShowingTrackInfo ? 86400000L : 0L;
                startPlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays with
                // the saved shuffle and repeat modes, then shown, without going through the
                // manager.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = "Audioplayer_1581295288_116b2a2994/playlist_4";
                PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audioplayer_1581295288_116b2a2994_track_files,
                        R.array.Audioplayer_1581295288_116b2a2994_track_titles,
                        R.array.Audioplayer_1581295288_116b2a2994_track_descriptions,
                        R.array.Audioplayer_1581295288_116b2a2994_track_types);
                resourceExpander.expandMode = ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        // Makes the hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no content color is known yet, so the colors come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Writes an expandable playlist back unless the manager is already saving or expanding, then
     * cancels the cache task, unbinds, unregisters every receiver, and drops the cached title and
     * seek bar so onStart finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean isSavingOrExpanding = Audioplayer_1581295288_116b2a2994_PlaylistManager.isSavingOrExpanding(this);
            if (!isSavingOrExpanding) {
                savePlaylistFile();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when only a bind was requested, because bindService has already registered
        // serviceConnection. Both flags are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Drops the spinner view and clears refreshing, so a restarted activity does not show
        // stale progress.
        hideRefreshAction();
    }

    /**
     * Stores everything onCreate needs to rebuild the status text, spinner, refresh item and
     * track-info dialog.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_ITEM, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS, refreshing);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to AudioService with a START action and player type 0, registers the three local
     * receivers, and then shows the playback state for whatever service reference is held.
     * onServiceConnected refreshes again once the binding completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.elvabex.diamond.audio.action.START", null, Audioplayer_1581295288_116b2a2994.this, AudioService.class);
                intent.putExtra("com.elvabex.diamond.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null) {
            // These five AudioService broadcasts drive the now-playing bar; AudioServiceReceiver
            // ignores them unless the service is playing this activity's playlist.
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
            IntentFilter filter = new IntentFilter("com.elvabex.diamond.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elvabex.diamond.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Every PlaylistManager reply for this activity's playlist goes to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                "com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * For an expandable playlist, decides from the manager's stored status what to do after a
     * restart: EXPANDED expands again, SAVED reloads the file with a 24-hour maximum age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus plStatus = Audioplayer_1581295288_116b2a2994_PlaylistManager.readStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A toolbar color of -1 means none was found, so the controls keep their background but still
     * get the content color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(contentColor);
    }

    /**
     * Active color comes from the content color or the toolbar theme's primary color; inactive
     * comes from the theme's secondary color and otherwise equals active. Playback buttons, title
     * and times take the active color, while shuffle and repeat start inactive until
     * updateShuffleIcon and updateRepeatIcon color them by mode.
     */
    private void applyToolbarColors(int contentColor) {
        if (contentColor != -1) {
            activeColor = contentColor;
        } else {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
            }
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), activeColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The parent screen counts as reachable only when the helper finds it for the "material"
     * variant.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Class names of this activity's possible parents, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        int id = R.array.activity_000_classes;
        return res.getStringArray(id);
    }

    /**
     * The row's playlist index becomes each menu item's id and the action constant becomes its
     * group, which onContextItemSelected reads back. The header shows the track title, and the
     * ringtone entry is offered only on devices with telephony. An invalid index gives an empty
     * menu.
     */
    @Override
    public final void onCreateListContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_ITEM_INFORMATION, itemId, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_ITEM_RINGTONE, itemId, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_ITEM_NOTIFICATION_SOUND, itemId, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ITEM_ALARM_SOUND, itemId, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_ITEM_SHARE, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1581295288_116b2a2994_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels the info lookup so its callback does not reach a destroyed activity, and stops the
     * blinker so it stops toggling the time view.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * The playlist object is handed over through the manager's static setter rather than the
     * intent, so it has to be set before the SAVE request is started. The manager answers with
     * PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.action.SAVE", null,
                Audioplayer_1581295288_116b2a2994.this, Audioplayer_1581295288_116b2a2994_PlaylistManager.class);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audioplayer_1581295288_116b2a2994_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles the toolbar menu. didSomething records whether an item was handled here; when it
     * stays false, the superclass gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didSomething = false;
        switch (item.getItemId()) {
            // Saves the scroll position first, so refreshAdapter can restore it once the expanded
            // playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                didSomething = true;
                break;
            }
            case R.id.goto_current_track: {
                didSomething = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // While the service has a prepared track, shares its now-playing text (unless it is
            // the no_track placeholder) plus the URL of a URL item. Otherwise it describes the
            // playlist's current item. With nothing to say it falls back to "listening to" plus
            // the app name.
            case R.id.share: {
                String status = "";
                if (audioService != null && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = describeItem(playlist.getCurrentItem());
                }
                String statusMessage = status.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                        : status;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain"); //$NON-NLS-1$
                intent.putExtra(Intent.EXTRA_TEXT, statusMessage);
                startActivity(intent);
                didSomething = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audioplayer_1581295288_116b2a2994.this, audioService.getClass());
                    startService(intent);
                }
                didSomething = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                applyShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.OFF, null);
                    didSomething = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                    didSomething = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                    didSomething = true;
                }
                break;
            }
        }
        if (!didSomething) {
            didSomething = super.onOptionsItemSelected(item);
        }
        return didSomething;
    }

    /**
     * Play hands this playlist to the service and starts at the playlist's current index, or 0
     * without a playlist. Previous and next go to the service only when it is playing this
     * playlist; otherwise they just move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audioplayer_1581295288_116b2a2994.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.elvabex.diamond.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.elvabex.diamond.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audioplayer_1581295288_116b2a2994.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audioplayer_1581295288_116b2a2994.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audioplayer_1581295288_116b2a2994.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audioplayer_1581295288_116b2a2994.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audioplayer_1581295288_116b2a2994.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audioplayer_1581295288_116b2a2994.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, while repeat cycles OFF, then ONE_TRACK,
                // then ALL_TRACKS, then back to OFF. Each toggle confirms itself in a toast.
                ShuffleMode sm = getShuffleMode();
                if (sm == ShuffleMode.SEQUENTIAL) {
                    String toast = getString(R.string.audio_shuffle_is_on);
                    applyShuffleMode(ShuffleMode.SHUFFLE, toast);
                } else {
                    String toast = getString(R.string.audio_shuffle_is_off);
                    applyShuffleMode(ShuffleMode.SEQUENTIAL, toast);
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode rm = getRepeatMode();
                String toast;
                switch (rm) {
                    case OFF: {
                        toast = getString(R.string.repeating_current_song);
                        applyRepeatMode(RepeatMode.ONE_TRACK, toast);
                        break;
                    }
                    case ONE_TRACK: {
                        toast = getString(R.string.repeating_all_songs);
                        applyRepeatMode(RepeatMode.ALL_TRACKS, toast);
                        break;
                    }
                    case ALL_TRACKS: {
                        toast = getString(R.string.repeat_is_off);
                        applyRepeatMode(RepeatMode.OFF, toast);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registers a fresh playlist carrying this activity's name, modes and owner as the manager's
     * current playlist, then sends the resource ids so the manager fills it and saves it
     * afterwards. The reply is PLAYLIST_EXPANDED or an ERROR broadcast, and both clear the
     * spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1581295288_116b2a2994_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = "Audioplayer_1581295288_116b2a2994/playlist_4";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1581295288_116b2a2994_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1581295288_116b2a2994_track_files);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1581295288_116b2a2994_track_titles);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1581295288_116b2a2994_track_descriptions);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1581295288_116b2a2994_track_types);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * With the menu item present, the spinner view goes in at once and refreshing drops back to
     * false. Without it, refreshing stays true so onCreateOptionsMenu installs the spinner later.
     */
    private void showRefreshAction() {
        refreshing = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshing = false;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshing = false;
    }

    /**
     * Negative ids, such as a position with no row, are ignored.
     */
    @Override
    public final void onItemClick(int itemId) {
        if (itemId < 0) {
            return;
        }
        playTrackAt(itemId);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id picks the action and the item id is the playlist index. Actions that need the
     * cache service when it is not bound fill in intent, which is started after the switch.
     * Unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        if (id != -1) {
            int opt = item.getGroupId();
            Intent intent = null;
            boolean doAnalytics = false;
            switch (opt) {
                case CONTEXT_MENU_ITEM_PLAY:
                case CONTEXT_MENU_ITEM_PLAY_SKIP_HEADER: {
                    doAnalytics = true;
                    playTrackAt(id);
                    break;
                }
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing; other rows do nothing.
                case CONTEXT_MENU_ITEM_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThis = playlist.matches(audioService.getPlaylist());
                        boolean isPlayingThisTrack = isPlayingThis && playlist.isCurrentIndex(id);
                        if (isPlayingThisTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ITEM_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThis = playlist.matches(audioService.getPlaylist());
                        boolean isPlayingThisTrack = isPlayingThis && playlist.isCurrentIndex(id);
                        if (isPlayingThisTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent =
                                    new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                        }
                    }
                    break;
                }
                // Restarting a track moves the service to position 0 when it is the current track.
                // Either way the cached progress for its URI is reset, and the rows redraw when
                // anything changed.
                case CONTEXT_MENU_ITEM_GOTO_START: {
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThis = playlist.matches(audioService.getPlaylist());
                        boolean isPlayingThisTrack = isPlayingThis && playlist.isCurrentIndex(id);
                        boolean refresh = false;
                        if (isPlayingThisTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Only records the item and shows the progress dialog; onPrepareDialog then starts
                // the lookup for pendingItem.
                case CONTEXT_MENU_ITEM_INFORMATION: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Deletes through the bound cache service when there is one, or else sends a
                // DELETE intent to AudioCacheService.
                case CONTEXT_MENU_ITEM_DELETE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.elvabex.diamond.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elvabex.diamond.extra.FROM_URI", audioItem.uri);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Only remote tracks that are not live streams can be downloaded. A PendingIntent
                // to play the track in AudioService, itself carrying a PendingIntent that reloads
                // the playlist file, goes with the download, so playback can start when it
                // finishes even if this activity is gone.
                case CONTEXT_MENU_ITEM_DOWNLOAD_NOW: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            // Two request codes from IdGenerator.next() keep the play and load
                            // PendingIntents apart, since the system does not compare extras when
                            // it matches PendingIntents.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = Audioplayer_1581295288_116b2a2994.this.playlist;
                            String title = audioItem.title;
                            Intent playIntent =
                                    new Intent("com.elvabex.diamond.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.elvabex.diamond.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.elvabex.diamond.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.elvabex.diamond.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.elvabex.diamond.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1581295288_116b2a2994_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.elvabex.diamond.extra.TITLE", title);
                            }
                            Intent loadIntent =
                                    Audioplayer_1581295288_116b2a2994_PlaylistManager.loadIntent(this,
                                        PLAYLIST_FILENAME);
                            int reqCode = IdGenerator.next();
                            PendingIntent prepareIntent = PendingIntent.getService(this, reqCode, loadIntent, 0);
                            playIntent.putExtra("com.elvabex.diamond.extra.PLAYLIST_LOAD_INTENT", prepareIntent);
                            PendingIntent playIntentPending = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                            if (playIntentPending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true,
                                        playIntentPending);
                                } else {
                                    Intent downloadIntent =
                                            new Intent("com.elvabex.diamond.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.elvabex.diamond.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.elvabex.diamond.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.elvabex.diamond.extra.AUTOPLAY_INTENT",
                                        playIntentPending);
                                    startService(downloadIntent);
                                }
                                doAnalytics = true;
                            } else {
                                Toast.makeText(Audioplayer_1581295288_116b2a2994.this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                }
                // Queues a download without auto-play, again only for remote tracks that are not
                // live streams.
                case CONTEXT_MENU_ITEM_DOWNLOAD_LATER: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent
                                        = new Intent("com.elvabex.diamond.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.elvabex.diamond.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elvabex.diamond.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // The three sound actions check the write-settings permission first (needed from
                // Android M on) and then storage permission in setAsRingtoneWithPermission. Codes
                // 1, 2 and 3 select ringtone, notification and alarm.
                case CONTEXT_MENU_ITEM_RINGTONE: {
                    if (ringtoneEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setAsRingtoneWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ITEM_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setAsRingtoneWithPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ITEM_ALARM_SOUND: {
                    if (alarmEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setAsRingtoneWithPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ITEM_SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String status = describeItem(audioItem);
                                // An empty description falls back to "listening to" plus the app
                                // name.
                                if (status.length() == 0) {
                                    status = AppInfo.getAppName(this, appNameResId);
                                    status = getString(R.string.listening_to, status);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain"); //$NON-NLS-1$
                                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            if (intent != null) {
                startService(intent);
            }
            if (doAnalytics) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Saves the scroll position, playback state and current track into this activity's private
     * preferences each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retained = false;
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes before the menu is
     * shown. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                ShuffleMode sm = getShuffleMode();
                int id =
                        sm == ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedSubItem = shuffleSubMenu.findItem(id);
                if (selectedSubItem != null) {
                    selectedSubItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode rm = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (rm) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem selectedSubItem = repeatSubMenu.findItem(id);
                if (selectedSubItem != null) {
                    selectedSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types used by setAsRingtoneWithPermission. On a grant
     * the saved item index gets that sound. The pending fields are cleared afterwards whatever the
     * code or result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case 1:
                            setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case 2:
                            setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:
                            setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Back from the system write-settings screen, the permission is checked again rather than
     * trusting resultCode. If granted, the pending request moves on to the storage-permission
     * step; if not, it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS: {
            boolean granted = canWriteSettings();
            if (granted) {
                if (pendingType != -1 && pendingItemIndex != -1) {
                    setAsRingtoneWithPermission(pendingType, pendingItemIndex);
                }
            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
            break;
        }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M there is no special write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending request, then explains why access is needed. OK opens the system screen
     * for this package with REQUEST_WRITE_SETTINGS, and cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.elvabex.diamond"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(message, okListener, cancelListener);
    }

    /**
     * Sets the mode on both the activity's playlist and the service's, and persists it. The
     * service's playlist is reshuffled only when its order differs from the local one, so a single
     * instance shared by both, as after onServiceConnected, is shuffled once rather than twice.
     */
    private void applyShuffleMode(ShuffleMode sm, String shuffleText) {
        if (playlist != null) {
            playlist.shuffleMode = sm;
            if (sm == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceImposedPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (serviceImposedPlaylist != null) {
            serviceImposedPlaylist.shuffleMode = sm;
            if (sm == ShuffleMode.SHUFFLE
                    && (playlist != null ? !serviceImposedPlaylist.hasSameOrder(playlist) : true)) {
                serviceImposedPlaylist.shuffle();
            }
        }
        updateShuffleIcon(sm);
        SharedPreferences pref = getAudioPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, sm.name());
                editor.commit();
            }
        }
        if (shuffleText != null && shuffleText.length() > 0) {
            showToast(shuffleText);
        }
    }

    /**
     * Updates the service, the local playlist, the icon and the stored preference in one go, so
     * all four agree.
     */
    private void applyRepeatMode(RepeatMode rm, String repeatText) {
        if (audioService != null) {
            audioService.setRepeatMode(rm);
        }
        if (playlist != null) {
            playlist.repeatMode = rm;
        }
        updateRepeatIcon(rm);
        SharedPreferences pref = getAudioPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, rm.name());
                editor.commit();
            }
        }
        if (repeatText != null && repeatText.length() > 0) {
            showToast(repeatText);
        }
    }

    /**
     * Replaces the text of the single toast and shows it again; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * One listener serves both buttons; it tells them apart by the which argument it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * SHUFFLE only recolors the current drawable to the active color; the other modes reset the
     * drawable and use the inactive color.
     */
    private void updateShuffleIcon(ShuffleMode sm) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (sm) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the inactive color; ONE_TRACK switches to the repeat-one drawable
     * and ALL_TRACKS to the plain repeat drawable, both in the active color.
     */
    private void updateRepeatIcon(RepeatMode rm) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (rm) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible
     * (findFirstCompletelyVisibleItemPosition returns -1), together with the playlist's playback
     * state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = listIndex == -1 ? 0 : listIndex;
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Scrolls back to the stored row; with nothing stored it uses the top row.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The pause button shows only while the service plays this activity's playlist; exactly one of
     * the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL. valueOf throws
     * IllegalArgumentException for a name that is not a ShuffleMode constant. It returns null only
     * when no preferences object comes back.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode sm = null;
        SharedPreferences pref = getAudioPrefs();
        if (pref != null) {
            String smString = pref.getString(PREFS_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            sm = ShuffleMode.valueOf(smString);
        }
        return sm;
    }

    /**
     * Same as loadShuffleMode, defaulting to OFF; an unknown stored name throws
     * IllegalArgumentException.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode rm = null;
        SharedPreferences pref = getAudioPrefs();
        if (pref != null) {
            String rmString = pref.getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name());
            rm = RepeatMode.valueOf(rmString);
        }
        return rm;
    }

    /**
     * The stored preference wins; the playlist's mode, then the service's, then SEQUENTIAL are
     * used only when loadShuffleMode returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode sm = loadShuffleMode();
        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else if (audioService != null) {
                sm = audioService.getShuffleMode();
            } else {
                sm = ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }

    /**
     * Same order as getShuffleMode, ending at OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode rm = loadRepeatMode();
        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            } else if (audioService != null) {
                rm = audioService.getRepeatMode();
            } else {
                rm = RepeatMode.OFF;
            }
        }
        return rm;
    }

    /**
     * The track-info dialog inflates its own view into trackInfoView, and both OK and cancel clear
     * showingTrackInfo. The progress dialog's cancel stops a running lookup and removes the dialog
     * so the next show creates it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(Audioplayer_1581295288_116b2a2994.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audioplayer_1581295288_116b2a2994.this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(Audioplayer_1581295288_116b2a2994.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called on every showDialog. For track info it fills each section, hiding its heading,
     * divider line and text when the value is empty. For the progress dialog it starts the lookup
     * that matches pendingItem's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = trackInfoTitle;
                    if (title != null && title.length() > 0) {
                        tv.setText(title);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String artist = trackInfoArtist;
                boolean hasArtist = artist != null && artist.length() > 0;
                if (hasArtist) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                String album = trackInfoAlbum;
                boolean hasAlbum = album != null && album.length() > 0;
                if (hasAlbum) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(album);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                String year = trackInfoYear;
                boolean hasYear = year != null && year.length() > 0;
                if (hasYear) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(year);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                String shoutcast = trackInfoShoutcast;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                if (hasShoutcast) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(shoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                String description = trackInfoDescription;
                boolean hasDescription = description != null && description.length() > 0;
                if (hasDescription) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(description);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is reapplied only when the description section is
                        // shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
            }
        } else if (id == DIALOG_GETTING_INFO) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // A live stream is queried only if its URI is not the one recorded in lastBadHtml;
                // for that URI the dialog opens at once with an empty result.
                if (item.trackType.isLiveStream()) {
                    final boolean tryAgain = isNewHtml(item.uri);
                    if (tryAgain) {
                        this.pendingItem = item;
                        Audioplayer_1581295288_116b2a2994_StreamInfoCallback callback =
                                new Audioplayer_1581295288_116b2a2994_StreamInfoCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, ItemResult.empty());
                    }
                } else {
                    this.pendingItem = item;
                    Audioplayer_1581295288_116b2a2994_TrackInfoCallback callback =
                            new Audioplayer_1581295288_116b2a2994_TrackInfoCallback(this, item);
                    // Asset tracks are opened through the AssetManager, prefixed with the
                    // playlist's folder when it is non-empty: folder "music" and URI "a.mp3" open
                    // "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) { //$NON-NLS-1$
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audioplayer_1581295288_116b2a2994_TrackInfoWithoutTags(this, item));
                            }
                        }
                    } else {
                        // Tracks that are neither live streams nor assets are read by FileInfoTask
                        // from their URI.
                        FileInfoTask task = new FileInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // Shown with no pending item, for example after a cancel; an error runnable is
                // posted instead of a lookup.
                if (handler != null) {
                    handler.post(new Audioplayer_1581295288_116b2a2994_TrackInfoError(this));
                }
            }
        }
    }

    /**
     * The share action is always shown as an icon when enabled and removed otherwise. The refresh
     * item survives only when needRefreshAction is set, and a spinner deferred by
     * showRefreshAction is installed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist matches
     * it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * False for null and for the URI recorded as lastBadHtml, so a stream is not queried again
     * under that URI.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Hands the given playlist to the audio service, carrying over the current track and
     * playback state when the service already holds a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceImposedPlaylist = audioService.getPlaylist();
            if (serviceImposedPlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's playlist equals the activity's current one, no index work is
                // needed; only the playback state is copied over. A service playlist that neither
                // equals nor matches the new one is left in place, and the method returns without
                // handing anything over.
                if (!serviceImposedPlaylist.isEqualTo(playlist)) {
                    if (!serviceImposedPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while its item is the one the service
                    // reports as current. Otherwise the new playlist is searched for that item,
                    // first by item and then by URI; with no current item the index becomes -1 and
                    // the new playlist's index is left alone.
                    int currentIndex = serviceImposedPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(serviceImposedPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes on the service's playback state so the rows show the
                // right playing or paused marks.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Runs off the UI thread to reconcile each cache record for this playlist with the files on
     * disk and, when the service is bound, with what is playing. It returns whether any record
     * changed, and onPostExecute redraws the list only then. The loops check isCancelled() so that
     * onStop's cancel ends the pass early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audioplayer_1581295288_116b2a2994 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                final boolean cacheAllowed = NetworkState.isStorageAvailable();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    final boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    final AudioItem currentItem = isPlayingThisPlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    final int length = playlist.size();
                    // With the service bound, also queues waiting downloads, clears stale playing
                    // states on other rows and marks the current row's state.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            boolean isSelectedItem = item.isSameAs(currentItem);
                            if (audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                // A record flagged as downloaded keeps the flag only while storage
                                // is available and its file still exists.
                                if (cacheItem.downloaded) {
                                    boolean mayBeFlagged = false;
                                    if (cacheAllowed) {
                                        if (audioCacheService != null && cacheItem.filename != null
                                                && cacheItem.filename.length() > 0) {
                                            File cacheFile = new File(audioCacheService.getFilePath(cacheItem.filename));
                                            mayBeFlagged = cacheFile.exists();
                                        }
                                    }
                                    if (!mayBeFlagged) {
                                        audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean mayBeFlagged = false;
                                    if (cacheAllowed) {
                                        if (audioCacheService != null && cacheItem.filename != null
                                                && cacheItem.filename.length() > 0) {
                                            File cacheFile = new File(audioCacheService.getFilePath(cacheItem.filename));
                                            mayBeFlagged = cacheFile.exists();
                                        }
                                    }
                                    if (mayBeFlagged) {
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audioCacheService.setItemState(url, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // Records still QUEUED are queued again while downloads are
                                // allowed, but only for remote tracks that are not live streams.
                                if (downloadAllowed && state == CacheItem.State.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
                                    if (!isPlayingThisPlaylist || !isSelectedItem) {
                                        audioCacheService.setItemState(url, CacheItem.State.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while audio plays,
                            // or PAUSED while paused; a stopped service leaves its record
                            // unchanged.
                            if (isPlayingThisPlaylist && isSelectedItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemState(url, CacheItem.State.STREAMING);
                                    } else {
                                        audioCacheService.setItemState(url, CacheItem.State.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemState(url, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service there is no playback state, so only the file checks are
                    // made.
                    final int length = playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean mayBeFlagged = false;
                                    if (cacheAllowed) {
                                        if (audioCacheService != null && cacheItem.filename != null
                                                && cacheItem.filename.length() > 0) {
                                            File cacheFile = new File(audioCacheService.getFilePath(cacheItem.filename));
                                            mayBeFlagged = cacheFile.exists();
                                        }
                                    }
                                    if (!mayBeFlagged) {
                                        audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean mayBeFlagged = false;
                                    if (cacheAllowed) {
                                        if (audioCacheService != null && cacheItem.filename != null
                                                && cacheItem.filename.length() > 0) {
                                            File cacheFile = new File(audioCacheService.getFilePath(cacheItem.filename));
                                            mayBeFlagged = cacheFile.exists();
                                        }
                                    }
                                    if (mayBeFlagged) {
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audioCacheService.setItemState(url, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled pass, or one that changed nothing, leaves the list alone.
            if (!isCancelled() && changed) {
                if (recycler != null) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * statusText is recorded even when no title view is found, so saved state and later
     * comparisons still see the text.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service and sends a play intent with
     * the index, but only when the adapter has an item there and the service is bound. If the
     * binding had been lost, the same intent is used to bind again; otherwise the bar refreshes at
     * once.
     */
    private void playTrackAt(int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemId) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audioplayer_1581295288_116b2a2994.this, audioService.getClass());
            intent.putExtra("com.elvabex.diamond.extra.TRACK_INDEX", itemId);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Creates the adapter the first time and otherwise swaps in the new playlist, then restores
     * the scroll position. An auto-play track from the intent is played once if the service is
     * stopped or paused on a different playlist, and autoPlayTrack is cleared either way.
     */
    private void refreshAdapter() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, Audioplayer_1581295288_116b2a2994.this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1581295288_116b2a2994));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean isPlayingThisPlaylist;
            if (autoPlayTrack >= 0) {
                isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                // A pause on another playlist counts as free to take over; a pause on this
                // playlist is left for the user to resume.
                boolean servicePaused = audioService.isPaused() && !isPlayingThisPlaylist;
                if (audioService.isStopped() || servicePaused) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play pending, return at once; otherwise track 0 starts under the
                // same conditions as an auto-play track.
                if (!autoPlayPending) {
                    return;
                }
                isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                boolean servicePaused = audioService.isPaused() && !isPlayingThisPlaylist;
                if (audioService.isStopped() || servicePaused) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Applies the PlaylistManager's replies. LOADED and EXPANDED both adopt the manager's playlist
     * with the saved modes and hand it to the service. LOADED also writes the playlist back and
     * refreshes the playback bar, EXPANDED also hides the spinner, NOT_LOADED falls back to
     * expanding from resources, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Judged against the playlist held before the swap below; a service with no
                // playlist at all also counts.
                boolean isPlayingThisPlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode rm = getRepeatMode();
                ShuffleMode sm = getShuffleMode();
                Playlist loaded = Audioplayer_1581295288_116b2a2994_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded playlist, now carrying the current modes, back through the
                    // manager.
                    savePlaylistFile();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A paused track on this playlist starts the blinking time label.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode rm = getRepeatMode();
                ShuffleMode sm = getShuffleMode();
                Playlist expanded = Audioplayer_1581295288_116b2a2994_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elvabex.diamond.Audioplayer_1581295288_116b2a2994.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.elvabex.diamond.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another screen's playback never touches this bar. STATE_CHANGED updates the buttons, seek
     * bar and blinking for each state and then redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.elvabex.diamond.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.elvabex.diamond.extra.STATE");
                intent.getIntExtra("com.elvabex.diamond.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(stateString)) {
                    // Preparing already shows the pause button and resets the position to 0:00
                    // before any audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopping clears the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elvabex.diamond.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once refreshPlaybackUi has found the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.elvabex.diamond.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.elvabex.diamond.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. With the service stopped and a real
                // title showing, the text is blanked instead of bringing back an old title.
                String nowPlaying = intent.getStringExtra("com.elvabex.diamond.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.elvabex.diamond.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.elvabex.diamond.broadcast.ERROR".equals(action)) {
                // Error text from the service takes the title's place.
                String error = intent.getStringExtra("com.elvabex.diamond.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvabex.diamond.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.elvabex.diamond.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reads the service from the binder's serviceReference and then reconciles playlists: an empty
     * service gets this playlist, and a matching service playlist replaces the local one so both
     * share one instance. A pending auto-play then runs, an explicit track first and otherwise
     * track 0, and the icons follow the modes again.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (audioService != null && isPlayingThisPlaylist && audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once connected, selects the shared "audio_cache.dat" cache and merges this activity's own
     * cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audioplayer_1581295288_116b2a2994_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Both time labels are found lazily and cached; without a view the text is dropped.
     */
    private void setCurrentTimeText(String status) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(status);
        }
    }

    private void setTotalTimeText(String status) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(status);
        }
    }

    /**
     * Stops blinking and leaves the time visible; it does nothing until the time view has been
     * found.
     */
    private void resetTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible; a paused track starts
     * it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Reads the position once a second and reposts itself only while the service is playing, so
     * the chain ends by itself when playback stops. A position of -1 shows 0:00, and setProgress
     * clamps -1 to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The seek bar is looked up again on every call, and nothing happens without it. When the
     * service is not playing this playlist, the whole bar resets to an idle state with the
     * no_track title. Otherwise the seek range, position, times and title are taken from the
     * service, the once-a-second updater starts while audio plays, and user drags seek the
     * service.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
        if (audioService == null || !isPlayingThisPlaylist) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when nothing meaningful is shown, so text that
                // arrived by broadcast is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int seekLength = audioService.getDuration();
                setTotalTimeText(seekLength != -1 ? TimeFormatter.format(seekLength) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Seeks only while the service plays this playlist, but a user drag always
                    // updates the time label to the dragged position.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
