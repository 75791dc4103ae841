package com.privotia.tariqhabibLmstNfsy;

/**
 * How an episode is played: streamed at once, or downloaded to the cache and played when the
 * download finishes. Stored by name in the preferences.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
