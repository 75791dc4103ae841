/*
 * Covers how the list activity loads, expands and saves its playlist, and then Playlist,
 * PlaylistStore, PlaylistExpander and AudioItem on their own. startHost records each manager
 * broadcast in heard as NAME or NAME:STATUS, so a test can compare the whole sequence as one
 * string. saveOld writes a playlist file of a chosen age before the activity starts, and that age
 * decides whether the activity loads the file or expands again; readSaved reads back what the
 * activity saved. The remaining tests cover stepping under each repeat mode, lookups out of range,
 * failed builds, track comparison and parceling.
 */
package com.privotia.tariqhabibLmstNfsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Prefix of the manager's broadcast actions; FILENAME is the file the activity saves to and
	 * that saveOld and readSaved use.
	 */
	private static final String MANAGER = "com.privotia.tariqhabibLmstNfsy.Podcast26839.PlaylistManager.broadcast.";
	private static final String FILENAME = "Podcast26839_playlist.json";
	private static final long HOUR = 3600000L;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so heard starts empty in every one.
	 */
	private final List<String> heard = new ArrayList<>();

	private ServiceHost startHost() {
		ServiceHost host = new ServiceHost();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(MANAGER + name);
		}
		// An intent matches a filter only if the filter holds all of the intent's categories, so
		// the default category is added alongside the actions.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String name = intent.getAction().substring(MANAGER.length());
				String status = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.STATUS");
				// PLAYLIST_LOADED carries no status extra here; the status is read from getStatus
				// instead, giving entries such as PLAYLIST_LOADED:FRESH.
				if (name.equals("PLAYLIST_LOADED")) status = Podcast26839_PlaylistManager.getStatus(app).name();
				heard.add(status != null ? name + ":" + status : name);
			}
		}, filter);
		return host;
	}

	private static int rows(Podcast26839 activity) {
		RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		// An activity whose adapter is not set yet counts as zero rows.
		return adapter != null ? adapter.getItemCount() : 0;
	}

	private static Playlist shown(Podcast26839 activity) {
		return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	private void saveOld(long age, String... titles) throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("saved", "Saved");
		String[] files = new String[titles.length];
		String[] types = new String[titles.length];
		for (int i = 0; i < titles.length; i++) {
			files[i] = "http://127.0.0.1:26839/saved" + i + ".wav";
			types[i] = "FILE";
		}
		// Every track is typed FILE, and the titles fill both text arrays.
		Playlist playlist = expander.addTracks(files, titles, titles, types).build();
		// lastUpdated is backdated after build, so the file records a playlist that age old; 2
		// hours counts as fresh and 25 hours as stale.
		playlist.lastUpdated = System.currentTimeMillis() - age;
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(app.openFileOutput(FILENAME, 0)))) {
			new Playlist.PlaylistStore(playlist).write(out);
		}
	}

	private Playlist readSaved() throws Exception {
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		store.load(app, FILENAME);
		return new Playlist(store, app);
	}

	@Test
	public void firstOpenExpandsShowsTheEpisodesAndSaves() throws Exception {
		ServiceHost host = startHost();
		Podcast26839 activity = Robolectric.buildActivity(Podcast26839.class).setup().get();
		host.runUntil(() -> heard.contains("PLAYLIST_SAVED"), 20000);

		// No saved file gives NOT_FOUND, then expansion, then a save, in exactly this order; the
		// saved copy matches the shown items.
		assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
		assertEquals(3, rows(activity));
		assertEquals("Episode 2: A Higher Note", shown(activity).getItem(1).title);
		assertTrue(shown(activity).getItem(2).type.isLiveStream());
		Playlist saved = readSaved();
		assertEquals(3, saved.size());
		assertEquals(shown(activity).items, saved.items);
		assertTrue(saved.isSamePlaylist(shown(activity)));
	}

	@Test
	public void savedPlaylistWithinADayIsLoaded() throws Exception {
		saveOld(2 * HOUR, "Saved A", "Saved B");
		ServiceHost host = startHost();
		Podcast26839 activity = Robolectric.buildActivity(Podcast26839.class).setup().get();
		host.runUntil(() -> heard.contains("PLAYLIST_SAVED"), 20000);

		// A two-hour-old file is loaded as FRESH without expanding, so only its two saved rows
		// appear, and it is still saved afterwards.
		assertEquals("[PLAYLIST_LOADED:FRESH, PLAYLIST_SAVED]", heard.toString());
		assertEquals(2, rows(activity));
		assertEquals("Saved B", shown(activity).getItem(1).title);
	}

	@Test
	public void savedPlaylistOlderThanADayIsStaleAndExpandedAgain() throws Exception {
		saveOld(25 * HOUR, "Saved A", "Saved B");
		ServiceHost host = startHost();
		Podcast26839 activity = Robolectric.buildActivity(Podcast26839.class).setup().get();
		host.runUntil(() -> heard.contains("PLAYLIST_SAVED"), 20000);

		assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
		assertEquals(3, rows(activity));
		Playlist saved = readSaved();
		assertEquals(3, saved.size());
		// The stale file is replaced by a fresh expansion, whose saved timestamp is less than an
		// hour old.
		assertTrue(System.currentTimeMillis() - saved.lastUpdated < HOUR);
	}

	@Test
	public void refreshExpandsAgainShowingProgressUntilExpanded() throws Exception {
		saveOld(HOUR, "Saved A");
		ServiceHost host = startHost();
		Podcast26839 activity = Robolectric.buildActivity(Podcast26839.class).setup().get();
		host.runUntil(() -> heard.contains("PLAYLIST_SAVED"), 20000);
		assertEquals(1, rows(activity));
		// Clearing heard leaves only the broadcasts caused by the refresh.
		heard.clear();

		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		assertNotNull(refresh);
		assertNull(MenuItemCompat.getActionView(refresh));
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		// During the refresh the menu item gets an action view, and it is removed again once
		// PLAYLIST_EXPANDED has been heard.
		assertNotNull(MenuItemCompat.getActionView(refresh));

		host.runUntil(() -> heard.contains("PLAYLIST_EXPANDED"), 20000);
		assertNull(MenuItemCompat.getActionView(refresh));
		assertEquals(3, rows(activity));
	}

	@Test
	public void storeReadsBackItemsIndexAndModes() throws Exception {
		// The second track has a null title, an empty text field and the LIVE_STREAM type, and the
		// first uses accented characters, so the store must carry each of these back unchanged.
		Playlist playlist = new Playlist.PlaylistExpander("id", "Title")
				.addTracks(new String[] { "a.mp3", "http://h/b.mp3" }, new String[] { "A", null },
						new String[] { "d\u00e9j\u00e0", "" }, new String[] { "FILE", "LIVE_STREAM" })
				.build();
		playlist.folder = "audio";
		playlist.detailClassName = "x.Detail";
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(1);
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILENAME, 0))) {
			new Playlist.PlaylistStore(playlist).write(out);
		}
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		store.load(app, FILENAME);
		// A completed load leaves the store DONE with the playlist's own lastUpdated as its
		// timestamp.
		assertEquals(Playlist.PlaylistStore.SaveState.DONE, store.state);
		assertEquals(playlist.lastUpdated, store.timestamp);
		Playlist back = new Playlist(store, app);

		assertEquals(playlist.items, back.items);
		assertEquals(1, back.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
		// The test never sets the shuffle mode or the source type, so these check what build gave
		// them and what the store carried through.
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, back.shuffleMode);
		assertEquals(Playlist.SourceType.MANUAL, back.sourceType);
		assertEquals("audio", back.folder);
		assertEquals("x.Detail", back.detailClassName);
		assertEquals("Title", back.title);
		assertTrue(back.isSamePlaylist(playlist));
	}

	@Test(expected = FileNotFoundException.class)
	public void loadingAMissingFileThrowsNotFound() throws Exception {
		new Playlist.PlaylistStore().load(app, "none.json");
	}

	@Test
	public void aDamagedFileFailsToLoad() throws Exception {
		File file = app.getFileStreamPath(FILENAME);
		// Six bytes that are not a valid saved playlist; load must throw an IOException and leave
		// the store FAILED.
		app.openFileOutput(FILENAME, 0).write(new byte[] { 0, 0, 0, 1, 0, 0 });
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		try {
			store.load(app, FILENAME);
			throw new AssertionError("loaded " + file);
		} catch (java.io.IOException expected) {
			assertEquals(Playlist.PlaylistStore.SaveState.FAILED, store.state);
		}
	}

	private static Playlist three(Playlist.RepeatMode mode, int index) {
		// The title and text arrays hold only nulls; just the URIs and types are filled.
		Playlist playlist = new Playlist.PlaylistExpander("id", "t").addTracks(new String[] { "a", "b", "c" },
				new String[3], new String[3], new String[] { "FILE", "FILE", "FILE" }).build();
		playlist.repeatMode = mode;
		playlist.setCurrentIndex(index);
		return playlist;
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist.AdvanceMode manual = Playlist.AdvanceMode.MANUAL;
		Playlist p = three(Playlist.RepeatMode.OFF, 2);
		// With repeat off, next at the last index and previous at the first both return false and
		// leave the index where it was.
		assertFalse(p.moveNext(manual));
		assertEquals(2, p.getCurrentIndex());
		p = three(Playlist.RepeatMode.OFF, 0);
		assertFalse(p.movePrevious());
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.moveNext(manual));
		assertEquals(1, p.getCurrentIndex());

		p = three(Playlist.RepeatMode.ALL_TRACKS, 2);
		// Repeat-all wraps in both directions: next from 2 goes to 0, and previous from 0 goes
		// back to 2.
		assertTrue(p.moveNext(manual));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.movePrevious());
		assertEquals(2, p.getCurrentIndex());

		// Repeat-one keeps the index in place for both next and previous, checked at each end of
		// the list.
		for (int end : new int[] { 0, 2 }) {
			p = three(Playlist.RepeatMode.ONE_TRACK, end);
			p.moveNext(manual);
			assertEquals(end, p.getCurrentIndex());
			p.movePrevious();
			assertEquals(end, p.getCurrentIndex());
		}

		p = three(Playlist.RepeatMode.OFF, -1);
		// From index -1, next returns true and moves to the first item, while an empty playlist
		// cannot move at all.
		assertTrue(p.moveNext(manual));
		assertEquals(0, p.getCurrentIndex());
		assertFalse(new Playlist.PlaylistExpander(app).build().moveNext(manual));
	}

	@Test
	public void lookupsOutOfRangeAreSafe() {
		Playlist p = three(Playlist.RepeatMode.OFF, 1);
		assertNull(p.getItem(3));
		assertNull(p.getItem(-1));
		assertNull(p.getItemUri(5));
		assertEquals(-1, p.indexOf("z"));
		assertEquals(2, p.indexOf("c"));
		assertFalse(p.isSamePlaylist(null));
		// An index beyond the end is ignored, leaving the current index at 1.
		p.setCurrentIndex(7);
		assertEquals(1, p.getCurrentIndex());

		Playlist empty = new Playlist.PlaylistExpander(app).build();
		assertEquals(0, empty.size());
		assertNull(empty.getCurrentItem());
		// Even an empty playlist built from a context carries a non-empty activity class hint.
		assertFalse(empty.activityClassHint.isEmpty());
	}

	@Test
	public void unequalArraysOrACancelLeaveNoItems() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "t");
		// The text array has length 1 while the others have length 2, so build yields null items
		// although the build state is DONE.
		expander.addTracks(new String[] { "a", "b" }, new String[2], new String[1], new String[] { "FILE", "FILE" });
		assertNull(expander.build().items);
		assertEquals(Playlist.PlaylistExpander.BuildState.DONE, expander.buildState);

		expander = new Playlist.PlaylistExpander("id", "t");
		// Cancelling before addTracks leaves the expander cancelled and lastUpdated at 0.
		expander.cancel();
		expander.addTracks(new String[] { "a" }, new String[1], new String[1], new String[] { "FILE" });
		assertTrue(expander.isCancelled());
		assertEquals(0, expander.lastUpdated);
	}

	@Test
	public void trackComparisonsAndUriKinds() {
		AudioItem.AudioItemBuilder b = new AudioItem.AudioItemBuilder();
		b.uri = "https://h/x.mp3";
		AudioItem remote = b.build();
		b.title = "other title";
		// isSameTrack compares only the URI, while equals also compares the title.
		assertTrue(remote.isSameTrack(b.build()));
		assertFalse(remote.equals(b.build()));
		assertFalse(remote.isSameTrack(AudioItem.empty()));
		// Empty items never count as the same track, not even as each other, and a null on either
		// side gives false.
		assertFalse(AudioItem.empty().isSameTrack(AudioItem.empty()));
		assertFalse(AudioItem.areSameTracks(null, remote));
		assertFalse(AudioItem.areSameTracks(remote, null));
		assertTrue(remote.isRemote() && !remote.isLocalFile() && !remote.isAsset());
		// A bare file name counts as an asset, a file URI as a local file and an android.resource
		// URI as a resource rather than an asset.
		b.uri = "ep1.mp3";
		assertTrue(b.build().isAsset() && !b.build().isRemote());
		b.uri = "file:///sdcard/x.mp3";
		assertTrue(b.build().isLocalFile());
		b.uri = "android.resource://pkg/raw/x";
		assertTrue(b.build().isResource() && !b.build().isAsset());
	}

	@Test
	public void audioItemCrossesAParcel() {
		AudioItem.AudioItemBuilder b = new AudioItem.AudioItemBuilder();
		b.uri = "http://h/live";
		b.type = AudioItem.AudioType.LIVE_STREAM;
		b.dateText = "2024";
		b.durationSeconds = 90;
		AudioItem item = b.build();
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// The read position must go back to 0 before reading, and equality covers the type, date
		// text and duration set above.
		parcel.setDataPosition(0);
		assertEquals(item, AudioItem.CREATOR.createFromParcel(parcel));
		parcel.recycle();
	}
}
