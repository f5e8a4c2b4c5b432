/*
 * Keeps the mutable cache record of one track, whose fields callers set directly. The status enum
 * maps each state to a string resource for display and separates the player's states from the
 * download states. A new item has status NONE, no file name, is not pinned and has no saved
 * position.
 */
package com.zalvolor.kalilhusarymp3;

import android.content.Context;

/**
 * One entry of the audio cache: the state of a remote track, the name of its downloaded copy in
 * the cache directory, whether that copy is kept (pinned) and the saved play position.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        /**
         * String resource id, resolved only when getDisplayText is called, so the label follows
         * the Context's language.
         */
        private final int label;

        CacheStatus(int label) {
            this.label = label;
        }

        /** The status as the episode screens show it. */
        public String getDisplayText(Context context) {
            return context.getString(label);
        }

        /** The player's own states, which a state the player has just broadcast supersedes. */
        public boolean isPlayerState() {
            return this == PLAYING || this == STREAMING || this == PAUSED || this == STOPPED;
        }
    }

    /**
     * Download states and player states share this one field; isPlayerState tells which kind it
     * holds.
     */
    public CacheStatus status = CacheStatus.NONE;

    /** The downloaded file's name in the cache directory, "" if none. */
    public String fileName = "";

    /** The downloaded copy is kept in the cache. */
    public boolean pinned;

    /** The saved play position in ms, -1 if none. */
    public int position = -1;

    /**
     * Returns a new instance on every call, so one caller's changes never reach another's item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
