/*
 * Checks Playlist's index movement directly, with no service involved: moveNext and movePrevious
 * return whether the index moved and follow repeatMode, and shuffle() orders play so every item
 * comes once, starting from the current one.
 */
package com.zalvolor.kalilhusarymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Playlist navigation: repeat and shuffle. */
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
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist p = playlist("Screen/list", 3);
		p.setCurrentIndex(2);
		// An automatic advance past the last item with the default repeat mode fails and leaves
		// the index at 2.
		assertFalse(p.moveNext(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK counts replaying index 2 as a move.
		assertTrue(p.moveNext(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps from 2 to 0 and back again.
		assertTrue(p.moveNext(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.movePrevious());
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.OFF;
		p.setCurrentIndex(0);
		// With repeat off, previous from the first item fails and keeps index 0.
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
		// Ends when moveNext returns false, after 5 moves for 6 items; a repeated index fails the
		// set's add.
		while (p.moveNext(Playlist.AdvanceMode.AUTOMATIC)) {
			assertTrue(played.add(p.getCurrentIndex()));
		}
		assertEquals(6, played.size());
		// Five steps back retrace the shuffled order to the starting index 4.
		for (int i = 0; i < 5; i++) {
			assertTrue(p.movePrevious());
		}
		assertEquals(4, p.getCurrentIndex());
	}
}
