/*
 * Shows the podcast settings screen. The activity places the preference fragment in its layout,
 * sets the toolbar up as the action bar, and closes when the home button is pressed. It also
 * starts and stops analytics screen tracking around its visible life. getDefaultPlayMode reads the
 * play-mode value that the settings save in the default shared preferences.
 */
package com.privotia.tariqhabibLmstNfsy;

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

    /**
     * Falls back to STREAM when the key is absent. A stored value that is not a PlayMode name
     * makes valueOf throw.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPrefs != null) {
            return PlayMode.valueOf(sharedPrefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return PlayMode.STREAM;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsTracker.init(this);
        setContentView(R.layout.podcast_preferences_layout);
        // replace is used rather than add, so a recreated activity does not stack a second
        // fragment in the content container.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home button finishes the activity, and the event still goes on to the superclass.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start opens screen tracking, and onStop closes it with stopScreen.
        AnalyticsTracker.startScreen(this, "Podcast Settings");
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityHelper.onActivityStopped(this);
        AnalyticsTracker.stopScreen(this);
    }
}
