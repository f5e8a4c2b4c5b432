package com.zalvolor.kalilhusarymp3;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with the current track and the repeat and shuffle modes that move it.
 * Its id reads "folder/name" ("Audio583525/playlist_0"): the folder holds its assets and names
 * the screen that owns it.
 */
public class Playlist {

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	/** Whether a screen expands its playlist on its own (AUTOMATIC) or on a refresh (MANUAL). */
	public enum ExpandMode {
		MANUAL,
		AUTOMATIC
	}

	/** Why the playlist moves on: a user's next (MANUAL) or the end of a track (AUTOMATIC). */
	public enum AdvanceMode {
		MANUAL,
		AUTOMATIC
	}

	/**
	 * Track type string of a podcast feed in a screen's _types array: such an entry is expanded
	 * into the feed's episodes. The other type strings are those of {@link AudioItem.Type#of}.
	 */
	static final String TYPE_PODCAST = "podcast";

	public String id;
	public String name;
	public String description;
	public String language;
	public String author;
	public String category;
	public String artwork;
	public String artist;
	public String album;
	public String filePrefix;
	public String descriptionPrefix;
	public String titlePrefix;
	public String trackTypePrefix;
	/** The assets folder the items' asset uris are relative to; null for the assets root. */
	public String folder;
	/** The screen that shows this playlist; its class name contains activityClassFragment. */
	public String activityClassName;
	public String activityClassFragment;
	public ExpandMode expandMode = ExpandMode.MANUAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	final List<AudioItem> items;
	private int currentIndex;
	/** The play order in shuffle mode: order[k] is the index played k-th. */
	private int[] order;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.items = items;
		int slash = id == null ? -1 : id.indexOf('/');
		folder = slash > 0 ? id.substring(0, slash) : null;
		activityClassFragment = id == null ? "" : slash > 0 ? folder : id;
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/** Marks the start of matching a screen's playlist with the service's; nothing to prepare. */
	public static void beginSync() {
	}

	/** True when a track type of the arrays names a podcast feed with a file entry to expand. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_PODCAST.equalsIgnoreCase(types[i].trim()) && files[i].trim().length() > 0) {
				return true;
			}
		}
		return false;
	}

	/** The same playlist (same id), whatever the instance. False for null. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/** This very instance. */
	public boolean sameAs(Object other) {
		return this == other;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at index, null for any index out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The key the cache keeps the item's position under (its uri); null out of range. */
	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** -1 when there is none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index out of range leaves no current item (-1). */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** A new random play order for shuffle mode, starting with the current item. */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			indexes.add(i);
		}
		Collections.shuffle(indexes);
		if (isValidIndex(currentIndex)) {
			indexes.remove(Integer.valueOf(currentIndex));
			indexes.add(0, currentIndex);
		}
		order = new int[indexes.size()];
		for (int k = 0; k < order.length; k++) {
			order[k] = indexes.get(k);
		}
	}

	/**
	 * Moves to the next item of the play order. At the end of a track (AUTOMATIC) repeat one stays
	 * on it; past the last item only repeat all wraps. False when it does not move on.
	 */
	public boolean moveNext(AdvanceMode mode) {
		if (items.isEmpty()) {
			return false;
		}
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int position = position() + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Moves to the previous item of the play order; before the first only repeat all wraps. */
	public boolean movePrevious() {
		if (items.isEmpty()) {
			return false;
		}
		int position = position() - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = items.size() - 1;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** The current item's place in the play order, -1 for none. */
	private int position() {
		if (shuffled()) {
			for (int k = 0; k < order.length; k++) {
				if (order[k] == currentIndex) {
					return k;
				}
			}
			return -1;
		}
		return currentIndex;
	}

	private int indexAt(int position) {
		return shuffled() ? order[position] : position;
	}

	/** In shuffle mode, with a play order for the items (a new one when they changed). */
	private boolean shuffled() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return false;
		}
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		return true;
	}

	/** Builds a screen's playlist: its id and modes, and its tracks from the screen's arrays. */
	public static class PlaylistBuilder {
		public String id;
		public ExpandMode expandMode = ExpandMode.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistBuilder(Context context) {
		}

		/**
		 * Adds one item per entry of the files array, with the title, description and track type
		 * (see {@link AudioItem.Type#of}) at the same position.
		 */
		public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				String type = i < types.length ? types[i] : null;
				items.add(new AudioItem(i < titles.length ? titles[i] : files[i], files[i],
								i < descriptions.length ? descriptions[i] : null, AudioItem.Type.of(type, files[i])));
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(id, new ArrayList<AudioItem>(items));
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.activityClassName = activityClassName;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}
}
