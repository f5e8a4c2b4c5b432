/*
 * Hands out request codes from one atomic counter shared by the whole process.
 */
package com.zalvolor.kalilhusarymp3;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents. */
public class RequestCodes {
	// Seeded from the clock, so a new process does not hand out the codes of pending intents an
	// earlier one left with the system.
	private static final AtomicInteger last = new AtomicInteger((int) System.currentTimeMillis());

	/** A code no earlier call returned. */
	public static int next() {
		// Atomic, so two threads never get the same code; after Integer.MAX_VALUE the counter
		// wraps to Integer.MIN_VALUE.
		return last.incrementAndGet();
	}
}
