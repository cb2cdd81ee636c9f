package com.elvabex.diamond;

import android.os.Environment;

// Whether the download cache, which lives on external storage, can be used.
public final class NetworkState {

    private NetworkState() {
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Queued downloads may start: they need somewhere to go.
    public static boolean isDownloadAllowed() {
        return isStorageAvailable();
    }

    // Cached files may be downloaded or deleted.
    public static boolean isCacheEnabled() {
        return isStorageAvailable();
    }
}
