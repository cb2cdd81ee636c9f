package com.elvabex.diamond;

// The cache record of one track: its download state and the file it was saved to.
public class CacheItem {

    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public State state = State.NONE;
    public boolean downloaded;
    // File name inside AudioCacheMap.getDirectory(), "" when none.
    public String filename = "";
    public String name;
    public int progress;

    public CacheItem(String name) {
        this.name = name;
    }

    CacheItem(CacheItem other) {
        state = other.state;
        downloaded = other.downloaded;
        filename = other.filename;
        name = other.name;
        progress = other.progress;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
