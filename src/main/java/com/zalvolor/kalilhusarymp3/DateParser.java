/*
 * Rewrites the trailing time zone of a feed date into the numeric form the patterns read, then
 * tries the patterns in order and returns the first that parses. Fuller patterns come first
 * because parse accepts a match of just the text's start, so an earlier, shorter pattern would
 * drop the time.
 */
package com.zalvolor.kalilhusarymp3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates of podcast feeds: RSS's (RFC 822) and Atom's (ISO 8601). */
public class DateParser {
	private static final String[] FORMATS = {
		"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd",
	};

	/** Null when the text is in none of these forms. */
	public static Date parse(String text) {
		// ISO 8601 zones "Z" and "+01:00" in the form the patterns read, "+0000" and "+0100"
		String date = text.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		for (String format : FORMATS) {
			try {
				// A new formatter per attempt, with Locale.US, so English day and month names
				// parse whatever the device's language.
				return new SimpleDateFormat(format, Locale.US).parse(date);
			} catch (ParseException e) {
				// the next form
			}
		}
		return null;
	}
}
