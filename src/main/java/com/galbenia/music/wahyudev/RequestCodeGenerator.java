package com.galbenia.music.wahyudev;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, one new code a call. The platform treats PendingIntents with
 * equal action, component and request code as one, so each gets its own code. The count starts
 * from the clock, so codes of an earlier run of the app, whose PendingIntents may still be held
 * by the system, are not handed out again.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger((int) (System.currentTimeMillis() % 1000000000L));

    private RequestCodeGenerator() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
