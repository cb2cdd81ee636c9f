/*
 * Declares cache access by item key: lookups of the item, its file path and name, and setters for
 * download progress, state and the downloaded flag.
 */
package com.elvabex.diamond;

// The cache operations AudioCacheService offers its clients.
public interface PlaybackCache {
    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    String getFilePath(String key);

    String getItemName(String key);

    void setItemProgress(String key, int percent);

    void setItemState(String key, CacheItem.State state);

    void setItemProgressState(String key, int percent, CacheItem.State state);

    void setItemFlag(String key, boolean downloaded);

    boolean hasCachedFile(String key);
}
