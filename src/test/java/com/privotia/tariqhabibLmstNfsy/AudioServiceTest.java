/*
 * Drives AudioService and AudioCacheService through the list activity and the episode activity,
 * and asserts on player state, cache state, broadcasts and the views the user sees. Before each
 * test, openTheList registers a duration for each of the three streams, starts both services in a
 * ServiceHost and waits until the list shows three rows and the player holds a three-item
 * playlist. Actions go through the screens: choose picks a row's context-menu entry, openEpisode
 * follows a row tap to the episode screen, and buttons or menu items are clicked directly.
 * lastBroadcast returns the newest recorded intent for an action, so an assertion sees the latest
 * state even after several changes.
 */
package com.privotia.tariqhabibLmstNfsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player service through the list and episode screens. ShadowMediaPlayer stands in for the
 * decoder: each stream the test plays is registered with its duration.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * The three sources in playlist order; openTheList registers each one with ShadowMediaPlayer,
	 * which is what lets the shadow player prepare it.
	 */
	private static final String EPISODE_1 = "http://127.0.0.1:26839/episodes/episode1.wav";
	private static final String EPISODE_2 = "http://127.0.0.1:26839/episodes/episode2.wav";
	private static final String LIVE = "http://127.0.0.1:26839/live";
	/**
	 * Prefixes for broadcast actions and extra keys; lastBroadcast and the getXxxExtra calls
	 * append a suffix such as STATE_CHANGED or STATE.
	 */
	private static final String BROADCAST = "com.privotia.tariqhabibLmstNfsy.broadcast.";
	private static final String EXTRA = "com.privotia.tariqhabibLmstNfsy.extra.";

	/**
	 * Created fresh for every test; the two services are taken from this host, so the player and
	 * the cache share it.
	 */
	private ServiceHost host;
	private AudioService player;
	private AudioCacheService cache;
	private Podcast26839 list;
	private RecyclerView rows;

	@Before
	public void openTheList() {
		// MediaInfo takes a duration and a preparation delay in milliseconds: episode 1 lasts
		// 30000 ms and finishes preparing 100 ms after prepare is requested.
		media(EPISODE_1, new MediaInfo(30000, 100));
		media(EPISODE_2, new MediaInfo(45000, 100));
		// LIVE lasts only 1500 ms, so the tests that wait for the last track to end reach its
		// completion well inside their limits.
		media(LIVE, new MediaInfo(1500, 100));
		host = new ServiceHost();
		player = host.service(AudioService.class);
		cache = host.service(AudioCacheService.class);
		list = Robolectric.buildActivity(Podcast26839.class).setup().get();
		rows = list.findViewById(R.id.recycler);
		// Both conditions are waited for: the rows must be laid out for choose and openEpisode to
		// find their view holders, and the service must hold the three items the menu actions
		// refer to by index.
		host.runUntil(() -> rows.getChildCount() == 3 && player.getPlaylist() != null
				&& player.getPlaylist().size() == 3, 20000);
	}

	@Test
	public void playFromTheListMenuPlaysAndTheEpisodeScreenShowsIt() {
		choose(0, R.string.audio_context_menu_stream);
		// Requiring a position of at least 1000 shows that playback actually advances, not just
		// that the state flag changed.
		host.runUntil(() -> player.isPlaying() && player.getPosition() >= 1000, 20000);
		Intent playing = lastBroadcast("STATE_CHANGED");
		assertEquals("Playing", playing.getStringExtra(EXTRA + "STATE"));
		assertEquals(2, playing.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
		assertEquals(EPISODE_1, ((AudioItem) playing.getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);
		assertTrue(player.isStreaming());
		assertFalse(player.isPlayingFromCache());
		assertEquals("Episode 1: Tuning In", player.getNowPlayingText());
		// The row's state label is waited for instead of asserted at once, because it updates
		// separately from the player state checked above.
		host.runUntil(() -> rowState(0).equals(list.getString(R.string.cache_state_streaming)), 5000);

		Podcast26839_Episode episode = openEpisode(0);
		View pause = episode.findViewById(R.id.pause);
		host.runUntil(() -> pause.getVisibility() == View.VISIBLE, 5000);
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
		SeekBar seekBar = episode.findViewById(R.id.seekbar);
		// The seek bar's maximum is the 30000 ms duration registered for episode 1, and the
		// current-time label shows the same progress run through FormatUtils.formatTime.
		assertEquals(30000, seekBar.getMax());
		assertTrue(seekBar.getProgress() >= 1000);
		assertEquals(FormatUtils.formatTime(seekBar.getProgress()), text(episode, R.id.time_current));
	}

	@Test
	public void theEpisodeScreenPausesStopsAndRewindsAndPlayResumesFromThePause() {
		choose(0, R.string.audio_context_menu_stream);
		host.runUntil(() -> player.isPlaying() && player.getPosition() >= 2000, 20000);
		Podcast26839_Episode episode = openEpisode(0);
		View pause = episode.findViewById(R.id.pause);
		host.runUntil(() -> pause.getVisibility() == View.VISIBLE, 5000);

		// Pausing copies the player position into the cache item and marks it PAUSED; settling 300
		// ms and reading the same position again shows the clock has stopped.
		pause.performClick();
		host.runUntil(() -> player.isPaused() && episode.findViewById(R.id.play).getVisibility() == View.VISIBLE, 5000);
		int saved = player.getPosition();
		assertTrue(saved >= 2000);
		assertEquals(saved, cache.getItemPosition(EPISODE_1));
		assertEquals(CacheItem.State.PAUSED, cache.getItemState(EPISODE_1));
		host.settle(300);
		assertEquals(saved, player.getPosition());

		// Stop releases the media (hasMedia false, position -1), but the cache keeps the paused
		// position, which is why streaming again below resumes at or after it.
		shadowOf(episode).clickMenuItem(R.id.stop);
		host.runUntil(player::isStopped, 5000);
		assertFalse(player.hasMedia());
		assertEquals(-1, player.getPosition());
		assertEquals(CacheItem.State.STOPPED, cache.getItemState(EPISODE_1));
		assertEquals(saved, cache.getItemPosition(EPISODE_1));

		choose(0, R.string.audio_context_menu_stream);
		host.runUntil(player::isPlaying, 5000);
		assertTrue(player.getPosition() >= saved);

		// Rewind sets the cache position to 0 before any wait and broadcasts SEEK_POSITION 0; the
		// player keeps playing from near the start.
		shadowOf(episode).clickMenuItem(R.id.rewind);
		assertEquals(0, cache.getItemPosition(EPISODE_1));
		assertEquals(0, lastBroadcast("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
		host.runUntil(() -> player.getPosition() < 1000, 5000);
		assertTrue(player.isPlaying());
	}

	@Test
	public void playOnTheEpisodeScreenStreamsItsTrackAndKeepsTheCacheInStep() {
		// Episode 2 is opened without playing it first, so its screen shows play rather than
		// pause.
		Podcast26839_Episode episode = openEpisode(1);
		View play = episode.findViewById(R.id.play);
		host.runUntil(() -> play.getVisibility() == View.VISIBLE, 5000);
		play.performClick();
		host.runUntil(() -> episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE, 5000);
		assertTrue(player.isPlaying());
		// currentTrackIndex 1 shows the episode screen's play switches the service to the screen's
		// own track, not the list's current one.
		assertEquals(1, player.currentTrackIndex);
		assertEquals(CacheItem.State.STREAMING, cache.getItemState(EPISODE_2));
		host.runUntil(() -> cache.getItemPosition(EPISODE_2) >= 1000, 20000);
	}

	@Test
	public void nextAndPreviousOnTheListChangeTheCurrentTrack() {
		choose(0, R.string.audio_context_menu_stream);
		host.runUntil(player::isPlaying, 5000);

		// Next moves the service and the playlist to index 1 together, and the track left behind
		// is marked STOPPED in the cache.
		list.findViewById(R.id.next).performClick();
		host.runUntil(() -> player.isPlaying() && player.currentTrackIndex == 1, 5000);
		assertEquals(EPISODE_2, player.getCurrentItem().uri);
		assertEquals(1, lastBroadcast("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		assertEquals(CacheItem.State.STOPPED, cache.getItemState(EPISODE_1));

		list.findViewById(R.id.prev).performClick();
		host.runUntil(() -> player.isPlaying() && player.currentTrackIndex == 0, 5000);
		assertEquals(EPISODE_1, player.getCurrentItem().uri);
	}

	@Test
	public void nextWhileStoppedOnlyMovesTheCurrentTrack() {
		choose(0, R.string.audio_context_menu_stream);
		host.runUntil(player::isPlaying, 5000);
		list.findViewById(R.id.stop).performClick();
		host.runUntil(player::isStopped, 5000);

		// While stopped, next changes only the track: after a 300 ms settle the player is still
		// stopped and the newest STATE_CHANGED still says Stopped.
		list.findViewById(R.id.next).performClick();
		host.runUntil(() -> player.currentTrackIndex == 1, 5000);
		host.settle(300);
		assertTrue(player.isStopped());
		assertEquals(EPISODE_2, player.getCurrentItem().uri);
		assertEquals("Stopped", lastBroadcast("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
	}

	@Test
	public void withRepeatAllTheLastTracksEndStartsTheFirst() {
		// Repeat-all is set before playing LIVE, the last row; when its 1500 ms end, the index
		// wraps to 0 and LIVE's cache position is back at 0.
		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		choose(2, R.string.audio_context_menu_stream);
		host.runUntil(() -> player.isPlaying() && player.currentTrackIndex == 2, 5000);
		host.runUntil(() -> player.isPlaying() && player.currentTrackIndex == 0, 20000);
		assertEquals(EPISODE_1, player.getCurrentItem().uri);
		assertEquals(0, cache.getItemPosition(LIVE));
	}

	@Test
	public void withRepeatOffTheLastTracksEndStops() {
		// No repeat mode is chosen here, and the end of LIVE leaves the index at 2 with the player
		// and LIVE's cache item both stopped.
		choose(2, R.string.audio_context_menu_stream);
		host.runUntil(() -> player.isPlaying() && player.currentTrackIndex == 2, 5000);
		host.runUntil(player::isStopped, 20000);
		assertEquals(2, player.currentTrackIndex);
		assertEquals(CacheItem.State.STOPPED, cache.getItemState(LIVE));
	}

	@Test
	public void aSourceThatCannotBePreparedEndsInAnErrorShownInTheListTitle() {
		// A negative preparation delay means the shadow never finishes preparing by itself, so the
		// player stays in Preparing without media.
		media(EPISODE_2, new MediaInfo(45000, -1));
		List<ShadowMediaPlayer> created = new ArrayList<>();
		// Each MediaPlayer the service creates is recorded, so the error can be raised on the last
		// one, which is the player for episode 2.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created.add(shadow));
		choose(1, R.string.audio_context_menu_stream);
		host.runUntil(() -> player.getPlayerState() == AudioService.PlayerState.Preparing, 5000);
		host.settle(300);
		assertFalse(player.hasMedia());

		// The error is raised by hand; the list title then shows unable_to_play filled with the
		// episode title, and the same text travels in the ERROR broadcast.
		created.get(created.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		String message = list.getString(R.string.unable_to_play, "Episode 2: A Higher Note");
		host.runUntil(() -> message.equals(text(list, R.id.track_title)), 5000);
		assertEquals(message, lastBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertTrue(player.isStopped());
	}

	@Test
	public void aSourceThePlayerRefusesEndsInAnError() {
		// addException makes setting this data source throw, so the failure comes before
		// preparing, yet the same title message appears and the index stays on the failed track.
		ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE_2), new IOException("refused"));
		choose(1, R.string.audio_context_menu_stream);
		String message = list.getString(R.string.unable_to_play, "Episode 2: A Higher Note");
		host.runUntil(() -> message.equals(text(list, R.id.track_title)), 5000);
		assertTrue(player.isStopped());
		assertEquals(1, player.currentTrackIndex);
	}

	@Test
	public void pauseWhilePreparingHoldsTheTrackUntilPlay() {
		// A 1000 ms preparation delay leaves time to press pause while Preparing; once preparation
		// ends the player holds media but stays paused at 0 until play is pressed.
		media(EPISODE_1, new MediaInfo(30000, 1000));
		choose(0, R.string.audio_context_menu_stream);
		host.runUntil(() -> player.getPlayerState() == AudioService.PlayerState.Preparing, 5000);
		list.findViewById(R.id.pause).performClick();
		host.runUntil(player::hasMedia, 20000);
		assertTrue(player.isPaused());
		assertEquals(0, player.getPosition());

		list.findViewById(R.id.play).performClick();
		host.runUntil(() -> player.isPlaying() && player.getPosition() > 0, 5000);
	}

	@Test
	public void aDownloadedCopyIsPlayedInsteadOfTheStream() throws Exception {
		// The downloaded copy must exist in the cache directory with its own media info, and the
		// cache item must carry its path and the downloaded flag before the play entry (not
		// stream) is chosen; the item's state is then PLAYING instead of STREAMING.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "episode1.wav");
		assertTrue(file.createNewFile());
		String path = file.getPath();
		media(path, new MediaInfo(30000, 100));
		cache.setItemPath(EPISODE_1, path);
		cache.setItemDownloaded(EPISODE_1, true);
		choose(0, R.string.audio_context_menu_play);
		host.runUntil(player::isPlaying, 5000);
		assertTrue(player.isPlayingFromCache());
		assertFalse(player.isStreaming());
		assertEquals(CacheItem.State.PLAYING, cache.getItemState(EPISODE_1));
	}

	private static void media(String source, MediaInfo info) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
	}

	/** Builds the row's context menu as a long press does, and picks the entry with that title. */
	private void choose(int index, int titleRes) {
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		rows.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++) {
			// The title is compared as text, and when several entries share it the last one wins;
			// if none matches, the assertion fails with the missing title.
			if (list.getString(titleRes).contentEquals(menu.getItem(i).getTitle())) chosen = menu.getItem(i);
		}
		assertNotNull(list.getString(titleRes) + " is not in the menu", chosen);
		// The chosen item goes straight to the activity's context-item handler, the same call a
		// real selection reaches.
		list.onContextItemSelected(chosen);
	}

	/** Taps the row, and starts the episode screen it asks for. */
	private Podcast26839_Episode openEpisode(int index) {
		rows.findViewHolderForAdapterPosition(index).itemView.performClick();
		// The tap only records the start request; the episode screen is built from that intent, so
		// it gets exactly the extras the list sent.
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast26839_Episode.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Podcast26839_Episode.class, intent).setup().get();
	}

	/**
	 * Scans every broadcast recorded for the application and keeps the last one whose action
	 * matches, so the newest wins; the test fails if none was sent.
	 */
	private Intent lastBroadcast(String name) {
		Intent last = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ((BROADCAST + name).equals(intent.getAction())) last = intent;
		}
		assertNotNull(name + " was not broadcast", last);
		return last;
	}

	private String rowState(int index) {
		RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(index);
		// Returns an empty string when the row is not laid out, so a wait on the label keeps
		// waiting instead of throwing.
		return holder == null ? "" : text(holder.itemView, R.id.row_state);
	}

	private static String text(android.app.Activity activity, int id) {
		// The search starts at the decor view, so it covers every view in the window, not only the
		// content area.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
