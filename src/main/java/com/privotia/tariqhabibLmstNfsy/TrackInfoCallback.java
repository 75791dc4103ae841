package com.privotia.tariqhabibLmstNfsy;

/**
 * Answers of the track-info tasks, delivered on the main thread. A remote task reports stats or a
 * failure; a local task reports the item read from the file's metadata.
 */
public interface TrackInfoCallback {
    void onGetRemoteTrackInfoCompleted(AudioItem audioItem, ListenerStats stats);

    void onGetLocalTrackInfoCompleted(AudioItem audioItem);

    void onGetRemoteTrackInfoFailed(AudioItem audioItem, Throwable throwable);
}
