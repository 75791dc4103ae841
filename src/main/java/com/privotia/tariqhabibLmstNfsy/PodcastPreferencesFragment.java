/*
 * Shows the podcast settings defined in an XML preference resource and keeps the play-mode
 * preference in step with the stored values. It listens for changes to the default shared
 * preferences only between onResume and onPause, so changes are handled only while the screen is
 * visible. For each changed key that maps to a ListPreference, the preference is handed a value
 * taken from itself.
 */
package com.privotia.tariqhabibLmstNfsy;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_prefs);
        PreferenceHelper.setup(this);
        // The cast assumes the DEFAULT_PLAY_MODE entry is a ListPreference; any other type would
        // throw ClassCastException. The field lets onResume update it each time the screen
        // returns.
        this.playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
            // Pairs with the registration in onResume, so the listener is not left attached while
            // the screen is paused.
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ListPreference listPreference = this.playModePreference;
        listPreference.setSummary(listPreference.getEntry().toString());
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key with no preference gives null, which fails the instanceof test, so that change is
        // ignored like any non-list preference.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
