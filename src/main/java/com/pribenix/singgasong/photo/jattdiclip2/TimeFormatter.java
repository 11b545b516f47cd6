/*
 * Turns a millisecond count into minutes-and-seconds text for display.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss"; a negative time shows as "0:00".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        // For example, 125900 ms truncates to 125 s and prints 2:05; there is no hours field, so
        // an hour prints 60:00.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
