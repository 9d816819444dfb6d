/*
 * Whole seconds come from integer division, so 185000 ms gives "3:05" and 3725000 ms gives
 * "1:02:05"; a negative time shows as "0:00".
 */
package com.mivorio.dev844351.app976472;

import java.util.Locale;

/**
 * Formats a playback time: m:ss, and h:mm:ss from one hour up.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int milliseconds) {
        final int totalSeconds = Math.max(milliseconds, 0) / 1000;
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds / 60) % 60;
        final int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
