package com.privotia.tariqhabibLmstNfsy;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common type of the track-info tasks. Each runs in the background and answers its callback on the
 * main thread; a cancelled task answers nothing.
 */
public abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {
    protected final TrackInfoCallback callback;

    protected InfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * The item as the file's own tags describe it. Tags that can't be read are left null, so an
     * unreadable file still gives an item.
     */
    static AudioItem readMetadata(MediaMetadataRetriever retriever, String uri) {
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.uri = uri;
        try {
            builder.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            builder.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            builder.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            builder.dateText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (builder.dateText == null) {
                builder.dateText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) builder.durationSeconds = (int) (Long.parseLong(duration) / 1000);
        } catch (RuntimeException unreadable) {
            // No data source was accepted, or a tag held an unexpected value.
        }
        return builder.build();
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
            // Nothing is left to free.
        }
    }
}
