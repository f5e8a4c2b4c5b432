/*
 * Loads, expands and saves playlists on the IntentService worker thread. Each step's
 * PlaylistStatus is recorded in a private SharedPreferences file, and each outcome is reported
 * through local broadcasts. onHandleIntent dispatches on the intent action: LOAD reads a file
 * through Playlist.PlaylistFile; EXPAND builds a new playlist from the static current playlist
 * plus four string-array resources through Playlist.PlaylistExpander; SAVE writes the current
 * playlist. The static currentPlaylist is shared by these actions and by callers, so EXPAND and
 * SAVE need a prior successful load or a setCurrentPlaylist call. A CANCEL intent is handled on
 * the main thread in onStartCommand, which marks the volatile fields that the worker checks after
 * each step.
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

public class Audioplayer_1603471498_52c2752e30_PlaylistManager extends IntentService {

    // preference constants

    private static final String PREFERENCES_NAME =
            "com.zalvolor.kalilhusarymp3.Audioplayer_1603471498_52c2752e30.PlaylistManager";

    /**
     * PREFERENCES_PREFIX is the base of every action and broadcast name and is handed out by
     * getPreferencesPrefix, so components outside this class can build matching strings.
     */
    private static final String PREFERENCES_PREFIX = PREFERENCES_NAME + ".";
    
    // *PlaylistStatus* is the status of a *PlaylistManager* action
    // when such action is in progress,
    // or the status of its final result
    private static final String STATUS_NAME = "STATUS";

    // action constants

    private static final String ACTION_PREFIX = PREFERENCES_PREFIX + "action.";
    /**
     * These are the actions read by onHandleIntent and onStartCommand; only LOAD has a factory
     * here, createLoadIntent.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    // broadcast action constants

    private static final String BROADCAST_ACTION_PREFIX = PREFERENCES_PREFIX + "broadcast.";
    /**
     * Broadcasts go out through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must
     * register for these exact strings within this process.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";

    // extra constants

    private static final String EXTRA_PREFIX = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.";

    /**
     * EXTRA_STATUS carries a PlaylistStatus name(), which a receiver can turn back into the enum
     * with valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // *FILENAME* extra arguments are playlist file names
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    // *PLAYLIST_ID* extra arguments are playlist ids
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // maximum age in milliseconds of a loaded playlist
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * These extras hold ids of string-array resources read only by EXPAND; the four arrays are
     * passed together to addTracks.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // boolean extras
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // 24 hours in milliseconds
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 3600L * 1000L;

    // most recently loaded or expanded playlist
    private static Playlist currentPlaylist;

    /**
     * The name passed to super names the worker thread on which IntentService runs onHandleIntent.
     */
    public Audioplayer_1603471498_52c2752e30_PlaylistManager() {
        super("Audioplayer_1603471498_52c2752e30_PlaylistManager");
    }

    // creates an intent for loading a playlist
    static Intent createLoadIntent(Context context, String filename) {
        // A null data Uri plus this class makes an explicit intent; because max age 0 is stored, a
        // load started this way accepts any file timestamp, while an intent lacking the extra
        // falls back to the 24 hour default.
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1603471498_52c2752e30_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }

    /**
     * This field is written on the worker thread and set to CANCELLED from the main thread in
     * onStartCommand and onDestroy, which is why it is volatile.
     */
    private volatile Playlist.PlaylistFile playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The flag is only ever set to true, so after one CANCEL every later load or expand handled by
     * the same instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The field holds the last value given to setStatus; broadcastError and the not-loaded
     * broadcast read it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // loads a playlist from *filename*;
    // returns null if it is older than *maxAgeMilliseconds* or can't be loaded
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Each call replaces the previous loader, so a cancel or onDestroy reaches only the most
        // recent one.
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader == null) return playlist;
        try {
            // The current time is taken before open, so the time spent opening the file does not
            // add to the playlist's age.
            long currentTimeMilliseconds = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            // When the loader reports a cancel, no status is set here and null is returned; the
            // status stays LOADING until onHandleIntent sees the cancel.
            if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                // a playlist older than *maxAgeMilliseconds* is stale
                long ageMillisecs = currentTimeMilliseconds - playlistLoader.timestamp;
                // Example: with maxAge 86,400,000 a file stamped 90,000,000 ms ago is STALE; a
                // future timestamp gives a negative age and is also STALE, and a maxAge of 0 or
                // less skips the check.
                if (maxAgeMilliseconds > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for cancellation.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // reads status from preference file
    static PlaylistStatus getStatus(ContextWrapper context) {
        // If no status was ever stored, UNKNOWN is returned.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_NAME)) {
                String statusString =
                        prefs.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name());
                // The stored string is a name() written by saveStatus, so valueOf maps it back to
                // the same constant.
                result = PlaylistStatus.valueOf(statusString);
            }
        }
        return result;
    }

    public static String getPreferencesPrefix() {
        return PREFERENCES_PREFIX;
    }

    /**
     * This lets callers seed the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // saves *playlist* to *filename*
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING and an error broadcast.
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Saving reuses the loader field, so a CANCEL can mark a write as cancelled, though
            // onDestroy leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return; // no errors
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // error saving
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast carries status ERROR_SAVING and the filename, which is left out when
        // null.
        broadcastError(filename, null);
    }

    // updates status
    private void setStatus(PlaylistStatus status) {
        // The field serves broadcasts from this instance, while the persisted copy serves the
        // static getters called by other components.
        this.status = status;
        saveStatus(STATUS_NAME, status);
    }

    // informs interested components that the playlist has been saved

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        // broadcastManager is set in onCreate, which runs before any onHandleIntent.
        broadcastManager.sendBroadcast(localIntent);
    }

    // stores *status* under *name* in the preference file of this class
    private void saveStatus(String name, PlaylistStatus status) {
        // This is the same private file that getStatus reads.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(name, status.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // sees the new value.
                prefsEditor.commit();
            }
        }
    }

    // informs interested components of an error;
    // *filename* and *playlistId* are only added when not null

    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(localIntent);
    }

    // the returned value is the most recently built or retrieved playlist
    static Playlist getCurrentPlaylist() {
        // The field is static, so it outlives each service instance and is shared process-wide.
        return currentPlaylist;
    }

    // returns true if is currently expanding a playlist
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status, which reflects the last step recorded rather
        // than whether the service is still alive.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    // returns true if is currently loading or expanding a playlist
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // returns true if is currently saving or expanding a playlist
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // broadcastManager must be ready here before any intent is handled.
        super.onCreate();

        // Gets a handle to the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() { // called from main thread
        if (!(status == PlaylistStatus.SAVING)) {
            // saving is not interrupted
            if (playlistLoader != null) {
                // Only a loader that is in the middle of a read or write is marked; its state
                // field is assigned directly.
                if (playlistLoader.isReading() || playlistLoader.isWriting()) {
                    // requests cancelling
                    playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the current status is.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) { // called on a worker thread
        // A null intent is ignored.
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An absent extra means 24 hours; createLoadIntent always sends 0 instead.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            if (!(filename == null || "".equals(filename))) {
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // A cancel shows up three ways: the flag from onStartCommand, a loader marked
                // CANCELLED, or an expander left cancelled by an earlier EXPAND on this instance.
                if (cancelled ||
                        ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                        ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                    // If cancelling, then a loaded *playlist* is not returned.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        // loaded playlist
                        if (playlist != null) {

                            // informs interested components that the playlist has been loaded
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful load, so a failed
                            // load keeps the previous one.
                            currentPlaylist = playlist; // sets current playlist
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // error loading playlist
                        // informs interested components of an error
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else {
                // error: no file name
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // expand playlist
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // A local copy is used so that a concurrent setCurrentPlaylist does not change the
            // source mid-run.
            Playlist sourcePlaylist = currentPlaylist;

            if (sourcePlaylist != null) {
                String playlistId = sourcePlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                boolean saveAfterExpanding = false;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off save-after-expanding whatever the boolean extra
                // says.
                if (!"".equals(filename)) {
                    saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // A cancel that arrived before building stops the run with the source id in the
                // error broadcast.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    // builds the expanded playlist from the resource arrays
                    Resources resources = getResources();
                    if (!(resources == null)) {
                        // The expander takes the source's id and name and copies its metadata, so
                        // the expanded playlist is broadcast under the same id.
                        playlistExpander =
                                new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.category = sourcePlaylist.category;
                            playlistExpander.artist = sourcePlaylist.artist;
                            playlistExpander.album = sourcePlaylist.album;
                            playlistExpander.artwork = sourcePlaylist.artwork;
                            playlistExpander.activityClassName = sourcePlaylist.activityClassName;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled run reports
                // CANCELLED_EXPANDING even when build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // expanding cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // expanded playlist
                    setStatus(PlaylistStatus.EXPANDED);

                    // *AudioService* gets the expanded playlist
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        // informs interested components that the playlist has been expanded
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source, so a later SAVE writes the
                        // expanded version.
                        currentPlaylist = playlist; // keeps reference to the most recently retrieved playlist
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(localIntent);
                    }

                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread after the EXPANDED broadcast and
                        // moves the status to SAVING, then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // error expanding playlist
                    // informs interested components of an error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // error: no playlist to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // With no current playlist there is neither a filename nor an id to report.
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // save playlist
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This saves whatever currentPlaylist holds at this moment, which may be null.
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in *onStartCommand()*
        }
    }

    // a *CANCEL* intent cancels the running task and stops the service
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be busy, so handling CANCEL here
        // reaches the running task instead of waiting in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancel requests on
                // the loader and expander.
                stopSelf();
            }
        }
        // super still queues the intent, CANCEL included, and onHandleIntent then does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
