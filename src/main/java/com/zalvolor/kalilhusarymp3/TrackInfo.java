/*
 * Holds the six text tags read from one audio file, as plain public fields that readTags fills one
 * frame at a time.
 */
package com.zalvolor.kalilhusarymp3;

/** The tags of one audio file; a field is null when the file's tag lacks it. */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	public String year;
	public String comment;
	public String genre;
}
