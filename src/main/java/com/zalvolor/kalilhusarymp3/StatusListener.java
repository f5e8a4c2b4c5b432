/*
 * Called with the item's key and its new cache status.
 */
package com.zalvolor.kalilhusarymp3;

/** Told of each change of a cached item's status. */
public interface StatusListener {

    void onStatusChanged(String item, CacheItem.CacheStatus status);
}
