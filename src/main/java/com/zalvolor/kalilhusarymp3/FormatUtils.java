/*
 * Formatting helpers with no state. Times are split into hours, minutes and seconds by integer
 * division, and sizes go through Android's Formatter, which picks the unit and follows the
 * Context's locale.
 */
package com.zalvolor.kalilhusarymp3;

import android.content.Context;
import android.text.format.Formatter;

/** Times and sizes as the player screens show them. */
public class FormatUtils {

	/** "m:ss", or "h:mm:ss" from an hour on, of a time in milliseconds. */
	public static String formatTime(int millis) {
		return formatDuration(millis / 1000);
	}

	/** "m:ss", or "h:mm:ss" from an hour on, of a time in seconds. */
	public static String formatDuration(int seconds) {
		// Example: 3725 s gives 1 hour, 3725 / 60 % 60 = 2 minutes and 5 seconds, so "1:02:05";
		// 125 s gives "2:05".
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
						: String.format("%d:%02d", minutes, seconds % 60);
	}

	/** The format with two string arguments: the received and the total size, e.g. "1.2 MB". */
	public static String formatProgress(Context context, long bytesReceived, long bytesTotal, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytesReceived),
						Formatter.formatFileSize(context, bytesTotal));
	}

	/** The format with one string argument: the size, e.g. "1.2 MB". */
	public static String formatBytes(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}

	/** A size in kilobytes, so sizes of large files fit a ProgressBar's int. */
	public static int scaleBytes(long bytes) {
		// Truncates, so 1535 bytes gives 1. Scale both the progress and the maximum this way so
		// they stay in proportion.
		return (int) (bytes / 1024);
	}
}
