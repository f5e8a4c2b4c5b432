/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. LOAD reads a file through Playlist.PlaylistFile.
 * EXPAND rebuilds the static current playlist with tracks from four string-array resources. SAVE
 * writes the current playlist to a file, and a successful LOAD or EXPAND replaces that playlist
 * and notifies AudioService. Each state change goes through setStatus, which updates both a field
 * and a shared-preferences entry, so the static readStatus helpers can follow progress from other
 * components. CANCEL is acted on in onStartCommand on the main thread, where it flags the service
 * and cancels the loader or expander the worker is using.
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

public class Audioplayer_1603471306_0a33bfd3e1_PlaylistManager extends IntentService {

    // constants
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Each of these is sent through LocalBroadcastManager with CATEGORY_DEFAULT, and receivers
     * read the filename, playlist id and status extras declared below.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.PLAYLIST_ID";

    // constants (private)
    private static final long DEFAULT_MAX_AGE = 24*60*60*1000;

    /**
     * Shared-preferences file where persistStatus stores the status name under STATUS_SETTING and
     * readStatus reads it back.
     */
    private static final String PREFERENCES_FILENAME = "com.zalvolor.kalilhusarymp3.Audioplayer_1603471306_0a33bfd3e1.PlaylistManager";

    private static final String STATUS_SETTING = "STATUS";

    // instance vars (private)

