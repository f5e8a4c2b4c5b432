/*
 * Runs a screen that shows one fixed playlist and controls playback of it through a bound
 * AudioService. The playlist is built directly from resource arrays, or loaded and expanded by
 * Audio583525_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver turns service broadcasts into seek bar, time,
 * title and play/pause button updates, but only while the service plays this screen's playlist.
 * The service is bound and the three receivers are registered in onStart, and all are released
 * again in onStop. Shuffle and repeat modes are stored in shared preferences and copied onto both
 * the activity's playlist and the service's. Context-menu actions set ringtones after permission
 * checks, share tracks, fetch track info into a dialog, and drive cache downloads.
 */
package com.zalvolor.kalilhusarymp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvolor.kalilhusarymp3.AudioService.PlayerState;
import com.zalvolor.kalilhusarymp3.CacheItem.CacheStatus;
import com.zalvolor.kalilhusarymp3.Playlist.AdvanceMode;
import com.zalvolor.kalilhusarymp3.Playlist.ExpandMode;
import com.zalvolor.kalilhusarymp3.Playlist.PlaylistBuilder;
import com.zalvolor.kalilhusarymp3.Playlist.RepeatMode;
import com.zalvolor.kalilhusarymp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the single click listener for every transport button, and onClick dispatches on
 * view id. It also receives row clicks and row context menus from AudioListAdapter, so list rows
 * and the bottom controls both go through playTrack and the same service calls.
 */
public class Audio583525 extends AndromoActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, AudioViewHolder.PlayerStateListener, AudioViewHolder.PlaylistChangeListener, View.OnClickListener {
    // == Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both ids belong to the managed dialog API. Showing DIALOG_PROGRESS starts a track-info fetch
     * in onPrepareDialog, and when the fetch finishes its listener removes that dialog and shows
     * DIALOG_TRACK_INFO with the collected fields.
     */
    private static final int DIALOG_PROGRESS = 3;

    // == Preference keys
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Both keys are read and written in the file returned by getPrefs. The stored values are enum
     * constant names that are read back with valueOf, so renaming a RepeatMode or ShuffleMode
     * constant would make an already stored value throw on the next read.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    // == Saved state keys
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Every key written in onSaveInstanceState is read back in onCreate, and both sides must use
     * the same constant. Together they let a recreated activity reopen the track-info dialog with
     * the same text and scroll offset, restore the status line, and keep the refresh-spinner
     * flags.
     */
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_SHOW_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // == Internal values

    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. saveListPosition reads its first fully visible row and
     * restoreListPosition scrolls back to it, so the list keeps its place across pause and reload.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's playlist. In onServiceConnected it can be replaced by the very instance the
     * service holds, when both are the same playlist. After that, changing the current index or
     * modes here also changes the service's copy.
     */
    private Playlist playlist;
    private PlaylistSession playlistSession;
    /**
     * Null until audioConnection connects, and set to null again in onDestroy. Nearly every
     * command path checks it first, because clicks and broadcasts can arrive before the binding
     * completes.
     */
    private AudioService audioService;
    /**
     * Filled only by cacheConnection. When it is null, the download and delete menu actions fall
     * back to starting AudioCacheService with an explicit intent, while cancelling a download and
     * resetting a position need it bound.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop, so a background cache scan never outlives the visible
     * activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * serviceBinding is set before bindService so that a second onStart, or playTrack, does not
     * bind again while a connection is pending. Both flags are cleared together in onStop only
     * when a binding exists.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set to false in onCreate. Whenever it is true, the next setupAdapter call or service
     * connection starts track 0 if the service is idle, and then clears the flag.
     */
    private boolean needsPlaylistSync;
    /**
     * Overwritten in every onStart from the stored default play mode.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * A single Toast is reused by showToast, so a quick series of mode changes replaces the text
     * on screen instead of queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Mirrors the text in the title view. Several paths compare it with R.string.no_track to
     * decide whether a new now-playing text may replace it. It is saved across recreation and
     * restored before any playlist arrives.
     */
    private String statusText;
    /**
     * Created while the activity is being constructed, so it posts to the main thread. It is used
     * to run dialog changes after the current callback has returned.
     */
    private final Handler uiHandler = new Handler();

