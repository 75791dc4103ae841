/*
 * Keeps one CacheItem per audio uri in a HashMap and moves that index between components as a
 * Parcelable, and to and from a file as a versioned binary stream. Setters create missing entries
 * through obtain and, for state changes, call the listener once the lock is released; getters
 * answer empty values for unknown uris. writeToParcel and the Parcel constructor share one field
 * order, as do write and read, so a field added to one side must be added to its pair at the same
 * place. generatePath names a fresh file in the cache directory for a download.
 */
package com.privotia.tariqhabibLmstNfsy;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The AudioCacheStore kept in memory, keyed by uri. It is used from the main thread and from
 * background tasks, so every access holds the map's lock; the listener is called outside it. The
 * listener is not parcelled or saved.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * One shared instance, so anything set on it is seen by every holder of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Written first and checked by read, which rejects any other value with an IOException, so a
     * change to the file layout needs a new number, after which older files fail to load.
     */
    private static final int FILE_VERSION = 1;

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private CacheListener cacheListener;

    public AudioCacheMap() {
    }

    private AudioCacheMap(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readString();
            CacheItem item = new CacheItem();
            item.path = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a State, unlike read,
            // which wraps it as an IOException.
            item.state = CacheItem.State.valueOf(in.readString());
            item.position = in.readInt();
            item.downloaded = in.readInt() != 0;
            items.put(uri, item);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The count goes first so the Parcel constructor knows how many entries follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeString(item.state.name());
            out.writeInt(item.position);
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    /**
     * The file format of AudioCacheSaver and AudioCacheLoader.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF prefixes each string with its encoded length and throws an IOException for
            // strings longer than 65535 encoded bytes.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.state.name());
            out.writeInt(item.position);
            out.writeBoolean(item.downloaded);
        }
    }

    /**
     * A download that was under way when the map was saved did not finish in that run, so it is
     * read back as QUEUED, ready to be requested again.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            // An unknown state name becomes an IOException, which AudioCacheLoader answers with
            // ERROR.
            try {
                item.state = CacheItem.State.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache item state", e);
            }
            if (item.state == CacheItem.State.DOWNLOADING) {
                item.state = CacheItem.State.QUEUED;
            }
            item.position = in.readInt();
            item.downloaded = in.readBoolean();
            map.items.put(uri, item);
        }
        return map;
    }

    /**
     * Callers hold the lock; an unknown uri gets a new CacheItem that is stored before it is
     * returned.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Setters do nothing for a null or empty uri, so no entry is keyed by either.
     */
    private static boolean isValid(String uri) {
        return uri != null && uri.length() > 0;
    }

    private void notifyStateChanged(String uri, CacheItem.State state) {
        CacheListener listener;
        // The field is read under the lock so a listener set from another thread is seen, and it
        // is called after the lock is released so other threads are not held up while it runs.
        synchronized (this) {
            listener = cacheListener;
        }
        if (listener != null) {
            listener.onStateChanged(uri, state);
        }
    }

    @Override
    public synchronized void setCacheListener(CacheListener listener) {
        cacheListener = listener;
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.privotia.tariqhabibLmstNfsy/files/podcast_cache").getAbsolutePath();
    }

    /**
     * The live entry, or a new empty item for an unknown uri.
     */
    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setItemState(String uri, CacheItem.State state) {
        if (isValid(uri) && state != null) {
            synchronized (this) {
                obtain(uri).state = state;
            }
            // The listener hears every call, even one that leaves the state as it was.
            notifyStateChanged(uri, state);
        }
    }

    @Override
    public void setItemStateAndPosition(String uri, int position, CacheItem.State state) {
        if (isValid(uri) && state != null) {
            synchronized (this) {
                CacheItem item = obtain(uri);
                item.position = position;
                item.state = state;
            }
            notifyStateChanged(uri, state);
        }
    }

    @Override
    public synchronized void setItemPosition(String uri, int position) {
        if (isValid(uri)) {
            obtain(uri).position = position;
        }
    }

    @Override
    public synchronized void setItemPath(String uri, String path) {
        if (isValid(uri)) {
            // A null path is stored as "", so getItemPath and getItemAlias get no null from this
            // setter.
            obtain(uri).path = path != null ? path : "";
        }
    }

    @Override
    public synchronized void setItemDownloaded(String uri, boolean downloaded) {
        if (isValid(uri)) {
            obtain(uri).downloaded = downloaded;
        }
    }

    @Override
    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized int getItemPosition(String uri) {
        CacheItem item = items.get(uri);
        // -1 marks an unknown uri; AudioService.startTrack turns a negative position into 0.
        return item != null ? item.position : -1;
    }

    @Override
    public synchronized CacheItem.State getItemState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    @Override
    public synchronized String getItemPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    /**
     * The cached file's name, "" when there is none.
     */
    @Override
    public String getItemAlias(String uri) {
        // For "/cache/ab.mp3" this gives "ab.mp3"; an empty path gives "".
        return new File(getItemPath(uri)).getName();
    }

    /**
     * A new name in the cache directory for every call, keeping the extension of the uri's last
     * path segment so players can tell the format.
     */
    @Override
    public String generatePath(String uri) {
        String name = uri != null ? uri : "";
        int end = name.length();
        int query = name.indexOf('?');
        int fragment = name.indexOf('#');
        if (query >= 0) end = query;
        // A '#' before the '?' ends the name there, since the '?' then belongs to the fragment.
        if (fragment >= 0 && fragment < end) end = fragment;
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
        String extension = "";
        int dot = name.lastIndexOf('.');
        // The extension is kept only when it is one to five letters or digits: "Show.MP3" yields
        // ".mp3", while "a.verylong" or a trailing dot yields none.
        if (dot >= 0 && name.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            extension = name.substring(dot).toLowerCase(Locale.ROOT);
        }
        // A random UUID per call keeps two downloads of the same uri apart.
        return new File(getCacheDirectory(), UUID.randomUUID().toString() + extension).getAbsolutePath();
    }
}
