package com.zalvolor.kalilhusarymp3;

import android.app.Activity;

/**
 * Stand-in for the app's ad service, which is not rebuilt here: it loads and shows no ad.
 */
public class AdLoader {

	public static void onStop(Activity activity) {
	}
}
