/*
 * A process-wide counter whose first call returns 1; the atomic increment keeps values distinct
 * across threads.
 */
package com.MiviVan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gets its own, so equal intents never resolve to one
 * shared PendingIntent.
 */
public class IdGenerator
{
    private static final AtomicInteger last = new AtomicInteger();

    public static int next()
    {
        return last.incrementAndGet();
    }
}
