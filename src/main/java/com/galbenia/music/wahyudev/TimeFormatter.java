package com.galbenia.music.wahyudev;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Gives m:ss, or h:mm:ss from one hour on; for example 65000 gives "1:05" and 3725000 gives
     * "1:02:05". Negative values count as 0.
     */
    static String format(int millis) {
        final int totalSeconds = Math.max(millis, 0) / 1000;
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds / 60) % 60;
        final int seconds = totalSeconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
