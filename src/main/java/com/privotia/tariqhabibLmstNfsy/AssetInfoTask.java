/*
 * Background step that reads the tags of one asset through a MediaMetadataRetriever into an
 * AudioItem and hands the result to the callback.
 */
package com.privotia.tariqhabibLmstNfsy;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's metadata through its file descriptor, then closes the descriptor.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, AudioItem> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length confine the retriever to this asset's bytes inside the
            // file the descriptor opens.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException unreadable) {
            // readMetadata then gives an item without tags.
        }
        // The finally step runs whether readMetadata returns or throws, so the retriever is
        // released and the descriptor closed in both cases.
        try {
            return readMetadata(retriever, null);
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem item) {
        callback.onGetLocalTrackInfoCompleted(item);
    }
}
