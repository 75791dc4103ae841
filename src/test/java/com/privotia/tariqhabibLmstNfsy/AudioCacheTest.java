/*
 * Robolectric end-to-end tests of the episode download cache. Each test opens an episode screen on
 * a three-track playlist, presses play or picks a context menu entry, and waits through
 * ServiceHost for cache states, broadcasts, status text or files. The local server offers a normal
 * episode whose second half the gate can hold back, an HTML page named like an mp3, and a response
 * cut to half its declared length. This lets success, cancelling, refusal and truncation each be
 * produced on demand. Directory listings taken before and after prove that no partial file
 * survives, and the save tests start a second ServiceHost to see what a fresh AudioCacheService
 * loads.
 */
package com.privotia.tariqhabibLmstNfsy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download cache through the episode and list screens and the real services, with a local
 * HTTP server as the podcast host and ServiceHost as the system.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Context menu item ids the episode screen is expected to offer; contextMenu fails the test if
	 * an id is missing.
	 */
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int DELETE = 19;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * 96 KiB, so the 48 KiB half sent at once leaves the download visibly part-way while the rest
	 * is held back.
	 */
	private final byte[] audio = new byte[96 * 1024];
	/**
	 * Opened by a test, or by tearDown, to let the held-back part of the episode through.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * Every data source the shadow media player was asked about, in order; the last one is what
	 * was played.
	 */
	private final List<DataSource> played = new CopyOnWriteArrayList<>();
	/**
	 * Set on the test thread and read by server threads, hence volatile.
	 */
	private volatile boolean gated;
	private HttpServer server;
	private ServiceHost host;
	private String episodeUri;
	private String pageUri;
	private String brokenUri;

	@Before
	public void setUp() throws IOException {
		// The fixed seed gives the same bytes on every run, and random content makes any misplaced
		// offset fail the byte comparison.
		new Random(7).nextBytes(audio);
		// Port 0 picks a free port, which is read back to build the URLs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/episode.mp3", this::serveAudio);
		// Status 200 with an HTML content type under an .mp3 name, for the refused-download test.
		server.createContext("/page.mp3", exchange -> {
			byte[] page = "<html><body>Not here</body></html>".getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		// Declares the full length but sends only half before closing, so the client hits end of
		// stream early.
		server.createContext("/broken.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, audio.length);
			exchange.getResponseBody().write(audio, 0, audio.length / 2);
			exchange.getResponseBody().flush();
			exchange.close();
		});
		// A pool of threads, so a held-back episode response does not block other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		episodeUri = base + "/episode.mp3";
		pageUri = base + "/page.mp3";
		brokenUri = base + "/broken.mp3";
		// StorageChecker allows downloads only while external storage reports mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Download-first mode makes play fetch the whole file into the cache before playback.
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
				.putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
		// Every source gets a 600000 ms duration, so the shadow player can start any of them.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(600000, 0);
		});
		host = new ServiceHost();
	}

	@After
	public void tearDown() {
		// Releases any server thread still trickling bytes before the server stops.
		gate.countDown();
		server.stop(0);
	}

	/** Half the file, then (when gated) a byte every 100 ms until the test opens the gate, then the rest. */
	private void serveAudio(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, audio.length);
		try {
			OutputStream out = exchange.getResponseBody();
			int done = audio.length / 2;
			out.write(audio, 0, done);
			out.flush();
			// While gated, sends one byte every 100 ms until the gate opens, but always keeps the
			// last byte back. Of 98304 bytes, the first 49152 go at once and at most 49151 more
			// trickle, so a gated download never completes on its own.
			while (gated && !gate.await(100, TimeUnit.MILLISECONDS) && done < audio.length - 1) {
				out.write(audio[done++]);
				out.flush();
			}
			// Sends the remainder, which is always at least one byte.
			out.write(audio, done, audio.length - done);
		} catch (IOException | InterruptedException e) {
			// the client went away
		} finally {
			exchange.close();
		}
	}

	@Test
	public void playInDownloadFirstModeDownloadsShowsProgressThenDownloadedAndPlaysTheCachedFile() throws IOException {
		gated = true;
		Podcast26839_Episode episode = openEpisode(0).get();
		List<String> shown = watchStatus(episode);
		ProgressBar bar = episode.findViewById(R.id.download_progress);
		AudioCacheService cache = host.service(AudioCacheService.class);

		episode.findViewById(R.id.play).performClick();
		// Progress above zero but below the maximum shows the bar mid-download.
		host.runUntil(() -> bar.getVisibility() == View.VISIBLE && bar.getProgress() > 0, 10000);
		assertTrue(bar.getProgress() < bar.getMax());
		assertEquals(CacheItem.State.DOWNLOADING, cache.getItemState(episodeUri));

		gate.countDown();
		AudioService player = host.service(AudioService.class);
		host.runUntil(player::isPlaying, 10000);
		String path = cache.getItemPath(episodeUri);
		assertTrue(cache.hasFile(episodeUri));
		// The cached file must match the served bytes exactly.
		assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
		assertTrue(player.isPlayingFromCache());
		// The last source played is the cached file's path, not the URL.
		assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));
		assertEquals(View.GONE, bar.getVisibility());
		int progress = -1;
		// Finds the first "Downloading … of …" status; a "Downloaded" status must come after it.
		for (int i = 0; i < shown.size() && progress < 0; i++) {
			if (shown.get(i).matches("Downloading .+ of .+")) progress = i;
		}
		assertTrue(shown.toString(), progress >= 0 && shown.lastIndexOf("Downloaded") > progress);
		assertEquals("Playing", statusText(episode));
	}

	@Test
	public void cancelDuringADownloadEndsItCancelledWithNoFileLeft() {
		gated = true;
		Podcast26839_Episode episode = openEpisode(0).get();
		AudioCacheService cache = host.service(AudioCacheService.class);
		List<String> before = files(cache);
		episode.findViewById(R.id.play).performClick();
		host.runUntil(() -> cache.getItemState(episodeUri) == CacheItem.State.DOWNLOADING, 10000);
		// Waits until a partial file is on disk, so the cancel has something to clean up.
		host.runUntil(() -> files(cache).size() > before.size(), 10000);

		contextMenu(episode, CANCEL_DOWNLOAD);
		host.runUntil(() -> cache.getItemState(episodeUri) == CacheItem.State.CANCELLED, 10000);
		assertEquals("Download cancelled", statusText(episode));
		// Cancelling removes the partial file, leaving the listing exactly as before.
		assertEquals(before, files(cache));
		assertFalse(cache.hasFile(episodeUri));
	}

	@Test
	public void deleteOnADownloadedEpisodeRemovesTheFileAndTheEpisodeScreenSaysSo() {
		Podcast26839_Episode episode = openEpisode(0).get();
		AudioCacheService cache = host.service(AudioCacheService.class);
		episode.findViewById(R.id.play).performClick();
		host.runUntil(host.service(AudioService.class)::isPlaying, 10000);
		File file = new File(cache.getItemPath(episodeUri));
		assertTrue(file.exists());

		contextMenu(episode, DELETE);
		host.runUntil(() -> "Deleted".equals(statusText(episode)), 10000);
		assertFalse(file.exists());
		assertFalse(cache.hasFile(episodeUri));
		assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDeleteThatEndsAfterTheCacheServiceIsDestroyedStillReportsIt() {
		Podcast26839_Episode episode = openEpisode(0).get();
		AudioCacheService cache = host.service(AudioCacheService.class);
		episode.findViewById(R.id.play).performClick();
		host.runUntil(host.service(AudioService.class)::isPlaying, 10000);
		File file = new File(cache.getItemPath(episodeUri));

		contextMenu(episode, DELETE);
		// Destroys the service while the delete may still be running; the DELETED broadcast must
		// still arrive.
		cache.onDestroy();
		host.runUntil(() -> sent("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.DELETED") > 0, 10000);
		assertFalse(file.exists());
	}

	@Test
	public void aRefusedDownloadShowsItsErrorOnBothScreens() {
		Podcast26839 list = Robolectric.buildActivity(Podcast26839.class).setup().get();
		RecyclerView rows = list.findViewById(R.id.recycler);
		host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0, 30000);
		Podcast26839_Episode episode = openEpisode(1).get();
		AudioCacheService cache = host.service(AudioCacheService.class);
		List<String> before = files(cache);

		episode.findViewById(R.id.play).performClick();
		// The toast text is matched against the MIME-type error built for "text/html", and the
		// episode status must wrap that same message.
		String message = app.getString(R.string.download_error_mime_type, "text/html");
		host.runUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()), 10000);
		host.settle(300);
		assertEquals(app.getString(R.string.error_message, message), statusText(episode));
		assertEquals(CacheItem.State.ERROR, cache.getItemState(pageUri));
		assertFalse(cache.hasFile(pageUri));
		assertEquals(before, files(cache));
	}

	@Test
	public void theCacheIsSavedWhenTheEpisodeScreenStopsAndLoadedByANewAudioCacheService() {
		ActivityController<Podcast26839_Episode> controller = openEpisode(0);
		AudioCacheService cache = host.service(AudioCacheService.class);
		AudioService player = host.service(AudioService.class);
		controller.get().findViewById(R.id.play).performClick();
		host.runUntil(player::isPlaying, 10000);
		// Lets playback run so the saved position is above zero.
		host.settle(1500);
		controller.get().findViewById(R.id.pause).performClick();
		// Waits until the item is PAUSED and the player has stopped before reading the position.
		host.runUntil(() -> cache.getItemState(episodeUri) == CacheItem.State.PAUSED && !player.isPlaying(), 5000);
		int position = cache.getItemPosition(episodeUri);
		String path = cache.getItemPath(episodeUri);
		assertTrue("position " + position, position > 0);

		// Stopping the episode screen triggers the save, which is seen through the SAVED
		// broadcast.
		controller.pause().stop();
		host.runUntil(() -> sent("com.privotia.tariqhabibLmstNfsy.AudioCacheSaver.broadcast.SAVED") > 0, 5000);

		// Clears old broadcasts so openEpisode waits for the new service's LOADED, not the first
		// one's.
		shadowOf(app).clearBroadcastIntents();
		// A new host yields new service instances; assertNotSame below confirms the cache was
		// reloaded rather than reused.
		host = new ServiceHost();
		openEpisode(0);
		AudioCacheService loaded = host.service(AudioCacheService.class);
		assertNotSame(cache, loaded);
		assertEquals(CacheItem.State.PAUSED, loaded.getItemState(episodeUri));
		assertEquals(position, loaded.getItemPosition(episodeUri));
		assertTrue(loaded.hasFile(episodeUri));
		assertEquals(path, loaded.getItemPath(episodeUri));
	}

	@Test
	public void aDownloadCutShortEndsInErrorWithNoFileLeft() {
		Podcast26839_Episode episode = openEpisode(2).get();
		List<String> shown = watchStatus(episode);
		AudioCacheService cache = host.service(AudioCacheService.class);
		List<String> before = files(cache);
		episode.findViewById(R.id.play).performClick();
		host.runUntil(() -> cache.getItemState(brokenUri) == CacheItem.State.ERROR, 10000);
		// The error must also reach the status line as text beginning "Error: ".
		host.runUntil(() -> shown.stream().anyMatch(text -> text.startsWith("Error: ")), 5000);
		assertFalse(cache.hasFile(brokenUri));
		assertEquals(before, files(cache));
	}

	@Test
	public void aDownloadUnderWayWhenTheCacheIsSavedIsQueuedAgainWhenLoaded() {
		gated = true;
		ActivityController<Podcast26839_Episode> controller = openEpisode(0);
		AudioCacheService cache = host.service(AudioCacheService.class);
		controller.get().findViewById(R.id.play).performClick();
		host.runUntil(() -> cache.getItemState(episodeUri) == CacheItem.State.DOWNLOADING, 10000);
		// The gate is still closed, so the download is in progress when the cache is saved.
		controller.pause().stop();
		host.runUntil(() -> sent("com.privotia.tariqhabibLmstNfsy.AudioCacheSaver.broadcast.SAVED") > 0, 5000);

		shadowOf(app).clearBroadcastIntents();
		host = new ServiceHost();
		openEpisode(0);
		// An item saved mid-download is loaded back as QUEUED, not DOWNLOADING.
		assertEquals(CacheItem.State.QUEUED, host.service(AudioCacheService.class).getItemState(episodeUri));
	}

	/** Opens the episode screen on a track of a playlist served here, once its cache has loaded. */
	private ActivityController<Podcast26839_Episode> openEpisode(int track) {
		// Track order sets the indices the tests pass: 0 is the episode, 1 the HTML page, 2 the
		// cut-short file.
		Playlist playlist = new Playlist.PlaylistExpander("cache-test", "Cache test").addTracks(
				new String[] { episodeUri, pageUri, brokenUri }, new String[] { "Episode", "Page", "Broken" },
				new String[] { "An episode", "A web page", "Cut short" }, new String[] { "FILE", "FILE", "FILE" }).build();
		Podcast26839_PlaylistManager.setCurrentPlaylist(playlist);
		ActivityController<Podcast26839_Episode> controller = Robolectric.buildActivity(Podcast26839_Episode.class,
				new Intent(app, Podcast26839_Episode.class).putExtra("TRACK_INDEX", track)).setup();
		// Waits for the cache to finish loading, so state queries made right after opening are
		// meaningful; any LOADED broadcast since the last clear counts.
		host.runUntil(() -> sent("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.LOADED") > 0, 5000);
		return controller;
	}

	/** Long-press menu of the episode's play controls: checks the entry is offered and chooses it. */
	private static void contextMenu(Activity activity, int itemId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// The play buttons view is the menu's target, with no extra menu info.
		activity.onCreateContextMenu(menu, activity.findViewById(R.id.buttons), null);
		MenuItem item = menu.findItem(itemId);
		assertNotNull("context menu entry " + itemId, item);
		activity.onContextItemSelected(item);
	}

	private int sent(String action) {
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		int count = 0;
		// Locked while counting, since services may record broadcasts from other threads.
		synchronized (broadcasts) {
			for (Intent intent : broadcasts) {
				if (action.equals(intent.getAction())) count++;
			}
		}
		return count;
	}

	private static List<String> files(AudioCacheService cache) {
		// A missing directory gives an empty list; sorting makes before-and-after comparisons
		// ignore listing order.
		String[] names = new File(cache.getCacheDirectory()).list();
		List<String> list = names != null ? new ArrayList<>(Arrays.asList(names)) : new ArrayList<>();
		Collections.sort(list);
		return list;
	}

	private static String statusText(Activity activity) {
		return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
	}

	private static List<String> watchStatus(Activity activity) {
		List<String> shown = new ArrayList<>();
		((TextView) activity.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps every status as it appears, so short-lived ones can be checked after they
				// have been replaced.
				shown.add(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		return shown;
	}
}
