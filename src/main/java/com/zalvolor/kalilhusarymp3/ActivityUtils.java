/*
 * Maps a screen's class name to its place in the dashboard_screens string array, and maps a place
 * back to that screen's manifest label, falling back on the app's own label.
 */
package com.zalvolor.kalilhusarymp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/** The app's screens, as R.array.dashboard_screens lists them for the home screen. */
public class ActivityUtils {

	/** The screen's place in the list, -1 if it is not there. */
	public static int getActivityId(Context context, String className) {
		// indexOf compares with equals, so the class name must match an array entry exactly, or
		// the result is -1.
		return Arrays.asList(context.getResources().getStringArray(R.array.dashboard_screens)).indexOf(className);
	}

	/** The title (manifest label) of the screen at that place; the app's name for any other id. */
	public static String getActivityName(Context context, int id) {
		String[] classes = context.getResources().getStringArray(R.array.dashboard_screens);
		PackageManager packageManager = context.getPackageManager();
		// An id of -1 (from getActivityId for a screen that isn't listed) or one past the array's
		// end skips the lookup and gets the app's label below.
		if (id >= 0 && id < classes.length) {
			try {
				return packageManager.getActivityInfo(new ComponentName(context, classes[id]), 0)
								.loadLabel(packageManager).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// the app's name then
			}
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}
