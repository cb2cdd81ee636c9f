/*
 * Deletes the given paths on a background thread and passes the combined result to the callback on
 * the main thread.
 */
package com.elvabex.diamond;

import android.os.AsyncTask;

import java.io.File;

// Deletes files off the main thread and reports whether they are gone.
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean deleted);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path fails only when delete fails and the file still exists, so a path that was
            // already gone counts as deleted. One failure makes the whole result false.
            if (!file.delete() && file.exists())
                deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null)
            callback.onDeleted(deleted);
    }
}
