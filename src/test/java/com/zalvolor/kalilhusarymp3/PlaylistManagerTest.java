/*
 * Runs the screens' playlist manager IntentServices through the same action intents and extras a
 * screen sends, and checks the local broadcasts, stored status, saved files and in-memory
 * playlists that result. A local HttpServer serves one two-item RSS feed on every path: it writes
 * the first 100 bytes, then optionally runs onRequest on its own thread, then the rest, so a
 * cancel can arrive mid-download. roundTrip expands a screen's seed playlist from its resource
 * arrays with saving on, checks that a running AudioService holding the seed takes the result,
 * then loads the saved file back and compares items, and finally loads a file that is not a
 * playlist. listen() must run before each job, since it clears received and re-registers the
 * receiver for one action prefix.
 */
package com.zalvolor.kalilhusarymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The playlist managers' jobs, through their intents as a screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra names share this prefix across all managers, while action names carry the screen name.
	 */
	private static final String EXTRA = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.";
	/**
	 * The first item fills every field the manager reads; the second has only an enclosure and a
	 * bare duration, so both duration forms are parsed (1:02:03 becomes 3723 seconds, 95 stays
	 * 95).
	 */
	private static final String RSS = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Feed</title>"
					+ "<item><title>One</title><description>First</description><pubDate>Mon, 05 Oct 2020 10:00:00 GMT</pubDate>"
					+ "<itunes:duration>1:02:03</itunes:duration><itunes:author>Ann</itunes:author>"
					+ "<enclosure url=\"http://127.0.0.1:8089/1.mp3\" type=\"audio/mpeg\"/></item>"
					+ "<item><title>Two</title><enclosure url=\"http://127.0.0.1:8089/2.mp3\"/><itunes:duration>95</itunes:duration></item>"
					+ "</channel></rss>";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private HttpServer server;
	/**
	 * Set only by the cancel test; while null the handler writes the whole body in one go.
	 */
	private Runnable onRequest;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/", exchange -> {
			byte[] body = RSS.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			// The partial body is flushed so the client is already reading when onRequest runs.
			exchange.getResponseBody().write(body, 0, 100);
			exchange.getResponseBody().flush();
			if (onRequest != null) {
				// On its own thread: the JDK's disconnect waits for the read under way.
				Thread cancel = new Thread(onRequest);
				cancel.start();
				try {
					// The join is bounded to one second, so a cancel that blocks cannot hold the
					// handler longer.
					cancel.join(1000);
				} catch (InterruptedException e) {
					// The interrupt is rethrown as an IOException, the only checked exception an
					// HttpHandler may throw.
					throw new IOException(e);
				}
			}
			exchange.getResponseBody().write(body, 100, body.length - 100);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void loadExpandSaveAndStaleness() throws InterruptedException {
		String prefix = Audio583525_PlaylistManager.getActionPrefix();
		run(Audio583525_PlaylistManager.class, Audio583525_PlaylistManager.createLoadIntent(app, "none.json"));
		// Loading a file that does not exist reports NOT_FOUND on the not-loaded broadcast.
		assertEquals(PlaylistStatus.NOT_FOUND.name(), received(prefix, "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		Playlist expanded = roundTrip(Audio583525_PlaylistManager.class, Audio583525_PlaylistManager::setLoadedPlaylist,
						Audio583525_PlaylistManager::getLoadedPlaylist);
		// Three items: the screen's asset track followed by the feed's two episodes.
		assertEquals(3, expanded.size());
		assertEquals("Track one", expanded.getItem(0).title);
		assertTrue(expanded.getItem(0).isAsset());
		AudioItem episode = expanded.getItem(1);
		// All fields are joined and compared at once; the duration 1:02:03 becomes 3600 + 120 + 3
		// = 3723 seconds.
		assertEquals("One|First|http://127.0.0.1:8089/1.mp3|Mon, 05 Oct 2020 10:00:00 GMT|3723|Ann", episode.title + "|"
						+ episode.description + "|" + episode.uri + "|" + episode.pubDate + "|" + episode.durationSeconds + "|" + episode.author);
		// A duration given in plain seconds is taken as is.
		assertEquals(95, expanded.getItem(2).durationSeconds);

		// Waits past the 1 ms maximum age passed below, so the saved file counts as STALE rather
		// than loaded.
		Thread.sleep(5);
		Intent load = Audio583525_PlaylistManager.createLoadIntent(app, "Audio583525_playlist.json")
						.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
		run(Audio583525_PlaylistManager.class, load);
		assertEquals(PlaylistStatus.STALE.name(), received(prefix, "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelDuringAnExpandEndsIt() {
		// The manager holds the seed to expand, as roundTrip's set step does for the other
		// screens.
		Audio583525_PlaylistManager.setLoadedPlaylist(seed("Audio583525"));
		// Created but not yet run, so onRequest can reach this same instance through
		// controller.get().
		IntentServiceController<Audio583525_PlaylistManager> controller =
						Robolectric.buildIntentService(Audio583525_PlaylistManager.class, expand("Audio583525")).create();
		String prefix = Audio583525_PlaylistManager.getActionPrefix();
		// The cancel goes to the same instance's onStartCommand while handleIntent is still
		// blocked reading the feed; startId 2 keeps it apart from the expand.
		onRequest = () -> controller.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
		// Called here because run(), which normally does it, is not used.
		listen(prefix);
		controller.handleIntent();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), received(prefix, "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio583525_PlaylistManager.readStatus(app));
		// A cancelled expand sends an error and stores its status, and never reports the playlist
		// as expanded.
		assertTrue(received.stream().noneMatch(i -> i.getAction().endsWith("EXPANDED")));
	}

	@Test
	public void podcast21325RoundTrip() {
		roundTrip(Podcast21325_PlaylistManager.class, Podcast21325_PlaylistManager::setCurrentPlaylist,
						Podcast21325_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void podcast38607RoundTrip() {
		roundTrip(Podcast38607_PlaylistManager.class, Podcast38607_PlaylistManager::setCurrentPlaylist,
						Podcast38607_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void audioplayer1603470956RoundTrip() {
		roundTrip(Audioplayer_1603470956_3db39a24f8_PlaylistManager.class, Audioplayer_1603470956_3db39a24f8_PlaylistManager::setCurrentPlaylist,
						Audioplayer_1603470956_3db39a24f8_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void audioplayer1603471306RoundTrip() {
		roundTrip(Audioplayer_1603471306_0a33bfd3e1_PlaylistManager.class, Audioplayer_1603471306_0a33bfd3e1_PlaylistManager::setCurrentPlaylist,
						Audioplayer_1603471306_0a33bfd3e1_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void audioplayer1603471498RoundTrip() {
		roundTrip(Audioplayer_1603471498_52c2752e30_PlaylistManager.class, Audioplayer_1603471498_52c2752e30_PlaylistManager::setCurrentPlaylist,
						Audioplayer_1603471498_52c2752e30_PlaylistManager::getCurrentPlaylist);
	}

	/** EXPAND of the screen's seed with save-after-expanding, then LOAD gives the same items back. */
	private Playlist roundTrip(Class<? extends IntentService> manager, Consumer<Playlist> set, Supplier<Playlist> get) {
		// The screen's name is the manager's class name without its suffix, and the action prefix
		// is built from it.
		String screen = manager.getSimpleName().replace("_PlaylistManager", "");
		String prefix = "com.zalvolor.kalilhusarymp3." + screen + ".PlaylistManager.";
		set.accept(seed(screen));
		// A running player holding a playlist with the seed's id, so the manager's result can
		// reach it.
		ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		player.get().setPlaylist(seed(screen));
		run(manager, expand(screen));
		// Delivers the manager's result to the player before its playlist is compared.
		shadowOf(Looper.getMainLooper()).idle();
		Playlist expanded = get.get();
		assertTrue(expanded.size() > 1);
		// The player that holds the seed takes the expanded playlist.
		assertEquals(expanded.size(), player.get().getPlaylist().size());
		player.destroy();
		assertEquals(expanded.id, received(prefix, "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		// Only checks that the saved broadcast arrived; received throws if it did not.
		received(prefix, "broadcast.PLAYLIST_SAVED");
		assertTrue(new File(app.getFilesDir(), screen + "_playlist.json").exists());

		// Cleared so the LOAD below has to fill the playlist from the saved file.
		set.accept(null);
		run(manager, new Intent(prefix + "action.LOAD", null, app, manager).putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
		assertEquals(expanded.id, received(prefix, "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = get.get();
		assertEquals(expanded.size(), loaded.size());
		for (int i = 0; i < loaded.size(); i++) {
			assertTrue(loaded.getItem(i).isSameItem(expanded.getItem(i)));
			// Durations are compared apart from isSameItem, so they are checked to survive the
			// file.
			assertEquals(expanded.getItem(i).durationSeconds, loaded.getItem(i).durationSeconds);
		}

		// A file that is not a playlist file ends the load with an error, not a load still under way.
		try {
			Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "not a playlist".getBytes("UTF-8"));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		run(manager, new Intent(prefix + "action.LOAD", null, app, manager).putExtra(EXTRA + "FILENAME", "bad.json"));
		// A file that does not parse is reported as ERROR_LOADING on the not-loaded broadcast.
		assertEquals(PlaylistStatus.ERROR_LOADING.name(), received(prefix, "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		return expanded;
	}

	/**
	 * Only the id is set; the items come from the EXPAND that follows.
	 */
	private Playlist seed(String screen) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = screen + "/playlist_0";
		return builder.build();
	}

	private Intent expand(String screen) {
		Intent intent = new Intent("com.zalvolor.kalilhusarymp3." + screen + ".PlaylistManager.action.EXPAND");
		for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
			// Array names follow the screen name, for instance "FILES" looks up
			// Podcast21325_track_files; a missing array gives the id 0.
			String name = screen + "_track_" + (array.equals("TRACK_TYPES") ? "types" : array.toLowerCase());
			intent.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
		}
		// Saving after expanding writes the file that roundTrip's LOAD reads back.
		return intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private String run(Class<? extends IntentService> manager, Intent intent) {
		String action = intent.getAction();
		// The prefix is the action up to "action.", so an action ending in
		// ".PlaylistManager.action.LOAD" gives the part ending in ".PlaylistManager.", which the
		// broadcast names share.
		String prefix = action.substring(0, action.indexOf("action."));
		listen(prefix);
		// handleIntent runs the job on the test thread, so it has finished when this returns.
		Robolectric.buildIntentService(manager, intent).create().handleIntent();
		return prefix;
	}

	private void listen(String prefix) {
		// Clears and unregisters first, so each job sees only its own broadcasts and the receiver
		// is never registered twice.
		received.clear();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		IntentFilter filter = new IntentFilter();
		// With the default category in the filter, broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + b);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	/** The broadcast of that name, which must be among those received. */
	private Intent received(String prefix, String broadcast) {
		// Returns the first broadcast of that name, in arrival order.
		for (Intent intent : received) {
			if (intent.getAction().equals(prefix + broadcast)) {
				return intent;
			}
		}
		throw new AssertionError(broadcast + " not among " + received);
	}
}
