/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time. Each step's state is written both to a volatile field and to private
 * SharedPreferences, so other components can poll it through the static helpers. Results go out as
 * local broadcasts. The static loadedPlaylist links the actions: LOAD fills it, EXPAND reads and
 * replaces it, and SAVE writes it out. CANCEL is acted on in onStartCommand on the main thread,
 * which sets flags that the busy worker then checks.
 */
package com.zalvolor.kalilhusarymp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio583525_PlaylistManager extends IntentService {

	/**
	 * Replaced by every load and save. It is volatile because onStartCommand and onDestroy read it
	 * on the main thread to cancel the worker's current read or write.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared across service instances and outlives a single intent. It is also
	 * reachable through getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Once CANCEL sets this, it stays true for the rest of this service instance's life. Any LOAD
	 * or EXPAND that the instance handles afterwards then reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted STATUS value. broadcastError and the not-loaded broadcast read it, so
	 * setStatus must run before they do.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio583525_PlaylistManager() {
		super("Audio583525_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent that omits the
	 * extra falls back to 86400000 ms, which is 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.zalvolor.kalilhusarymp3.Audio583525.PlaylistManager.action.LOAD", null, context, Audio583525_PlaylistManager.class);
		intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Action and broadcast names start with this prefix. Extra keys use the shorter
	 * "com.zalvolor.kalilhusarymp3.PlaylistManager.extra." prefix instead.
	 */
	public static String getActionPrefix() {
		return "com.zalvolor.kalilhusarymp3.Audio583525.PlaylistManager.";
	}

	/**
	 * Returns a playlist only when the file opens, is not cancelled or failed, and passes the age
	 * check; status is then FRESH. Every other path returns null, with status NOT_FOUND, STALE or
	 * ERROR_LOADING. A plain cancel leaves status as LOADING, and the caller detects it through
	 * fileLoader.isCancelled().
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		fileLoader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (fileLoader != null) {
			try {
				// The clock is read before open, so time spent opening the file does not count
				// toward the file's age.
				long current_date_millisecs = System.currentTimeMillis();
				fileLoader.open(this, filename);
				if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
					if (fileLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age_millisecs = current_date_millisecs - fileLoader.timestamp;
					// For example, with timestamp 1000, now 5000 and max 3000, the age is 4000,
					// which exceeds 3000, so the result is STALE. A negative age, meaning the
					// timestamp is later than now, is also treated as stale.
					if (max_age_millisecs > 0 && (age_millisecs < 0 || age_millisecs > max_age_millisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent stores
						// loadedPlaylist and sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename never reaches the writer. Those inputs give
	 * ERROR_SAVING and an error broadcast that has no playlist id.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audio583525_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Lets code without a service instance read the last persisted state. It returns UNKNOWN when
	 * no status has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.zalvolor.kalilhusarymp3.Audio583525.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String status_value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(status_value);
			}
		}
		return status;
	}

	/**
	 * commit() writes synchronously, so a readStatus call right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus the_status) {
		status = the_status;
		putStatus("STATUS", the_status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.zalvolor.kalilhusarymp3.Audio583525.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.zalvolor.kalilhusarymp3.Audio583525.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The STATUS extra comes from the current status field, so each caller sets the matching error
	 * status first. A null filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction("com.zalvolor.kalilhusarymp3.Audio583525.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlist_id != null) {
			intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * All three helpers go through readStatus, so they reflect whatever state was last persisted,
	 * even when no service is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a read or write that belongs to a load or
		// expand is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null) {
				if (fileLoader.isReading() || fileLoader.isWriting()) {
					fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called on the worker thread, one intent at a time. A CANCEL intent arrives here only
		// after onStartCommand has already acted on it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zalvolor.kalilhusarymp3.Audio583525.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILENAME");
				long max_age_millisecs = intent.getLongExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loaded_playlist = loadPlaylist(filename, max_age_millisecs);
					// Any of three sources can mark the load cancelled: the service flag, the file
					// loader or a leftover expander. Cancellation takes precedence even when a
					// playlist was read.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded_playlist != null) {
						if (loaded_playlist != null) {
							Intent loaded = new Intent();
							loaded.setAction("com.zalvolor.kalilhusarymp3.Audio583525.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so a receiver that calls
							// getLoadedPlaylist gets this playlist.
							loadedPlaylist = loaded_playlist;
							loaded.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILENAME", filename);
							loaded.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.PLAYLIST_ID", loaded_playlist.id);
							broadcastManager.sendBroadcast(loaded);
						}
					} else {
						Intent no_loaded = new Intent();
						no_loaded.setAction("com.zalvolor.kalilhusarymp3.Audio583525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						no_loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist left behind, for example NOT_FOUND
						// or STALE, so receivers can tell why nothing loaded.
						no_loaded.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.STATUS", status.name());
						no_loaded.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(no_loaded);
					}
				}
			} else if ("com.zalvolor.kalilhusarymp3.Audio583525.PlaylistManager.action.EXPAND".equals(action)) {
				// Expands the playlist loaded earlier, using four parallel string-array resources
				// whose ids come from the intent. The ids default to 0 when an extra is absent, so
				// callers supply all four.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				Playlist expanded_playlist = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlist_id = playlist.id;
					int files_res_id = intent.getIntExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id = intent.getIntExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_id = intent.getIntExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_res_id = intent.getIntExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test. With the flag set,
					// savePlaylist then reports ERROR_SAVING for it.
					boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Returns early without building an expander, so no resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files_to_expand = resources.getStringArray(files_res_id);
								String[] titles_to_expand = resources.getStringArray(titles_res_id);
								String[] descriptions_to_expand = resources.getStringArray(descriptions_res_id);
								String[] track_types_to_expand = resources.getStringArray(track_types_res_id);
								// Copies the metadata that the expander's constructor does not
								// take, so the built playlist keeps it.
								expander.description = playlist.description;
								expander.language = playlist.language;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.activityClassName = playlist.activityClassName;
								expanded_playlist = expander.addTracks(files_to_expand, titles_to_expand, descriptions_to_expand, track_types_to_expand).build();
							}
						}
					}

					// expander.cancel() from the main thread can land during addTracks or build;
					// in that case the result is reported as cancelled even if a playlist was
					// built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (expanded_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The listener gets the expanded playlist, which has replaced loadedPlaylist.
						loadedPlaylist = expanded_playlist;
						AudioService.onPlaylistExpanded(expanded_playlist);
						if (expanded_playlist != null) {
							Intent expanded = new Intent();
							expanded.setAction("com.zalvolor.kalilhusarymp3.Audio583525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							expanded.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);
							broadcastManager.sendBroadcast(expanded);
						}
						// Saving happens only after the expanded broadcast has gone out, and it
						// reports its own SAVED or ERROR_SAVING status.
						if (save_after_expanding) {
							savePlaylist(expanded_playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
			} else if ("com.zalvolor.kalilhusarymp3.Audio583525.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever loadedPlaylist holds at this moment, which may be the expanded
				// playlist or one set through setLoadedPlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.zalvolor.kalilhusarymp3.Audio583525.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each start request arrives, before the intent is queued. This
		// lets CANCEL take effect while the worker is still busy. stopSelf then leads to
		// onDestroy, which cancels again wherever state allows.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.zalvolor.kalilhusarymp3.Audio583525.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues the intent, including CANCEL, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
