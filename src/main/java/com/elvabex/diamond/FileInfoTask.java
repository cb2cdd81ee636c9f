/*
 * Reads the embedded tags of one media source through MediaMetadataRetriever and turns them into a
 * FileDescription. http and https URLs go through the setDataSource that takes a header map, and
 * any other string is treated as a local path. onPostExecute then passes that result, or null, to
 * whichever callback the constructor received.
 */
package com.elvabex.diamond;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

// Reads the tags of a remote file (http/https URL) or a local path: execute(uri).
public class FileInfoTask extends TrackInfoTask<String> {

    private final TrackInfoCallback trackInfoCallback;
    private final InfoCallback infoCallback;

    public FileInfoTask(TrackInfoCallback callback) {
        trackInfoCallback = callback;
        infoCallback = null;
    }

    public FileInfoTask(InfoCallback callback) {
        trackInfoCallback = null;
        infoCallback = callback;
    }

    // Returns a FileDescription, or null when the tags cannot be read.
    @Override
    protected Object doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return FileDescription.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource reports an unreadable or missing source with a RuntimeException such
            // as IllegalArgumentException, so that case becomes a null result.
            return null;
        } finally {
            // A failure in release is swallowed so it cannot replace the value already returned.
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        FileDescription description = (FileDescription) result;
        if (infoCallback != null) {
            infoCallback.gotInfo(description);
        } else {
            trackInfoCallback.onTrackInfo(description != null ? description.toTrackInfo() : null);
        }
    }
}
