/*
 * Robolectric tests that check four things: the launcher resolves to Dashboard, whose grid shows
 * one entry per dashboard_screens item; the podcast play mode is stored and summarised; the scrim
 * is painted over system-window insets; and the grid's column count scales with its width. Each
 * test builds its activity through setup, so it is created, started and resumed before any view is
 * read.
 */
package com.zalvolor.kalilhusarymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The app's start, its settings and the views that the screens lay out. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void homeIsTheLauncher() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
						.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
						.queryIntentActivities(main, 0);
		// The first launcher match must be Dashboard itself.
		assertEquals(Dashboard.class.getName(), found.get(0).activityInfo.name);
		Dashboard home = Robolectric.buildActivity(Dashboard.class, main).setup().get();
		RecyclerView grid = (RecyclerView) home.findViewById(R.id.recycler);
		// The grid has exactly one item per entry of the dashboard_screens array.
		assertEquals(home.getResources().getStringArray(R.array.dashboard_screens).length,
						grid.getAdapter().getItemCount());
		assertNotNull(home.getSupportActionBar());
	}

	@Test
	public void choosingAPlayModeIsStoredAndShown() {
		ActivityController<PodcastPreferences> controller =
						Robolectric.buildActivity(PodcastPreferences.class).setup();
		PodcastPreferences prefs = controller.get();
		// With nothing stored, the play mode reads as STREAM.
		assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(prefs));
		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) prefs
						.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", mode.getSummary().toString());
		// setValue stores the value and refreshes the summary, so both the static getter and the
		// summary must now show DOWNLOAD.
		mode.setValue("DOWNLOAD");
		assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(prefs));
		assertEquals("Download, then play", mode.getSummary().toString());
	}

	@Test
	public void scrimIsDrawnOverTheInsets() {
		Dashboard home = Robolectric.buildActivity(Dashboard.class).setup().get();
		// Inflates a fresh dashboard layout detached from any window, so its size and insets are
		// set by hand below.
		ScrimInsetsFrameLayout layout = (ScrimInsetsFrameLayout) View.inflate(
						home, R.layout.dashboard, null);
		layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 100, 200);
		// Insets of 20 at the top and 10 at the bottom: y=5 lies in the top band and y=195 in the
		// bottom band, which runs from 190 to 200.
		layout.fitSystemWindows(new Rect(0, 20, 0, 10));
		Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(bitmap));
		int scrim = RuntimeEnvironment.getApplication().getResources().getColor(R.color.scrim);
		// Only the alpha channel is compared against the scrim colour.
		assertEquals(Color.alpha(scrim), Color.alpha(bitmap.getPixel(50, 5)));
		assertEquals(Color.alpha(scrim), Color.alpha(bitmap.getPixel(50, 195)));
	}

	@Test
	public void gridColumnsFollowTheWidth() {
		Dashboard home = Robolectric.buildActivity(Dashboard.class).setup().get();
		RecyclerView grid = (RecyclerView) home.findViewById(R.id.recycler);
		ColumnGridLayoutManager manager = (ColumnGridLayoutManager) grid.getLayoutManager();
		// The test expects twice the reference width to hold twice dashboard_columns columns.
		int reference = ThemeUtils.getReferenceGridWidth(home);
		int columns = home.getResources().getInteger(R.integer.dashboard_columns);
		grid.measure(View.MeasureSpec.makeMeasureSpec(reference * 2, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, reference * 2, 400);
		// Calling onAttachedToWindow by hand makes the manager work out its span count from the
		// laid-out width.
		manager.onAttachedToWindow(grid);
		assertEquals(columns * 2, manager.getSpanCount());
		// Attached again at the same width, the grid keeps its count.
		manager.onAttachedToWindow(grid);
		assertEquals(columns * 2, manager.getSpanCount());
	}
}
