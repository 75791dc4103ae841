/*
 * Keeps a store of cached audio items keyed by URI and runs downloads, deletions, saves and loads
 * of that store through other services, reporting progress as AudioCache broadcasts. Commands
 * arrive as start intents in onStartCommand, and bound clients call the AudioCacheStore methods,
 * which forward to the current store. Results come back as broadcasts to three receivers
 * registered in onCreate; they update item state and re-broadcast. saveFileName and loadFileName
 * match replies to the request in flight, and queueFile saves the loaded cache before a different
 * file is loaded, using pendingFileName to start the load once the save ends. onDestroy
 * unregisters the receivers, saves to loadedFileName and sets the store to null, and every
 * forwarding method tolerates that null.
 */
package com.privotia.tariqhabibLmstNfsy;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as an AudioCacheStore itself by delegating to cacheStore, so clients keep one reference
 * while the store object behind it is swapped by a load or dropped in onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheStore {


    /**
     * External listener set through setCacheListener; the store's own listener broadcasts each
     * state change first and then calls this one if it is set.
     */
    private AudioCacheStore.CacheListener cacheListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Save bookkeeping: saveFileName names the save in flight, and saver replies for any other
     * filename are ignored; it is reset to empty when a reply is handled.
     */
    private boolean saving;
    private String saveFileName;
    /**
     * Load bookkeeping, used the same way as the save fields for replies from the loader.
     */
    private boolean loading;
    private String loadFileName;
    /**
     * File the current store was loaded from; it stays empty until a LOADED reply arrives, and
     * queueFile and onDestroy use it as the save target.
     */
    private String loadedFileName = "";
    /**
     * File to load once the current save ends, whether it succeeds, is cancelled or fails; empty
     * means no load is waiting.
     */
    private String pendingFileName = "";

    /**
     * Starts as an empty map, is replaced by the parceled store in a LOADED reply and is set to
     * null in onDestroy.
     */
    private AudioCacheStore cacheStore = new AudioCacheMap();
    private final Handler mainHandler = new Handler();

    /**
     * Turns FileDownloader progress broadcasts into item states and AudioCache broadcasts. Events
     * whose URI is missing, empty or unknown to the current store are dropped, so replies for
     * items the store does not have leave no trace.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.privotia.tariqhabibLmstNfsy.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                final String uri = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Only URIs already in the store are updated, because requestDownload puts the
                    // item in before it starts the downloader.
                    if (cacheStore.hasItem(uri)) {
                        final String path = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.TO_PATH");
                        // Set item's state to in progress
                        cacheStore.setItemState(uri, CacheItem.State.DOWNLOADING);
                        broadcastDownloading(uri, path);
                    }
                }
            }
            if ("com.privotia.tariqhabibLmstNfsy.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                final String uri = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (cacheStore.hasItem(uri)) {
                        final String path = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.TO_PATH");
                        // Set item's state as complete in cache
                        cacheStore.setItemDownloaded(uri, true);
                        cacheStore.setItemState(uri, CacheItem.State.DOWNLOADED);
                        // AUTOPLAY is taken from the downloader's broadcast and defaults to false
                        // when that extra is absent.
                        boolean autoplay = intent.getBooleanExtra("com.privotia.tariqhabibLmstNfsy.extra.AUTOPLAY", false);
                        broadcastDownloaded(uri, path, autoplay);
                    }
                }
            } else if ("com.privotia.tariqhabibLmstNfsy.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                final String uri = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (cacheStore.hasItem(uri)) {
                        // Set item's state to cancelled
                        cacheStore.setItemState(uri, CacheItem.State.CANCELLED);
                    }
                }
            } else if ("com.privotia.tariqhabibLmstNfsy.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                final String uri = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (cacheStore.hasItem(uri)) {
                        // Set item's state as failed
                        cacheStore.setItemState(uri, CacheItem.State.ERROR);
                        // When the message is missing or empty, the generic ERROR broadcast is
                        // sent instead; it carries an empty FILE extra and no URI.
                        final String errorMessage = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastError(uri, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver. All three outcomes clear the save bookkeeping and then
     * start any pending load, so a file queued through queueFile is still loaded after a cancelled
     * or failed save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.privotia.tariqhabibLmstNfsy.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                final String filename = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FILENAME");
                // Comparing with saveFileName drops replies for an older save; once it is reset to
                // empty, a repeated reply for the same file is also dropped.
                if (filename != null && filename.equals(saveFileName)) {
                    broadcastSaved(filename);
                    saving = false;
                    saveFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // The save fields are cleared first; loadCache compares only against
                        // loadFileName, and it clears pendingFileName itself when the two match.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.privotia.tariqhabibLmstNfsy.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                final String filename = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FILENAME");
                if (filename != null && filename.equals(saveFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    saveFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.privotia.tariqhabibLmstNfsy.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                final String filename = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FILENAME");
                if (filename != null && filename.equals(saveFileName)) {
                    broadcastError();
                    saving = false;
                    saveFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. A LOADED reply replaces the whole store with the
     * parceled one from the intent; CANCELLED and ERROR leave the store and loadedFileName
     * unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.privotia.tariqhabibLmstNfsy.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                final String filename = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FILENAME");
                if (filename != null && filename.equals(loadFileName)) {
                    loadedFileName = filename;
                    // From here on, every forwarding method and receiver works on this new object,
                    // and the previous store with its listener is dropped.
                    cacheStore = intent.getParcelableExtra("com.privotia.tariqhabibLmstNfsy.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The new object needs the same listener wrapper that onCreate installs;
                    // without it, state changes in the loaded store would produce no STATUS_CHANGE
                    // broadcast and would not reach cacheListener.
                    cacheStore.setCacheListener(new CacheListener() {
                        @Override
                        public final void onStateChanged(final String uri, final CacheItem.State state) {
                            broadcastStateChange(uri, state);
                            if (cacheListener != null) {
                                cacheListener.onStateChanged(uri, state);
                            }
                        }
                    });
                    // LOADED is broadcast only after the store is swapped and its listener
                    // attached, so a receiver that queries the service sees the loaded data.
                    broadcastLoaded(filename);
                    loading = false;
                    loadFileName = "";
                }
            } else if ("com.privotia.tariqhabibLmstNfsy.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                final String filename = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FILENAME");
                if (filename != null && filename.equals(loadFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadFileName = "";
                }
            } else if ("com.privotia.tariqhabibLmstNfsy.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                final String filename = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FILENAME");
                if (filename != null && filename.equals(loadFileName)) {
                    broadcastError();
                    loading = false;
                    loadFileName = "";
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder over this service is made on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The field initializer already makes a map, so this only matters if the reference is null
        // or is the shared EMPTY instance, which is compared by identity.
        if (cacheStore == null || cacheStore == AudioCacheMap.EMPTY) {
            // Initialize cache
            cacheStore = new AudioCacheMap();
        }
        // Wraps state changes so that each one is broadcast as STATUS_CHANGE and then passed to
        // the external listener.
        cacheStore.setCacheListener(new CacheListener() {
            @Override
            public final void onStateChanged(final String uri, final CacheItem.State state) {
                broadcastStateChange(uri, state);
                if (cacheListener != null) {
                    cacheListener.onStateChanged(uri, state);
                }
            }
        });

        // The null checks keep each receiver registered at most once per instance; onDestroy sets
        // them back to null after unregistering.
        if (downloaderReceiver == null) {
            // Register for status broadcasts from FileDownloader
            final IntentFilter filter = new IntentFilter("com.privotia.tariqhabibLmstNfsy.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.privotia.tariqhabibLmstNfsy.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.privotia.tariqhabibLmstNfsy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.privotia.tariqhabibLmstNfsy.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            // Register for status broadcasts from AudioCacheSaver
            final IntentFilter filter = new IntentFilter("com.privotia.tariqhabibLmstNfsy.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.privotia.tariqhabibLmstNfsy.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.privotia.tariqhabibLmstNfsy.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, filter);
            // Save bookkeeping is reset together with the receiver that completes it, so no stale
            // filename blocks the first save.
            saving = false;
            saveFileName = "";
        }
        if (loaderReceiver == null) {
            // Register for status broadcasts from AudioCacheLoader
            final IntentFilter filter = new IntentFilter("com.privotia.tariqhabibLmstNfsy.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.privotia.tariqhabibLmstNfsy.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.privotia.tariqhabibLmstNfsy.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, filter);
            loading = false;
            loadFileName = "";
        }
    }

    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // From Android 13 (TIRAMISU) on, the receiver is registered with RECEIVER_NOT_EXPORTED, so
        // it takes only broadcasts from this app; older releases use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadFileName = "";
        }
        // The current store is saved under the file it came from; if nothing was loaded,
        // loadedFileName is empty and saveCache does nothing. The saver receiver is already
        // unregistered, so the SAVED reply is not handled here.
        saveCache(loadedFileName);
        if (cacheStore != null) {
            cacheStore.setCacheListener(null);
        }
        // After this, the forwarding methods return their neutral defaults, and the other entry
        // points skip their work.
        cacheStore = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because it is compared without a null check.
        final String action = intent.getAction();
        // START does no work of its own; starting the service is enough for onCreate to register
        // the receivers. SET_ITEM is also accepted without any handling here.
        if (action.equals("com.privotia.tariqhabibLmstNfsy.AudioCache.action.START")) {

        } else if (action.equals("com.privotia.tariqhabibLmstNfsy.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // An empty or missing FILENAME falls back to the package's default cache file, and
                // LOAD_CACHE uses the same default, so the two commands meet on one file by
                // default.
                filename = "com.privotia.tariqhabibLmstNfsy_cache.dat";
            }
            saveCache(filename);

        } else if (action.equals("com.privotia.tariqhabibLmstNfsy.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.privotia.tariqhabibLmstNfsy_cache.dat";
            }
            loadCache(filename);

        } else if (action.equals("com.privotia.tariqhabibLmstNfsy.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.privotia.tariqhabibLmstNfsy.AudioCache.action.DOWNLOAD")) {

            final String uri = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.privotia.tariqhabibLmstNfsy.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.privotia.tariqhabibLmstNfsy.extra.AUTOPLAY", false);
            // OVERWRITE and AUTOPLAY default to false when the extras are absent; the result of
            // requestDownload is not returned to the caller.
            requestDownload(uri, overwrite, autoplay);

        } else if (action.equals("com.privotia.tariqhabibLmstNfsy.AudioCache.action.DELETE")) {

            final String uri = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI");
            // The boolean result is discarded; callers learn the outcome from the DELETED or ERROR
            // broadcast, or from a state change.
            deleteCachedFile(uri);

        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated unless a new
        // start or bind request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again while
        // the service is still alive.
        return true;
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding, but the broadcasts continue.
     */
    @Override
    public final void setCacheListener(AudioCacheStore.CacheListener listener) {
        cacheListener = listener;
    }

    /**
     * The getters below return a neutral value when the store is null after onDestroy: "" for
     * strings, CacheItem.empty(), -1 for position, NONE for state and false for checks.
     */
    @Override
    public final String getCacheDirectory() {
        return cacheStore != null ? cacheStore.getCacheDirectory() : "";
    }

    @Override
    public final CacheItem getItem(final String uri) {
        return cacheStore != null ? cacheStore.getItem(uri) : CacheItem.empty();
    }

    /**
     * The setters below do nothing when the store is null, so late callbacks such as a finished
     * delete task cannot throw after onDestroy.
     */
    @Override
    public final void setItemState(final String uri, final CacheItem.State state) {
        if (cacheStore != null) {
            cacheStore.setItemState(uri, state);
        }
    }

    @Override
    public final void setItemStateAndPosition(final String uri, final int position, final CacheItem.State state) {
        if (cacheStore != null) {
            cacheStore.setItemStateAndPosition(uri, position, state);
        }
    }

    @Override
    public final void setItemPosition(final String uri, final int position) {
        if (cacheStore != null) {
            cacheStore.setItemPosition(uri, position);
        }
    }

    @Override
    public final void setItemPath(final String uri, final String path) {
        if (cacheStore != null) {
            cacheStore.setItemPath(uri, path);
        }
    }

    @Override
    public final void setItemDownloaded(final String uri, final boolean downloaded) {
        if (cacheStore != null) {
            cacheStore.setItemDownloaded(uri, downloaded);
        }
    }


    @Override
    public final boolean hasItem(final String uri) {
        return cacheStore != null && cacheStore.hasItem(uri);
    }

    @Override
    public final boolean hasFile(final String uri) {
        return cacheStore != null && cacheStore.hasFile(uri);
    }

    @Override
    public final int getItemPosition(final String uri) {
        return cacheStore != null ? cacheStore.getItemPosition(uri) : -1;
    }


    @Override
    public final CacheItem.State getItemState(final String uri) {
        return cacheStore != null ? cacheStore.getItemState(uri) : CacheItem.State.NONE;
    }

    @Override
    public final String getItemPath(final String uri) {
        return cacheStore != null ? cacheStore.getItemPath(uri) : "";
    }

    @Override
    public final String getItemAlias(final String uri) {
        return cacheStore != null ? cacheStore.getItemAlias(uri) : "";
    }

    @Override
    public final String generatePath(final String uri) {
        return cacheStore != null ? cacheStore.generatePath(uri) : "";
    }


    /**
     * Ignores a null or empty filename and a repeat request for the file already being saved. For
     * example, two saveCache("a.dat") calls before SAVED start one save; after SAVED resets
     * saveFileName, another can start. The store is cast to AudioCacheMap to travel as a
     * Parcelable extra, so it must be one.
     */
    final void saveCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheStore != null && ! filename.equals(saveFileName)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.AUDIO_CACHE", (AudioCacheMap) cacheStore);
                intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FILENAME", filename);
                // A request for another file while a save is in flight overwrites saveFileName, so
                // replies for the earlier file are then ignored.
                saving = true;
                saveFileName = filename;
                startService(intent);
            }
        }
    }

    /**
     * Like saveCache, but the loader reads the file itself and returns the store in a LOADED
     * broadcast; a repeat request for the file being loaded is ignored.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheStore != null && ! filename.equals(loadFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FILENAME", filename);
                loading = true;
                loadFileName = filename;
                startService(intent);
                // A pending load that is started directly is no longer pending, so it will not
                // start again when a save ends.
                if (filename.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * filename must be non-null. Example: with nothing loaded, queueFile("b.dat") loads directly.
     * With "a.dat" loaded, it sets pending to "b.dat" and saves "a.dat"; the saver reply then
     * calls loadCache("b.dat"). Queuing "a.dat" again just clears any pending file.
     */
    public final void queueFile(final String filename) {
        if (filename.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(filename);
            } else if (! filename.equals(loadedFileName)) {
                // Save the current cache first; the queued file is loaded once saving finishes
                pendingFileName = filename;
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /**
     * Only an item in DOWNLOADING state gets a CANCEL request; a QUEUED item is left alone. The
     * item's state changes later, when the downloader's CANCELLED broadcast reaches
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(final String uri) {
        if (cacheStore != null) {
            if (uri != null && uri.length() > 0) {
                CacheItem.State state = cacheStore.getItemState(uri);
                if (state == CacheItem.State.DOWNLOADING) {
                    Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI", uri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true once storage is available and the store has a file for the URI, before deletion
     * has finished. The result arrives later as DELETED or ERROR. If the file is already gone from
     * disk, the item is reset at once and no broadcast of its own is sent.
     */
    public final boolean deleteCachedFile(final String uri) {
        boolean response = false;
        if (cacheStore != null && uri != null && uri.length() > 0) {
            if (StorageChecker.isAvailable()) {
                if (cacheStore.hasFile(uri)) {
                    response = true;
                    final String path = cacheStore.getItemPath(uri);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean success) {
                                    if (success) {
                                        // This runs when the task completes. The store may have
                                        // been replaced by a load in the meantime, or set to null
                                        // by onDestroy, so it goes through the null-tolerant
                                        // forwarding methods.
                                        setItemDownloaded(uri, false);
                                        setItemState(uri, CacheItem.State.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        String error = getString(R.string.unable_to_delete_file, path);
                                        broadcastError(uri, error);
                                    }
                                }
                            });
                            // The delete runs in the task, and onComplete reports its result
                            // through the callback.
                            task.execute(path);
                        } else {
                            cacheStore.setItemDownloaded(uri, false);
                            cacheStore.setItemState(uri, CacheItem.State.READY);
                        }
                    }
                }

            }
        }
        return response;
    }

    public final boolean requestDownload(final String uri, final boolean overwrite, final boolean autoplay) {
        boolean response = false;
        if (cacheStore != null) {
            if (uri != null && uri.length() > 0) {
                boolean found = false;
                // With overwrite set, the cache check is skipped and a new download always starts.
                // Without it, an item the store marks as having a file whose path no longer exists
                // on disk also falls through to a new download.
                if (!overwrite && cacheStore.hasFile(uri)) {
                    final String path = cacheStore.getItemPath(uri);
                    final File file = new File(path);
                    if (file.exists()) {
                        found = true;
                        cacheStore.setItemState(uri, CacheItem.State.READY);
                        // Broadcast the path to the file
                        broadcastAlreadyInCache(uri, path, autoplay);
                        response = true;
                    }
                }
                if (! found) {
                    if (StorageChecker.isAvailable()) {
                        // Storage must be available; otherwise nothing changes and false is
                        // returned. The item is marked QUEUED before the downloader starts, and
                        // DOWNLOADING follows from the downloader's broadcast.
                        cacheStore.setItemState(uri, CacheItem.State.QUEUED);
                        // Create the folder(s) if they do not exist
                        new File(cacheStore.getCacheDirectory()).mkdirs();
                        // A new path is generated and stored on every request, replacing any
                        // earlier one, and the downloader writes to that path.
                        cacheStore.setItemPath(uri, cacheStore.generatePath(uri));
                        final Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI", uri);
                        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.TO_PATH", cacheStore.getItemPath(uri));
                        // Audio is requested, and a text/html response is listed as unacceptable,
                        // so an HTML page served at an audio URL is not stored as the file.
                        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.AUTOPLAY", autoplay);
                        // The downloader always receives OVERWRITE false, whatever the caller
                        // passed.
                        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.OVERWRITE", false);
                        ArrayList<String> types = new ArrayList<>();
                        types.add("text/html");
                        intent.putStringArrayListExtra("com.privotia.tariqhabibLmstNfsy.extra.UNACCEPTABLE_MIME_TYPES", types);
                        startService(intent);
                        // True means the request was sent, not that the download succeeded.
                        response = true;
                    }
                }
            }
        }
        return response;
    }


    private void broadcastDeleted(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI", uri);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * Used for both save and load cancellations, so listeners can tell them apart only by
     * filename.
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(final String uri, final String path, final boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI", uri);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.TO_PATH", path);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }


    /**
     * The state goes as the enum's name string under STATUS, and the URI under FILE rather than
     * FROM_URI.
     */
    final void broadcastStateChange(final String uri, final CacheItem.State state) {
        Intent intent = new Intent();
        intent.setAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.STATUS", state.name());
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FILE", uri);
        sendBroadcast(intent);
    }

    private void broadcastDownloading(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI", uri);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(final String uri, final String path, final boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI", uri);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.TO_PATH", path);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used for save and load failures and for download
     * errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Download or delete error that carries the URI under FROM_URI and a readable message under
     * ERROR_MESSAGE.
     */
    private void broadcastError(final String uri, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI", uri);
        sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    private void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.privotia.tariqhabibLmstNfsy.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

}
