/*
 * Exercises the list's track-info and set-as-sound entries against a local HttpServer on a free
 * port that serves a status page, whose body each test sets (null answers 404), and the episode
 * files, all filled with the same 20000 generated bytes, counting every fetch. Setup builds the
 * list, waits until the three rows are loaded, and rewrites each item's uri so it points at that
 * server. Tests then call choose() with an entry group and a row index and check the dialogs,
 * toasts, started services, ringtone broadcasts and MediaStore rows that follow. The server is
 * stopped after every test.
 */
package com.privotia.tariqhabibLmstNfsy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The list's track-info and set-as-sound entries, chosen through Podcast26839.onContextItemSelected
 * with the group and row ids its context menu would use, against a local podcast host.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Group ids of the notification-sound, info and download entries; the item id choose() sends
	 * alongside is the row index.
	 */
	private static final int NOTIFICATION = 2;
	private static final int INFO = 6;
	private static final int DOWNLOAD = 12;
	/**
	 * Prefix of SetRingtoneService's extra keys and broadcast actions.
	 */
	private static final String RINGTONE = "com.privotia.tariqhabibLmstNfsy.SetRingtoneService.";
	/**
	 * Multi-line texts in the dialogs are compared with this separator joining the lines.
	 */
	private static final String NL = System.getProperty("line.separator");

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Served for every episode path; the i * 7 fill makes a byte-for-byte compare catch truncation
	 * or reordering.
	 */
	private final byte[] audio = new byte[20000];
	/**
	 * Incremented on server threads and read on the test thread.
	 */
	private final AtomicInteger statusFetches = new AtomicInteger();
	private final AtomicInteger episodeFetches = new AtomicInteger();
	/**
	 * Read on a server thread, so the test's writes must be visible there; the first test expects
	 * 5 and 4 in the current-listeners line, status 1 as online, 9 as peak, 32 as max and 128 as
	 * bitrate.
	 */
	private volatile String statusPage = "<html><body>5,1,9,32,4,128,Live test tone</body></html>";
	private HttpServer server;
	private String base;
	private ServiceHost host;
	private ActivityController<Podcast26839> controller;
	private Podcast26839 list;

	@Before
	public void openList() throws IOException {
		for (int i = 0; i < audio.length; i++) audio[i] = (byte) (i * 7);
		// Port 0 lets the system pick a free port; base is built from the one it chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			statusFetches.incrementAndGet();
			String page = statusPage;
			if (page == null) send(exchange, 404, "text/plain", "Not found".getBytes(UTF_8));
			else send(exchange, 200, "text/html; charset=utf-8", page.getBytes(UTF_8));
		});
		server.createContext("/episodes/", exchange -> {
			episodeFetches.incrementAndGet();
			send(exchange, 200, "audio/wav", audio);
		});
		// A thread pool lets an episode download and a status request be served at once.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		host = new ServiceHost();
		controller = Robolectric.buildActivity(Podcast26839.class).setup();
		list = controller.get();
		RecyclerView rows = list.findViewById(R.id.recycler);
		// Also waiting for the load to finish keeps a late load from replacing the items rewritten
		// below.
		host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3
				&& !Podcast26839_PlaylistManager.isLoading(app), 20000);
		host.settle(200);
		// The tracks name the stub podcast host's port; this server stands in for that host.
		List<AudioItem> items = ((PlaylistAdapter) rows.getAdapter()).playlist.items;
		for (int i = 0; i < items.size(); i++) {
			items.set(i, item(items.get(i).uri.replaceFirst("^http://[^/]+", base), items.get(i)));
		}
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void liveStreamInfoShowsProgressThenStatsFromTheStatusPage() {
		choose(INFO, 2);
		// Row 2 is the live stream; a progress dialog shows while its status page is fetched.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		Dialog info = infoDialog();
		// Title is the stream's title, a blank line, then the status page's song title.
		assertEquals("Live Stream" + NL + NL + "Live test tone", text(info, R.id.title_text));
		// Status 1 reads online; the current-listeners line takes 5 and 4, the first and fifth
		// fields.
		assertEquals(list.getString(R.string.metadata_status_online) + NL
				+ list.getString(R.string.metadata_current_listeners, 5, 4) + NL
				+ list.getString(R.string.metadata_peak_listeners, 9) + NL
				+ list.getString(R.string.metadata_max_listeners, 32) + NL
				+ list.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
		assertEquals(1, statusFetches.get());
	}

	@Test
	public void unreachableStatusPageShowsTheStreamWithoutStatsAndIsNotFetchedAgain() {
		statusPage = null;
		choose(INFO, 2);
		Dialog info = infoDialog();
		assertEquals("Live Stream", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(list.getResources().getStringArray(R.array.Podcast26839_track_descriptions)[2],
				text(info, R.id.description_text));
		assertEquals(1, statusFetches.get());

		info.dismiss();
		statusPage = "<html><body>5,1,9,32,4,128,Back</body></html>";
		choose(INFO, 2);
		info = infoDialog();
		assertEquals("Live Stream", text(info, R.id.title_text));
		// The failure is remembered: the second info shows without stats and the restored page is
		// never fetched.
		assertEquals(1, statusFetches.get());
	}

	@Test
	public void pageThatIsNotAStatusPageCountsAsAFailure() {
		// A page without the comma-separated fields is handled like an unreachable one.
		statusPage = "<html><body>Server is busy</body></html>";
		choose(INFO, 2);
		Dialog info = infoDialog();
		assertEquals("Live Stream", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void songTitleKeepsItsCommasAndEntitiesAndStatusZeroReadsOffline() {
		// The song title is the seventh field onward, so its comma stays, and its HTML entities
		// are decoded; status 0 reads offline.
		statusPage = "<html><body>3,0,7,32,2,64,Tom &amp; Jerry, &#34;Live&#34;</body></html>";
		choose(INFO, 2);
		Dialog info = infoDialog();
		assertEquals("Live Stream" + NL + NL + "Tom & Jerry, \"Live\"", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(list.getString(R.string.metadata_status_offline) + NL));
	}

	@Test
	public void onDemandEpisodeInfoShowsItsTitleAndDescription() {
		choose(INFO, 0);
		Dialog info = infoDialog();
		assertEquals("Episode 1: Tuning In", text(info, R.id.title_text));
		assertEquals(list.getResources().getStringArray(R.array.Podcast26839_track_descriptions)[0],
				text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		// On-demand episodes never fetch the status page.
		assertEquals(0, statusFetches.get());
	}

	@Test
	public void assetInfoStillFetchingWhenTheScreenRotatesIsShownByTheNewScreen() {
		List<AudioItem> items = ((PlaylistAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).playlist.items;
		// Row 0 now points at a path rather than the test server, so its info is still loading
		// when the activity is torn down.
		items.set(0, item("images/android-logo-mask.png", items.get(0)));
		choose(INFO, 0);
		Bundle state = new Bundle();
		// Tears the activity down while the info request is pending, saving state on the way.
		controller.pause().stop().saveInstanceState(state).destroy();
		// Robolectric's showDialog keeps no managed dialogs: they are saved here as Activity would.
		Bundle dialogs = new Bundle();
		// Keys are those Activity reads back for managed dialogs: the saved id list and one bundle
		// per id.
		dialogs.putIntArray("android:savedDialogIds", new int[] { 3 });
		dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
		state.putBundle("android:savedDialogs", dialogs);
		list = Robolectric.buildActivity(Podcast26839.class).setup(state).get();
		Dialog info = infoDialog();
		// The dialog that finally shows belongs to the recreated activity, not the destroyed one.
		assertEquals(list, info.getOwnerActivity());
		assertEquals("Episode 1: Tuning In", text(info, R.id.title_text));
	}

	@Test
	public void notificationEntryCopiesTheEpisodeIntoMediaStoreAndMakesItTheDefault() throws Exception {
		allowSounds();
		choose(NOTIFICATION, 0);
		// Peeks so the intent stays queued for the host's deliver() to hand to the service.
		Intent start = shadowOf(app).peekNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, start.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
		// Waits for either outcome, so an error ends the wait at once and is reported by the next
		// assertion.
		host.runUntil(() -> sent(RINGTONE + "RINGTONE_SET") + sent(RINGTONE + "ERROR") > 0, 15000);
		assertNull(errorMessage());

		// The new default notification sound must point at a MediaStore row holding exactly the
		// served bytes.
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		ContentResolver resolver = app.getContentResolver();
		try (InputStream in = resolver.openInputStream(sound)) {
			assertArrayEquals(audio, in.readAllBytes());
		}
		try (Cursor row = resolver.query(sound, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("Episode 1: Tuning In", column(row, MediaStore.MediaColumns.TITLE));
			assertEquals("episode1.wav", column(row, MediaStore.MediaColumns.DISPLAY_NAME));
			assertTrue(column(row, MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/"));
			assertTrue(column(row, MediaStore.MediaColumns.DATA).contains("/Notifications/"));
			// Marked as notification only, and no longer pending, so the insert was completed.
			assertEquals("1", column(row, MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
			assertEquals("0", column(row, MediaStore.Audio.AudioColumns.IS_RINGTONE));
			assertEquals("0", column(row, MediaStore.MediaColumns.IS_PENDING));
		}
	}

	@Test
	public void downloadedEpisodeIsCopiedFromTheCacheWithoutFetchingItAgain() throws Exception {
		allowSounds();
		AudioCacheService cache = host.service(AudioCacheService.class);
		String uri = base + "/episodes/episode1.wav";
		choose(DOWNLOAD, 0);
		host.runUntil(() -> cache.hasFile(uri), 15000);
		// The download is the one and only fetch of the episode.
		assertEquals(1, episodeFetches.get());

		choose(NOTIFICATION, 0);
		host.runUntil(() -> sent(RINGTONE + "RINGTONE_SET") + sent(RINGTONE + "ERROR") > 0, 15000);
		assertNull(errorMessage());
		// Setting the sound after the download does not fetch the episode again.
		assertEquals(1, episodeFetches.get());
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		try (InputStream in = app.getContentResolver().openInputStream(sound)) {
			assertArrayEquals(audio, in.readAllBytes());
		}
	}

	@Test
	public void liveStreamOrMissingItemGetsItsErrorToastAndNoServiceStarts() throws Exception {
		allowSounds();
		// Row 2 is live, so it cannot become a sound; the toast names the notification sound type.
		choose(NOTIFICATION, 2);
		assertEquals(list.getString(R.string.unable_to_set_live_stream, list.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		// Row 7 does not exist.
		choose(NOTIFICATION, 7);
		assertEquals(list.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		// Neither case queued a start of any service.
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void episodeThatCannotBeFetchedIsAnsweredWithErrorAndChangesNothing() {
		// Started directly rather than through the list; /gone.mp3 matches no context, so the
		// server answers 404.
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(RINGTONE + "AUDIO_ITEM", item(base + "/gone.mp3", AudioItem.empty()))
				.putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		app.startService(intent);
		host.runUntil(() -> sent(RINGTONE + "ERROR") > 0, 15000);
		String message = errorMessage();
		assertTrue(message, message.startsWith("Unable to set the " + app.getString(R.string.notification_sound)));
		assertTrue(message, message.contains("404"));
		assertEquals(0, sent(RINGTONE + "RINGTONE_SET"));
		// Nothing was inserted into MediaStore and no default was set.
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	/** Storage mounted and writable, as the user's grants and the device would have it. */
	private void allowSounds() throws ReflectiveOperationException {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// This app's list menu never offers the sound entries; offering them is what sets this flag.
		Field offered = Podcast26839.class.getDeclaredField("pendingNotification");
		offered.setAccessible(true);
		offered.setBoolean(list, true);
	}

	/**
	 * Calls the handler directly with the item id set to the row index, so no menu or dialog is
	 * involved.
	 */
	private void choose(int group, int index) {
		RoboMenuItem entry = new RoboMenuItem(index);
		entry.setGroupId(group);
		list.onContextItemSelected(entry);
	}

	/**
	 * Waits for a showing dialog that has title_text, which skips the progress dialog shown first.
	 */
	private Dialog infoDialog() {
		host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 15000);
		return ShadowDialog.getLatestDialog();
	}

	private static String column(Cursor row, String name) {
		return row.getString(row.getColumnIndexOrThrow(name));
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Copies title, description and type onto a new uri; other fields of like are left out.
	 */
	private static AudioItem item(String uri, AudioItem like) {
		AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
		builder.uri = uri;
		builder.title = like.title;
		builder.description = like.description;
		builder.type = like.type;
		return builder.build();
	}

	/**
	 * Counts every broadcast with this action so far; the list is locked while read because other
	 * threads may add to it.
	 */
	private int sent(String action) {
		int count = 0;
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		synchronized (broadcasts) {
			for (Intent intent : broadcasts) {
				if (action.equals(intent.getAction())) count++;
			}
		}
		return count;
	}

	/**
	 * Returns the message of the last error broadcast, or null when there is none.
	 */
	private String errorMessage() {
		String message = null;
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		synchronized (broadcasts) {
			for (Intent intent : broadcasts) {
				if ((RINGTONE + "ERROR").equals(intent.getAction())) {
					message = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.ERROR_MESSAGE");
				}
			}
		}
		return message;
	}

	/**
	 * Declares the exact body length; closing the body stream ends the exchange.
	 */
	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
