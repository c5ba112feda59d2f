/*
 * Formats playback times: 125400 ms gives "2:05", a negative time gives "0:00", and minutes never
 * wrap into hours.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss".
 */
public class TimeFormat
{
    public static String format(int ms)
    {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
