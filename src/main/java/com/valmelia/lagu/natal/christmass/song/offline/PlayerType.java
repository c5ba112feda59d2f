/*
 * Holds a single constant, STREAM; no other player kind exists.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

/**
 * The kind of player a screen uses.
 */
public enum PlayerType
{
    STREAM
}
