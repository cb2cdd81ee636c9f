/*
 * Loads a saved cache map from an app-private file on a worker thread and registers it with
 * AudioCacheService under its file name. It reports the outcome as a local broadcast whose action
 * ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.elvabex.diamond;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Reads the app-private cache file FILENAME and registers it with AudioCacheService.putCacheMap.
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.elvabex.diamond.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.elvabex.diamond.extra.MERGE_AND_DELETE", false);
        // ERROR remains when the file name is missing or empty, or when reading throws
        // IOException, for instance on a file without the expected header.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap cacheMap = AudioCacheMap.load(this, filename);
                if (cacheMap != null) {
                    AudioCacheService.putCacheMap(filename, cacheMap);
                    result = "LOADED";
                } else {
                    result = "FILE_NOT_FOUND";
                }
            } catch (IOException ignored) {
            }
        }
        Intent broadcast = new Intent("com.elvabex.diamond.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elvabex.diamond.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only passed through to the broadcast, together with the file name,
        // for the receiver to act on.
        broadcast.putExtra("com.elvabex.diamond.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
