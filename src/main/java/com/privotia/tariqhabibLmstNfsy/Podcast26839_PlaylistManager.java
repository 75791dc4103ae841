/*
 * Runs as a background intent service that loads, expands and saves playlists one request at a
 * time on its worker thread, and reports each outcome through broadcasts. LOAD reads a stored
 * playlist and accepts it only if it is young enough. EXPAND builds a new playlist from
 * string-array resources plus the metadata of the current one. SAVE writes the current playlist to
 * a private file. The static current playlist is shared by all three paths, so EXPAND and SAVE
 * only have something to work on after a load or expansion has set it. Each step also writes its
 * status to shared preferences, so other components can check progress without binding to the
 * service.
 */
package com.privotia.tariqhabibLmstNfsy;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26839_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and any code in the process can read or replace
     * it; LOAD and EXPAND overwrite it only when they succeed.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL that onStartCommand handles on the main thread, and read on the worker
     * thread, hence volatile. Nothing here resets it, so once set it affects every later request
     * handled by this instance.
     */
    private volatile boolean cancelled;
    /**
     * The expander and store of the request in progress are kept in fields so that a CANCEL or
     * onDestroy on another thread can reach them and mark them cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * In-memory copy of the last status passed to setStatus; error and not-loaded broadcasts send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast26839_PlaylistManager() {
        super("Podcast26839_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the store loaded without being cancelled or failing and the
     * file's age is within maxAgeMillis. Otherwise it returns null and the status holds the
     * reason: STALE, NOT_FOUND or ERROR_LOADING. If the load was cancelled or failed without
     * throwing, the status stays at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistStore();
        if (this.playlistStore != null) {
            try {
                // The time is taken before loading, so a slow read does not make the file look
                // older.
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!(this.playlistStore.isCancelled() || this.playlistStore.state == Playlist.PlaylistStore.SaveState.FAILED)) {
                    long playlistAge = now - this.playlistStore.timestamp;
                    // A limit of zero or less turns off the age check. Example: with the default
                    // limit of 86,400,000 ms, a file stamped 7,200,000 ms ago is FRESH and one
                    // stamped 90,000,000 ms ago is STALE. A timestamp in the future gives a
                    // negative age and is also STALE.
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        playlist = new Playlist(this.playlistStore, this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status saved by setStatus, so it works from any component and needs no service
     * instance. It returns UNKNOWN when nothing is stored. A stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.example.podcasts.Podcast26839.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs == null || !sharedPrefs.contains("STATUS")) {
            return PlaylistStatus.UNKNOWN;
        }
        return PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a buffered data stream to an app-private file opened with mode
     * 0, which replaces earlier content, then sets SAVED and broadcasts the filename. A null
     * playlist, a null or empty filename, or any IOException ends in ERROR_SAVING and an error
     * broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistStore(playlist);
            try {
                if (this.playlistStore != null) {
                    // The store's state shows onDestroy and a CANCEL that a write is under way.
                    this.playlistStore.state = Playlist.PlaylistStore.SaveState.RUNNING;
                    DataOutputStream dataOutputStream = null;
                    try {
                        dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                        this.playlistStore.write(dataOutputStream);
                        this.playlistStore.state = Playlist.PlaylistStore.SaveState.DONE;
                    } catch (IOException e) {
                        // The store is marked FAILED before the exception is rethrown, so the
                        // outer catch reports the error.
                        this.playlistStore.state = Playlist.PlaylistStore.SaveState.FAILED;
                        throw e;
                    } finally {
                        if (dataOutputStream != null) {
                            try {
                                dataOutputStream.flush();
                            } finally {
                                dataOutputStream.close();
                            }
                        }
                    }
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.privotia.tariqhabibLmstNfsy.Podcast26839.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
                // Returns here so the error path below runs only for rejected input or an
                // IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and saves the name with commit, which writes synchronously, so getStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPrefs = getSharedPreferences("com.example.podcasts.Podcast26839.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name plus whichever of filename and playlist id are non-null, so
     * receivers can tell which request failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.privotia.tariqhabibLmstNfsy.Podcast26839.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        // True for EXPANDING as well as SAVING.
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running store is marked cancelled unless a save is in progress, so an
        // interrupted load stops but a write in progress is not marked. A pending or running
        // expander is cancelled too.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null
                && (this.playlistStore.state == Playlist.PlaylistStore.SaveState.PENDING
                || this.playlistStore.state == Playlist.PlaylistStore.SaveState.RUNNING)) {
            this.playlistStore.state = Playlist.PlaylistStore.SaveState.CANCELLED;
        }
        if (!(this.expander == null || (this.expander.buildState != Playlist.PlaylistExpander.BuildState.PENDING
                && this.expander.buildState != Playlist.PlaylistExpander.BuildState.RUNNING))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.privotia.tariqhabibLmstNfsy.Podcast26839.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.FILENAME");
                // Defaults to one day, 86,400,000 ms, when the extra is absent.
                long maxAgeMillis = intent.getLongExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // Without a filename there is nothing to read, so the request fails before any
                // store is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist read before a CANCEL
                // arrived is dropped and never published.
                if (cancelled || ((this.playlistStore != null && this.playlistStore.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.privotia.tariqhabibLmstNfsy.Podcast26839.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        newIntent.putExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(newIntent);
                    }
                } else {
                    // Reached for a stale, missing or unreadable file, or when a load was
                    // cancelled or failed without throwing; the status extra tells receivers
                    // which.
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.privotia.tariqhabibLmstNfsy.Podcast26839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.STATUS", this.status.name());
                    newIntent.putExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(newIntent);
                }
            } else if ("com.privotia.tariqhabibLmstNfsy.Podcast26839.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so a setCurrentPlaylist from another
                // thread cannot change the source partway through.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    int filesResId = intent.getIntExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.FILENAME");
                    // A save runs only when the flag is set and the filename is not empty. A null
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        playlist = null;
                        // Nothing is built for this request, so an expander left from an earlier
                        // one is not judged below.
                        this.expander = null;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source's id and title and copies its
                            // description, image, author and link, so the expanded playlist keeps
                            // the metadata of the one it extends. The four resource arrays go to
                            // addTracks side by side.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = source.description;
                                this.expander.imageUrl = source.imageUrl;
                                this.expander.author = source.author;
                                this.expander.link = source.link;
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // If the expander was cancelled during the build, that outcome wins over any
                    // playlist it returned.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is set before the optional save; the save then moves the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.privotia.tariqhabibLmstNfsy.Podcast26839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            newIntent.putExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(newIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        // A cancel before the build was already reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.privotia.tariqhabibLmstNfsy.Podcast26839.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist reports an error if there is
                // none.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.privotia.tariqhabibLmstNfsy.Podcast26839.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistStore.SaveState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
