package com.zalvolor.kalilhusarymp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
				SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	/**
	 * Throws when called before the preference manager is set. It must run before onResume, which
	 * dereferences playModePreference; the DEFAULT_PLAY_MODE key must exist in the loaded screen.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		if (getPreferenceManager() == null) {
			throw new RuntimeException(
							"This should be called after super.onCreate.");
		}
		addPreferencesFromResource(R.xml.podcast_preferences);
		playModePreference = (ListPreference) findPreference(
						"DEFAULT_PLAY_MODE");
	}

	/**
	 * Unregistered here and registered in onResume, so changes are only handled while visible.
	 * Keep the two calls paired.
	 */
	@Override
	public void onPause() {
		super.onPause();
		final SharedPreferences prefs =
						PreferenceManager.getDefaultSharedPreferences(
										getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override public void onResume() {
		super.onResume();
		// Shows the current value as the summary on each resume.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		final SharedPreferences prefs =
						PreferenceManager.getDefaultSharedPreferences(
										getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
	                                      String key) {
		// findPreference(key) may give null for keys not on this screen. instanceof is false for null, so those
		// changes are ignored.
		Preference pref = findPreference(key);

		if (pref instanceof ListPreference) {
			ListPreference listPref =
							(ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}

	}

}
