/*
 * Runs an audio screen that lists a playlist's tracks above a play bar and drives playback through
 * a bound AudioService. The playlist is either built straight from resource arrays in onCreate or,
 * when expandable, loaded and expanded by the playlist manager service, whose results arrive as
 * local broadcasts and replace the shared playlist field. onStart binds the service and registers
 * the receivers, and onStop undoes both, so service state and broadcasts update the screen only
 * between those calls. Long-press menus set a track as a system sound after a two-stage permission
 * flow, share it, show its metadata in a managed dialog, or steer caching and playback.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity registers itself as the adapter's click and context-menu listener in
 * refreshAdapter, so row taps arrive in onItemClick and long presses in onCreateListContextMenu.
 * The player bar buttons all route through onClick.
 */
public class Audioplayer_1581291394_8767e7f350
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * Static, so one checker serves every instance; only isParentReachable consults it.
     */
    private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();

    /**
     * Despite its name, onCreate fills this with the result of AppInfo.getAppNameResId, and it is
     * later passed to AppInfo.getAppName to build the fallback share text; -1 means it has not
     * been set yet.
     */
    int appColor = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Used as menu group ids: onCreateListContextMenu adds entries with one of these as the group
     * and the row position as the item id, and onContextItemSelected switches on the group. The
     * shown menu builder adds the track info, ringtone, notification, alarm and share groups; the
     * other groups are handled too if an entry carrying them is selected.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_EXTERNAL_NEW_PLAYER = 11;
    private static final int CONTEXT_MENU_EXTERNAL_NEW_CACHE = 12;
    private static final int CONTEXT_MENU_EXTERNAL_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_EXTERNAL_PLAY = 14;
    private static final int CONTEXT_MENU_EXTERNAL_SHOW_TRACK = 15;
    private static final int CONTEXT_MENU_EXTERNAL_PAUSE = 16;
    private static final int CONTEXT_MENU_EXTERNAL_STOP = 17;
    private static final int CONTEXT_MENU_EXTERNAL_RESET = 18;
    private static final int CONTEXT_MENU_EXTERNAL_DELETE = 19;

    /**
     * Managed dialog ids for showDialog and onCreateDialog; they live in a separate space from the
     * menu groups, so sharing the value 2 with CONTEXT_MENU_NOTIFICATION causes no clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The first three serve both as permission request codes and as the pendingRequestCode that
     * tells applySoundSetting and onRequestPermissionsResult which sound to set: 1 ringtone, 2
     * notification, 3 alarm. REQUEST_WRITE_SETTINGS is the activity result code for the system
     * write-settings screen.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Keys in the shared AUDIO_PREFS_NAME file; each holds an enum constant name that is read back
     * with valueOf.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys in the activity's own getPreferences store, written together by saveListPosition;
     * restoreListPosition reads back the list index.
     */
    private static final String SAVED_PLAYER_STATE = "playerState";
    private static final String SAVED_TRACK_INDEX = "currentTrack";
    private static final String SAVED_LIST_INDEX = "listIndex";

    /**
     * The playlist on screen. It is replaced when the manager broadcasts a loaded or expanded
     * playlist and when the bound service already holds a matching one, and CacheSyncTask reads it
     * from a background thread.
     */
    private Playlist playlist;
    /**
     * Cancelled and dropped in onStop so a sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheTask;
    private PlaybackCache loader;

    /**
     * Set by cacheConnection; while cacheService is null the context menu falls back to sending
     * intents to AudioCacheService instead of calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private int controlsColor;
    /**
     * Obtained in onCreate; all three receivers register with it, so they see only broadcasts sent
     * through the local manager inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null only between its registration in onStart and its removal in
     * onStop; the null checks in onStart prevent a second registration.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * Views looked up lazily and cached; onStop clears seekBar and titleView so they are found
     * again after the activity comes back.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Reference taken from the binder in onServiceConnected and cleared in onDestroy; audioBound,
     * not this field, tells whether a binding is live.
     */
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so rapid toggles replace the text on screen instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private View trackInfoView;
    /**
     * Tint colors recomputed by applyColors; the play bar icons use primaryColor, and the shuffle
     * and repeat indicators use indicatorColor while their mode is off.
     */
    private int primaryColor = -536870913;
    private int indicatorColor = -536870913;

    /**
     * audioBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * bindingPending is set when bindService is called and cleared in onStop, so onStart binds at
     * most once per start and onStop unbinds even if the connection never arrived.
     */
    private boolean audioBound = false;
    private boolean bindingPending = false;
    /**
     * True when the playlist comes from the manager service rather than straight from resources;
     * it decides whether onStop saves the playlist file and whether onRestart reloads or
     * re-expands it. It is saved in instance state.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * When true, refreshAdapter and onServiceConnected start track 0 if nothing else blocks it;
     * onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * The sound request waiting on a permission dialog, a permission prompt or the system settings
     * screen; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
     * a spinner request that arrived before the menu existed, so onCreateOptionsMenu can apply it.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * True while the track info dialog should be shown; it is saved in instance state and makes
     * onCreate request the playlist with a zero max age.
     */
    boolean showingTrackInfo;

    /**
     * True only when a service reference exists and its playlist matches this screen's playlist.
     * Most broadcast handling and the previous and next buttons check this, so playback of another
     * playlist leaves this screen idle.
     */
    private boolean isCurrentPlaying() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.matches(audioService.getPlaylist())) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * All start true; they gate which entries onCreateListContextMenu adds and which actions
     * onContextItemSelected performs, and shareActionEnabled decides whether the toolbar share
     * item stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Settings.System.canWrite exists from API 23 (M); on older releases the write-settings
     * permission is granted at install, so the method returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * PHONE_TYPE_NONE means the device has no telephony radio. A null TelephonyManager counts as
     * capable, so false comes back only for a confirmed non-phone device.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flipped on each titleBlinker tick to alternate the current time between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * background task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * The refresh menu item captured in onCreateOptionsMenu; it is null before the menu exists or
     * when refresh was removed, and spinner requests are then deferred through
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Track index from the AutoPlayTrack extra of the launch intent; -1 means none. refreshAdapter
     * and onServiceConnected reset it to -1 once they have dealt with it.
     */
    private int autoPlayIndex = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent and saved in
     * instance state; several handlers compare it with the no_track string to tell whether a real
     * title is shown.
     */
    private String statusText;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Analytics identity of this screen; the title comes from the activity title resource.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1581291394_8767e7f350_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the shared navHelper whether the parent screen can be reached for the material style.
     */
    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    /**
     * Lowercases the type before adding the suffix, so the result is audio_event.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to user-facing names for toasts; any other value throws
     * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String soundTypeName(int soundType) {
        int name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(name);
    }

    /**
     * MEDIA_MOUNTED means mounted with read and write access; read-only or absent storage returns
     * false, which blocks setting a sound.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A value of -1 means no accent color was supplied, so the primary color comes from the
     * toolbar theme attribute; if that attribute does not resolve, primaryColor keeps its previous
     * value. onCreate calls this with -1, and onToolbarSwatchReady calls it again with the swatch
     * accent.
     */
    private void applyColors(int primaryAccentColor) {
        if (primaryAccentColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, resId));
            }
        } else {
            primaryColor = primaryAccentColor;
        }
        // Starting from the primary color gives the indicators a defined tint when the theme
        // attribute is absent; otherwise the theme's secondary color replaces it.
        indicatorColor = primaryColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, resId), primaryColor);
        }
        // Every lookup is null-checked because the controls come from a ViewStub, and onCreate
        // tolerates an inflation that yields no view.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textIcon = (TextView) findViewById(R.id.track_title);
        if (textIcon != null) {
            textIcon.setTextColor(primaryColor);
        }
        textIcon = (TextView) findViewById(R.id.time_current);
        if (textIcon != null) {
            textIcon.setTextColor(primaryColor);
        }
        ImageView guideIcon = (ImageView) findViewById(R.id.prev);
        if (guideIcon != null) {
            guideIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        guideIcon = (ImageView) findViewById(R.id.next);
        if (guideIcon != null) {
            guideIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators get indicatorColor here; updateShuffleIcon and
        // updateRepeatIcon later switch them to primaryColor when their mode is on.
        ImageView indicatorIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorIcon != null) {
            indicatorIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorIcon != null) {
            indicatorIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textIcon = (TextView) findViewById(R.id.time_total);
        if (textIcon != null) {
            textIcon.setTextColor(primaryColor);
        }
    }

    /**
     * Looks the view up only on first use; if the view does not exist the call does nothing.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text survives even when the controls
     * are not inflated and can be saved with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Selects the position in the local playlist first, so the list highlights the row even when
     * no service is available. It then needs an adapter item at that position and a service
     * reference; with both, it hands the whole playlist to the service and starts the PLAY action
     * for that index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is read from the adapter, so a position outside the adapter's list stops here
        // after the index has already been set.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // Playback goes through startService rather than only through the binding, so the
            // service keeps playing after this activity unbinds in onStop.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elvabex.diamond.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // A service reference without a live binding occurs after a disconnect or onStop;
            // binding again lets onServiceConnected redraw the bar, while an existing binding can
            // redraw at once.
            if (!audioBound) {
                bindingPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside taps, which trigger neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Stores the request first so onActivityResult can resume it when the system screen returns.
     * Only the positive button opens the screen for this package with REQUEST_WRITE_SETTINGS; any
     * other button or a cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.elvabex.diamond"));
                                startActivityForResult(intent, Audioplayer_1581291394_8767e7f350.REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second stage of the sound flow, run once writing system settings is allowed: it also needs
     * WRITE_EXTERNAL_STORAGE. If that is not granted, it shows a rationale dialog when Android
     * asks for one and requests the permission so onRequestPermissionsResult finishes the job. If
     * it is granted, it maps the code to a sound type at once, for example
     * REQUEST_NOTIFICATION_PERMISSION (2) to TYPE_NOTIFICATION, and clears the pending pair.
     */
    private void applySoundSetting(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code rather than the parameter because
                                        // this runs later, inside the dialog callback.
                                        ActivityCompat.requestPermissions(Audioplayer_1581291394_8767e7f350.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt appears directly, and its answer
                // reaches onRequestPermissionsResult with this code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND_PERMISSION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, that storage is mounted, a playlist exists, the index is valid, the track
     * is not a live stream, and a ringtone is not being set on a device without telephony. Only
     * then does it hand the item, the playlist folder and the sound type to SetRingtoneService,
     * whose results come back as broadcasts. Each failed check shows its own toast instead.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Despite its name, wifi is true whenever the device has no phone radio.
                        boolean wifi = !isPhoneCapable();
                        // Notification and alarm sounds pass on any device, but a ringtone passes
                        // only on a phone. Example: TYPE_ALARM on a tablet reporting
                        // PHONE_TYPE_NONE goes ahead, while TYPE_RINGTONE on it shows the
                        // unable_to_set_ringtone_on_wifi toast.
                        if (soundType != RingtoneManager.TYPE_RINGTONE || !wifi) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elvabex.diamond.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.elvabex.diamond.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.elvabex.diamond.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored, so playTrack never
     * receives it.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The permission callback carries only the request code, so the track comes from the
     * pendingTrackIndex saved before the request. Only a grant of the first permission sets the
     * sound. Codes this screen did not issue go to the superclass, and the pending pair is cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Entries built by onCreateListContextMenu carry the action in the group id and the row
     * position in the item id, so bundledTrackId is a playlist index. An item id of -1 or an
     * unknown group goes to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int bundledTrackId = item.getItemId();
        if (bundledTrackId == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Setting a sound is a two-stage flow: writing system settings must be allowed first,
            // and applySoundSetting then checks the storage permission. Without the first,
            // requestWriteSettingsPermission stores the request, and onActivityResult resumes it.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundSetting(REQUEST_RINGTONE_PERMISSION, bundledTrackId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, bundledTrackId);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundSetting(REQUEST_NOTIFICATION_PERMISSION, bundledTrackId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, bundledTrackId);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundSetting(REQUEST_ALARM_SOUND_PERMISSION, bundledTrackId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, bundledTrackId);
                    }
                }
                break;
            // Builds a plain-text ACTION_SEND intent from the track description, and an empty
            // description falls back to a listening-to line with the app name. If there is no
            // playlist or no item, a toast appears and nothing is sent.
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem itemAtPosition = playlist.getItem(bundledTrackId);
                        if (itemAtPosition != null) {
                            String text = describeTrack(itemAtPosition);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the background metadata fetch for pendingTrackItem.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(bundledTrackId);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Resets the saved playback progress of a track. For the track currently loaded in the
            // service from this playlist, it also seeks to 0. For any other track, only the cache
            // service's stored progress is cleared, which needs a bound cache service. The list
            // redraws only when something changed.
            case CONTEXT_MENU_EXTERNAL_RESET:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentPlaying = playlist.matches(audioService.getPlaylist());
                        boolean isCurrent = isCurrentPlaying && playlist.isCurrentIndex(bundledTrackId);
                        boolean shouldUpdate = false;
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(bundledTrackId), 0);
                            }
                            shouldUpdate = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(bundledTrackId), 0);
                                shouldUpdate = true;
                            }
                        }
                        if (shouldUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Both actions play the chosen track through the same path as a row tap.
            case CONTEXT_MENU_EXTERNAL_PLAY:
            case CONTEXT_MENU_EXTERNAL_SHOW_TRACK:
                playTrack(bundledTrackId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current index; otherwise the entry does nothing.
            case CONTEXT_MENU_EXTERNAL_PAUSE:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentPlaying = playlist.matches(audioService.getPlaylist());
                        boolean isCurrent = isCurrentPlaying && playlist.isCurrentIndex(bundledTrackId);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_EXTERNAL_STOP:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentPlaying = playlist.matches(audioService.getPlaylist());
                        boolean isCurrent = isCurrentPlaying && playlist.isCurrentIndex(bundledTrackId);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // Only remote tracks that are not live streams qualify. The code prepares a PLAY
            // intent for AudioService with the track index, playlist id, manager prefix, title and
            // a PendingIntent that loads the playlist file. It wraps that intent in a
            // PendingIntent and passes it with the download request to the cache service.
            case CONTEXT_MENU_EXTERNAL_NEW_PLAYER:
                if (playlist != null) {
                    AudioItem externalItem = playlist.getItem(bundledTrackId);
                    if (externalItem != null) {
                        if (externalItem.isRemote() && !externalItem.trackType.isLiveStream()) {
                            // IdGenerator.next supplies distinct request codes. PendingIntents
                            // that share a request code and differ only in extras would otherwise
                            // be treated as the same one and reuse the first extras.
                            int requestCode = IdGenerator.next();
                            Playlist audioPlaylist = playlist;
                            String title = externalItem.title;
                            Intent playIntent = new Intent("com.elvabex.diamond.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.elvabex.diamond.extra.TRACK_INDEX", bundledTrackId);
                            playIntent.putExtra("com.elvabex.diamond.extra.PLAYER_TYPE", 0);
                            if (audioPlaylist != null) {
                                playIntent.putExtra("com.elvabex.diamond.extra.PLAYLIST_ID", audioPlaylist.id);
                            }
                            playIntent.putExtra("com.elvabex.diamond.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1581291394_8767e7f350_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.elvabex.diamond.extra.TITLE", title);
                            }
                            Intent managerIntent = Audioplayer_1581291394_8767e7f350_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent pendingManager = PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0);
                            playIntent.putExtra("com.elvabex.diamond.extra.PLAYLIST_LOAD_INTENT", pendingManager);
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                // Without a bound cache service, the same download is requested
                                // through an intent carrying the source uri, the autoplay flag and
                                // the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(externalItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.elvabex.diamond.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.elvabex.diamond.extra.FROM_URI", externalItem.uri);
                                    cacheIntent.putExtra("com.elvabex.diamond.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.elvabex.diamond.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(cacheIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Queues a background download without autoplay, again only for remote tracks that are
            // not live streams.
            case CONTEXT_MENU_EXTERNAL_NEW_CACHE:
                if (playlist != null) {
                    AudioItem queuedItem = playlist.getItem(bundledTrackId);
                    if (queuedItem != null && queuedItem.isRemote() && !queuedItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(queuedItem.uri);
                        } else {
                            Intent queueIntent = new Intent("com.elvabex.diamond.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.elvabex.diamond.extra.FROM_URI", queuedItem.uri);
                            queueIntent.putExtra("com.elvabex.diamond.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        }
                    }
                }
                break;
            // Cancelling goes only through a bound cache service; without one this entry has no
            // effect.
            case CONTEXT_MENU_EXTERNAL_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem queuedItem = playlist.getItem(bundledTrackId);
                    if (queuedItem != null) {
                        cacheService.cancelDownload(queuedItem.uri);
                    }
                }
                break;
            // Deletes the cached copy, directly when the cache service is bound or through a
            // DELETE intent otherwise.
            case CONTEXT_MENU_EXTERNAL_DELETE:
                if (playlist != null) {
                    AudioItem queuedItem = playlist.getItem(bundledTrackId);
                    if (queuedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(queuedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.elvabex.diamond.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.elvabex.diamond.extra.FROM_URI", queuedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Adds entries only for a valid position. Each entry carries the position as its item id so
     * onContextItemSelected can find the track again. Track info appears only when the item
     * exists, and the ringtone entry only on a device with a phone radio.
     */
    @Override
    public void onCreateListContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True only for a non-null string that differs from lastHtml, so null input gives false.
     * onPrepareDialog uses it to decide whether a live stream's info must be fetched.
     */
    private boolean differsFromLastHtml(String html) {
        if (html != null) {
            if (!html.equals(lastHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Contents of the track info dialog. showTrackInfo or the file metadata callback fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog turns
     * each one into a section that is hidden when empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched. It is saved as a Parcelable so a recreated activity
     * knows a fetch was under way, and onPrepareDialog reads it to start the task.
     */
    AudioItem pendingTrackItem;

    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask pendingInfoTask;

    /**
     * Declared volatile so a write on one thread is visible to reads on another; it is saved and
     * restored with the instance state.
     */
    volatile String lastHtml;

    /**
     * Clears the pending fetch state at once, then posts the UI work to the main thread because
     * background task callbacks call this. With a non-empty result, the title gets the current
     * song appended after a blank line, and the stream status text lists online state, listeners,
     * peak, maximum and bitrate. Otherwise only the item title is shown. Artist, album and year
     * are blanked.
     */
    private void showTrackInfo(final AudioItem item, final ItemResult result) {
        pendingInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog before showing the info dialog keeps only one
                    // of the two on screen.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    if (result != null && result != ItemResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title Radio One and song title Track A give Radio One, two
                        // line separators, then Track A; an empty song title leaves just Radio
                        // One.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loaded) {
        // With no service or no loaded list, nothing happens. When the service holds a list that
        // neither equals this screen's playlist nor matches the loaded one, the method returns
        // without handing anything over, so unrelated playback keeps its own list. At both call
        // sites, playlist already refers to loaded.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service is actually playing. Otherwise the item is searched for in the
                    // loaded list, first by item and then by uri. Example: a service index of 4
                    // whose item now sits at 6 in the loaded list gives 6; no current item gives
                    // -1, which leaves the loaded index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list reflects whether its track is
                // playing or paused.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            // startIndex is reset to 0 at every hand-over of a playlist to the service in this
            // class.
            audioService.startIndex = 0;
        }
    }

    /**
     * False for an absent cache service or an empty name; otherwise true only if a file exists at
     * the path the cache service builds for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Null or empty text is ignored; otherwise the shared Toast's text is replaced and shown
     * again.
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
     * The saved preference wins. Because getSavedShuffleMode defaults to SEQUENTIAL whenever the
     * preferences object exists, the playlist, service and SEQUENTIAL fallbacks apply only when
     * that object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: the saved preference, else the playlist, else the service,
     * else OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Sequential mode restores the plain shuffle icon in the muted indicator color. Shuffle mode
     * keeps the drawable and tints it with the primary color, marking the mode as on.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color = indicatorColor;
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the indicator color. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary color. The final tint call applies the
     * chosen color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int iconColor = indicatorColor;
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = primaryColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then stores its name with
     * commit, which writes synchronously. A toast appears only when text is given: the repeat
     * button passes some, and the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String resultText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (resultText != null && resultText.length() > 0) {
            showToast(resultText);
        }
    }

    /**
     * Shuffles the local playlist when shuffle is turned on. The service's list is shuffled too
     * only when its order differs from the local list or there is no local list, so a service
     * holding the same list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String resultText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (resultText != null && resultText.length() > 0) {
            showToast(resultText);
        }
    }

    /**
     * A missing entry defaults to 0, the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(SAVED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row; RecyclerView.NO_POSITION, returned when no row is
     * completely visible, is stored as 0. When a playlist exists, its playback state name and
     * current index are stored alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(SAVED_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(SAVED_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shared file named by AUDIO_PREFS_NAME, separate from the per-activity store used by
     * getPreferences.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL when nothing is saved; Enum.valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private static final String AUDIO_PREFS_NAME = "com.elvabex.diamond.AudioActivity";

    /**
     * Only the write-settings screen result is handled. The permission is checked again instead of
     * relying on resultCode. When it is granted and a request is pending, the flow continues to
     * the storage permission step; otherwise the pending pair is cleared. The superclass also
     * receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        applySoundSetting(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters: the controls are inflated from their ViewStub before the buttons are looked
     * up, and the RecyclerView gets its layout manager before any playlist is built, because
     * refreshAdapter uses both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1581291394_8767e7f350_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID tells the ViewStub to leave the inflated layout's own id in place.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }
        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }
        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }
        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its rows, so adapter changes need not
        // relayout the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Becomes true when a metadata fetch was still pending in the saved state; together with
        // the info dialog flag it selects a zero max age for the playlist load.
        boolean appliedState = false;
        if (appColor == -1) {
            appColor = AppInfo.getAppNameResId(this);
        }
        // Restores the dialog contents, the pending fetch, the status text and the menu flags
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(SAVED_LAST_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                appliedState = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // Shows the saved title at once, so the bar has it before the service binds.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Reads -1 when the launching intent did not ask for a track.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // If the manager is already loading, no second load is started here, and the spinner is
        // shown only when that work is an expansion.
        boolean isLoading = Audioplayer_1581291394_8767e7f350_PlaylistManager.isLoading(this);
        if (isLoading) {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability here; a recreated activity keeps the
                // values restored from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1581291394_8767e7f350_track_types, R.array.Audioplayer_1581291394_8767e7f350_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1581291394_8767e7f350_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1581291394_8767e7f350_track_types, R.array.Audioplayer_1581291394_8767e7f350_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86,400,000 ms, that is 24 hours, unless the info dialog was
                // showing or a fetch was pending, in which case 0 is passed.
                loadPlaylist(!showingTrackInfo && !appliedState ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audioplayer_1581291394_8767e7f350/playlist_0";
                expander = expander.fromResources(this, R.array.Audioplayer_1581291394_8767e7f350_track_files,
                        R.array.Audioplayer_1581291394_8767e7f350_track_titles,
                        R.array.Audioplayer_1581291394_8767e7f350_track_descriptions,
                        R.array.Audioplayer_1581291394_8767e7f350_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Sets the initial tint from the theme; the toolbar swatch callback may replace it later.
        applyColors(-1);
    }

    /**
     * The playlist object goes through the manager's static setLoadedPlaylist rather than the
     * intent, so it must be set before the SAVE request starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.elvabex.diamond.Audioplayer_1581291394_8767e7f350.PlaylistManager.action.SAVE", null, this, Audioplayer_1581291394_8767e7f350_PlaylistManager.class);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audioplayer_1581291394_8767e7f350_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver
     * expands the playlist in the second case.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.elvabex.diamond.Audioplayer_1581291394_8767e7f350.PlaylistManager.action.LOAD", null, this, Audioplayer_1581291394_8767e7f350_PlaylistManager.class);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds a seed playlist with the current modes and hands it over through setLoadedPlaylist,
     * then passes the four resource array ids and asks for a save after expanding. The spinner
     * stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives. The intent is built on
     * the application context.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elvabex.diamond.Audioplayer_1581291394_8767e7f350.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1581291394_8767e7f350_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audioplayer_1581291394_8767e7f350/playlist_0";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Playlist source = playlistExpander.build();
        Audioplayer_1581291394_8767e7f350_PlaylistManager.setLoadedPlaylist(source);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1581291394_8767e7f350_track_files);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1581291394_8767e7f350_track_titles);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1581291394_8767e7f350_track_descriptions);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1581291394_8767e7f350_track_types);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.elvabex.diamond.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restoring the list
     * scroll each time. With both a playlist and a service, a requested autoplay starts only when
     * the service is stopped, or paused on a different playlist, so playback in progress is not
     * interrupted. The request is consumed either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1581291394_8767e7f350));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayIndex >= 0) {
            boolean canPlayRequested = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !canPlayRequested)) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
            refreshPending = false;
        } else if (refreshPending) {
            boolean canPlayRequested = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !canPlayRequested)) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Loads the content ad again when the base activity reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * If the menu item does not exist yet, the request is remembered in startProgressWhenReady and
     * applied by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Also clears any deferred request, so a later menu creation shows no spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Depending on shareActionEnabled, the share item is either forced into the toolbar with a
     * share icon or removed. The refresh item is kept only when needRefreshAction is set, and a
     * spinner requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries that match the current modes each time the menu opens, so they
     * follow changes made with the indicator buttons. Any repeat mode other than ALL_TRACKS or
     * ONE_TRACK checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu sub = modeItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                MenuItem shuffleChoice = sub.findItem(shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSub = repeatItem.getSubMenu();
            if (repeatSub != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem repeatChoice = repeatSub.findItem(itemId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Entries not marked handled here, such as the shuffle choices, are also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshAdapter scrolls back to
                // the same row when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // With a prepared service, the share text is the now-playing title wrapped in
                // listening_to, skipping empty or no_track titles, followed by the uri for url
                // items. Otherwise the playlist's current item is described, if there is one. An
                // empty result falls back to a listening-to line with the app name.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track))) {
                        shareText = "";
                    } else {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }
                String trackShareText = shareText;
                if (trackShareText.length() == 0) {
                    trackShareText = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackShareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat choices need a playlist; without one they are not handled here and go to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are present, and drops the
     * brackets when none are. Url items get their uri appended after a space, and a track without
     * a title is described by its uri instead. Example: title Song, artist A, no album and year Y
     * give Song (A, Y). The result is always wrapped in listening_to.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean needArtist = false;
                boolean needAlbum = false;
                boolean needYear = false;
                if (artist != null && artist.length() > 0) {
                    needArtist = true;
                }
                if (album != null && album.length() > 0) {
                    needAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    needYear = true;
                }
                if (needArtist || needAlbum || needYear) {
                    description = title + " (";
                    if (needArtist) {
                        description = description + artist;
                        if (needAlbum) {
                            description = description + ", " + album;
                        }
                        if (needYear) {
                            description = description + ", " + year;
                        }
                    } else if (needAlbum) {
                        description = description + album;
                        if (needYear) {
                            description = description + ", " + year;
                        }
                    } else if (needYear) {
                        description = description + year;
                    }
                    description = description + ")";
                } else {
                    description = title;
                }
                if (item.isUrl()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist; in
     * every other case the play button shows.
     */
    private void setControlsPlaying(boolean playing) {
        boolean playingCurrent = playing && isCurrentPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Makes the current time blink while playback is paused
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stops the timer and forces the time visible, so it is not left hidden on an off phase;
     * nothing happens while the time view has not been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Finds the seek bar again on every call. Without a service playing this playlist, it resets
     * the bar to an idle state with 0:00 times and the no_track title. Otherwise it reads duration
     * and position from a prepared service, keeps an existing real title, schedules the per-second
     * updater while playing, attaches a seek listener and sets the play or pause button.
     */
    private void refreshPlayerUi() {
        int duration;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingCurrent;
            playingCurrent = audioService != null && isCurrentPlaying();
            if (!playingCurrent) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setControlsPlaying(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The service title is taken only when no title view is cached, there is no status
                // text, or the no_track text is shown, so a title set by broadcasts is not
                // overwritten.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                duration = audioService.getCurrentPosition();
                String timeString;
                // A value of -1 from the service means the position is unknown; the bar then sits
                // at 0 and shows 0:00.
                if (duration != -1) {
                    seekBar.setProgress(duration);
                    timeString = TimeFormatter.format(duration);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);
                duration = audioService.getDuration();
                String durationString;
                if (duration != -1) {
                    durationString = TimeFormatter.format(duration);
                } else {
                    durationString = "0:00";
                }
                setTotalTime(durationString);
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progressUpdater chain, which ends when playback
                    // stops.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each refresh. User drags seek the service only while it
            // plays this playlist, but the time label follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            setControlsPlaying(audioService.isPlaying());
        }
    }

    /**
     * Every 1000 ms while the service plays, copies the position to the bar and the time label and
     * posts itself again. The chain stops when playback stops, when the service reference is null,
     * or when onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String timeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service instance from the binder's serviceReference and redraws; a paused
        // service playing this playlist starts the blink. If the service already holds a non-empty
        // list matching this one, the screen adopts that list so it shows the service's order and
        // current track. If the service holds nothing, this screen's list is given to it. A
        // pending autoplay or refresh then starts.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            refreshPlayerUi();
            if (audioService != null) {
                if (isCurrentPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        boolean canReset = playlist.matches(servicePlaylist);
                        if (canReset) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    if (autoPlayIndex >= 0) {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audioplayer_1581291394_8767e7f350_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            loader = null;
        }
    };

    /**
     * Each tick toggles the current time's visibility; nothing happens before that view has been
     * looked up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Play hands this screen's playlist to the service and starts its current index. Previous and
     * next go to the service when it plays this playlist, and otherwise only move the local
     * selection and redraw the list. The shuffle indicator toggles the mode, and the repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.elvabex.diamond.extra.TRACK_INDEX", position);
                    intent.putExtra("com.elvabex.diamond.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When another playlist is playing, these buttons change only the highlighted row
                // here and leave playback alone.
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a configuration-change retain; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_LAST_HTML = "LastBad7Html";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * The scroll offset is read from the live dialog view only while the info dialog is showing;
     * otherwise the offset key is not written, and onCreate restores its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(SAVED_LAST_HTML, lastHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, scrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * File name that the playlist manager loads from and saves to for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1581291394_8767e7f350_playlist.json";

    /**
     * Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service if
     * needed, and the reply arrives in audioConnection. The three receivers subscribe to service
     * state, ringtone results and playlist manager results. The final refreshPlayerUi draws the
     * bar from whatever service reference is held, and onServiceConnected redraws it once the bind
     * completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound) {
            if (!bindingPending) {
                bindingPending = true;
                Intent intent = new Intent("com.elvabex.diamond.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.elvabex.diamond.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null) {
            String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
            IntentFilter intentFilter = new IntentFilter("com.elvabex.diamond.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elvabex.diamond.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elvabex.diamond.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elvabex.diamond.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elvabex.diamond.broadcast.ERROR");
            intentFilter.addCategory(CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
            IntentFilter intentFilter = new IntentFilter("com.elvabex.diamond.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elvabex.diamond.SetRingtoneService.ERROR");
            intentFilter.addCategory(CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
            IntentFilter intentFilter = new IntentFilter("com.elvabex.diamond.Audioplayer_1581291394_8767e7f350.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elvabex.diamond.Audioplayer_1581291394_8767e7f350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elvabex.diamond.Audioplayer_1581291394_8767e7f350.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elvabex.diamond.Audioplayer_1581291394_8767e7f350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elvabex.diamond.Audioplayer_1581291394_8767e7f350.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds even a bind still in flight, unregisters every receiver, and drops the cached views
     * so they are looked up again after a restart. The spinner is hidden because the broadcast
     * that would hide it can no longer be received.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audioplayer_1581291394_8767e7f350_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }
        // Cancelling with interruption lets doInBackground stop at its next isCancelled check, and
        // AsyncTask then skips onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound || bindingPending) {
            unbindService(audioConnection);
            audioBound = false;
            bindingPending = false;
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
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground and ends any retain
     * marking.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only expandable playlists are refreshed on restart: an EXPANDED status requests a new
     * expansion, and a SAVED status reloads the file with the 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audioplayer_1581291394_8767e7f350_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * A swatch of -1 means none and leaves the controls background as it was. The accent is passed
     * to applyColors either way, where -1 again means derive the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatchColor, int primaryAccentColor) {
        if (primarySwatchColor != -1) {
            controlsColor = primarySwatchColor;
            LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
            if (mc != null) {
                mc.setBackgroundColor(controlsColor);
            }
        }
        applyColors(primaryAccentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll. Both OK and cancel clear showingTrackInfo.
     * Cancelling the progress dialog cancels the running fetch and clears the pending state; with
     * no task, cancelling does nothing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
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
            case DIALOG_GETTING_TRACK_INFO:
                dlg = new ProgressDialog(this);
                ProgressDialog pd = (ProgressDialog) dlg;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * Runs every time showDialog displays a dialog. For the info dialog it fills title, artist,
     * album, year, stream status and description, hiding each section's heading, divider line and
     * text when its value is empty. For the progress dialog it starts the fetch whose result later
     * replaces it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        String title = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null) {
                            if (trackInfoTitle.length() > 0) {
                                title = trackInfoTitle;
                            }
                        }
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    // The saved scroll is applied in a posted runnable so it runs after the dialog
                    // lays out; this happens only on the path where a description is shown.
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams fetch stream info only when the uri differs from lastHtml, and
                // otherwise show an empty result at once. Assets and other files fetch file
                // metadata through a shared callback. With no pending item, the progress dialog is
                // simply closed.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.trackType.isLiveStream()) {
                        if (differsFromLastHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            InfoCallback streamCallback = new InfoCallback() {
                                @Override
                                public void gotInfo(ItemInfo info) {
                                    showTrackInfo(trackItem, (ItemResult) info);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                            pendingInfoTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                            return;
                        }
                        showTrackInfo(trackItem, ItemResult.empty());
                        return;
                    }
                    pendingTrackItem = trackItem;
                    // If there is no metadata, it falls back to showTrackInfo with an empty
                    // result. Otherwise it fills the dialog fields, preferring the file's own
                    // title over the item title, clears the pending state and posts the dialog
                    // swap to the main thread.
                    InfoCallback fileCallback = new InfoCallback() {
                        @Override
                        public void gotInfo(ItemInfo info) {
                            FileDescription fileDescription = (FileDescription) info;
                            if (fileDescription == null || !fileDescription.hasAny()) {
                                showTrackInfo(trackItem, ItemResult.empty());
                                return;
                            }
                            String title = fileDescription.getTitle();
                            trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                            trackInfoArtist = fileDescription.getArtist();
                            trackInfoAlbum = fileDescription.getAlbum();
                            trackInfoYear = fileDescription.getYear();
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset paths are resolved inside the playlist folder: folder music and uri
                    // a.mp3 give music/a.mp3, while a null or empty folder uses the uri alone. An
                    // IOException from opening the asset shows an empty result instead.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                        pendingInfoTask = assetTask;
                        try {
                            String uri = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, ItemResult.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item is read by its uri through FileInfoTask.
                    FileInfoTask fileTask = new FileInfoTask(fileCallback);
                    pendingInfoTask = fileTask;
                    fileTask.execute(new String[]{trackItem.uri});
                    return;
                }
                // With nothing to fetch, the progress dialog is dismissed on the main thread and
                // the info flag is cleared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showingTrackInfo = false;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            default:
                return;
        }
    }

    /**
     * Cancels a running fetch, drops the service reference and stops the blink timer before the
     * superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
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
     * Reacts to playlist manager results. LOADED and EXPANDED replace the screen's playlist with
     * the manager's loaded one, apply the user's saved modes, hand it to the service and redraw.
     * LOADED also saves the file, while EXPANDED hides the spinner even when nothing was loaded.
     * NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvabex.diamond.Audioplayer_1581291394_8767e7f350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // nowPlaying is computed against the old playlist before it is replaced: it is
                // true when the service has no playlist or its list matches the old one. The modes
                // are read first as well, since the getters can fall back to the playlist.
                boolean nowPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audioplayer_1581291394_8767e7f350_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The LOADED branch writes the file again; the EXPANDED branch does not,
                    // because expandPlaylist already asks for a save after expanding.
                    savePlaylistFile();
                    // Hands the list to the service again when it was playing the old one, after
                    // syncServicePlaylist has set the index.
                    if (nowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isCurrentPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startTitleBlink();
                            }
                        }
                    }
                }
            } else if ("com.elvabex.diamond.Audioplayer_1581291394_8767e7f350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.elvabex.diamond.Audioplayer_1581291394_8767e7f350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean nowPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audioplayer_1581291394_8767e7f350_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (nowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.elvabex.diamond.Audioplayer_1581291394_8767e7f350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elvabex.diamond.Audioplayer_1581291394_8767e7f350.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on; PlaylistStatus.valueOf throws
                // IllegalArgumentException for an unknown name.
                String statusName = intent.getStringExtra("com.elvabex.diamond.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this screen's playlist. STATE_CHANGED sets
     * the buttons, blink, position and title for Paused, Playing, Preparing and Stopped, then
     * redraws the list so row states follow. POSITION_CHANGED moves the bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaying()) {
                if ("com.elvabex.diamond.broadcast.STATE_CHANGED".equals(action)) {
                    String statusName = intent.getStringExtra("com.elvabex.diamond.extra.STATE");
                    intent.getIntExtra("com.elvabex.diamond.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(statusName)) {
                        case Paused:
                            setControlsPlaying(false);
                            startTitleBlink();
                            break;
                        // A full refresh restarts the progress updater chain, which ends by itself
                        // while paused.
                        case Playing:
                            refreshPlayerUi();
                            setControlsPlaying(true);
                            stopTitleBlink();
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            setControlsPlaying(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // The seek bar is looked up here because onStop clears it and
                            // refreshPlayerUi may not have run since.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            setControlsPlaying(false);
                            stopTitleBlink();
                            // A real title is blanked on stop, while the no_track text is left as
                            // it is.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                    break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.elvabex.diamond.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.elvabex.diamond.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.elvabex.diamond.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.elvabex.diamond.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text that arrives while the service is
                    // stopped and a real title is shown clears the title instead.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                    setTrackTitle(trackTitle);
                } else if (!"com.elvabex.diamond.broadcast.TRACK_CHANGED".equals(action)
                        && "com.elvabex.diamond.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.elvabex.diamond.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reaches the playlist and both services
         * through it.
         */
        Audioplayer_1581291394_8767e7f350 activity;

        /**
         * Runs off the main thread and checks isCancelled on each item, so cancel(true) ends the
         * loop early. For every item with a cache entry, it clears the downloaded flag when
         * caching is not allowed or the file is absent, and settles a DOWNLOADED state into either
         * the flag or NONE. With a service, it also requeues queued remote downloads, stops stale
         * PLAYING or STREAMING marks, and marks the current item. It returns whether any mark
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheAllowed = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean nowPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = nowPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int p = 0; p < count && !isCancelled(); p++) {
                        AudioItem item = activity.playlist.getItem(p);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentAudioItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry whose file is gone, or whose storage is
                                    // unavailable, loses its flag.
                                    if (!(cacheAllowed && activity.hasCachedFile(cacheItem.filename))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (cacheAllowed && activity.hasCachedFile(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // Example: a QUEUED remote, non-live item is queued again only
                                // when downloads are allowed, and a PLAYING mark on a track that
                                // is no longer current becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.State.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!nowPlaying || !isCurrentItem)) {
                                    activity.cacheService.setItemState(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states leave it unchanged.
                            if (nowPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.State.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.State.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded checks run, and items that need no
                    // change skip ahead without setting the changed flag.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int p = 0; p < count && !isCancelled(); p++) {
                        AudioItem item = activity.playlist.getItem(p);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheAllowed && activity.hasCachedFile(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.hasCachedFile(cacheItem.filename)) {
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

        /**
         * Runs on the main thread and redraws the list only when the task was not cancelled,
         * something changed and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
