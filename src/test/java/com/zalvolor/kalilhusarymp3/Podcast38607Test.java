/*
 * Drives the app's screens and services from the home screen down to one episode, against a local
 * HTTP server on port 8089 that serves a two-item feed and two copies of a bundled MP3. The same
 * player, cache and downloader instances are bound for every screen, and run() hands them each
 * started-service intent by hand, so the test can read their state directly. Every download sends
 * half of its body and then flushes; /slow.mp3 then waits on the release latch, which lets a test
 * catch a download while it is still running.
 */
package com.zalvolor.kalilhusarymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The second podcast from the home screen: its episode list, an episode's track info, the episode screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast38607Test {
	/**
	 * Must match the port bound in setUp; the feed's enclosure URLs and the live stream's address
	 * are built from it.
	 */
	private static final String HOST = "http://127.0.0.1:8089/";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Maps a request path to its body; a path with no entry, or an empty body, gets a 404 with no
	 * body.
	 */
	private final Map<String, byte[]> served = new HashMap<>();
	/**
	 * Every path requested, in order; an empty list after clear() proves that a screen used saved
	 * data and made no request.
	 */
	private final List<String> requests = new ArrayList<>();
	/**
	 * Holds /slow.mp3 after its first half until countDown(); tearDown always counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private AudioService player;
	private AudioCacheService cache;
	private FileDownloader downloader;
	private Podcast38607 list;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			byte[] body = served.getOrDefault(path, new byte[0]);
			// A length of -1 tells HttpServer that no body follows.
			exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body, 0, body.length / 2);
				out.flush();
				if (path.equals("/slow.mp3")) {
					// After 10 seconds the await gives up and the second half is written anyway.
					release.await(10, TimeUnit.SECONDS);
				}
				out.write(body, body.length / 2, body.length - body.length / 2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		server.start();
		// The bundled track is served under both paths, so both episodes carry the same tags and
		// duration.
		try (InputStream in = app.getAssets().open("Audio583525/track_01.mp3")) {
			byte[] tagged = new byte[in.available()];
			in.read(tagged);
			served.put("/1.mp3", tagged);
			served.put("/slow.mp3", tagged);
		}
		// Item One has a description, date, a 60-second duration and /1.mp3; item Two has only a
		// title and /slow.mp3.
		served.put("/Podcast38607.xml", ("<rss><channel><item><title>One</title><description>First</description>"
						+ "<pubDate>Mon, 05 Oct 2020 10:00:00 GMT</pubDate><itunes:duration>60</itunes:duration>"
						+ "<enclosure url=\"" + HOST + "1.mp3\"/></item><item><title>Two</title><enclosure url=\"" + HOST
						+ "slow.mp3\"/></item></channel></rss>").getBytes());
		// Every media source reports 60000 ms and prepares at once, so "1:00" shows and seeking to
		// 30000 works.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioCacheService.registerCache("audio_cache.dat", null);
		player = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
		// Binding returns the binder of this same player, so what the screens do is visible
		// through player.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
		// Only an intent with this action, component and no data is matched to the cache's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.zalvolor.kalilhusarymp3.AudioCache.action.START",
						null, app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	@After
	public void tearDown() {
		// Lets a handler still blocked on /slow.mp3 finish at once rather than hold the server for
		// up to 10 seconds.
		release.countDown();
		server.stop(0);
		cache.onDestroy();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the services what the screens started them with, as the system would. */
	private void run() {
		// Idling first lets queued main-thread work issue its startService calls before the loop
		// reads them.
		idle();
		// After each intent the looper is idled, because a service may start another one; the loop
		// ends when none is queued, and intents for other components are dropped.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				player.onStartCommand(intent, 0, 1);
			} else if (name.equals(AudioCacheService.class.getName())) {
				cache.onStartCommand(intent, 0, 1);
			} else if (name.equals(FileDownloader.class.getName())) {
				downloader.onStartCommand(intent, 0, 1);
			} else if (name.equals(Podcast38607_PlaylistManager.class.getName())) {
				// Each playlist-manager intent gets a new service, and its work runs on this
				// thread.
				Robolectric.buildIntentService(Podcast38607_PlaylistManager.class, intent).create().handleIntent();
			}
		}
	}

	/** Runs the services until the condition holds: a download runs on its own thread. */
	private void await(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 seconds; on timeout it returns quietly and the
		// caller's next assertion fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			run();
		}
	}

	/** Taps the podcast's tile on the home screen. */
	private void openList() {
		RecyclerView grid = Robolectric.buildActivity(Dashboard.class).setup().get().findViewById(R.id.recycler);
		idle();
		// The tile's adapter position is the index of the list screen's class name in the
		// dashboard array.
		grid.findViewHolderForAdapterPosition(Arrays.asList(app.getResources().getStringArray(R.array.dashboard_screens))
						.indexOf(Podcast38607.class.getName())).itemView.performClick();
		// The list screen is built from the intent the tile click started.
		list = Robolectric.buildActivity(Podcast38607.class, shadowOf(app).getNextStartedActivity()).setup().get();
		run();
	}

	private View row(int position) {
		RecyclerView recycler = list.findViewById(R.id.recycler);
		// Without a measure and layout the recycler binds no rows and
		// findViewHolderForAdapterPosition returns null; 800 px tall is enough for both rows.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id) {
		View view = parent.findViewById(id);
		// A hidden view gives null, so assertNull checks that a field is not shown.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	/** Chooses "Track info" in a row's context menu; a text of the dialog it shows then. */
	private String trackInfo(int position, int id) throws Exception {
		return text(lookUp(position), id);
	}

	private View lookUp(int position) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		row(position).createContextMenu(menu);
		// Item 0 of the row's context menu is taken to be "Track info".
		list.onContextItemSelected(menu.getItem(0));
		if (list.pendingTask != null) {
			// The lookup runs in the background; get() waits for it, then idle() runs its result,
			// which shows the dialog.
			list.pendingTask.get(10, TimeUnit.SECONDS);
		}
		idle();
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Opens an episode from the list. */
	private Podcast38607_Episode open(int position) {
		row(position).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Podcast38607_Episode.class.getName(), intent.getComponent().getClassName());
		Podcast38607_Episode episode = Robolectric.buildActivity(Podcast38607_Episode.class, intent).setup().get();
		run();
		return episode;
	}

	@Test
	public void listsTheFeedsEpisodesThenTheSavedList() {
		openList();
		assertEquals("One", text(row(0), R.id.row_title));
		assertEquals("Two", text(row(1), R.id.row_title));
		requests.clear();
		// The second visit reads the list saved on the first, and the empty requests list shows
		// that the feed was not fetched again.
		openList();
		assertEquals("Two", text(row(1), R.id.row_title));
		assertTrue(requests.isEmpty());
	}

	@Test
	public void showsAFilesTagsAStreamsStatusOrItsTitleAndAnError() throws Exception {
		openList();
		// The artist comes from the served MP3's tags and the description from the feed.
		assertEquals("espeak-ng", trackInfo(0, R.id.artist_text));
		assertEquals("First", trackInfo(0, R.id.description_text));

		List<AudioItem> items = new ArrayList<>();
		items.add(new AudioItem("Radio", HOST, "Live", AudioItem.Type.LIVE_STREAM));
		items.add(new AudioItem("Gone", "missing.mp3", null, AudioItem.Type.ASSET));
		// A saved list with a live stream at HOST and a missing asset replaces the feed's episodes
		// for the next openList.
		new Playlist.PlaylistFile(new Playlist("Podcast38607/podcast_playlist", items)).write(app, "Podcast38607_playlist.json");
		openList();
		// Status fields are read from the comma list: here 3 listeners, 2 unique, and the song,
		// whose title follows the stream's title.
		served.put("/7.html", "<html><body>3,1,10,100,2,128,Song</body></html>".getBytes());
		assertEquals("Radio\n\nSong", trackInfo(0, R.id.title_text));
		assertTrue(trackInfo(0, R.id.shoutcast_text).startsWith("Stream online\nListeners: 3 (2 unique)"));
		// A page with no status leaves the status text hidden.
		served.put("/7.html", "no status".getBytes());
		assertNull(trackInfo(0, R.id.shoutcast_text));
		requests.clear();
		// After the failed status page, a further lookup of the same stream makes no request, and
		// the description comes from the saved item.
		assertEquals("Live", trackInfo(0, R.id.description_text));
		assertEquals(0, requests.size());

		// The missing asset shows a toast and no new dialog.
		lookUp(1);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEpisodeShowsStreamsPausesAndSeeks() throws Exception {
		openList();
		Podcast38607_Episode episode = open(0);
		View screen = episode.getWindow().getDecorView();
		assertEquals("One", text(screen, R.id.title_text));
		// The first of the feed's two items.
		assertEquals("1 of 2", text(screen, R.id.track_text));
		assertEquals("1:00", text(screen, R.id.time_total));
		episode.findViewById(R.id.play).performClick();
		run();
		assertTrue(player.isPlaying());
		// The default play mode streams the file instead of downloading it first.
		assertTrue(player.isStreaming());
		// The player's foreground notification opens the episode screen.
		assertEquals(Podcast38607_Episode.class.getName(), shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		episode.findViewById(R.id.pause).performClick();
		run();
		assertTrue(player.isPaused());
		assertEquals("Paused", text(screen, R.id.status_text));
		episode.findViewById(R.id.play).performClick();
		run();
		assertEquals("Playing", text(screen, R.id.status_text));
		// Paused again so the seek below happens while the player is not playing.
		episode.findViewById(R.id.pause).performClick();
		run();

		SeekBar seekBar = episode.findViewById(R.id.seekbar);
		// A user drag to 30000 ms moves the player and shows 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		assertEquals(30000, player.getPosition());
		assertEquals("0:30", text(screen, R.id.time_current));

		episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 1)); // the screen turns to the second episode
		assertEquals(0, seekBar.getProgress());
		// Downloads the second episode directly; the release lets its second half go out.
		cache.downloadFile(HOST + "slow.mp3", false);
		release.countDown();
		await(() -> cache.isInCache(HOST + "slow.mp3"));
		idle();
		assertEquals(-1, cache.getPosition(HOST + "slow.mp3")); // none saved, not the first's, which the player holds
	}

	@Test
	public void downloadsFirstShowingItsProgressThenPlaysTheCopyAndDeletesIt() throws Exception {
		// Download mode makes play fetch the file first; item Two is /slow.mp3, so the download
		// stays at half until release.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		openList();
		Podcast38607_Episode episode = open(1);
		View screen = episode.getWindow().getDecorView();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		episode.findViewById(R.id.play).performClick();
		run();
		// The progress bar shows only while /slow.mp3 is held at half.
		await(() -> episode.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE);
		assertTrue(text(screen, R.id.status_text).startsWith("Downloading"));
		release.countDown();
		await(player::isPlayingFromCache);
		assertTrue(player.isPlayingFromCache());

		ContextMenuBuilder menu = new ContextMenuBuilder(episode);
		episode.findViewById(R.id.pause).createContextMenu(menu);
		// Item 19 of the pause button's context menu deletes the downloaded copy.
		episode.onContextItemSelected(menu.findItem(19));
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
		assertEquals("Deleted", text(screen, R.id.status_text));
	}

	@Test
	public void downloadAndPlayPlaysTheEpisodeOnceDownloaded() throws Exception {
		openList();
		Podcast38607_Episode episode = open(0);
		player.setPlaylist(null); // the play it runs then loads the saved list first
		// Item 11 downloads the episode and then plays it, from the cache.
		episode.onContextItemSelected(new RoboMenuItem(11));
		await(player::isPlaying);
		assertEquals("One", player.getCurrentItem().title);
		assertTrue(player.isPlayingFromCache());
	}

	@Test
	public void anEpisodesMenuRewindsGoesToTheCurrentTrackStopsAndOpensSettings() {
		openList();
		Podcast38607_Episode first = open(0);
		first.findViewById(R.id.play).performClick();
		run();
		// The seek goes to the player directly; rewind must bring it back to 0.
		player.seekTo(30000);
		shadowOf(first).clickMenuItem(R.id.rewind);
		idle();
		assertEquals(0, player.getPosition());

		Podcast38607_Episode second = open(1);
		// Shown because the player holds episode One while this screen shows Two.
		assertTrue(second.toolbar.getMenu().findItem(R.id.goto_current_track).isVisible());
		shadowOf(second).clickMenuItem(R.id.goto_current_track);
		assertEquals("One", text(second.getWindow().getDecorView(), R.id.title_text));
		shadowOf(second).clickMenuItem(R.id.stop);
		run();
		assertTrue(player.isStopped());
		shadowOf(second).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
