/*
 * Reads the embedded tags of one bundled asset on a background thread and hands them to whichever
 * of its two callbacks was given. doInBackground builds a FileDescription through a
 * MediaMetadataRetriever and releases both the retriever and the descriptor before it returns.
 * onPostExecute then delivers that description either as it is or converted to TrackInfo.
 */
package com.elvabex.diamond;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the tags of a bundled asset: execute(getAssets().openFd(path)). Closes the descriptor when done.
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    /**
     * Each constructor leaves the other callback null, so onPostExecute tries infoCallback first
     * and otherwise uses trackInfoCallback.
     */
    private final TrackInfoCallback trackInfoCallback;
    private final InfoCallback infoCallback;

    public AssetInfoTask(TrackInfoCallback callback) {
        trackInfoCallback = callback;
        infoCallback = null;
    }

    public AssetInfoTask(InfoCallback callback) {
        trackInfoCallback = null;
        infoCallback = callback;
    }

    // Returns a FileDescription, or null when the tags cannot be read.
    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length bound the read to this asset's bytes inside the larger
            // file the descriptor refers to.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return FileDescription.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release and close sit in separate try blocks, so a failure in one still lets the
            // other run and does not replace the returned value.
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
            try {
                descriptor.close();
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
            // The callback gets null both for unreadable tags and for a file with no tags at all,
            // because toTrackInfo returns null in the second case.
            trackInfoCallback.onTrackInfo(description != null ? description.toTrackInfo() : null);
        }
    }
}
