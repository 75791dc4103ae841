package com.privotia.tariqhabibLmstNfsy;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class FormatUtils {

    private FormatUtils() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour on; zero or less gives "0:00".
     */
    public static String formatTime(int millis) {
        return format(millis > 0 ? millis / 1000L : 0L);
    }

    /**
     * Seconds in the same form as formatTime.
     */
    public static String formatDuration(int seconds) {
        return format(seconds > 0 ? seconds : 0L);
    }

    private static String format(long totalSeconds) {
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * format takes the bytes done and the total, both as short file sizes.
     */
    public static String formatProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * format takes the bytes done as a short file size.
     */
    public static String formatProgress(Context context, long progressBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes));
    }

    /**
     * Whole KiB, so a download of any size fits a ProgressBar; never negative.
     */
    public static int toProgressUnits(long bytes) {
        return bytes <= 0 ? 0 : (int) Math.min(bytes / 1024, Integer.MAX_VALUE);
    }
}
