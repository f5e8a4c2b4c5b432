/*
 * Implemented by whatever holds the cache state; rows call it with a track's URL as the key.
 */
package com.zalvolor.kalilhusarymp3;

/**
 * What a playlist's rows ask of the session that holds their cache state: the saved play
 * position and the cache status of a track, by key (the track's URL).
 */
public interface PlaylistSession {

    int getPosition(String key);

    CacheItem.CacheStatus getStatus(String key);
}
