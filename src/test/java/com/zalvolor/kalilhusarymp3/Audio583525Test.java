/*
 * Drives the audio playlist screen end to end under Robolectric. A local HTTP server on port 8089
 * serves the RSS feed and the episode files, and the home grid's click opens the screen. run()
 * hands each started service its intent by hand, because Robolectric records started services but
 * does not run them. The tests cover listing and refresh, playback controls, repeat and shuffle,
 * the track-info dialog for asset, remote and live-stream items, and setting a ringtone through
 * the write-settings and storage permission steps.
 */
package com.zalvolor.kalilhusarymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The audio playlist screen as the home screen opens it, with the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class Audio583525Test {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Response bodies keyed by request path; tests change it to alter what the server answers, and
	 * a missing or empty body answers 404.
	 */
	private final Map<String, byte[]> served = new HashMap<>();
	/**
	 * Every path requested, in order, so a test can check that no request was made.
	 */
	private final List<String> requests = new ArrayList<>();
	private HttpServer server;
	/**
	 * One AudioService instance, returned for every bind, so the screen and the test see the same
	 * player.
	 */
	private AudioService service;
	private Audio583525 screen;

	@Before
	public void setUp() throws Exception {
		// the feed and files the screen's arrays name on this machine
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			byte[] body = served.getOrDefault(exchange.getRequestURI().getPath(), new byte[0]);
			// A length of -1 sends a 404 with no body; otherwise the exact body length is sent.
			exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// With the screen's one asset track, two episodes give the three rows that the listing
		// test expects.
		feed("Episode one", "Episode two");
		// A 2.3 tag with no flags and a synchsafe size of 25 (octal 31), holding one TIT2 frame of
		// 15 bytes (octal 17): encoding 0, then the 14-letter title. Two further bytes lie outside
		// the tag.
		byte[] id3 = "ID3\3\0\0\0\0\0\31TIT2\0\0\0\17\0\0\0Tagged episode\377\373".getBytes("ISO-8859-1");
		served.put("/ep0.mp3", id3);
		// ep1 gets only those two trailing bytes, at offsets 35 and 36, which is too short for a
		// tag header, so its dialog falls back to the feed title.
		served.put("/ep1.mp3", Arrays.copyOfRange(id3, 35, 37));
		// Every media source reports a duration of 60000 ms, which the playback test expects to
		// see as 1:00.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		// Makes the screen's bindService connect straight to this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));

		RecyclerView grid = Robolectric.buildActivity(Dashboard.class).setup().get().findViewById(R.id.recycler);
		idle();
		// Clicks the grid item at the index of this screen's class name in dashboard_screens, as a
		// user would open it.
		grid.findViewHolderForAdapterPosition(Arrays.asList(app.getResources().getStringArray(R.array.dashboard_screens))
						.indexOf(Audio583525.class.getName())).itemView.performClick();
		// Builds the screen from the intent that the click started, since Robolectric records that
		// intent without launching it.
		screen = Robolectric.buildActivity(Audio583525.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// Delivers the services the screen started on creation, so the playlist is loaded before
		// each test begins.
		run();
	}

	@After
	public void tearDown() {
		// stop(0) releases port 8089 at once for the next test's server.
		server.stop(0);
	}

	private void feed(String... titles) {
		StringBuilder rss = new StringBuilder("<rss><channel>");
		for (int i = 0; i < titles.length; i++) {
			// Episode i links to /ep<i>.mp3 on the local server.
			rss.append("<item><title>" + titles[i] + "</title><enclosure url=\"http://127.0.0.1:8089/ep" + i + ".mp3\"/></item>");
		}
		served.put("/Audio583525.xml", rss.append("</channel></rss>").toString().getBytes());
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the services what the screen started them with, as the system would. */
	private void run() {
		idle();
		// Repeats until no started service is left, idling after each one so that services started
		// while handling an intent are delivered too.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				// AudioService stays the one bound instance; each intent service is built fresh
				// and handles its intent synchronously.
				service.onStartCommand(intent, 0, 1);
			} else if (name.equals(Audio583525_PlaylistManager.class.getName())) {
				Robolectric.buildIntentService(Audio583525_PlaylistManager.class, intent).create().handleIntent();
			} else if (name.equals(SetRingtoneService.class.getName())) {
				Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
			}
		}
	}

	private RecyclerView list() {
		return screen.findViewById(R.id.recycler);
	}

	private View row(int position) {
		// Lays the list out at 480×800 so the holder for the position exists; an unlaid row has no
		// view holder.
		list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list().layout(0, 0, 480, 800);
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(View parent, int id) {
		View view = parent.findViewById(id);
		// Returns null for a view that is not visible, so assertNull checks that a field is
		// hidden.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		run();
	}

	/** Chooses the item of a group in a row's context menu. */
	private void contextMenu(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		// Every item carrying the group id is selected, and run then delivers any service that the
		// choice started.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
			}
		}
		run();
	}

	/** A text of the track-info dialog, once the lookup is done. */
	private String trackInfo(int position, int id) throws Exception {
		contextMenu(position, 6);
		// Waits up to 10 seconds for a background lookup, when one was started, so its result is
		// posted before idle delivers it.
		if (screen.trackInfoTask != null) {
			screen.trackInfoTask.get(10, TimeUnit.SECONDS);
		}
		idle();
		// Robolectric prepares a managed dialog only when it creates it (Android does on each show)
		screen.removeDialog(2);
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
	}

	private void writeSettings(int mode, int button) {
		// Sets whether the app may write system settings and then, unless button is 0, presses
		// that button on the latest dialog.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
		if (button != 0) {
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
			idle();
		}
	}

	@Test
	public void listsTheTracksAndTheFeedsEpisodesAndRefreshes() {
		// One asset track plus the feed's two episodes.
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Track one", text(row(0), R.id.row_title));
		assertEquals("Episode two", text(row(2), R.id.row_title));

		// The feed now lists a third episode, which the refresh is expected to pick up.
		feed("Episode one", "Episode two", "Episode three");
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The refresh item's action view stays expanded while the reload runs and collapses once
		// run has delivered it.
		assertTrue(screen.toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
		run();
		assertFalse(screen.toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(4, list().getAdapter().getItemCount());
	}

	@Test
	public void playsPausesSkipsAndSeeks() {
		row(0).performClick();
		run();
		assertEquals("Track one", text(screen.getWindow().getDecorView(), R.id.track_title));
		// The 60000 ms from the media info provider reads as 1:00.
		assertEquals("1:00", text(screen.getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		tap(R.id.pause);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Half a second into the pause, the current time is expected to be hidden at this instant.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		// next moves from the asset track to the first feed episode.
		tap(R.id.next);
		assertEquals("Episode one", text(screen.getWindow().getDecorView(), R.id.track_title));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// With fromUser true the listener seeks the service to 30000 ms, which reads as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		assertEquals(30000, service.getPosition());
		assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void repeatCyclesAndShuffleToggles() {
		// Starting from the default, each tap moves repeat one step through ONE_TRACK, ALL_TRACKS
		// and OFF, with a matching toast.
		String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			tap(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], service.getRepeatMode());
		}
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		tap(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// The menu choice is stored under REPEAT_MODE in the preferences file named after
		// AudioActivity.
		assertEquals("ALL_TRACKS", app.getSharedPreferences("com.zalvolor.kalilhusarymp3.AudioActivity", 0).getString("REPEAT_MODE", null));
	}

	@Test
	public void showsTheTagsOfAnAssetAndARemoteFileOrTheTitle() throws Exception {
		// Row 0 is the asset, read directly; row 1 is ep0 with its TIT2 tag; row 2 is ep1, whose
		// two bytes hold no tag, so its feed title shows.
		assertEquals("Track one – ünïcode", trackInfo(0, R.id.title_text));
		assertEquals("espeak-ng", trackInfo(0, R.id.artist_text));
		assertEquals("Sample tracks", trackInfo(0, R.id.album_text));
		assertEquals("2024", trackInfo(0, R.id.year_text));
		assertEquals("Tagged episode", trackInfo(1, R.id.title_text));
		assertEquals("Episode two", trackInfo(2, R.id.title_text));
	}

	@Test
	public void showsAStreamsStatusAndAsksNoMoreAfterAPageWithoutOne() throws Exception {
		List<AudioItem> items = new ArrayList<>();
		items.add(new AudioItem("Radio", "http://127.0.0.1:8089/", null, AudioItem.Type.LIVE_STREAM));
		// Replaces the loaded playlist with one live-stream item at the local server, then
		// broadcasts that it has loaded, as the playlist manager would.
		Audio583525_PlaylistManager.setLoadedPlaylist(new Playlist("Audio583525/playlist_0", items));
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio583525.PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED));
		run();
		// As the expected text shows, the comma list gives listeners, the online flag, peak,
		// maximum, unique listeners, bitrate and then the title, which may itself contain commas.
		served.put("/7.html", ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
						+ "<body>3,1,10,100,2,128,Song &amp; more, part 1</body></html>").getBytes());
		// &amp; is decoded, and the commas after the sixth field stay part of the title.
		assertEquals("Radio\n\nSong & more, part 1", trackInfo(0, R.id.title_text));
		assertEquals("Stream online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMost listeners allowed: 100\nBitrate: 128 kbit/s",
						trackInfo(0, R.id.shoutcast_text));

		served.put("/7.html", "no status".getBytes());
		// A page without the comma list leaves the status text hidden.
		assertNull(trackInfo(0, R.id.shoutcast_text));
		requests.clear();
		// After such a page the item is not asked again: only the title shows and no request
		// reaches the server.
		assertEquals("Radio", trackInfo(0, R.id.title_text));
		assertEquals(0, requests.size());
	}

	@Test
	public void setsARingtoneOnceBothPermissionsAreGiven() throws Exception {
		// External storage is reported as mounted for this test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Write-settings starts out refused, so the menu choice has to ask for it.
		writeSettings(AppOpsManager.MODE_ERRORED, 0);
		contextMenu(0, 1);
		// Granting the op and pressing the dialog's positive button opens the system
		// write-settings screen for a result.
		writeSettings(AppOpsManager.MODE_ALLOWED, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
		// Coming back with request code 50, with settings now allowed, leads to the storage
		// permission request, code 1 for group 1.
		screen.onActivityResult(50, 0, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A grant result of 0 is PERMISSION_GRANTED; run then delivers SetRingtoneService, which
		// copies the asset.
		screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
		run();
		try (InputStream copy = app.getContentResolver().openInputStream(
						RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))) {
			// The file behind the default ringtone uri must be as long as the asset track.
			assertEquals(app.getAssets().open("Audio583525/track_01.mp3").available(), copy.available());
		}
	}

	@Test
	public void aRefusedPermissionSetsNothing() {
		writeSettings(AppOpsManager.MODE_ERRORED, 0);
		contextMenu(0, 2);
		// The negative button with settings still refused opens no settings screen, and coming
		// back asks for no permission.
		writeSettings(AppOpsManager.MODE_ERRORED, DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(app).getNextStartedActivity());
		screen.onActivityResult(50, 0, null);
		assertNull(shadowOf(screen).getLastRequestedPermission());

		writeSettings(AppOpsManager.MODE_ALLOWED, 0);
		contextMenu(0, 3);
		// With settings allowed, group 3 goes straight to the storage request, code 3.
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		// -1 is PERMISSION_DENIED, so no service starts and no alarm sound is set.
		screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
		run();
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
