/*
 * Checks the background lookups behind "Track info" against short-lived local servers. The first
 * test writes an ID3v2.4 tag frame by frame, with one unsynchronised frame and two comments, and
 * serves it before an MPEG frame header; it then checks that a file without a tag and a 404
 * response each deliver null. The second test checks the order of callbacks for a page without a
 * status, a 404, and a server that has been stopped.
 */
package com.zalvolor.kalilhusarymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The track-info lookups' rules: the ID3 tags of a remote file, and a live stream's status errors. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/**
	 * Every server that serve() starts; all are stopped after each test, and one test stops the
	 * first of them early.
	 */
	private final List<HttpServer> servers = new ArrayList<>();
	/**
	 * A one-slot holder that the lambda can write into; setting it beforehand proves the listener
	 * was called with null, not skipped.
	 */
	private final TrackInfo[] tags = new TrackInfo[1];
	private final TrackInfoTask.TrackInfoListener tagListener = info -> tags[0] = info;

	@After
	public void stopServers() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	@Test
	public void readsTheTagsOfARemoteFileAndNullWithoutThem() throws Exception {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		// Encoding byte 3 is UTF-8, and frame() sends this frame's body as UTF-8, so ï takes two
		// bytes.
		frame(frames, "TIT2", 0, "\3Tïtle\0");
		frame(frames, "TALB", 2, "\0\u00ffCafe"); // unsynchronised: 0xFF 0x00 stands for 0xFF
		// Only the year, the first four characters of the date, is expected.
		frame(frames, "TDRC", 0, "\0002019-03-01");
		// Of the two comments, the one named iTunNORM is skipped and the one with an empty
		// description is used.
		frame(frames, "COMM", 0, "\0engiTunNORM\0 0001");
		frame(frames, "COMM", 0, "\0eng\0For people");
		byte[] tag = frames.toByteArray();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// "ID3", version 4.0, no flags, then a four-byte syncsafe size with only the last byte
		// set, so the tag must stay under 128 bytes; its five frames take 109.
		file.write(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 0, (byte) tag.length});
		file.write(tag);
		// An MPEG frame header, so audio follows the tag.
		file.write(new byte[] {(byte) 0xFF, (byte) 0xFB, 0, 0});
		String url = serve(200, file.toByteArray());
		finish(new HttpTrackInfoTask(tagListener).execute(url));
		assertEquals("Tïtle", tags[0].title);
		assertEquals("\u00ffCafe", tags[0].album);
		assertEquals("2019", tags[0].year);
		assertEquals("For people", tags[0].comment);

		// A body that begins with audio has no tag, so null is delivered.
		finish(new HttpTrackInfoTask(tagListener).execute(serve(200, new byte[] {(byte) 0xFF, (byte) 0xFB, 0, 0, 0, 0, 0, 0, 0, 0})));
		assertNull(tags[0]);
		tags[0] = new TrackInfo();
		// A 404 gives null even though the body carries a valid tag.
		finish(new HttpTrackInfoTask(tagListener).execute(serve(404, file.toByteArray())));
		assertNull(tags[0]);
	}

	@Test
	public void aFailedStatusLookupReportsItsErrorThenNoStatus() throws Exception {
		String noStatus = serve(200, "<html><body>Not a SHOUTcast server</body></html>".getBytes("UTF-8"));
		// onError comes first with the URL and a code, then onLoaded with an empty result.
		assertEquals(list(noStatus + " " + ShoutcastInfoTask.ERROR_NO_STATUS, LoadResult.empty()), shoutcast(noStatus));
		String missing = serve(404, new byte[0]);
		assertEquals(list(missing + " 404", LoadResult.empty()), shoutcast(missing));
		// The first server is gone, so the same URL can no longer be reached.
		servers.remove(0).stop(0);
		assertEquals(list(noStatus + " " + ShoutcastInfoTask.ERROR_UNREACHABLE, LoadResult.empty()), shoutcast(noStatus));
	}

	private List<Object> shoutcast(String url) throws Exception {
		final List<Object> calls = new ArrayList<>();
		finish(new ShoutcastInfoTask(new ShoutcastInfoTask.ShoutcastInfoListener() {
			@Override
			public void onLoaded(LoadResult result) {
				calls.add(result);
			}

			@Override
			public void onError(String errorUrl, int statusCode) {
				calls.add(errorUrl + " " + statusCode);
			}
		}).execute(url));
		return calls;
	}

	private static List<Object> list(Object... items) {
		return java.util.Arrays.asList(items);
	}

	/** Waits for the task's background work, then runs its result on the main thread. */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// get() waits for the background work; idle() then runs the result posted to the main
		// looper, which calls the listener.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An ID3v2.4 frame: its text's chars are its bytes. */
	private static void frame(ByteArrayOutputStream out, String id, int flags, String body) throws Exception {
		byte[] data = body.getBytes("ISO-8859-1");
		if (id.equals("TIT2")) {
			data = body.getBytes("UTF-8");
		}
		// Flag 2 marks unsynchronisation, so each 0xFF gets a 0x00 after it.
		if ((flags & 2) != 0) {
			data = body.replace("\u00ff", "\u00ff\0").getBytes("ISO-8859-1");
		}
		out.write(id.getBytes("ISO-8859-1"));
		// The frame size uses only its last byte, so a body must stay under 128 bytes; the last
		// two bytes are the flags.
		out.write(new byte[] {0, 0, 0, (byte) data.length, 0, (byte) flags});
		out.write(data);
	}

	/** A server on this machine giving every request that status and body; its URL. */
	private String serve(int status, byte[] body) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		servers.add(server);
		// The URL has no trailing slash; the handler on "/" answers every path.
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
}
