package com.privotia.tariqhabibLmstNfsy;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Podcast26839 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

    /**
     * The same file name goes into the LOAD, SAVE and EXPAND (save-after-expanding) intents, so
     * the manager reads and writes this activity's playlist in one place.
     */
    private static final String PLAYLIST_FILENAME = "Podcast26839_playlist.json";
    /**
     * Queued on the cache service as soon as it connects. The LOADED cache broadcast is acted on
     * only when its filename extra equals this name, so loads made for other screens are ignored.
     */
    private static final String CACHE_FILENAME = "Podcast26839_cache.dat";

    /**
     * Ids for the managed-dialog calls. Showing DIALOG_PROGRESS starts a track-info fetch in
     * onPrepareDialog, and the fetch callback removes it and shows DIALOG_ABOUT.
     */
    private static final int DIALOG_ABOUT = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * While false, onCreateItemMenu skips the download and download-and-play entries for remote,
     * uncached items, leaving stream, cancel, pause, stop and rewind.
     */
    private static boolean cacheDebugEnabled = false;

    /**
     * Static, so it is shared by every instance; isParentReachable queries it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate resolves it from ThemeUtils. The share actions use it to look up the
     * station title when no other share text exists.
     */
    int themeId = -1;
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int seekPositionCache = -536870913;
    private int positionCache = -536870913;

    /**
     * Each service has a bound flag and a requested flag. The requested flag stops a second
     * bindService call while the first connection is still pending. The bound flag is set only in
     * onServiceConnected. onStop clears both after unbinding, so the next onStart can bind again.
     */
    private boolean playerBound = false;
    private boolean playerBindRequested = false;
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Both are null until their connection callback runs. audioService is also cleared in
     * onDestroy, so every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list the adapter shows. It is replaced when the manager broadcasts a loaded or expanded
     * playlist, or by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * True when the playlist comes from the manager service rather than from resources. It is
     * saved in the bundle because onCreate skips recomputing it while the manager is still
     * loading.
     */
    private boolean playlistExpandable;

    private AudioCacheStore cacheSnapshot;
    /**
     * The most recently started cache-state task. onStop cancels it, but starting a new task only
     * replaces this reference, so an earlier task still running is not cancelled.
     */
    private CacheStateUpdateTask cacheUpdateTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * One Toast is reused by setRepeatMode, so quick repeated mode changes replace the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * When true, the next refreshList or player connection starts track 0 and then clears the
     * flag. onCreate resets it on every creation.
     */
    private boolean pendingRefresh;

    /**
     * Holds the last text passed to setTrackTitle, such as a player error. It is saved and
     * restored so the title line survives recreation.
     */
    private String statusText;

    /**
     * Set to true when a non-configuration instance is retained, and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * Set to true just before DIALOG_ABOUT is shown and cleared when that dialog is dismissed or
     * cancelled. onCreate restores it and then loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * The item whose info is being fetched. It is stored as a parcelable in the bundle, so a
     * recreated activity knows a fetch was in progress. showTrackInfo and cancellation clear it.
     */
    AudioItem pendingTrackInfoItem;
    InfoTask trackInfoTask;
    /**
     * URI of the last live stream whose 7.html fetch failed. mayHaveValid7Html compares against it,
     * so that stream's info is shown without stats instead of being fetched again.
     */
    volatile String lastBad7HtmlUri;

    /**
     * Found only when the refresh action is kept in the menu. startProgressWhenReady remembers a
     * request to show the refresh indicator made before this item existed, and onCreateOptionsMenu
     * carries it out.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Ringtone request type and playlist index, carried across the write-settings screen and the
     * permission dialog, because neither result returns the index. -1 means nothing is pending,
     * and every exit path resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * Used both as permission request codes and to pick a RingtoneManager type: 1 is ringtone, 2
     * is notification, 3 is alarm.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. They must match
     * exactly, or restored values silently fall back to defaults.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_IS_STARTING_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_SHOULD_HAVE_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_PLAYLIST_STATUS_TEXT = "StatusText";

    private boolean pendingRingtone;
    private boolean pendingNotification;
    private boolean pendingAlarm;

    private boolean shareEnabled;
    private boolean shareVisible;

    /**
     * Gives the shuffle mode stamped on every playlist this activity builds or receives. As
     * written it returns SEQUENTIAL in every case.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retval = Playlist.ShuffleMode.SEQUENTIAL;
        if (retval == null) {
            if (playlist != null) retval = playlist.shuffleMode;
            else if (audioService != null) retval = audioService.getShuffleMode();
            else retval = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return retval;
    }

    /**
     * Replaced in onStart with the default play mode from PodcastPreferences.
     */
    private PlayMode defaultPlayMode = PlayMode.STREAM;

    private boolean timeBlinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper. Fetch
     * callbacks use it to defer dialog removal and display until the current callback has
     * returned.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation taken at the end of onCreate. It stays -1 when no default display is
     * returned.
     */
    private int lastRotation = -1;
    /**
     * Each run shows or hides the current-time label from timeBlinkVisible and then flips the
     * flag. Starting from false, the runs go INVISIBLE, VISIBLE, INVISIBLE, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Pulls the position from the player and writes it to the seek bar and time label. It reposts
     * itself after 1000 ms only while the player reports playing, so the loop ends by itself when
     * playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        // The time label is looked up on first use and then kept in the field.
                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(FormatUtils.formatTime(position));
                    }
                    else {
                        // A position of -1 means the player has none. The bar still receives -1
                        // and the label is reset to "0:00" instead of formatting the value.
                        seekBar.setProgress(position);

                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Stores the request first, because the results arrive later in onRequestPermissionsResult,
     * which reads only pendingRequestIndex. If WRITE_EXTERNAL_STORAGE is missing, it shows an
     * explanation dialog when the platform asks for a rationale, or asks directly otherwise. If
     * the permission is already granted, it sets the sound at once and clears the pending state.
     */
    private void requestStoragePermission(int requestType, int requestIndex) {
        pendingRequestType = requestType;
        pendingRequestIndex = requestIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request type doubles as the request code, so the result
                                // handler can switch on it and pick the matching ringtone type.
                                ActivityCompat.requestPermissions(Podcast26839.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            // Refusing or dismissing clears the pending pair, so a later
                            // permission result cannot act on a stale index.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        }
        else {
            // Maps each request type to its RingtoneManager type. An unknown type does nothing,
            // and the pending pair is still cleared below.
            switch (requestType) {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(requestIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsRingtone(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsRingtone(requestIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores saved state, then picks the playlist source. The manager's state decides
        // between loading a saved playlist, building one from resources, or waiting for a load
        // already in progress.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast26839_activity_title);

        // The list size doesn't depend on its contents, and a vertical LinearLayoutManager is kept
        // in a field so savePlaybackState can read the first visible position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) themeId = ThemeUtils.getThemeId(this);

        // True when the saved bundle held an item whose info was still being fetched. It forces a
        // fresh playlist load below.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBad7HtmlUri = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) gettingTrackInfo = true;
            trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATE_PLAYLIST_STATUS_TEXT);
            // Puts the restored status text back on the title view at once, rather than waiting
            // for the next player broadcast.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_IS_STARTING_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_SHOULD_HAVE_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_IS_PLAYLIST_EXPANDABLE);
        }

        pendingRefresh = false;
        // Only when the manager isn't already loading: an expandable playlist is requested from
        // the saved file, and the answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
        // which triggers an expand.
        if (!Podcast26839_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 when an info dialog is showing or a fetch was pending, and
                // 86,400,000 ms (24 hours) otherwise.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // Not expandable: the playlist is built here from the four resource arrays, which
                // must line up index for index.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Podcast26839/podcast_playlist_683887_409637_26839";

                expander.buildState = Playlist.PlaylistExpander.BuildState.IDLE;

                Resources res = getResources();
                String[] trackFiles = res.getStringArray(R.array.Podcast26839_track_files);
                String[] trackTitles = res.getStringArray(R.array.Podcast26839_track_titles);
                String[] trackDescriptions = res.getStringArray(R.array.Podcast26839_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Podcast26839_track_types);

                expander.items = null;
                // Items are built only when all four arrays exist and have equal lengths. For
                // example, 3 files, 3 titles, 2 descriptions and 3 types leave items null, yet the
                // block still stamps lastUpdated and DONE.
                buildItems: {
                    if (trackFiles != null && trackTitles != null && trackDescriptions != null
                            && trackTypes != null
                            && trackFiles.length == trackTitles.length
                            && trackFiles.length == trackDescriptions.length
                            && trackFiles.length == trackTypes.length) {
                        expander.items = new ArrayList<>(trackFiles.length);
                        for (int i = 0, length = trackFiles.length; i < length; i++) {
                            // a cancelled build leaves the timestamp and state untouched
                            if (expander.buildState == Playlist.PlaylistExpander.BuildState.CANCELLED) {
                                break buildItems;
                            }
                            String filename = trackFiles[i];
                            // Enum valueOf throws IllegalArgumentException when a type string
                            // doesn't name an AudioItem.AudioType constant, so the resource values
                            // must match the constant names exactly.
                            AudioItem.AudioType type = AudioItem.AudioType.valueOf(trackTypes[i]);

                            AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
                            builder.uri = filename;
                            builder.title = trackTitles[i];
                            builder.description = trackDescriptions[i];
                            builder.type = type;
                            AudioItem item = builder.build();
                            expander.items.add(item);
                        }
                    }

                    expander.lastUpdated = System.currentTimeMillis();
                    expander.buildState = Playlist.PlaylistExpander.BuildState.DONE;
                }

                // The fixed settings match those expandPlaylist uses, so the playlist built here
                // and the one the manager expands carry the same source, shuffle, repeat and
                // detail-class fields.
                expander.sourceType = Playlist.SourceType.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;

                expander.detailClassName = "com.privotia.tariqhabibLmstNfsy.Podcast26839_Episode";

                // On a first launch refreshList runs before onStart binds the cache service, so
                // the adapter is built with a null cache store and receives one later in
                // cacheConnection.
                this.playlist = expander.build();
                refreshList();
            }
        }
        else {
            // The manager is mid-load, for example after rotation. The expandable flags are
            // recomputed only without a saved bundle, since a bundle already restored them. A
            // running expand shows the refresh indicator, deferred until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast26839_PlaylistManager.isExpanding(this)) showRefreshIndicator();
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBannerAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        // Records the current display rotation in lastRotation.
        WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case DIALOG_ABOUT:
                // The view is inflated without a parent.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder aboutBuilder
                        = new android.support.v7.app.AlertDialog.Builder(
                        Podcast26839.this);
                aboutBuilder.setTitle(R.string.track_info_dialog_title);
                aboutBuilder.setView(trackInfoView);
                aboutBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                aboutBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = aboutBuilder.create();
                break;
            case DIALOG_PROGRESS:
                // The progress dialog is indeterminate because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(Podcast26839.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and forgets the item. Removing the
                        // dialog makes the next showDialog rebuild it and run onPrepareDialog with
                        // fresh state.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_ABOUT) {
            // Fills the view only while the info dialog is meant to be visible and its view has
            // been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // The title is always shown; an empty or null title falls back to the no-title
                    // string.
                    if (trackTitle != null && trackTitle.length() > 0)
                        titleText.setText(trackTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, line and text only when the value is
                // non-empty. Otherwise all three are set to GONE, so the layout leaves no blank
                // space.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored in a posted runnable, so it runs
                        // after the description text has been laid out and there is content to
                        // scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == DIALOG_PROGRESS) {
            // Three fetch paths. A live stream is fetched remotely unless its URI is recorded as a
            // failure. An asset is read through a file descriptor. Any other URI goes to
            // UrlInfoTask. Local callbacks pass null stats, which showTrackInfo treats the same as
            // no stats.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (mayHaveValid7Html(item.uri)) {
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onGetRemoteTrackInfoCompleted(AudioItem audioItem, ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onGetLocalTrackInfoCompleted(AudioItem audioItem) { }

                            @Override
                            public void onGetRemoteTrackInfoFailed(AudioItem audioItem, Throwable throwable) {
                                // A failed fetch records the URI. The next request for the same
                                // stream skips the network and shows info without stats, and the
                                // analytics label switches to the invalid case.
                                lastBad7HtmlUri = item.uri;
                                showTrackInfo(item, ListenerStats.none());
                            }
                        };

                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                    else showTrackInfo(item, ListenerStats.none());
                } else {
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onGetRemoteTrackInfoCompleted(AudioItem audioItem, ListenerStats stats) { }

                        @Override
                        public void onGetRemoteTrackInfoFailed(AudioItem audioItem, Throwable throwable) { }

                        @Override
                        public void onGetLocalTrackInfoCompleted(AudioItem audioItem) {
                            showTrackInfo(item, null);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String filename = item.uri;
                            // A non-empty playlist folder is prefixed to the asset name. For
                            // example, folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3". A
                            // null or empty folder opens the uri as-is.
                            // After a rotation the playlist may still be loading; then no
                            // folder is known yet.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);

                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(callback);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item, for example after a cancelled fetch: the progress dialog is
                // removed on the next loop pass and the error is logged to analytics.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });

                AnalyticsTracker.logEvent("Podcast", "Show Track Info",
                        "Error (AudioItem null)");
            }
        }
    }

    private boolean mayHaveValid7Html(String uri) {
        // True only for a non-null URL different from the recorded failure. With nothing recorded,
        // "x" gives true; after "x" fails, "x" gives false; null always gives false.
        return uri != null && !uri.equals(lastBad7HtmlUri);
    }

    /**
     * Clears the task and pending item at once, so a save made before the posted work runs doesn't
     * record a finished fetch. The posted runnable then removes the progress dialog, fills every
     * track field, and shows the info dialog.
     */
    private void showTrackInfo(AudioItem item, ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String newline = System.getProperty("line.separator");

                    // Without stats, the plain item title is used and the stats text is emptied,
                    // which hides its section.
                    if (stats == null || stats == ListenerStats.none()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    else {
                        // A non-empty song title is appended after two line separators. For
                        // example, item "Show" and song "Tune" give "Show", a blank line, then
                        // "Tune".
                        String displayedTitle;
                        if (stats.getSongTitle().length() > 0)
                            displayedTitle = item.title + newline + newline
                                    + stats.getSongTitle();
                        else
                            displayedTitle = item.title;
                        trackTitle = displayedTitle;

                        // Five lines: online or offline by whether status is non-zero, then
                        // current and unique listeners, peak, maximum, and bitrate, each filled
                        // into its string resource.
                        trackShoutcast = (stats.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    }

                    // Artist, album and year are always blanked here, so those sections never
                    // appear for fetched info.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";

                    trackDescription = item.description;

                    // Scrolling is reset so each newly shown track starts at the top, while a
                    // restored dialog keeps its saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ABOUT);

                    // The analytics label tells a stream with a recorded fetch failure apart from
                    // every other item.
                    if (mayHaveValid7Html(item.uri)) {
                        AnalyticsTracker.logEvent("Podcast", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        AnalyticsTracker.logEvent("Podcast", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Result comes from the base activity's three-argument variant rather than the platform's.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusbarColor) {
        // -1 marks a missing swatch, so the previous toolbar color is kept.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    /**
     * Publishes an item-less template playlist through the manager, then sends EXPAND with the
     * resource ids of the four track arrays, the playlist file name and a save-after-expanding
     * flag. The refresh indicator stays up until PLAYLIST_EXPANDED, or an ERROR broadcast with
     * ERROR_EXPANDING status, hides it.
     */
    private void expandPlaylist() {
        // The intent uses the application context rather than the activity.
        Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.Podcast26839.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast26839_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Podcast26839/podcast_playlist_683887_409637_26839";

        expander.sourceType = Playlist.SourceType.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.detailClassName = "com.privotia.tariqhabibLmstNfsy.Podcast26839_Episode";

        // The template's fixed fields match those onCreate uses for resource playlists. It is
        // published through the manager's static slot before the EXPAND intent is sent.
        Podcast26839_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast26839_track_files);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast26839_track_titles);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast26839_track_descriptions);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast26839_track_types);

        intent.putExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshIndicator();
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME no older than maxAge milliseconds. The outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.Podcast26839.PlaylistManager.action.LOAD", null,
                this, Podcast26839_PlaylistManager.class);

        intent.putExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The current playlist is handed over through the manager's static slot, and only the file
     * name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.Podcast26839.PlaylistManager.action.SAVE", null,
                this, Podcast26839_PlaylistManager.class);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast26839_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Creates the adapter on first use, with this activity as listener and the cache service,
     * which may still be null. Afterwards it swaps in the current playlist and cache store. It
     * then scrolls back to the listIndex saved by savePlaybackState (default 0), and finally runs
     * any pending start of track 0.
     */
    private void refreshList() {
        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this,
                        playlist,
                        audioCacheService));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) adapter.setCacheStore(audioCacheService);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // The pending start plays track 0 only when the player is stopped, or paused on a
            // different playlist. A pause on this playlist is left alone so resuming stays
            // possible.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playerOnThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !playerOnThisPlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resetInterstitial();

            PlaylistStatus status = Podcast26839_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingTrackInfoItem != null) {
            bundle.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        bundle.putString(STATE_LAST_BAD_7_HTML, lastBad7HtmlUri);
        bundle.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        bundle.putString(STATE_TRACK_INFO_TITLE, trackTitle);
        bundle.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
        bundle.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
        bundle.putString(STATE_TRACK_INFO_YEAR, trackYear);
        bundle.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        bundle.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);

        bundle.putBoolean(STATE_IS_STARTING_PROGRESS, startProgressWhenReady);
        bundle.putBoolean(STATE_SHOULD_HAVE_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(STATE_IS_PLAYLIST_EXPANDABLE, playlistExpandable);
        bundle.putString(STATE_PLAYLIST_STATUS_TEXT, statusText);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the player holds a playlist that Playlist.isSamePlaylist matches with
        // this one. Both service and playlist must be non-null.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Binds at most once per start cycle. BIND_AUTO_CREATE creates the service if needed, and the
     * START intent carries player type 2, the value this activity sets on the service everywhere.
     */
    private void bindAudioService() {
        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;
            Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * On connect, adopts the service from the binder and reconciles playlists. An empty player
     * gets this playlist. A player already on the same playlist lends its own instance, so index
     * and state are shared with the adapter. A player on a different playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Podcast26839.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            playerBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // Cache states depend on what the player is doing, so they are re-checked once the
                // player is known.
                cacheUpdateTask = new CacheStateUpdateTask();
                cacheUpdateTask.execute();

                if (pendingRefresh) {
                    playTrack(0);

                    pendingRefresh = false;
                }
            }

            // Rebuilding the menu recomputes whether go-to-current-track is visible, now that the
            // service can be queried.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Podcast26839.this.playerBound = false;
        }
    };

    /**
     * Marks the track current, reads the item through the adapter's playlist, and only with both
     * an item and a connected service pushes this playlist to the player. It then sends the play
     * intent, adding SEEK_TO when the cache holds a saved position. For example, a saved 42 adds
     * SEEK_TO 42, and -1 adds nothing.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            if (adapter.playlist != null)
                audioItem = adapter.playlist.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
                int savedSeekPosition = audioCacheService.getItemPosition(audioItem.uri);
                if (savedSeekPosition >= 0) {
                    intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.SEEK_TO", savedSeekPosition);
                }
            }

            startService(intent);

            // Clearing the cached title view makes setTrackTitle look it up again next time.
            trackTitleView = null;

            // If the player isn't bound yet, the same play intent is used to bind, so later calls
            // find the service.
            if (!playerBound) {
                playerBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(this.playlist);

                        audioService.playerType = 2;

                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());

                        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.TRACK_INDEX",
                                this.playlist != null ? this.playlist.getCurrentIndex() : 0);

                        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.PLAYER_TYPE", 2);

                        startService(intent);

                        AnalyticsTracker.trackEvent("Podcast", "Play", "Podcast26839");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.movePrevious();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.moveNext(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default: break;
                    }
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        bindAudioService();

        // The cache service is bound only when neither bound nor a bind is pending, like the
        // player's guard.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.privotia.tariqhabibLmstNfsy.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.DELETED");
            filter.addAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.LOADED");
            filter.addAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privotia.tariqhabibLmstNfsy.broadcast.STATE_CHANGED");
            filter.addAction("com.privotia.tariqhabibLmstNfsy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.privotia.tariqhabibLmstNfsy.broadcast.POSITION_CHANGED");
            filter.addAction("com.privotia.tariqhabibLmstNfsy.broadcast.TRACK_CHANGED");
            filter.addAction("com.privotia.tariqhabibLmstNfsy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privotia.tariqhabibLmstNfsy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.privotia.tariqhabibLmstNfsy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.privotia.tariqhabibLmstNfsy.Podcast26839.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.privotia.tariqhabibLmstNfsy.Podcast26839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.privotia.tariqhabibLmstNfsy.Podcast26839.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.privotia.tariqhabibLmstNfsy.Podcast26839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.privotia.tariqhabibLmstNfsy.Podcast26839.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean gotoEnabled = false;
            if (playlist != null && audioService != null) {
                boolean canGoto = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                gotoEnabled = canGoto && trackIndex != -1;
            }
            item.setVisible(gotoEnabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Show the episode of the playing track.
                if (playlist != null && audioService != null) {
                    boolean canGoto = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (canGoto && trackIndex != -1) {
                        // CLEAR_TOP with the track index, and the playlist is published through
                        // the manager before the episode screen starts.
                        Intent intent = new Intent(Podcast26839.this, Podcast26839_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast26839_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(Podcast26839.this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.repeat_mode_all:
                // Set the repeat mode to repeat all tracks.
                if (playlist != null) {
                    // Repeat choices from the menu pass a null message, so setRepeatMode shows no
                    // toast for them.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                // Set the repeat mode to repeat the current track.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                // Turn repeating off.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                isHandled = false;
                break;
            // Position and state are saved before the expand, so the list can return to the same
            // spot once the new playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                AnalyticsTracker.trackEvent("Podcast", "Refresh", "Podcast26839");
                AnalyticsTracker.logEvent("Podcast", "Refresh", null);
                break;
            // Builds the share text in three tiers. The player's now-playing text plus the item
            // URI comes first. Next is a description of the list's current item, and last
            // "listening to" with the station title. For example, now playing "Ep 3" with URI u
            // gives the listening_to text for "Ep 3", a space, then u.
            case R.id.share:
                // Share the current playing song.
                String shareText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        String noTrackString = getString(R.string.no_track);
                        // The no-track placeholder is not shared as if it were a title.
                        if (!nowPlayingText.equals(noTrackString)) {
                            shareText = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share the last-played track.
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    String station = ThemeUtils.getTitle(this, themeId);
                    shareText = getString(R.string.listening_to, station);
                }

                Intent share = new Intent(Intent.ACTION_SEND);

                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                break;
            case R.id.preferences:
                Intent intent = new Intent(Podcast26839.this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.stop:
                // Stop playing the current song.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                isHandled = false;
                break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the listening_to text from the title, an optional parenthesised album, artist and
     * date, and the URI. For example, title "Ep", album "A" and a year give "Ep (A, date) uri".
     * Without a title, only the URI is used. A null item still returns the wrapped empty text.
     */
    private String describeItem(AudioItem item) {
        String audioName = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.dateText;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        // The date string is parsed by DateParser and formatted as an abbreviated
                        // date in the device locale.
                        if (hasDate)
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parseDate(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    } else if (hasArtist) {
                        title += artist;
                        if (hasDate)
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parseDate(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    } else if (hasDate) {
                        title += DateUtils.formatDateTime(this, DateParser.parseDate(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                if (title.length() > 0) audioName += title;

                if (audioName.length() > 0) audioName += " ";

                // The URI always follows the title, separated by a space, so the shared text can
                // be opened as a link.
                audioName += item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                audioName = item.uri;
            }
        }

        audioName = getString(R.string.listening_to, audioName);

        return audioName;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast26839_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (playerBound || playerBindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }

        // The adapter must stop reading cache state before that service is unbound below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) adapter.setCacheStore(null);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // These views are looked up again lazily after restart; progressUpdater and the position
        // broadcast skip the seek bar while it is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshIndicator();
    }

    /**
     * On connect, queues this screen's cache file, enables caching on a player already holding
     * this playlist, hands the store to the adapter, and starts a cache-state check. The LOADED
     * broadcast for the queued file starts another check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Podcast26839.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.queueFile(CACHE_FILENAME);

            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setCacheEnabled(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheStore(audioCacheService);

            cacheUpdateTask = new CacheStateUpdateTask();
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Podcast26839.this.cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheStore(null);
        }
    };

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, such as an empty list.
     * With a playlist it also stores the playback state name and current index. commit writes
     * synchronously before the activity goes to the background.
     */
    private void savePlaybackState() {
        // Remember the list position and what is playing.
        int listIndex = -1;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the check always
     * passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the request, then asks the user to open the system write-settings screen for this
     * package. Its result returns to onActivityResult with REQUEST_PERMISSION_WRITE_SETTINGS,
     * which continues to the storage permission step with the stored pair.
     */
    private void requestWriteSettingsThenSave(int requestType, int requestIndex) {
        pendingRequestType = requestType;
        pendingRequestIndex = requestIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.privotia.tariqhabibLmstNfsy"));
                        startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Both callers pass a click listener that switches on the button id and a cancel listener that
     * clears the pending request. The dialog is built and shown at once.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Applies the mode to the player and the playlist and persists its name under REPEAT_MODE. The
     * preferences file is named for SoundBoardActivity, so every screen reading that file shares
     * one repeat setting. A toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);

        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getSharedPreferences(
                "com.privotia.tariqhabibLmstNfsy.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(toastText);
            toast.show();
        }
    }

    /**
     * Request code for the write-settings screen, distinct from the three permission request codes
     * 1 to 3.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26839_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * With the refresh item present the request is carried out on it at once. Otherwise it is
     * recorded in startProgressWhenReady, and onCreateOptionsMenu carries it out when the item
     * appears.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else startProgressWhenReady = true;
    }

    /**
     * The flag is always cleared, so a deferred start is never replayed after a hide.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Negative indices are ignored. The playlist is published through the manager for the episode
     * screen, and the launch waits until any interstitial has run.
     */
    @Override
    public void openEpisode(int index) {
        if (index >= 0) {
            Intent intent = new Intent(Podcast26839.this,
                    Podcast26839_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast26839_PlaylistManager.setCurrentPlaylist(playlist);
            AdManager.runAfterInterstitial(Podcast26839.this,
                    new LaunchAction(Podcast26839.this, intent));
        }
    }

    @Override
    public void onCreateItemMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) menu.setHeaderTitle(item.title);
            else menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile()
                        && !audioCacheService.hasFile(item.uri)) {
                    if (cacheDebugEnabled) {
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.State state = audioCacheService
                                    .getItemState(item.uri);
                            // Downloading is offered only when none is queued, running, finished
                            // or playing.
                            canDownload = (state != CacheItem.State.QUEUED
                                    && state != CacheItem.State.DOWNLOADING
                                    && state != CacheItem.State.DOWNLOADED
                                    && state != CacheItem.State.PLAYING);
                        }

                        if (canDownload) {
                            if (audioCacheService.getItemState(item.uri) != CacheItem.State.STREAMING)
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while the item is downloading.
                    boolean canCancel = (audioCacheService != null
                            && audioCacheService.getItemState(item.uri) == CacheItem.State.DOWNLOADING);

                    if (canCancel) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.State state = audioCacheService
                                .getItemState(item.uri);
                        // Stream appears unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = (state != CacheItem.State.STREAMING
                                && state != CacheItem.State.DOWNLOADING
                                && state != CacheItem.State.DOWNLOADED
                                && state != CacheItem.State.PLAYING);
                    }

                    if (canStream) {
                        menu.add(MENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }

                    // An item counts as the current track only when the player holds this playlist
                    // and the index is its current one.
                    boolean isCurrentTrack = (audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop needs the current track playing or paused. Rewind appears for it when
                    // the player position is past 0, and for any other item when the cache stores
                    // a saved position above 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getItemPosition(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentTrack = (audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

                    // Uses the playlist's copy of the playback state, which
                    // syncPlaylistWithService copies from the player, rather than asking the
                    // player.
                    AudioService.PlayerState state = playlist.playbackState;

                    if (!isCurrentTrack || state != AudioService.PlayerState.Playing) {
                        menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        boolean isPlaying = state == AudioService.PlayerState.Playing;
                        // Pause covers the Preparing state too, so buffering can be interrupted.
                        boolean isBuffering = state == AudioService.PlayerState.Preparing;

                        if (isPlaying || isBuffering) {
                            menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getItemPosition(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }

                    if (item != null && audioCacheService.hasFile(item.uri)) {
                        menu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean isHandled = true;

        int index = menuItem.getItemId();
        if (index != -1) {
            Intent intent;

            switch (menuItem.getGroupId()) {
                // Only remote, non-live items are downloaded. The bound service is called
                // directly; when unbound, a DOWNLOAD intent is started with the application
                // context.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item.uri, false, false);
                            } else {
                                intent = new Intent(
                                        "com.privotia.tariqhabibLmstNfsy.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI", item.uri);
                                intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // AUTOPLAY true makes the later DOWNLOADED broadcast start playback in
                // AudioCacheServiceReceiver.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item.uri, false, true);
                            } else {
                                intent = new Intent(
                                        "com.privotia.tariqhabibLmstNfsy.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI", item.uri);
                                intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            AnalyticsTracker.trackEvent("Podcast", "Play", "Podcast26839");
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Play and stream both go through playTrack; the cache service decides whether to
                // stream or use a stored file.
                case MENU_GROUP_PLAY:
                    playTrack(index);

                    AnalyticsTracker.trackEvent("Podcast", "Play", "Podcast26839");
                    break;
                case MENU_GROUP_STREAM:
                    playTrack(index);

                    AnalyticsTracker.trackEvent("Podcast", "Play", "Podcast26839");
                    break;
                // Pause and stop act only on the current track of this playlist, and reassert the
                // player type and caching before sending the intent.
                case MENU_GROUP_PAUSE:
                    if (audioService != null
                            && playlist != null) {
                        boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isOurPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null
                            && playlist != null) {
                        boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isOurPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                            else {
                                intent = new Intent("com.privotia.tariqhabibLmstNfsy.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI", item.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;
                // The current track is seeked to 0 on the player and its saved position reset. For
                // any other track only the saved position is reset. For example, a saved 300
                // becomes 0, and the list redraws so row progress updates.
                case MENU_GROUP_REWIND:
                    if (audioService != null
                            && playlist != null) {
                        boolean rewind = false;
                        boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isOurPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(
                                        playlist.getItemUri(index), 0);
                            }
                            rewind = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPosition(
                                    playlist.getItemUri(index), 0);
                            rewind = true;
                        }

                        if (rewind) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String audioName = describeItem(audioItem);
                                // describeItem always wraps its text in listening_to, so this
                                // station fallback only applies when that text comes out empty.
                                if (audioName.length() == 0) {
                                    String station = ThemeUtils.getTitle(this, themeId);
                                    audioName = getString(R.string.listening_to, station);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, audioName);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) startActivity(intent);
                    }
                    break;
                case MENU_GROUP_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Sets the item first, because showing the progress dialog runs
                            // onPrepareDialog, which starts the fetch for it.
                            pendingTrackInfoItem = item;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Write-settings access is checked first. Without it, the settings screen runs and
                // onActivityResult resumes at the storage permission step.
                case MENU_GROUP_RINGTONE:
                    if (pendingRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsThenSave(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (pendingNotification) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsThenSave(REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (pendingAlarm) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsThenSave(REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                    break;
                default:
                    isHandled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            isHandled = super.onContextItemSelected(menuItem);
        }

        return isHandled;
    }

    /**
     * The sound is set only with external storage mounted, a valid index and a non-live item. A
     * ringtone also needs telephony, while notification and alarm sounds don't. The item, playlist
     * folder and type go to SetRingtoneService, which answers with a RINGTONE_SET or ERROR
     * broadcast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A null TelephonyManager counts as mobile. Only a manager that reports
                        // PHONE_TYPE_NONE blocks ringtones.
                        boolean noTelephony = tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                        if (noTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.privotia.tariqhabibLmstNfsy.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.privotia.tariqhabibLmstNfsy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.privotia.tariqhabibLmstNfsy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen are accepted. Any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;

        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    // Hands the new playlist to the player, keeping the player's current track where possible.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                Playlist current = playlist;
                boolean isSame;
                // The player's playlist counts as already in step with the shown one when it is
                // the same object, or when the ten fields compared below are all equal. In that
                // case only the playback state is copied.
                if (current == servicePlaylist) {
                    isSame = true;
                } else if (current != null) {
                    isSame = ObjectUtils.equal(servicePlaylist.sourceType, current.sourceType)
                            && ObjectUtils.equal(servicePlaylist.detailClassName, current.detailClassName)
                            && ObjectUtils.equal(servicePlaylist.title, current.title)
                            && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.lastUpdated, current.lastUpdated)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.startIndex, current.startIndex)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.name, current.name);
                } else {
                    isSame = false;
                }

                if (!isSame) {
                    // If the player holds a different playlist, this method returns before
                    // touching the service, so the player keeps what it is playing.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The player's index is kept only when its item is still the player's current
                    // item. Otherwise the current item is searched for in the new list, first by
                    // equals and then by URI. For example, index 4 after reordering may be found
                    // at 2, which becomes the new current index.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.areSameTracks(servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem playerCurrentItem = audioService.getCurrentItem();
                        if (playerCurrentItem != null) {
                            position = -1;
                            if (newPlaylist.items != null) {
                                for (int j = 0, size = newPlaylist.items.size(); j < size; j++) {
                                    if (playerCurrentItem.equals(newPlaylist.items.get(j))) {
                                        position = j;
                                        break;
                                    }
                                }
                            }
                            if (position == -1) {
                                position = newPlaylist.indexOf(playerCurrentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // The playback state is copied, so context menus built from the playlist reflect
                // what the player is doing.
                newPlaylist.playbackState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies manager broadcasts. LOADED and EXPANDED adopt the manager's current playlist, force
     * repeat off and the shuffle mode, reconcile with the player, and refresh the list. LOADED
     * also saves the playlist back. NOT_LOADED triggers an expand. SAVED is ignored. An ERROR
     * whose status is ERROR_EXPANDING hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privotia.tariqhabibLmstNfsy.Podcast26839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean shouldSync = true;
                // && binds tighter than ||, so syncing is skipped when there is no player, or when
                // the player holds a playlist other than the one shown before this broadcast. An
                // empty player still syncs.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(Podcast26839.this.playlist)) {
                    shouldSync = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Podcast26839_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Podcast26839.this.playlist = playlist;
                    Podcast26839.this.playlist.repeatMode = repeatMode;
                    Podcast26839.this.playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(Podcast26839.this.playlist);

                    refreshList();

                    // A loaded playlist is written back with the repeat and shuffle settings
                    // applied here.
                    savePlaylist();

                    if (shouldSync) {
                        audioService.setPlaylist(Podcast26839.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.privotia.tariqhabibLmstNfsy.Podcast26839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.privotia.tariqhabibLmstNfsy.Podcast26839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldSync = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(Podcast26839.this.playlist)) {
                    shouldSync = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Podcast26839_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast26839.this.playlist = playlist;
                    Podcast26839.this.playlist.repeatMode = repeatMode;
                    Podcast26839.this.playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(Podcast26839.this.playlist);

                    refreshList();

                    if (shouldSync) {
                        audioService.setPlaylist(Podcast26839.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The indicator is hidden even when the manager returned no playlist.
                hideRefreshIndicator();
            } else if ("com.privotia.tariqhabibLmstNfsy.Podcast26839.PlaylistManager.broadcast.ERROR".equals(action)) {
                String rawStatus = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.STATUS");
                if (rawStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name that isn't a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(rawStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background check that reads the activity's playlist and service fields once. Both loops
     * test isCancelled on each pass, so the cancel in onStop ends them early. onPostExecute
     * redraws the list only for an uncancelled run that changed something.
     */
    final class CacheStateUpdateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Brings the cache states of the playlist's items in line with the stored files
         * and the player; returns whether anything was changed.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean changed = false;
            // Read once: the main thread may swap the playlist or null the services meanwhile.
            final Playlist playlist = Podcast26839.this.playlist;
            final AudioService audioService = Podcast26839.this.audioService;
            final AudioCacheService audioCacheService = Podcast26839.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                // Read-only media still counts as available, since only file existence is checked.
                // With no storage at all, every downloaded flag is cleared, because no file can be
                // confirmed.
                String state = Environment.getExternalStorageState();
                boolean isStorageAvailable = (Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));

                boolean canDownload = StorageChecker.isDownloadAllowed();

                if (audioService != null) {
                    // player is available
                    boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    // When the player is on another playlist, the empty item is used so that no
                    // entry here matches as current.
                    AudioItem currentTrack = isOurPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    for (int i = 0;
                         i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String streamURIString = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);
                            if (audioCacheService.hasItem(streamURIString)) {
                                CacheItem cacheItem = audioCacheService.getItem(streamURIString);
                                // An entry marked downloaded whose file no longer exists loses the
                                // flag, so the list stops offering it as cached.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (isStorageAvailable) {
                                        if (audioCacheService != null) {
                                            if (streamURIString != null && streamURIString.length() > 0) {
                                                File mediaFile = new File(audioCacheService.getItemPath(streamURIString));
                                                if (mediaFile.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!fileExists) {
                                        audioCacheService.setItemDownloaded(streamURIString, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.State cacheState = cacheItem.state;
                                // Queued remote, non-live items are requested for download
                                // whenever downloads are allowed.
                                if (canDownload && cacheState == CacheItem.State.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            audioCacheService.requestDownload(item.uri, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.State.PLAYING
                                        || cacheState == CacheItem.State.STREAMING) {
                                    if (!isOurPlaylist
                                            || !isCurrentTrack) {
                                        // No longer playing.
                                        audioCacheService.setItemState(streamURIString, CacheItem.State.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged when stopped.
                            // Because this sets changed on every run while playing or paused, the
                            // list redraws after each check.
                            if (isOurPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemState(streamURIString, CacheItem.State.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        audioCacheService.setItemState(streamURIString, CacheItem.State.PLAYING);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (audioService.isPaused()) {
                                        audioCacheService.setItemState(streamURIString, CacheItem.State.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // player is not available
                    // check if files still exist
                    int size = playlist.size();
                    // Without a player, only the existence of downloaded files is checked.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String streamURIString = item.uri;

                            if (audioCacheService.hasItem(streamURIString)) {
                                CacheItem cacheItem = audioCacheService.getItem(streamURIString);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (isStorageAvailable) {
                                        if (audioCacheService != null) {
                                            if (streamURIString != null && streamURIString.length() > 0) {
                                                File mediaFile = new File(audioCacheService.getItemPath(streamURIString));
                                                if (mediaFile.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!fileExists) {
                                        audioCacheService.setItemDownloaded(streamURIString, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the player holds this playlist. A state change redraws the
     * list. A position change updates the seek bar and time label while the seek bar is set. An
     * error message replaces the title through setTrackTitle, which also keeps it for recreation.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.privotia.tariqhabibLmstNfsy.broadcast.STATE_CHANGED".equals(action)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.privotia.tariqhabibLmstNfsy.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.privotia.tariqhabibLmstNfsy.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        String formattedTime = FormatUtils.formatTime(position);

                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(formattedTime);
                    }
                } else if ("com.privotia.tariqhabibLmstNfsy.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.ERROR_MESSAGE");
                    if (errorMessage != null) setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privotia.tariqhabibLmstNfsy.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.privotia.tariqhabibLmstNfsy.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles cache broadcasts. A status change redraws the list. A finished or already-cached
     * download with AUTOPLAY plays its track when the URI is in this playlist. A deletion toasts
     * only for this playlist's tracks. LOADED for this screen's cache file re-runs the state
     * check. A non-empty error is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String streamURIString = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI");
                if (streamURIString != null && streamURIString.length() > 0) {
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.indexOf(streamURIString);
                    }

                    if (trackIndex != -1) {
                        boolean autoplay = intent.getBooleanExtra("com.privotia.tariqhabibLmstNfsy.extra.AUTOPLAY", false);
                        if (autoplay) {
                            if (audioService != null) {
                                // Only a bound player gets this playlist first. The PLAY intent is
                                // sent either way, and bindAudioService does nothing if a bind is
                                // already done or pending.
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                            }

                            Intent playService = new Intent("com.privotia.tariqhabibLmstNfsy.audio.action.PLAY", null,
                                    Podcast26839.this, AudioService.class);

                            playService.putExtra("com.privotia.tariqhabibLmstNfsy.extra.TRACK_INDEX", trackIndex);

                            playService.putExtra("com.privotia.tariqhabibLmstNfsy.extra.PLAYER_TYPE", 2);

                            startService(playService);

                            bindAudioService();
                        }
                    }
                }
            } else if ("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.DELETED".equals(action)) {
                String streamURIString = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI");
                if (streamURIString != null && streamURIString.length() > 0) {
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.indexOf(streamURIString);
                    }
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast26839.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FILENAME");

                if (filename != null && filename.equals(
                        CACHE_FILENAME)) {
                    cacheUpdateTask = new CacheStateUpdateTask();
                    cacheUpdateTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast26839.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Stores the text in statusText before showing it, so onSaveInstanceState keeps it even when
     * the title view isn't found yet.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Context-menu group ids name the action. The item id of each entry is left free to carry the
     * playlist index.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