    private LocalBroadcastManager broadcaster;
    /**
     * Last status set by this instance; volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives any one service instance and is reachable through getCurrentPlaylist
     * and setCurrentPlaylist without a running service; EXPAND and SAVE take their input from it.
     */
    private static Playlist currentPlaylist; // current MAIN playlist (set on LOAD and EXPAND)
    /**
     * Hold the file object of the latest load or save and the expander of the latest expand;
     * volatile so a CANCEL handled on the main thread reaches the object the worker thread is
     * using.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL in onStartCommand; LOAD and EXPAND check it to report cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1603471306_0a33bfd3e1_PlaylistManager() {
        super("Audioplayer_1603471306_0a33bfd3e1_PlaylistManager");
    }

    /* reusable methods */

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1603471306_0a33bfd3e1_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1603471306_0a33bfd3e1_PlaylistManager.class);
        intent.putExtra(Audioplayer_1603471306_0a33bfd3e1_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1603471306_0a33bfd3e1_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist read from fileName, or null when the file is stale, missing, failed or
     * cancelled, and leaves a status that tells the caller which. A fresh playlist is handed to
     * AudioService here, before onHandleIntent checks for cancellation.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before open(), so time spent opening the file does not count toward its
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, fileName);

                // should only reach next point if this is the currently loading file
                if (! loader.isCancelled() && ! loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With maxAge 86,400,000 and a timestamp 25 hours old, age is 90,000,000, so
                    // the file is marked STALE and never read. A timestamp later than now gives a
                    // negative age and is stale too, while maxAge 0 skips both tests.
                    if ( (maxAge > 0) && ( (age < 0) || (age > maxAge) ) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);

                    }
                } else if (loader.hasFailed()) {
                    // Reached only on failure. A loader cancelled without failing sets no status,
                    // so LOADING stays until onHandleIntent sees the cancellation and records
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;

    }

    /**
     * Reads the status persisted by setStatus, so it works from any context without a running
     * service, and gives UNKNOWN when nothing has been stored. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = null;
        sharedPreferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_SETTING)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_SETTING, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;

    }

    public static String getPrefix() {
        return "com.zalvolor.kalilhusarymp3.Audioplayer_1603471306_0a33bfd3e1.PlaylistManager.";
    }

    /**
     * Replaces the static playlist that later EXPAND and SAVE intents work from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success it reports SAVED with a saved broadcast. A null playlist, a null or empty name,
     * or an IOException from the write instead gives ERROR_SAVING and an error broadcast. Because
     * it sets SAVING itself, an expand followed by a save ends in SAVED or ERROR_SAVING, not
     * EXPANDED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        boolean error = false;

        if ( (playlist == null) || (fileName == null) || ("".equals(fileName)) ) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field so a CANCEL can mark it; onDestroy leaves it
            // running because status is SAVING meanwhile.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }

    }

    /**
     * Keeps the field and the preferences entry in step; broadcastError reads the field, so every
     * error path sets the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_SETTING, status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);

    }

    /**
     * commit() writes synchronously, so the new status is stored before setStatus returns and a
     * following readStatus call sees it.
     */
    private void persistStatus(String name, PlaylistStatus value) {
        SharedPreferences sharedPreferences = null;
        sharedPreferences = this.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries the current status name and tells receivers which kind of failure
     * occurred; the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);

    }

    /* getters */

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand all three
     * helpers return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
    }

    /* override methods */

    @Override
    public void onCreate() {

        super.onCreate();

        // Obtained here, before any intent is handled, because every broadcast sent by this
        // service goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish: the loader is marked cancelled only when status is
        // not SAVING and it is reading or writing.
        if ( (status != PlaylistStatus.SAVING) && (loader != null) ) {
            if (loader.isReading() || loader.isWriting()) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if ( (expander != null) && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if ( ACTION_LOAD.equals(action) ) {

                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A LOAD intent without the max-age extra gets the 24-hour default, while
                // createLoadIntent always puts 0, so its loads never count as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                // A null or empty name ends in ERROR_LOADING without any file being opened.
                if ( (fileName == null) || ("".equals(fileName)) ) {
                    // didn't get a filename to use...
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = null;
                    playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation wins over a loaded playlist: the flag, a cancelled loader or a
                    // cancelled expander gives CANCELLED_LOADING and an error broadcast, even
                    // though loadPlaylist has already passed a fresh playlist to AudioService.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        // cancel loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // broadcast custom intent
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist; // track this as our new MAIN playlist
                            localIntent.putExtra(EXTRA_FILENAME, fileName);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        // playlist was not loadable!
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }

            } else if ( ACTION_EXPAND.equals(action) ) {

                setStatus(PlaylistStatus.EXPANDING);

                // With no current playlist the expand ends in ERROR_EXPANDING and an error
                // broadcast carrying no id.
                Playlist source = getCurrentPlaylist();

                if (source != null) {

                    String playlistId = source.id;

                    // The four array resource ids come from extras, 0 when absent, and are read
                    // with getStringArray further down.
                    final int filesRes =intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes =intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null and !"".equals(null) is true, so
                    // SAVE_AFTER_EXPANDING without a name still calls savePlaylist, which then
                    // reports ERROR_SAVING.
                    final boolean save = ( !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );

                    Playlist result = null;

                    // A CANCEL received before this point stops the expand before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else
                    if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the source id and name, so the expanded
                            // broadcast and any save use the id of the playlist it replaces.
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesRes);
                                String[] titlesArray = resources.getStringArray(titlesRes);
                                String[] descriptionsArray = resources.getStringArray(descriptionsRes);
                                String[] trackTypesArray = resources.getStringArray(trackTypesRes);
                                // The constructor takes only id and name, so the remaining
                                // metadata is copied from the source.
                                expander.description = source.description;
                                expander.author = source.author;
                                expander.artwork = source.artwork;
                                expander.language = source.language;
                                expander.activityClassName = source.activityClassName;
                                result = expander.addTracks(filesArray
                                                    , titlesArray
                                                    , descriptionsArray
                                                    , trackTypesArray).build();
                            }
                        }
                    }

                    // Checked before the result, so an expander cancelled during the build is
                    // reported as CANCELLED_EXPANDING even if build() returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded result.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            // broadcast custom intent
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result; // track this as our new MAIN playlist
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // The save runs on this same worker thread after the expanded broadcast,
                        // so it completes before the next queued intent is handled.
                        if (save) {
                            savePlaylist(result, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ( ACTION_SAVE.equals(action) ) {

                // savePlaylist sets SAVING again and turns a null current playlist or filename
                // into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if ( ACTION_CANCEL.equals(action) ) {
                // handled in onStartCommand
            }

        }

    }

    /**
     * Runs on the main thread as each intent arrives, before the IntentService queues it for the
     * worker, which lets CANCEL reach work already in progress. CANCEL sets the flag, marks the
     * loader cancelled, cancels the expander and calls stopSelf(). The intent is still handed to
     * super.onStartCommand, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals(action) ) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
