/*
 * A two-valued choice that carries no data of its own.
 */
package com.zalvolor.kalilhusarymp3;

/** How a podcast episode is played by default: streamed, or downloaded first and then played. */
public enum PlaybackMode {
	STREAM,
	DOWNLOAD
}
