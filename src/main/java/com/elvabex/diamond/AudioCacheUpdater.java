/*
 * Marks one track as downloaded in a named cache file and saves that file, running in the
 * foreground with the Saver's notification. It uses the map AudioCacheService has registered under
 * the name, else the map read from the file, else a new map with the default size. The result is a
 * local broadcast ending in SAVED or ERROR that repeats every input extra, the autoplay ones
 * included.
 */
package com.elvabex.diamond;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// Records a finished download in a cache file that is not the current one.
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 4202;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only SET_DOWNLOADED is handled; any other action, or a null intent, ends with no
        // broadcast at all.
        if (intent == null || !"com.elvabex.diamond.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.elvabex.diamond.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elvabex.diamond.extra.KEY");
        String path = intent.getStringExtra("com.elvabex.diamond.extra.PATH");
        String result = "ERROR";
        // All three extras must be non-empty, or ERROR is sent without any map being touched.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null)
                    cacheMap = AudioCacheMap.load(this, filename);
                if (cacheMap == null)
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // Only the bare file name is stored, because entries name their files relative to
                // the cache directory; a PATH of "/x/y/b.mp3" stores "b.mp3".
                cacheMap.setFilename(key, new File(path).getName());
                // Each of these setters runs its own trim and status notification, so listeners on
                // a registered map hear about the entry three times.
                cacheMap.setDownloaded(key, true);
                cacheMap.setState(key, CacheItem.State.DOWNLOADED);
                // A registered map is changed in memory and also written to the file, so the two
                // agree afterwards.
                cacheMap.save(this, filename);
                result = "SAVED";
            } catch (IOException ignored) {
            }
        }
        Intent broadcast = new Intent("com.elvabex.diamond.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elvabex.diamond.extra.AUDIO_CACHE_FILENAME", filename);
        broadcast.putExtra("com.elvabex.diamond.extra.KEY", key);
        broadcast.putExtra("com.elvabex.diamond.extra.PATH", path);
        // The autoplay flag and intent pass through unchanged for the receiver.
        broadcast.putExtra("com.elvabex.diamond.extra.AUTOPLAY", intent.getBooleanExtra("com.elvabex.diamond.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.elvabex.diamond.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null)
            broadcast.putExtra("com.elvabex.diamond.extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
