/*
 * Drives AudioService directly through onStartCommand, with Robolectric's MediaPlayer shadow in
 * place of real playback, and checks the state and error broadcasts it sends through
 * LocalBroadcastManager. setUp registers fake media for three track sources and one failing
 * source, and a receiver that records every broadcast into received. Each test then hands the
 * service a playlist, sends an action with a track index and idles the main looper, so the
 * shadow's prepare and completion callbacks have run before the asserts. The playlist must be set
 * before the start command, and the looper idled after it.
 */
package com.zalvolor.kalilhusarymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService plays a playlist it is handed, as the screens start it, and reports by broadcast. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Prefix of every track source: playlist() appends the track name, so "0" to "2" reach the
	 * media registered in setUp and "bad" reaches the failing one.
	 */
	private static final String URL = "http://127.0.0.1/track";
	/**
	 * Every broadcast in arrival order; tests index into it directly, so position 1 is the second
	 * broadcast the service sent.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	private Context context;
	private AudioService service;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 3; i++) {
			// MediaInfo(1000, 0) gives each source a 1000 ms duration and no preparation delay, so
			// prepare completes on the next idle and endTrack's 1000 ms reaches the end.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + i), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		// Setting this source throws the IOException, which drives the service's error-and-skip
		// path.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "bad"), new IOException("not found"));
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		// Registered before the service is built, so broadcasts sent while it is created are
		// recorded as well.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Only created, never started by Robolectric; start() delivers each command by hand.
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	private static Playlist playlist(String id, String... tracks) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (String track : tracks) {
			items.add(new AudioItem(track, URL + track, null, AudioItem.Type.REMOTE_FILE));
		}
		return new Playlist(id, items);
	}

	/**
	 * The index goes in EXTRA_TRACK_INDEX (tests pass -1 where the action needs none); idling
	 * afterwards runs the posted prepare, so with zero delay the track is already Playing on
	 * return.
	 */
	private void start(String action, int index) {
		Intent intent = new Intent(action, null, context, AudioService.class);
		service.onStartCommand(intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the state of the last state broadcast, skipping error broadcasts, or null if none
	 * has arrived.
	 */
	private String lastState() {
		String state = null;
		for (Intent intent : received) {
			if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
				state = intent.getStringExtra(AudioService.EXTRA_STATE);
			}
		}
		return state;
	}

	/**
	 * Advances the looper clock by exactly the registered duration, so the shadow's completion
	 * fires and the service applies the playlist's repeat mode.
	 */
	private void endTrack() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	@Test
	public void playsPausesAndGoesOn() {
		service.setPlaylist(playlist("Audio583525/playlist_0", "0", "1", "2"));
		start(service.getPlayAction(), 0);
		// Starting a track passes through Preparing before Playing.
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals(0, service.currentIndex);
		assertEquals(URL + "0", service.getCurrentItem().uri);

		start(service.getPauseAction(), 0);
		start(service.getPlayAction(), 0);
		// Resuming after a pause adds only Playing, with no second Preparing.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
	}

	/**
	 * Unlike lastState, keeps every state in order, so the whole sequence can be compared.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : received) {
			if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
				states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
			}
		}
		return states;
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		Playlist playlist = playlist("p", "0", "1", "2");
		service.setPlaylist(playlist);
		// Starts on the last of three tracks; with the playlist's default repeat mode its end
		// stops playback.
		start(service.getPlayAction(), 2);
		endTrack();
		assertEquals("Stopped", lastState());

		// Changed on the same Playlist object the service holds, so the service sees the new mode
		// without another setPlaylist.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		start(service.getPlayAction(), 1);
		endTrack();
		// ONE_TRACK replays index 1 when it ends.
		assertEquals(1, service.currentIndex);
		start(service.getNextAction(), -1);
		// A manual next still moves from 1 to 2 under ONE_TRACK.
		assertEquals(2, service.currentIndex);

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		endTrack();
		// ALL_TRACKS wraps from the last index 2 to 0 and keeps playing.
		assertEquals(0, service.currentIndex);
		assertEquals("Playing", lastState());
		start(service.getPreviousAction(), -1);
		// Previous from index 0 wraps to the last index 2.
		assertEquals(2, service.currentIndex);
	}

	@Test
	public void aSourceThatFailsIsReportedAndSkipped() {
		service.setPlaylist(playlist("p", "bad", "1"));
		start(service.getPlayAction(), 0);
		// The broadcast right after the first is the error for the failing source.
		assertEquals(AudioService.BROADCAST_ERROR, received.get(1).getAction());
		assertNotNull(received.get(1).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
		// The failing item is skipped and index 1 plays.
		assertEquals(1, service.currentIndex);
		assertEquals("Playing", lastState());

		// With only a failing item there is nothing to skip to, so playback ends Stopped.
		service.setPlaylist(playlist("q", "bad"));
		start(service.getPlayAction(), 0);
		assertEquals("Stopped", lastState());
	}

	@Test
	public void aPlaylistNotHeldIsLoadedThenPlayed() throws Exception {
		// The play intent names a playlist id the service does not hold and carries a
		// PendingIntent that starts the manager's LOAD of the file; the service is expected to
		// fire it and play index 1 once the load arrives.
		Intent load = new Intent(Podcast21325_PlaylistManager.ACTION_LOAD, null, context, Podcast21325_PlaylistManager.class)
				.putExtra(Podcast21325_PlaylistManager.EXTRA_FILENAME, "Podcast21325_playlist.json");
		Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Podcast21325/podcast_playlist_4")
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
						PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE));
		service.setPlaylist(playlist("other", "0"));
		// No idle here: the load the service started is picked up below with
		// getNextStartedService.
		service.onStartCommand(play, 0, 1);

		// Written before the load runs, with the id the play intent asked for, so LOAD finds that
		// playlist.
		new Playlist.PlaylistFile(playlist("Podcast21325/podcast_playlist_4", "0", "1")).write(context, "Podcast21325_playlist.json");
		// Runs the load the PendingIntent started, synchronously on the test thread.
		org.robolectric.Robolectric.buildIntentService(Podcast21325_PlaylistManager.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().handleIntent();
		// Lets the manager's result reach the service, which then switches playlist and plays the
		// requested index.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Podcast21325/podcast_playlist_4", service.getPlaylist().id);
		assertEquals(1, service.currentIndex);
		assertEquals("Playing", lastState());
	}
}
