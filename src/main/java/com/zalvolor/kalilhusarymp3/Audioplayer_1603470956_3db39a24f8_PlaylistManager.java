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
 * IntentService that loads, expands and saves playlists one Intent at a time on its worker thread.
 * Each status change is written to shared preferences so other components can query it through
 * readStatus() and the is... helpers.
 */
public class Audioplayer_1603470956_3db39a24f8_PlaylistManager
extends IntentService
{
    private static final String ACTION_CANCEL = "com.zalvolor.kalilhusarymp3.Audioplayer_1603470956_3db39a24f8.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.zalvolor.kalilhusarymp3.Audioplayer_1603470956_3db39a24f8.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.zalvolor.kalilhusarymp3.Audioplayer_1603470956_3db39a24f8.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.zalvolor.kalilhusarymp3.Audioplayer_1603470956_3db39a24f8.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ACTION_ERROR = "com.zalvolor.kalilhusarymp3.Audioplayer_1603470956_3db39a24f8.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.zalvolor.kalilhusarymp3.Audioplayer_1603470956_3db39a24f8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.zalvolor.kalilhusarymp3.Audioplayer_1603470956_3db39a24f8.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.zalvolor.kalilhusarymp3.Audioplayer_1603470956_3db39a24f8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.zalvolor.kalilhusarymp3.Audioplayer_1603470956_3db39a24f8.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms. Used as the maximum file age when a LOAD
     * Intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MAX_AGE_MILLISECS = 86400000L;
    private static final String PREFERENCES_NAME = "com.zalvolor.kalilhusarymp3.Audioplayer_1603470956_3db39a24f8.PlaylistManager";
    private static final String PREFIX = "com.zalvolor.kalilhusarymp3.Audioplayer_1603470956_3db39a24f8.PlaylistManager.";
    private static final String STATUS = "STATUS";



    /**
     * Static, so it is shared by every instance of the service. EXPAND reads its source from here
     * and SAVE writes this playlist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    // Maintain current status of saving/loading/expanding a playlist.
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set by onStartCommand() on the main thread and read by onHandleIntent() on the worker
     * thread. volatile makes the write visible across the two threads.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * In-memory copy of the persisted status. broadcastError() and the NOT_LOADED broadcast report
     * this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Return an Intent for launching the PlaylistManager service to load a particular
     * playlist from a file, without a maximum age for the file.
     * @param context is the current application Context.
     * @param filename is the name of the file to load the playlist from.
     * @return the Intent for starting the service.
     */
    static final Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1603470956_3db39a24f8_PlaylistManager.class);
        
        // If the action is ACTION_LOAD, then expect to find this String extra value
        // containing the filename of the playlist to load.
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the staleness check, because loadPlaylist() compares age only when
        // maxAgeMillis > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the playlist from the file if the file exists and is not stale.
     * @param filename is a String containing the name of the file to load from.
     * @param maxAgeMillis  is the most recent age in milliseconds allowed for the file, 
     *        or zero if this check isn't done.
     * @return the loaded Playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null; 
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return playlist;
        }
        
        try {
            // The time is taken before the header is read, so time spent reading does not count
            // toward the file's age.
            long now = System.currentTimeMillis();
            playlistFile.open(this, filename);
            // A file that is not a playlist file sets ERROR_LOADING, and the NOT_LOADED broadcast
            // reports that. A cancel is reported by the caller.
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            
            // A negative age means the timestamp lies in the future, and such a file is treated as
            // stale too. Example: with a maximum of 86,400,000 ms, a file 90,000,000 ms old is
            // STALE.
            long age = now - playlistFile.timestamp;
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Time to load the file!
            playlist = playlistFile.readPlaylist(this);
            // FRESH is set only after readPlaylist() returns. If it throws, the catch blocks below
            // set the status instead.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Return a PlaylistStatus constant indicating the current status of the PlaylistManager,
     * such as 'saving' or 'loading'. If there is no valid value for the current status
     * then PlaylistStatus.UNKNOWN is returned.
     * @param contextWrapper is the ContextWrapper used to access shared preferences for
     *        this playlist, if required.
     * @return a PlaylistStatus constant describing the current status of the PlaylistManager.
     */
    static final PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // If the key is absent, the result is UNKNOWN. A stored name that matches no
        // PlaylistStatus constant makes valueOf() throw IllegalArgumentException.
        if (preferences != null && preferences.contains(STATUS)) {
            String statusName = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * This method returns the constant PlaylistManager.PREFIX.
     * @return the constant PlaylistManager.PREFIX
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Set the static Playlist that is assumed to be
     * the most recently loaded by the PlaylistManager.
     * @param playlist is the most recently loaded Playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the playlist in the file if the filename is a non-null,
     * non-empty String; otherwise broadcast an error.
     * @param playlist is the Playlist to save.
     * @param filename is a String containing the name of the file to save to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename, or no playlist, ends in ERROR_SAVING. The status is set first
        // so the error broadcast carries it.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // Time to save the Playlist!
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVED is set before the broadcast, so a receiver that calls readStatus() sees SAVED.
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
    }

    /**
     * Set the current status and persist it in the shared preferences.
     * @param status is a PlaylistStatus constant.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is updated before persisting because broadcastError() reads this field, not
        // the preferences.
        this.status = status;
        putStatus(STATUS, status);
    }

    /**
     * Broadcast an Intent with the action BROADCAST_ACTION_PLAYLIST_SAVED
     * to notify any interested parties that the Playlist has been saved.
     * @param filename is the current filename to save.
     */
    private void broadcastPlaylistSaved(final String filename) {
        // Indicate that the Playlist has been saved
        // and provide the filename.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }



    /**
     * Put a String value into the shared preferences for the current key.
     * @param key is the current key.
     * @param status is a PlaylistStatus constant to persist.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status can be read through readStatus() as
                // soon as setStatus() returns.
                editor.commit();
            }
        }
    }

    final static boolean isExpanding(final ContextWrapper contextWrapper) {
        if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    final static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    final static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Broadcast an Intent with the action BROADCAST_ACTION_ERROR
     * along with information on the current status
     * and the current Playlist or filename, if any, to notify
     * any interested parties.
     * @param filename is the current filename, or null.
     * @param playlistId is the id of the current Playlist, or null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Indicate the error and provide the status
        // and, if known, the filename and playlist id.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Return the static reference to the current Playlist.
     * @return the current Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1603470956_3db39a24f8_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1603470956_3db39a24f8_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor because the service Context is only usable
        // from onCreate(). Broadcasts stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel a playlist file that is still being read or written (unless a save
     * is in progress) and an expander that is still working.
     */
    @Override
    public void onDestroy() {
        // A file being written while the status is SAVING is left alone. Any other read or write
        // in progress is marked CANCELLED.
        if (status != PlaylistStatus.SAVING &&
            playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist playlist = null;
        if (intent == null) {
            // Ignore.
        } else {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before any checks so isLoading() reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, files older than one day are rejected.
                // createLoadIntent() always sets 0 explicitly, which disables the check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;   
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }
                // Cancellation is checked after loading and wins over a loaded result, so no
                // LOADED broadcast is sent.
                if (cancelled ||
                    (playlistFile != null && playlistFile.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Indicate that the Playlist has been loaded.
                    if (playlist != null) {
                        Intent plistIntent = new Intent();
                        plistIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        plistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before sendBroadcast(), so receivers
                        // calling getCurrentPlaylist() get this playlist.
                        setCurrentPlaylist(playlist);
                        plistIntent.putExtra(EXTRA_FILENAME, filename);
                        plistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(plistIntent);
                    }
                } else {
                    Intent plistIntent = new Intent();
                    plistIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    plistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells why nothing was loaded, e.g. STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    plistIntent.putExtra(EXTRA_STATUS, status.name());
                    plistIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(plistIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                playlist = null;
                // Copied into a local so a concurrent setCurrentPlaylist() cannot change the
                // source partway through expanding.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;                    
                }
                // Kept for the error broadcasts, which report the source id even after
                // currentPlaylist has been replaced.
                String oldPlaylistId = sourcePlaylist.id;

                // A missing resource id extra defaults to 0, and getStringArray(0) throws
                // Resources.NotFoundException.
                int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A null filename does not, and savePlaylist()
                // then reports ERROR_SAVING.
                boolean savePlaylist = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // Set by an ACTION_CANCEL handled in onStartCommand().
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    playlist = null;
                    return;
                } else if (sourcePlaylist == null) {
                    playlist = null;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander == null) {
                            playlist = null;
                        } else {
                            final String[] files = resources.getStringArray(fileResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descrs = resources.getStringArray(descrResId);
                            final String[] types = resources.getStringArray(typeResId);
                            // The prefixes are copied from the source playlist before expanding.
                            expander.filePrefix = sourcePlaylist.filePrefix;
                            expander.descriptionPrefix = sourcePlaylist.descriptionPrefix;
                            expander.titlePrefix = sourcePlaylist.titlePrefix;
                            expander.trackTypePrefix = sourcePlaylist.trackTypePrefix;
                            expander.activityClassName = sourcePlaylist.activityClassName;
                            playlist = expander.addTracks(files, titles, descrs, types).build();
                        }
                    } else {
                        playlist = null;
                    }
                }
                // A cancelled expander reports CANCELLED_EXPANDING even when a result was
                // produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the expanded result.
                    AudioService.onPlaylistExpanded(playlist);

                    // Indicate that the Playlist has been expanded.
                    if (playlist != null) {
                        Intent plistIntent = new Intent();
                        plistIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        plistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the static one before the broadcast is
                        // sent.
                        setCurrentPlaylist(playlist);
                        plistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(plistIntent);
                    }

                    // If the Playlist should be saved, then save it
                    if (savePlaylist) {
                        // The status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves the static playlist. If none is set, savePlaylist() reports ERROR_SAVING.
                playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * When this Service is started with an Intent for ACTION_CANCEL, the
     * work in progress is cancelled and the service is stopped.
     * @param intent is the Intent to start the Service.
     * @param flags is the int flags for starting the service.
     * @param startId is the int to uniquely identify this invocation of the service.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the Intent is queued. This lets a cancel reach the file
        // and expander while an earlier Intent is still in onHandleIntent().
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) { 
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                
                // Remember to cancel tasks in the expander.
                if (expander != null) {
                    expander.cancel();
                }
                
                // Stopping leads to onDestroy(), which also cancels any file still reading or
                // writing and any running expander.
                this.stopSelf();
            }
        }
        // super queues the Intent for onHandleIntent(). A CANCEL Intent does nothing there.
        return super.onStartCommand(intent, flags, startId);   
    }
}
