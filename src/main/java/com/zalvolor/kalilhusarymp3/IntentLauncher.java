/*
 * Holds a Context and an Intent until run() is called, then starts the activity through that
 * context with the Intent as given.
 */
package com.zalvolor.kalilhusarymp3;

import android.content.Context;
import android.content.Intent;

/** Starts the activity of the Intent it holds when run, e.g. once an ad is done. */
public class IntentLauncher implements Runnable {
	private final Context context;
	private final Intent intent;

	public IntentLauncher(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}

	@Override
	public void run() {
		context.startActivity(intent);
	}
}
