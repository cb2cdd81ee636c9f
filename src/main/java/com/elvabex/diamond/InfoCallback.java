package com.elvabex.diamond;

// Receives a track-info result on the main thread: an ItemResult or a FileDescription, or null when the lookup failed.
public interface InfoCallback {
    void gotInfo(ItemInfo info);
}
