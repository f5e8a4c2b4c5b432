package com.zalvolor.kalilhusarymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Playlist navigation and identity, and AudioItem as it travels in intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist playlist(String id, int size) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < size; i++) {
			items.add(new AudioItem("t" + i, "http://127.0.0.1/" + i + ".mp3", null, AudioItem.Type.REMOTE_FILE));
		}
		return new Playlist(id, items);
	}

	@Test
	public void itemsOutOfRangeAreNull() {
		Playlist p = playlist("Screen/list", 3);
		assertNull(p.getItem(-1));
		assertNull(p.getItem(3));
		assertNull(p.getItemKey(3));
		assertEquals(2, p.indexOfUri("http://127.0.0.1/2.mp3"));
		assertEquals("Screen", p.folder);
		assertEquals(-1, playlist("Screen/empty", 0).getCurrentIndex());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist p = playlist("Screen/list", 3);
		p.setCurrentIndex(2);
		assertFalse(p.moveNext(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.moveNext(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.moveNext(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.movePrevious());
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.OFF;
		p.setCurrentIndex(0);
		assertFalse(p.movePrevious());
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryItemOnceFromTheCurrentOne() {
		Playlist p = playlist("Screen/list", 6);
		p.setCurrentIndex(4);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		played.add(p.getCurrentIndex());
		while (p.moveNext(Playlist.AdvanceMode.AUTOMATIC)) {
			assertTrue(played.add(p.getCurrentIndex()));
		}
		assertEquals(6, played.size());
		for (int i = 0; i < 5; i++) {
			assertTrue(p.movePrevious());
		}
		assertEquals(4, p.getCurrentIndex());
	}

	@Test
	public void identityByIdOrByInstance() {
		Playlist p = playlist("Screen/list", 1);
		Playlist reloaded = playlist("Screen/list", 2);
		assertTrue(p.isSamePlaylist(reloaded));
		assertFalse(p.isSamePlaylist(playlist("Other/list", 1)));
		assertFalse(p.isSamePlaylist(null));
		assertFalse(p.sameAs(reloaded));
		assertTrue(p.sameAs(p));
		assertFalse(AudioItem.areSameItem(null, p.getItem(0)));
		assertFalse(p.getItem(0).isSameItem(AudioItem.emptyItem()));
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem item = new AudioItem("Live", "http://127.0.0.1/live", "news", AudioItem.Type.of("stream", null));
		item.pubDate = "Mon, 01 Jan 2024 00:00:00 GMT";
		item.durationSeconds = 90;
		item.author = "Someone";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertTrue(copy.isSameItem(item));
		assertTrue(copy.type.isLiveStream());
		assertTrue(copy.isRemote());
		assertFalse(copy.isDownloadable());
		assertEquals(90, copy.durationSeconds);
		assertEquals("Someone", copy.author);
		assertEquals(item.pubDate, copy.pubDate);
	}
}
