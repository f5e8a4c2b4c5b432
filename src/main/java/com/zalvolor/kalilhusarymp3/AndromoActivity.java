/*
 * Base activity whose onCreate first calls the subclass's setContentView hook. When
 * isToolbarEnabled is true it then installs the Toolbar as the support action bar, and it shows
 * the Up arrow for detail screens or screens with a reachable parent. onPostCreate runs after the
 * subclass's whole onCreate, so it can report the toolbar colour and trigger ad loading once the
 * views exist. Up either just finishes a detail screen or starts the first declared parent that
 * ParentChecker finds in getParentClassNamesArray, and then finishes.
 */
package com.zalvolor.kalilhusarymp3;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the no-argument {@link #setContentView()}
 * hook, the Toolbar as the action bar, and Up navigation to the first reachable parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Null unless isToolbarEnabled is true and the layout holds R.id.toolbar; onPostCreate reports
	 * colours only when it is set.
	 */
	protected Toolbar toolbar;

	/** Sets the screen's content view; called from onCreate before the subclass looks up views. */
	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return false;
	}

	/** A detail screen closes on Up; the others go up to their parent screen. */
	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	/** Called once the screen is created, when its ads may load. */
	public void onDelayedAdLoad() {
	}

	/** Called with the toolbar's colour and its text colour; -1 means none. */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before findViewById below, which searches the content view set here.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			// The Up arrow shows when either hook is true; without a support action bar nothing is
			// shown.
			ab.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// once the subclass's onCreate has built its views
		if (toolbar != null) {
			onToolbarSwatchReady(ThemeUtils.getPrimaryColor(this), -1);
		}
		onDelayedAdLoad();
	}

	public void setToolbarTitle(int resId) {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle(resId);
		}
		// Also sets the activity title, which getActivityTitleForAnalytics reads.
		setTitle(resId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detailMenu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (!isDetailActivity()) {
				// Null when no listed parent class is declared in this app, or the only declared
				// one is this very class; Up then just finishes.
				Intent parent = ParentChecker.getParentIntent(this);
				if (parent != null) {
					// CLEAR_TOP brings back an existing parent instance in the task instead of
					// stacking a new one on top.
					startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Finds the first of a screen's parent screens that this app declares. */
	public static class ParentChecker {

		public boolean isReachable(AndromoActivity activity, String themeName) {
			return getParentIntent(activity) != null;
		}

		static Intent getParentIntent(AndromoActivity activity) {
			// Names are tried in array order; the first that the package manager resolves and that
			// isn't this activity's own class wins.
			for (String className : activity.getParentClassNamesArray()) {
				ComponentName name = new ComponentName(activity, className);
				try {
					activity.getPackageManager().getActivityInfo(name, 0);
					if (!className.equals(activity.getClass().getName())) {
						return new Intent().setComponent(name);
					}
				} catch (PackageManager.NameNotFoundException e) {
					// not a screen of this app
				}
			}
			return null;
		}
	}
}
