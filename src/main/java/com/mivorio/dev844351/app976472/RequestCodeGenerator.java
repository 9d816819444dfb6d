/*
 * Hands out request codes from one counter shared by the whole process; getAndIncrement keeps them
 * distinct across threads, and each new process starts again at 1.
 */
package com.mivorio.dev844351.app976472;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives another one, so two PendingIntents made from
 * like intents do not resolve to the same one.
 */
public final class RequestCodeGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private RequestCodeGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
