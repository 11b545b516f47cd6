/*
 * Hands out increasing int ids from a shared atomic counter; concurrent callers get distinct ids
 * without locking, and the first id is 1.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique within the process, e.g. PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
