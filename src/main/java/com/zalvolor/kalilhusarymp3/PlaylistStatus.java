/*
 * Loading, expanding and saving each have a running state followed by outcome states; only saving
 * has no cancelled outcome.
 */
package com.zalvolor.kalilhusarymp3;

/** Where a screen's playlist manager stands; stored by name in the manager's preferences. */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
