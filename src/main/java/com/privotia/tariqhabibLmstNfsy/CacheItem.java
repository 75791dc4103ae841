package com.privotia.tariqhabibLmstNfsy;

import android.content.Context;

/**
 * One entry of the download cache. position is the saved playback position in ms, -1 when none;
 * path is the cached file's path, "" when none; downloaded is set once that file is complete.
 */
public class CacheItem {

    public enum State {
        NONE(0),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        private final int labelResId;

        State(int labelResId) {
            this.labelResId = labelResId;
        }

        /**
         * NONE has no label and gives "".
         */
        public String getLabel(Context context) {
            return labelResId != 0 ? context.getString(labelResId) : "";
        }
    }

    public boolean downloaded;
    public State state = State.NONE;
    public int position = -1;
    public String path = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
