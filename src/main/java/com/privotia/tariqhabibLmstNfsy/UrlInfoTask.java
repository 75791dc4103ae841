package com.privotia.tariqhabibLmstNfsy;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the metadata of a file given by path or file: URI, or of an on-demand file at an HTTP URL.
 */
public class UrlInfoTask extends InfoTask<String, AudioItem> {

    public UrlInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected AudioItem doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Uri parsed = Uri.parse(uri);
            String scheme = parsed.getScheme();
            if ("file".equalsIgnoreCase(scheme)) {
                retriever.setDataSource(parsed.getPath());
            } else if (scheme == null) {
                retriever.setDataSource(uri);
            } else {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
        } catch (RuntimeException unreadable) {
            // readMetadata then gives an item without tags.
        }
        try {
            return readMetadata(retriever, uri);
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem item) {
        callback.onGetLocalTrackInfoCompleted(item);
    }
}
