package com.privotia.tariqhabibLmstNfsy;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index and the repeat, shuffle, source and
 * detail-screen settings the list screen, the episode screen and the player share. Built by a
 * PlaylistExpander, or read back from a file through a PlaylistStore.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum SourceType {
        MANUAL
    }

    public enum AdvanceMode {
        MANUAL
    }

    public String id;
    public String name;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String folder;
    public SourceType sourceType = SourceType.MANUAL;
    public String detailClassName;
    /**
     * The episode screen adopts the player's playlist when its own class name contains this.
     */
    public final String activityClassHint = "Podcast26839_Episode";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlayerState playbackState = AudioService.PlayerState.Stopped;
    public List<AudioItem> items;
    public long lastUpdated;
    public int startIndex;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Rebuilds the playlist that the store has loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        Playlist source = store.playlist;
        if (source != null) {
            id = source.id;
            name = source.name;
            title = source.title;
            description = source.description;
            imageUrl = source.imageUrl;
            author = source.author;
            link = source.link;
            folder = source.folder;
            sourceType = source.sourceType;
            detailClassName = source.detailClassName;
            shuffleMode = source.shuffleMode;
            repeatMode = source.repeatMode;
            items = source.items;
            lastUpdated = source.lastUpdated;
            startIndex = source.startIndex;
            currentIndex = source.currentIndex;
        }
    }

    /**
     * True when the playlist is expanded by the manager service and kept in a file, rather than
     * built from resources each time.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Nothing to prepare: playlists need no shared state before they are compared.
     */
    public static void init() {
    }

    /**
     * The same logical playlist, possibly another instance: both carry the same id.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(String uri) {
        if (uri != null) {
            for (int i = 0, size = size(); i < size; i++) {
                AudioItem item = items.get(i);
                if (item != null && uri.equals(item.uri)) return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * -1 clears the current track; other invalid indices are ignored.
     */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Returns false when the index did not move: ONE_TRACK stays on its track, OFF stops at the
     * last one and ALL_TRACKS wraps to the first. Without a current track it goes to the first.
     */
    public boolean moveNext(AdvanceMode advanceMode) {
        return move(1);
    }

    /**
     * The mirror of moveNext: OFF stops at the first track and ALL_TRACKS wraps to the last.
     */
    public boolean movePrevious() {
        return move(-1);
    }

    private boolean move(int step) {
        int size = size();
        if (size == 0) return false;
        if (!isValidIndex(currentIndex)) {
            currentIndex = 0;
            return true;
        }
        switch (repeatMode) {
            case ONE_TRACK:
                return false;
            case ALL_TRACKS:
                currentIndex = (currentIndex + step + size) % size;
                return true;
            default:
                if (!isValidIndex(currentIndex + step)) return false;
                currentIndex += step;
                return true;
        }
    }

    /**
     * Collects the fields of a new playlist. The list screen sets them directly; the manager
     * starts from an id and title and adds the tracks from four parallel arrays.
     */
    public static class PlaylistExpander {

        public enum BuildState {
            IDLE,
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        public volatile BuildState buildState;
        public String name;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public SourceType sourceType = SourceType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailClassName;
        public List<AudioItem> items;
        public long lastUpdated;

        public PlaylistExpander(Context context) {
            buildState = BuildState.IDLE;
        }

        /**
         * Waits in PENDING for its tracks; the id becomes the playlist's id and name.
         */
        public PlaylistExpander(String id, String title) {
            this.name = id;
            this.title = title;
            buildState = BuildState.PENDING;
        }

        /**
         * Builds one item per index when all four arrays exist and have the same length, and
         * leaves items null otherwise. The type strings must be AudioItem.AudioType names. A
         * cancel stops the loop and leaves lastUpdated and the state as they are.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            synchronized (this) {
                if (buildState == BuildState.CANCELLED) return this;
                buildState = BuildState.RUNNING;
            }
            items = null;
            if (files != null && titles != null && descriptions != null && trackTypes != null
                    && files.length == titles.length
                    && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) return this;
                    AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = AudioItem.AudioType.valueOf(trackTypes[i]);
                    items.add(builder.build());
                }
            }
            synchronized (this) {
                if (buildState == BuildState.CANCELLED) return this;
                lastUpdated = System.currentTimeMillis();
                buildState = BuildState.DONE;
            }
            return this;
        }

        /**
         * Items may be null, which gives a playlist without tracks.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = name;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.sourceType = sourceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.detailClassName = detailClassName;
            playlist.items = items;
            playlist.lastUpdated = lastUpdated;
            return playlist;
        }

        public synchronized void cancel() {
            buildState = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return buildState == BuildState.CANCELLED;
        }
    }

    /**
     * Writes a playlist to a data stream and reads one back from an app-private file. The
     * timestamp is the playlist's lastUpdated, so the file ages from the time it was expanded,
     * however often it is saved again.
     */
    public static class PlaylistStore {

        public enum SaveState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        private static final int FORMAT_VERSION = 1;
        private static final int MAX_STRING_BYTES = 1 << 20;

        public volatile SaveState state = SaveState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.lastUpdated;
        }

        public boolean isCancelled() {
            return state == SaveState.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            out.writeInt(FORMAT_VERSION);
            out.writeLong(timestamp);
            writeString(out, playlist.id);
            writeString(out, playlist.name);
            writeString(out, playlist.title);
            writeString(out, playlist.description);
            writeString(out, playlist.imageUrl);
            writeString(out, playlist.author);
            writeString(out, playlist.link);
            writeString(out, playlist.folder);
            writeString(out, playlist.detailClassName);
            writeString(out, playlist.sourceType != null ? playlist.sourceType.name() : null);
            writeString(out, playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
            writeString(out, playlist.repeatMode != null ? playlist.repeatMode.name() : null);
            out.writeInt(playlist.startIndex);
            out.writeInt(playlist.currentIndex);
            List<AudioItem> items = playlist.items;
            out.writeInt(items != null ? items.size() : -1);
            if (items != null) {
                for (AudioItem item : items) {
                    out.writeBoolean(item != null);
                    if (item == null) continue;
                    writeString(out, item.uri);
                    writeString(out, item.title);
                    writeString(out, item.description);
                    writeString(out, item.type.name());
                    writeString(out, item.artist);
                    writeString(out, item.album);
                    writeString(out, item.dateText);
                    out.writeInt(item.durationSeconds);
                }
            }
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException, with the
         * state FAILED, for a file it cannot read. A cancel stops the read and leaves no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) return;
            state = SaveState.RUNNING;
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                if (in.readInt() != FORMAT_VERSION) throw new IOException("Not a playlist file: " + filename);
                Playlist loaded = new Playlist();
                timestamp = in.readLong();
                loaded.lastUpdated = timestamp;
                loaded.id = readString(in);
                loaded.name = readString(in);
                loaded.title = readString(in);
                loaded.description = readString(in);
                loaded.imageUrl = readString(in);
                loaded.author = readString(in);
                loaded.link = readString(in);
                loaded.folder = readString(in);
                loaded.detailClassName = readString(in);
                String sourceType = readString(in);
                String shuffleMode = readString(in);
                String repeatMode = readString(in);
                loaded.sourceType = sourceType != null ? SourceType.valueOf(sourceType) : null;
                loaded.shuffleMode = shuffleMode != null ? ShuffleMode.valueOf(shuffleMode) : null;
                loaded.repeatMode = repeatMode != null ? RepeatMode.valueOf(repeatMode) : null;
                loaded.startIndex = in.readInt();
                loaded.currentIndex = in.readInt();
                int count = in.readInt();
                if (count >= 0) {
                    loaded.items = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) return;
                        if (!in.readBoolean()) {
                            loaded.items.add(null);
                            continue;
                        }
                        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
                        builder.uri = readString(in);
                        builder.title = readString(in);
                        builder.description = readString(in);
                        builder.type = AudioItem.AudioType.valueOf(readString(in));
                        builder.artist = readString(in);
                        builder.album = readString(in);
                        builder.dateText = readString(in);
                        builder.durationSeconds = in.readInt();
                        loaded.items.add(builder.build());
                    }
                }
                synchronized (this) {
                    if (isCancelled()) return;
                    playlist = loaded;
                    state = SaveState.DONE;
                }
            } catch (IOException e) {
                if (!isCancelled()) state = SaveState.FAILED;
                throw e;
            } catch (RuntimeException e) {
                if (!isCancelled()) state = SaveState.FAILED;
                throw new IOException("Damaged playlist file: " + filename, e);
            } finally {
                in.close();
            }
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            if (s == null) {
                out.writeInt(-1);
            } else {
                byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            int length = in.readInt();
            if (length < 0) return null;
            if (length > MAX_STRING_BYTES) throw new IOException("String too long: " + length);
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
