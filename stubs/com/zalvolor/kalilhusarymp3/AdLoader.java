/*
 * Ad hooks that show nothing; show() only runs its launcher.
 */
package com.zalvolor.kalilhusarymp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not rebuilt here: it loads and shows no ad.
 */
public class AdLoader {

	public static void onStop(Activity activity) {
	}

	/** Would fill the screen's ad container with a content ad; the container stays empty. */
	public static void loadContentAd(Activity activity, LinearLayout container) {
	}

	/** Would drop the ad state kept between screens; there is none. */
	public static void reset() {
	}

	/** Would show an interstitial ad first; runs the launcher (an IntentLauncher) at once. */
	public static void show(Activity activity, Runnable launcher) {
		launcher.run();
	}
}
