/*
 * Starts whichever activity the manifest marks as launcher and lets the main looper run its
 * pending work. It then prints the activity's title and every visible, non-empty text in its view
 * tree, indented by depth. It asserts nothing; the printed output is its result.
 */
package com.zalvolor.kalilhusarymp3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app's launcher activity under Robolectric and prints what its screen shows (see README). */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// setPackage limits the query to this app's own activities.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
						.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
						.queryIntentActivities(main, 0).get(0);
		Activity activity = (Activity) Robolectric.buildActivity(
						Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		// Runs messages posted during startup, so their effects show in the printed tree.
		ShadowLooper.idleMainLooper();
		System.out.println("Started " + launcher.activityInfo.name + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		// A hidden view hides its whole subtree, so recursion stops here.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + "[" + ((TextView) view).getText() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
