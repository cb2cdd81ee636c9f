/*
 * Told the key of a cache item and its new state.
 */
package com.elvabex.diamond;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.State status);
}
