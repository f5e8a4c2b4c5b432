/*
 * Exercises three Audioplayer screens end to end from the Dashboard. open() taps the screen's
 * tile, binds the shared AudioService, starts the screen and runs every request it sends to its
 * playlist manager; listsAndPlays() checks the two rows and plays the tapped episode through the
 * service; showsEachStep() walks the track-info menu for asset, remote, live-stream, unreachable
 * and missing items. A local HttpServer on port 8089 answers every path: the tagged MP3 asset, a
 * stream status page, or otherwise an RSS feed with one episode that points back at the tagged
 * file. The server is started before each test, since a screen's manager fetches the feed while
 * open() runs.
 */
package com.zalvolor.kalilhusarymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The Audioplayer screens from the home screen: the list through the manager, a tap plays, the track-info steps. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
	/**
	 * Base of the local server; the feed's enclosure and the live-stream item are built from it.
	 */
	private static final String URL = "http://127.0.0.1:8089/";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built once and handed to the screen's bindService in open(), so the test and the screen act
	 * on the same instance.
	 */
	private final AudioService service = Robolectric.buildService(AudioService.class).create().get();
	private HttpServer server;

	/** The server on this machine that the screens' arrays name: their feeds, a tagged file, a stream's status page. */
	@Before
	public void startServer() throws Exception {
		// The asset is read into memory once, so every request for the tagged file gets the same
		// bytes.
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		try (InputStream in = app.getAssets().open("Audio583525/track_01.mp3")) {
			for (int b; (b = in.read()) != -1; ) {
				file.write(b);
			}
		}
		// A backlog of 0 lets HttpServer use the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Any path other than the tagged file and the status page, the feed's included, gets
			// the RSS.
			byte[] body = path.equals("/tagged.mp3") ? file.toByteArray()
							: path.equals("/7.html") ? "<body>12,1,40,500,9,128,Now playing</body>".getBytes("UTF-8")
							: ("<rss><channel><item><title>Episode</title><description>An episode</description><enclosure url=\""
											+ URL + "tagged.mp3\"/></item></channel></rss>").getBytes("UTF-8");
			// The exact body length is sent, so the client reads a fixed-length response.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void audioplayer1ListsItsTracksAndPlaysATap() throws Exception {
		listsAndPlays(Audioplayer_1603470956_3db39a24f8.class);
	}

	@Test
	public void audioplayer2ShowsEachTrackInfoStep() throws Exception {
		// The second argument is the screen's last tag line, the third whether it shows the item's
		// location rather than its description.
		showsEachStep(listsAndPlays(Audioplayer_1603471306_0a33bfd3e1.class), "Comment: Generated speech", true);
	}

	@Test
	public void audioplayer3ShowsEachTrackInfoStep() throws Exception {
		showsEachStep(listsAndPlays(Audioplayer_1603471498_52c2752e30.class), "Genre: Speech", false);
	}

	/** Opened from its tile, the screen lists its track and its feed's episode through its manager; a tap plays. */
	private AudioplayerActivity listsAndPlays(Class<? extends AudioplayerActivity> screen) throws Exception {
		AudioplayerActivity player = open(screen);
		RecyclerView list = (RecyclerView) player.findViewById(R.id.recycler);
		// Two rows: the screen's own track and the feed's single episode.
		assertEquals(2, list.getAdapter().getItemCount());
		// Every source gets 1000 ms and no preparation delay, so the episode's remote URL prepares
		// without being registered one by one.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Row 1 is the episode; the tap starts AudioService by intent rather than calling it.
		row(list, 1).performClick();
		// Robolectric does not deliver started-service intents, so the tap's intent is taken from
		// the shadow and passed in by hand.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals("Episode", service.getCurrentItem().title);
		return player;
	}

	/** Tags of a file (asset, remote), stream data of a live stream, the fallback without data, the error toast. */
	private void showsEachStep(AudioplayerActivity player, String tagLine, boolean location) throws Exception {
		// Both the asset and the remote copy carry the same tags; only the last tag line differs
		// per screen.
		String tags = "\nArtist: espeak-ng\nAlbum: Sample tracks\n" + tagLine + "\n";
		assertEquals("Track one" + tags + (location ? "track_01.mp3" : "A track of the app"), trackInfo(player, 0));
		assertEquals("Episode" + tags + (location ? URL + "tagged.mp3" : "An episode"), trackInfo(player, 1));
		// The stream's status request is answered by the status-page branch; the expected text
		// takes the first and fifth fields of that page for the listeners line and its last field
		// as the now-playing line.
		String stream = trackInfo(player, add(player, new AudioItem("Live", URL + ";", "", AudioItem.Type.LIVE_STREAM)));
		// Only the start is compared, so any lines after the listeners line are left unchecked.
		assertTrue(stream, stream.startsWith("Live\n\nNow playing\n" + app.getString(R.string.metadata_status_online) + "\n"
						+ app.getString(R.string.metadata_current_listeners, 12, 9)));
		String offline;
		// The port is bound and released at once, so nothing listens there when the screen queries
		// it and the fallback text shows only the title, plus the URL on a screen that shows
		// locations.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			offline = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		}
		assertEquals("Down" + (location ? "\n" + offline : ""),
						trackInfo(player, add(player, new AudioItem("Down", offline, "", AudioItem.Type.LIVE_STREAM))));
		// A missing asset opens no dialog, so trackInfo returns the toast text.
		assertEquals(app.getString(R.string.unable_to_get_track_info),
						trackInfo(player, add(player, new AudioItem("Missing", "missing.mp3", "", AudioItem.Type.ASSET))));
	}

	/**
	 * Appends straight to the screen's playlist and returns the new index; trackInfo refreshes the
	 * adapter before using it.
	 */
	private static int add(AudioplayerActivity player, AudioItem item) {
		player.playlist.items.add(item);
		return player.playlist.size() - 1;
	}

	/** A row's track info from its context menu: the dialog's text, else the latest toast. */
	private String trackInfo(AudioplayerActivity player, int position) throws Exception {
		RecyclerView list = (RecyclerView) player.findViewById(R.id.recycler);
		// Without the refresh, rows for items added through add() would not be bound.
		list.getAdapter().notifyDataSetChanged();
		row(list, position).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The first entry of the long-press menu dialog is the track-info step.
		shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// The task exists only when info is fetched in the background; waiting up to 10 s covers
		// the local HTTP requests.
		if (player.trackInfoTask != null) {
			player.trackInfoTask.get(10, TimeUnit.SECONDS);
		}
		// Runs the task's result on the main thread, which shows either the info dialog or a
		// toast.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView text = (TextView) dialog.findViewById(R.id.track_info_text);
		// No info text view means the latest dialog is still the menu, so the outcome was a toast.
		if (text == null) {
			return ShadowToast.getTextOfLatestToast();
		}
		dialog.dismiss();
		return text.getText().toString();
	}

	/**
	 * Measuring and laying out the list at 480 by 2000 binds its view holders; without a layout
	 * findViewHolderForAdapterPosition finds no holder.
	 */
	private static View row(RecyclerView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Taps the screen's tile on the home screen, starts the screen, runs its manager's requests. */
	private AudioplayerActivity open(Class<? extends AudioplayerActivity> screen) throws Exception {
		Dashboard home = Robolectric.buildActivity(Dashboard.class).setup().get();
		// The tile's position is that of the screen's class name in the dashboard_screens array.
		int tile = Arrays.asList(home.getResources().getStringArray(R.array.dashboard_screens)).indexOf(screen.getName());
		row((RecyclerView) home.findViewById(R.id.recycler), tile).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Any bindService to AudioService returns this test's service binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		AudioplayerActivity player = Robolectric.buildActivity(screen, intent).setup().get();
		// Drains every service the screen started and runs each one synchronously as the screen's
		// own manager class.
		for (Intent request; (request = shadowOf(app).getNextStartedService()) != null; ) {
			Robolectric.buildIntentService(player.getManagerClass().asSubclass(android.app.IntentService.class), request)
							.create().handleIntent();
		}
		return player;
	}
}
