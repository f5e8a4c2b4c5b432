/*
 * Parses an ID3v2 tag at the start of an audio stream into a TrackInfo, for the background lookups
 * built on this generic task. readTags reads the ten-byte header and then the whole tag body. It
 * undoes whole-tag unsynchronisation when needed, skips any extended header, and walks the frame
 * headers. Each readable frame goes to readFrame, which keeps only the title, artist, album,
 * genre, year and comment frames and decodes their strings through text. int32 and synchsafe
 * decode the big-endian sizes used by the different versions.
 */
package com.zalvolor.kalilhusarymp3;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * A background lookup for the track-info dialog, which cancels it when the user cancels its
 * progress dialog: the tags of a file (AssetTrackInfoTask, HttpTrackInfoTask) or the status of a
 * live stream (ShoutcastInfoTask).
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Gets the tags on the main thread: null when the file could not be read or has no ID3v2 tag. */
	public interface TrackInfoListener {
		void onTrackInfo(TrackInfo trackInfo);
	}

	/** Reads the ID3v2 tag (version 2.2, 2.3 or 2.4) at the start of an audio file; null without one. */
	static TrackInfo readTags(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] header = new byte[10];
		data.readFully(header);
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
			return null;
		}
		// Byte 3 is the major version (2, 3 or 4) and byte 5 holds the tag flags; the revision
		// byte 4 is not used.
		int version = header[3];
		int flags = header[5];
		// The size leaves out the ten-byte header and is synchsafe, seven bits per byte, so bytes
		// 0 0 0 0x19 give a 25-byte body.
		byte[] tag = new byte[synchsafe(header, 6)];
		data.readFully(tag);
		// Before 2.4, flag 0x80 unsynchronises the whole tag, so it is undone once here; 2.4 marks
		// this per frame, which is handled below.
		if (version < 4 && (flags & 0x80) != 0) {
			tag = unsynchronise(tag, 0, tag.length);
		}
		int pos = 0;
		if (version > 2 && (flags & 0x40) != 0) {
			// the extended header: its size leaves out the size field in 2.3, not in 2.4
			pos = version == 3 ? 4 + int32(tag, 0) : synchsafe(tag, 0);
		}
		// A 2.2 frame header is a 3-byte id and a 3-byte size; 2.3 and 2.4 use a 4-byte id, a
		// 4-byte size and two flag bytes.
		int headerSize = version == 2 ? 6 : 10;
		TrackInfo info = new TrackInfo();
		// Stops at padding (a zero byte where an id would start), at the end of the tag, or when a
		// huge extended-header size has made pos negative.
		while (pos >= 0 && pos + headerSize <= tag.length && tag[pos] != 0) {
			String id = new String(tag, pos, version == 2 ? 3 : 4, "ISO-8859-1");
			// A 2.2 size is 3 bytes: reading 4 from pos+2 takes the last id byte as the top byte,
			// which the mask drops. 2.3 sizes are plain 32-bit and 2.4 sizes are synchsafe.
			int size = version == 2 ? int32(tag, pos + 2) & 0xFFFFFF : version == 3 ? int32(tag, pos + 4) : synchsafe(tag, pos + 4);
			// Byte 9 is the second flag byte, which holds the format flags; 2.2 frames have none,
			// so their format is 0.
			int format = version == 2 ? 0 : tag[pos + 9];
			pos += headerSize;
			// A zero, negative or past-the-end size means the frame table cannot be followed
			// further, so parsing stops instead of skipping.
			if (size <= 0 || size > tag.length - pos) {
				break;
			}
			int start = pos;
			// pos already points past this frame, so every skip below can simply continue.
			pos += size;
			// compressed or encrypted frames are skipped
			if (version == 3 && (format & 0xC0) != 0 || version == 4 && (format & 0x0C) != 0) {
				continue;
			}
			// A one-byte group id comes before the data: flag 0x20 in 2.3, 0x40 in 2.4.
			if (version == 3 && (format & 0x20) != 0 || version == 4 && (format & 0x40) != 0) {
				start++; // group id
			}
			// The 2.4 data-length indicator puts a 4-byte length before the data.
			if (version == 4 && (format & 0x01) != 0) {
				start += 4; // data length
			}
			// Skips a frame that these prefixes have used up, so readFrame always gets at least
			// its encoding byte.
			if (start >= pos) {
				continue;
			}
			// In 2.4 a frame is unsynchronised when its own 0x02 flag or the tag's 0x80 flag is
			// set; otherwise the data is copied as is.
			byte[] frame = version == 4 && ((format & 0x02) != 0 || (flags & 0x80) != 0)
							? unsynchronise(tag, start, pos) : Arrays.copyOfRange(tag, start, pos);
			readFrame(info, id, frame);
		}
		return info;
	}

	private static void readFrame(TrackInfo info, String id, byte[] frame) throws UnsupportedEncodingException {
		// Each test pairs the 2.3/2.4 id with the 2.2 id; a later frame with the same id
		// overwrites an earlier value.
		if (id.equals("TIT2") || id.equals("TT2")) {
			info.title = text(frame, 1, frame[0]);
		} else if (id.equals("TPE1") || id.equals("TP1")) {
			info.artist = text(frame, 1, frame[0]);
		} else if (id.equals("TALB") || id.equals("TAL")) {
			info.album = text(frame, 1, frame[0]);
		} else if (id.equals("TCON") || id.equals("TCO")) {
			info.genre = text(frame, 1, frame[0]);
		} else if (id.equals("TYER") || id.equals("TYE") || id.equals("TDRC")) {
			String date = text(frame, 1, frame[0]);
			// A 2.4 TDRC timestamp longer than four characters keeps just its first four, the
			// year.
			info.year = date.length() > 4 ? date.substring(0, 4) : date;
		} else if ((id.equals("COMM") || id.equals("COM")) && frame.length > 4) {
			// encoding, language, a short description ended by a null character, then the text
			int step = frame[0] == 1 || frame[0] == 2 ? 2 : 1;
			// Offset 4 skips the encoding byte and the three-byte language code.
			int end = 4;
			// Moves through the description one character width at a time; with step 2 both
			// frame[end] and frame[end+1] must be zero to end it.
			while (end + step <= frame.length && (frame[end] != 0 || frame[end + step - 1] != 0)) {
				end += step;
			}
			// a comment without description is the one meant for people, not a player's data
			if (info.comment == null || end == 4) {
				// The text starts after the terminator; min keeps the offset inside the frame when
				// no terminator was found, which gives an empty string.
				info.comment = text(frame, Math.min(end + step, frame.length), frame[0]);
			}
		}
	}

	/** The first string of a frame from offset, in the frame's text encoding. */
	private static String text(byte[] frame, int offset, int encoding) throws UnsupportedEncodingException {
		// Encoding 0 and any unknown value fall back to ISO-8859-1; for encoding 1, UTF-16 takes
		// the byte order from the text's byte order mark.
		String charset = encoding == 1 ? "UTF-16" : encoding == 2 ? "UTF-16BE" : encoding == 3 ? "UTF-8" : "ISO-8859-1";
		String text = new String(frame, offset, frame.length - offset, charset);
		// A frame may hold several null-separated strings; only the first is returned, trimmed.
		int end = text.indexOf('\0');
		return (end >= 0 ? text.substring(0, end) : text).trim();
	}

	private static int synchsafe(byte[] b, int pos) {
		// Only the low 7 bits of each byte count, so 0x00 0x00 0x02 0x01 gives 2<<7 | 1 = 257.
		return (b[pos] & 0x7F) << 21 | (b[pos + 1] & 0x7F) << 14 | (b[pos + 2] & 0x7F) << 7 | b[pos + 3] & 0x7F;
	}

	private static int int32(byte[] b, int pos) {
		// Plain big-endian: 0x00 0x00 0x01 0x00 gives 256. A set top bit yields a negative value,
		// which the size and pos checks in readTags stop on.
		return (b[pos] & 0xFF) << 24 | (b[pos + 1] & 0xFF) << 16 | (b[pos + 2] & 0xFF) << 8 | b[pos + 3] & 0xFF;
	}

	/** Undoes unsynchronisation: each 0xFF 0x00 pair was 0xFF. */
	private static byte[] unsynchronise(byte[] b, int start, int end) {
		// The output is never longer than the input range, so that is its starting capacity.
		ByteArrayOutputStream out = new ByteArrayOutputStream(end - start);
		for (int i = start; i < end; i++) {
			out.write(b[i]);
			// Drops the zero that follows an 0xFF, so FF 00 E0 becomes FF E0; an 0xFF at the very
			// end is copied unchanged.
			if (b[i] == (byte) 0xFF && i + 1 < end && b[i + 1] == 0) {
				i++;
			}
		}
		return out.toByteArray();
	}
}
