/*
 * Immutable track record: AudioItemBuilder's public fields are filled in and build copies them,
 * and the item travels between components as a Parcelable. Playback identity rests on the uri
 * alone, in isSameTrack and hashCode, while equals compares every field. The scheme tests sort the
 * uri by prefix, ignoring case, and isAsset takes what has neither a scheme nor a leading slash.
 */
package com.privotia.tariqhabibLmstNfsy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Where it plays from (network, local file, resource or asset) follows
 * from its uri; the type tells a live stream from a file.
 */
public class AudioItem implements Parcelable {

    public enum AudioType {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public static class AudioItemBuilder {
        public String uri;
        public String title;
        public String description;
        public AudioType type = AudioType.FILE;
        public String artist;
        public String album;
        public String dateText;
        public int durationSeconds;

        public AudioItemBuilder() {
        }

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    /**
     * Built from an untouched builder: every string null, type FILE and duration 0.
     */
    private static final AudioItem EMPTY = new AudioItem(new AudioItemBuilder());

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public final String uri;
    public final String title;
    public final String description;
    public final AudioType type;
    public final String artist;
    public final String album;
    public final String dateText;
    public final int durationSeconds;

    AudioItem(AudioItemBuilder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        // Null becomes FILE, so writeToParcel's type.name() always has a value.
        type = builder.type != null ? builder.type : AudioType.FILE;
        artist = builder.artist;
        album = builder.album;
        dateText = builder.dateText;
        durationSeconds = builder.durationSeconds;
    }

    /**
     * Fields are read in the order writeToParcel writes them; valueOf throws
     * IllegalArgumentException for a type name AudioType lacks.
     */
    AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        type = AudioType.valueOf(in.readString());
        artist = in.readString();
        album = in.readString();
        dateText = in.readString();
        durationSeconds = in.readInt();
    }

    /**
     * Has no uri, so it is the same track as nothing.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * False when either item is null.
     */
    public static boolean areSameTracks(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    /**
     * Two items are the same track when they have the same uri; the metadata may differ.
     */
    public boolean isSameTrack(AudioItem other) {
        // A null uri matches nothing, not even the same item. Items with uri "a.mp3" and different
        // titles are the same track yet not equal.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isRemote() {
        return hasScheme("http:") || hasScheme("https:") || hasScheme("rtsp:");
    }

    public boolean isLocalFile() {
        // Either a file: uri or a bare absolute path such as "/sdcard/a.mp3".
        return hasScheme("file:") || (uri != null && uri.startsWith("/"));
    }

    public boolean isResource() {
        return hasScheme("android.resource:");
    }

    /**
     * A name without a scheme, relative to the playlist's asset folder.
     */
    public boolean isAsset() {
        // For example "show1.mp3" or "ep/show1.mp3" is an asset, while "", "/sdcard/a.mp3" and any
        // uri containing ':' are not.
        return uri != null && uri.length() > 0 && !uri.startsWith("/") && !uri.contains(":");
    }

    private boolean hasScheme(String scheme) {
        // regionMatches with ignoreCase true returns false when uri is shorter than the scheme.
        return uri != null && uri.regionMatches(true, 0, scheme, 0, scheme.length());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return durationSeconds == other.durationSeconds
                && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && type == other.type
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(dateText, other.dateText);
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed, so items that are the same track land in the same bucket
        // whatever their metadata.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(dateText);
        out.writeInt(durationSeconds);
    }
}
