package com.mivorio.dev452380.app471218;

import java.util.Locale;

/**
 * Formats the player bar's times.
 */
public class TimeFormatter
{
    /** @return the time as minutes and seconds, m:ss, e.g. 75000 ms as "1:15" */
    public static String format(int millis)
    {
        // Seconds are truncated and minutes never roll into hours. For example, 59999 ms gives
        // "0:59" and 3600000 ms gives "60:00".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
