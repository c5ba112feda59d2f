/*
 * Hands out rising request codes from one counter shared by all threads, seeded with the current
 * time in seconds.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each one different. They start from the clock, so codes of
 * an earlier run of the app, still held by the system, are not handed out again.
 */
public class RequestCodes
{
    private static final AtomicInteger last = new AtomicInteger((int)(System.currentTimeMillis() / 1000));

    public static int next()
    {
        // Each call adds one: a seed of 1000 gives 1001, then 1002.
        return last.incrementAndGet();
    }
}
