package com.privotia.tariqhabibLmstNfsy;

/**
 * Listener statistics of a SHOUTCAST stream, as reported by its /7.html status page. none() is the
 * single "no stats" value and is compared by identity.
 */
public final class ListenerStats {
    private static final ListenerStats NONE = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static ListenerStats none() {
        return NONE;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
