/*
 * Shows one podcast episode from a shared playlist, with play and pause controls, a seek bar, a
 * status line and download, cancel and delete actions. In onStart it binds AudioService for
 * playback and AudioCacheService for downloads, saved positions and per-file statuses, and
 * registers three local broadcast receivers; onStop saves the cache, unbinds both services and
 * drops the receivers. currentTrack is the index of the displayed item, and showTrack fills the
 * views and then brings the controls in line with the player. Playback commands go to AudioService
 * as started intents, while the bound references are used for queries, seeks and handing over the
 * playlist. The displayed track can differ from the one the service plays, so most actions first
 * compare playlist identity and index.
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

import com.zalvolor.kalilhusarymp3.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Detail screen for a single episode; the parent screen is resolved from the activity_000_classes
 * string array and checked with the shared ParentChecker.
 */
public class Podcast21325_Episode extends AndromoActivity {
  /**
   * Static, so one value is shared by every instance; while false, onPrepareOptionsMenu hides
   * Download, Cancel and Delete and the context menu leaves out both download entries.
   */
  private static boolean downloadEnabled;

  /**
   * Set in onServiceConnected and cleared in onServiceDisconnected and onStop, so every use has to
   * allow for null.
   */
  private AudioService audioService;
  /**
   * Same lifecycle as audioService, but filled by cacheConnection; every cache query and position
   * save goes through it when it is bound.
   */
  private AudioCacheService cacheService;

  /**
   * Can be swapped for the service's own Playlist instance when the ids match, after which both
   * sides read and change the same object.
   */
  private Playlist playlist;
  /**
   * Index of the displayed item; -1 means nothing is shown yet. It is saved under "Track" and used
   * by getCurrentFileUri to pick the file for every cache call.
   */
  private int currentTrack = -1;
  /**
   * While false, onCreateOptionsMenu removes the share item from the menu.
   */
  private boolean shareEnabled = false;

  private SeekBar seekBar;
  private TextView currentTimeText, totalTimeText, statusText;

  private MenuItem gotoCurrentItem, downloadItem, cancelDownloadItem, deleteItem;
  /**
   * Stays STREAM until onStart loads the preferred mode; the Play button and context item 15 pass
   * it to playTrack.
   */
  private PlaybackMode playMode = PlaybackMode.STREAM;
  private ImageButton playButton, pauseButton;
  private View buttonsView;
  private ProgressBar downloadProgress;

  /**
   * Created with the activity, so runnables posted here run on the thread that builds the
   * activity; used to clear the "deleted" status after a delay.
   */
  private final Handler handler = new Handler();

  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so one checker serves every instance of this activity.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Holds the last dominant colour reported by onToolbarSwatchReady.
   */
  private int toolbarColor;

  /*
   * Receiver for Audio Service broadcasts
   */
  private AudioServiceReceiver audioReceiver;

  /*
   * Receiver for FileDownloader broadcasts
   */
  private FileDownloaderReceiver downloaderReceiver;

  /**
   * Flipped on each blinker tick so the elapsed time alternates between visible and invisible.
   */
  private boolean blinkVisible;
  /*
   * Receiver for AudioCacheService broadcasts
   */
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * playerBindRequested is set as soon as bindService is called, playerBound only once the
   * connection arrives; onStop unbinds when either is set so a pending bind is also released.
   */
  private boolean playerBound, playerBindRequested;
  /*
   * Service connection for the Audio Service
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The service comes back through the binder's reference; if get() returns null the method
      // stops without marking the player bound.
      ServiceBinder binder = (ServiceBinder) iBinder;

      audioService = (AudioService) binder.serviceRef.get();

      if (audioService == null) {
        return;
      }

      playerBound = true;

      /*
       * Check if player is playing
       */

      updateSeekBar();

      /*
       * Check if this is the currently active playlist
       */
      if (playlist != null) {
        // this activity has a valid playlist object

        Playlist servicePlaylist = audioService.getPlaylist();

        // Three cases, in order: an empty service takes this playlist; a service with the same
        // playlist id lends its instance to the activity; a service with another id that is not
        // preparing, playing or paused is given this playlist. A busy service on another playlist
        // is left alone.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // the service has no playlist set

          // copy this activity's playlist to the service
          audioService.setPlaylist(playlist);
          // The value 2 matches the PLAYER_TYPE extra that this activity puts in its start intents
          // and that AudioServiceReceiver checks before acting on a state change.
          audioService.playerType = 2;

        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          // the service playlist is probably a newly created instance but
          // its id is the same as the active playlist so replace the
          // activity's playlist object with the service's

          playlist = servicePlaylist;

        } else if (servicePlaylist.playerState != AudioService.PlayerState.Preparing
            && servicePlaylist.playerState != AudioService.PlayerState.Playing
            && servicePlaylist.playerState != AudioService.PlayerState.Paused) {
          // the service playlist has a different id and is not active
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }

        // The menu depends on the service's playlist (Go To Current), so it is rebuilt once the
        // connection is known.
        supportInvalidateOptionsMenu();

