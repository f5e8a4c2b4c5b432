/*
 * Drives the Podcast21325 list and episode screens as the Dashboard opens them. AudioService,
 * AudioCacheService and FileDownloader are built once per test, and the two bound services'
 * binders are handed to bindService. Nothing is started automatically: runServices() drains every
 * started-service intent, passing those of the three services to these instances and running any
 * other IntentService, such as the playlist manager, synchronously, with the main looper idled
 * between them. A local HttpServer answers .xml paths with a two-episode feed, counting the
 * requests, and every other path with the tagged MP3 asset. AsyncTasks run inline, every opened
 * screen is kept so tearDown can close it, and the services are destroyed after the server stops.
 */
package com.zalvolor.kalilhusarymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The podcast screens as the home screen opens them: the episode list of the feed, an episode. */
@RunWith(RobolectricTestRunner.class)
public class Podcast21325Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;
	/**
	 * Counts feed fetches, which shows whether opening the list fetched the feed or read the saved
	 * playlist.
	 */
	private int feedRequests;
	private AudioService audio;
	private AudioCacheService cache;
	private FileDownloader downloader;
	/**
	 * Controllers in the order opened: the Dashboard first, then the list, then any episodes.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Code that checks the external storage state finds it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService.registerCache("Podcast21325_cache.dat", null);
		// AsyncTasks run on the calling thread, so their results are in place when the call
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final byte[] mp3 = ByteStreams.toByteArray(app.getAssets().open("Audio583525/track_01.mp3")); // tagged
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/", exchange -> {
			byte[] body = mp3;
			// Only .xml paths get the feed and are counted; every episode URL gets the MP3 bytes.
			if (exchange.getRequestURI().getPath().endsWith(".xml")) {
				feedRequests++;
				body = feed().getBytes("UTF-8");
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:8089"; // the feed's address in R.array.Podcast21325_track_files
		for (int i = 1; i <= 2; i++) {
			// Both episodes last 95000 ms with no preparation delay, which is the "1:35" and the
			// seek bar maximum checked later.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/ep" + i + ".mp3"), new ShadowMediaPlayer.MediaInfo(95000, 0));
		}
		audio = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Created only; runServices passes it intents through onStartCommand, so IntentService
		// does the work on its own worker thread.
		downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
		// A bindService with this exact action and class gets the test's instance, so screens and
		// test share one player and one cache.
		bind("com.zalvolor.kalilhusarymp3.audio.action.START", AudioService.class, audio.onBind(null));
		bind("com.zalvolor.kalilhusarymp3.AudioCache.action.START", AudioCacheService.class, cache.onBind(null));
	}

	@After
	public void tearDown() {
		server.stop(0);
		for (ActivityController<?> screen : screens) {
			screen.close(); // its receivers off the app-wide LocalBroadcastManager
		}
		audio.onDestroy();
		cache.onDestroy();
	}

	private String feed() {
		String feed = "<rss><channel><title>Husary</title>";
		for (int i = 1; i <= 2; i++) {
			feed += "<item><title>Episode " + i + "</title><description>About " + i + "</description><pubDate>Mon, 0" + i
							+ " Jan 2024 10:00:00 GMT</pubDate><enclosure url=\"" + base + "/ep" + i
							+ ".mp3\"/><itunes:duration>95</itunes:duration></item>";
		}
		return feed + "</channel></rss>";
	}

	private void bind(String action, Class<?> type, android.os.IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
						new ComponentName(app, type), binder);
	}

	/** Runs what the screens started: the downloader on its own thread, the other services at once. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void runServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Each intent is dispatched and the looper idled before the next is taken, so broadcasts
		// and posted work from one service settle first.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class type = Class.forName(next.getComponent().getClassName());
			if (type == FileDownloader.class) {
				downloader.onStartCommand(next, 0, 1);
			} else if (type == AudioService.class) {
				audio.onStartCommand(next, 0, 1);
			} else if (type == AudioCacheService.class) {
				cache.onStartCommand(next, 0, 1);
			} else if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService(type, next).create().handleIntent();
			}
		}
	}

	/** Taps the home screen's tile of the list, and opens the list as the tap starts it. */
	private Podcast21325 openList() throws Exception {
		Dashboard home = open(Dashboard.class, null);
		row((RecyclerView) home.findViewById(R.id.recycler), Arrays.asList(app.getResources()
						.getStringArray(R.array.dashboard_screens)).indexOf(Podcast21325.class.getName())).performClick();
		// next() also asserts that the tap started the list screen.
		Podcast21325 list = open(Podcast21325.class, next(Podcast21325.class));
		// Runs the list manager's load or feed fetch, so the rows are filled on return.
		runServices();
		return list;
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	private Intent next(Class<? extends Activity> screen) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Measuring and laying out at 480 by 800 binds the rows' view holders so they can be found.
	 */
	private static View row(RecyclerView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The context menu a long press on the row opens. */
	private static ContextMenu contextMenu(Podcast21325 list, int position) {
		// createContextMenu on the row fills the builder as a long press would, through the
		// screen's onCreateContextMenu.
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		row((RecyclerView) list.findViewById(R.id.recycler), position).createContextMenu(menu);
		return menu;
	}

	/**
	 * Menu items are told apart by group id, so the tests compare lists of ids.
	 */
	private static List<Integer> groups(ContextMenu menu) {
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	/**
	 * Selects every item of the group, then runs whatever services the choice started.
	 */
	private void choose(Activity screen, ContextMenu menu, int group) throws Exception {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
			}
		}
		runServices();
	}

	private static MenuItem option(Activity screen, int id) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private Podcast21325_Episode openEpisode(Podcast21325 list, int position) throws Exception {
		// The tap starts the episode screen with the row's index.
		row((RecyclerView) list.findViewById(R.id.recycler), position).performClick();
		Podcast21325_Episode episode = open(Podcast21325_Episode.class, next(Podcast21325_Episode.class));
		runServices();
		return episode;
	}

	/** Runs the services while the downloader works on its own thread. */
	private void awaitCached(String url) throws Exception {
		// Polls for up to 500 × 10 ms, about five seconds, running services each round so the
		// downloader's results reach the cache.
		for (int i = 0; i < 500 && !cache.isInCache(url); i++) {
			Thread.sleep(10);
			runServices();
		}
		// One more run, so the work that follows the finished download also takes place.
		runServices();
	}

	private static String status(Activity screen) {
		return text(screen.getWindow().getDecorView(), R.id.status_text);
	}

	@Test
	public void listShowsTheFeedsEpisodesSavesThemAndRefreshes() throws Exception {
		Podcast21325 list = openList();
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		// Two rows, one per feed episode; row 1 is the second episode, not yet downloaded.
		assertEquals(2, rows.getAdapter().getItemCount());
		assertEquals("Episode 2", text(row(rows, 1), R.id.row_title));
		assertEquals("Not downloaded", text(row(rows, 1), R.id.row_status));
		// The first load saves the playlist file that later opens read.
		assertTrue(app.getFileStreamPath("Podcast21325_playlist.json").exists());

		list.onOptionsItemSelected(option(list, R.id.refresh));
		// The refresh item shows its action view until the reload has run.
		assertTrue(option(list, R.id.refresh).isActionViewExpanded());
		runServices();
		assertFalse(option(list, R.id.refresh).isActionViewExpanded());
		// One fetch when the list opened and one for the refresh.
		assertEquals(2, feedRequests);
		assertEquals(2, ((RecyclerView) openList().findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(2, feedRequests); // loaded from the saved playlist
	}

	@Test
	public void anEpisodeTapOrGotoCurrentTrackOpensTheEpisode() throws Exception {
		Podcast21325 list = openList();
		row((RecyclerView) list.findViewById(R.id.recycler), 1).performClick();
		// The episode screen receives the tapped row's index.
		assertEquals(1, next(Podcast21325_Episode.class).getIntExtra("TRACK_INDEX", -1));
		assertEquals("Episode 2", Podcast21325_PlaylistManager.getCurrentPlaylist().getItem(1).title);

		// Group 14 plays the episode, which gives the list a current track.
		choose(list, contextMenu(list, 1), 14);
		// Called by hand so the options menu's visibility reflects the track now playing.
		list.onPrepareOptionsMenu(((Toolbar) list.findViewById(R.id.toolbar)).getMenu());
		assertTrue(option(list, R.id.goto_current_track).isVisible());
		list.onOptionsItemSelected(option(list, R.id.goto_current_track));
		assertEquals(1, next(Podcast21325_Episode.class).getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void menusFollowTheEpisodesState() throws Exception {
		Podcast21325 list = openList();
		// A row not playing offers groups 6 and 14; 6 opens the track info, as the last test
		// shows.
		assertEquals(Arrays.asList(6, 14), groups(contextMenu(list, 0)));
		choose(list, contextMenu(list, 0), 14);
		assertTrue(audio.isPlaying());
		// A playing row offers 16 and 17; 16 pauses.
		assertTrue(groups(contextMenu(list, 0)).containsAll(Arrays.asList(16, 17)));
		choose(list, contextMenu(list, 0), 16);
		assertTrue(audio.isPaused());

		list.onOptionsItemSelected(option(list, R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		View indicator = new View(list);
		indicator.setId(R.id.indicator_repeat);
		list.onClick(indicator); // from all tracks on to off
		assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
		indicator.setId(R.id.indicator_shuffle);
		list.onClick(indicator);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		// Turning shuffle on also shows a toast.
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		list.onOptionsItemSelected(option(list, R.id.refresh));
		runServices();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode()); // kept through the reload
		list.onOptionsItemSelected(option(list, R.id.stop));
		runServices();
		assertTrue(audio.isStopped());
		list.onOptionsItemSelected(option(list, R.id.preferences));
		// next() asserts that the preferences screen was started.
		next(PodcastPreferences.class);
	}

	@Test
	public void episodePlaysPausesBlinksAndDownloadsFirstByThePlayMode() throws Exception {
		Podcast21325 list = openList();
		Podcast21325_Episode episode = openEpisode(list, 1);
		View screen = episode.getWindow().getDecorView();
		assertEquals("Episode 2", text(screen, R.id.title_text));
		// The position shown is one-based: index 1 of two items.
		assertEquals("2 of 2", text(screen, R.id.track_text));
		assertEquals("About 2", text(screen, R.id.description_text));
		assertFalse(text(screen, R.id.date_text).isEmpty());
		// 95000 ms is shown as 1:35.
		assertEquals("1:35", text(screen, R.id.time_total));
		assertEquals("Not downloaded", status(episode));
		episode.findViewById(R.id.play).performClick();
		runServices();
		// An episode not downloaded is played from its remote URL.
		assertTrue(audio.isStreaming());
		// The foreground notification opens the episode screen again.
		assertEquals(Podcast21325_Episode.class.getName(), shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		// The seek bar's maximum is the duration in milliseconds.
		assertEquals(95000, ((SeekBar) episode.findViewById(R.id.seekbar)).getMax());
		episode.findViewById(R.id.pause).performClick();
		runServices();
		assertEquals("Paused", status(episode));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// While paused, 500 ms later the current time has blinked off.
		assertEquals(View.INVISIBLE, episode.findViewById(R.id.time_current).getVisibility());
		episode.findViewById(R.id.play).performClick();
		runServices();
		assertEquals("Playing", status(episode));
		shadowOf(episode).clickMenuItem(R.id.stop);
		runServices();
		// Stopping clears the status text.
		assertEquals("", status(episode));

		// With the DOWNLOAD play mode, play downloads the episode first and then plays the cached
		// copy.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		episode = openEpisode(list, 0);
		episode.findViewById(R.id.play).performClick();
		String url = base + "/ep1.mp3";
		// The cached file's path gets media info before the download ends, so the player can
		// prepare it once it is in the cache.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(url)), new ShadowMediaPlayer.MediaInfo(95000, 0));
		awaitCached(url);
		assertTrue(audio.isPlayingFromCache());
		assertEquals(0, audio.currentIndex);
		// Index 1 is the list screen; stopping and restarting it brings it back in front.
		screens.get(1).stop().restart(); // the list, back in front, checks its episodes' cached files
		runServices();
		assertTrue(cache.isInCache(url));
		// The list's first row now shows the episode as playing.
		assertEquals("Playing", text(row((RecyclerView) list.findViewById(R.id.recycler), 0), R.id.row_status));
	}

	@Test
	public void aCachedCopyIsDeletedFromTheEpisodeAndItsErrorsShown() throws Exception {
		Podcast21325 list = openList();
		choose(list, contextMenu(list, 1), 14); // the second episode plays
		// Lets the second episode play for 3000 ms before the first is downloaded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		String url = base + "/ep1.mp3";
		Podcast21325_Episode episode = openEpisode(list, 0);
		// Downloads the first episode straight through the cache service.
		cache.downloadFile(url, false);
		awaitCached(url);
		assertEquals(-1, cache.getPosition(url)); // none saved, not the second's, which the player holds
		ContextMenu menu = new ContextMenuBuilder(episode);
		episode.findViewById(R.id.buttons).createContextMenu(menu);
		// Item 19 of the episode screen's button menu deletes the cached copy.
		episode.onContextItemSelected(menu.findItem(19));
		runServices();
		assertFalse(new File(cache.getFilePath(url)).exists());
		assertEquals("Deleted", status(episode));
		assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());

		// An error broadcast for this episode's URL shows in the status line with an "Error: "
		// prefix.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.ERROR")
						.putExtra("com.zalvolor.kalilhusarymp3.extra.FILE", url).putExtra("com.zalvolor.kalilhusarymp3.extra.ERROR_MESSAGE", "disk full"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Error: disk full", status(episode));
	}

	@Test
	public void trackInfoOfAnEpisodeShowsItsTags() throws Exception {
		Podcast21325 list = openList();
		// Group 6 opens the track-info dialog: title and artist come from the MP3's tags, the
		// description from the feed.
		choose(list, contextMenu(list, 0), 6);
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Track one – ünïcode", text(info, R.id.title_text));
		assertEquals("espeak-ng", text(info, R.id.artist_text));
		assertEquals("About 1", text(info, R.id.description_text));
	}
}
