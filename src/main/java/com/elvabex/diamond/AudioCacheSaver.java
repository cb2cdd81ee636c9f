/*
 * Saves the cache map registered under the FILENAME extra to the app-private file of that same
 * name, on a worker thread and as a foreground service. It then sends a local broadcast ending in
 * SAVED or ERROR that carries the file name. AudioCacheUpdater also uses createNotification.
 */
package com.elvabex.diamond;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that app-private file.
public class AudioCacheSaver extends IntentService {
    /**
     * The channel id is shared by this service and AudioCacheUpdater, both of which post through
     * createNotification.
     */
    static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 4201;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification Saver and Updater run in the foreground with; creates the channel if missing.
    static Notification createNotification(Context context) {
        // Notification channels exist only from Android O; on older versions the builder ignores
        // the channel id. The channel is created only when it is missing, and with low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground is called on every start command, before IntentService queues the
        // intent, so each request runs with the service in the foreground.
        startForeground(NOTIFICATION_ID, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.elvabex.diamond.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when nothing is registered under the name or the save throws IOException.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename);
                result = "SAVED";
            } catch (IOException ignored) {
            }
        }
        Intent broadcast = new Intent("com.elvabex.diamond.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elvabex.diamond.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Removes the notification when the queue has drained and the service stops.
        stopForeground(true);
        super.onDestroy();
    }
}