    /**
     * These flags decide which entries onCreateTrackContextMenu adds, and onContextItemSelected
     * checks them again before acting. Changing one therefore affects both the menu and the
     * handler.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareInToolbar = false;

    /**
     * Null while the menu does not exist yet, or when the refresh action was removed.
     * startRefreshProgress then records the request in startProgressWhenReady, and
     * onCreateOptionsMenu starts the spinner once the item exists.
     */
    private MenuItem refreshItem;
    /**
     * Survives recreation, so an expansion that is still running shows its spinner again on the
     * new menu.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action stays in the menu. It becomes true
     * only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Computed from the track type and file arrays. It controls whether the playlist goes through
     * the manager's load, expand and save cycle, or is built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Taken from the "AutoPlayTrack" intent extra, where -1 means none. It is consumed once,
     * either in setupAdapter or in onServiceConnected, whichever runs first with both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;

    // == Track Info
    String trackInfoTitle;
    /**
     * Together with trackInfoTitle, these strings are written by a fetch listener or by
     * showTrackInfo just before DIALOG_TRACK_INFO is shown. onPrepareDialog reads them, and they
     * are saved so a rotated dialog shows the same content.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up. If it is non-null when
     * the activity is recreated, onCreate restores it and loads the playlist with maxAge 0 instead
     * of the 24-hour limit.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. It is cancelled by onDestroy, or when the user cancels the progress
     * dialog, and cleared by each completion path.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * The track-info scroll offset. It is captured from the live ScrollView only while the dialog
     * is showing, and applied again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * While true, onPrepareDialog fills the info views. The dialog's OK button and its cancel both
     * reset it, and it is saved so the dialog can be brought back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The last stream URI whose lookup ended as unreachable or without a status. isNewErrorHtml
     * compares against it so that URI is not queried again. It is declared volatile because it is
     * assigned from a task callback.
     */
    volatile String lastBadHtml;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio583525_activity_title);
    }

    /**
     * Supplies the parent activity class names from a resource array; isParentReachable decides
     * whether the parent can be reached.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean isFirstRun = true;

    /**
     * Registered and unregistered together with the other receivers. onReceive matches both of its
     * actions and returns without changing any screen state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * These two action strings form the filter that onStart registers for this receiver.
         */
        static final String ACTION_RINGTONE_SET = "com.zalvolor.kalilhusarymp3.SetRingtoneService.RINGTONE_SET";
        static final String ACTION_ERROR = "com.zalvolor.kalilhusarymp3.SetRingtoneService.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (SetRingtoneReceiver.ACTION_RINGTONE_SET.equals(action)) {
                return;
            }

            if (SetRingtoneReceiver.ACTION_ERROR.equals(action)) {
                return;
            }
        }
    }

    /**
     * Handles service broadcasts on the main thread, since LocalBroadcastManager delivers there.
     * All of its UI updates go through the cached view fields and the lazy lookup helpers.
     */
    public class AudioServiceReceiver extends BroadcastReceiver  {
        static final String ACTION_STATE_CHANGED = "com.zalvolor.kalilhusarymp3.broadcast.STATE_CHANGED";
        static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.zalvolor.kalilhusarymp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
        static final String ACTION_POSITION_CHANGED = "com.zalvolor.kalilhusarymp3.broadcast.POSITION_CHANGED";
        static final String ACTION_TRACK_CHANGED = "com.zalvolor.kalilhusarymp3.broadcast.TRACK_CHANGED";
        static final String ACTION_ERROR = "com.zalvolor.kalilhusarymp3.broadcast.ERROR";
        /**
         * Extra keys read by onReceive. EXTRA_PLAYER_TYPE is also written into the bind and play
         * intents.
         */
        static final String EXTRA_STATE = "com.zalvolor.kalilhusarymp3.extra.STATE";
        static final String EXTRA_PLAYER_TYPE = "com.zalvolor.kalilhusarymp3.extra.PLAYER_TYPE";
        static final String EXTRA_SEEK_POSITION = "com.zalvolor.kalilhusarymp3.extra.SEEK_POSITION";
        static final String EXTRA_NOW_PLAYING_TEXT = "com.zalvolor.kalilhusarymp3.extra.NOW_PLAYING_TEXT";
        static final String EXTRA_ERROR_MESSAGE = "com.zalvolor.kalilhusarymp3.extra.ERROR_MESSAGE";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped here, so this screen never shows
            // another screen's track, position or error.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if (AudioServiceReceiver.ACTION_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra(AudioServiceReceiver.EXTRA_STATE);
                intent.getIntExtra(AudioServiceReceiver.EXTRA_PLAYER_TYPE, 0);

                // The STATE extra must hold a PlayerState constant name, because valueOf throws
                // for a missing or unknown value.
                PlayerState playerState = PlayerState.valueOf(state);

                switch (playerState) {
                    // refreshPlaybackUi sets the duration, position and title, and starts the
                    // one-second progress loop because the service now reports playing.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused starts the blink timer. In the other states stopBlinking stops it
                    // and leaves the time visible.
                    case Paused:
                        // updatePlayPauseButtons(false) shows the play button again, and the blink
                        // timer makes the frozen time flash.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar is looked up again here because onStop sets the field to
                        // null.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Blank the title unless it already holds the "no track" placeholder; a
                        // placeholder is kept so it is not replaced by an empty line.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                            setTrackTitle(statusText);
                        }
                        break;

                    case Preparing:
                        // While the service prepares a track, the title shows the service's own
                        // now-playing text, and the position is reset to zero until playback
                        // begins.
                        if (audioService != null) {
                            statusText = audioService.getNowPlayingText();
                            setTrackTitle(statusText);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                // Every state change redraws the rows so the adapter can mark the playing, paused
                // or stopped track again.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }

            } else if (AudioServiceReceiver.ACTION_POSITION_CHANGED.equals(action)) {
                // Position updates are skipped while the seek bar field is null, which is the case
                // after onStop until refreshPlaybackUi looks it up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra(AudioServiceReceiver.EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatTime(position));
                }
            } else if (AudioServiceReceiver.ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // An empty or missing text becomes the "no track" placeholder. A real text that
                // arrives while the service is stopped blanks the title instead, unless the title
                // is already the placeholder. For example, stopped with title "Song A" and new
                // text "Song B", the title becomes "".
                String nowPlaying = intent.getStringExtra(AudioServiceReceiver.EXTRA_NOW_PLAYING_TEXT);
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                statusText = nowPlaying;
                setTrackTitle(statusText);

            } else if (AudioServiceReceiver.ACTION_TRACK_CHANGED.equals(action)) {
                // Nothing to update for a track change.
            } else if (AudioServiceReceiver.ACTION_ERROR.equals(action)) {
                // An error message takes the title's place and also lands in statusText through
                // setTrackTitle. A broadcast without a message changes nothing.
                String message = intent.getStringExtra(AudioServiceReceiver.EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Receives the playlist manager's results. The playlist itself does not travel in the intent:
     * it is passed through the manager's static getLoadedPlaylist and setLoadedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        static final String ACTION_PLAYLIST_LOADED = "com.zalvolor.kalilhusarymp3.Audio583525.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String ACTION_PLAYLIST_NOT_LOADED = "com.zalvolor.kalilhusarymp3.Audio583525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String ACTION_PLAYLIST_SAVED = "com.zalvolor.kalilhusarymp3.Audio583525.PlaylistManager.broadcast.PLAYLIST_SAVED";
        static final String ACTION_PLAYLIST_EXPANDED = "com.zalvolor.kalilhusarymp3.Audio583525.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        static final String ACTION_ERROR = "com.zalvolor.kalilhusarymp3.Audio583525.PlaylistManager.broadcast.ERROR";
        static final String EXTRA_STATUS = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.STATUS";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A saved playlist was loaded. Everything that depends on the old playlist is computed
            // before the field is replaced.
            if (PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED.equals(action)) {
                Playlist newPlaylist;

                // === Whether the service plays this activity's playlist (or none yet)
                boolean bPlaying = false;
                // bPlaying must be computed before the playlist is replaced, because
                // isSamePlaylist compares against the old one. It is also true when the service
                // has no playlist yet, so a fresh service adopts the loaded list.
                if (audioService != null) {
                    bPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                // The modes are read before the swap. getRepeatMode and getShuffleMode fall back
                // to the current playlist when preferences are missing, and that playlist is about
                // to be replaced.
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();

                // Null means the manager has nothing loaded. In that case the broadcast is ignored
                // and the current playlist stays.
                newPlaylist = Audio583525_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The stored modes override whatever the loaded file carried, so the user's
                    // last choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing happens before setupAdapter, so the first rows already show the
                    // service's current track and state.
                    syncPlaylist(playlist);

                    setupAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back so the file records the modes just applied.
                    savePlaylist();

                    // bPlaying can only be true when audioService was non-null, so the calls here
                    // cannot dereference null. errorCount goes back to 0 for the new list.
                    if (bPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // After the UI refresh, a paused service gets its blinking time display back.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

                return;
            }

            if (PlaylistManagerReceiver.ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // With no usable saved playlist, the list is rebuilt from resources. The manager
                // then answers with EXPANDED or ERROR.
                expandPlaylist();
                return;
            }

            // This mirrors the LOADED branch but does not call savePlaylist, because
            // expandPlaylist already asked the manager to save after expanding. It also does not
            // refresh playback. The spinner is stopped even when no playlist came back.
            if (PlaylistManagerReceiver.ACTION_PLAYLIST_EXPANDED.equals(action)) {
                Playlist newPlaylist;

                // === Whether the service plays this activity's playlist (or none yet)
                boolean bPlaying = false;
                if (audioService != null) {
                    bPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();

                // Null leaves the old playlist in place; only the spinner stops.
                newPlaylist = Audio583525_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // === Always restore the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same service reconciliation as the loaded case, before the adapter sees the
                    // new list.
                    syncPlaylist(playlist);

                    setupAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Same guard as above: bPlaying implies a bound service.
                    if (bPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Ends the refresh progress started by expandPlaylist.
                stopRefreshProgress();
                return;
            }

            if (PlaylistManagerReceiver.ACTION_PLAYLIST_SAVED.equals(action)) {
                return;
            }

            // The status travels as a PlaylistStatus name, and valueOf throws for an unknown one.
            // Only ERROR_EXPANDING stops the spinner; other statuses fall through unchanged.
            if (PlaylistManagerReceiver.ACTION_ERROR.equals(action)) {
                String text = intent.getStringExtra(PlaylistManagerReceiver.EXTRA_STATUS);
                if (text != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
                return;
            }
        }

        /**
         * Makes a freshly loaded or expanded list point at the track the service is already on,
         * then hands it to the service. When the service holds a different playlist, it returns
         * without touching the service. The search for the current item goes from cheap to
         * careful: the service playlist's own index, then an item match, then a URI match.
         * Example: the service is on index 3, but in the loaded list that item now sits at 5, so
         * the index check fails and indexOf gives 5.
         */
        private void syncPlaylist(Playlist loadedPlaylist) {
            if (loadedPlaylist != null && audioService != null) {
                Playlist mpPlaylist = audioService.getPlaylist();
                if (mpPlaylist != null) {
                    Playlist.beginSync();

                    // When the service's list is sameAs the activity's, the index search is
                    // skipped and only the player state is copied.
                    if (!mpPlaylist.sameAs(playlist)) {
                        if (mpPlaylist.isSamePlaylist(loadedPlaylist)) {
                            // The service list's own index is trusted only when the item there
                            // really is the service's current item. Otherwise mpIndex is reset to
                            // -1 and a search follows.
                            int mpIndex = mpPlaylist.getCurrentIndex();
                            if (mpIndex == -1 || !AudioItem.areSameItem(mpPlaylist.getItem(mpIndex), audioService.getCurrentItem())) {
                                mpIndex = -1;

                                // === OK, we tried the easy way, now let's look more carefully
                                AudioItem serviceItem = audioService.getCurrentItem();
                                if (serviceItem != null) {
                                    // An item match comes first; a URI match is the fallback for
                                    // entries whose other fields changed between saves.
                                    int index = loadedPlaylist.indexOf(serviceItem);
                                    if (index == -1) {
                                        index = loadedPlaylist.indexOfUri(serviceItem.uri);
                                    }

                                    mpIndex = index;
                                }
                            }

                            // A miss leaves -1, which isValidIndex rejects, so the loaded list
                            // keeps its own current index.
                            if (loadedPlaylist.isValidIndex(mpIndex)) {
                                loadedPlaylist.setCurrentIndex(mpIndex);
                            }
                        } else {
                            // Another screen's playlist is playing, so the service is left alone.
                            return;
                        }
                    }

                    // Copies the service's state so the rows can show playing or paused for the
                    // current track.
                    loadedPlaylist.playerState = audioService.getState();
                }
                // Reached either after syncing, or directly when the service had no playlist. In
                // both cases the service now plays the loaded list and its error count restarts at
                // 0.
                audioService.setPlaylist(loadedPlaylist);
                audioService.errorCount = 0;
            }
        }
    }

    /**
     * False while unbound, before any playlist exists, or while the service plays something else.
     * Receivers, transport buttons and refreshPlaybackUi all gate their work on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // === Playlist expansion & loading

    private void loadPlaylist(long maxAge) {
        // Asks the manager to read the saved playlist file, passing maxAge as milliseconds. The
        // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate and onRestart pass
        // 24 × 60 × 60 × 1000 = 86,400,000, or 0 when track info is being restored.
        Intent intent = new Intent("com.zalvolor.kalilhusarymp3.Audio583525.PlaylistManager.action.LOAD", null, this,
                Audio583525_PlaylistManager.class);
        intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILENAME", "Audio583525_playlist.json");
        intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the four parallel resource arrays through the manager, and asks
     * it to save to the same file that loadPlaylist reads. The result arrives as PLAYLIST_EXPANDED
     * or ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalvolor.kalilhusarymp3.Audio583525.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio583525_PlaylistManager.class);
        // A playlist holding only id, modes and class name is handed over first. The manager reads
        // it from the shared static slot, so it must be set before startService.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.id = "Audio583525/playlist_0";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio583525_PlaylistManager.setLoadedPlaylist(builder.build());
        // The four resource ids are passed as ids, not as contents. The manager reads the arrays
        // itself, and their entries must line up index by index.
        intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio583525_track_files);
        intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio583525_track_titles);
        intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio583525_track_descriptions);
        intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio583525_track_types);
        intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILENAME", "Audio583525_playlist.json");
        intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.zalvolor.kalilhusarymp3.Audio583525.PlaylistManager.action.SAVE", null, this,
                Audio583525_PlaylistManager.class);
        intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILENAME", "Audio583525_playlist.json");
        // The manager reads the playlist from the static slot, so it is set before the SAVE
        // request is sent. The file name matches the one used by the load and expand requests.
        Audio583525_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // === Ringtones

    private int pendingRingtoneType = -1;
    /**
     * pendingRingtoneType and pendingTrackIndex carry a request across permission dialogs and the
     * write-settings screen. -1 means nothing is pending, and every outcome path resets both.
     */
    private int pendingTrackIndex = -1;

    /**
     * Before Android 6.0 the permission is granted at install time, so only API 23 and later need
     * the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service, so only PHONE_TYPE_NONE hides or
     * refuses the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // == Maps a ringtone type (1 ringtone, 2 notification, 4 alarm) to its display name.
    private String getRingtoneTypeName(int ringtoneType) {
        // Any other type throws IllegalArgumentException. Callers pass only RingtoneManager
        // constants, which is why setRingtoneWithPermission converts menu group numbers first.
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * ringtoneType here is a RingtoneManager constant. The checks run in order and each ends with
     * a toast and return: no external storage, no playlist, bad index, live stream, then ringtone
     * without telephony. Only after all of them pass does SetRingtoneService get the item, the
     * playlist folder and the type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream has no file to copy, so it cannot become any kind of sound.
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type is refused on devices without telephony; notification and alarm
        // sounds are still allowed.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.zalvolor.kalilhusarymp3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.zalvolor.kalilhusarymp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.zalvolor.kalilhusarymp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Records the request, explains it, and on OK opens the system write-settings screen for this
     * package with request code 50. onActivityResult resumes from the pending fields, while
     * Cancel, the negative button and back-cancel all clear them.
     */
    private void requestWriteSettings(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalvolor.kalilhusarymp3"));
                        startActivityForResult(intent, 50);
                        break;

                    // Intentionally falls through to default so the negative button also clears
                    // the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:

                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The grant is checked again with canWriteSettings rather than taken from resultCode.
            // Both pending values must still be set; after a refusal both are cleared.
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the menu group numbers that setRingtoneWithPermission passes as
     * the permission request code. Here they are mapped back to RingtoneManager types, so 3
     * becomes TYPE_ALARM. The pending request is cleared after any result, including unknown
     * codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * ringtoneType is the menu group (1 ringtone, 2 notification, 3 alarm), not a RingtoneManager
     * constant. Without storage permission it either shows a rationale or requests the permission
     * directly, using the group as request code so onRequestPermissionsResult knows which sound to
     * set. The pending fields keep the track index meanwhile.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request goes out only after
            // the user taps OK in the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio583525.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);

                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }

        // With permission already granted, the group maps to the RingtoneManager constant: 1 to
        // TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION (2), 3 to TYPE_ALARM (4). Then the pending
        // fields are cleared.
        switch (ringtoneType) {
            case 1:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    private static ParentChecker parentResolver = new ParentChecker();

    // == AppBar colors

    int activityId = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Set from the palette swatch in onToolbarSwatchReady and painted behind the music controls.
     */
    private int toolbarColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must be assigned before onStart, which registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio583525_activity_title);

        // The music controls are inflated before any button lookup below. NO_ID keeps the inflated
        // root's own layout id instead of giving it the stub's id.
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them on every state change. The other buttons only need their listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once. It is used for the share text fallback when nothing is playing.
        if (activityId == -1) {
            activityId = ActivityUtils.getActivityId(this, getClass().getName());
        }

        boolean startInfoTask = false;

        // Restores everything onSaveInstanceState wrote. startInfoTask records that a fetch was in
        // progress, which forces maxAge 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            startInfoTask = pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The title is restored at once, before any playlist or service is available.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_SHOW_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // == Checks for any action arguments

        Intent intent = getIntent();
        // -1 means no track should start automatically.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsPlaylistSync = false;

        // When the manager is not already working, an expandable playlist is loaded from its saved
        // file and a fixed one is built right here. When it is busy, its broadcast will deliver
        // the playlist later, so only the flags and spinner are restored.
        if (!Audio583525_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio583525_track_types, R.array.Audio583525_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // == Accept a playlist up to 24 hours old, unless track info is being restored.
                long maxAge = 0;
                if (!showingTrackInfo && !startInfoTask) {
                    // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
                    maxAge = 24 * 60 * 60 * 1000;
                }

                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the stored modes, and shown at once without the manager.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.id = "Audio583525/playlist_0";
                builder = builder.fromResources(this, R.array.Audio583525_track_files, R.array.Audio583525_track_titles, R.array.Audio583525_track_descriptions, R.array.Audio583525_track_types);
                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                setupAdapter();
            }
        } else {
            // A recreated activity already restored these flags from the bundle, so they are
            // computed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio583525_track_types, R.array.Audio583525_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expansion shows the spinner. A load in progress does not.
            if (Audio583525_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is stored in lastRotation.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the share text for an item as title, then an optional "(album, artist, year)" part
     * with only the parts that exist, then the URI for remote items, all wrapped in
     * R.string.listening_to. Example: title "Song", album "A", no artist, year "1999", remote,
     * gives "Song (A, 1999)" followed by a space and the URI. A null item gives the wrapper around
     * "".
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            // Without a title only the URI is used, and the remote suffix is skipped so the URI
            // does not appear twice.
            if (item.title == null || item.title.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                nowPlaying = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The scroll offset is read from the live ScrollView only while the info dialog is showing.
     * Otherwise the key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_START_SHOW_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean configRetained;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private int lastRotation = -1;

    /**
     * Loads the content ad again into the same container once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // == Applies the primary theme color, use -1 to use the default color
    // == as defined by the theme.
    private void applyThemeColors(final int newColor) {
        // With -1, accentColor becomes the toolbar theme's text color. If the theme has no toolbar
        // style, accentColor keeps its previous value. secondaryColor derives from the accent
        // through the same theme, or equals it without one. The transport buttons, title and times
        // are tinted with the accent and the two mode indicators with the secondary color.
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            accentColor = newColor;
        }

        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start with secondaryColor. updateShuffleIndicator and
        // updateRepeatIndicator switch an active mode to the accent later.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Both colors are used until applyThemeColors finds a toolbar theme or receives an explicit
     * color.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
        // -1 means no swatch, so the controls keep their background and only the tints are
        // reapplied from defaultColor.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsContainer != null) {
                musicControlsContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(defaultColor);
    }

    /**
     * The share action shows only when shareInToolbar is set, and the refresh action only when
     * needRefreshAction is set. Creating the menu is also where a spinner that was deferred by
     * startRefreshProgress gets started, because refreshItem exists only from here on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This calls the base class overload that takes the inflater, rather than the platform
        // method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // === Set shuffle mode
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                final int shuffleId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem item = shuffleMenu.findItem(shuffleId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // === Set repeat mode
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final RepeatMode repeatMode = getRepeatMode();
                // Defaults to the "off" entry, so an unknown repeat mode checks off.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }
                final MenuItem item = repeatMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();

        // == Bind the audio service so it runs while the activity uses it

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The bind is skipped while one is already pending or established. The service's playlist
        // reconciliation and autoplay happen in audioConnection once the bind completes.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.zalvolor.kalilhusarymp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra(AudioServiceReceiver.EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop registers
        // and clears all three, so repeated starts never register twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioServiceReceiver.ACTION_STATE_CHANGED);
            intentFilter.addAction(AudioServiceReceiver.ACTION_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(AudioServiceReceiver.ACTION_POSITION_CHANGED);
            intentFilter.addAction(AudioServiceReceiver.ACTION_TRACK_CHANGED);
            intentFilter.addAction(AudioServiceReceiver.ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(SetRingtoneReceiver.ACTION_RINGTONE_SET);
            intentFilter.addAction(SetRingtoneReceiver.ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction(PlaylistManagerReceiver.ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Until the service connects, this shows the idle "no track" state. The connection
        // callback refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on the way out, unless the manager is already saving or
        // expanding, which would write the file anyway.
        if (playlistExpandable && !Audio583525_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // AsyncTask.cancel(true) interrupts the scan; its result handler then skips the list
        // refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding stays set when a bind is still pending.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both fields are cleared so they are looked up again after a restart. Broadcasts that
        // arrive meanwhile skip the seek bar.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner. startProgressWhenReady is reset too, so it does not
        // return by itself when the menu is rebuilt.
        stopRefreshProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is reloaded when the activity comes back. A playlist that
        // was last expanded is expanded again, and a saved one is loaded with the 24-hour limit.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio583525_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and playback fields are saved every time the activity pauses, so a
        // later setupAdapter can scroll back.
        saveListPosition();

        configRetained = false;
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        // The fetch is cancelled first. The binding itself was already released in onStop, so only
        // the reference is dropped here.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset. The managed dialog API creates
                // it once per id until removeDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // The progress dialog is indeterminate. Cancelling it stops the fetch and removes the
            // dialog so the next request creates a fresh one.
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Nothing happens when no task is set, for example when the dialog is
                        // cancelled after the fetch has already finished.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The fields are filled only while showingTrackInfo is set. A missing title shows
            // R.string.track_has_no_title instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each section's heading, divider line and text are shown together only for a
                // non-empty value and set to GONE otherwise, so empty sections take no space.
                // Album, year, stream status and description repeat the same pattern.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // === Restore the scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The saved scroll offset is restored only when a description is shown.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Three fetch routes: live streams use the live-stream info task, assets read tags
            // through a file descriptor, and everything else is fetched over HTTP. Each route ends
            // in showTrackInfo or the tag listener, both of which remove this dialog.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried only when its URI differs from lastBadHtml.
                    // Otherwise the dialog shows the item's own title without stream data.
                    if (isNewErrorHtml(item.uri)) {
                        pendingTrackItem = item;
                        // onLoaded hands the result to showTrackInfo. onError only records the
                        // URL, and only for the two listed status codes.
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.ShoutcastInfoListener() {
                            @Override
                            public void onLoaded(LoadResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int statusCode) {
                                // A server that cannot be reached or gives no status is not asked again.
                                if (statusCode == ShoutcastInfoTask.ERROR_NO_STATUS || statusCode == ShoutcastInfoTask.ERROR_UNREACHABLE) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        // Kept in trackInfoTask so cancelling the progress dialog and onDestroy
                        // can stop it.
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }
                    // A stream that failed before is not queried again. The dialog shows at once
                    // with an empty result, that is, the item's own title and description.
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }

                pendingTrackItem = item;
                // Shared by the asset and HTTP routes. It falls back to the item's title when the
                // tags have none, leaves the stream status empty and always uses the playlist
                // description.
                TrackInfoTask.TrackInfoListener tagListener = new TrackInfoTask.TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_PROGRESS);

                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                        trackInfoAlbum = info != null ? info.album : null;
                        trackInfoArtist = info != null ? info.artist : null;
                        trackInfoYear = info != null ? info.year : null;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                // The asset path is the playlist folder joined with the item URI. With folder
                // "audio" and URI "a.mp3" the path is "audio/a.mp3"; with a null or empty folder
                // it is just "a.mp3".
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, LoadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item is fetched by URI with the same tag listener.
                HttpTrackInfoTask httpTask = new HttpTrackInfoTask(tagListener);
                trackInfoTask = httpTask;
                httpTask.execute(item.uri);
                return;
            }

            // With no pending item there is nothing to fetch, so the dialog is removed on the next
            // main-thread turn, after this prepare call returns.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * The adapter is created on the first call; later calls swap in the new playlist. After
     * restoring the scroll position, an autoplay or sync request is handled, but only when both a
     * playlist and a service exist. Playback starts only if the service is stopped, or paused on
     * another playlist, so it never interrupts a playing track or resumes over this list's own
     * paused one.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter recyclerAdapter = new AudioListAdapter(this,
                                                                    this,
                                                                    this,
                                                                    playlist,
                                                                    R.layout.audio_list_row_audio583525);

            recyclerView.setAdapter(recyclerAdapter);
        } else {
            AudioListAdapter recyclerAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (recyclerAdapter != null) {
                recyclerAdapter.setPlaylist(playlist);
            }
        }

        // The scroll is restored on every adapter update, including reloads from the manager.
        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // autoPlayTrack is consumed even when the service is busy, so it never fires later by
        // surprise.
        if (autoPlayTrack >= 0) {
            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else if (needsPlaylistSync) {
            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlaying)) {
                playTrack(0);
            }
        }
        else {
            // With no request pending there is nothing to clear.
            return;
        }

        needsPlaylistSync = false;
    }

    /**
     * Selects index in the playlist, then plays it only when the adapter has an item there and the
     * service is bound. The service gets this playlist, a zeroed error count and a play intent
     * carrying the index. Without a bound service only the selection changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter recyclerAdapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((recyclerAdapter != null ? recyclerAdapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumable(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalvolor.kalilhusarymp3.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is looked up again on the next refresh.
            trackTitleView = null;

            // When the binding was lost, the same intent binds again and onServiceConnected
            // refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The group id encodes the action and the item id carries the row position.
            // onContextItemSelected reads both back, so the numbers must match there.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed) {
            // The ringtone entry also needs telephony, which matches the check in
            // startSetRingtone.
            if (hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes at the playlist's current index, or 0 without a playlist.
                playIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra(AudioServiceReceiver.EXTRA_PLAYER_TYPE, 0);
                startService(playIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist, previous and next are service commands.
            // Otherwise they only move the local selection and redraw the rows, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.movePrevious();
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveNext(AdvanceMode.MANUAL);
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // A tap toggles between SEQUENTIAL and SHUFFLE.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast naming the new
            // mode.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionTaken = false;

        switch (item.getItemId()) {
            // Repeat entries need a playlist; without one, actionTaken stays false and the item
            // goes to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    actionTaken = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    actionTaken = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    actionTaken = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // Shuffle entries apply even without a playlist, but actionTaken stays false, so
                // super also receives the item.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // The scroll position is saved first, so the rebuilt list returns to the same rows.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                actionTaken = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                actionTaken = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionTaken = true;
                break;

            case R.id.share:
                String nowPlaying = "";
                // A prepared service supplies the text: its now-playing text, unless that is the
                // "no track" placeholder, plus the URI of a remote item.
                if (audioService != null &&
                        audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the playlist's current item is formatted
                    // instead.
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                // If nothing produced text, the share names the activity.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ActivityUtils.getActivityName(this, activityId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                actionTaken = true;
                break;
        }

        // Items not handled here go to the base class.
        return actionTaken || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        Intent intent;
        // onCreateTrackContextMenu stored the row position as the item id and the action as the
        // group id.
        int position = item.getItemId();

        // -1 means the item did not come from a row menu.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1–3 set sounds, 4 shares, 6 shows info, 11 downloads and then plays, 12
        // downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 resets the
        // position and 19 deletes the cached file. Any handled group returns true, even when its
        // guard did nothing.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    // The write-settings permission comes first. Storage permission is then
                    // checked inside setRingtoneWithPermission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            case 4:
                // The share text is built from the chosen row's item, not from the track that is
                // playing.
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = formatNowPlaying(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityUtils.getActivityName(this, activityId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Opening the progress dialog starts the fetch in onPrepareDialog.
            case 6:
                audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            // Both groups simply play the row.
            case 14:
            case 15:
                playTrack(position);
                break;

            // Pause and stop act only when the row is the current item of the playlist the service
            // is playing. Otherwise nothing happens.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setResumable(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setResumable(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // For the playing row the service seeks to 0 and the cached position is reset too. For
            // any other row only the cache entry is reset, which needs a bound cache service. The
            // rows are redrawn only when something was actually reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setResumable(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemKey(position), 0);
                        }
                        positionReset = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemKey(position), 0);
                            positionReset = true;
                        }
                    }

                    if (positionReset) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Starts a download that plays the track when it finishes. The play intent is wrapped
            // in a PendingIntent carrying the playlist id, the manager's action prefix, the title
            // when present, and a second PendingIntent that reloads the playlist file.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        String uri = audioItem.uri;
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the play and reload intents are kept apart.
                        int pendingRequestId = RequestCodes.next();
                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.zalvolor.kalilhusarymp3.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.TRACK_INDEX", position);
                        playIntent.putExtra(AudioServiceReceiver.EXTRA_PLAYER_TYPE, 0);
                        playIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.PLAYLIST_MANAGER_PREFIX", Audio583525_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.TITLE", trackTitle);
                        }

                        intent = Audio583525_PlaylistManager.createLoadIntent(this, "Audio583525_playlist.json");

                        playIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingRequestId, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // A bound cache service takes the call directly. Otherwise a DOWNLOAD
                            // intent carries the same autoplay PendingIntent to the service.
                            if (cacheService != null) {
                                cacheService.startDownload(uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.zalvolor.kalilhusarymp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI", uri);
                                downloadIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(downloadIntent);
                            }

                        }
                    }
                }
                break;

            // Downloads only, without autoplay. Live streams and items that cannot be downloaded
            // are skipped.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        String uri = audioItem.uri;
                        if (cacheService != null) {
                            cacheService.downloadFile(uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.zalvolor.kalilhusarymp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI", uri);
                            downloadIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            cacheService.cancelDownload(uri);
                        }
                    }
                }
                break;

            // Deletes the cached file, through the bound service or else through a DELETE intent.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(uri);
                        } else {
                            Intent deleteIntent = new Intent("com.zalvolor.kalilhusarymp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI", uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    /**
     * The stored preference comes first. Because the read defaults to OFF, null appears only when
     * getPrefs returns null. Then the playlist, then the service, then OFF are used.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The same order as getRepeatMode, ending at SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles the activity's playlist right away.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled separately only when it differs from the
            // activity's. After onServiceConnected they can be the same object, which must not be
            // shuffled twice.
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sameAs(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so the next getSavedShuffleMode sees the new value.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode goes to the service through its setter and to the playlist field, then the
     * indicator, the stored preference and the optional toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused; only its text changes.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // == Returns the saved repeat mode, or null if the preferences are unavailable
    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // A missing key reads as OFF. A stored name that is no RepeatMode constant makes
            // valueOf throw.
            repeatMode = RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    // == Returns the saved shuffle mode, or null if the preferences are unavailable
    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // A missing key reads as SEQUENTIAL, with the same valueOf rule.
            shuffleMode = ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * A named file, shared by every component that opens the same name. The list position uses the
     * activity-private getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalvolor.kalilhusarymp3.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // With no saved value, index 0 scrolls to the top.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // When no row is fully visible the result is -1, which is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor == null) {
                return;
            }
            editor.putInt("listIndex", index);

            // The player state name and current index are stored along with the scroll position.
            if (playlist != null) {
                editor.putString("playerState", playlist.playerState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        // The task references are cleared at once, so a dialog cancel that arrives before the
        // posted work runs finds nothing to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // With no result, only the item's title is shown and the stream status is
                    // blank.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        // The stream's current title goes under the item title after a blank line.
                        // With item "Radio" and stream title "Now", the title is "Radio", two line
                        // separators, then "Now".
                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + result.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline (status 0 means offline), current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Empty strings hide the artist, album and year sections, which have no stream
                    // equivalent.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null value or one equal to lastBadHtml.
     */
    private boolean isNewErrorHtml(String html) {
        // With lastBadHtml null, any non-null URI gives true. Once a URI is recorded, only that
        // exact string gives false.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False while the cache service is unbound or the name is null or empty. Otherwise it checks
     * that the file exists under the service's cache directory.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    // == Shows a dialog explaining why the requested permission is required,
    // == with button and cancel callbacks.
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons. Callers switch on which, and treat the negative
        // button like a cancel.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The view fields are filled lazily by their setters. seekBar and trackTitleView are cleared
     * in onStop and found again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private void setTrackTitle(String newTitle) {
        // statusText is kept equal to what the title shows, so it is saved and compared
        // consistently.
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call. Without music controls in the layout the
        // whole refresh is skipped.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // The controls are enabled only when the service plays this playlist. Anything else shows
        // the idle state.
        boolean ready = audioService != null && isPlayingCurrentPlaylist();
        if (ready) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The service's text replaces the title only when the view was dropped, no text is
                // set, or the placeholder shows. A message set by a broadcast therefore stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    statusText = audioService.getNowPlayingText();
                    setTrackTitle(statusText);
                }

                // -1 means the position is not known yet, so the display shows 0:00.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(FormatUtils.formatTime(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                // Starts the one-second loop in progressUpdater; it keeps rescheduling itself only
                // while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only changes made by touch reach the service. setProgress calls from broadcasts and
            // the updater report fromTouch false, so they do not seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    if (fromTouch) {
                        if (audioService != null) {
                            // Seeking is sent only while the service plays this playlist, but the
                            // time text follows the thumb either way.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            Audio583525.this.setCurrentTimeText(FormatUtils.formatTime(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // The idle state: disabled seek bar, zero times, play button, placeholder title, no
            // blinking, and redrawn rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            statusText = getString(R.string.no_track);
            setTrackTitle(statusText);

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Pause shows only while playing this screen's playlist; in every other case play shows.
        // Exactly one of the two is visible.
        final boolean visible = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every 1000 ms while the service plays, it moves the seek bar and time. It stops rescheduling
     * when the service stops playing, when the seek bar is null (after onStop), or when the
     * service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Rescheduling only while playing ends the loop by itself on pause or stop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                return;
            }
        }
    };

    /**
     * While paused, each tick flips the current-time view between visible and invisible.
     * stopBlinking ends it and leaves the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                final int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }

        }
    });
    private boolean blinkVisible = false;

    private void stopBlinking() {
        // currentTimeView is found lazily by setCurrentTimeText, so before the first time update
        // there is nothing to reset.
        if (blinkTimer == null || currentTimeView == null) {
            return;
        }

        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * With a refresh item, the action view expands at once. Otherwise the request waits for
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending request is cleared in both cases, so a spinner for an expansion that already
     * ended never appears later.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through the binder's serviceRef. A null result leaves
            // audioService null, which the checks below allow for.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();

            serviceBound = true;

            // The UI is refreshed before the playlists are reconciled, so the controls reflect the
            // service's existing state.
            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist mpPlaylist = audioService.getPlaylist();
                // An empty service takes this playlist. A service on the same playlist lends its
                // instance instead, so the activity and the service share one current index and
                // state. A service on another playlist is left alone.
                if (mpPlaylist == null || mpPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumable(false);
                } else {
                    if (playlist.isSamePlaylist(mpPlaylist)) {
                        playlist = mpPlaylist;
                        audioService.errorCount = 0;
                        audioService.setResumable(false);

                        AudioListAdapter recyclerAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.setPlaylist(playlist);
                        }
                    }
                }

                // A pending autoplay wins over a pending sync, and each is consumed once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    needsPlaylistSync = false;
                } else if (needsPlaylistSync) {
                    playTrack(0);

                    needsPlaylistSync = false;
                }
            }

            // The indicators are redrawn here because the getters can now fall back to the
            // service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                // Shuffle on keeps the current drawable and tints it with the accent. Every other
                // mode restores the plain icon in secondaryColor.
                case SHUFFLE:
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. The active modes get the accent and OFF gets
     * secondaryColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();

            cacheServiceBound = true;

            // The cache is switched to the common file first, then this activity's own cache file
            // is merged in.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio583525_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // playlistSession is cleared along with the flag.
            cacheServiceBound = false;
            playlistSession = null;
        }
    };

    /**
     * Checks each playlist item's cache entry against storage and playback state on a background
     * thread, and returns whether anything changed. onPostExecute redraws the list only in that
     * case. It reads activity fields off the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must point at the activity before execute, since doInBackground uses it without a null
         * check.
         */
        Audio583525 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            int count;
            boolean changed = false;

            // Nothing happens without a playlist and a bound cache service. With an audio service
            // bound, playback statuses are also updated; without one, only the file checks run.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean canDownload = StorageUtils.canDownload();
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the rows are compared against an empty
                    // item rather than that playlist's current item.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();

                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);

                            // A pinned entry whose file is missing, or any pinned entry while
                            // storage is unavailable, is unpinned. A DOWNLOADED entry with its
                            // file is pinned, and one without is reset to NONE.
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Saved entries whose file is gone, or any saved entry when the
                                // storage is unavailable, are unpinned.
                                if (cacheItem.pinned) {
                                    boolean ok = storageAvailable && activity.cacheFileExists(cacheItem.fileName);
                                    if (!ok) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                    boolean ok = storageAvailable && activity.cacheFileExists(cacheItem.fileName);
                                    if (ok) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheStatus status = cacheItem.status;
                                // Queued entries start downloading when a download can be stored.
                                if (canDownload && status == CacheStatus.QUEUED) {
                                    // Queued downloads start only for items that can be downloaded
                                    // and are not live streams.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri, false);
                                    }
                                } else if (status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current item of this playlist becomes STOPPED.
                                    if (!isPlayingCurrentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING or PLAYING from the service, or
                            // PAUSED.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheStatus.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheStatus.PAUSED);
                                } else {
                                    // In any other player state the entry is left as it is, and
                                    // continue skips setting changed.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the pin and download file checks run.
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean ok = storageAvailable && activity.cacheFileExists(cacheItem.fileName);
                                    if (!ok) {
                                        activity.cacheService.setPinned(uri, false);
                                    } else {
                                        // A pinned entry whose file exists needs no change, so
                                        // continue keeps changed false for it.
                                        continue;
                                    }
                                    changed = true;
                                } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                    boolean ok = storageAvailable && activity.cacheFileExists(cacheItem.fileName);
                                    if (ok) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled or unchanged scan leaves the list as it is.
            if (!isCancelled() && changed &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
