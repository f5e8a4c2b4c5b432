/*
 * Owns one MediaPlayer and the playlist it plays, all on the main thread: start commands and
 * player callbacks arrive there, and playlists read by manager threads are posted there through
 * handler. A PLAY request either plays at once or, for a playlist it doesn't hold, fires that
 * playlist's load PendingIntent and plays the awaited index once onPlaylistLoaded delivers it.
 * startTrack prepares asynchronously, onPrepared starts playback, and completion or an error moves
 * on through the playlist's advance rules. Every state change is broadcast locally, copied into
 * playlist.playerState, and switches the foreground notification and the once-a-second position
 * ticker.
 */
package com.zalvolor.kalilhusarymp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;

/**
 * Plays a screen's playlist with MediaPlayer. Screens bind it (action START) to hand it their
 * playlist and ask its state, and start it with the play, pause, stop, next and previous actions;
 * it tells them what happens through local broadcasts and keeps a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	static final String ACTION_PLAY = "com.zalvolor.kalilhusarymp3.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.zalvolor.kalilhusarymp3.audio.action.PAUSE";
	static final String ACTION_STOP = "com.zalvolor.kalilhusarymp3.audio.action.STOP";
	static final String ACTION_NEXT = "com.zalvolor.kalilhusarymp3.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.zalvolor.kalilhusarymp3.audio.action.PREVIOUS";

	static final String EXTRA_TRACK_INDEX = "com.zalvolor.kalilhusarymp3.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.zalvolor.kalilhusarymp3.extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_TO = "com.zalvolor.kalilhusarymp3.extra.SEEK_TO";
	static final String EXTRA_PLAYLIST_ID = "com.zalvolor.kalilhusarymp3.extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = "com.zalvolor.kalilhusarymp3.extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.zalvolor.kalilhusarymp3.extra.PLAYLIST_LOAD_INTENT";

	static final String BROADCAST_STATE_CHANGED = "com.zalvolor.kalilhusarymp3.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.zalvolor.kalilhusarymp3.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.zalvolor.kalilhusarymp3.broadcast.TRACK_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.zalvolor.kalilhusarymp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_ERROR = "com.zalvolor.kalilhusarymp3.broadcast.ERROR";
	static final String EXTRA_STATE = "com.zalvolor.kalilhusarymp3.extra.STATE";
	static final String EXTRA_CURRENT_ITEM = "com.zalvolor.kalilhusarymp3.extra.CURRENT_ITEM";
	static final String EXTRA_FILE = "com.zalvolor.kalilhusarymp3.extra.FILE";
	static final String EXTRA_SEEK_POSITION = "com.zalvolor.kalilhusarymp3.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.zalvolor.kalilhusarymp3.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.zalvolor.kalilhusarymp3.extra.ERROR_MESSAGE";

	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' static calls. */
	private static volatile AudioService running;

	/** Errors in a row; past the playlist's size the service stops instead of trying the next track. */
	public int errorCount;
	/** The kind of screen that plays (0 audio list, 2 podcast episode), sent back with each state. */
	public int playerType;
	/** Index of the track the player is on, -1 for none. */
	public int currentIndex = -1;
	public PlayerState state = PlayerState.Stopped;

	/**
	 * Bound to the main looper so posted playlist handoffs and position ticks run on the thread
	 * that handles commands and player callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * True between onPrepared and releasePlayer; position, duration and seek ask the player only
	 * then.
	 */
	private boolean prepared;
	private boolean streaming;
	/**
	 * Milliseconds to seek to at the next onPrepared, then cleared; each PLAY sets it from
	 * SEEK_TO, and advancing clears it.
	 */
	private int startPosition;
	/**
	 * Set by pause and cleared on release and when a different playlist is handed in; play resumes
	 * the paused player only while it is set.
	 */
	private boolean resumable;
	private boolean autoPlay = true;
	private boolean active;
	private String nowPlayingText = "";
	/**
	 * The playlist id a PLAY request is waiting on, or null when none is awaited; awaitedIndex is
	 * the track to play once it arrives.
	 */
	private String awaitedPlaylistId;
	private int awaitedIndex;

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// The ticker reposts itself only while Playing; setState removes any pending tick
			// first, so each state change leaves at most one tick queued.
			if (state == PlayerState.Playing) {
				Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
				intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
				intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
				send(intent);
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
	}

	@Override
	public void onDestroy() {
		// Cleared first so a playlist arriving from a worker thread is no longer posted to this
		// instance.
		running = null;
		// Drops queued ticks and playlist handoffs that would otherwise touch a released player.
		handler.removeCallbacksAndMessages(null);
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no action and does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Keeps the previous player type when the extra is missing.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			startPosition = intent.getIntExtra(EXTRA_SEEK_TO, 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// A load is asked for only when both the id and the load intent are given and the held
			// playlist is missing or has another id; otherwise the track plays from what is held.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Not the playlist held: its manager loads it, then onPlaylistLoaded plays the track.
				awaitedPlaylistId = playlistId;
				awaitedIndex = index;
				String title = intent.getStringExtra(EXTRA_TITLE);
				// The title shows as the now-playing text while the playlist loads.
				setNowPlayingText(title != null ? title : "");
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent leaves nothing awaited, so no later delivery starts
					// playback.
					awaitedPlaylistId = null;
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// MANUAL advance; when moveNext declines, nothing changes.
			if (playlist != null && playlist.moveNext(Playlist.AdvanceMode.MANUAL)) {
				startTrack(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				// Before the first track (repeat off) the track starts over.
				playlist.movePrevious();
				// Math.max turns a -1 current index into the first track.
				startTrack(Math.max(playlist.getCurrentIndex(), 0));
			}
		}
		// The system doesn't restart the service after killing it.
		return START_NOT_STICKY;
	}

	/** Called by a playlist manager's worker thread with the playlist it read from its file. */
	public static void onPlaylistLoaded(Playlist playlist) {
		takeNewer(playlist);
	}

	/** Called by a playlist manager's worker thread once it has expanded a playlist. */
	public static void onPlaylistExpanded(Playlist playlist) {
		takeNewer(playlist);
	}

	/** An empty playlist (the seed of an expansion) has nothing to play and is not taken. */
	private static void takeNewer(final Playlist newer) {
		final AudioService service = running;
		// Posting hands the playlist to the main thread, where every other use of the playlist
		// field happens.
		if (service != null && newer != null && newer.size() > 0) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.takePlaylist(newer);
				}
			});
		}
	}

	/** The service takes a newer copy of the playlist it holds or waits for; an awaited one plays. */
	private void takePlaylist(Playlist newer) {
		// The awaited playlist replaces whatever is held and starts at the awaited index with a
		// fresh error count.
		if (newer.id != null && newer.id.equals(awaitedPlaylistId)) {
			awaitedPlaylistId = null;
			setPlaylist(newer);
			errorCount = 0;
			play(awaitedIndex);
		} else if (newer.isSamePlaylist(playlist)) {
			int index = newer.indexOf(getCurrentItem());
			if (index != -1) {
				newer.setCurrentIndex(index);
			}
			// The newer copy takes over the live player state so it matches the copy it replaces.
			newer.playerState = state;
			currentIndex = index;
			playlist = newer;
		}
	}

	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// An index that isValidIndex rejects falls back on the playlist's current index, or on 0
		// if that is negative.
		if (!playlist.isValidIndex(index)) {
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		// Resuming skips preparing: the paused player is already prepared, so onPrepared is called
		// directly to apply any SEEK_TO and start it again.
		if (index == currentIndex && state == PlayerState.Paused && resumable) {
			onPrepared(player);
		} else {
			startTrack(index);
		}
	}

	private void startTrack(int index) {
		// The old player is released first, so only one MediaPlayer exists at a time.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentIndex = index;
		// active stays true across track changes until stop.
		active = true;
		AudioItem item = getCurrentItem();
		setNowPlayingText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
		Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
		changed.putExtra(EXTRA_TRACK_INDEX, index);
		send(changed);

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// A remote item whose copy the offline cache (the screens' cache file) holds plays from that file.
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		String source = item.uri;
		// Only a remote item whose record is kept and whose file still exists plays from disk.
		if (item.isRemote() && cache != null && cache.isInCache(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
			source = cache.getFilePath(item.uri);
		}
		// True only for a remote item played from its URL; a cached copy, an asset or a local file
		// sets it false.
		streaming = item.isRemote() && source.equals(item.uri);
		setState(PlayerState.Preparing);
		try {
			if (item.isAsset()) {
				// An asset is read through a descriptor with an offset and length, since it may
				// sit inside the APK rather than in a file of its own; the descriptor is closed
				// once the player has taken it.
				AssetFileDescriptor fd = getAssets().openFd(playlist.getAssetPath(item));
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(source);
			}
			player.prepareAsync();
		} catch (Exception e) {
			// A failure before preparing counts as a player error, so it too advances or stops.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// A successful prepare ends a run of errors.
		errorCount = 0;
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		mp.start();
		setState(PlayerState.Playing);
	}

	/** At the end of a track the playlist advances by its repeat and shuffle modes, or playback stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		advanceOrStop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, nowPlayingText));
		send(intent);
		// The broadcast above names the now-playing text of the track that failed, before any move
		// to the next track.
		if (++errorCount < playlist.size()) {
			advanceOrStop();
		} else {
			stop();
		}
		// Returning true tells MediaPlayer the error is handled, so it doesn't call onCompletion
		// as well.
		return true;
	}

	private void advanceOrStop() {
		// The next track starts from its beginning even if a SEEK_TO was pending.
		startPosition = 0;
		// With autoPlay off, or when moveNext finds no next track under the repeat and shuffle
		// modes, playback stops.
		if (autoPlay && playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC)) {
			startTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	private void pause() {
		// Only a playing player pauses; a pause while preparing is ignored.
		if (state == PlayerState.Playing) {
			player.pause();
			resumable = true;
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		active = false;
		setState(PlayerState.Stopped);
		// stopSelf ends the started service; screens still bound keep it alive until they unbind.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Both flags go with the player, so a released player is never resumed or queried.
		prepared = false;
		resumable = false;
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// Carries the empty item when no track is current.
		intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
		send(intent);
		handler.removeCallbacks(positionUpdater);
		if (newState == PlayerState.Stopped) {
			// Stopped removes the notification, Paused leaves the foreground but keeps the
			// notification, and Preparing and Playing keep the service in the foreground and run
			// the ticker, which only broadcasts once Playing.
			stopForeground(true);
		} else if (newState == PlayerState.Paused) {
			stopForeground(false);
		} else {
			startForeground(NOTIFICATION_ID, buildNotification());
			positionUpdater.run();
		}
	}

	private android.app.Notification buildNotification() {
		// Creating a channel that already exists changes nothing, so this can run on every state
		// change.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_notification_audio)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setOngoing(true);
		if (playlist != null && playlist.activityClassName != null) {
			// Tapping it opens the screen that plays, at the track it plays.
			Intent open = new Intent().setClassName(this, playlist.activityClassName)
					.putExtra("fromNotification", true).putExtra("TRACK_INDEX", currentIndex)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent, so the track
			// index is always the current one.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	private void setNowPlayingText(String text) {
		// Null becomes empty so receivers always get a string.
		nowPlayingText = text != null ? text : "";
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		send(intent);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Hands the service a playlist; what plays changes with the next play, next or previous. */
	public void setPlaylist(Playlist playlist) {
		// A different playlist, or none, clears resumable, so a PLAY for the same index starts the
		// new playlist's track fresh instead of resuming the old player.
		if (playlist == null || !playlist.isSamePlaylist(this.playlist)) {
			resumable = false;
		}
		this.playlist = playlist;
	}

	/** The item the player is on, or the empty item when there is none. */
	public AudioItem getCurrentItem() {
		AudioItem item = playlist != null ? playlist.getItem(currentIndex) : null;
		return item != null ? item : AudioItem.emptyItem();
	}

	public PlayerState getState() {
		return state;
	}

	public int getPlayerType() {
		return playerType;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public boolean isPreparing() {
		return state == PlayerState.Preparing;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	/** True while the source played is a remote URL. */
	public boolean isStreaming() {
		// This and isPlayingFromCache are both false when no player exists.
		return player != null && streaming;
	}

	/** True while the source played is on the device (an asset, a file, or a remote item's cached copy). */
	public boolean isPlayingFromCache() {
		return player != null && !streaming;
	}

	/** In milliseconds; -1 until the track is prepared. */
	public int getPosition() {
		// prepared guards player, which is null before the first track and after a release.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		if (prepared) {
			player.seekTo(millis);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** With false, a play request for the paused track starts it over instead of going on. */
	public void setResumable(boolean resumable) {
		this.resumable = resumable;
	}

	/** With false, playback stops at the end of a track instead of going on to the next one. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/** True from a play request until playback stops. */
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
