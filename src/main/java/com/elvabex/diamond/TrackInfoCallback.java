package com.elvabex.diamond;

// Receives the tags of a file or asset on the main thread; null when it has none or they could not be read.
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
