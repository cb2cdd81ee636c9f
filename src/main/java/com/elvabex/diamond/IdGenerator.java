package com.elvabex.diamond;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out request codes, so that each PendingIntent of the app stays distinct.
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
