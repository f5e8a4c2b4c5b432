/*
 * Settings screen that hosts the podcast preference fragment under a toolbar with an up button
 * that closes the activity. The static getDefaultPlayMode reads DEFAULT_PLAY_MODE from the default
 * shared preferences and falls back to STREAM when the key is absent.
 */
package com.zalvolor.kalilhusarymp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	public static PlaybackMode getDefaultPlayMode(Context context) {
		PlaybackMode mode = PlaybackMode.STREAM;
		final SharedPreferences prefs =
						PreferenceManager.getDefaultSharedPreferences(
										context);
		if (prefs != null) {
			mode =
							PlaybackMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE",
											PlaybackMode.STREAM.name()));
		}
		return mode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		// The fragment replaces whatever is in the podcast_pref_content container of the layout
		// set just above.
		getSupportFragmentManager().beginTransaction().
		replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if(toolbar != null) {
			setSupportActionBar(toolbar);
		}
	
		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.show();
			ab.setDisplayShowCustomEnabled(false);
			ab.invalidateOptionsMenu();
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			ab.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up finishes the activity, and the item is still passed to super.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

		AdLoader.onStop(this);

	}
}
