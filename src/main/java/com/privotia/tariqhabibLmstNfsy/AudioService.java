package com.privotia.tariqhabibLmstNfsy;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player: a started and bound service that plays the items of one playlist through a
 * MediaPlayer. Clients bind to set the playlist and read the state, and send PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS to command it. Every change is broadcast. While caching is on, each item's
 * state and position are kept in AudioCacheService, so an item played again resumes where it was
 * left, and a downloaded copy is played instead of the stream.
 */
public class AudioService extends Service {

    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PLAY = "com.privotia.tariqhabibLmstNfsy.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.privotia.tariqhabibLmstNfsy.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.privotia.tariqhabibLmstNfsy.audio.action.STOP";
    private static final String ACTION_NEXT = "com.privotia.tariqhabibLmstNfsy.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.privotia.tariqhabibLmstNfsy.audio.action.PREVIOUS";
    private static final String EXTRA_PLAYER_TYPE = "com.privotia.tariqhabibLmstNfsy.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.privotia.tariqhabibLmstNfsy.extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = "com.privotia.tariqhabibLmstNfsy.extra.SEEK_TO";
    private static final int POSITION_INTERVAL = 1000;

    /**
     * Who set the playlist: the podcast screens always write 2, and send the same value as
     * PLAYER_TYPE, which the STATE_CHANGED broadcast carries back.
     */
    public int playerType;
    /**
     * Where the current item is in the playlist; -1 when the playlist does not hold it.
     */
    public int currentTrackIndex = -1;
    public PlayerState playerState = PlayerState.Stopped;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private final Handler handler = new Handler();
    private final PlayerListener playerListener = new PlayerListener();
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean startWhenPrepared;
    private int pendingSeek;
    private boolean streaming;
    private boolean playingFromCache;
    private boolean cacheEnabled;
    private boolean playlistActive;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service != null) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    /**
     * Every POSITION_INTERVAL ms while playing: stores the position in the cache and broadcasts it.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerState == PlayerState.Playing && prepared) {
                int position = mediaPlayer.getCurrentPosition();
                if (isCacheOn()) audioCacheService.setItemPosition(currentItem.uri, position);
                broadcastPosition(position);
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    private class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        @Override
        public void onPrepared(MediaPlayer player) {
            prepared = true;
            if (pendingSeek > 0) player.seekTo(pendingSeek);
            if (startWhenPrepared) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                setState(PlayerState.Paused);
            }
        }

        /**
         * The finished item is stored at position 0. ONE_TRACK plays it again; otherwise the
         * playlist moves on as its repeat mode allows, and playback stops after the last item
         * with repeat OFF.
         */
        @Override
        public void onCompletion(MediaPlayer player) {
            if (isCacheOn()) audioCacheService.setItemStateAndPosition(currentItem.uri, 0, CacheItem.State.STOPPED);
            release(false);
            if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
                if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    startTrack(currentTrackIndex, 0);
                    return;
                }
                playlist.setCurrentIndex(currentTrackIndex);
                if (playlist.moveNext(Playlist.AdvanceMode.MANUAL)) {
                    startTrack(playlist.getCurrentIndex(), -1);
                    return;
                }
            }
            setState(PlayerState.Stopped);
        }

        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            fail();
            return true;
        }
    }

    /**
     * The cache is bound from the start, so it is there for the first PLAY.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        cacheBound = bindService(new Intent("com.privotia.tariqhabibLmstNfsy.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), intent.getIntExtra(EXTRA_SEEK_TO, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            if (playerState != PlayerState.Stopped) {
                release(true);
                setState(PlayerState.Stopped);
            }
            // Bound clients keep the service, and its playlist, until they unbind.
            stopSelf(startId);
        } else if (ACTION_NEXT.equals(action)) {
            move(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            move(false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release(true);
        playerState = PlayerState.Stopped;
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Playback goes on: the current item keeps playing, and currentTrackIndex becomes its index in
     * the new playlist, which also takes on the player's state.
     */
    public void setPlaylist(Playlist playlist) {
        if (playlist == this.playlist) return;
        this.playlist = playlist;
        currentTrackIndex = -1;
        if (playlist != null) {
            if (currentItem != null) {
                currentTrackIndex = playlist.getCurrentIndex();
                if (!currentItem.isSameTrack(playlist.getItem(currentTrackIndex))) {
                    currentTrackIndex = playlist.indexOf(currentItem.uri);
                }
            }
            playlist.playbackState = currentTrackIndex != -1 ? playerState : PlayerState.Stopped;
        }
    }

    /**
     * With caching on, items are played from their downloaded copy when there is one, and their
     * state and position are kept in AudioCacheService.
     */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    /**
     * Marks the playlist as the podcast's own episode list, whose items the download cache keeps;
     * this turns caching on as setCacheEnabled does.
     */
    public void setPlaylistActive(boolean active) {
        playlistActive = active;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /**
     * True while the current item comes from the network rather than from a downloaded copy.
     */
    public boolean isStreaming() {
        return streaming && playerState != PlayerState.Stopped;
    }

    public boolean isPlayingFromCache() {
        return playingFromCache && playerState != PlayerState.Stopped;
    }

    /**
     * True once the current item is prepared, so getPosition and getDuration are its own.
     */
    public boolean hasMedia() {
        return mediaPlayer != null && prepared;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /**
     * The item last played, which stays current after a stop; AudioItem.empty() before any.
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getNowPlayingText() {
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    /**
     * In ms; -1 without media.
     */
    public int getPosition() {
        return hasMedia() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * In ms; 0 without media.
     */
    public int getDuration() {
        return hasMedia() ? mediaPlayer.getDuration() : 0;
    }

    /**
     * In ms. While the item is still preparing, it starts there once ready.
     */
    public void seekTo(int position) {
        if (hasMedia()) {
            mediaPlayer.seekTo(position);
            if (isCacheOn()) audioCacheService.setItemPosition(currentItem.uri, position);
            broadcastPosition(position);
        } else if (mediaPlayer != null) {
            pendingSeek = position;
        }
    }

    /**
     * An invalid index means the current item, or else the playlist's current or first one. The
     * current item, paused or preparing, goes on from where it is (or from seekTo, when >= 0);
     * any other item starts from seekTo, or from its position in the cache when seekTo is -1.
     */
    private void play(int index, int seekTo) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(currentTrackIndex) ? currentTrackIndex : Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        if (mediaPlayer != null && index == currentTrackIndex && item.isSameTrack(currentItem)) {
            if (seekTo >= 0) seekTo(seekTo);
            startWhenPrepared = true;
            if (!prepared) {
                setState(PlayerState.Preparing);
            } else if (playerState != PlayerState.Playing) {
                mediaPlayer.start();
                setState(PlayerState.Playing);
            }
        } else {
            startTrack(index, seekTo);
        }
    }

    /**
     * Pausing while the item prepares keeps it from starting once ready.
     */
    private void pause() {
        if (playerState == PlayerState.Playing) {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
        } else if (playerState == PlayerState.Preparing) {
            startWhenPrepared = false;
            setState(PlayerState.Paused);
        }
    }

    /**
     * A playing item is followed by the next one playing; otherwise the new item only becomes
     * current, stopped.
     */
    private void move(boolean forward) {
        if (playlist == null) return;
        boolean wasPlaying = playerState == PlayerState.Playing || playerState == PlayerState.Preparing;
        if (playlist.isValidIndex(currentTrackIndex)) playlist.setCurrentIndex(currentTrackIndex);
        boolean moved = forward ? playlist.moveNext(Playlist.AdvanceMode.MANUAL) : playlist.movePrevious();
        if (!moved) return;
        int index = playlist.getCurrentIndex();
        if (wasPlaying) {
            startTrack(index, -1);
        } else {
            release(true);
            currentTrackIndex = index;
            currentItem = playlist.getItem(index);
            broadcastTrackChanged();
            setState(PlayerState.Stopped);
        }
    }

    /**
     * Sources, in order: the downloaded copy (with caching on), an asset (under the playlist's
     * folder when it has one), a local file, a remote URL (streamed), and any other URI.
     */
    private void startTrack(int index, int seekTo) {
        release(true);
        AudioItem item = playlist.getItem(index);
        boolean changed = index != currentTrackIndex || !item.isSameTrack(currentItem);
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = item;
        if (changed) broadcastTrackChanged();
        boolean cacheOn = isCacheOn();
        if (seekTo < 0 && cacheOn) seekTo = audioCacheService.getItemPosition(item.uri);
        pendingSeek = item.type.isLiveStream() ? 0 : Math.max(seekTo, 0);
        startWhenPrepared = true;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(playerListener);
        mediaPlayer.setOnCompletionListener(playerListener);
        mediaPlayer.setOnErrorListener(playerListener);
        try {
            if (cacheOn && audioCacheService.hasFile(item.uri)) {
                mediaPlayer.setDataSource(audioCacheService.getItemPath(item.uri));
                playingFromCache = true;
            } else if (item.isAsset()) {
                String name = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(name);
                try {
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else if (item.isLocalFile()) {
                mediaPlayer.setDataSource(item.uri.startsWith("/") ? item.uri : Uri.parse(item.uri).getPath());
            } else if (item.isRemote()) {
                mediaPlayer.setDataSource(item.uri);
                streaming = true;
            } else {
                mediaPlayer.setDataSource(this, Uri.parse(item.uri));
            }
            setState(PlayerState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
        }
    }

    /**
     * Frees the player. With savePosition the item is stored as STOPPED, a prepared one with its
     * position, so it resumes from there.
     */
    private void release(boolean savePosition) {
        handler.removeCallbacks(positionUpdater);
        if (mediaPlayer != null) {
            if (savePosition && isCacheOn()) {
                if (prepared) {
                    audioCacheService.setItemStateAndPosition(currentItem.uri, mediaPlayer.getCurrentPosition(), CacheItem.State.STOPPED);
                } else {
                    audioCacheService.setItemState(currentItem.uri, CacheItem.State.STOPPED);
                }
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        streaming = false;
        playingFromCache = false;
    }

    private void fail() {
        release(false);
        if (isCacheOn()) audioCacheService.setItemState(currentItem.uri, CacheItem.State.STOPPED);
        setState(PlayerState.Stopped);
        String name = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.broadcast.ERROR");
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, name));
        broadcast(intent);
    }

    /**
     * The cache hears of the change before the STATE_CHANGED broadcast, so receivers read the
     * new cache state.
     */
    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null && currentTrackIndex != -1) playlist.playbackState = state;
        if (isCacheOn() && currentItem != null) {
            if (state == PlayerState.Playing) {
                audioCacheService.setItemState(currentItem.uri, streaming ? CacheItem.State.STREAMING : CacheItem.State.PLAYING);
            } else if (state == PlayerState.Paused) {
                if (prepared) {
                    audioCacheService.setItemStateAndPosition(currentItem.uri, mediaPlayer.getCurrentPosition(), CacheItem.State.PAUSED);
                } else {
                    audioCacheService.setItemState(currentItem.uri, CacheItem.State.PAUSED);
                }
            }
        }
        handler.removeCallbacks(positionUpdater);
        if (state == PlayerState.Playing) handler.postDelayed(positionUpdater, POSITION_INTERVAL);
        Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.broadcast.STATE_CHANGED");
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.STATE", state.name());
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.PLAYER_TYPE", playerType);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.broadcast.TRACK_CHANGED");
        intent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
        broadcast(intent);
        broadcast(new Intent("com.privotia.tariqhabibLmstNfsy.broadcast.NOW_PLAYING_TEXT_CHANGED"));
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.broadcast.POSITION_CHANGED");
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FILE", currentItem.uri);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.SEEK_POSITION", position);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private boolean isCacheOn() {
        return (cacheEnabled || playlistActive) && audioCacheService != null;
    }
}
