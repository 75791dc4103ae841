/*
 * Drives the podcast list screen and its episode screen through taps, long presses and menu
 * clicks, with ServiceHost running the app's services and the media shadow doing playback. Before
 * each test the shadow is told every track file is a 60-second source, the list activity is built,
 * and the host steps the looper until the adapter holds three rows. Tests then read row context
 * menus as dialogs, pick entries, wait on AudioService state, and check toolbars, toasts,
 * preferences and started intents. The helpers share the list, rows and host fields, and choose()
 * reads whichever dialog longPress() opened last, so it must follow a long press.
 */
package com.privotia.tariqhabibLmstNfsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The list and episode screens, driven as a user would, with ServiceHost and the media shadow
 * playing the system's part.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * One host per test, shared by the helpers so every lookup reaches the same service instances.
	 */
	private ServiceHost host;
	private Podcast26839 list;
	private RecyclerView rows;
	private String[] titles;

	@Before
	public void openList() {
		host = new ServiceHost();
		AudioService audio = host.service(AudioService.class);
		for (String uri : audio.getResources().getStringArray(R.array.Podcast26839_track_files)) {
			// MediaInfo(60000, 50) gives each track a 60000 ms duration and a 50 ms prepare delay;
			// the shadow player has no info for a source unless it is added here.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 50));
		}
		// Track titles in row order, so titles[1] is the second row's title.
		titles = audio.getResources().getStringArray(R.array.Podcast26839_track_titles);
		list = Robolectric.buildActivity(Podcast26839.class).setup().get();
		rows = list.findViewById(R.id.recycler);
		// The adapter is set and filled after setup returns, so the host steps services and looper
		// until all three rows exist, failing after 30 s of real time.
		host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3, 30000);
		host.settle(200);
	}

	@Test
	public void tappingRowOpensItsEpisodeWithUpArrowBackToList() {
		// The list is the top screen, so its toolbar has no up arrow.
		assertNull(toolbar(list).getNavigationIcon());
		Podcast26839_Episode episode = openEpisode(row(1));
		assertEquals(titles[1], text(episode, R.id.title_text));
		// Row index 1 shows as position 2 of the three tracks.
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertEquals(list.getResources().getStringArray(R.array.Podcast26839_track_descriptions)[1],
				text(episode, R.id.description_text));

		Toolbar bar = toolbar(episode);
		assertNotNull(bar.getNavigationIcon());
		// The up arrow is the toolbar's ImageButton child, so clicking each ImageButton child
		// triggers up navigation.
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
		}
		// Up starts the list activity again and finishes the episode screen.
		Intent up = shadowOf(episode).getNextStartedActivity();
		assertEquals(Podcast26839.class.getName(), up.getComponent().getClassName());
		assertTrue(episode.isFinishing());
	}

	@Test
	public void longPressOffersEntriesForTheRowsStateAndActsOnThatRow() {
		String stream = list.getString(R.string.audio_context_menu_stream);
		// A row that is not playing offers only the stream entry.
		assertEquals(Arrays.asList(stream), titles(longPress(1)));
		choose(stream);
		host.runUntil(() -> audio().isPlaying(), 10000);
		assertEquals(list.getResources().getStringArray(R.array.Podcast26839_track_files)[1], audio().getCurrentItem().uri);
		// Lets two seconds of main-looper time pass before the playing row's menu is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		String pause = list.getString(R.string.audio_context_menu_pause);
		// Once row 1 plays, its menu offers pause, stop and rewind in that order, while row 0
		// still offers only stream.
		assertEquals(Arrays.asList(pause, list.getString(R.string.audio_context_menu_stop),
				list.getString(R.string.audio_context_menu_rewind)), titles(longPress(1)));
		assertEquals(Arrays.asList(stream), titles(longPress(0)));
		// Closes the menu left open by row 0 before row 1 is pressed again.
		ShadowDialog.getLatestDialog().dismiss();

		longPress(1);
		choose(pause);
		host.runUntil(() -> audio().isPaused(), 5000);
		// Pausing keeps row 1 as the current track.
		assertEquals(1, audio().currentTrackIndex);
	}

	@Test
	public void repeatEntriesSetAndStoreTheModeAndGotoOpensThePlayingTrack() {
		// ids[i] and modes[i] are paired: each click must set the matching mode.
		int[] ids = { R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off };
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
		for (int i = 0; i < ids.length; i++) {
			assertTrue(shadowOf(list).clickMenuItem(ids[i]));
			assertEquals(modes[i], ((PlaylistAdapter) rows.getAdapter()).playlist.repeatMode);
			// The mode is stored under REPEAT_MODE as the enum's name, in the preferences file
			// named for SoundBoardActivity.
			assertEquals(modes[i].name(), list.getSharedPreferences("com.privotia.tariqhabibLmstNfsy.SoundBoardActivity",
					Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
		}

		// Before anything has played there is no current track: a toast and no started activity.
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());

		longPress(1);
		choose(list.getString(R.string.audio_context_menu_stream));
		host.runUntil(() -> audio().isPlaying(), 10000);
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		Intent intent = shadowOf(list).getNextStartedActivity();
		// The intent carries the playing row's index, 1, as TRACK_INDEX.
		assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
		Podcast26839_Episode episode = Robolectric.buildActivity(Podcast26839_Episode.class, intent).setup().get();
		host.settle(200);
		assertEquals(titles[1], text(episode, R.id.title_text));
	}

	@Test
	public void episodeTimeLabelBlinksWhileItsTrackIsPaused() {
		longPress(1);
		choose(list.getString(R.string.audio_context_menu_stream));
		host.runUntil(() -> audio().isPlaying(), 10000);
		// Pauses through the list screen's own pause button, before the episode screen exists.
		list.findViewById(R.id.pause).performClick();
		host.runUntil(() -> audio().isPaused(), 5000);

		Podcast26839_Episode episode = openEpisode(row(1));
		TextView time = episode.findViewById(R.id.time_current);
		// While paused the label toggles; sampling every 500 ms from the moment the screen opens
		// reads invisible, visible, invisible, visible.
		assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE), visibilities(time, 4));

		episode.findViewById(R.id.play).performClick();
		host.runUntil(() -> audio().isPlaying(), 5000);
		// Once playing, the label is visible at every sample.
		assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE)), new HashSet<>(visibilities(time, 4)));
	}

	@Test
	public void shareTextNamesTheArtistAndTheDateOnce() {
		// A one-item playlist made current directly, so TRACK_INDEX 0 on the episode screen shows
		// this item.
		AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
		builder.uri = "http://127.0.0.1:26839/episodes/episode3.wav";
		builder.title = "Episode 3";
		builder.artist = "Ann";
		builder.dateText = "Mon, 07 Dec 2026 10:00:00 GMT";
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("share-test", "Share test");
		expander.items = new ArrayList<>(Arrays.asList(builder.build()));
		Podcast26839_PlaylistManager.setCurrentPlaylist(expander.build());
		Podcast26839_Episode episode = Robolectric.buildActivity(Podcast26839_Episode.class,
				new Intent(list, Podcast26839_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();

		assertTrue(shadowOf(episode).clickMenuItem(R.id.share));
		// Formats the date as the expected text needs it: abbreviated, date only, for the episode
		// screen's context.
		String date = DateUtils.formatDateTime(episode, DateParser.parseDate(builder.dateText).getTime(),
				DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
		// Expected text: title, then artist and date once each inside parentheses, then the uri,
		// all placed into the listening_to string.
		assertEquals(episode.getString(R.string.listening_to, "Episode 3 (Ann, " + date + ") " + builder.uri),
				shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Advances the main looper 500 ms before each of count samples, so count 4 covers two seconds
	 * of the clock.
	 */
	private List<Integer> visibilities(View view, int count) {
		List<Integer> seen = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			seen.add(view.getVisibility());
		}
		return seen;
	}

	private AudioService audio() {
		return host.service(AudioService.class);
	}

	/**
	 * Measures and lays out the window at 480 by 800 first, because the RecyclerView attaches row
	 * views only during layout; without it findViewByPosition gives null.
	 */
	private View row(int index) {
		View root = list.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		return rows.getLayoutManager().findViewByPosition(index);
	}

	/**
	 * A tap only records the start intent; the episode activity is built from that intent here and
	 * given 200 ms to bind and fill its views.
	 */
	private Podcast26839_Episode openEpisode(View row) {
		row.performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast26839_Episode.class.getName(), intent.getComponent().getClassName());
		Podcast26839_Episode episode = Robolectric.buildActivity(Podcast26839_Episode.class, intent).setup().get();
		host.settle(200);
		return episode;
	}

	/**
	 * The context menu shows as an AlertDialog whose list adapter holds MenuItems; returns them in
	 * display order after checking the long click was handled.
	 */
	private List<MenuItem> longPress(int index) {
		assertTrue(row(index).performLongClick());
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<MenuItem> items = new ArrayList<>();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) items.add((MenuItem) entries.getAdapter().getItem(i));
		return items;
	}

	/**
	 * Clicks the entry with the given title in the latest dialog, failing with the offered titles
	 * if it is absent, then hands any service start the choice produced to its service.
	 */
	private void choose(String title) {
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) names.add(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString());
		assertTrue(names + " has " + title, names.contains(title));
		shadowOf(entries).performItemClick(names.indexOf(title));
		host.deliver();
	}

	private static List<String> titles(List<MenuItem> items) {
		List<String> titles = new ArrayList<>();
		for (MenuItem item : items) titles.add(item.getTitle().toString());
		return titles;
	}

	private static Toolbar toolbar(Activity activity) {
		return activity.findViewById(R.id.toolbar);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
