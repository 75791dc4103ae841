/*
 * Robolectric tests of the launcher list, the preferences screen and the two scrim-inset layouts.
 * Each test builds the real activity or view and checks what it shows.
 */
package com.privotia.tariqhabibLmstNfsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Test
	public void launcherListsTheEpisodes() {
		// Its runUntil polls a condition within the given time in milliseconds; here it is how the
		// test waits for the episode list to load.
		ServiceHost host = new ServiceHost();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The manifest must make the episode list the launcher activity.
		assertEquals(Podcast26839.class.getName(), launch.getComponent().getClassName());
		Podcast26839 activity = Robolectric.buildActivity(Podcast26839.class, launch).setup().get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// The list counts as loaded once the adapter exists and holds exactly three rows.
		host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, 20000);
		assertEquals(activity.getString(R.string.Podcast26839_activity_title), activity.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void settingsShowThePlayModeAndStoreAChoice() {
		PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		assertEquals(activity.getString(R.string.options_menu_preferences), activity.getSupportActionBar().getTitle().toString());
		assertTrue((activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		// The summary mirrors the selected entry, checked before and after a new value is set.
		assertEquals(playMode.getEntry().toString(), playMode.getSummary().toString());
		// Entry index 1 becomes the new choice, and its label is then expected as the summary.
		String other = playMode.getEntryValues()[1].toString();
		playMode.setValue(other);
		assertEquals(playMode.getEntries()[1].toString(), playMode.getSummary().toString());
		// The stored string must parse as a PlayMode name, and the helper and the raw default
		// preferences must both return the new choice.
		assertEquals(PlayMode.valueOf(other), PodcastPreferences.getDefaultPlayMode(activity));
		assertEquals(other, PreferenceManager.getDefaultSharedPreferences(activity).getString("DEFAULT_PLAY_MODE", null));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scrimLayoutsPaintOverTheirInsets() {
		Context context = RuntimeEnvironment.getApplication();
		// An opaque red inset foreground makes the painted insets easy to detect.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
		View[] layouts = { new ScrimInsetsFrameLayout(context, attrs), new ScrimInsetsLinearLayout(context, attrs) };
		for (View layout : layouts) {
			layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
			layout.layout(0, 0, 100, 100);
			// On the 100x100 view the insets are left 5, top 10, right 0 and bottom 20. The probes
			// at (50,5), (50,90) and (2,50) fall inside the insets and must be red; the centre and
			// (98,50), where the right inset is 0, must not be.
			Rect insets = new Rect(5, 10, 0, 20);
			if (layout instanceof ScrimInsetsFrameLayout) ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets);
			else ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets);
			Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			layout.draw(new Canvas(bitmap));
			assertEquals(Color.RED, bitmap.getPixel(50, 5));
			assertEquals(Color.RED, bitmap.getPixel(50, 90));
			assertEquals(Color.RED, bitmap.getPixel(2, 50));
			assertNotEquals(Color.RED, bitmap.getPixel(50, 50));
			assertNotEquals(Color.RED, bitmap.getPixel(98, 50));
		}
	}
}
