package net.mivorio.dev734430.app824050;

import java.util.Locale;

/** Formats a play time. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss" for a time in milliseconds; 0 gives "0:00". */
    static String format(int ms) {
        // Truncates to whole seconds: 61500 gives "1:01". Minutes don't wrap, so 3600000 gives
        // "60:00".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
