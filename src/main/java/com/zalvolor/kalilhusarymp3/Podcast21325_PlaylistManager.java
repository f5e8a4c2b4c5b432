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

/**
 * IntentService that asychronously performs playlist-related operations.
 */
public class Podcast21325_PlaylistManager extends IntentService {
	/**
	 * Action to load a playlist
	 * 
	 * Expects the extra {@link EXTRA_FILENAME} specifying the playlist to load.
	 */
	public static final String ACTION_LOAD = "com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.action.LOAD";

	/**
	 * Action to build a playlist
	 * 
	 * If expects the following extras:
	 *   {@link EXTRA_FILES_RES_ID}
	 *   {@link EXTRA_TITLES_RES_ID}
	 *   {@link EXTRA_DESCRIPTIONS_RES_ID}
	 *   {@link EXTRA_TRACK_TYPES_RES_ID}
	 *   {@link EXTRA_FILENAME} (optional)
	 *   {@link EXTRA_SAVE_AFTER_EXPANDING} (optional)
	 */
	public static final String ACTION_EXPAND = "com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.action.EXPAND";

	/**
	 * Action to save a playlist
	 * 
	 * If expects the following extras:
	 *   {@link EXTRA_FILENAME}
	 */
	public static final String ACTION_SAVE = "com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.action.SAVE";

	/**
	 * Action cancel the service
	 * 
	 * This must be sent via {@link Context#startService(Intent)}
	 * 
	 * It will cause the service to stop processing the current request
	 * and shutdown.
	 */
	public static final String ACTION_CANCEL = "com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast sent when a playlist has been saved
	 */
	public static final String ACTION_PLAYLIST_SAVED = "com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast sent when an operation failed or was cancelled
	 */
	public static final String ACTION_ERROR = "com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.broadcast.ERROR";

	/**
	 * Broadcast sent when a playlist has been loaded
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast sent when a playlist could not be loaded
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast sent when a playlist has been expanded
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = "com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * The filename of the playlist JSON file
	 */
	public static final String EXTRA_FILENAME = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILENAME";

	/**
    * The maximum age of the playlist in milliseconds (if specified).
    *
    * If the playlist is older than the specified age then the playlist will
    * not be loaded and will be reported as STALE.
    * 
    * The default is 24 hours.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

   /**
	 * The ID of the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The resource ID of a string array that contains the list of audio files.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * The resource ID of a string array that contains the titles of the audio
	 * files.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * The resource ID of a string array that contains the descriptions of the
	 * audio files.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
    * The resource ID of a string array that contains the track types of the
    * audio files.
    */
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
    * Whether the expanded playlist should be saved.
    */
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The status of the playlist manager
	 */
	public static final String EXTRA_STATUS = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.STATUS";

	/**
	 * Name of the shared preferences holding the status
	 */
	private static final String PlaylistManagerPrefs = "com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager";

	/**
	 * Static, so it outlives one service instance: load and expand replace it, and ACTION_SAVE
	 * writes whatever it holds, which may be null.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile. Nothing here clears it, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrored into shared preferences by setStatus, so the static isLoading, isSaving and
	 * isExpanding checks can read it without an instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
	 * worker thread is using them.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;

	/**
	 * Create a new Podcast21325_PlaylistManager instance
	 */
	public Podcast21325_PlaylistManager() {
		super("Podcast21325_PlaylistManager");
	}

	/**
	 * Returns an intent that can be used with the startService()
	 * 
	 * Using this intent causes the name of the playlist file to be placed in
	 * {@link EXTRA_FILENAME}. No maximum age is applied.
	 * 
	 * @param ctx    The application context used to construct the intent
	 * @param filename The filename of the playlist file
	 * @return An intent that can be used to load the specified playlist file.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
	  // A max age of 0 turns the staleness check in loadPlaylist off. Without this extra,
	  // ACTION_LOAD uses 24 hours.
	  Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast21325_PlaylistManager.class);
	   intent.putExtra(EXTRA_FILENAME, filename);
	   intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

   // Attempts to load the specified filename
   // Returns null if unable to load the playlist.
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;

      playlistStore = new Playlist.PlaylistFile();

		if (playlistStore != null) {
		   try {
		      long now = System.currentTimeMillis();

		      // A FileNotFoundException from here becomes NOT_FOUND. If the open fails without
		      // throwing, the status is ERROR_LOADING; if it is cancelled, null is returned and the
		      // caller reports the cancel.
		      playlistStore.open(this, filename);
   
            // Only continue if the file was neither cancelled nor failed
		      if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
               // now was taken before open, so time spent opening does not add to the age.
               long age = now - playlistStore.timestamp;
               
               // If the max age is greater than 0 then we check if the playlist is older
               // than the max age. If it is then it is reported as stale.
               if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }
   
               // Load the entire playlist
               playlist = playlistStore.readPlaylist(this);
   
               this.setStatus(PlaylistStatus.FRESH);
   
               // Runs before the caller publishes currentPlaylist or sends ACTION_PLAYLIST_LOADED.
               AudioService.onPlaylistLoaded(playlist);
		      } else if (playlistStore.hasFailed()) {
		         this.setStatus(PlaylistStatus.ERROR_LOADING);
		      }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
	         e.printStackTrace();
	         this.setStatus(PlaylistStatus.ERROR_LOADING);
	      }
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus value = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs;

      prefs = context.getSharedPreferences(PlaylistManagerPrefs, Context.MODE_PRIVATE);
      if (prefs != null) {
         if (prefs.contains("STATUS")) {
            value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }

      return value;
   }

   /**
    * Matches the ACTION_ constants only. The EXTRA_ constants use a different prefix without
    * "Podcast21325".
    */
   public static String getActionPrefix() {
      return "com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist value) {
      currentPlaylist = value;
   }

