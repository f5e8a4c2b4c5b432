/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in a private SharedPreferences file, so other components can poll it through
 * readStatus and the isX helpers without binding to the service. The static currentPlaylist is
 * shared across service instances: a successful load or expansion replaces it, and EXPAND and SAVE
 * read it. A CANCEL intent is acted on in onStartCommand on the main thread, where it flags the
 * running PlaylistFile or PlaylistExpander that the worker thread checks afterwards.
 */
package com.zalvolor.kalilhusarymp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast38607_PlaylistManager extends IntentService {
	/**
	 * The status is stored under STATUS_KEY in this preferences file; getPreferencePrefix gives
	 * the same name followed by a dot.
	 */
	public static final String PLAYLIST_PREFS_NAME = "com.zalvolor.kalilhusarymp3.Podcast38607.PlaylistManager";
	public static String getPreferencePrefix() {return PLAYLIST_PREFS_NAME + ".";}
	public static final String STATUS_KEY = "STATUS";
	public static final String EXTRA_FILENAME = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.STATUS";
	public static final String ACTION_LOAD =
					"com.zalvolor.kalilhusarymp3.Podcast38607.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
					"com.zalvolor.kalilhusarymp3.Podcast38607.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILES_RES_ID =
					"com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
					"com.zalvolor.kalilhusarymp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
					"com.zalvolor.kalilhusarymp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
					"com.zalvolor.kalilhusarymp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String ACTION_CANCEL =
					"com.zalvolor.kalilhusarymp3.Podcast38607.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE =
					"com.zalvolor.kalilhusarymp3.Podcast38607.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED =
					"com.zalvolor.kalilhusarymp3.Podcast38607.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
					"com.zalvolor.kalilhusarymp3.Podcast38607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
					"com.zalvolor.kalilhusarymp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS =
					"com.zalvolor.kalilhusarymp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String BROADCAST_ERROR =
					"com.zalvolor.kalilhusarymp3.Podcast38607.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED =
					"com.zalvolor.kalilhusarymp3.Podcast38607.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
					"com.zalvolor.kalilhusarymp3.Podcast38607.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * This is volatile because the worker thread writes it and onDestroy reads it on the main
	 * thread; setStatus keeps it equal to the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * It is static, so a loaded or expanded playlist outlives the service, which stops after its
	 * queue empties, and later EXPAND or SAVE intents can use it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * cancel whatever object the worker thread last stored here.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;

	public Podcast38607_PlaylistManager() {
		super("Podcast38607_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any file that opens without
	 * failing is read.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(Podcast38607_PlaylistManager.ACTION_LOAD, null, context,
						Podcast38607_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. A cancelled
	 * open leaves the status at LOADING. The file counts as stale only when maxAge > 0,
	 * and a timestamp in the future is also stale. Example: maxAge 86400000 and a file saved 25
	 * hours ago gives 90000000 > 86400000, so the status is STALE and nothing is read.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge_millisecs) {
		Playlist p = null;
		// Each load gets a new PlaylistFile in the shared field, so a cancel arriving during open
		// reaches this read.
		playlistFile = new Playlist.PlaylistFile();
		final long now = System.currentTimeMillis();
		if (playlistFile != null) {
			try {
				playlistFile.open(this, fileName);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// nothing is read
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else if (maxAge_millisecs > 0 && (now - playlistFile.timestamp < 0 ||
								now - playlistFile.timestamp >
												maxAge_millisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					p = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(p);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * It returns UNKNOWN when the key is absent. Any other stored value must be a PlaylistStatus
	 * constant name, or valueOf throws IllegalArgumentException; writeStatus only ever stores
	 * name().
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(
						Podcast38607_PlaylistManager.PLAYLIST_PREFS_NAME,
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Podcast38607_PlaylistManager.STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.
							getString(Podcast38607_PlaylistManager.STATUS_KEY,
											PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component holding a ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING
						|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING
						|| status == PlaylistStatus.EXPANDING;
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override public void onDestroy() {
		// A save is left to finish, while an in-progress read or write is marked CANCELLED.
		if(status != PlaylistStatus.SAVING) {
			if(playlistFile != null && (playlistFile.isReading() ||
							playlistFile.isWriting()))
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() ||
						playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the file is touched, so isLoadingOrExpanding reports
				// true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file older than one day counts as stale; createLoadIntent
				// sends 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								86400000);// one day in milliseconds
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load and takes priority over a result. It
					// is reported as CANCELLED_LOADING through the error broadcast, which carries
					// the filename.
					if (cancelled || (playlistFile != null &&
									playlistFile.isCancelled()
									|| (playlistExpander !=
									null &&
									playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else
						if (p != null)
							broadcastPlaylistLoaded(p,filename);
						else
							broadcastPlaylistNotLoaded(filename);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion needs a current playlist; without one, the else branch reports
				// ERROR_EXPANDING with neither a filename nor an id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				Playlist playlist = currentPlaylist;
				String pId = null;

				if (playlist != null) {
					pId = playlist.id;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					String filename = null;
					// Each resource id must name a string array, because getStringArray throws
					// Resources.NotFoundException for 0 or any unknown id.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId =
									intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
													0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
									0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist later rejects it and reports
					// ERROR_SAVING.
					boolean save = !"".
									equals(filename)
									&&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
													false);

					// A cancel that arrived before the build starts returns here without creating
					// an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
						return;
					} else if (playlist != null){
						Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field before addTracks runs, so
							// onStartCommand or onDestroy can cancel it mid-build.
							playlistExpander = new Playlist.PlaylistExpander(
											playlist.id,
											playlist.name);
							if (playlistExpander != null) {
								final String[] files =
												res.getStringArray(filesResId);
								final String[] titles =
												res.getStringArray(titlesResId);
								final String[] descriptions =
												res.getStringArray(descriptionsResId);
								final String[] trackTypes =
												res.getStringArray(trackTypesResId);
								// The source playlist's metadata is copied, so the expanded
								// playlist keeps its author, category, description, artwork and
								// activity class.
								playlistExpander.author =
												playlist.author;
								playlistExpander.category =
												playlist.category;
								playlistExpander.description =
												playlist.description;
								playlistExpander.artwork =
												playlist.artwork;
								playlistExpander.activityClassName =
												playlist.activityClassName;
								p = playlistExpander.addTracks(files,
											titles,
											descriptions,
											trackTypes).build();
							}
						}
					}
					// A cancelled expander wins over a built result, and the error broadcast
					// carries the playlist id.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pId);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, the broadcast and currentPlaylist get the expanded one.
						AudioService.onPlaylistExpanded(p);
						if (p != null) {
							broadcastPlaylistExpanded(p);
						}
						// The save runs on the same worker thread after the expanded broadcast, so
						// the status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued. A CANCEL takes effect here because
	 * onHandleIntent would only reach it after the current request ends. The CANCEL intent is
	 * still passed to super, and onHandleIntent ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags,
																			int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// cancel any running load, save or expansion
				if (playlistFile != null)
					playlistFile.state =	Playlist.PlaylistFile.FileState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Success returns early after the SAVED broadcast. Rejected input or an IOException falls
	 * through to ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The new file object replaces the shared field while the status is SAVING, so
			// onDestroy leaves this write running.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// LocalBroadcastManager delivers only to receivers registered in this process.
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist p, String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see the
		// new playlist.
		currentPlaylist = p;
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing was loaded, such as NOT_FOUND, STALE or
		// ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist p) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = p;
		intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// The filename and id extras are added only when present, so receivers must allow for
		// either being missing.
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field and the preference are updated together, so readStatus agrees with this
		// instance.
		writeStatus(STATUS_KEY, status);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs =
						getSharedPreferences(PLAYLIST_PREFS_NAME,
										Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
}
