/*
 * Plays the tracks of a playlist through a single MediaPlayer, which it creates on first use and
 * resets between tracks. It is driven two ways: start commands (PLAY, PAUSE, STOP, NEXT, PREVIOUS)
 * arrive through onStartCommand, and bound screens call it directly through a ServiceBinder. Every
 * state change, track change, now-playing text, seek and error goes out as a local broadcast named
 * with a shared prefix, and each state change is also copied into the current playlist's
 * playbackState. A static map of loaded playlists and a static instance let onPlaylistLoaded reach
 * the running service: it stores the list, then on the main thread either finishes a deferred play
 * or swaps in a matching list. The service enters the foreground once a track is prepared and
 * leaves it on stop.
 */
package com.elvabex.diamond;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Plays the tracks of a playlist with a MediaPlayer: bound by the player screens, started with their commands.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The service moves through these four states. Preparing lasts from setting the data source
     * until onPrepared. isPrepared counts only Playing and Paused as having a player whose
     * duration and position can be read.
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    /**
     * onStartCommand matches these command actions. The getters at the end of the class return
     * them to clients that build start intents.
     */
    private static final String ACTION_PLAY = "com.elvabex.diamond.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.elvabex.diamond.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.elvabex.diamond.audio.action.STOP";
    private static final String ACTION_NEXT = "com.elvabex.diamond.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.elvabex.diamond.audio.action.PREVIOUS";
    /**
     * Extras and broadcast actions are one of these prefixes plus a name. For example, the error
     * broadcast's action is the broadcast prefix plus ERROR, and its message travels under the
     * extra prefix plus ERROR_MESSAGE.
     */
    private static final String EXTRA_PREFIX = "com.elvabex.diamond.extra.";
    private static final String BROADCAST_PREFIX = "com.elvabex.diamond.broadcast.";
    /**
     * onCreate registers this channel id on Android O and later, and buildNotification passes it
     * to the builder on those versions.
     */
    private static final String CHANNEL_ID = "audio_player";
    /**
     * Id of the one ongoing notification, passed to startForeground in onPrepared and removed by
     * stopForeground in stop.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * With MAX_RETRIES at 1, onError prepares the same item once more while startIndex is 0. A
     * second error, with startIndex now 1, stops playback and broadcasts an error. Clients set
     * startIndex back to 0 before each new play.
     */
    private static final int MAX_RETRIES = 1;

    // Playlists the PlaylistManagers have loaded, by id, for commands that name a playlist the service lacks
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();
    /**
     * onCreate sets this, and onDestroy clears it only if it still points at this service. The
     * posted runnable in onPlaylistLoaded therefore reaches either the live service or null.
     */
    private static AudioService instance;

    // Retries of the current track after a player error since the last command; callers reset it
    public int startIndex;
    // Play the requested track once its playlist, asked for through PLAYLIST_LOAD_INTENT, is loaded
    private boolean autoPlay;
    /**
     * Playlist id and track index remembered from a PLAY command whose playlist had to be loaded
     * first. onPlaylistLoaded compares the id against each list that arrives and plays this index
     * when it matches.
     */
    private String autoPlayPlaylistId;
    private int autoPlayIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the first prepare, and null again after releasePlayer; stop leaves it null until
     * the next prepare.
     */
    private MediaPlayer player;
    /**
     * The list being served. Bound screens replace it through setPlaylist, and a named PLAY
     * command replaces it through the loaded-playlist map.
     */
    private Playlist playlist;
    /**
     * The track last handed to prepare, or null after stop. onError tests it for null to decide
     * whether there is anything to retry.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The current item's title, or its uri when the title is null or empty. stop empties it, and
     * buildNotification uses it as the notification text.
     */
    private String nowPlayingText = "";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O, and buildNotification relies on this
        // channel id on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this service. Clients read the service back
        // from its serviceReference.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null, so no branch matches and the call only returns
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The index is -1 when the extra is absent, and play reads -1 as the list's current
            // track, or the first track if none is current.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A lookup happens only when the command names a playlist that differs from the one
            // held. With no id, or the same id, play works on the current list.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                Playlist loaded = loadedPlaylists.get(playlistId);
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                // When the list is not loaded yet but the command carried a load request, the play
                // is deferred. The id and index are stored, the load intent is sent, and
                // onPlaylistLoaded finishes the play once that list arrives.
                if (loaded == null && loadIntent != null) {
                    autoPlay = true;
                    autoPlayPlaylistId = playlistId;
                    autoPlayIndex = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent clears the flag, so a later load of the same
                        // playlist does not start playback by itself.
                        autoPlay = false;
                    }
                    return START_NOT_STICKY;
                }
                // The list is neither loaded nor loadable, so the missing playlist is reported and
                // the held list is left alone.
                if (loaded == null) {
                    broadcastError(getString(R.string.error_no_playlist));
                    return START_NOT_STICKY;
                }
                setPlaylist(loaded);
            }
            play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause acts only while Playing. In Preparing the player has not started yet, and
            // after stop the player field is null.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next reports no advance, nothing is prepared and the current track keeps
            // playing.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                prepare(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The result of previous is not checked. The item that is current afterwards is
                // prepared again and starts from its beginning.
                playlist.previous();
                prepare(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // Plays the track at index, or resumes or goes on with the current one when index is -1.
    private void play(int index) {
        // A missing or empty list is reported as an error broadcast, and no player is touched.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // -1 keeps the list's current track and falls back to the first. For example, current
        // index 3 gives 3, and current index -1 gives 0.
        if (index < 0) {
            index = playlist.getCurrentIndex() < 0 ? 0 : playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        // An index the list cannot serve gives a null item, and the call ends without a broadcast.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // There are three cases. The same item while Paused resumes in place. A different item, or
        // the same item after a stop, is prepared anew. The same item while Playing or Preparing
        // is left alone, so a repeated PLAY does not restart it.
        if (AudioItem.areSame(item, currentItem) && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (!AudioItem.areSame(item, currentItem) || state == PlaybackState.Stopped) {
            prepare(item);
        }
    }

    private void prepare(AudioItem item) {
        if (item == null) {
            return;
        }
        currentItem = item;
        // For example, title "Song" shows "Song", while a null or empty title with uri "a.mp3"
        // shows "a.mp3".
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // The player and its three listeners are set up once. Later tracks reuse the player after
        // reset, which returns it to the idle state that setDataSource requires.
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        // Preparing, TRACK_CHANGED and the new text are broadcast before the data source is set,
        // so screens clear their time and show the title early. A failure below then moves
        // straight on to Stopped.
        setState(PlaybackState.Preparing);
        broadcast("TRACK_CHANGED");
        broadcastManager.sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
        try {
            // Assets are opened relative to the playlist folder. Folder "music" with uri "a.mp3"
            // opens "music/a.mp3", and a null or empty folder opens "a.mp3". The descriptor is
            // closed in the finally block once setDataSource has taken it.
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation finishes asynchronously, either in onPrepared or in onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Runtime exceptions, such as an illegal state or argument from setDataSource, are
            // handled like I/O errors. The player is released and the exception message is
            // reported, or the item uri when there is no message.
            stop();
            broadcastError(e.getMessage() != null ? e.getMessage() : item.uri);
        }
    }

    /**
     * The player is released rather than reset, so the next prepare builds a new one.
     * stopForeground(true) also removes the ongoing notification.
     */
    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Playback starts as soon as preparation completes. Only then does the service go to the
     * foreground with its notification, so a track that never prepares adds no notification.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * With ONE_TRACK the same player rewinds and restarts without preparing again and without a
     * TRACK_CHANGED broadcast. Otherwise the playlist decides whether there is a next track, and
     * the service stops when there is none.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            mp.seekTo(0);
            mp.start();
        } else if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion for the failed track.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = currentItem;
        // For example, with startIndex 0 the first error raises it to 1 and prepares currentItem
        // again. The next error finds 1, which is not below 1, so the service stops and broadcasts
        // the error string.
        if (item != null && startIndex < MAX_RETRIES) {
            startIndex++;
            prepare(item);
        } else {
            stop();
            broadcastError(getString(R.string.error_unable_to_start_audio_service));
        }
        return true;
    }

    /**
     * The notification opens the activity whose class name is the playlist id, passing the current
     * index as AutoPlayTrack and setting fromNotification. playlist must be non-null here.
     */
    private Notification buildNotification() {
        Intent intent = new Intent();
        intent.setClassName(this, playlist.id);
        intent.putExtra("AutoPlayTrack", playlist.getCurrentIndex());
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The channel constructor exists only from Android O. Older versions use the builder
        // without a channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        return builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, IdGenerator.next(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    /**
     * Every broadcast carries CATEGORY_DEFAULT. A receiver's filter has to list that category as
     * well, or the intent does not match it.
     */
    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcast(String name) {
        broadcastManager.sendBroadcast(newBroadcast(name));
    }

    private void broadcastError(String message) {
        broadcastManager.sendBroadcast(newBroadcast("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    /**
     * The state is stored, copied into the playlist so that readers of playbackState agree with
     * the service, and broadcast with its name and player type 0.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcastManager.sendBroadcast(newBroadcast("STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    }

    // A PlaylistManager loaded a playlist: keep it for later commands, and take it if this service plays that list.
    static void onPlaylistLoaded(final Playlist loaded) {
        // A list without an id cannot be stored in the map by key, so it is ignored.
        if (loaded == null || loaded.id == null) {
            return;
        }
        // The map write happens on the caller's thread, which ConcurrentHashMap allows. The
        // service's own fields are touched only inside the runnable posted to the main thread.
        loadedPlaylists.put(loaded.id, loaded);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read once, because the service may be destroyed between the post and
                // the run. Null means there is no service to update.
                AudioService service = instance;
                if (service == null) {
                    return;
                }
                // A deferred PLAY for this id comes first. The flag is cleared before anything
                // else so the play happens only once, then the list is installed and the
                // remembered index is played. Otherwise a list that matches the one being served
                // replaces it, and setPlaylist keeps the current track.
                if (service.autoPlay && loaded.id.equals(service.autoPlayPlaylistId)) {
                    service.autoPlay = false;
                    service.setPlaylist(loaded);
                    service.play(service.autoPlayIndex);
                } else if (loaded.matches(service.playlist)) {
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    // A PlaylistManager expanded the bundled entries of a playlist anew: it takes the place of the list loaded before.
    static void onPlaylistExpanded(Playlist expanded) {
        // An expanded list follows the same store-and-swap path and overwrites the map entry under
        // its id.
        onPlaylistLoaded(expanded);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // Takes a playlist; the current track keeps playing and is selected in it when it holds it.
    public void setPlaylist(Playlist newPlaylist) {
        // For example, if the playing item sits at index 4 in the new list, 4 becomes current.
        // When the item is absent, the list keeps its own index. The list's playbackState copies
        // the service state in either case, but only while a track is current.
        playlist = newPlaylist;
        if (playlist != null && currentItem != null) {
            int index = playlist.indexOf(currentItem);
            if (index != -1) {
                playlist.setCurrentIndex(index);
            }
            playlist.playbackState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * A live-stream track counts as streaming only while Playing; a paused stream does not.
     */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.trackType.isLiveStream();
    }

    /**
     * Only Playing and Paused have a prepared player. Preparing and Stopped make the time getters
     * return -1.
     */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * -1 means there is no prepared player, and callers test for it before formatting times.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * The call is ignored unless the player is prepared. The new position is broadcast so every
     * listening screen moves its seek bar, not only the caller.
     */
    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            broadcastManager.sendBroadcast(newBroadcast("POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    /**
     * With no list, the defaults are SEQUENTIAL here and OFF for repeat.
     */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * With no list, the new repeat mode is dropped.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Clients clear this before a direct play, so that a deferred play waiting for its playlist
     * does not start when that list loads later.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
