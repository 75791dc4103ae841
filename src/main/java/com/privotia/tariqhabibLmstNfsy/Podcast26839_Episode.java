/*
 * Shows one podcast episode from a playlist and controls its playback and download. onStart binds
 * to AudioService for playback and to AudioCacheService for downloads, saved positions and
 * per-file states, and registers three broadcast receivers; onStop saves the cache, unbinds and
 * unregisters them. When a service connects, its callback reconciles the activity's playlist with
 * the one the service holds and refreshes the seek bar, buttons and menus. User actions send
 * intents or direct calls to the services, and the receivers update the status text, seek bar and
 * menu items from the services' replies. Calls go to a bound service directly, and otherwise
 * through an intent that starts the service.
 */
package com.privotia.tariqhabibLmstNfsy;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast26839_Episode extends AndromoActivity {

	/**
	 * Used only to post the delayed status refresh after a cache file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent is reachable under
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Gates the Download and Download-and-play context items and the download, cancel and delete
	 * options items in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Index of the shown track in playlist, or -1 when none is loaded. loadTrack sets it only
	 * after getItem returns an item, so a bad index leaves the previous value. It is saved under
	 * "Track" in onSaveInstanceState.
	 */
	private int trackIndex = -1;
	/**
	 * May be swapped for the service's own playlist object when onServiceConnected finds the two
	 * are the same list, so current index and playback state are read from the service.
	 */
	private Playlist playlist;
	/**
	 * Starts as STREAM and is replaced in onStart from the podcast preferences. The play button
	 * and the Play context item pass it to startPlayback; the Stream item always passes STREAM.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	/**
	 * Flipped on each blink tick; the next tick shows the current time when true and hides it when
	 * false.
	 */
	private boolean blinkVisible;
	/**
	 * Local ids for the context menu; onContextItemSelected switches on them and passes any other
	 * id to the superclass.
	 */
	private static final int CONTEXTMENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXTMENU_DOWNLOAD = 12;
	private static final int CONTEXTMENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXTMENU_STREAM = 14;
	private static final int CONTEXTMENU_PLAY = 15;
	private static final int CONTEXTMENU_PAUSE = 16;
	private static final int CONTEXTMENU_STOP = 17;
	private static final int CONTEXTMENU_REWIND = 18;
	private static final int CONTEXTMENU_DELETE = 19;
	/**
	 * Name under which the cache service keeps its state. It is queued when the cache service
	 * connects, saved in onStop, and matched against LOADED broadcasts before the download menu is
	 * refreshed.
	 */
	private static final String CACHE_FILENAME = "Podcast26839_cache.dat";
	/**
	 * These four references are taken from the inflated menu in onCreateOptionsMenu and stay null
	 * until then, so every refresh method checks them first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service. If get() yields null, nothing is
			// marked bound and the rest of the callback is skipped.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService != null) {
				serviceBound = true;
				syncPlaybackUi();
				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// The service has no playlist yet, so it is handed this one, with the same
					// player type 2 that every play intent carries.
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else {
						// The same list is already loaded in the service, so the activity adopts
						// the service's object; indexes and playback state then match without
						// copying.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
						} else {
							// A different list replaces the service's only when the service is not
							// preparing, playing or paused, so playback from another list is not
							// cut off.
							if ((servicePlaylist.playbackState != AudioService.PlayerState.Preparing) && (servicePlaylist.playbackState != AudioService.PlayerState.Playing)
									&& (servicePlaylist.playbackState != AudioService.PlayerState.Paused)) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}
					supportInvalidateOptionsMenu();
					// Restarts the blinking time display when the service is paused on the very
					// track shown here, checked by both index and item identity.
					if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.playerState == AudioService.PlayerState.Paused)) {
						AudioItem item = playlist.getCurrentItem();
						if ((item != null) && item.isSameTrack(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				} else {
					// With no playlist of its own, the activity takes the service's list if the
					// service is using player type 2 and the list names this class as its detail
					// screen or hints at it, then loads the list's current track.
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
						String thisActivityClassName = getClass().getName();
						if (thisActivityClassName.equals(servicePlaylist.detailClassName) || thisActivityClassName.contains(servicePlaylist.activityClassHint)) {
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing audioService makes every later check fall back to the paths that run
			// without the service.
			serviceBound = false;
			audioService = null;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Unlike the audio connection, cacheBound is set even when the reference comes back
			// null.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// Queues the cache file named CACHE_FILENAME; the cache receiver answers a LOADED
				// broadcast carrying that name by refreshing the download menu.
				audioCacheService.queueFile(CACHE_FILENAME);
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshItemState(item.uri);
						boolean samePlaylist = false;
						if (audioService != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							// If the service is on this exact track, syncPlaybackUi already shows
							// its live position, so the stored position is restored only when it
							// is not.
							samePlaylist = playlist.isSamePlaylist(servicePlaylist) && (audioService.currentTrackIndex == trackIndex);
						}
						if (!samePlaylist) {
							restoreSavedPosition(item.uri);
						}
					}
					refreshDownloadMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
	/**
	 * Set together with bindService so onStart does not bind twice before the connection arrives;
	 * onStop clears it along with cacheBound.
	 */
	private boolean cacheBindRequested;
	/**
	 * Position of this podcast's screen in the activity class array, found in onCreate and used to
	 * name the parent in the analytics label.
	 */
	int parentIndex = -1;
	/**
	 * Each run flips the current time view between visible and invisible, which makes the time
	 * blink while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * When false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareVisible = false;
	private AudioService audioService;
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Last toolbar swatch colour, applied to the episode header and music control backgrounds.
	 */
	private int swatchColor;
	private View.OnClickListener playClickListener = new PlayClickListener();
	private View.OnClickListener pauseClickListener = new PauseClickListener();
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Default text and icon tint, kept until applyToolbarTextColor resolves a theme or status bar
	 * colour.
	 */
	private int toolbarTextColor = 0xDFFFFFFF;
	/**
	 * Looks up the seek bar lazily. Callers test the result and then use the seekBar field
	 * directly, which is safe only because this call has just filled it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = ((SeekBar)findViewById(R.id.seekbar));
		}
		return seekBar;
	}
	/**
	 * The cache service's state for the file wins unless the service is missing or reports NONE.
	 * For example, with DOWNLOADED in the cache and a PLAYING fallback, DOWNLOADED is shown; with
	 * NONE, PLAYING is shown.
	 */
	private CacheItem.State getEffectiveState(String file, CacheItem.State fallback) {
		CacheItem.State state = CacheItem.State.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getItemState(file);
		}
		if (state == CacheItem.State.NONE) {
			state = fallback;
		}
		return state;
	}
	/**
	 * A colour of -1 means resolve it from the toolbar_theme attribute. If that attribute is not
	 * found (0), the previous toolbarTextColor is kept. The result tints the play and pause icons
	 * and five text views.
	 */
	private void applyToolbarTextColor(int color) {
		if (color == -1) {
			int themeAttrRes = ThemeUtils.findThemeAttribute(this, R.attr.toolbar_theme);
			if (themeAttrRes != 0) {
				toolbarTextColor = ThemeUtils.toColorInt(ThemeUtils.resolveThemeColorRef(this, themeAttrRes));
			}
		} else {
			toolbarTextColor = color;
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setTextColor(toolbarTextColor);
		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null) statusTextView.setTextColor(toolbarTextColor);
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setTextColor(toolbarTextColor);
		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackTextView != null) trackTextView.setTextColor(toolbarTextColor);
		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateTextView != null) dateTextView.setTextColor(toolbarTextColor);
	}
	private void startAndBindService(Intent intent) {
		// Starting the service, not just binding it, keeps it running after this activity unbinds
		// in onStop.
		startService(intent);
		// A bind that is already in place will not call onServiceConnected again, so in that case
		// the UI is synced at once instead.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlaybackUi();
		}
	}
	/**
	 * Skips an id already in the menu, so an item is never added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleResId);
		}
	}
	/**
	 * STOPPED and READY clear the status line; every other state shows its label.
	 */
	private void showItemState(CacheItem.State state) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if ((state == CacheItem.State.STOPPED) || (state == CacheItem.State.READY)) {
				statusView.setText("");
			} else {
				statusView.setText(state.getLabel(this));
			}
		}
	}
	/**
	 * Does nothing without a playlist or a valid trackIndex. The service is first given this
	 * playlist and marked active. Local and resource items play at once. Remote items that are not
	 * live streams play from the cache copy if there is one, stream in STREAM mode, and otherwise
	 * are downloaded first with autoplay. Live streams get no action here.
	 */
	private void startPlayback(PlayMode mode) {
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistActive(true);
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				if (audioItem.isLocalFile() || audioItem.isResource()) {
					// Local audio is played directly
					Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.PLAYER_TYPE", 2);
					// Progress is in milliseconds (see the seek bar max set in loadTrack and
					// syncPlaybackUi), so playback starts where the bar sits, and the cache stores
					// the same value for restoreSavedPosition.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setItemPosition(audioItem.uri, seekPosition);
					}
					showItemState(CacheItem.State.PLAYING);
					startAndBindService(intent);
				} else if (!audioItem.type.isLiveStream() && audioItem.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.hasFile(audioItem.uri)) {
							// Play the copy in the download cache
							Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.SEEK_TO", seekPosition);
							audioCacheService.setItemPosition(audioItem.uri, seekPosition);
							// A cached copy exists, but if the service is already streaming this
							// same file the status says STREAMING, since that is what is playing.
							if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								showItemState(CacheItem.State.STREAMING);
							} else {
								showItemState(CacheItem.State.PLAYING);
							}
							startAndBindService(intent);
						} else if (mode == PlayMode.STREAM) {
							Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.SEEK_TO", seekPosition);
							audioCacheService.setItemPosition(audioItem.uri, seekPosition);
							if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
								showItemState(CacheItem.State.PLAYING);
							} else {
								showItemState(CacheItem.State.STREAMING);
							}
							// Reached only in DOWNLOAD mode when no cached copy exists; a file
							// already queued, downloading, downloaded or playing falls through
							// with no action.
							startAndBindService(intent);
						} else if (isDownloadable(audioItem.uri)) {
							// Download first, then play
							String uri = audioItem.uri;
							if ((uri != null) && (uri.length() > 0)) {
								if (StorageChecker.isAvailable()) {
									// The seek position is stored before the download so it is on
									// record for the playback that follows.
									audioCacheService.setItemPosition(audioItem.uri, getSeekPosition());
									// The third argument asks for playback when the download ends;
									// a false return means the download did not start.
									if (!audioCacheService.requestDownload(uri, false, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	/**
	 * Exactly one of the play and pause buttons is visible, and a tap on the whole buttons area
	 * does what the visible button does.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	/**
	 * False when the cache service is absent. Otherwise true for any state but QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING, for example NONE, CANCELLED, ERROR or STREAMING.
	 */
	private boolean isDownloadable(String file) {
		boolean downloadable = false;
		if (audioCacheService != null) {
			CacheItem.State state = audioCacheService.getItemState(file);
			if ((state != CacheItem.State.QUEUED) &&
					(state != CacheItem.State.DOWNLOADING) &&
					(state != CacheItem.State.DOWNLOADED) &&
					(state != CacheItem.State.PLAYING)) {
				downloadable = true;
			}
		}
		return downloadable;
	}
	/**
	 * Loads an item into the screen: text views, saved position, duration, menus, then the
	 * service's playback state. An index for which getItem returns null changes nothing,
	 * trackIndex included.
	 */
	private void loadTrack(int index) {
		if (playlist != null)  {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String date = "";
				String artist = "";
				String trackText = "";
				if ((item.dateText != null) && (item.dateText.length() > 0)) {
					// A parseable date is shown relative to now at minute resolution with
					// abbreviated units and month; otherwise the raw date text is shown as is.
					Date parsedDate = DateParser.parseDate(item.dateText);
					Date now = new Date();
					if (parsedDate != null) {
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.dateText;
					}
				}
				TextView textView;
				textView = (TextView)findViewById(R.id.title_text);
				if (textView != null) textView.setText(title);
				textView = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1) {
					if (playlist != null) {
						// The index is 1-based for display: trackIndex 0 in a 12-item list gives
						// the arguments 1 and 12.
						trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					}
				}
				if (textView != null) {
					if ((trackText == null) || (trackText.length() == 0)) {
						textView.setVisibility(View.GONE);
					} else {
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				textView = (TextView)findViewById(R.id.date_text);
				if (date != null) {
					if (date.length() > 0) {
						if (textView != null) {
							textView.setText(date);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				} else {
					if (textView != null) textView.setVisibility(View.GONE);
				}
				textView = (TextView)findViewById(R.id.description_text);
				if (textView != null) {
					if (description != null) {
						textView.setText(description);
					} else {
						textView.setText(getString(R.string.no_description));
					}
				}
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLineView != null) artistLineView.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}
				// The item state comes first, then the stored position; the stored position is
				// applied only when it is greater than 0.
				refreshItemState(item.uri);
				restoreSavedPosition(item.uri);
				if (item.durationSeconds > 0) {
					setTotalTime(FormatUtils.formatDuration(item.durationSeconds));
					if (getSeekBar() != null) {
						// The seek bar works in milliseconds, so a 1800-second episode gives a
						// maximum of 1,800,000.
						seekBar.setMax(item.durationSeconds * 1000);
					}
				}
				refreshGotoItem();
				refreshDownloadMenu();
				// Buttons, blinking and status follow the service's state at this moment; later
				// changes arrive through AudioServiceReceiver.
				if (audioService != null) {
					boolean playing = audioService.isPlaying();
					updatePlayPauseButtons(playing);
					AudioService.PlayerState playerState = audioService.getPlayerState();
					if (playerState == AudioService.PlayerState.Playing) {
						syncPlaybackUi();
						stopBlinking();
						CacheItem.State state = getEffectiveState(getCurrentFile(), CacheItem.State.PLAYING);
						showItemState(state);
					} else if (playerState == AudioService.PlayerState.Paused) {
						startBlinking();
						showItemState(CacheItem.State.PAUSED);
					} else if (playerState == AudioService.PlayerState.Stopped) {
						resetProgress();
						stopBlinking();
						// Use the cached item state if there is one, else STOPPED.
						CacheItem.State state = getEffectiveState(getCurrentFile(), CacheItem.State.STOPPED);
						showItemState(state);
					} else if (playerState == AudioService.PlayerState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							// Show the buffering message only if this is a stream track
							// and the audio is not in the Podcast download cache.
							if ((audioItem != null) && audioItem.isRemote() &&
									((audioCacheService == null) || (!audioCacheService.hasFile(audioItem.uri)))) {
								showStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				// The category is "Podcast (" plus the parent activity's name found from
				// parentIndex.
				AnalyticsTracker.trackEvent("Podcast (" + ActivityNames.getName(this, parentIndex) + ")", "Show Track", title);
			}
		}
	}
	/**
	 * True whenever the service holds the same list, whatever track it is on and whether or not it
	 * is playing.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	/**
	 * Counts a queued file as downloading as well as one in progress; false without the cache
	 * service.
	 */
	private boolean isDownloading(String file) {
		boolean downloading = false;
		if (audioCacheService != null) {
			CacheItem.State state = audioCacheService.getItemState(file);
			if ((state == CacheItem.State.QUEUED) ||
					(state == CacheItem.State.DOWNLOADING)) {
				downloading = true;
			}
		}
		return downloading;
	}
	/**
	 * Tests only that the service is positioned on the shown track of the same list, not that it
	 * is playing.
	 */
	private boolean isPlayingThisTrack() {
		return (audioService != null) &&
				(playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist())) &&
				(audioService.currentTrackIndex == trackIndex);
	}
	/**
	 * Null or empty names never match, even when getCurrentFile also returns an empty string.
	 */
	private boolean isCurrentFile(String file) {
		return (file != null) && (file.length() > 0) &&
				file.equals(getCurrentFile());
	}
	/**
	 * The cache records PAUSED before the PAUSE intent goes out. Nothing happens when the service
	 * is on another track or list.
	 */
	private void pausePlayback() {
		if (isPlayingThisTrack()) {
			if (audioCacheService != null) {
				audioCacheService.setItemState(getCurrentFile(), CacheItem.State.PAUSED);
			}
			Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	private void showStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(message);
		}
	}
	/**
	 * Without a seek bar, playback starts from 0.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}
	private void refreshItemState(String file) {
		if (audioCacheService != null) {
			CacheItem.State state = audioCacheService.getItemState(file);
			showItemState(state);
		}
	}
	/**
	 * Returns an empty string when there is no playlist.
	 */
	private String getCurrentFile() {
		String file = "";
		if (playlist != null) {
			file = playlist.getItem(trackIndex).uri;
		}
		return file;
	}
	/**
	 * A stored position of 0 or less leaves the seek bar and time text unchanged.
	 */
	private void restoreSavedPosition(String file) {
		if (audioCacheService != null) {
			int savedPosition = audioCacheService.getItemPosition(file);
			if ((savedPosition > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(savedPosition);
				setCurrentTime(FormatUtils.formatTime(savedPosition));
			}
		}
	}
	/**
	 * The item is meant to show when the service plays this list but its current index differs
	 * from the shown track. The menu is invalidated only when visibility actually changes.
	 */
	private void refreshGotoItem() {
		if (gotoCurrentItem != null) {
			boolean oldVisible = gotoCurrentItem.isVisible();
			boolean visible = ((audioService != null) && (trackIndex != -1) &&
					isServicePlayingPlaylist() &&
					((playlist == null) || (playlist.getCurrentIndex() != trackIndex)));
			if (oldVisible != visible) {
				gotoCurrentItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	/**
	 * Download and cancel are shown only for a remote file that is not in the cache, and delete
	 * only for one that is. Without the cache service or a playlist they are all hidden.
	 */
	private void refreshDownloadMenu() {
		if ((audioCacheService != null) && (playlist != null)) {
			String file = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// The two download items depend on this single test; delete tests cache membership on
			// its own.
			boolean remoteUncached = (audioItem != null) && audioItem.isRemote() && !audioCacheService.hasFile(file);
			boolean doInvalidate = false;
			if (downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();
				boolean visible = remoteUncached && isDownloadable(file);
				if (oldVisible != visible) {
					downloadItem.setVisible(visible);
					doInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				// Only an active DOWNLOADING state shows cancel here; a QUEUED file does not
				// count, unlike the isDownloading test in onPrepareOptionsMenu.
				boolean visible = remoteUncached && (audioCacheService.getItemState(file) == CacheItem.State.DOWNLOADING);
				if (oldVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					doInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				boolean visible = (audioItem != null) && audioItem.isRemote() && (audioCacheService.hasFile(getCurrentFile()));
				if (oldVisible != visible) {
					deleteItem.setVisible(visible);
					doInvalidate = true;
				}
			}
			// Every change is collected first, so the menu is invalidated at most once per call.
			if (doInvalidate) {
				supportInvalidateOptionsMenu();
			}
		} else {
			// Without a cache service or playlist, each visible item is hidden, and the menu is
			// invalidated only if one was visible.
			boolean doInvalidate = false;
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					doInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					doInvalidate = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					doInvalidate = true;
				}
			}
			if (doInvalidate) {
				supportInvalidateOptionsMenu();
			}
		}
	}
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	/**
	 * Puts the seek bar at 0 and the time at "0:00", used when the service stops or switches to
	 * another track.
	 */
	private void resetProgress() {
		// Reset seek bar
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	private void syncPlaybackUi() {
		// Looked up every time because onStop clears the seekBar field and the layout view must be
		// found again.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			boolean serviceIsPlayingThisTrack = false;
			Playlist servicePlaylist = audioService.getPlaylist();
			if ((playlist != null) && playlist.isSamePlaylist(servicePlaylist)) {
				if (audioService.currentTrackIndex == trackIndex) {
					serviceIsPlayingThisTrack = true;
				}
			}
			boolean hasMedia = audioService.hasMedia();
			// Live values are used only if the service has media loaded and is on this exact
			// track; otherwise the stored position for the item is shown.
			if (hasMedia && serviceIsPlayingThisTrack) {
				seekBar.setMax(audioService.getDuration());
				int seekProgress = audioService.getPosition();
				if (seekProgress > 0) {
					seekBar.setProgress(seekProgress);
					setCurrentTime(FormatUtils.formatTime(seekProgress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(FormatUtils.formatTime(duration));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Starts the one-second progress loop, which keeps posting itself for as long
					// as the service plays.
					seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			} else {
				// Show last known position
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				if ((audioCacheService != null) && (audioItem != null)) {
					int savedPosition = audioCacheService.getItemPosition(audioItem.uri);
					if (savedPosition > 0) {
						seekBar.setProgress(savedPosition);
						setCurrentTime(FormatUtils.formatTime(savedPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without a cache service or item, the bar goes to 0 but the time text is left
					// as it was.
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only changes made by the user are handled, so the progress updates set by
					// code do not loop back into a seek.
					if (fromUser && (audioService != null)) {
						boolean serviceIsPlayingThisList = false;
						boolean serviceIsPlayingThisTrack = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						if ((playlist != null) && playlist.isSamePlaylist(servicePlaylist)) {
							serviceIsPlayingThisList = true;
							if (audioService.currentTrackIndex == trackIndex) {
								serviceIsPlayingThisTrack = true;
							}
						}
						if (serviceIsPlayingThisList && serviceIsPlayingThisTrack) {
							// The service seeks only when it is on this track; otherwise the new
							// position is just stored and used by the next startPlayback, which
							// reads the seek bar.
							audioService.seekTo(progress);
						}
						setCurrentTime(FormatUtils.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setItemPosition(getCurrentFile(), progress);
						}
					}
				}
			});
			// The pause button shows only when the service is playing this exact track.
			updatePlayPauseButtons(audioService.isPlaying() && serviceIsPlayingThisTrack);
		}
	}
	/**
	 * The running flag keeps a second call from posting the task twice.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			BlinkTimer timer = blinkTimer;
			if (!timer.running) {
				timer.handler.postDelayed(timer.task, timer.interval);
				timer.running = true;
			}
		}
	}
	/**
	 * Does nothing if the current time view has never been looked up. Otherwise the time is left
	 * visible, whatever phase the blink was in.
	 */
	private void stopBlinking() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			BlinkTimer timer = blinkTimer;
			timer.handler.removeCallbacks(timer.task);
			timer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Updates the bar once a second while the service plays this track. It reschedules only while
	 * playing, so a pause gives one last update and then the loop ends. If the service is on
	 * another track, the loop keeps running without touching the bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null) {
				if (audioService != null) {
					boolean isPlayingOrPaused = audioService.isPlaying() || audioService.isPaused();
					if (isPlayingOrPaused) {
						boolean serviceIsPlayingThisList = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean serviceIsPlayingThisTrack = (serviceIsPlayingThisList) && (audioService.currentTrackIndex == trackIndex);
						if (serviceIsPlayingThisTrack) {
							int seekPosition = audioService.getPosition();
							if (seekPosition > 0) {
								seekBar.setProgress(seekPosition);
								setCurrentTime(FormatUtils.formatTime(seekPosition));
							} else {
								seekBar.setProgress(0);
								setCurrentTime("0:00");
							}
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
						}
					}
				}
			}
		}
	};
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playMode);
			// The label is fixed, unlike the parent-based label used in loadTrack.
			AnalyticsTracker.trackEvent("Podcast Episode", "Play", "Podcast26839");
		}
	}
	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast26839_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		// Asks the shared parent checker, under the "material" key, whether the parent screen can
		// be reached.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	/**
	 * Download actions call the bound cache service directly; without it they start the service
	 * with an intent carrying the file and an autoplay flag. Cancel needs the bound service. Play,
	 * Stream, Pause, Stop and Rewind act on the audio service.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case CONTEXTMENU_DOWNLOAD_AND_PLAY:
			if (audioCacheService != null) {
				boolean playNow = true;
				audioCacheService.requestDownload(getCurrentFile(), false, playNow);
			} else {
				// Download and play the file using AudioCacheService
				Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.AUTOPLAY", true);
				startService(intent);
			}
			AnalyticsTracker.trackEvent("Podcast Episode", "Play", "Podcast26839");
			result = true;
			break;
		case CONTEXTMENU_DOWNLOAD:
			if (audioCacheService != null) {
				boolean playNow = false;
				audioCacheService.requestDownload(getCurrentFile(), false, playNow);
			} else {
				// Download the file using AudioCacheService
				Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.AUTOPLAY", false);
				startService(intent);
			}
			result = true;
			break;
		case CONTEXTMENU_CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			result = true;
			break;
		case CONTEXTMENU_STREAM:
			startPlayback(PlayMode.STREAM);
			AnalyticsTracker.trackEvent("Podcast Episode", "Play", "Podcast26839");
			result = true;
			break;
		case CONTEXTMENU_PLAY:
			startPlayback(playMode);
			AnalyticsTracker.trackEvent("Podcast Episode", "Play", "Podcast26839");
			result = true;
			break;
		case CONTEXTMENU_PAUSE:
			// pausePlayback repeats this same test, so the check here only guards the call.
			if (isPlayingThisTrack()) {
				pausePlayback();
			}
			result = true;
			break;
		case CONTEXTMENU_STOP:
			// Stop goes to the service whenever it holds this list, even if it is on another
			// track.
			boolean serviceIsPlayingThisList = isServicePlayingPlaylist();
			if (serviceIsPlayingThisList) {
				Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			result = true;
			break;
		case CONTEXTMENU_REWIND:
			// Rewinds the service and clears the stored position of the list's current item, which
			// may not be the shown track; the seek bar resets only when the shown track is the one
			// playing.
			serviceIsPlayingThisList = isServicePlayingPlaylist();
			if (serviceIsPlayingThisList) {
				audioService.seekTo(0);
				if ((audioCacheService != null) && (playlist != null)) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setItemPosition(audioItem.uri, 0);
					}
				}
				if ((getSeekBar() != null) && isPlayingThisTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			result = true;
			break;
		case CONTEXTMENU_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
				Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			result = true;
			break;
		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Wires the play, pause and buttons-area clicks and context menus, finds parentIndex, restores
	 * the track from saved state, sets up the banner ad and the volume stream, and tints the
	 * toolbar text from the theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast26839_activity_title);
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		// Each name in the class array is prefixed with the package and a dot and compared with
		// this podcast's list class. For example, an entry "Podcast26839" at position 3 gives
		// parentIndex 3, and the labelled break ends both loops at once.
		if (parentIndex == -1) {
			int classNamesArrays[] = new int[] {
			R.array.activity_000_classes,
			};
			searchClassArrays:
			for (int i = 0, n = classNamesArrays.length; i < n; i++) {
				int classArrayResourceId = classNamesArrays[i];
				String[] classNames = getResources().getStringArray(classArrayResourceId);
				String packageName = getPackageName();
				packageName += ".";
				for (int j = 0; j < classNames.length; j++) {
					String classNameWithPackage = packageName + classNames[j];
					if ("com.privotia.tariqhabibLmstNfsy.Podcast26839".equals(classNameWithPackage)) {
						parentIndex = j;
						break searchClassArrays;
					}
				}
			}
		}
		// trackIndex is restored here even when the playlist is not yet known; onStart then loads
		// it.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1)) {
				loadTrack(trackIndex);
			}
		}
		if ((playlist != null) && (trackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast26839_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBannerAd(this, layout);
		// Makes the hardware volume keys adjust the media stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyToolbarTextColor to take the colour from the theme.
        applyToolbarTextColor(-1);
	}

	/**
	 * Builds the menu from the cache and audio service states each time it opens; without a bound
	 * cache service or a playlist only the header title is set. Remote files not yet cached get
	 * download, cancel and stream choices; local or cached files get play, pause and stop.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if ((audioCacheService != null) && (playlist != null)) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if ((audioItem != null) && audioItem.isRemote() &&
						(!audioCacheService.hasFile(getCurrentFile()))) {
					if (downloadEnabled && isDownloadable(getCurrentFile())) {
						addMenuItem(menu, CONTEXTMENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, CONTEXTMENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
					if (isDownloading(getCurrentFile())) {
						addMenuItem(menu, CONTEXTMENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}
					String file = getCurrentFile();
					boolean streamable = true;
					CacheItem.State state = CacheItem.State.NONE;
					if (audioCacheService != null) {
						state = audioCacheService.getItemState(file);
						// Streaming is not offered while the file is already streaming,
						// downloading, downloaded, playing or paused.
						if ((state == CacheItem.State.STREAMING) ||
								(state == CacheItem.State.DOWNLOADING) ||
								(state == CacheItem.State.DOWNLOADED) ||
								(state == CacheItem.State.PLAYING) ||
								(state == CacheItem.State.PAUSED)) {
							streamable = false;
						}
					}
					if (streamable) {
						addMenuItem(menu, CONTEXTMENU_STREAM, R.string.audio_context_menu_stream);
					}
					if (isPlayingThisTrack() && audioService.isPlaying()) {
						addMenuItem(menu, CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, CONTEXTMENU_STOP, R.string.audio_context_menu_stop);
					}
				} else {
					// Audio item is not remote or is already in the cache.
					if (audioService != null) {
						if (!isPlayingThisTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, CONTEXTMENU_PLAY, R.string.audio_context_menu_play);
						}
						if (isPlayingThisTrack() && audioService.isPlaying()) {
							addMenuItem(menu, CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause);
						}
						if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, CONTEXTMENU_STOP, R.string.audio_context_menu_stop);
						}
					} else {
						if (!isPlayingThisTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, CONTEXTMENU_PLAY, R.string.audio_context_menu_play);
						}
					}
				}
				// Rewind is offered whenever the seek bar is past 0, whether or not the service is
				// on this track.
				if ((seekBar != null) && (seekBar.getProgress() > 0)) {
					addMenuItem(menu, CONTEXTMENU_REWIND, R.string.audio_context_menu_rewind);
				}
				if (audioCacheService.hasFile(getCurrentFile())) {
					addMenuItem(menu, CONTEXTMENU_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The item references are kept so refreshGotoItem, refreshDownloadMenu and
		// onPrepareOptionsMenu can change their visibility later.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The superclass overload also gets the inflater and a flag.
		return super.onCreateOptionsMenu(inflater, menu,  true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * When the activity is reused, the new intent replaces the old one. The playlist is replaced
	 * only if the manager has one, and an index of -1 leaves the shown track as it was.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast26839_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex !=-1) {
				loadTrack(trackIndex);
			}
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
		// The shared text is "Title (artist, album, date) uri": for example, title "Ep 5", artist
		// "A", no album and a parseable date give "Ep 5 (A, <date>) uri". A date that cannot be
		// parsed is dropped, so with no artist or album the parentheses stay empty. The text is
		// wrapped in the listening_to string.
		case R.id.share:
		{
			String share;
			String title = getTitle().toString();
			String sharedText = "";
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String audioItemTitle = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String dateText = audioItem.dateText;
					boolean hasArtist = (artist != null) && (artist.length() > 0);
					boolean hasAlbum = (album != null) && (album.length() > 0);
					boolean hasDate = (dateText != null) && (dateText.length() > 0);
					if (hasArtist || hasAlbum || hasDate) {
						String artistDateText = audioItemTitle + " (";
					    if (hasArtist) {
					    	artistDateText = artistDateText + artist;
					    	if (hasAlbum) {
					    		artistDateText = artistDateText + ", " + album;
					    	}
					    	if (hasDate) {
					    		Date d = DateParser.parseDate(dateText);
					  		    if (d != null) {
					  		      artistDateText = artistDateText + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					  		    }
					    	}
					    } else if (hasAlbum) {
					    	artistDateText = artistDateText + album;
					    	if (hasDate) {
					            Date d = DateParser.parseDate(dateText);
					  		    if (d != null) {
					  		      artistDateText = artistDateText + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					  		    }
					    	}
					    } else if (hasDate) {
					        Date d = DateParser.parseDate(dateText);
					  		if (d != null) {
					  		      artistDateText = artistDateText + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					  		}
					    }
					    audioItemTitle = artistDateText + ")";
					}
					audioItemTitle = audioItemTitle + " ";
					audioItemTitle = audioItemTitle + audioItem.uri;
					sharedText = audioItemTitle;
				}
			} else {
				// With no playlist, the activity title is shared instead.
				sharedText = title;
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			share = getString(R.string.listening_to, sharedText) ;
			intent.putExtra(android.content.Intent.EXTRA_TEXT, share);
			startActivity(intent);
			processed = true;
			break;
		}
		case R.id.download:
			if (audioCacheService != null) {
				boolean playNow = false;
				audioCacheService.requestDownload(getCurrentFile(), false, playNow);
			} else {
				// Download the file using AudioCacheService
				Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.AUTOPLAY", false);
				startService(intent);
			}
			processed = true;
			break;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			processed = true;
			break;
		case R.id.stop:
			boolean serviceIsPlayingThisList = isServicePlayingPlaylist();
			if (serviceIsPlayingThisList) {
				Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			processed = true;
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				// -1 means the playlist has no current track.
				if (currentIndex != -1) {
					loadTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			processed = true;
			break;
		case R.id.rewind:
			serviceIsPlayingThisList = isServicePlayingPlaylist();
			if (serviceIsPlayingThisList) {
				audioService.seekTo(0);
				if ((audioCacheService != null) && (playlist != null)) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setItemPosition(audioItem.uri, 0);
					}
				}
				if ((getSeekBar() != null) && isPlayingThisTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			processed = true;
			break;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
				Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			processed = true;
			break;

		case R.id.preferences:
			Intent intent = new Intent(Podcast26839_Episode.this, PodcastPreferences.class);
			startActivity(intent);
			processed = true;
			break;
		default:
			processed = super.onOptionsItemSelected(item);
		}
		return processed;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Runs each time the menu is prepared and sets every visibility afresh, so it overrides
	 * whatever the refresh methods set. Download, cancel and delete also need downloadEnabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean serviceIsPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(serviceIsPlayingThisList && (currentIndex != -1) && (currentIndex != trackIndex));
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
			String file = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean remoteUncached = (audioItem != null) && audioItem.isRemote() && !audioCacheService.hasFile(file);
			if (downloadItem != null) {
				downloadItem.setVisible(remoteUncached && isDownloadable(file));
			}
			if (cancelDownloadItem != null) {
				// Unlike refreshDownloadMenu, cancel here shows for a QUEUED file as well as a
				// DOWNLOADING one.
				cancelDownloadItem.setVisible(remoteUncached && isDownloading(file));
			}
			if (deleteItem != null) {
				deleteItem.setVisible((audioItem != null) && audioItem.isRemote() && audioCacheService.hasFile(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate as the track to reload.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the track from the manager's current playlist, reads the play mode, binds both
	 * services, registers the receivers, and syncs the UI. The bindings are asynchronous, so this
	 * first syncPlaybackUi does nothing until onServiceConnected calls it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast26839_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the Audio Service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// Bound only, not started; the service is started later by the PLAY intents in
			// startPlayback.
			Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.audio.action.START", null, getApplicationContext(), AudioService.class);
	    	intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the Audio Cache Service
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Create the broadcast receivers
		if (audioServiceReceiver == null) {
			// Covers state, now-playing text, position, track and error broadcasts from the audio
			// service.
			IntentFilter intentFilter = new IntentFilter("com.privotia.tariqhabibLmstNfsy.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.privotia.tariqhabibLmstNfsy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.privotia.tariqhabibLmstNfsy.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.privotia.tariqhabibLmstNfsy.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.privotia.tariqhabibLmstNfsy.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (fileDownloaderReceiver == null) {
			// Covers progress, cancel and error broadcasts from the downloader; its DOWNLOADED
			// action has no handler in FileDownloaderReceiver.
			IntentFilter intentFilter = new IntentFilter("com.privotia.tariqhabibLmstNfsy.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.privotia.tariqhabibLmstNfsy.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.privotia.tariqhabibLmstNfsy.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.privotia.tariqhabibLmstNfsy.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			registerReceiver(fileDownloaderReceiver, intentFilter);
		}
		if (audioCacheReceiver == null) {
			// Covers every cache event that can change the status line or the download menu for
			// the shown file.
			IntentFilter intentFilter = new IntentFilter("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheReceiver, intentFilter);
		}
		syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Save the download cache back to the file system.
		if (audioCacheService != null) {
			audioCacheService.saveCache(CACHE_FILENAME);
		} else {
			Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FILENAME", CACHE_FILENAME);
			startService(intent);
		}
		// A bind that was requested but never connected is still unbound, and both flags are
		// cleared so onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Clearing these view references makes the next onStart look the views up again.
		statusView = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusbarColor) {
		// -1 means no swatch color, so the backgrounds are left alone. applyToolbarTextColor still
		// runs, and falls back to the theme for -1.
		if (toolbarColor != -1) {
		swatchColor = toolbarColor;
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
		if (linearLayout != null) {
			linearLayout.setBackgroundColor(swatchColor);
		}
		linearLayout = (LinearLayout)findViewById(R.id.episode_header);
		if (linearLayout != null) {
			linearLayout.setBackgroundColor(swatchColor);
		}
		}
		// The status bar colour, or -1 for the theme colour, becomes the tint of the toolbar text
		// and icons.
		applyToolbarTextColor(statusbarColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

    /**
     * STATE_CHANGED updates the UI only when the broadcast is for player type 2, the list's
     * current index is the shown track, and the broadcast item is that same track; any other state
     * change shows the stopped look. The other actions update position, follow track changes, or
     * show an error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privotia.tariqhabibLmstNfsy.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.STATE");
                int playerType = intent.getIntExtra("com.privotia.tariqhabibLmstNfsy.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.privotia.tariqhabibLmstNfsy.extra.CURRENT_ITEM");
                if ((playerType == 2) &&
                        (playlist != null) &&
                        (audioItem != null) &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        audioItem.isSameTrack(playlist.getCurrentItem())) {
                    // valueOf throws for a null or unknown state name.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                    boolean playing = (playerState == AudioService.PlayerState.Playing);
                    updatePlayPauseButtons(playing);
                    if (playerState == AudioService.PlayerState.Playing) {
                        syncPlaybackUi();
                        stopBlinking();
                        // Use the cached item state if there is one, else PLAYING.
                        CacheItem.State cacheState = getEffectiveState(getCurrentFile(), CacheItem.State.PLAYING);
                        showItemState(cacheState);
                    } else if (playerState == AudioService.PlayerState.Paused) {
                        startBlinking();
                        showItemState(CacheItem.State.PAUSED);
                    } else if (playerState == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        // Use the cached item state if there is one, else STOPPED.
                        CacheItem.State cacheState = getEffectiveState(getCurrentFile(), CacheItem.State.STOPPED);
                        showItemState(cacheState);
                    } else if (playerState == AudioService.PlayerState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            // Show the buffering message only if this is a stream track
                            // and the audio is not in the Podcast download cache.
                            if ((audioItem != null) && audioItem.isRemote() &&
                                    ((audioCacheService == null) || (!audioCacheService.hasFile(audioItem.uri)))) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // Once playback has started, the go-to-current item can change, so its
                    // visibility is rechecked.
                    if (playerState == AudioService.PlayerState.Playing) {
                        refreshGotoItem();
                    }
                } else {
                    // The service is busy with another track or list, so this screen shows a
                    // stopped track.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.privotia.tariqhabibLmstNfsy.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FILE");
                // Only broadcasts for the shown file move the bar; the position is also stored so
                // it survives leaving the screen.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.privotia.tariqhabibLmstNfsy.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setItemPosition(file, seekPosition);
                    }
                }
            } else if ("com.privotia.tariqhabibLmstNfsy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text changes.
            } else if ("com.privotia.tariqhabibLmstNfsy.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.privotia.tariqhabibLmstNfsy.extra.TRACK_INDEX", -1);
                // Follows the service to its new track unless it is the one already shown.
                if (trackIndex != Podcast26839_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            } else if ("com.privotia.tariqhabibLmstNfsy.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // The error state is shown only while the audio service is bound.
                    showItemState(CacheItem.State.ERROR);
                }
            }
        }
    }
    /**
     * Every event is for a single file, and only events for the shown file are handled; the
     * exception is LOADED, which is matched against CACHE_FILENAME instead.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FILENAME");
				if ((filename != null) && filename.equals(CACHE_FILENAME)) {
					refreshDownloadMenu();
				}
			} else if ("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String file = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI");
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentFile())) {
						refreshDownloadMenu();
					}
				}
			} else if ("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String file = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI");
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentFile())) {
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						refreshDownloadMenu();
						// With autoplay, the cache marks the file PLAYING, together with the
						// service's position if the service is on this file, and the PLAY intent
						// starts the service for the shown track.
						boolean autoplay = intent.getBooleanExtra("com.privotia.tariqhabibLmstNfsy.extra.AUTOPLAY", false);
						if (autoplay) {
							Intent audioPlayIntent = new Intent("com.privotia.tariqhabibLmstNfsy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							showItemState(CacheItem.State.PLAYING);
							if ((audioCacheService != null) && (playlist != null)) {
								// -1 means there is no service on this track to read a position
								// from, so only the state is stored.
								int servicePosition = -1;
								if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)) {
									servicePosition = audioService.getPosition();
								}
								if (servicePosition != -1) {
									audioCacheService.setItemStateAndPosition(file, servicePosition, CacheItem.State.PLAYING);
								} else {
									audioCacheService.setItemState(file, CacheItem.State.PLAYING);
								}
							}
							audioPlayIntent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.TRACK_INDEX", trackIndex);
					    	audioPlayIntent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.PLAYER_TYPE", 2);
					    	startAndBindService(audioPlayIntent);
						} else {
							// Without autoplay, DOWNLOADED is shown and stored, keeping the
							// service's position if it is on this file.
							showItemState(CacheItem.State.DOWNLOADED);
							if ((audioCacheService != null) && (playlist != null)) {
								int servicePosition = -1;
								if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)) {
									servicePosition = audioService.getPosition();
								}
								if (servicePosition != -1) {
									audioCacheService.setItemStateAndPosition(file, servicePosition, CacheItem.State.DOWNLOADED);
								} else {
									audioCacheService.setItemState(file, CacheItem.State.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.DELETED".equals(action)) {
				String file = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI");
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentFile())) {
						showStatusMessage(context.getString(R.string.status_deleted));
						// The "deleted" message stays for 4.5 seconds; after that the status shows
						// playing or paused from the service, or else the cache state, and the
						// menu is refreshed.
						if (handler != null) {
							handler.postDelayed
							(
									new Runnable()
									{
										public void run()
										{
										// Take the item's state from the audio service
										// if it is available, else from the cache.
										if (audioService != null) {
											if (audioService.isPlaying()) {
												showItemState(CacheItem.State.PLAYING);
											} else if (audioService.isPaused()) {
												showItemState(CacheItem.State.PAUSED);
											} else if (audioCacheService != null) {
												CacheItem.State state = audioCacheService.getItemState(getCurrentFile());
												showItemState(state);
											}
										} else if (audioCacheService != null) {
											CacheItem.State state = audioCacheService.getItemState(getCurrentFile());
											showItemState(state);
										}
										refreshDownloadMenu();
										}
									},
									4500
							);
						}
						Toast.makeText(Podcast26839_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI");
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentFile())) {
						showItemState(CacheItem.State.CANCELLED);
						refreshDownloadMenu();
					}
				}
			} else if ("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI");
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							showStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							showItemState(CacheItem.State.ERROR);
						}
						refreshDownloadMenu();
					}
				}
			} else if ("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FILE");
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentFile())) {
						String status = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.STATUS");
						if (status != null) {
							// valueOf throws for a status string that is not a CacheItem.State
							// name.
							CacheItem.State state = CacheItem.State.valueOf(status);
							showItemState(state);
							refreshDownloadMenu();
						}
					}
				}
			}
		}
	}

    /**
     * Handles downloader broadcasts for the shown file only: progress updates the status text and
     * progress bar, while cancel and error hide the bar and show the result. All three refresh the
     * download menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privotia.tariqhabibLmstNfsy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI");
                if ((file != null) && (file.length() > 0)) {
                    if (file.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("com.privotia.tariqhabibLmstNfsy.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.privotia.tariqhabibLmstNfsy.extra.TOTAL_BYTES", 0);
                        // With a known total, both byte counts go through toProgressUnits, and the
                        // bar is hidden once the value reaches the maximum. With an unknown total
                        // (0), only the byte count is shown as text.
                        if (totalBytes > 0) {
                            showStatusMessage(FormatUtils.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int value = FormatUtils.toProgressUnits(progressBytes);
                            int maximum = FormatUtils.toProgressUnits(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(maximum);
                                downloadProgress.setProgress(value);
                                downloadProgress.setVisibility((value < maximum) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            showStatusMessage(FormatUtils.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        refreshDownloadMenu();
                    }
                }
            } else if ("com.privotia.tariqhabibLmstNfsy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI");
                if ((file != null) && (file.length() > 0)) {
                    if (file.equals(getCurrentFile())) {
                        showItemState(CacheItem.State.CANCELLED);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        refreshDownloadMenu();
                    }
                }
            } else if ("com.privotia.tariqhabibLmstNfsy.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI");
                if ((file != null) && (file.length() > 0)) {
                    if (file.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.ERROR_MESSAGE");
                        // A non-empty error message from the broadcast is shown verbatim;
                        // otherwise the generic error label is shown.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            showStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showItemState(CacheItem.State.ERROR);
                        }
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        refreshDownloadMenu();
                    }
                }
            }
        }
    }
}
