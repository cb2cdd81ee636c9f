/*
 * Runs a long-lived Android service that keeps a cache map of audio items keyed by their source
 * URI. It starts downloads, records their progress and state in the current map, and saves or
 * loads that map through separate saver, loader and updater services. Requests arrive as start
 * intents or through the bound instance, and replies come back as local broadcasts to four inner
 * receivers, which update the shared state and re-broadcast their own AudioCache events. That
 * shared state is currentCache with its filename, the in-flight save and load names, the set of
 * pending downloads, and a foreground counter that keeps the download notification up until the
 * last download ends. onCreate must run first, because it creates the broadcast manager and
 * registers the receivers; onDestroy unregisters them and then saves any unsaved changes.
 */
package com.elvabex.diamond;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements PlaybackCache by passing each query and setter to currentCache. Once onDestroy has
 * nulled currentCache, these methods return empty, false or "" defaults instead.
 */
public class AudioCacheService extends Service implements PlaybackCache {
    /**
     * A process-wide registry of cache maps keyed by cache filename, created lazily as a
     * ConcurrentHashMap. The saver intent carries only a filename, so a map must be registered
     * here before its save is started.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate; every incoming receiver registration and every outgoing AudioCache
     * broadcast goes through it.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Filename of the cache file that currentCache belongs to. An empty value means the map is not
     * tied to a file yet, and selectCache then merges it into the next file chosen.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight. startSaver drops a repeat request for the same name, and the
     * saver receiver ignores replies for any other name; it is reset to "" when the reply arrives.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, used the same way: loadCache skips a repeat request, and the
     * loader receiver only reports cancel or error replies that match it.
     */
    private String loadingFilename;
    /**
     * When non-empty, the saver receiver loads this file once the current save finishes, is
     * cancelled or fails; loadCache clears it when it loads that same file.
     */
    private String pendingFilename = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads started here or reported as downloading. The set is nulled each time it
     * becomes empty, so every read goes through null checks.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of startForeground calls not yet matched by a finished download. Each DOWNLOADED,
     * CANCELLED or ERROR reply for a pending key decrements it, and at zero or below it is clamped
     * to 0, the cache is saved and foreground mode ends.
     */
    private int foregroundCount;
    /**
     * Together these decide hasUnsavedChanges. For example, an update at 1000 and a save started
     * at 1200 set savingTime to 1200; if another update comes at 1300, the SAVED reply sets
     * lastSavedTime to 1200, which is still below 1300, so the cache stays dirty.
     */
    private long lastUpdateTime;
    private long lastSavedTime;
    private long savingTime;
    /**
     * Given to every cache map this service creates or adopts; it turns the result of a delete
     * into a DELETED broadcast or an ERROR broadcast carrying the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (key, path, deleted) -> {
        if (deleted) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    private StatusListener statusListener;
    /**
     * Created in the field initializer, before onCreate runs. onCreate only replaces it when it is
     * null or the EMPTY sentinel.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
    /**
     * Called by the current map on each status change. It stamps lastUpdateTime, which marks the
     * cache dirty, broadcasts STATUS_CHANGE with the key and the enum name of the status, and then
     * forwards the event to the optional statusListener.
     */
    private StatusListener cacheEventListener = (key, status) -> {
        lastUpdateTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.elvabex.diamond.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvabex.diamond.extra.STATUS", status.name());
        intent.putExtra("com.elvabex.diamond.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    };

    /**
     * Passed as the size argument to each AudioCacheMap constructed in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Counts each foreground start. All calls reuse the same notification id, so repeated
     * downloads update one notification, and the counter lets the receivers end foreground mode
     * only when the last download finishes.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores a null or empty filename. A null map removes that file's entry, so the registry can
     * be cleared one file at a time.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Stores the flag "notfound_" plus the filename in the service's private preferences.
     * mergeAndDeleteCache reads it to skip files that are missing or already merged. apply writes
     * asynchronously, so the flag is visible in memory at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Wraps this instance in a ServiceBinder for bound clients.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the notification channel, registers the four receivers and attaches the status
     * listener. Each receiver is guarded by a null check, so it is registered only once per
     * instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later require a channel before any notification can be posted. This one is
        // low importance, hidden on the lock screen, and has no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Restores a usable map and attaches the status listener, so every change made after
        // creation stamps lastUpdateTime.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        currentCache.statusListener = cacheEventListener;
        if (downloaderReceiver == null) {
            // The downloader receiver listens for five download actions, all in the default
            // category that the sender also uses.
            IntentFilter filter = new IntentFilter("com.elvabex.diamond.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elvabex.diamond.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elvabex.diamond.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elvabex.diamond.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elvabex.diamond.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvabex.diamond.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elvabex.diamond.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elvabex.diamond.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts from "" instead of null, so comparisons against a reply's filename behave
                // the same on every path.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvabex.diamond.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elvabex.diamond.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elvabex.diamond.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elvabex.diamond.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvabex.diamond.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elvabex.diamond.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elvabex.diamond.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only make sure the service is running.
     * Every path returns START_NOT_STICKY, so the system does not restart the service with a null
     * intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.elvabex.diamond.AudioCache.action.START")) {
        } else if (action.equals("com.elvabex.diamond.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.elvabex.diamond.extra.FILENAME");
            // With no filename extra, the command works on the file that currentCache belongs to.
            if ((filename == null || filename.length() == 0) && currentFilename != null
                    && currentFilename.length() > 0)
                filename = currentFilename;
            // ONLY_IF_CHANGED lets periodic callers skip the save when no change is newer than the
            // last confirmed save.
            if (intent.getBooleanExtra("com.elvabex.diamond.extra.ONLY_IF_CHANGED", false) && !hasUnsavedChanges())
                return START_NOT_STICKY;
            saveCache(filename);
        } else if (action.equals("com.elvabex.diamond.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elvabex.diamond.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null
                    && currentFilename.length() > 0)
                filename = currentFilename;
            loadCache(filename);
        } else if (action.equals("com.elvabex.diamond.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.elvabex.diamond.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.elvabex.diamond.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elvabex.diamond.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elvabex.diamond.extra.AUTOPLAY", false);
            // The autoplay PendingIntent travels to the downloader and comes back in its
            // DOWNLOADED reply, where it is fired.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.elvabex.diamond.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.elvabex.diamond.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.elvabex.diamond.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Unregisters the receivers first, so late replies never reach a destroyed instance. A save
     * started here gets no SAVED reply in this instance. Finally the listeners are detached,
     * because the map may stay in the static registry and must not call back into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save only if there are unsaved changes and the current map has a filename.
        saveCurrentCache();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // After this, each PlaybackCache method returns its empty default.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Return true to allow onRebind() to be called instead of onBind().
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * startSaver ignores an empty name, so a cache that is not tied to a file is never saved here.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * True when some status change or load is newer than the start time of the last confirmed
     * save.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSavedTime;
    }

    @Override
    public CacheItem getCacheItem(String key) {
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }

    @Override
    public boolean containsItem(String key) {
        return currentCache != null ? currentCache.contains(key) : false;
    }

    @Override
    public String getFilePath(String key) {
        return currentCache != null ? currentCache.getFilePath(key) : "";
    }

    @Override
    public String getItemName(String key) {
        return currentCache != null ? currentCache.getName(key) : "";
    }

    @Override
    public void setItemProgress(String key, int percent) {
        if (currentCache != null)
            currentCache.setProgress(key, percent);
    }

    @Override
    public void setItemState(String key, CacheItem.State state) {
        if (currentCache != null)
            currentCache.setState(key, state);
    }

    @Override
    public void setItemProgressState(String key, int percent, CacheItem.State state) {
        if (currentCache != null)
            currentCache.setProgressAndState(key, percent, state);
    }

    @Override
    public void setItemFlag(String key, boolean downloaded) {
        if (currentCache != null)
            currentCache.setDownloaded(key, downloaded);
    }

    @Override
    public boolean hasCachedFile(String key) {
        return currentCache != null ? currentCache.hasFile(key) : false;
    }

    /**
     * Builds the notification once and reuses it. Settings made by one caller stay for the next
     * build, which is why startDownload clears the content text before starting foreground mode.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending (no second download starts) or when the file is
     * already on disk, in which case it is marked READY and ALREADY_IN_CACHE is broadcast. Returns
     * false for a missing cache, an empty key or disabled caching. Otherwise it enters foreground
     * mode, queues the item, assigns a filename and starts FileDownloader.
     */
    public final boolean startDownload(String key, boolean forceDownloading, boolean autoplay, PendingIntent pendingIntent) {
        if (isPendingDownload(key))
            return true;
        if (currentCache == null || key == null || key.length() <= 0)
            return false;
        // A map entry whose file is missing on disk falls through to a fresh download.
        if (!forceDownloading && currentCache.hasFile(key)) {
            String path = currentCache.getFilePath(key);
            File file = new File(path);
            if (file.exists()) {
                currentCache.setState(key, CacheItem.State.READY);
                // File is already downloaded.
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }
        if (!NetworkState.isCacheEnabled())
            return false;
        // Foreground mode starts before the downloader does, and each call adds one to
        // foregroundCount, which the receivers balance when the download ends.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        currentCache.setState(key, CacheItem.State.QUEUED);
        File dir = new File(currentCache.getDirectory());
        dir.mkdirs();
        // The filename must be set before getFilePath is read below, so that TO_PATH points at the
        // newly created name.
        String filename = currentCache.createFilename(key);
        currentCache.setFilename(key, filename);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.elvabex.diamond.extra.FROM_URI", key);
        downloadIntent.putExtra("com.elvabex.diamond.extra.TO_PATH", currentCache.getFilePath(key));
        downloadIntent.putExtra("com.elvabex.diamond.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.elvabex.diamond.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file that is current now. If the user switches files
        // before it finishes, the receiver can send the result to the updater for this file.
        downloadIntent.putExtra("com.elvabex.diamond.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.elvabex.diamond.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null)
            downloadIntent.putExtra("com.elvabex.diamond.extra.AUTOPLAY_INTENT", pendingIntent);
        downloadIntent.putExtra("com.elvabex.diamond.extra.OVERWRITE", false);
        ArrayList<String> badMimeTypes = new ArrayList<>();
        badMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.elvabex.diamond.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
        startService(downloadIntent);
        // Recorded only after the service has been started. isPendingDownload then blocks
        // duplicate requests until a DOWNLOADED, CANCELLED or ERROR reply removes the key.
        addPendingDownload(key);
        return true;
    }

    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Created lazily and nulled again once empty by the receivers.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Ignores an empty name or a null map, and drops a request for the file already being saved
     * until its reply arrives. The map goes into the static registry because only the filename
     * travels in the intent.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null)
            return;
        if (filename.equals(savingFilename))
            return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMap);
        saverIntent.putExtra("com.elvabex.diamond.extra.FILENAME", filename);
        savingFilename = filename;
        // Captured before the saver starts, so changes made while the save runs remain newer than
        // the confirmed save time.
        savingTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saverIntent);
    }

    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Skips a file that is already loading. The LOADED reply is handled by the loader receiver,
     * which adopts the map only if the file is still current.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(loadingFilename))
                return;
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.elvabex.diamond.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * Sends an ERROR with an empty FILE extra and no message, used when no specific key or text is
     * known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elvabex.diamond.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvabex.diamond.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elvabex.diamond.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvabex.diamond.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elvabex.diamond.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elvabex.diamond.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvabex.diamond.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elvabex.diamond.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvabex.diamond.extra.FROM_URI", key);
        intent.putExtra("com.elvabex.diamond.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elvabex.diamond.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvabex.diamond.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elvabex.diamond.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvabex.diamond.extra.FROM_URI", key);
        intent.putExtra("com.elvabex.diamond.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elvabex.diamond.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvabex.diamond.extra.FROM_URI", key);
        intent.putExtra("com.elvabex.diamond.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file so its items can be merged into the current one
     * and the file deleted. Files flagged as not found are skipped, and so is the current file;
     * the merge itself runs in the loader receiver when LOADED arrives with MERGE_AND_DELETE set.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + filename, false);
        }
        if (notFound) {
            return;
        }
        if (!filename.equals(currentFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.elvabex.diamond.extra.FILENAME", filename);
            loaderIntent.putExtra("com.elvabex.diamond.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    /**
     * Returns false when there is no map, key or cached file, or when caching is disabled;
     * otherwise it returns true before the asynchronous delete finishes. If the file is already
     * gone, the entry is reset without any broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        if (currentCache == null || key == null || key.length() <= 0 || !NetworkState.isCacheEnabled() || !currentCache.hasFile(key))
            return false;
        String path = currentCache.getFilePath(key);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // The callback reads currentCache when it runs, so it updates whichever map is
                // current at that time.
                new DeleteFileTask((deleted) -> {
                    if (deleted) {
                        currentCache.setDownloaded(key, false);
                        currentCache.setState(key, CacheItem.State.READY);
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
            } else {
                currentCache.setDownloaded(key, false);
                currentCache.setState(key, CacheItem.State.READY);
            }
        }
        return true;
    }

    /**
     * Selecting the current file does nothing. A named current map is registered and saved before
     * switching away. An unnamed one is merged into the target: with currentFilename "" and three
     * items, selecting "a" carries those items into the map for "a".
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            boolean mergeCurrent = false;
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCacheMap(currentFilename, currentCache);
                    saveCache(currentFilename);
                } else
                    mergeCurrent = true;
            }
            switchToFile(filename, mergeCurrent);
        }
    }

    /**
     * If no map is registered for the file, a new one is made, optionally merged with the previous
     * map, registered, and then loaded from storage; its LOADED reply calls back here with merge
     * set. If a map is registered, the listeners are reattached, the current map is merged into it
     * when asked, and it is adopted.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheEventListener;
            if (merge && previous != null)
                currentCache.merge(previous);
            putCacheMap(filename, currentCache);
            loadCache(filename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = cacheEventListener;
            if (merge && currentCache != null && cacheMap != currentCache) {
                cacheMap.merge(currentCache);
            }
            currentCache = cacheMap;
        }
        // Set on both branches, after the map change, so replies tagged with this filename are
        // treated as belonging to the current cache.
        currentFilename = filename;
    }

    /**
     * Starts a download without forcing it, without autoplay and without a PendingIntent.
     */
    public final boolean queueDownload(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Only sends a cancel for items that are QUEUED or DOWNLOADING. State, the pending set and the
     * foreground count change later, when FileDownloader replies with CANCELLED.
     */
    public final void cancelDownload(String key) {
        if (currentCache == null || key == null || key.length() <= 0)
            return;
        CacheItem.State status = currentCache.getState(key);
        if (status == CacheItem.State.QUEUED || status == CacheItem.State.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.elvabex.diamond.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.elvabex.diamond.extra.FROM_URI", key);
            cancelIntent.putExtra("com.elvabex.diamond.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.elvabex.diamond.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(cancelIntent);
        }
    }

    public final String getCachePath() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * Handles replies from FileDownloader. A reply is applied to currentCache when its cache
     * filename matches currentFilename or the current map already holds the key. DOWNLOADED
     * replies for other files are also passed on to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.elvabex.diamond.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFilename = (filename != null && filename.equals(currentFilename));
            // Marks the item as downloading, records the key as pending and re-broadcasts the
            // event under the AudioCache action with the URI and target path.
            if ("com.elvabex.diamond.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.elvabex.diamond.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.elvabex.diamond.extra.TO_PATH");
                        currentCache.setState(fromUri, CacheItem.State.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.elvabex.diamond.AudioCache.broadcast.DOWNLOADING");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.elvabex.diamond.extra.FROM_URI", fromUri);
                        statusIntent.putExtra("com.elvabex.diamond.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(statusIntent);
                    }
                }
            }
            if ("com.elvabex.diamond.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elvabex.diamond.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.elvabex.diamond.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.State.DOWNLOADED);
                        // A cancelled PendingIntent is ignored, so a failed autoplay never blocks
                        // the bookkeeping below.
                        boolean autoplay = intent.getBooleanExtra("com.elvabex.diamond.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.elvabex.diamond.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the key is removed below; after removal
                        // isPendingDownload would always be false.
                        boolean removePending = isCurrentFilename || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads that raised foregroundCount, or that belong to the
                        // current file, lower it. At zero the cache is saved and the notification
                        // is removed.
                        if (removePending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map also held the key. The whole reply is copied,
                    // so autoplay and timestamp extras reach the updater too.
                    if (!isCurrentFilename) {
                        String toPath = intent.getStringExtra("com.elvabex.diamond.extra.TO_PATH");
                        // The download belongs to another cache file: let the updater record it there.
                        if ((filename != null && filename.length() > 0) && (fromUri != null && fromUri.length() > 0) && (toPath != null && toPath.length() > 0)) {
                            Intent updateIntent = new Intent("com.elvabex.diamond.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.elvabex.diamond.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.elvabex.diamond.extra.KEY", fromUri);
                            updateIntent.putExtra("com.elvabex.diamond.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.elvabex.diamond.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.elvabex.diamond.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || currentCache.contains(fromUri)) {
                        long progress = intent.getLongExtra("com.elvabex.diamond.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.elvabex.diamond.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.elvabex.diamond.extra.TO_PATH");
                        // Shows the last path segment, for example "a1.mp3" from
                        // "/data/cache/a1.mp3". Backslash is tried only when no forward slash is
                        // found.
                        String displayName = toPath != null ? toPath : "";
                        if (toPath != null) {
                            int index;
                            index = toPath.lastIndexOf('/');
                            if (index < 0)
                                index = toPath.lastIndexOf('\\');
                            if (index >= 0)
                                displayName = toPath.substring(index + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        // Uses the same id as the foreground notification, so it updates that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.elvabex.diamond.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elvabex.diamond.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || currentCache.contains(fromUri)) {
                        // Marks the item CANCELLED, then balances the foreground count as for a
                        // finished download.
                        currentCache.setState(fromUri, CacheItem.State.CANCELLED);
                        if (isCurrentFilename || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.elvabex.diamond.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elvabex.diamond.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || currentCache.contains(fromUri)) {
                        // A message from the downloader is forwarded without a FILE extra; without
                        // one, the generic broadcastError is sent.
                        currentCache.setState(fromUri, CacheItem.State.ERROR);
                        String errorMessage = intent.getStringExtra("com.elvabex.diamond.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction("com.elvabex.diamond.AudioCache.broadcast.ERROR");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            statusIntent.putExtra("com.elvabex.diamond.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(statusIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFilename || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver. Only replies for savingFilename are acted on. Each of
     * them clears savingFilename and then loads pendingFilename if one is waiting. Only SAVED
     * moves lastSavedTime, to the time the save started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvabex.diamond.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elvabex.diamond.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        lastSavedTime = savingTime;
                        Intent savedIntent = new Intent();
                        savedIntent.setAction("com.elvabex.diamond.AudioCache.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("com.elvabex.diamond.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(savedIntent);
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            loadCache(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            } else if ("com.elvabex.diamond.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elvabex.diamond.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.elvabex.diamond.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elvabex.diamond.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. A LOADED reply with MERGE_AND_DELETE folds another
     * cache file into the current one. A plain LOADED reply is applied only if the file is still
     * current, since the user may have switched files while it loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvabex.diamond.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elvabex.diamond.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.elvabex.diamond.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        AudioCacheMap cacheMap = getCacheMap(filename);
                        // The loaded map for the other file becomes current after absorbing the
                        // current map, and it is registered under currentFilename, so the merged
                        // result is what gets saved.
                        if (filename.length() > 0 && !filename.equals(currentFilename) && cacheMap != null) {
                            cacheMap.deleteListener = deleteListener;
                            cacheMap.statusListener = cacheEventListener;
                            if (cacheMap != currentCache && currentCache != null)
                                cacheMap.merge(currentCache);
                            currentCache = cacheMap;
                            putCacheMap(currentFilename, currentCache);
                            // Deletes the merged file from the app's private files directory and
                            // flags it as not found, so mergeAndDeleteCache does not merge it
                            // again.
                            File mergedFile = getFileStreamPath(filename);
                            final String mergedPath = mergedFile.getAbsolutePath();
                            if (mergedFile.exists()) {
                                new DeleteFileTask((deleted) -> {
                                }).execute(mergedPath);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(filename);
                            // Stamping the update marks the merged cache dirty, so the next
                            // saveCurrentCache writes it.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // Merging is passed as true, so if the registry now holds a different
                            // map for this file, the current map's entries are merged into it.
                            switchToFile(filename, true);
                            if (filename.equals(pendingFilename))
                                pendingFilename = "";
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.elvabex.diamond.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elvabex.diamond.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.elvabex.diamond.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elvabex.diamond.extra.FILENAME");
                // In a merge-and-delete request, a missing file is only flagged, so later merge
                // requests for it stop; no error is broadcast.
                boolean mergeAndDelete = intent.getBooleanExtra("com.elvabex.diamond.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.elvabex.diamond.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elvabex.diamond.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elvabex.diamond.extra.MERGE_AND_DELETE", false);
                // Errors during a merge-and-delete load are ignored; only errors for the tracked
                // load are reported.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads for cache files that are not
     * current. A SAVED reply fires the autoplay intent and broadcasts DOWNLOADED. Pending keys
     * also balance the foreground count, and a cancel or error for a pending key does that too.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvabex.diamond.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elvabex.diamond.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.elvabex.diamond.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.elvabex.diamond.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.elvabex.diamond.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A key still pending here was not cleared by a DOWNLOADED reply applied to
                    // the current file, so it is released now, and foreground mode ends when the
                    // count reaches zero.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, toPath);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.elvabex.diamond.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elvabex.diamond.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Only a pending key frees its foreground slot; replies for unknown keys are
                    // ignored.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.elvabex.diamond.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elvabex.diamond.extra.KEY");
                if (key != null && key.length() > 0) {
                    // As with cancel, an updater error releases the pending key and its foreground
                    // slot without any error broadcast.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
