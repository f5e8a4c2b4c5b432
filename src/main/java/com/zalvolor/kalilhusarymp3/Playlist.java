/*
 * Holds a playlist's tracks, current index and modes, and steps through them either in index order
 * or through a shuffled play order that is rebuilt when the item count changes. PlaylistBuilder
 * makes a playlist from a screen's resource arrays. PlaylistExpander does the same but fetches
 * podcast feeds and turns each into episodes. PlaylistFile saves a playlist as JSON in private
 * storage and reads it back. The folder part of the id both locates asset files and matches the
 * owning screen's class name.
 */
package com.zalvolor.kalilhusarymp3;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

	/**
	 * Package-visible so PlaylistFile.write can read it. The constructor keeps the list it is
	 * given, and the builders each pass a list of their own.
	 */
	final List<AudioItem> items;
	private int currentIndex;
	/** The play order in shuffle mode: order[k] is the index played k-th. */
	private int[] order;

	/**
	 * Example: id "Audio583525/playlist_0" has its slash at 11, so folder and
	 * activityClassFragment are both "Audio583525". An id with no slash, or one starting with a
	 * slash, has no folder and uses the whole id as the fragment. A null id gives an empty
	 * fragment.
	 */
	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.items = items;
		int slash = id == null ? -1 : id.indexOf('/');
		folder = slash > 0 ? id.substring(0, slash) : null;
		activityClassFragment = id == null ? "" : slash > 0 ? folder : id;
		// An empty list starts with no current item (-1), any other list with its first item.
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/** The path of an asset item in the app's assets: under the playlist's folder, if it has one. */
	public String getAssetPath(AudioItem item) {
		// Example: folder "Audio583525" and uri "song.mp3" give "Audio583525/song.mp3"; with no
		// folder the uri is used unchanged.
		return TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
	}

	/** Marks the start of matching a screen's playlist with the service's; nothing to prepare. */
	public static void beginSync() {
	}

	/** True when a track type of the arrays names a podcast feed with a file entry to expand. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// Pairs are read only up to the shorter array. Type matching ignores case and surrounding
		// spaces, and an entry with a blank file never counts.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_PODCAST.equalsIgnoreCase(types[i].trim()) && files[i].trim().length() > 0) {
				return true;
			}
		}
		return false;
	}

	/** The same playlist (same id), whatever the instance. False for null. */
	public boolean isSamePlaylist(Playlist other) {
		// Two playlists whose ids are both null count as the same.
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
			// Matching uses AudioItem.isSameItem; when items repeat, the first match wins.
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
		// Example: on a three-item list, 5 or -2 clears the current item instead of clamping to an
		// end.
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
		// The current item is moved to the front, so the new order begins with what is playing and
		// the next moves reach the others. With no current item the order stays fully random.
		if (isValidIndex(currentIndex)) {
			indexes.remove(Integer.valueOf(currentIndex));
			indexes.add(0, currentIndex);
		}
		// The length of this array is what shuffled() compares with the item count to tell whether
		// the order is stale.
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
		// Only an automatic advance repeats a track; a user's next still moves on in repeat-one
		// mode. Here the method returns true with the index unchanged.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// With no current item, position() is -1, so this starts at the first place of the play
		// order. Example: three items with the current one at place 2 give place 3, past the end;
		// OFF and ONE_TRACK stop there and ALL_TRACKS wraps to place 0.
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
		// With no current item this is -2, so only ALL_TRACKS moves, and it moves to the last
		// place.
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
		// A missing order, or one sized for a different item count, is rebuilt on first use. An
		// order of the right length is reused even if it was built before the mode last changed.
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
		/**
		 * Each fromResources call appends to this list. build copies it, so later calls do not
		 * change a playlist already built.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		/**
		 * The context is not kept; resources are read in fromResources.
		 */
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
				// Shorter titles, descriptions or types arrays are allowed. A missing title falls
				// back to the file entry, and a missing description or type becomes null; Type.of
				// receives the null type together with the file.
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
			// A shuffled playlist gets its play order at once, starting with index 0, the current
			// item of any non-empty list.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * A playlist saved as JSON, with the time it was written, in the app's private files: open
	 * reads a file and its timestamp, readPlaylist then gives its playlist, write saves one.
	 */
	public static class PlaylistFile {
		public enum FileState {
			IDLE,
			READING,
			WRITING,
			DONE,
			FAILED,
			CANCELLED
		}

		/** Set to CANCELLED from another thread, it stops a read. */
		public volatile FileState state = FileState.IDLE;
		/** When the file was written, in milliseconds since the epoch. */
		public long timestamp;
		/**
		 * Null when the file is only read; write needs the playlist passed to the one-argument
		 * constructor.
		 */
		private final Playlist playlist;
		/**
		 * Set by open and used by readPlaylist, so readPlaylist needs an open call first.
		 */
		private JSONObject json;

		/** A file to read. */
		public PlaylistFile() {
			this(null);
		}

		/** A file to write the playlist to. */
		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file: a missing one throws FileNotFoundException, one that is not a playlist file fails. */
		public void open(Context context, String filename) throws IOException {
			state = FileState.READING;
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				// A cancel is checked between chunks and stops the read early. Whatever the parse
				// below then gives, end keeps the state CANCELLED.
				for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			try {
				// Content that is not JSON, or has no numeric timestamp, marks the file FAILED
				// instead of throwing. An IOException from reading still goes to the caller.
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				end(FileState.DONE);
			} catch (JSONException e) {
				end(FileState.FAILED);
			}
		}

		/** The playlist of the file open has read. */
		public Playlist readPlaylist(Context context) throws IOException {
			try {
				// Missing JSON keys, such as the items array, an item's type or a mode name, come
				// back to the caller as an IOException.
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(text(o, "title"), text(o, "uri"), text(o, "description"),
									AudioItem.Type.valueOf(o.getString("type")));
					item.artist = text(o, "artist");
					item.album = text(o, "album");
					item.year = text(o, "year");
					item.author = text(o, "author");
					item.pubDate = text(o, "pubDate");
					// optInt gives 0 for a missing or non-numeric duration.
					item.durationSeconds = o.optInt("durationSeconds");
					items.add(item);
				}
				// The constructor derives folder and activityClassFragment from the saved id and
				// makes the first item current. Neither the current index nor a shuffle order is
				// stored in the file.
				Playlist p = new Playlist(text(json, "id"), items);
				p.name = text(json, "name");
				p.description = text(json, "description");
				p.language = text(json, "language");
				p.author = text(json, "author");
				p.category = text(json, "category");
				p.artwork = text(json, "artwork");
				p.artist = text(json, "artist");
				p.album = text(json, "album");
				p.filePrefix = text(json, "filePrefix");
				p.descriptionPrefix = text(json, "descriptionPrefix");
				p.titlePrefix = text(json, "titlePrefix");
				p.trackTypePrefix = text(json, "trackTypePrefix");
				p.activityClassName = text(json, "activityClassName");
				p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				return p;
			} catch (JSONException e) {
				throw new IOException(e.toString());
			}
		}

		/** Writes the playlist with the time now. */
		public void write(Context context, String filename) throws IOException {
			state = FileState.WRITING;
			byte[] bytes;
			try {
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					// JSONObject.put leaves out a key whose value is null, and text() reads a
					// missing key back as null, so null fields survive the round trip.
					items.put(new JSONObject().put("title", item.title).put("uri", item.uri)
									.put("description", item.description).put("artist", item.artist)
									.put("album", item.album).put("year", item.year).put("author", item.author)
									.put("pubDate", item.pubDate).put("durationSeconds", item.durationSeconds)
									.put("type", item.type.name()));
				}
				bytes = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", playlist.id)
								.put("name", playlist.name).put("description", playlist.description)
								.put("language", playlist.language).put("author", playlist.author)
								.put("category", playlist.category).put("artwork", playlist.artwork)
								.put("artist", playlist.artist).put("album", playlist.album)
								.put("filePrefix", playlist.filePrefix).put("descriptionPrefix", playlist.descriptionPrefix)
								.put("titlePrefix", playlist.titlePrefix).put("trackTypePrefix", playlist.trackTypePrefix)
								.put("activityClassName", playlist.activityClassName)
								.put("expandMode", playlist.expandMode.name()).put("repeatMode", playlist.repeatMode.name())
								.put("shuffleMode", playlist.shuffleMode.name()).put("items", items)
								.toString().getBytes("UTF-8");
			} catch (JSONException e) {
				end(FileState.FAILED);
				throw new IOException(e.toString());
			}
			// Opened only after the JSON is built, because MODE_PRIVATE replaces the file's old
			// contents; a build failure leaves an existing file as it was.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			end(FileState.DONE);
		}

		public boolean isReading() {
			return state == FileState.READING;
		}

		public boolean isWriting() {
			return state == FileState.WRITING;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == FileState.FAILED;
		}

		/** A cancel stays. */
		private synchronized void end(FileState end) {
			if (state != FileState.CANCELLED) {
				state = end;
			}
		}

		private static String text(JSONObject o, String key) {
			// isNull is true both for a missing key and for JSON null, so both come back as Java
			// null instead of as text.
			return o.isNull(key) ? null : o.optString(key);
		}
	}

	/**
	 * Builds a screen's expanded playlist from its four arrays, with the fields copied from the
	 * seed playlist. A track entry becomes one item; an entry of type "podcast" is an RSS feed,
	 * fetched over HTTP, and becomes one item per episode. cancel() may come from another thread.
	 */
	public static class PlaylistExpander {
		/**
		 * Moves only forward: PENDING to RUNNING to DONE through moveTo, or to CANCELLED at any
		 * point through cancel. A second build finds the state no longer PENDING and returns null.
		 */
		private enum State {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		private final String id;
		public String name;
		public String description;
		public String language;
		public String author;
		public String category;
		public String artwork;
		public String artist;
		public String album;
		public String activityClassName;
		public String filePrefix;
		public String descriptionPrefix;
		public String titlePrefix;
		public String trackTypePrefix;
		/**
		 * Empty until addTracks is called, so a build with no tracks gives an empty playlist; the
		 * other three arrays must be set before any entry is read.
		 */
		private String[] files = new String[0];
		private String[] titles;
		private String[] descriptions;
		private String[] types;
		private volatile State state = State.PENDING;
		/**
		 * The feed connection being read, kept so cancel can disconnect it from another thread;
		 * connect and cancel both guard it with this object's lock.
		 */
		private HttpURLConnection connection;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** The entries of a screen's arrays, at the same position in each. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		/** The expanded playlist; null when a feed cannot be read or on a cancel. */
		public Playlist build() {
			// Only one build runs per expander, and a build that starts after a cancel returns at
			// once.
			if (!moveTo(State.PENDING, State.RUNNING)) {
				return null;
			}
			List<AudioItem> items = new ArrayList<AudioItem>();
			try {
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					// The type is trimmed here, but the file only for podcast entries. A missing
					// type is null and never counts as a podcast.
					String type = i < types.length ? types[i].trim() : null;
					if (TYPE_PODCAST.equalsIgnoreCase(type)) {
						addEpisodes(files[i].trim(), items);
					} else {
						items.add(new AudioItem(i < titles.length ? titles[i] : files[i], files[i],
										i < descriptions.length ? descriptions[i] : null, AudioItem.Type.of(type, files[i])));
					}
				}
			} catch (Exception e) {
				// A feed that cannot be read or parsed; after a cancel, a fetch cut short (the
				// JDK's connection may end one in a RuntimeException).
				if (!isCancelled()) {
					e.printStackTrace();
				}
				items = null;
			}
			// A cancel during the loop leaves the state CANCELLED, so this transition fails and
			// any items gathered are dropped.
			if (!moveTo(State.RUNNING, State.DONE) || items == null) {
				return null;
			}
			// The id goes through the Playlist constructor, so folder and fragment follow from it;
			// the three modes keep their defaults.
			Playlist playlist = new Playlist(id, items);
			playlist.name = name;
			playlist.description = description;
			playlist.language = language;
			playlist.author = author;
			playlist.category = category;
			playlist.artwork = artwork;
			playlist.artist = artist;
			playlist.album = album;
			playlist.activityClassName = activityClassName;
			playlist.filePrefix = filePrefix;
			playlist.descriptionPrefix = descriptionPrefix;
			playlist.titlePrefix = titlePrefix;
			playlist.trackTypePrefix = trackTypePrefix;
			return playlist;
		}

		/** Adds one remote item per RSS item with an enclosure. */
		private void addEpisodes(String url, List<AudioItem> items) throws IOException, XmlPullParserException {
			HttpURLConnection feed = connect(url);
			try {
				XmlPullParser parser = Xml.newPullParser();
				// Tags by their names as written ("itunes:duration").
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(feed.getInputStream(), null);
				AudioItem episode = null;
				// Events are scanned flat, and fields are taken only inside an item, so the
				// channel's own title, description and author are skipped.
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
						episode = new AudioItem(null, null, null, AudioItem.Type.REMOTE_FILE);
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						// An item with no enclosure url, such as a text-only post, is dropped.
						if (episode.uri != null) {
							items.add(episode);
						}
						episode = null;
					} else if (event == XmlPullParser.START_TAG && episode != null) {
						if ("enclosure".equals(tag)) {
							episode.uri = parser.getAttributeValue(null, "url");
						} else if ("title".equals(tag)) {
							// nextText moves the parser to the element's end tag, so the text is
							// not met again as an event.
							episode.title = parser.nextText();
						} else if ("description".equals(tag)) {
							episode.description = parser.nextText();
						} else if ("pubDate".equals(tag)) {
							episode.pubDate = parser.nextText();
						} else if ("itunes:duration".equals(tag)) {
							episode.durationSeconds = seconds(parser.nextText());
						} else if ("itunes:author".equals(tag) || "author".equals(tag)) {
							episode.author = parser.nextText();
						}
					}
				}
			} finally {
				feed.disconnect();
			}
		}

		/** "1:02:03", "62:03" or "3723" as seconds; 0 when it is none of them. */
		private static int seconds(String duration) {
			int seconds = 0;
			try {
				for (String part : duration.trim().split(":")) {
					// Each colon-separated part shifts the total up one base-60 place. Example:
					// "1:02:03" gives (1*60+2)*60+3 = 3723, and "62:03" gives the same.
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}

		private synchronized HttpURLConnection connect(String url) throws IOException {
			// Checked under the same lock cancel takes: a cancel that comes first stops the fetch
			// here, and one that comes later finds this connection to disconnect.
			if (isCancelled()) {
				throw new IOException("Cancelled");
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			return connection;
		}

		/** Stops the expansion and a fetch under way. */
		public void cancel() {
			HttpURLConnection feed;
			// The state and the connection are swapped and read together under the lock;
			// disconnect is called only after the lock is released.
			synchronized (this) {
				state = State.CANCELLED;
				feed = connection;
			}
			if (feed != null) {
				feed.disconnect();
			}
		}

		private synchronized boolean moveTo(State from, State to) {
			// Synchronized so the test and the set form one step against cancel, which writes the
			// state under the same lock.
			if (state != from) {
				return false;
			}
			state = to;
			return true;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
