/*
 * Holds an immutable snapshot of a stream server's status. The constructor unpacks six integers by
 * position and keeps the title separately. One shared instance with all values at zero stands for
 * missing data.
 */
package com.zalvolor.kalilhusarymp3;

/** The status a live stream's server gives (SHOUTcast's 7.html): listeners, bitrate, current title. */
public class LoadResult {
	/**
	 * Six zeros, so it reads as offline (status 0) with no listeners and no bitrate. Since empty()
	 * always returns this instance, callers can test for it by identity.
	 */
	private static final LoadResult EMPTY = new LoadResult(new int[6], "");

	public final int currentListeners;
	/** 0 while the stream is offline. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String title;

	/** The values in the order 7.html lists them: current, status, peak, max, unique, bitrate. */
	LoadResult(int[] values, String title) {
		currentListeners = values[0];
		status = values[1];
		peakListeners = values[2];
		maxListeners = values[3];
		uniqueListeners = values[4];
		bitrate = values[5];
		this.title = title;
	}

	/** The one result that stands for "no status data". */
	public static LoadResult empty() {
		return EMPTY;
	}

	/** The title the stream plays now, "" if none. */
	public String getTitle() {
		return title;
	}
}
