/*
 * Describes one playlist track and how to reach it. Type decides whether it plays from the app's
 * assets, a device path or a URL, and whether it can be downloaded. Items travel between
 * components as Parcelables, and two items count as the same track when both uri and title match.
 */
package com.zalvolor.kalilhusarymp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: an asset of the app, a local file, a remote file or a live stream. */
public class AudioItem implements Parcelable {

	/** The kind of an item, named in the playlist arrays by a type string (see {@link #of(String, String)}). */
	public enum Type {
		ASSET,
		LOCAL_FILE,
		REMOTE_FILE,
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * The kind a track type string names: "asset", "file", "remote", "stream". Any other
		 * string (empty too) takes the kind from the uri: http(s) remote, a path local, else asset.
		 */
		public static Type of(String typeString, String uri) {
			// Trimmed and lowercased, so " File " counts as "file"; null acts as empty.
			String type = typeString == null ? "" : typeString.trim().toLowerCase();
			if ("asset".equals(type)) return ASSET;
			if ("file".equals(type)) return LOCAL_FILE;
			if ("remote".equals(type)) return REMOTE_FILE;
			if ("stream".equals(type)) return LIVE_STREAM;
			String u = uri == null ? "" : uri.toLowerCase();
			if (u.startsWith("http://") || u.startsWith("https://")) return REMOTE_FILE;
			if (u.startsWith("/") || u.startsWith("file:")) return LOCAL_FILE;
			return ASSET;
		}
	}

	public String title;
	/** The asset path (under the playlist's folder), file path or URL. */
	public String uri;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String author;
	/** The publication date as given (an RSS pubDate for podcast episodes). */
	public String pubDate;
	/**
	 * Stays 0 unless set; the constructor leaves it and the tag fields untouched.
	 */
	public int durationSeconds;
	public Type type;

	public AudioItem(String title, String uri, String description, Type type) {
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.type = type;
	}

	/** An item that matches no item of any playlist. */
	public static AudioItem emptyItem() {
		// Empty strings rather than nulls, so callers can read title and uri without null checks.
		return new AudioItem("", "", "", Type.ASSET);
	}

	public boolean isRemote() {
		return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isLocal() {
		return type == Type.LOCAL_FILE;
	}

	/** A remote file, which can be downloaded into the cache (a live stream cannot). */
	public boolean isDownloadable() {
		return type == Type.REMOTE_FILE;
	}

	/** The same track: same uri and title. False for null. */
	public boolean isSameItem(AudioItem other) {
		// TextUtils.equals treats two nulls as equal, so items with null uri and title match each
		// other.
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	/** {@link #isSameItem} for items that may be null: two nulls are not the same item. */
	public static boolean areSameItem(AudioItem a, AudioItem b) {
		return a != null && a.isSameItem(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The field order here must match the reads in createFromParcel exactly.
		out.writeString(title);
		out.writeString(uri);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(author);
		out.writeString(pubDate);
		out.writeInt(durationSeconds);
		// Written by name, so type must be non-null here or name() throws.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// type stays null until the last read; the first three reads fill title, uri and
			// description in write order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.author = in.readString();
			item.pubDate = in.readString();
			item.durationSeconds = in.readInt();
			// valueOf throws for a name that Type doesn't hold.
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
