/*
 * Answers which player plays the app's tracks; the answer is always the streaming player, whatever
 * the context.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.content.Context;

/**
 * Player settings of the app.
 */
public class PodcastPreferences
{
    /**
     * The app plays every track through AudioService's streaming player; nothing chooses another.
     */
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