   /**
	 * Writes the specified playlist to file
	 * 
	 * Upon success the {@link ACTION_PLAYLIST_SAVED} event is sent.
	 * Upon failure the {@link ACTION_ERROR} event is sent.
	 * 
	 * @param playlist The playlist to be saved
	 * @param filename The relative path of the playlist file
	 * @return No value returned.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
		// plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the field means a cancel from onStartCommand or onDestroy now targets this
			// writer.
			playlistStore = new Playlist.PlaylistFile(playlist);

			if (playlistStore == null) {
				return;
			}

			try {
               playlistStore.write(this, filename);

   		      setStatus(PlaylistStatus.SAVED);

               sendPlaylistSaved(filename);
               
               // Returning here keeps a successful save from falling through to the error path.
               return;
            } catch (IOException e) {
	            e.printStackTrace();
            }
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		// sendError leaves out EXTRA_FILENAME when filename is null.
		sendError(filename, null);
	}

	/**
	 * Updates the field and the preference together, so the static checks agree with sendError.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;

		putStatusPref("STATUS", value);
	}

	/**
	 * Notify receivers that the specified playlist was successfully saved
	 * 
	 * @param filename The filename to be returned
	 * @return No value returned.
	 */
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast21325_PlaylistManager.EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	private void putStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs;

		prefs = getSharedPreferences(PlaylistManagerPrefs, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status at the time of the call, so callers must set the failure status
		// before calling this.
		intent.putExtra(Podcast21325_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
		   intent.putExtra(Podcast21325_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
		   intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper ctx) {
	   final PlaylistStatus status = readStatus(ctx);
	   
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

   /**
    * EXPANDING counts as saving as well, since an expand may end with a save.
    */
   static boolean isSaving(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

   @Override
	public void onCreate() {
		super.onCreate();

		// Must exist before any request runs, because every result and error is sent through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Terminates any read operation that is still under way
		if (status != PlaylistStatus.SAVING
		      && playlistStore != null
		      && (playlistStore.isReading() || playlistStore.isWriting())) {
		   // Skipped while the status is SAVING, so destroying the service does not cut off a save
		   // in progress.
		   playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		// Only a builder that has not finished is cancelled.
		if (playlistBuilder != null
		      && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
		   playlistBuilder.cancel();
		}
      
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// This local hides the status field. The NOT_LOADED broadcast below reads
				// this.status for that reason.
				PlaylistStatus status = PlaylistStatus.LOADING;

				setStatus(status);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// An empty or missing filename fails at once without touching the file system.
				if (filename == null || "".equals(filename)) {
					status = PlaylistStatus.ERROR_LOADING;

					setStatus(status);
					sendError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation wins even over a loaded playlist, so a cancelled load never
					// replaces currentPlaylist.
					if (cancelled
                  || (playlistStore != null && playlistStore.isCancelled())
                  || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					   setStatus(PlaylistStatus.CANCELLED_LOADING);
                  sendError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Published before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;

							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(broadcast);
						}
					} else {
                  Intent broadcast = new Intent();
                  broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Carries the reason loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
                  broadcast.putExtra(EXTRA_STATUS, this.status.name());
                  broadcast.putExtra(EXTRA_FILENAME, filename);

                  broadcaster.sendBroadcast(broadcast);
                  
                  return;
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

	         // Expanding needs an existing current playlist, set by a load or by
	         // setCurrentPlaylist.
	         final Playlist currentPlaylist = getCurrentPlaylist();

				if (currentPlaylist != null) {
		         final String playlistId = currentPlaylist.id;

					// All four resource extras are needed: the default 0 is not a valid resource
					// ID, and getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes this check, but savePlaylist then rejects it
					// with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist playlist = null;

	            // A cancel that arrived before the build started stops the request here.
	            if (cancelled) {
	               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	               sendError(null, playlistId);
	               return;
	            } else if (currentPlaylist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							// Kept in the field so a cancel can reach it during the build. The new
							// playlist keeps the current id and name.
							playlistBuilder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

							if (playlistBuilder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Metadata comes from the current playlist, and the tracks come
								// from the resource arrays.
								playlistBuilder.name = currentPlaylist.name;
								playlistBuilder.author = currentPlaylist.author;
				            playlistBuilder.description = currentPlaylist.description;
				            playlistBuilder.category = currentPlaylist.category;
								playlistBuilder.activityClassName = currentPlaylist.activityClassName;

								playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the result, so a cancelled build never replaces
					// currentPlaylist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	               sendError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist; the static field is replaced
						// just below.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Qualified because the local currentPlaylist hides the static field.
							Podcast21325_PlaylistManager.currentPlaylist = playlist;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
	               sendError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or goes straight to ERROR_SAVING when the
				// playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// First check to see if there is a request to cancel the current service.
		// In the case of cancellation the request hasn't been iniitated via
		// onHandleIntent which means that we may need to clean up IO resources
		// explicitly.
		if (intent != null) {
			// A cancel is handled here, on the main thread, because a queued intent would wait
			// behind the request it has to stop. The intent is still passed on to the parent
			// below, which queues it; onHandleIntent matches no action for it and does nothing.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				// Terminates any read operation that is still under way
				if (playlistStore != null) {
		         // Unlike onDestroy, this marks the store cancelled whatever it is doing,
		         // including during a save.
		         playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				// And we stop the current service. The onDestroy event is the last
				// opportunity to perform any IO clean-up.
				stopSelf();
			}
		}

		// Always invoke the parent class implementation
		return super.onStartCommand(intent, flags, startId);
	}
}
