/*
 * Shows one podcast episode from a shared playlist and controls its playback and download through
 * two bound services, an audio player and an audio cache. onStart picks the playlist and episode
 * index, binds both services and registers three local broadcast receivers. onStop saves the
 * cache, unbinds and unregisters, so bindings and receivers live only between those two calls.
 * Service callbacks and broadcasts all lead to showTrack, syncWithService, updateSeekBar and
 * updateMenuItems, which refresh the status line, seek bar, play and pause buttons and menu items.
 * Most player actions first check that the service holds this playlist and sits on trackIndex, and
 * the cache service keeps each episode's saved position so the seek bar can resume from it.
 */
package com.zalvolor.kalilhusarymp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Extends AndromoActivity and overrides its layout, toolbar, parent and analytics hooks further
 * down. Fields that hold views are filled lazily by findViewById, and onStop clears some of them,
 * so code reads them through the lazy helpers rather than assuming they are set.
 */
public class Podcast38607_Episode extends AndromoActivity {
    /**
     * Time that the "deleted" status stays on screen before the real player or cache status
     * replaces it: 4500 ms, which is 4.5 seconds.
     */
    private static final int DELETE_FILE_DELAY_MS = 4500;
    /**
     * Static flag read by onPrepareOptionsMenu and onCreateContextMenu. While it is false, the
     * options menu hides download, cancel and delete, and the context menu adds no download
     * entries (ids 11 and 12).
     */
    private static boolean downloadsEnabled;
    private AudioCacheService cacheService;
    private AudioService audioService;
    /**
     * Set only inside onServiceConnected, so it is false during the gap between bindService and
     * the callback.
     */
    private boolean audioServiceConnected;
    /**
     * Set as soon as bindService is called. onStart checks it alongside audioServiceConnected so a
     * pending bind is not repeated, and onStop unbinds when either flag is set.
     */
    private boolean audioBindRequested;
    private boolean cacheBindRequested;
    private TextView statusText;
    private TextView currentTimeText;
    private SeekBar seekBar;
    private TextView totalTimeText;
    private ProgressBar downloadProgress;
    /**
     * Holds the visibility that the next blink tick applies to the current-time text; each tick
     * flips it.
     */
    private boolean blinkVisible;
    private int toolbarColor;
    private Playlist playlist;
    private boolean cacheServiceConnected;
    /**
     * Zero-based index into playlist of the episode on screen; -1 means none. It survives onStop
     * and onStart, and onStart prefers it over the intent's TRACK_INDEX extra.
     */
    private int trackIndex = -1;
    private boolean showShareButton = false;
    /**
     * Replaced in each onStart by the user's default play mode. The play button and context item
     * 15 use it, while context item 14 always streams.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * These four menu items are cached by onCreateOptionsMenu and stay null until the menu exists,
     * so every method that toggles them checks for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created during field initialisation, so it posts to the thread that builds the activity.
     * That is the main thread, which lets the delayed runnable touch views.
     */
    private final Handler handler = new Handler();
    private View buttonsView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Handles the cache service binding. On connect it loads the cache files, then refreshes the
     * status, saved position and menu items for the shown episode.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service whose get() can yield null.
            // cacheServiceConnected is still set to true, so the null check below guards every
            // use.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceConnected = true;
            if (cacheService != null) {
                // The same two calls, in the same order, that onStart makes when the service is
                // already bound: switchToFile on the shared cache file, then loadAndMerge on this
                // podcast's file.
                cacheService.switchToFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast38607_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        String uri = item.uri;
                        updateCacheStatus(uri);
                        // The saved position is restored only when the player is not on this
                        // episode. When it is, updateSeekBar and progressUpdater show the live
                        // position, and an older stored value would pull the bar back.
                        boolean isCurrentPlayer = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentIndex == trackIndex;
                        if (!isCurrentPlayer) {
                            restoreProgress(uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceConnected = false;
            cacheService = null;
        }
    };
    /**
     * Handles the player binding. It reconciles the playlist held by the service with this
     * screen's playlist, or adopts the service's playlist when this screen has none.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) return;
            audioServiceConnected = true;
            updateSeekBar();

            if (playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // Four cases. If the service has no tracks, it gets ours. If it holds the same
                // playlist, we adopt its instance so its current index and state are shared. If it
                // holds another playlist that is idle, ours replaces it. If that other playlist is
                // preparing, playing or paused, it is left alone so its playback is not cut off.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 marks playback started from this screen. The same value goes
                    // into every PLAY intent as the PLAYER_TYPE extra, and AudioServiceReceiver
                    // requires it before it treats a state broadcast as its own.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                } else if (audioPlaylist.playerState != AudioService.PlayerState.Preparing &&
                        audioPlaylist.playerState != AudioService.PlayerState.Playing &&
                        audioPlaylist.playerState != AudioService.PlayerState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto-current item depends on the service, which was unknown until now, so
                // the options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // A paused player on this episode gets the blinking time right away, because no
                // STATE_CHANGED broadcast arrives for a pause that happened before binding.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlayerState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                        startTimeBlink();
                    }
                }
            } else {
                // With no playlist, for example after the screen was created without one, the
                // service's playlist is taken over only if a type-2 player started it from this
                // activity class. That holds when the class name equals activityClassName or
                // contains activityClassFragment. Its current track is then shown.
                Playlist audioPlaylist = audioService.getPlaylist();

                if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String thisClassName = Podcast38607_Episode.this.getClass().getName();

                    if (thisClassName.equals(audioPlaylist.activityClassName) ||
                            thisClassName.contains(audioPlaylist.activityClassFragment)) {
                        playlist = audioPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceConnected = false;
            audioService = null;
        }
    };
    /**
     * Each tick of the timer flips the current-time text between visible and invisible.
     * stopTimeBlink makes it visible again so it never stays hidden.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText == null) return;
            currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });
    /**
     * Polls the service once a second while it plays. When paused it updates once and does not
     * reschedule, and when stopped or idle it returns at once. The bar and time change only when
     * the service is on this playlist and on trackIndex.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar == null || audioService == null) return;
            if (!audioService.isPlaying() && !audioService.isPaused()) return;
            boolean isCurrentPlayer = (playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentIndex == trackIndex);
            if (isCurrentPlayer) {
                int position = audioService.getPosition();
                // A position of 0 or less shows as 0 and "0:00" instead of being formatted.
                if (position > 0) {
                    seekBar.setProgress(position);
                    String currentTime = FormatUtils.formatTime(position);
                    setCurrentTime(currentTime);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            if (audioService.isPlaying()) {
                // Rescheduling on the seek bar's own queue ends the loop as soon as playback is no
                // longer in the playing state.
                seekBar.postDelayed(this, 1000);
            }
        }
    };
    private int themeColor = 0xDFFFFFFF;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Adds an item only when that id is not already in the menu, so an item placed by the
     * superclass call is not doubled. The title is a string resource id.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleResId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleResId);
        }
    }

    /**
     * startService comes first, so the service runs on its own and keeps playing after onStop
     * unbinds. When a connection already exists, the seek bar is refreshed instead of binding
     * again.
     */
    private void startAndBindAudioService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Does nothing while the cache is unbound. Otherwise it shows the stored status of the given
     * uri, with STOPPED and READY shown as blank.
     */
    private void updateCacheStatus(String uri) {
        if (cacheService == null) return;
        CacheItem.CacheStatus status = cacheService.getStatus(uri);
        updateStatusText(status);
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors the STATE_CHANGED handling in AudioServiceReceiver, but reads the state straight
     * from the bound service. Preparing shows "buffering" only for a remote file that is not
     * cached and leaves the status otherwise untouched. Any other unlisted state changes nothing
     * but the buttons.
     */
    private void syncWithService() {
        if (audioService == null) return;
        updatePlayPauseButtons(audioService.isPlaying());
        AudioService.PlayerState playerState = audioService.getState();

        CacheItem.CacheStatus status;
        if (playerState == AudioService.PlayerState.Playing) {
            updateSeekBar();
            stopTimeBlink();
            // resolveCacheStatus keeps a real cache status and turns NONE or a stored player state
            // into PLAYING. For example, an uncached stream with status NONE reads PLAYING, while
            // a file with status DOWNLOADED keeps showing DOWNLOADED.
            status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
        } else if (playerState == AudioService.PlayerState.Paused) {
            startTimeBlink();
            status = CacheItem.CacheStatus.PAUSED;
        } else if (playerState == AudioService.PlayerState.Stopped) {
            resetProgress();
            stopTimeBlink();
            status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
        } else if (playerState == AudioService.PlayerState.Preparing) {
            stopTimeBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() &&
                        (cacheService == null || !cacheService.isInCache(item.uri))) {
                    showStatusMessage(getString(R.string.buffering));
                }
            }
            return;
        } else {
            return;
        }
        updateStatusText(status);
    }

