/*
 * Turns a millisecond count into a clock-style string for display.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import java.util.Locale;

/**
 * Formats a play position in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
public class TimeFormatter {

    public static String format(int millis) {
        // Negative input counts as 0, so -500 gives "0:00"; 3,725,000 gives 3725 s, which is 1 h,
        // 2 min and 5 s, so "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