        // blink the elapsed time when the displayed track is paused
        if (audioService != null && playlist.getCurrentIndex() == currentTrack
            && audioService.state == AudioService.PlayerState.Paused) {
          AudioItem currentItem = playlist.getCurrentItem();
          if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
            startBlinking();
          }
        }

      } else {
        // this activity does not have a valid playlist object

        Playlist servicePlaylist = audioService.getPlaylist();

        // Without its own playlist, the activity adopts the service's only when the service plays
        // for player type 2 and the stored activity class name matches this class, exactly or by
        // containing the stored fragment.
        if (servicePlaylist != null && servicePlaylist.size() > 0) {
          // the service has a valid playlist object

          if (audioService.getPlayerType() == 2) {
            String mainActivityClassName = Podcast21325_Episode.this.getClass().getName();

            if (mainActivityClassName.equals(servicePlaylist.activityClassName) || mainActivityClassName.contains(servicePlaylist.activityClassFragment)) {
              // the service holds the id of this activity
              playlist = servicePlaylist;

              // Shows the service's current track, since no track index came from this activity.
              showTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Dropping the reference makes the null checks elsewhere treat the player as absent until
      // the next bind.
      playerBound = false;
      audioService = null;
    }
  };

  /*
   * Service connection for the Audio Cache Service
   */
  private boolean cacheBound, cacheBindRequested;
  /**
   * Runs when the cache bind completes; it loads the cache files and then shows the status and
   * saved position of the displayed file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      ServiceBinder binder = (ServiceBinder) iBinder;

      cacheService = (AudioCacheService) binder.serviceRef.get();

      // Marked bound even when the reference is null, so onStart will not request a second bind.
      cacheBound = true;

      if (cacheService != null) {
        // load the cache files
        cacheService.switchToFile("audio_cache.dat");
        cacheService.loadAndMerge("Podcast21325_cache.dat");

        if (playlist != null) {

          // currentTrack may still be -1 here, in which case getItem gives no item and only the
          // menu is refreshed.
          AudioItem currentItem = playlist.getItem(currentTrack);
          if (currentItem != null) {

            // determine the status of the currently selected file
            refreshStatus(currentItem.uri);

            // When the service already plays this exact track the seek bar follows the player, so
            // only an inactive file gets its saved position restored.
            boolean activeFile = false;

            if (audioService != null) {
              activeFile = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrack;
            }

            if (!activeFile) {
              // restore the last playback position for this file
              restoreSeekPosition(currentItem.uri);
            }
          }

          // Download, Cancel and Delete depend on cache state, which is only known now.
          updateMenuItems();
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      cacheService = null;
    }
  };

  /**
   * Returns the classname of the parent object hierarchy.
   */
  @Override
  public String[] getParentClassNamesArray() {
    // The resource array lists the class names of the parent screens.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared checker with the "material" key to decide whether Up navigation has
    // a parent.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Creates and registers a context menu item with the specified id and label resource Id.
   * @param  menu	the menu to which to add this menu item
   * @param  id		ID of the menu item
   * @param  labelResourceId string resource ID to use as the label for the menu item
   */
  private static void addMenuItem(ContextMenu menu, int id, int labelResourceId)
  {
    // Skips ids that are already in the menu, so the context menu never lists an action twice.
    if (menu.findItem(id) == null) {
      menu.add(ContextMenu.NONE, id, 0, labelResourceId);
    }
  }

  @Override
  public void onDestroy() {
    // Only calls through; services and receivers are released in onStop, not here.
    super.onDestroy();
  }

  /**
   * A null or empty name never matches, so broadcasts without a file do not touch the displayed
   * track.
   */
  private boolean isCurrentFile(String filename)
  {
    if (filename != null && filename.length() > 0) {
      return filename.equals(getCurrentFileUri());
    }
    return false;
  }

  /**
   * Returns the current file name/uri for use when interacting with the AudioCacheService.
   * @return file name/uri for the current item
   */
  private String getCurrentFileUri()
  {
    // Looks up the displayed item by currentTrack, not the playlist's current index, so cache
    // calls always target what the user sees.
    if (playlist != null) {
      // get the file name for the current item
      AudioItem item = playlist.getItem(currentTrack);
      if (item != null) {
        return item.uri;
      }
    }

    // Returns an empty string rather than null so callers can compare with equals and pass it to
    // the cache without a null check.
    return "";
  }

  /**
   * Requests the saved status from the AudioCacheService and displays it.
   * @param filename file name to look up
   */
  private void refreshStatus(String filename)
  {
    // Does nothing while the cache is unbound, leaving the status label as it was.
    if (cacheService != null) {
      // determine the status of the currently selected file
      CacheItem.CacheStatus status = cacheService.getStatus(filename);

      // display the current status of the cached file
      showCacheStatus(status);
    }
  }

  /**
   * Requests the saved position from the AudioCacheService and updates the seek bar if needed.
   * @param filename file name to look up
   */
  private void restoreSeekPosition(String filename) {
    // getSeekBar fills the seekBar field, which is why the next line can use the field directly.
    if (cacheService != null) {
      // update the seek bar with any saved position
      int position = cacheService.getPosition(filename);
      // Without a positive saved position the seek bar goes back to 0, so that another track's
      // position is not kept.
      if (position > 0 && getSeekBar() != null) {
        seekBar.setProgress(position);
        setCurrentTimeText(FormatUtils.formatTime(position));
      } else {
        resetSeekBar();
      }
    }
  }

  /**
   * Displays the text for the given cache status in the status label.
   * @param status item status code
   */
  private void showCacheStatus(CacheStatus status)
  {
    // Looked up lazily because onStop clears the field and the view is found again on the next
    // call.
    if (statusText == null) {
      statusText = (TextView)findViewById(R.id.status_text);
    }
    if (statusText != null) {
      // STOPPED and READY show a blank label; every other status shows its display text.
      if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
        statusText.setText("");
      }
      else {
        statusText.setText(status.getDisplayText(Podcast21325_Episode.this));
      }
    }
  }

  /**
   * Writes free text into the same label that showCacheStatus uses, so the next status update
   * replaces it.
   */
  private void setStatusMessage(String message)
  {
    if (statusText == null) {
      statusText = (TextView)findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(message);
    }
  }


  /**
   * Updates the Download/Cancel/Delete menu items, as needed, based on whether the
   * currently selected item is playing or can be downloaded.
   */
  private void updateMenuItems()
  {
    // change records whether any visibility flipped, so the menu is rebuilt only when needed.
    boolean change = false;
    boolean showDownload = false, showCancel = false, showDelete = false;

    if (cacheService != null && playlist != null) {

      // get the file name for the current item
      String filename = getCurrentFileUri();
      AudioItem item = playlist.getItem(currentTrack);
      // A file counts as downloadable only when it is remote and not cached yet; local items never
      // offer Download or Cancel.
      boolean downloadable = (item != null && item.isRemote()) && !cacheService.isInCache(filename);

      // disable the Download button when the item cannot be downloaded
      if (downloadItem != null) {
        // Download also needs a status that isDownloadable accepts, so a queued or active download
        // does not offer it twice.
        showDownload = (downloadable && isDownloadable(filename));
        if (downloadItem.isVisible() != showDownload) {
          downloadItem.setVisible(showDownload);
          change = true;
        }
      }

      if (cancelDownloadItem != null) {
        // Here only DOWNLOADING shows Cancel, whereas onPrepareOptionsMenu also counts QUEUED
        // through isQueuedOrDownloading.
        showCancel = (downloadable && isDownloading(filename));
        if (cancelDownloadItem.isVisible() != showCancel) {
          cancelDownloadItem.setVisible(showCancel);
          change = true;
        }
      }

      // show the Delete menu item when the current file can be deleted
      if (deleteItem != null) {
        // Delete is offered only for a remote item whose file is already in the cache.
        showDelete = item != null && item.isRemote() && cacheService.isInCache(getCurrentFileUri());
        if (deleteItem.isVisible() != showDelete) {
          deleteItem.setVisible(showDelete);
          change = true;
        }
      }
    }
    else {
      // Without the cache or a playlist every cache action is hidden; showDelete is still false on
      // this path, so Delete is hidden too.
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        change = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        change = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(showDelete);
        change = true;
      }
    }

    if (change) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Retrieves the seek bar widget.
   * @return SeekBar widget
   */
  private SeekBar getSeekBar()
  {
    // Lazily looks up the seek bar; may return null if the layout has no seekbar view.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * Shows exactly one of Play and Pause and points the container's click listener at the matching
   * action, so a tap on the container does what the visible button would.
   */
  private void setPlayingControls(boolean isPlaying)
  {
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
      // attempting to handle taps on top of the buttons
      buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    }

    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Same lazy lookup as the other labels; silently skips if the view is absent.
   */
  private void setTotalTimeText(String text)
  {
    if (totalTimeText == null) {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(text);
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeText == null) {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(text);
    }
  }

  /**
   * Always looks the seek bar up again, then fills it from the player when the service is prepared
   * on the displayed track, or from the cache's saved position otherwise.
   */
  private void updateSeekBar()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar == null || audioService == null) {
      return;
    }

    // The service is treated as playing this track only if it holds the same playlist and its
    // index equals currentTrack.
    boolean serviceHasPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

    boolean isCurrentTrack = serviceHasPlaylist && audioService.currentIndex == currentTrack;

    if (audioService.isPrepared() && isCurrentTrack) {
      // Max and progress are both in the units the service reports; the duration is read twice and
      // falls back to "0:00" when not positive.
      seekBar.setMax(audioService.getDuration());
      int position = audioService.getPosition();
      if (position > 0) {
        seekBar.setProgress(position);
        setCurrentTimeText(FormatUtils.formatTime(position));
      }
      else {
        seekBar.setProgress(0);
        setCurrentTimeText("0:00");
      }

      int duration = audioService.getDuration();
      setTotalTimeText(duration > 0 ? FormatUtils.formatTime(duration) : "0:00");

      if (audioService.isPlaying()) {
        // Starts the once-a-second refresh; progressUpdater posts itself again for as long as the
        // service keeps playing.
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
    else {
      // When the player is not on this track the bar shows the position saved in the cache for the
      // displayed file.
      AudioItem currentItem = playlist != null ? playlist.getItem(currentTrack) : null;

      if (cacheService != null && currentItem != null) {
        int position = cacheService.getPosition(currentItem.uri);
        if (position > 0) {
          seekBar.setProgress(position);
          setCurrentTimeText(FormatUtils.formatTime(position));
        }
        else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
      }
      else {
        // Without a cache or item only the bar is reset; the time text keeps what it showed
        // before.
        seekBar.setProgress(0);
      }
    }

    // A new listener replaces the previous one on each call, so only one is ever attached.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public final void onStartTrackingTouch(SeekBar seekBar) {}

      @Override
      public final void onStopTrackingTouch(SeekBar seekBar) {}

      @Override
      public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        // Only drags by the user are handled; calls to setProgress from code report fromUser as
        // false and do not loop back into the service.
        if (fromUser) {
          if (audioService != null) {

            boolean playlistMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

            boolean trackMatch = audioService.currentIndex == currentTrack;

            // The seek goes to the service only when it is on this playlist and track; otherwise
            // the drag just moves the bar, and the cache keeps the new position for the next
            // playTrack.
            if (playlistMatch && trackMatch) {
              // forward seek request to the audio service
              audioService.seekTo(progress);
            }

            // update the seek bar and timestamp as the user drags the bar
            setCurrentTimeText(FormatUtils.formatTime(progress));

            // Saving the position sits inside the audioService check, so a drag while the player
            // is unbound is not stored.
            if (cacheService != null) {
              // store the last known playback position for this file
              cacheService.setPosition(getCurrentFileUri(), progress);
            }
          }
        }
      }
    });

    // Shows Pause only if the service is playing and it is this track.
    setPlayingControls((audioService.isPlaying() && isCurrentTrack));
  }

  /*
   * Sets up the play button's OnClick event handler
   */
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * Default tint for the player buttons and labels until applyToolbarColor replaces it.
   */
  private int tintColor = 0xDFFFFFFF;
  /*
   * Handles click events for the Play button in the audio player.
   */
  final class PlayClickListener implements View.OnClickListener
  {
    @Override
    public final void onClick(View view)
    {
      playTrack(playMode);
    }
  }

  /*
   * Handles click events for the Pause button in the audio player.
   */
  final class PauseClickListener implements View.OnClickListener
  {
    @Override
    public final void onClick(View view)
    {
      pausePlayback();
    }
  }

  /**
   * Pauses the AudioService and updates the AudioCacheService.
   */
  private void pausePlayback()
  {
    // Acts only when the service is on the displayed track of the same playlist; the PAUSED status
    // is stored before the PAUSE intent is sent.
    boolean currentTrackPlaying = false;

    if (audioService != null && playlist != null) {
      currentTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrack;

      if (currentTrackPlaying) {
        // this is the item currently playing in the AudioService

        if (cacheService != null) {
          // update the status of the current file
          cacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
        }

        // tell the AudioService to pause
        startService(new Intent("com.zalvolor.kalilhusarymp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
      }
    }
  }

  /**
   * Plays the current track at the specified play mode.
   */
  private void playTrack(PlaybackMode playback)
  {
    // Nothing plays without a playlist or with an index the playlist rejects, such as -1.
    if (playlist == null || !playlist.isValidIndex(currentTrack)) {
      return;
    }

    // Any bound service is given this playlist first, replacing whatever it held, so the
    // TRACK_INDEX in the intent refers to this list.
    if (audioService != null) {
      // hand this playlist to the audio service
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
    }

    AudioItem playItem = playlist.getItem(currentTrack);

    if (playItem == null) {
      return;
    }

    int seekTo = 0;

    // Asset and local items skip all cache checks and start straight from the seek bar's position.
    if (playItem.isAsset() || playItem.isLocal()) {
      // no streaming or downloading needed for local files
      // (e.g., local or embedded)

      Intent startIntent = new Intent("com.zalvolor.kalilhusarymp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      startIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.TRACK_INDEX", currentTrack);
      startIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.PLAYER_TYPE", 2);

      // save & retrieve the seek position from the progress bar
      seekTo = getSeekProgress();
      startIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.SEEK_TO", seekTo);

      if (cacheService != null) {
        // update the seek index for the current file
        cacheService.setPosition(playItem.uri, seekTo);
      }

      showCacheStatus(CacheStatus.PLAYING);

      startAndBindService(startIntent);
    }
    else if (!playItem.isLocal() && playItem.isRemote()) {
      // cache status check needed for HTTP streams

      if (cacheService != null) {

        // A cached remote file plays like a local one; the label shows STREAMING only when the
        // service is already streaming this same file, else PLAYING.
        if (cacheService.isInCache(playItem.uri)) {
          // play from cache
          Intent startIntent = new Intent("com.zalvolor.kalilhusarymp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          startIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.TRACK_INDEX", currentTrack);
          startIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.PLAYER_TYPE", 2);

          // save & retrieve the seek position from the progress bar
          seekTo = getSeekProgress();
          startIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.SEEK_TO", seekTo);

          // update the seek index for the current file
          cacheService.setPosition(playItem.uri, seekTo);

          // update the status for the current file
          CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
              ? CacheStatus.STREAMING : CacheStatus.PLAYING;
          showCacheStatus(status);

          startAndBindService(startIntent);
        }
        else if (playback == PlaybackMode.STREAM) {
          Intent startIntent = new Intent("com.zalvolor.kalilhusarymp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          startIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.TRACK_INDEX", currentTrack);
          startIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.PLAYER_TYPE", 2);

          // save & retrieve the seek position from the progress bar
          seekTo = getSeekProgress();
          startIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.SEEK_TO", seekTo);

          // update the seek index for the current file
          cacheService.setPosition(playItem.uri, seekTo);

          // update the status for the current file
          CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
              ? CacheStatus.PLAYING : CacheStatus.STREAMING;
          showCacheStatus(status);

          startAndBindService(startIntent);
        }
        else if (isDownloadable(playItem.uri)) {
          // download

          String fromUri = playItem.uri;

          // A null or empty URI does nothing, and no download starts when storage is unavailable;
          // both that case and a refused download show a toast.
          if (fromUri != null && fromUri.length() > 0) {
            if (StorageUtils.isStorageAvailable()) {

              // update the seek index for the current file
              cacheService.setPosition(playItem.uri, getSeekProgress());

              // request a download of the file, played when done
              if (!cacheService.startDownload(fromUri, false, true, Podcast21325.createPlayPendingIntent(this, playlist, currentTrack, playItem.title, RequestCodes.next()))) {
                Toast toast = Toast.makeText(Podcast21325_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
                toast.show();
              }
            }
            else {
              Toast toast = Toast.makeText(Podcast21325_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
              toast.show();
            }
          }
        }
      }
      else {
        // A remote item cannot play at all while the cache is unbound; the user gets a toast
        // instead.
        Toast toast = Toast.makeText(Podcast21325_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
        toast.show();
      }
    }
  }

  /**
   * Fills every detail view for the item at index, then refreshes status, progress, seek bar,
   * menus and play controls; an index with no item leaves currentTrack and the views unchanged.
   */
  private void showTrack(int index)
  {
    if (playlist == null) {
      return;
    }

    final AudioItem playItem = playlist.getItem(index);
    if (playItem == null) {
      return;
    }

    // currentTrack changes only after the item is known to exist, so later lookups by
    // getCurrentFileUri see the new track.
    currentTrack = index;
    String title = playItem.title;
    String description = playItem.description;
    String formattedDate = "";
    if (playItem.pubDate != null && playItem.pubDate.length() > 0) {
      // A parsable date is shown relative to now in minute steps; an unparsable one is shown as
      // the raw pubDate text.
      Date date = DateParser.parse(playItem.pubDate);
      Date currentDate = new Date();
      if (date != null) {
        formattedDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
      }
      else {
        formattedDate = playItem.pubDate;
      }
    }

    /* Update the label that displays the track title. */
    TextView tv = (TextView)findViewById(R.id.title_text);
    if (tv != null) {
      tv.setText(title);
    }

    tv = (TextView)findViewById(R.id.track_text);
    if (currentTrack != -1 && playlist != null) {
      // Track numbers are 1-based for display: index 2 in a list of 10 gives the arguments 3 and
      // 10.
      String trackText = getString(R.string.x_of_y, (currentTrack + 1), playlist.size());
      if (tv != null) {
        tv.setText(trackText);
        tv.setVisibility(View.VISIBLE);
      }
    }
    else {
      if (tv != null) {
        tv.setVisibility(View.GONE);
      }
    }

    tv = (TextView)findViewById(R.id.date_text);
    if (formattedDate != null && formattedDate.length() > 0) {
      if (tv != null) {
        tv.setText(formattedDate);
        tv.setVisibility(View.VISIBLE);
      }
    }
    else {
      if (tv != null) {
        tv.setVisibility(View.GONE);
      }
    }

    /* Update the label that displays the post description. */
    tv = (TextView)findViewById(R.id.description_text);
    if (tv != null) {
      // A null description shows the no_description string; an empty one is shown as it is.
      tv.setText((description == null) ? getString(R.string.no_description) : description);
    }

    TextView headingText = (TextView)findViewById(R.id.artist_heading);
    View headingLine = findViewById(R.id.artist_line);
    tv = (TextView)findViewById(R.id.artist_text);
    // artist is the empty string here, so the artist heading, line and text are hidden on every
    // call.
    String artist = "";
    if (artist.length() > 0) {
      if (headingText != null) {
        headingText.setVisibility(View.VISIBLE);
      }
      if (headingLine != null) {
        headingLine.setVisibility(View.VISIBLE);
      }
      if (tv != null) {
        tv.setText(artist);
        tv.setVisibility(View.VISIBLE);
      }
    }
    else {
      if (headingText != null) {
        headingText.setVisibility(View.GONE);
      }
      if (headingLine != null) {
        headingLine.setVisibility(View.GONE);
      }
      if (tv != null) {
        tv.setVisibility(View.GONE);
      }
    }

    // Shows the cached status of the newly displayed file, or leaves the label alone without a
    // cache.
    refreshStatus(playItem.uri);

    // reset the progress bar when downloading is not in progress for the selected file
    CacheItem.CacheStatus status = getCacheStatus(playItem.uri);
    // The download bar stays only while this file is DOWNLOADING, so another track's progress is
    // not left on screen.
    if (status != CacheItem.CacheStatus.DOWNLOADING) {
      hideDownloadProgress();
    }

    // update the track duration display (the item duration is in seconds)
    if (playItem.durationSeconds > 0) {
      setTotalTimeText(FormatUtils.formatDuration(playItem.durationSeconds));
      if (getSeekBar() != null) {
        seekBar.setMax(playItem.durationSeconds * 1000);
      }
    }

    // After the max is set, so that the saved position is not cut to another track's length.
    restoreSeekPosition(playItem.uri);

    // Menus and play buttons depend on which track is shown, so they are refreshed after
    // currentTrack changes.
    updateGotoCurrentItem();
    updateMenuItems();

    // refresh the play/pause buttons to match playback state
    syncWithPlayer();
  }

  /**
   * Updates the controls and status label to match the state of the audio service.
   */
  private void syncWithPlayer()
  {
    // Applies the service's current state with the same branches as the STATE_CHANGED broadcast,
    // so the screen matches the player when a track is shown.
    if (audioService != null) {
      setPlayingControls(audioService.isPlaying());

      AudioService.PlayerState state = audioService.getState();
      if (state == AudioService.PlayerState.Playing) {
        updateSeekBar();
        stopBlinking();
        // A download status kept in the cache wins over PLAYING; a stored player state or NONE
        // falls back to PLAYING.
        showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING));
      }
      else if (state == AudioService.PlayerState.Paused) {
        startBlinking();
        showCacheStatus(CacheStatus.PAUSED);
      }
      else if (state == AudioService.PlayerState.Stopped) {
        resetSeekBar();
        stopBlinking();
        showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED));
      }
      else if (state == AudioService.PlayerState.Preparing) {
        stopBlinking();
        if (playlist != null) {
          AudioItem item = playlist.getItem(currentTrack);
          // check the cache before displaying the Buffering status for streaming files
          if (item != null && item.isRemote() && (cacheService == null || !cacheService.isInCache(item.uri))) {
            // Buffering is shown only for a remote file that is not cached, or when the cache
            // cannot be checked.
            setStatusMessage(getString(R.string.buffering));
          }
        }
      }
    }
  }

  /**
   * Returns 0 when the seek bar is missing, so playback then starts at the beginning.
   */
  private int getSeekProgress()
  {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    }
    else {
      return 0;
    }
  }

  /**
   * Starts the AudioService request and retrieves a reference to its proxy.
   * @param intent Intent containing information to pass to the service
   */
  private void startAndBindService(Intent intent)
  {
    // startService keeps the player running apart from this binding; a fresh bind refreshes the
    // seek bar in onServiceConnected, and an existing one refreshes it here.
    startService(intent);
    if (!playerBound) {
      playerBindRequested = true;
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    else {
      updateSeekBar();
    }
  }

  /*
   * Updates the seek bar position once a second while playing
   */
  private Runnable progressUpdater = new Runnable() {
    // Runs on the seek bar's thread once a second; it only moves the bar when the service is on
    // the displayed track, and stops posting itself once the service is no longer playing.
    public void run() {
      if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
        boolean serviceHasPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentTrack = serviceHasPlaylist && audioService.currentIndex == currentTrack;

        if (isCurrentTrack) {
          int position = audioService.getPosition();
          if (position > 0) {
            seekBar.setProgress(position);
            setCurrentTimeText(FormatUtils.formatTime(position));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /*
   * Makes the elapsed time blink
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    public void run()
    {
      if (currentTimeText != null) {
        currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Stops the timer and forces the label visible, so blinking never leaves it hidden; does nothing
   * if the label was never looked up.
   */
  private void stopBlinking()
  {
    if (blinker != null && currentTimeText != null) {
      blinker.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Starting is not tied to the label, so ticks may run while currentTimeText is still null and
   * the runnable skips them.
   */
  private void startBlinking()
  {
    if(blinker != null) {
      blinker.start();
    }
  }

  /**
   * Without a bound cache every file reads as NONE.
   */
  private CacheStatus getCacheStatus(String filename)
  {
    return (cacheService != null) ? cacheService.getStatus(filename) : CacheStatus.NONE;
  }

  /**
   * Example: a cached DOWNLOADED status with default PLAYING shows DOWNLOADED, while a stored
   * PAUSED with default STOPPED shows STOPPED.
   */
  private CacheStatus resolveCacheStatus(String currentFileUri, CacheStatus defaultStatus)
  {
    CacheStatus cacheStatus = getCacheStatus(currentFileUri);
    // NONE means the cache has no useful status for the file, and a stored player state (such as
    // the PAUSED that a pause stores) is older than the state just broadcast: in both cases the
    // caller's default is shown instead. Download states show as they are.
    return (cacheStatus == CacheStatus.NONE || cacheStatus.isPlayerState()) ? defaultStatus : cacheStatus;
  }

  /**
   * True only when the service holds this playlist and its index is the displayed track.
   */
  private boolean isCurrentTrackPlaying()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrack;
  }

  /**
   * Ignores the index, so it is true for any track of the same playlist.
   */
  private boolean isPlaylistPlaying()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Resets both the bar and the elapsed time to zero; the total time is kept.
   */
  private void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * False without a cache, so download actions stay hidden until it binds.
   */
  private boolean isDownloading(String filename)
  {
    if (cacheService == null) {
      return false;
    }
    return (cacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING);
  }

  /**
   * Counts a queued download as well as an active one, which the context menu uses to offer
   * Cancel.
   */
  private boolean isQueuedOrDownloading(String filename)
  {
    if (cacheService == null) {
      return false;
    }
    CacheItem.CacheStatus status = cacheService.getStatus(filename);
    return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
  }

  /**
   * Any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download, e.g. NONE,
   * CANCELLED or ERROR; without a cache the answer is false.
   */
  private boolean isDownloadable(String filename)
  {
    if (cacheService == null) {
      return false;
    }
    CacheItem.CacheStatus status = cacheService.getStatus(filename);
    return (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
  }

  /**
   * Lazy lookup of the download bar, then hidden; the PROGRESS broadcast shows it again.
   */
  private void hideDownloadProgress()
  {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Disables the Go To Current menu item when not needed, based on whether the
   * currently selected item is playing or not.
   */
  private void updateGotoCurrentItem()
  {
    // Go To Current shows only when the service exists, a track is displayed, the service holds
    // this playlist and the displayed track is not the playlist's current one.
    if (gotoCurrentItem != null) {
      boolean visible = gotoCurrentItem.isVisible();
      boolean show = !(audioService == null || currentTrack == -1 || !isPlaylistPlaying() || isShowingCurrentTrack());
      if (visible != show) {
        gotoCurrentItem.setVisible(show);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Uses the playlist's own current index, which follows the service when both share one instance.
   */
  private boolean isShowingCurrentTrack()
  {
    return playlist != null && playlist.getCurrentIndex() == currentTrack;
  }

  /**
   * A colour of -1 leaves the two bars as they are, and applyToolbarColor falls back to the
   * theme's text colour when the text colour is -1.
   */
  @Override
  protected void onToolbarSwatchReady(int dominantColor, int primaryTextColor)
  {
    if (dominantColor != -1) {
      toolbarColor = dominantColor;
      LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
      if (bar != null) {
        bar.setBackgroundColor(toolbarColor);
      }
      bar = (LinearLayout)findViewById(R.id.episode_header);
      if (bar != null) {
        bar.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColor(primaryTextColor);
  }

  /**
   * Uses the given text colour, or the toolbar theme's text colour when -1 is passed; if the theme
   * attribute is missing, the previous tintColor stays.
   */
  private void applyToolbarColor(int primaryTextColor)
  {
    if (primaryTextColor == -1) {
      int toolbarThemeResId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        // get the contrasting text color to use for the toolbar title
        primaryTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId));
        tintColor = primaryTextColor;
      }
    }
    else {
      tintColor = primaryTextColor;
    }
    // Tints the play and pause icons and the time, status, track and date labels with the same
    // colour so they read against the bar.
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }

    textView = (TextView)findViewById(R.id.status_text);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }

    textView = (TextView)findViewById(R.id.track_text);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }

    textView = (TextView)findViewById(R.id.date_text);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Builds the layout, inflates the controls, wires buttons and context menus, picks up a saved
    // or requested track, loads the content ad and applies the toolbar tint.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast21325_activity_title);

    // The controls come from a stub; with View.NO_ID the inflated layout keeps its own id, so
    // R.id.music_controls still finds it in onToolbarSwatchReady.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.episode_controls);
      // With View.NO_ID the inflated layout keeps its own id instead of taking the stub's id.
      controlsStub.setInflatedId(View.NO_ID);
      View inflated = controlsStub.inflate();
      if (inflated == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // Play, Pause and the button container each open the context menu on long-press through
    // onCreateContextMenu.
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

    // The restored index is shown at once only if a playlist is already set; otherwise onStart
    // shows it because currentTrack is no longer -1.
    if (savedInstanceState != null) {
      currentTrack = savedInstanceState.getInt("Track");
      if (playlist != null && currentTrack != -1) {
        showTrack(currentTrack);
      }
    }

    if (playlist != null && currentTrack == -1) {
      // fetch the playlist index for the index of the selected item being displayed
      final Intent intent = getIntent();
      if (intent != null) {
        // The playlist is fetched from the manager just before the requested index is shown.
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast21325_PlaylistManager.getCurrentPlaylist();
        showTrack(trackIndex);
      }
    }

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadContentAd(this, adLayout);

    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    applyToolbarColor(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Saves the index of the displayed track.
   *
   * @param  outState bundle in which to place the saved state
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Pairs with the getInt("Track") read in onCreate.
    outState.putInt("Track", currentTrack);
  }

  /**
   * Called when the activity is becoming visible to the user.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    // Fills the playlist from the manager if needed, then shows the saved track or the TRACK_INDEX
    // from the intent.
    if (playlist == null) {
      playlist = Podcast21325_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      if (currentTrack != -1) {
        // track selection exists in bundle
        showTrack(currentTrack);
      }
      else {
        // fetch the playlist index for the index of the selected item being displayed
        Intent intent = getIntent();
        if (intent != null) {
          int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (trackIndex != -1) {
            showTrack(trackIndex);
          }
        }
      }
    }

    // Read on every start so a change made in the preferences screen applies on return.
    playMode = PodcastPreferences.getDefaultPlayMode(this);

    // bind service to current context; this ensures that service will not terminate until this context unbinds
    // the flag BIND_AUTO_CREATE ensures that service is created if it doesn't already exist

    if (!playerBound && !playerBindRequested) {
      playerBindRequested = true;
      // The player is only bound here, not started; the cache service is both started and bound so
      // it keeps running after this screen unbinds.
      Intent startIntent = new Intent("com.zalvolor.kalilhusarymp3.audio.action.START", null, getApplicationContext(), AudioService.class);
      startIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.PLAYER_TYPE", 2);
      bindService(startIntent, playerConnection, (Context.BIND_AUTO_CREATE));
    }

    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent startIntent = new Intent("com.zalvolor.kalilhusarymp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(startIntent);
      // BIND_IMPORTANT raises the cache service's priority to match this visible activity.
      bindService(startIntent, cacheConnection, (Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT));
    }
    else if (cacheBound && cacheService != null){
      cacheService.switchToFile("audio_cache.dat");
      cacheService.loadAndMerge("Podcast21325_cache.dat");
    }

    // Each receiver is created and registered only if its field is null; onStop unregisters it and
    // clears the field, so start and stop stay paired.
    if (audioReceiver == null) {
      IntentFilter playerFilter = new IntentFilter("com.zalvolor.kalilhusarymp3.broadcast.STATE_CHANGED");
      playerFilter.addAction("com.zalvolor.kalilhusarymp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      playerFilter.addAction("com.zalvolor.kalilhusarymp3.broadcast.POSITION_CHANGED");
      playerFilter.addAction("com.zalvolor.kalilhusarymp3.broadcast.TRACK_CHANGED");
      playerFilter.addAction("com.zalvolor.kalilhusarymp3.broadcast.ERROR");
      playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, playerFilter);
      }
    }
    if (downloaderReceiver == null) {
      // register an intent receiver for broadcasts from FileDownloader
      IntentFilter downloadFilter = new IntentFilter("com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.DOWNLOADED");
      downloadFilter.addAction("com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.PROGRESS");
      downloadFilter.addAction("com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.CANCELLED");
      downloadFilter.addAction("com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.ERROR");
      downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
      }

    }
    if (cacheReceiver == null) {
      // register an intent receiver for broadcasts from AudioCacheService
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
    // in the event that an audio service is currently playing, request the current position and
    // update the seek bar

    updateSeekBar();
  }

  /**
   * Saves the cache, unbinds the services and unregisters the receivers.
   */
  @Override
  public void onStop () {
    super.onStop();

    // save the cache file
    AudioCacheService.requestSave(this, cacheService);

    // Clearing both flags lets the next onStart bind again from scratch.
    if (playerBound || playerBindRequested) {
      unbindService(playerConnection);
      playerBound = false;
      playerBindRequested = false;
      audioService = null;
    }
    if (cacheBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      cacheService = null;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // The blink of a paused track stops here and starts again once the player is bound.
    stopBlinking();
    // Cleared so the views are looked up again the next time they are used.
    statusText = null;
    seekBar = null;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Called when an item in the main menu is selected.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Intent intent = null;

    int itemId = item.getItemId();
    switch (itemId) {
      // Builds text as title, then "(artist, album, date)" with only the parts present, a space
      // and the file URI; e.g. artist "A" and a date give "Ep (A, date) uri".
      case R.id.share: {
        String extraText = "";
        String title = getTitle().toString();
        if (playlist != null) {
          AudioItem playItem = playlist.getItem(currentTrack);
          if (playItem != null) {
            title = playItem.title;
            String artist = playItem.artist;
            String album = playItem.album;
            String pubDate = playItem.pubDate;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasDate = (pubDate != null && pubDate.length() > 0);
            if (hasArtist || hasAlbum || hasDate) {
              title += " (";
              if (hasArtist) {
                title += artist;
                if (hasAlbum) {
                  title += ", " + album;
                }
                if (hasDate) {
                  Date itemDate = DateParser.parse(pubDate);
                  if (itemDate != null) {
                    title += ", ";
                    title += DateUtils.formatDateTime(this,
                        itemDate.getTime(),
                        DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              }
              else if (hasAlbum) {
                title += album;
                if (hasDate) {
                  Date itemDate = DateParser.parse(pubDate);
                  if (itemDate != null) {
                    title += ", ";
                    title += DateUtils.formatDateTime(this,
                        itemDate.getTime(),
                        DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              }
              else if (hasDate) {
                // With only a date there is no leading comma, so the text reads "title (date) ".
                Date itemDate = DateParser.parse(pubDate);
                if (itemDate != null) {
                  title += DateUtils.formatDateTime(this, itemDate.getTime(),
                      DateUtils.FORMAT_SHOW_DATE |
                          DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              title += ")";
            }
            title += " ";
            extraText = title;
            extraText += playItem.uri;
          }
          // With a playlist the share text becomes extraText, which stays empty when no item is
          // displayed.
          title = extraText;
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The listening_to string wraps the built text before it goes to the share chooser.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
        break;
      }

      case R.id.goto_current_track: {
        // Jumps to the playlist's current index; a missing playlist or an index of -1 shows a
        // toast instead.
        int errorMessage = R.string.error_no_playlist;
        if (playlist != null) {
          int currentIndex = playlist.getCurrentIndex();
          if (currentIndex != -1) {
            showTrack(currentIndex);
            return true;
          }
          else {
            errorMessage = R.string.no_current_track;
          }
        }
        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
        toast.show();
        return true;
      }

      // Uses the bound cache directly, or sends a DOWNLOAD intent with AUTOPLAY false so the
      // service handles it when unbound.
      case R.id.download: {
        if (cacheService != null) {
          cacheService.downloadFile(getCurrentFileUri(), false);
        }
        else {
          // ask the cache service to download the file
          Intent cacheIntent = new Intent("com.zalvolor.kalilhusarymp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          cacheIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI", getCurrentFileUri());
          cacheIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.AUTOPLAY", false);
          startService(cacheIntent);
        }
        return true;
      }

      // Cancelling needs the bound cache; with none the tap is ignored.
      case R.id.cancel_download: {
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentFileUri());
        }
        return true;
      }

      case R.id.delete:
        if (cacheService != null) {
          cacheService.deleteCachedFile(getCurrentFileUri());
        }
        else {
          // ask the cache service to delete the file
          Intent cacheIntent = new Intent("com.zalvolor.kalilhusarymp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          cacheIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI", getCurrentFileUri());
          startService(cacheIntent);
        }
        return true;

      // STOP is sent only when the service holds this playlist, whatever its track.
      case R.id.stop:
        if (isPlaylistPlaying()) {
          // tell the AudioService to stop playback
          startService(new Intent("com.zalvolor.kalilhusarymp3.audio.action.STOP", null, getApplicationContext(), AudioService.class));
        }
        return true;

      // Seeks the service to 0 and clears the saved position of the playlist's current item; the
      // seek bar is reset only when that item is the displayed one.
      case R.id.rewind:
        if (isPlaylistPlaying()) {
          // set the seek positions to zero
          audioService.seekTo(0);

          if (cacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              cacheService.setPosition(currentItem.uri, 0);
            }
          }

          if (getSeekBar() == null || !isCurrentTrackPlaying()) {
            return true;
          }

          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        return true;

      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        break;

      default:
        return super.onOptionsItemSelected(item);
    }

    // Only the share and preferences cases reach here with an intent to start.
    if (intent != null) {
      startActivity(intent);
    }
    return true;

  }

  /**
   * Listener for context menu items
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    Intent cacheIntent;
    // Stream (14) plays with STREAM, while Play (15) swaps in the preferred mode and falls through
    // to the same call.
    PlaybackMode playback = PlaybackMode.STREAM;

    switch (item.getItemId()) {

      // Download and play: the play intent is handed to the cache, either directly or inside a
      // DOWNLOAD intent with AUTOPLAY true.
      case 11:
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(currentTrack);
          if (currentItem != null) {
            int requestCode = RequestCodes.next();
            PendingIntent startIntent = Podcast21325.createPlayPendingIntent(Podcast21325_Episode.this, playlist, currentTrack, currentItem.title, requestCode);
            if (cacheService != null) {
              // download the file and play it when done
              cacheService.startDownload(getCurrentFileUri(), false, true, startIntent);
            }
            else {
              // ask the cache service to download the file and play it when done
              cacheIntent = new Intent("com.zalvolor.kalilhusarymp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI", getCurrentFileUri());
              cacheIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.AUTOPLAY_INTENT", startIntent);
              startService(cacheIntent);
            }
          }
        }
        return true;

      // Download only, matching the options menu's Download action.
      case 12:
        if (cacheService != null) {
          cacheService.downloadFile(getCurrentFileUri(), false);
        }
        else {
          // ask the cache service to download the file
          cacheIntent = new Intent("com.zalvolor.kalilhusarymp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          cacheIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI", getCurrentFileUri());
          cacheIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.AUTOPLAY", false);
          startService(cacheIntent);
        }
        return true;

      case 13: // Cancel Download
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentFileUri());
        }
        return true;

      // Deletes the displayed file's cached copy, by a direct call or by a DELETE intent when
      // unbound.
      case 19: // Delete Download
        if (cacheService != null) {
          cacheService.deleteCachedFile(getCurrentFileUri());
        }
        else {
          // ask the cache service to delete the file
          cacheIntent = new Intent("com.zalvolor.kalilhusarymp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          cacheIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI", getCurrentFileUri());
          startService(cacheIntent);
        }
        return true;

      case 18: // Rewind
        if (isPlaylistPlaying()) {
          // set the seek positions to zero
          audioService.seekTo(0);

          if (cacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              cacheService.setPosition(currentItem.uri, 0);
            }
          }

          if (getSeekBar() == null || !isCurrentTrackPlaying()) {
            return true;
          }

          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        return true;

      case 17: // Stop
        if (isPlaylistPlaying()) {
          // tell the AudioService to stop playback
          cacheIntent = new Intent("com.zalvolor.kalilhusarymp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(cacheIntent);
        }
        return true;

      case 16: // Pause
        // Pause is accepted only while the displayed track is the one in the service.
        if (isCurrentTrackPlaying()) {
          pausePlayback();
        }
        return true;

      case 15: // Play
        playback = playMode;
        /* no break */
      case 14: // Stream
        playTrack(playback);
        return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Hook for creating context menu
   *
   * @param menu ContextMenu to manipulate
   * @param v view requesting context menu creation
   * @param menuInfo metadata for menu items
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    // Builds the long-press menu for the displayed item; nothing beyond the header is added unless
    // the cache is bound and a playlist exists.
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu == null) {
      return;
    }

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (cacheService != null && playlist != null) {
      AudioItem currentItem = playlist.getItem(currentTrack);
      // For a remote, uncached file the menu offers download actions, Stream, Pause and Stop as
      // the states allow.
      if (currentItem != null && currentItem.isRemote() && !cacheService.isInCache(getCurrentFileUri())) {
        // the item is online: show Stream, Download options
        if (Podcast21325_Episode.downloadEnabled && isDownloadable(getCurrentFileUri())) {
          addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, 12, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentFileUri())) {
          addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        }

        // check the file's current status
        boolean isStreamable = false;

        String filename = getCurrentFileUri();
        if (cacheService != null) {
          CacheItem.CacheStatus status = cacheService.getStatus(filename);
          // Stream is left out while the file is already streaming, downloading, downloaded,
          // playing or paused.
          if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING &&
              status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED) {
            isStreamable = true;
          }
        }

        if (isStreamable) {
          addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        }

        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        // Stop appears while the displayed track is in the service and either playing or paused.
        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      }
      else {
        // item is local or already cached
        if (audioService == null) {
          if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
        }
        else {
          // For local or cached files Play shows unless this track is playing now, in which case
          // Pause shows instead.
          if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
          if (isCurrentTrackPlaying() && audioService.isPlaying()) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          }
          if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        }
      }

      // Rewind needs a seek bar past zero; after onStop the field is null until it is looked up
      // again.
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
      }

      // Delete is offered for any cached file, local or remote, unlike the options menu, which
      // requires a remote item.
      if (cacheService.isInCache(getCurrentFileUri())) {
        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Hook for creating options menu, containing menu items
   *
   * @param menu Menu to manipulate
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Keeps references to the four items so updateMenuItems and onPrepareOptionsMenu can toggle
    // them later.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        // When sharing is on, the item is always in the toolbar with the share icon.
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /*
   * Update the enabled or disabled states of the menu items whenever the options menu is being prepared for display.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Runs each time the menu is shown and recomputes every toggled item from current service and
    // cache state.
    if (gotoCurrentItem != null) {
      if (playlist != null && audioService != null) {
        boolean aPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        // Hidden when the displayed track already is the playlist's current one or no current
        // index exists.
        gotoCurrentItem.setVisible((aPlaylistIsPlaying && currentIndex != -1 && currentIndex != currentTrack));
      }
      else {
        gotoCurrentItem.setVisible(false);
      }
    }

    if (Podcast21325_Episode.downloadEnabled && cacheService != null && playlist != null) {

      // get the name of the current file
      String filename = getCurrentFileUri();

      AudioItem item = playlist.getItem(currentTrack);
      boolean downloadable = (item != null && item.isRemote()) && !cacheService.isInCache(filename);

      if (downloadItem != null) {
        downloadItem.setVisible(downloadable && isDownloadable(filename));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(filename));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(item != null && item.isRemote() && cacheService.isInCache(getCurrentFileUri()));
      }
    }
    else {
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
   * Closes this activity on a back-press.
   */
  @Override
  public void onBackPressed()
  {
    // Finishes before calling super, so back always closes this screen.
    finish();
    super.onBackPressed();
  }

  /**
   * Handles a NEW_INTENT by taking the current playlist and showing the
   * requested track.
   */
  @Override
  public void onNewIntent(Intent intent)
  {
    if (intent != null) {
      // Stored so that getIntent in a later onStart reads this TRACK_INDEX and not the old one.
      setIntent(intent);

      Playlist currentPlaylist = Podcast21325_PlaylistManager.getCurrentPlaylist();
      if (currentPlaylist != null) {
        // Keeps the existing playlist if the manager has none.
        playlist = currentPlaylist;
      }

      int trackSelection = intent.getIntExtra("TRACK_INDEX", -1);
      if (trackSelection != -1) {
        showTrack(trackSelection);
      }
    }
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast Episode";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast21325_activity_title);
  }

  /** Listener for status changes that occur on the audio cache service */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Every branch acts only on events for this activity's cache files or for the displayed
      // file.
      String action = intent.getAction();

      if ("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FILENAME");
        if (filename != null) {
          // update the menu items once one of this activity's cache files is loaded
          if (filename.equals("audio_cache.dat") ||
              filename.equals("Podcast21325_cache.dat")) {
            updateMenuItems();
          }
        }
      }
      else if ("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          updateMenuItems();
        }
      }
      else if ("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.zalvolor.kalilhusarymp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          hideDownloadProgress();
          updateMenuItems();

          // update the status
          showCacheStatus(CacheStatus.DOWNLOADED);

          if (fromUri != null && cacheService != null && playlist != null) {
            // store the file in the audio cache as downloaded
            // The player's position is this file's only while the player is on it.
            int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
            if (position != -1) {
              cacheService.setPositionStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
            } else {
              cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
            }
          }
        }
      }
      else if ("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && fromUri.equals(getCurrentFileUri())) {
          setStatusMessage(context.getString(R.string.status_deleted));

          // clear the deleted message in the future
          if (handler != null) {
            // After 4500 ms the label shows the player's state if it is playing or paused, else
            // the cached status, and the menus are refreshed.
            handler.postDelayed(new Runnable() {

              @Override
              public void run()
              {
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    showCacheStatus(CacheStatus.PLAYING);
                  }
                  else if (audioService.isPaused()) {
                    showCacheStatus(CacheStatus.PAUSED);
                  }
                  else if (cacheService != null) {
                    showCacheStatus(cacheService.getStatus(getCurrentFileUri()));
                  }
                }
                else if (cacheService != null) {
                  showCacheStatus(cacheService.getStatus(getCurrentFileUri()));
                }
                updateMenuItems();
              }
            }, 4500);
          }

          Toast toast = Toast.makeText(Podcast21325_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
          toast.show();
        }
      }
      else if ("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.CANCELLED".equals(action)) {
        // This branch reads the FILENAME extra, while the DOWNLOADING, DOWNLOADED and DELETED
        // branches read FROM_URI.
        String fromUri = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FILENAME");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          showCacheStatus(CacheStatus.CANCELLED);
          updateMenuItems();
        }
      }
      else if ("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String fromUri = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FILE");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          String status = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.STATUS");
          if (status != null) {
            // valueOf throws IllegalArgumentException for a name that is not a CacheStatus
            // constant.
            CacheStatus cacheStatus = CacheStatus.valueOf(status);
            showCacheStatus(cacheStatus);
            updateMenuItems();
          }
        }
      }
      else if ("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FILE");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          String errorMessage = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            // A supplied message is shown inside the error_message string; without one the generic
            // ERROR status shows.
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          }
          else {
            showCacheStatus(CacheStatus.ERROR);
          }
          updateMenuItems();
        }
      }
    }
  }

  /**
   * Listener for status changes that occur on the audio player service
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Tracks player events; a state change acts only on the displayed track, while position and
      // track changes are compared by file and index.
      String action = intent.getAction();
      if ("com.zalvolor.kalilhusarymp3.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.STATE");

        int playerType = intent.getIntExtra("com.zalvolor.kalilhusarymp3.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = intent.getParcelableExtra("com.zalvolor.kalilhusarymp3.extra.CURRENT_ITEM");
        // Acts only for player type 2 when the playlist's current index is the displayed one and
        // the broadcast item is that same item.
        if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == currentTrack
            && currentItem.isSameItem(playlist.getCurrentItem())) {
          // valueOf throws for a null or unknown state name, so the service must send one of
          // PlayerState's names.
          AudioService.PlayerState newState = AudioService.PlayerState.valueOf(state);
          setPlayingControls((newState == AudioService.PlayerState.Playing));

          if (newState == AudioService.PlayerState.Playing) {
            updateSeekBar();
            stopBlinking();
            showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING));
          }
          else if (newState == AudioService.PlayerState.Paused) {
            startBlinking();
            showCacheStatus(CacheStatus.PAUSED);
          }
          else if (newState == AudioService.PlayerState.Stopped) {
            resetSeekBar();
            stopBlinking();
            showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED));
          }
          else if (newState == AudioService.PlayerState.Preparing) {
            stopBlinking();
            if (playlist != null) {
              AudioItem item = playlist.getItem(currentTrack);
              if (item != null && item.isRemote()) {
                // check the cache before displaying the Buffering status for streaming files
                if (cacheService == null || !cacheService.isInCache(item.uri)) {
                  setStatusMessage(getString(R.string.buffering));
                }
              }
            }
          }

          if (newState == AudioService.PlayerState.Playing) {
            updateGotoCurrentItem();
          }
        }

        else {
          // A state change for any other item or player resets the bar and shows Play, since the
          // displayed track is not the one in use.
          resetSeekBar();
          setPlayingControls(false);
          stopBlinking();
        }
      }

      else if ("com.zalvolor.kalilhusarymp3.broadcast.POSITION_CHANGED".equals(action)) {
        String fileUri = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FILE");
        // Positions for other files are ignored; a matching one moves the bar and is saved to the
        // cache.
        if (isCurrentFile(fileUri)) {
          int position = intent.getIntExtra("com.zalvolor.kalilhusarymp3.extra.SEEK_POSITION", 0);

          if (getSeekBar() != null) {
            seekBar.setProgress(position);
            setCurrentTimeText(FormatUtils.formatTime(position));
          }
          if (cacheService != null) {
            // store the last known playback position for this file
            cacheService.setPosition(fileUri, position);
          }
        }
      }

      else if ("com.zalvolor.kalilhusarymp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // do nothing
      }

      else if ("com.zalvolor.kalilhusarymp3.broadcast.TRACK_CHANGED".equals(action)) {
        // A new track index switches the screen to it; the same index leaves the view alone.
        int trackIndex = intent.getIntExtra("com.zalvolor.kalilhusarymp3.extra.TRACK_INDEX", -1);
        if (trackIndex != currentTrack) {
          showTrack(trackIndex);
        }
      }

      else if ("com.zalvolor.kalilhusarymp3.broadcast.ERROR".equals(action)) {
        // The error shows only while the player is bound.
        if (audioService != null) {
          showCacheStatus(CacheStatus.ERROR);
        }
      }
    }
  }

  /** Listener for status changes that occur on the FileDownloader service */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Progress for the displayed file shows a byte count in the label and, when the total is
      // known, a progress bar.
      if ("com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          long bytesReceived = intent.getLongExtra("com.zalvolor.kalilhusarymp3.extra.PROGRESS_BYTES", 0);
          long bytesTotal = intent.getLongExtra("com.zalvolor.kalilhusarymp3.extra.TOTAL_BYTES", 0);

          // when we know the total bytes in advance, show the progress bar
          if (bytesTotal > 0) {
            String progressText = FormatUtils.formatProgress(context, bytesReceived, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize));
            setStatusMessage(progressText);

            // update the download progress bar
            int bytesReceivedScaled = FormatUtils.scaleBytes(bytesReceived);
            int bytesTotalScaled = FormatUtils.scaleBytes(bytesTotal);

            if (downloadProgress == null) {
              downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
            }
            if (downloadProgress != null) {
              downloadProgress.setMax(bytesTotalScaled);
              downloadProgress.setProgress(bytesReceivedScaled);
              // The bar hides itself once the scaled received count reaches the scaled total.
              downloadProgress.setVisibility((bytesReceivedScaled < bytesTotalScaled) ? View.VISIBLE : View.GONE);
            }
          }
          else {
            // With an unknown total only the received bytes are shown; the bar is not touched.
            String progressText = FormatUtils.formatBytes(context, bytesReceived, context.getString(R.string.downloading_x_bytesize));
            setStatusMessage(progressText);
          }

          updateMenuItems();
        }
      }

      else if ("com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
        // A cancelled download of the displayed file shows CANCELLED, hides the bar and refreshes
        // the menus.
        String fromUri = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          showCacheStatus(CacheStatus.CANCELLED);
          hideDownloadProgress();
          updateMenuItems();
        }
      }

      else if ("com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          // As in the cache ERROR branch, a given message wins over the generic ERROR status; the
          // bar is hidden either way.
          String errorMessage = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          }
          else {
            showCacheStatus(CacheStatus.ERROR);
          }
          hideDownloadProgress();
          updateMenuItems();
        }
      }
    }
  }
}