    /**
     * False while the cache is unbound. Otherwise it returns true for every status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING; for example, NONE, CANCELLED and ERROR all allow a new
     * download.
     */
    private boolean canDownload(final String uri) {
        if (cacheService == null) return false;
        CacheItem.CacheStatus status = cacheService.getStatus(uri);
        return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * STOPPED and READY clear the line instead of showing a label, so an idle episode has an empty
     * status.
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getDisplayText(this));
            }
        }
    }

    private void showStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Runs when the activity is reused for a new launch. setIntent makes later getIntent calls see
     * the new extras. A missing TRACK_INDEX (-1) leaves the shown episode as it is, even if the
     * playlist was swapped.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast38607_PlaylistManager.getCurrentPlaylist();

            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * Compares only the playlists. It is true while the service holds this playlist, whatever
     * track it is on and whether it plays, pauses or stops.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isDownloading(String uri) {
        if (cacheService == null) return false;
        return cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * An index with no item returns before anything changes, so trackIndex and the views keep the
     * previous episode.
     */
    private void showTrack(int index) {
        if (playlist == null) return;
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        trackIndex = index;
        String title = item.title;
        String desc = item.description;
        String pubDateStr = item.pubDate;
        String pubDate = "";

        if (pubDateStr != null && pubDateStr.length() > 0) {
            Date date = DateParser.parse(pubDateStr);
            Date currentDate = new Date();
            if (date != null) {
                // A parsed date becomes a relative, abbreviated span from now, with a minute as
                // the smallest unit. A date that DateParser cannot read is shown as the raw
                // string.
                pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                pubDate = pubDateStr;
            }
        }
        String artist = "";

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The index is zero-based, so the first item of a five-item playlist reads as 1 of 5.
            String trackPosition = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackPosition);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView pubDateDisplay = (TextView) findViewById(R.id.date_text);
        if (pubDate != null && pubDate.length() > 0) {
            if (pubDateDisplay != null) {
                pubDateDisplay.setText(pubDate);
                pubDateDisplay.setVisibility(View.VISIBLE);
            }
        } else {
            if (pubDateDisplay != null) {
                pubDateDisplay.setVisibility(View.GONE);
            }
        }

        TextView podcastDesc = (TextView) findViewById(R.id.description_text);
        if (podcastDesc != null) {
            podcastDesc.setText(desc != null ? desc : getString(R.string.no_description));
        }

        // Heading, divider line and text share one visibility, decided by whether artist is empty.
        TextView authorHeader = (TextView) findViewById(R.id.artist_heading);
        View authorView = findViewById(R.id.artist_line);
        TextView authorText = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (authorHeader != null) {
                authorHeader.setVisibility(View.VISIBLE);
            }
            if (authorView != null) {
                authorView.setVisibility(View.VISIBLE);
            }
            if (authorText != null) {
                authorText.setText(artist);
                authorText.setVisibility(View.VISIBLE);
            }
        } else {
            if (authorHeader != null) {
                authorHeader.setVisibility(View.GONE);
            }
            if (authorView != null) {
                authorView.setVisibility(View.GONE);
            }
            if (authorText != null) {
                authorText.setVisibility(View.GONE);
            }
        }

        String uri = item.uri;
        updateCacheStatus(uri);

        CacheItem.CacheStatus status = getCacheStatus(uri);
        // The download bar stays visible only while this episode is downloading.
        // FileDownloaderReceiver shows it again on the next progress broadcast.
        if (status != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // The bar works in milliseconds, so a 125-second episode gets a max of 125000 and a total
        // label from formatDuration. With no duration (0 or less), the max and total label keep
        // their previous values.
        if (item.durationSeconds > 0) {
            setTotalTime(FormatUtils.formatDuration(item.durationSeconds));
            if (getSeekBar() != null) {
                seekBar.setMax(item.durationSeconds * 1000);
            }
        }

        // After the max is set, so that the saved position is not cut to another track's length.
        restoreProgress(uri);

        // Menus and player sync come last because they all read trackIndex and the cache status
        // that were just updated.
        updateGotoCurrentMenu();
        updateMenuItems();
        syncWithService();
    }

    /**
     * A null or empty uri never matches. This matters because getCurrentUri returns "" when
     * nothing is shown, and "" would otherwise equal it.
     */
    boolean isCurrentFile(String uri) {
        return (uri != null &&
                uri.length() > 0 &&
                uri.equals(getCurrentUri()));
    }

    /**
     * Checks only the playlist and the index. The result is true while the service is on this
     * episode even when it is paused or stopped, so callers that need playback test isPlaying or
     * isPaused as well.
     */
    boolean isCurrentTrackPlaying() {
        if (audioService == null || playlist == null) return false;
        return playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;
    }

    /**
     * Returns "" rather than null when there is no playlist or no item at trackIndex. Callers
     * compare against it and pass it to the cache service.
     */
    private String getCurrentUri() {
        if (playlist == null) return "";
        AudioItem item = playlist.getItem(trackIndex);
        return (item != null ? item.uri : "");
    }

    /**
     * Uses the playlist's own current index. After the playlist instance is adopted from the
     * service in onServiceConnected, that index follows the player.
     */
    private boolean isOnCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) return false;
        CacheItem.CacheStatus status = cacheService.getStatus(uri);
        return (status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * A positive saved position moves the seek bar there. Without one the bar goes back to 0, so
     * another episode's position is not kept.
     */
    private void restoreProgress(String uri) {
        if (cacheService == null) return;
        int savedPosition = cacheService.getPosition(uri);

        if (savedPosition > 0 && getSeekBar() != null) {
            seekBar.setProgress(savedPosition);
            String time = FormatUtils.formatTime(savedPosition);
            setCurrentTime(time);
        } else {
            resetProgress();
        }
    }

    /**
     * Shows "go to current track" only while the service holds this playlist and is on another
     * index. The menu is invalidated only when the visibility actually changes, which avoids a
     * rebuild on every call.
     */
    void updateGotoCurrentMenu() {
        if (gotoCurrentItem == null) return;
        boolean visible = gotoCurrentItem.isVisible();
        boolean showGotoMenu = (audioService != null &&
                trackIndex != -1 &&
                isPlaylistPlaying() &&
                !isOnCurrentTrack());
        if (visible != showGotoMenu) {
            gotoCurrentItem.setVisible(showGotoMenu);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Works out the visibility of download, cancel and delete, sets only the items whose state
     * differs, and invalidates the menu once at the end. Without the cache service or a playlist,
     * all three are hidden.
     */
    void updateMenuItems() {
        boolean invalidateMenu = false;

        if (cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Downloading makes sense only for a remote file that is not already in the cache. The
            // delete item below uses the opposite condition on the cache check.
            boolean downloadable = (item != null && item.isRemote() &&
                    !cacheService.isInCache(uri));
            if (downloadItem != null) {
                boolean showDownload = downloadItem.isVisible();
                boolean download = (downloadable && canDownload(uri));
                if (showDownload != download) {
                    downloadItem.setVisible(download);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean showCancel = cancelDownloadItem.isVisible();
                // Here only DOWNLOADING shows cancel. The invalidation triggers
                // onPrepareOptionsMenu, which recomputes cancel with QUEUED counted as well.
                boolean cancel = (downloadable && isDownloading(uri));
                if (showCancel != cancel) {
                    cancelDownloadItem.setVisible(cancel);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean showDelete = deleteItem.isVisible();
                boolean delete = (item != null && item.isRemote() && cacheService.isInCache(getCurrentUri()));
                if (showDelete != delete) {
                    deleteItem.setVisible(delete);
                    invalidateMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        }
        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Re-finds the bar if onStop cleared it. The time text is reset even when no bar is found.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Gives the position that play intents send as SEEK_TO and store as the saved position.
     * Without a bar it is 0, so playback starts at the beginning.
     */
    int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Always looks the bar up again, because onStop sets the field to null. When the service is
     * prepared on this episode, the live duration and position are shown and polling starts.
     * Otherwise the bar shows the cache's saved position, or 0. The change listener and the
     * buttons are set on every call.
     */
    void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null || audioService == null) return;

        boolean isCurrentPlayer = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;

        if (audioService.isPrepared() && isCurrentPlayer) {
            // The service's duration and positions are used in the same unit as showTrack's
            // durationSeconds * 1000, so seekTo receives the bar's progress as it is.
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            String currentTime;
            if (position > 0) {
                seekBar.setProgress(position);
                currentTime = FormatUtils.formatTime(position);
            } else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTime(currentTime);
            int duration = audioService.getDuration();
            String totalTime = (duration > 0 ? FormatUtils.formatTime(duration) : "0:00");
            setTotalTime(totalTime);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
            if (cacheService != null && item != null) {
                int savedPos = cacheService.getPosition(item.uri);

                if (savedPos > 0) {
                    seekBar.setProgress(savedPos);
                    String time = FormatUtils.formatTime(savedPos);
                    setCurrentTime(time);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // Without the cache or an item only the bar is reset; the time label is left as it
                // was.
                seekBar.setProgress(0);
            }
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out the setProgress calls made by polling and broadcasts, so
                // they never loop back into seekTo or a position save. Dragging the bar of an
                // episode that is not playing only stores the position, which a later play sends
                // as SEEK_TO.
                if (fromUser && audioService != null) {
                    boolean isCurrentPlayer = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentIndex == trackIndex);
                    if (isCurrentPlayer) {
                        audioService.seekTo(progress);
                    }
                    String time = FormatUtils.formatTime(progress);
                    setCurrentTime(time);
                    if (cacheService != null) {
                        cacheService.setPosition(getCurrentUri(), progress);
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The pause button shows only when the service plays and is on this episode. Another track
        // playing leaves the play button visible here.
        updatePlayPauseButtons(audioService.isPlaying() && isCurrentPlayer);
    }

    private void startTimeBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stops nothing while the time view has not been found yet. When it runs, it forces the view
     * visible so the blink cannot stop on its hidden phase.
     */
    private void stopTimeBlink() {
        if (blinkTask != null && currentTimeText != null) {
            blinkTask.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Caches the four items that later visibility updates toggle. The share item is pinned as an
     * action with an icon when showShareButton is set, and removed from the menu otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Order matters here. The playlist and episode come first so that the service callbacks which
     * follow have a trackIndex to compare against. The binds and receivers come next, and
     * updateSeekBar runs last to fill the bar from whatever is connected.
     */
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast38607_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index = -1;

            // Keeping an earlier trackIndex means that returning to the screen shows the episode
            // last viewed, not the one named in the launching intent.
            if (trackIndex != -1) {
                index = trackIndex;
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                }
            }
            if (index != -1) {
                showTrack(index);
            }
        }
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The player is only bound here, with BIND_AUTO_CREATE, and not started. Playback later
        // goes through startAndBindAudioService, which also starts it.
        if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.zalvolor.kalilhusarymp3.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.zalvolor.kalilhusarymp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.zalvolor.kalilhusarymp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The cache service is started as well as bound, with BIND_IMPORTANT added to the bind
            // flags.
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceConnected && cacheService != null) {
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast38607_cache.dat");
        }

        // Receivers go through LocalBroadcastManager, which delivers only broadcasts sent inside
        // this app process. Each one is created once per start, and onStop sets it back to null so
        // the next start registers it again.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.zalvolor.kalilhusarymp3.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zalvolor.kalilhusarymp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zalvolor.kalilhusarymp3.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zalvolor.kalilhusarymp3.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zalvolor.kalilhusarymp3.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Stores trackIndex under "Track". onCreate reads it back, and onStart then shows that episode
     * because it prefers trackIndex over the intent's extra.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onStop() {
        super.onStop();

        // Runs before the unbind below, while cacheService still refers to the bound service;
        // afterwards the field is null.
        AudioCacheService.requestSave(this, cacheService);

        // Unbinding when only the request flag is set covers a bind whose callback never arrived.
        // Both flags are cleared so the next onStart binds again.
        if (audioServiceConnected || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceConnected || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The blink of a paused episode stops here and starts again once the player is bound.
        stopTimeBlink();
        // The views are set to null so the lazy lookups in updateStatusText, resetProgress and
        // getSeekBar find them again after a restart.
        statusText = null;
        seekBar = null;
    }

    /**
     * Recomputes every item's visibility from scratch each time, instead of comparing with the
     * current state as updateMenuItems does. Cancel shows for QUEUED as well as DOWNLOADING.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean visible = false;
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // The goto item shows when the playing index is valid and differs from the shown
                // track.
                int currentIndex = playlist.getCurrentIndex();
                boolean showMenuItem = (isPlaylistPlaying && (currentIndex != -1) && (currentIndex != trackIndex));

                gotoCurrentItem.setVisible(showMenuItem);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        if (Podcast38607_Episode.downloadsEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null && item.isRemote() && !cacheService.isInCache(uri));
            if (downloadItem != null) {
                boolean showDownload = (downloadable && canDownload(uri));
                downloadItem.setVisible(showDownload);
            }
            if (cancelDownloadItem != null) {
                boolean showCancel = (downloadable && isQueuedOrDownloading(uri));
                cancelDownloadItem.setVisible(showCancel);
            }
            if (deleteItem != null) {
                visible = (item != null && item.isRemote() && cacheService.isInCache(getCurrentUri()));
                deleteItem.setVisible(visible);
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When the cache service is not bound, download and delete fall back to starting it with an
     * intent that carries the uri. Cancel has no such fallback and does nothing while unbound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();

        if (menuItemId == R.id.preferences) {
            Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
            startActivity(preferencesIntent);
            return true;
        } else if (menuItemId == R.id.download) {
            if (cacheService != null) {
                cacheService.downloadFile(getCurrentUri(), false);
            } else {
                Intent intent = new Intent("com.zalvolor.kalilhusarymp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.zalvolor.kalilhusarymp3.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        } else if (menuItemId == R.id.delete) {
            if (cacheService != null) {
                cacheService.deleteCachedFile(getCurrentUri());
            } else {
                Intent intent = new Intent("com.zalvolor.kalilhusarymp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI", getCurrentUri());
                startService(intent);
            }
            return true;
        } else if (menuItemId == R.id.cancel_download) {
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentUri());
            }
            return true;
        } else if (menuItemId == R.id.share) {
            // Builds "title (author, artist, date) uri", leaving out missing parts. For example,
            // title "Ep 1" with author "A", artist "B" and no date gives "Ep 1 (A, B) " followed
            // by the uri. Without a playlist the activity title is shared; with a playlist but no
            // item at trackIndex, an empty string is shared.
            String shareText = getTitle().toString();
            String title = "";

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    title = audioItem.title;
                    String author = audioItem.author;
                    String artist = audioItem.artist;
                    String pubDate = audioItem.pubDate;
                    boolean hasAuthor = (author != null && author.length() > 0);
                    boolean hasArtist = (artist != null && artist.length() > 0);
                    boolean hasPubDate = (pubDate != null && pubDate.length() > 0);

                    if (hasAuthor || hasArtist || hasPubDate) {
                        title += " (";

                        if (hasAuthor) {
                            title += author;
                            if (hasArtist) {
                                title += (", " + artist);
                            }
                            if (hasPubDate) {
                                Date d = DateParser.parse(pubDate);
                                if (d != null) {
                                    title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasArtist) {
                            title += artist;
                            if (hasPubDate) {
                                Date d = DateParser.parse(pubDate);
                                if (d != null) {
                                    title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasPubDate) {
                            Date d = DateParser.parse(pubDate);
                            if (d != null) {
                                title += DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        title += ")";
                    }
                    title += " ";
                    title += audioItem.uri;
                }
                shareText = title;
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
            startActivity(shareIntent);
            return true;
        } else {
            // Stop is sent as an intent to the service, and only while the service holds this
            // playlist.
            if (menuItemId == R.id.stop) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.zalvolor.kalilhusarymp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            } else if (menuItemId == R.id.rewind) {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setPosition(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            } else if (menuItemId == R.id.goto_current_track) {
                int currentTrack = -1;
                int errorResId = R.string.no_current_track;
                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    }
                } else {
                    errorResId = R.string.error_no_playlist;
                }
                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ids 11 to 19 are the ones added by onCreateContextMenu. 11 downloads and then plays through
     * a PendingIntent, 12 only downloads, 19 deletes, 13 cancels, 14 and 15 play, 16 pauses, 17
     * stops and 18 rewinds.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The play intent gets a request code from RequestCodes.next(). The cache
                        // uses it to start playback of this playlist and index once the download
                        // finishes, and it also travels in the fallback DOWNLOAD intent as the
                        // AUTOPLAY_INTENT extra.
                        final int autoPlayRequestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast38607.buildPlayIntent(this, playlist, trackIndex, audioItem.title, autoPlayRequestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUri(), false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.zalvolor.kalilhusarymp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.zalvolor.kalilhusarymp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.zalvolor.kalilhusarymp3.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 12:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.zalvolor.kalilhusarymp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.zalvolor.kalilhusarymp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.zalvolor.kalilhusarymp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 14:
            case 15:
                // Item 15 plays in the user's chosen mode, while item 14 always streams, even when
                // the preference is set to download first.
                PlaybackMode playMode = (item.getItemId() == 15 ? playbackMode : PlaybackMode.STREAM);
                playCurrentTrack(playMode);
                return true;
            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.zalvolor.kalilhusarymp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setPosition(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Entries are chosen per state. A remote file that is not cached gets download, cancel,
     * stream, pause and stop entries as they apply. A file that can be played directly gets play,
     * pause and stop. Rewind and delete depend on the bar position and the cache. Nothing is added
     * while the cache service or the playlist is missing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadable = (audioItem != null && audioItem.isRemote() && !cacheService.isInCache(getCurrentUri()));

            if (downloadable) {
                if (Podcast38607_Episode.downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = false;
                String uri = getCurrentUri();

                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getStatus(uri);
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused. It stays off while the cache
                    // service is unbound.
                    canStream = status != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING &&
                            status != CacheItem.CacheStatus.PAUSED;
                }
                if (canStream) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Uses the field directly, so rewind is not offered while onStop has left seekBar
            // null.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isInCache(getCurrentUri())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Reachability of the parent screen is checked through a shared static ParentChecker with the
     * "material" argument.
     */
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38607_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the controls into the stub, wires play, pause and the buttons area to the click
     * listeners and the context menu, and restores trackIndex from saved state. Before onStart
     * runs, the playlist field of a new instance is still null, so onStart does the actual
     * showing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38607_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int position = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38607_PlaylistManager.getCurrentPlaylist();
                showTrack(position);
            }
        }
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing white makes applyToolbarColor look up the toolbar theme's text colour until a
        // swatch arrives.
        applyToolbarColor(android.graphics.Color.WHITE);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != android.graphics.Color.WHITE) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * A white text colour is replaced by the toolbar theme's text colour. If the theme attribute
     * is missing (0), themeColor keeps its previous value and the icons and labels are tinted with
     * that.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        if (toolbarTextColor == android.graphics.Color.WHITE) {
            int toolbar_theme_attr = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbar_theme_attr != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbar_theme_attr));
                themeColor = toolbarTextColor;
            }
        } else {
            themeColor = toolbarTextColor;
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Acts only when the service is on this episode. PAUSED is written to the cache before the
     * pause intent, so the status is already stored when the state broadcast comes back, and
     * resolveCacheStatus later ignores that stored player state.
     */
    void pausePlayback() {
        if (audioService == null || playlist == null) return;
        boolean isCurrentPlayer = (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                audioService.currentIndex == trackIndex;
        if (isCurrentPlayer) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.zalvolor.kalilhusarymp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * The playlist is handed to the service before anything else, so the TRACK_INDEX in the intent
     * points into this playlist. Local and asset files play directly. Live streams and non-remote
     * items return without playing. Remote files play from the cache when present, stream in
     * STREAM mode, or otherwise start a download that plays afterwards.
     */
    private void playCurrentTrack(PlaybackMode mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) return;

        if (audioItem.isLocal() || audioItem.isAsset()) {
            Intent intent = new Intent("com.zalvolor.kalilhusarymp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.zalvolor.kalilhusarymp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.zalvolor.kalilhusarymp3.extra.PLAYER_TYPE", 2);
            // The bar position is both sent as the start point and saved in the cache. A saved
            // position of 90000 on the bar makes playback resume at that point, in the bar's
            // millisecond unit.
            int seekTo = getSeekPosition();
            intent.putExtra("com.zalvolor.kalilhusarymp3.extra.SEEK_TO", seekTo);
            if (cacheService != null) {
                cacheService.setPosition(audioItem.uri, seekTo);
            }
            updateStatusText(CacheItem.CacheStatus.PLAYING);
            startAndBindAudioService(intent);
            return;
        } else if (audioItem.type.isLiveStream()) {
            return;
        } else if (!audioItem.isRemote()) {
            return;
        } else if (cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        } else if (cacheService.isInCache(audioItem.uri)) {
            Intent intent = new Intent("com.zalvolor.kalilhusarymp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.zalvolor.kalilhusarymp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.zalvolor.kalilhusarymp3.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.zalvolor.kalilhusarymp3.extra.SEEK_TO", seekTo);
            cacheService.setPosition(audioItem.uri, seekTo);
            CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
            if (audioService != null) {
                String currentFile = audioService.getCurrentItem().uri;
                boolean currentFilePlaying = isCurrentFile(currentFile);
                if (currentFilePlaying && audioService.isStreaming()) {
                    status = CacheItem.CacheStatus.STREAMING;
                }
            }
            updateStatusText(status);
            startAndBindAudioService(intent);
        } else if (mode == PlaybackMode.STREAM) {
            Intent intent = new Intent("com.zalvolor.kalilhusarymp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.zalvolor.kalilhusarymp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.zalvolor.kalilhusarymp3.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.zalvolor.kalilhusarymp3.extra.SEEK_TO", seekTo);
            cacheService.setPosition(audioItem.uri, seekTo);
            CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
            if (audioService != null) {
                String currentFile = audioService.getCurrentItem().uri;
                boolean currentFilePlaying = isCurrentFile(currentFile);
                if (currentFilePlaying && audioService.isPlayingFromCache()) {
                    status = CacheItem.CacheStatus.PLAYING;
                }
            }
            updateStatusText(status);
            startAndBindAudioService(intent);
        } else {
            if (cacheService != null && canDownload(audioItem.uri)) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    if (StorageUtils.isStorageAvailable()) {
                        cacheService.setPosition(audioItem.uri, getSeekPosition());
                        if (!cacheService.startDownload(uri, false, true, Podcast38607.buildPlayIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next()))) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The click on the surrounding buttons area switches
     * to match, so a tap anywhere on it pauses while playing and plays otherwise.
     */
    void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * NONE stands for "no cache service". resolveCacheStatus replaces NONE with its fallback.
     */
    CacheItem.CacheStatus getCacheStatus(String uri) {
        if (cacheService != null) {
            return cacheService.getStatus(uri);
        } else {
            return CacheItem.CacheStatus.NONE;
        }
    }

    /**
     * A cache status of NONE is replaced by the fallback. An uncached file that is playing
     * therefore reads PLAYING instead of blank. A stored player state, such as the PAUSED that a
     * pause stores, is older than the state just broadcast and gives way to the fallback too.
     */
    CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = getCacheStatus(uri);

        if (status == CacheItem.CacheStatus.NONE || status.isPlayerState()) {
            status = fallback;
        }
        return status;
    }

    /**
     * Reacts to player broadcasts. State changes redraw the controls only when they belong to this
     * screen's player type and this episode. Position and track changes follow the service, and
     * errors mark the status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalvolor.kalilhusarymp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.STATE");
                int playerType = intent.getIntExtra("com.zalvolor.kalilhusarymp3.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.zalvolor.kalilhusarymp3.extra.CURRENT_ITEM");
                // A state change counts as this screen's only when the player type is 2, the
                // playlist's current index is trackIndex, and the broadcast's item matches that
                // current item.
                boolean isCurrentPlayer = (playerType == 2 &&
                        playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameItem(playlist.getCurrentItem()));

                if (isCurrentPlayer) {
                    // The STATE extra must be the exact name of a PlayerState constant, because
                    // valueOf throws for a null or unknown name.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                    boolean playing = (playerState == AudioService.PlayerState.Playing);

                    updatePlayPauseButtons(playing);

                    CacheItem.CacheStatus status;
                    if (playerState == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        stopTimeBlink();
                        status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
                    } else if (playerState == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                        status = CacheItem.CacheStatus.PAUSED;
                    } else if (playerState == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopTimeBlink();
                        status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
                    } else if (playerState == AudioService.PlayerState.Preparing) {
                        stopTimeBlink();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote() &&
                                    (cacheService == null || !cacheService.isInCache(audioItem.uri))) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                        return;
                    } else {
                        return;
                    }
                    updateStatusText(status);

                    // The goto item is refreshed only when playback starts, which is when the
                    // playing index can first differ from the shown one.
                    if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
                        updateGotoCurrentMenu();
                    }
                } else {
                    // A state change from another episode or player resets this screen to idle
                    // controls: bar at 0, play button visible and no blink.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                }
            } else if ("com.zalvolor.kalilhusarymp3.broadcast.POSITION_CHANGED".equals(action)) {
                // A new position for the shown file moves the bar and is also saved in the cache,
                // so a later visit resumes from it.
                String uri = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FILE");
                if (isCurrentFile(uri)) {
                    int playPos = intent.getIntExtra("com.zalvolor.kalilhusarymp3.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(playPos);
                        String time = FormatUtils.formatTime(playPos);
                        setCurrentTime(time);
                    }
                    if (cacheService != null) {
                        cacheService.setPosition(uri, playPos);
                    }
                }
            } else if ("com.zalvolor.kalilhusarymp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.zalvolor.kalilhusarymp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track. An equal index is skipped so the same
                // episode is not redrawn.
                int index = intent.getIntExtra("com.zalvolor.kalilhusarymp3.extra.TRACK_INDEX", -1);

                if (index != trackIndex) {
                    showTrack(index);
                }
            } else if ("com.zalvolor.kalilhusarymp3.broadcast.ERROR".equals(action) && audioService != null) {
                updateStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    /**
     * Reacts to cache broadcasts that concern the shown episode, compared by uri, or by cache file
     * name for LOADED. It refreshes the status text and menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FILENAME");
                if (fileName != null) {
                    // Only the two files this screen loads count; a LOADED broadcast for any other
                    // file is ignored.
                    boolean isCurrentFile = (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast38607_cache.dat"));
                    if (isCurrentFile) {
                        updateMenuItems();
                    }
                }
            } else if ("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean isCurrentFile = uri.equals(getCurrentUri());
                    if (isCurrentFile) {
                        updateMenuItems();
                    }
                }
            } else if ("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.zalvolor.kalilhusarymp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // -1 means the service is not on this episode. In that case only the
                        // status is updated and no position is written.
                        int savedPos = -1;

                        // Only the service's position on this episode is worth storing along with
                        // the new status; any other state leaves the saved position as it is.
                        if (isCurrentTrackPlaying()) {
                            savedPos = audioService.getPosition();
                        }
                        if (savedPos != -1) {
                            cacheService.setPositionStatus(uri, savedPos, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // The "deleted" message shows first. After DELETE_FILE_DELAY_MS it is replaced
                    // by the player state, or by the cache status when the player is idle or
                    // unbound, and the menus are refreshed.
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        updateStatusText(cacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (cacheService != null) {
                                    updateStatusText(cacheService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, DELETE_FILE_DELAY_MS);
                    }
                    Toast.makeText(Podcast38607_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // This action carries the uri in the FILENAME extra, unlike the FROM_URI and FILE
                // extras used by the other cache actions.
                String uri = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FILENAME");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String statusString = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.STATUS");
                    if (statusString != null) {
                        // The STATUS extra must name a CacheStatus constant exactly, because
                        // valueOf throws for any other string.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                        updateStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to downloader broadcasts for the shown episode: byte progress, cancellation and
     * errors. Each one also hides the progress bar or updates it, and refreshes the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long loaded = intent.getLongExtra("com.zalvolor.kalilhusarymp3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.zalvolor.kalilhusarymp3.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows loaded of total and the bar is updated.
                    // With a total of 0 or less the size is unknown, so only the loaded amount is
                    // shown and the bar is left as it was.
                    if (total > 0) {
                        String message = FormatUtils.formatProgress(context, loaded, total,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusMessage(message);
                        // Both values go through scaleBytes, so the bar's progress and max use
                        // the same unit.
                        int progressKB = FormatUtils.scaleBytes(loaded);
                        int totalKB = FormatUtils.scaleBytes(total);
                        showDownloadProgress(progressKB, totalKB);
                    } else {
                        String message = FormatUtils.formatBytes(context, loaded,
                                context.getString(R.string.downloading_x_bytesize));
                        showStatusMessage(message);
                    }
                    updateMenuItems();
                }
            } else if ("com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Plays in the mode taken from preferences in onStart.
     */
    class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            playCurrentTrack(playbackMode);
        }
    }

    class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Finds the bar again after onStop has cleared the field. It can still return null when the
     * layout has no seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The bar is visible only while progress is below the total. Once both are equal, the final
     * progress broadcast hides it.
     */
    private void showDownloadProgress(int progressKB, int totalKB) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(totalKB);
            downloadProgress.setProgress(progressKB);
            downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
        }
    }
}
